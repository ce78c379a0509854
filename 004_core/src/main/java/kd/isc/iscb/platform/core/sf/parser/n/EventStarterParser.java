package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Parser of a flow's event start node.
 */
public class EventStarterParser {
    /**
     * What an event start node holds: the variable that receives the event record, the node's
     * settings (selector_entry lists the fields to read) and the source's metadata schema.
     */
    public static class EventStarter {
        /**
         * A flow variable that ServiceFlowParser checks is declared before building this.
         */
        private final String varName;
        /**
         * The node's map from the definition JSON, as parsed.
         */
        private final Map<String, Object> nodeInfo;
        private final DynamicObject meta;

        public EventStarter(String varName, Map<String, Object> nodeInfo, DynamicObject meta) {
            this.varName = varName;
            this.nodeInfo = nodeInfo;
            this.meta = meta;
        }

        public String getVarName() {
            return varName;
        }

        public Map<String, Object> getNodeInfo() {
            return nodeInfo;
        }

        public DynamicObject getMeta() {
            return meta;
        }
    }
}

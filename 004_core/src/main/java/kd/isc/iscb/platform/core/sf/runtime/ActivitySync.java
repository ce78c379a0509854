package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * Keeps a flow's node executions in step with their saved records.
 */
public class ActivitySync {
    /**
     * The trace details of the node execution marked by the tag.
     */
    public static Map<String, Object> getTraceInfo(FlowRuntime runtime, String tag) {
        Execution e = runtime.getExecution(tag);
        if (e == null) {
            // An unknown tag gives an empty, unmodifiable map rather than null.
            return Collections.emptyMap();
        }
        // Insertion order keeps the keys in the order put below.
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("node", e.getDefine().getId());
        info.put("title", e.getDefine().getTitle());
        info.put("prior_node", e.getPriorNodeId());
        info.put("closed", e.isClosed());
        return info;
    }
}

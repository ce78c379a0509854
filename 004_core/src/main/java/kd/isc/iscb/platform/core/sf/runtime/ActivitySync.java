package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;

import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * Keeps a flow's node executions in step with their saved records.
 */
public class ActivitySync {
    /**
     * The trace details of the node execution marked by the tag.
     */
    public static Map<String, Object> getTraceInfo(FlowRuntime runtime, String tag) {
        throw new UnsupportedOperationException("[flows]");
    }
}

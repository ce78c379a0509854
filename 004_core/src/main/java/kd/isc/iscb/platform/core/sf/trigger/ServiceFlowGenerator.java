package kd.isc.iscb.platform.core.sf.trigger;

import java.util.Map;

/**
 * Starts a service flow in the background for one event record.
 */
public class ServiceFlowGenerator {
    /**
     * Returns the id of the process instance created for the record.
     */
    public static long generate(long flowId, Map<String, Object> data) {
        throw new UnsupportedOperationException("[flows]");
    }
}

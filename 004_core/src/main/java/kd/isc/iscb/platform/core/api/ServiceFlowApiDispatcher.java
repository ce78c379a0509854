package kd.isc.iscb.platform.core.api;

import java.util.Map;

import kd.isc.iscb.util.misc.Pair;

/**
 * Runs service flows called as APIs and shapes their answers.
 */
public class ServiceFlowApiDispatcher {
    /**
     * The flow's output parameters by name, from the instance id and the output values of a run.
     */
    public static Map<String, Object> getOutput(long flowId, Pair<Long, Object[]> result) {
        throw new UnsupportedOperationException("[flows]");
    }
}

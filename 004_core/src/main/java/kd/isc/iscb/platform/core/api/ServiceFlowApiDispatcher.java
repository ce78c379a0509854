package kd.isc.iscb.platform.core.api;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.i.model.FlowImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.misc.Pair;

/**
 * Runs service flows called as APIs and shapes their answers.
 */
public class ServiceFlowApiDispatcher {
    /**
     * The flow's output parameters by name, from the instance id and the output values of a run;
     * empty when the run gave no output.
     */
    public static Map<String, Object> getOutput(long flowId, Pair<Long, Object[]> result) {
        Map<String, Object> output = new LinkedHashMap<String, Object>();
        Object[] values = result.getB();
        // A run without output values gives an empty map, and the flow is not loaded.
        if (values == null) {
            return output;
        }
        FlowImpl flow = (FlowImpl) ServiceFlowParser.getFlow(flowId);
        // The values are in the order of the output variables as the flow declares them, and i
        // only steps on variables marked is_output. For example, variables a (input), b and c
        // (outputs) with values {1, 2} give b=1, c=2.
        int i = 0;
        for (VariableImpl v : flow.getVariables()) {
            if (D.x(v.getAttribute("is_output"))) {
                output.put(v.getName(), values[i++]);
            }
        }
        return output;
    }
}

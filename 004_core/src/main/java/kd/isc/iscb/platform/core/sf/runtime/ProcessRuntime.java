package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * Process instances (isc_sf_proc_inst) of service flows and their saved runtimes.
 */
public class ProcessRuntime {
    public static DynamicObject create(long flowId, Object[] args, Map<String, Object> vars, Map<String, Object> ext) {
        throw new UnsupportedOperationException("[flows]");
    }

    public static FlowRuntime loadRuntime(long procInstId) {
        throw new UnsupportedOperationException("[flows]");
    }

    /**
     * Marks the instance running, provided it is still in the expected state.
     */
    public static void setRunning(long procInstId, ProcessState expected) {
        throw new UnsupportedOperationException("[flows]");
    }

    public static void saveState(long procInstId, FlowRuntime runtime) {
        throw new UnsupportedOperationException("[flows]");
    }

    public static void saveState(long procInstId, FlowRuntime runtime, Throwable error) {
        throw new UnsupportedOperationException("[flows]");
    }

    public static ProcessState getState(FlowRuntime runtime) {
        switch (runtime.getState()) {
            case Created:
                return ProcessState.Created;
            case Running:
                return ProcessState.Running;
            case Waiting:
                return ProcessState.Waiting;
            case Suspended:
                return ProcessState.Suspended;
            case Terminated:
                return ProcessState.Terminated;
            default:
                return runtime.getError() == null ? ProcessState.Complete : ProcessState.Failed;
        }
    }
}

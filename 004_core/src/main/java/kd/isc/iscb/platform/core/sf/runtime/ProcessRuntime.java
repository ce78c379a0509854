/*
 * Creates process instances of released service flows and moves their runtime state between the
 * instance record and a FlowRuntime. create stores the arguments, variables and extra properties
 * as JSON in the data field, with state Created. loadRuntime rebuilds the runtime from the
 * released flow. If data still has an "args" key, it prepares the runtime from that initial form;
 * otherwise it treats data as a saved snapshot and restores it. setRunning guards the move from an
 * expected state to Running. saveState writes the state, a fresh snapshot and the error back, so
 * after the first save the data field holds the snapshot.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.i.runtime.FlowRuntimeImpl;
import kd.isc.iscb.util.misc.Json;

/**
 * Process instances (isc_sf_proc_inst) of service flows and their saved runtimes.
 */
public class ProcessRuntime implements Const {
    /**
     * A new instance of the released flow; the arguments, variables and extra properties wait in
     * its data until the runtime is loaded.
     */
    public static DynamicObject create(long flowId, Object[] args, Map<String, Object> vars, Map<String, Object> ext) {
        // flowId is the id of the released record, not the design record.
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, ISC_SERVICE_FLOW_R);
        if (flow == null) {
            throw new IscBizException("已发布的服务流程（id=" + flowId + "）不存在。");
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        // Arrays.asList needs a non-null args array; callers with no arguments pass an empty
        // array.
        data.put("args", Arrays.asList(args));
        data.put(VARIABLES, vars);
        data.put("ext", ext);
        DynamicObject proc = BusinessDataServiceHelper.newDynamicObject(ISC_SF_PROC_INST);
        proc.set(NUMBER, flow.get(NUMBER));
        proc.set(FLOW, flowId);
        // setRunning in the job expects this Created state before it runs the instance.
        proc.set(STATE, ProcessState.Created.name());
        proc.set("data", Json.toString(data));
        SaveServiceHelper.save(new DynamicObject[] { proc });
        return proc;
    }

    @SuppressWarnings("unchecked")
    public static FlowRuntime loadRuntime(long procInstId) {
        DynamicObject proc = load(procInstId);
        FlowRuntimeImpl runtime = new FlowRuntimeImpl(ServiceFlowParser.getFlow(proc.getLong("flow_id")), String.valueOf(procInstId));
        Map<String, Object> data = (Map<String, Object>) Json.toObject(proc.getString("data"));
        // An "args" key marks the initial form written by create.
        if (data.containsKey("args")) {
            // The runtime is prepared with the arguments first; each stored variable is then set.
            // A name the flow does not declare stops the load.
            runtime.prepare(((List<Object>) data.get("args")).toArray());
            for (Map.Entry<String, Object> e : ((Map<String, Object>) data.get(VARIABLES)).entrySet()) {
                if (!runtime.set(e.getKey(), e.getValue())) {
                    throw new IscBizException("服务流程中没有变量“" + e.getKey() + "”。");
                }
            }
        } else {
            // Without "args", the data is a snapshot from saveState and is restored as a whole.
            runtime.restore(data);
        }
        return runtime;
    }

    private static DynamicObject load(long procInstId) {
        DynamicObject proc = BusinessDataServiceHelper.loadSingle(procInstId, ISC_SF_PROC_INST);
        if (proc == null) {
            throw new IscBizException("服务流程实例（id=" + procInstId + "）不存在。");
        }
        return proc;
    }

    /**
     * Marks the instance running, provided it is still in the expected state.
     */
    public static void setRunning(long procInstId, ProcessState expected) {
        DynamicObject proc = load(procInstId);
        // The state names are compared as text. For example, an instance already Running, checked
        // against Created, is refused, so a second run of the same Created instance fails.
        if (!expected.name().equals(proc.getString(STATE))) {
            throw new IscBizException("服务流程实例（id=" + procInstId + "）的状态是" + proc.getString(STATE) + "，不是" + expected + "，不能执行。");
        }
        proc.set(STATE, ProcessState.Running.name());
        // The start time is stamped when the state becomes Running.
        proc.set(START_TIME, new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[] { proc });
    }

    public static void saveState(long procInstId, FlowRuntime runtime) {
        saveState(procInstId, runtime, runtime.getError());
    }

    public static void saveState(long procInstId, FlowRuntime runtime, Throwable error) {
        DynamicObject proc = load(procInstId);
        ProcessState state = getState(runtime);
        // A runtime that reports Complete is still saved as Failed when an error is passed in.
        proc.set(STATE, (error != null && state == ProcessState.Complete ? ProcessState.Failed : state).name());
        proc.set("data", Json.toString(runtime.toJson()));
        // String.valueOf turns a null exception message into the text "null", so any failure
        // leaves a non-null error field.
        proc.set("error", error == null ? null : String.valueOf(error.getMessage()));
        // The end time is set only once the runtime is closed; a waiting or suspended instance
        // keeps no end time.
        if (runtime.isClosed()) {
            proc.set(END_TIME, new Timestamp(System.currentTimeMillis()));
        }
        SaveServiceHelper.save(new DynamicObject[] { proc });
    }

    public static ProcessState getState(FlowRuntime runtime) {
        // Each listed runtime state maps by name. Every other state counts as finished: Complete
        // when the runtime has no error, Failed when it has one.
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

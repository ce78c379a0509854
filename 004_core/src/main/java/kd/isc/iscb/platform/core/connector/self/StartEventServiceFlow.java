/*
 * Re-runs an event-triggered service flow for one source record, picked out by a filter map, when
 * called from a script. call switches to the proxy user's context and loads the flow schema. It
 * checks that the flow exists, uses EVENT init mode, is released and, under enable control, is
 * enabled. It then takes the event starter of the released flow and queries the starter's source
 * entity, joining the filter entries with "and" as equality conditions and requiring exactly one
 * match. A synchronous call runs a new process instance inline through createAndExecute and
 * returns its output. An asynchronous call passes the record to ServiceFlowGenerator.generate. The
 * caller's context is restored in finally whenever a proxy context was set.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.ServiceFlowApiDispatcher;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.platform.core.sf.trigger.ServiceFlowGenerator;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ConnectionUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Logger;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 调用事件补偿服务流程
 */
public class StartEventServiceFlow implements NativeFunction, Const {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if(args == null || args.length != 4) {
            throw new IscBizException("StartEventServiceFlow函数需提供4个参数：：服务流程编码、参数、代理用户、是否同步执行。");
        }
        String flowNumber = D.s(args[0]);
        Map<String, Object> filterMap = checkParam(args, 1);
        String proxyUser = D.s(args[2]);
        boolean isSync = D.x(args[3]);

        RequestContext current = RequestContext.get();
        RequestContext new_rc = null;

        try {
            // Unlike the validation, the schema lookup, the source query and the execution all
            // happen after the context switch, so all of them run as the proxy user.
            new_rc = ContextUtil.restoreAndGetContext(current, proxyUser);
            ServiceFlow serviceFlow = ServiceFlow.getSchema(flowNumber);
            checkValid(serviceFlow, flowNumber);

            // flowId is the service flow's own primary key and is used for the license check and
            // for asynchronous generation; the released flow id is used to parse the Flow and for
            // synchronous runs.
            long flowId = D.l(serviceFlow.getFlow().getPkValue());
            Flow flow = ServiceFlowParser.getFlow(serviceFlow.getReleasedFlowId());
            // The cast relies on the EVENT init_mode check in checkValid; a starter of another
            // kind would cause a ClassCastException here.
            EventStarterParser.EventStarter starter = (EventStarterParser.EventStarter) ServiceFlowParser.getStarter(flow);
            Map<String, Object> eventData = getEventData(flowId, filterMap, starter);
            if(isSync) {
                return createAndExecute(serviceFlow.getReleasedFlowId(), starter.getVarName(), eventData);
            } else {
                return ServiceFlowGenerator.generate(flowId, eventData);
            }
        } finally {
            if (new_rc != null) {
                RequestContextCreator.restoreForMQ(current);
            }
        }
    }

    /**
     * Makes data the only flow input, stored under the starter's variable name. It creates a
     * process instance, marks it Created and resumes its runtime on the calling thread inside a
     * trace, then converts the result into the dispatcher's output form. flowId must be the
     * released flow id.
     */
    public static Map<String, Object> createAndExecute(long flowId, String varName, Map<String, Object> data) {
        Map<String, Object> flowData = new HashMap<String, Object>();
        flowData.put(varName, data);
        DynamicObject proc = ProcessRuntime.create(flowId, new Object[0], flowData, Collections.emptyMap());
        final long procInstId = proc.getLong("id");
        final FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
        // The logger level is set to WARN for this inline run.
        runtime.setLoggerLevel(Logger.Level.WARN);
        ProcessRuntime.setRunning(procInstId, ProcessState.Created);

        // The license flag and the connection pool are set up only for the resume and are released
        // in finally, even if the run throws.
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", flowId));
        DataSourceResource.createConnectionPool();
        try {
            TraceStack.run(TraceType.EXE_SFP, proc, new TraceTask() {
                @Override
                public void run() {
                    try {
                        runtime.resume();
                        ProcessRuntime.saveState(procInstId, runtime);
                    } catch (Throwable e) {
                        ProcessRuntime.saveState(procInstId, runtime, e);
                        throw e;
                    }
                }
            });
        } finally {
            ConnectionManager.popResLicense();
            DataSourceResource.disposeConnectionPool();
        }

        // The flowId argument here is the released flow id; the Pair's first value is the process
        // instance id.
        return ServiceFlowApiDispatcher.getOutput(flowId, getResult(procInstId, runtime));
    }

    /**
     * Complete returns the runtime's output as an array, and Terminated throws. Any other state
     * after resume returns the process instance id with a null output array.
     */
    private static Pair<Long, Object[]> getResult(long procInstId, FlowRuntime runtime) {
        ProcessState state = ProcessRuntime.getState(runtime);
        if(state == ProcessState.Complete) {
            return new Pair<Long, Object[]>(procInstId, runtime.getOutput().toArray());
        } else if(state == ProcessState.Terminated){
            throw new IscBizException("流程实例“" + runtime.getFlow().getTitle() + "（" + runtime.getId() + "）”被操作者撤销。");
        } else {
            return new Pair<Long, Object[]>(procInstId, null);
        }
    }

    /**
     * Unlike the data copy variant, values are not type-checked here; each is passed directly as
     * an equality value.
     */
    private Map<String, Object> checkParam(Object[] args, int i) {
        Object param = args[i];
        if (!(param instanceof Map)) {
            throw new IllegalArgumentException("调用事件补偿服务流程的参数要求是Map类型，但实际提供的参数是：" + param);
        }
        Map<String, Object> paramMap = (Map<String, Object>) param;
        if (paramMap.isEmpty()) {
            throw new IllegalArgumentException("调用事件补偿服务流程的参数要求是Map类型，但实际提供的参数是空map");
        }
        return paramMap;
    }

    /**
     * Returns the single record that matches every filter entry, with only the fields that the
     * starter's selector entries ask for.
     */
    public Map<String, Object> getEventData(
            long serviceFlowId,
            Map<String, Object> filterMap,
            EventStarterParser.EventStarter starter) {

        List<Map<String, Object>> filters = getFilterList(filterMap);
        Map<String, Object> requires = prepareRequires(starter.getNodeInfo());

        ConnectionWrapper cn = null;
        ObjectReader<Map<String, Object>> reader = null;

        // The push is paired with the pop in finally; the reader and the connection are closed
        // there too, whether the query succeeds or throws.
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", serviceFlowId));
        try {
            DynamicObject meta = starter.getMeta();
            cn = ConnectionUtil.getConnectionByMeta(meta);
            String entityName = meta.getString("full_name");
            // The last argument is null, so the query uses only the filters and the required
            // fields.
            reader = ConnectionManager.query(cn, entityName, requires, filters, null);
            // The message is built before reading. For {a:1, b:2} on entity E it reads
            // "根据条件:a=1;b=2在'E'", and the specific failure reason is appended to it.
            StringBuilder errorInfo = buildErrorInfo(filters, entityName);
            return getResult(reader, errorInfo);
        } finally {
            ConnectionManager.popResLicense();
            DbUtil.close(reader);
            ConnectorUtil.close(cn);
        }
    }

    private StringBuilder buildErrorInfo(List<Map<String, Object>> filters, String entityName) {
        StringBuilder sb = new StringBuilder();
        sb.append("根据条件:");
        for(int i = 0; i < filters.size(); i ++) {
            if(i > 0) {
                sb.append(';');
            }
            Map<String, Object> filter = filters.get(i);
            sb.append(filter.get("filter_column"));
            sb.append('=');
            sb.append(filter.get("filter_value"));
        }
        sb.append("在'").append(entityName).append('\'');
        return sb;
    }

    private Map<String, Object> getResult(ObjectReader<Map<String,Object>> reader, StringBuilder error) {
        // More than one matching row is rejected before any row is read; no match shows up as an
        // empty result from read.
        if(reader.getTotalCount() > 1) {
            throw new IscBizException(error.append("查到多条记录，请修改过滤条件，确保只有1条数据。").toString());
        }

        Map<String, Object> result = reader.read();
        if(CollectionUtils.isEmpty(result)) {
            throw new IscBizException(error.append("没有找到记录，请修改过滤条件，确保有1条数据。").toString());
        }

        return result;
    }

    private List<Map<String, Object>> getFilterList(Map<String, Object> filterMap) {
        List<Map<String, Object>> filters = new ArrayList<Map<String, Object>>(filterMap.size());
        Iterator<Map.Entry<String, Object>> iterator = filterMap.entrySet().iterator();
        // Conditions after the first are joined with "and", so only a record matching every
        // key/value is returned. For {a:1, b:2}, a=1 and b=2.
        for (int i = 0; iterator.hasNext(); i++) {
            Map.Entry<String, Object> filter = iterator.next();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("filter_left_bracket", '(');
            map.put("filter_column", filter.getKey());
            map.put("filter_compare", "=");
            map.put("filter_value", filter.getValue());
            map.put("filter_right_bracket", ')');
            if (i > 0) {
                map.put("filter_link", "and");
            }
            filters.add(map);
        }
        return filters;
    }

    /**
     * Builds the field tree for the query. A plain field such as "name" becomes name→1, while a
     * dotted path such as "entry.qty" is split into ["entry","qty"] and nested by
     * SQLUtil.addEntryProperty. Selectors with no field are skipped.
     */
    private Map<String, Object> prepareRequires(Map<String, Object> node) {
        List<Map<String, Object>> selectorEntry = (List<Map<String, Object>>) node.get("selector_entry");
        Map<String, Object> requires = new LinkedHashMap<String, Object>(selectorEntry.size());
        for (Map<String, Object> selector : selectorEntry) {
            String field = D.s(selector.get("field"));
            if (field == null) {
                continue;
            }
            if (field.indexOf('.') < 0) {
                requires.put(field, 1);
            } else {
                String[] path = field.split("\\.");
                SQLUtil.addEntryProperty(requires, path);
            }
        }
        return requires;
    }

    private void checkValid(ServiceFlow serviceFlow, String flowNumber) {
        if(serviceFlow == null) {
            throw new IscBizException("服务流程："+flowNumber+"在环境中不存在");
        }
        // Only the exact uppercase string "EVENT" passes as the init mode.
        if(!"EVENT".equals(serviceFlow.getFlow().getString("init_mode"))) {
            throw new IscBizException("服务流程补偿函数：StartEventServiceFlow 仅支持事件触发类型的服务流程");
        }
        if(! D.x(serviceFlow.getFlow().getString("is_released"))) {
            throw new IscBizException("服务流程："+flowNumber+"未发布，请发布后再执行补偿");
        }

        // As with data copy plans, a disabled flow is rejected only when application enable
        // control is on.
        if(! D.x(serviceFlow.getFlow().getString("enable")) && AppParameterServiceHelper.isEnableControl()) {
            throw new IscBizException("服务流程："+flowNumber+"未启用，请启用后再执行补偿");
        }
    }

    @Override
    public String name() {
        return "StartEventServiceFlow" ;
    }
}

/*
 * Starts an event-triggered data copy plan, restricted to the records picked out by a
 * caller-supplied filter map, when called from a script. call takes four arguments: the plan
 * number, a non-empty map whose values must each be a String or a List, a proxy user and a sync
 * flag. It turns each map entry into one bracketed filter row and checks that the plan is of the
 * event type and, under enable control, that it is enabled. It then creates a DataCopyTask under
 * the proxy user's context. A synchronous call executes the task and returns a summary map; an
 * asynchronous call starts it and returns the execution's primary key.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 调用事件补偿启动方案
 */
public class StartEventDataCopy implements NativeFunction, Const {
    /**
     * Key in the task parameter map, always set to TRUE, that marks the run as filtered; the rows
     * themselves go under FILTER_ITEMS.
     */
    private static final String FILTER_TAG = "$is_filter";
    private static final String FILTER_ITEMS = "$filter_items";

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // The argument count must be exactly four, so optional arguments cannot be left out.
        if(args == null || args.length != 4) {
            throw new IscBizException("StartEventDataCopy函数需提供4个参数：启动方案编码、参数、代理用户、是否同步执行。");
        }
        String triggerNumber = D.s(args[0]);
        Map<String, Object> param = checkParam(args, 1);
        String proxyUser = D.s(args[2]);
        // The flag is converted with D.x; when true, the task is created as SCRIPT_SYNC and runs
        // on this thread.
        boolean isSync = D.x(args[3]);

        DynamicObject trigger = DataCopyOpenApi.getTrigger(triggerNumber);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(FILTER_TAG, Boolean.TRUE);
        List<Map<String, Object>> filterParam = buildFilterParam(param);
        params.put(FILTER_ITEMS, filterParam);

        // Validation runs before the context switch and before task creation, so a wrong plan type
        // or a disabled plan fails without creating an execution.
        checkValid(trigger, triggerNumber, filterParam);
        RequestContext current = RequestContext.get();
        RequestContext new_rc = null;

        try {
            // The context is switched before DataCopyTask.create, so the execution is created and
            // run as the proxy user.
            new_rc = ContextUtil.restoreAndGetContext(current, proxyUser);
            DynamicObject execution = DataCopyTask.create(trigger.getLong("id"), params, this.getType(isSync));
            if (isSync) {
                int count = DataCopyTask.execute(execution);
                return getResult(triggerNumber, execution, count);
            } else {
                DataCopyTask.start(execution);
                return execution.getPkValue();
            }
        } finally {
            // The caller's context is restored only if restoreAndGetContext returned one; if that
            // call threw, new_rc stays null and nothing is restored.
            if (new_rc != null) {
                RequestContextCreator.restoreForMQ(current);
            }
        }
    }

    /**
     * Each entry becomes a condition wrapped in brackets, and no filter_link key is set. For
     * example, {"billno": ["A","B"]} gives column billno, compare "in" and value "['A','B']",
     * while {"org": "X"} gives compare "=" and value "X".
     */
    private List<Map<String, Object>> buildFilterParam(Map<String, Object> param) {
        List<Map<String, Object>> filterParam = new ArrayList<Map<String, Object>>(param.size());
        Iterator<Map.Entry<String, Object>> iterator = param.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, Object> filter = iterator.next();
            Object value = filter.getValue();

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("filter_left_bracket", '(');
            map.put("filter_column", filter.getKey());
            // checkParam has already limited values to List or String, so the else branch receives
            // Strings.
            if(value instanceof List) {
                // 列表值用 in
                Collection list = (Collection) value;
                map.put("filter_compare", "in");
                // list.size() here is only the builder's initial capacity, not a limit on its
                // length.
                StringBuilder sb = new StringBuilder(list.size());
                sb.append('[');
                int i = 1;
                Iterator itemIterator = list.iterator();
                while(itemIterator.hasNext()) {
                    Object filterItem = itemIterator.next();
                    sb.append('\'').append(filterItem).append('\'');
                    // i counts the items written so far, and a comma follows each item except the
                    // last. With three items, commas follow the first and the second only.
                    if(i ++ < list.size()) {
                        sb.append(',');
                    }
                }
                sb.append(']');
                map.put("filter_value", sb.toString());
            } else {
                // 单值用 =
                map.put("filter_compare", "=");
                map.put("filter_value", value);
            }
            map.put("filter_right_bracket", ')');
            filterParam.add(map);
        }

        return filterParam;
    }

    /**
     * i is the index of the map argument in args; the caller passes 1.
     */
    private Map<String, Object> checkParam(Object[] args, int i) {
        Object param = args[i];
        if (!(param instanceof Map)) {
            throw new IllegalArgumentException("调用事件补偿启动方案的参数要求是Map类型，但实际提供的参数是：" + param);
        }
        Map<String, Object> paramMap = (Map<String, Object>) param;
        if (paramMap.isEmpty()) {
            throw new IllegalArgumentException("调用事件补偿启动方案的参数要求是Map类型，但实际提供的参数是空map");
        }

        // 参数值为String或者数组
        for(Map.Entry<String, Object> filter : paramMap.entrySet()) {
            Object value = filter.getValue();
            if(! (value instanceof List || value instanceof String)) {
                throw new IllegalArgumentException("调用事件补偿启动方案的参数过滤值要求是String或者数组，但实际提供的过滤参数的类型是：" +
                        value.getClass().getSimpleName());
            }
        }
        return paramMap;
    }

    /**
     * count is the number returned by DataCopyTask.execute; state is read from the execution
     * object after execution finishes.
     */
    private static Map<String, Object> getResult(String triggerNumber, DynamicObject execution, int count) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("trigger_number", triggerNumber);
        result.put("execution_id", execution.get("id"));
        result.put("execution_number", execution.get("number"));
        result.put("execution_state", execution.get("state"));
        result.put("success", Boolean.TRUE);
        result.put("total_count", count);
        return result;
    }

    private void checkValid(DynamicObject trigger, String triggerNumber, List<Map<String, Object>> filterParam) {
        // Only the exact lowercase string "event" is accepted as the trigger type.
        if(!"event".equals(trigger.getString("trigger_type"))) {
            throw new IscBizException("启动方案补偿函数：StartEventDataCopy 仅支持事件触发类型的启动方案");
        }
        // A disabled plan is rejected only when application enable control is on; otherwise it
        // runs anyway.
        if(! D.x(trigger.getString("enable")) && AppParameterServiceHelper.isEnableControl()) {
            throw new IscBizException("启动方案："+triggerNumber+"未启用，请启用后再执行补偿");
        }
    }

    private DataCopyTask.InitType getType(boolean isSync){
        return isSync ? DataCopyTask.InitType.SCRIPT_SYNC : DataCopyTask.InitType.SCRIPT_ASYN;
    }

    @Override
    public String name() {
        return "StartEventDataCopy" ;
    }
}

/*
 * Resolves a readable name for an event trigger from its id and type string, caching successful
 * lookups in a static map shared by all callers. getName picks the entity to load according to the
 * trigger type. Any failure, including an unrecognized type, is turned into the id plus a suffix
 * saying the name does not exist. These fallbacks are not cached, so the lookup is retried on the
 * next call.
 */
package kd.isc.iscb.formplugin.dc.event;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class EventUtils {
    /**
     * The cache is keyed by the trigger id alone, so once an id is cached, a later call with a
     * different type returns that same name.
     */
    private static final Map<String, String> cacheTrigger = new ReadLockFreeMap();

    public static String getTriggerName(Object triggerId, String type) {
        // A null or empty id returns null before any cache or database access.
        if (triggerId == null || StringUtil.isEmpty(triggerId.toString())) {
            return null;
        }

        if (cacheTrigger.containsKey(D.s(triggerId))) {
            return cacheTrigger.get(D.s(triggerId));
        }

        try {
            // An unknown type string either makes this call throw or leads getName to throw.
            // Either way, the catch below produces the fallback text.
            EventBindingUtil.TriggerType triggerType = EventBindingUtil.TriggerType.get(type);
            String name = getName(triggerId, triggerType);
            cacheTrigger.put(triggerId.toString(), name);
            return name;
        } catch (Exception e) {
            return triggerId.toString() + "（方案名称不存在）";
        }
    }

    /**
     * Each supported type loads only the name column of its own entity.
     */
    private static String getName(Object triggerId, EventBindingUtil.TriggerType triggerType) {
        if (EventBindingUtil.TriggerType.DataCopyTrigger == triggerType) {
            DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger", "name");
            return trigger.getString("name");
        } else if (EventBindingUtil.TriggerType.EntityEventTrigger == triggerType) {
            DynamicObject pub = BusinessDataServiceHelper.loadSingle(triggerId, "isc_mq_bill_data_pub", "name");
            return pub.getString("name");
        } else if (EventBindingUtil.TriggerType.ServiceFlowTrigger == triggerType) {
            DynamicObject serviceFlow = BusinessDataServiceHelper.loadSingle(triggerId, "isc_service_flow", "name");
            return serviceFlow.getString("name");
        } else if (EventBindingUtil.TriggerType.APITrigger == triggerType) {
            DynamicObject apiTrigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_call_api_by_evt", "name");
            return apiTrigger.getString("name");
        } else if (EventBindingUtil.TriggerType.ServiceFlowEventWaiting == triggerType) {
            // Waiting events have no name of their own. The name is built from the owning service
            // flow's name and the node title, for example FlowA:Approve.
            DynamicObject waitingEvent = BusinessDataServiceHelper.loadSingle(triggerId, "isc_sf_waiting_event", "service_flow,node_title");
            DynamicObject flow = BusinessDataServiceHelper.loadSingle(waitingEvent.getLong("service_flow_id"), "isc_service_flow", "name");
            return flow.getString("name") + ":" + waitingEvent.get("node_title");
        } else if (EventBindingUtil.TriggerType.DataFlowTrigger == triggerType) {
            DynamicObject dataFlowTrigger = BusinessDataServiceHelper.loadSingle(triggerId, "iscx_data_flow_trigger", "name");
            return dataFlowTrigger.getString("name");
        }
        // Reached for any type not handled above. The exception is caught by getTriggerName.
        throw new IllegalArgumentException("不识别的类型：" + triggerType.name());
    }

    private static String removeCache(String triggerId) {
        return cacheTrigger.remove(triggerId);
    }
}

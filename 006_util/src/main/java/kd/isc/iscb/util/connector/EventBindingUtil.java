package kd.isc.iscb.util.connector;

import java.util.Map;

import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;

public class EventBindingUtil {
    private static final Map<String, Map<String, String>> loginInfos = new ReadLockFreeMap<String, Map<String, String>>();

    public enum TriggerType {
        DataCopyTrigger, EntityEventTrigger, ServiceFlowTrigger, APITrigger, ServiceFlowEventWaiting, DataFlowTrigger;

        /**
         * The type of that name, case ignored; an unknown name throws.
         */
        public static TriggerType get(String name) {
            // Matching ignores case, so "apitrigger" gives APITrigger.
            for (TriggerType t : values()) {
                if (t.name().equalsIgnoreCase(name))
                    return t;
            }
            throw new IllegalArgumentException("不识别的触发类型：" + name);
        }
    }

    /**
     * Keeps the hub's login info per data center, for the event bindings that call back to it.
     */
    public static void registerLoginInfo(Map<String, String> loginInfo) {
        // Keyed by the current data center entry; a later registration for the same data center
        // replaces the earlier one.
        loginInfos.put(D.s(loginInfo.get(IscHubConfigUtil.CURRENT_DATA_CENTER)), loginInfo);
    }
}

/*
 * Declares the hook that starts a data flow from a trigger id and its event rows.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;
import java.util.Map;

/**
 * 数据流事件触发程序接口
 *
 */
public interface DataFlowEventStarter {
    public long start(long dataFlowTriggerId, List<Map<String, Object>> eventList);
}

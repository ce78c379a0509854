/*
 * Single-method callback that takes a long id and a list of values.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;

/**
 * 事件触发的处理程序
 */
public interface TriggerHandler {

    void handle(long id, List<?> values);
}

/*
 * Routes trigger events to a data flow starter that is loaded by reflection once, when the class
 * initializes. If that class cannot be loaded or instantiated, the warning is logged and a
 * fallback is installed whose start always throws UnsupportedOperationException. handle passes
 * through to startFlow, which casts the values to event maps and returns the starter's result.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataFlowHandler implements TriggerHandler {

	public static final DataFlowHandler INSTANCE = new DataFlowHandler();
	private static DataFlowEventStarter dataFlowEventStarter;

	private DataFlowHandler() {
	}

	private static Log logger = LogFactory.getLog(DataFlowHandler.class);

	// 加载数据流事件触发实现(若有)，失败时使用默认实现
	static {
		try {
			Class<?> dataFlowClass = Class.forName("kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl");
			dataFlowEventStarter = (DataFlowEventStarter)dataFlowClass.newInstance();
		} catch (Throwable e) {
			logger.warn("数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl实例化异常：", e);
			dataFlowEventStarter = defaultStarter();
		}
	}

	private static DataFlowEventStarter defaultStarter() {
		return new DataFlowEventStarter() {
			@Override
			public long start(long dataFlowTriggerId, List<Map<String, Object>> list) {
				throw new UnsupportedOperationException("找不到数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl");
			}
		};
	}

	@Override
	public void handle(long id, List<?> values) {
		// The starter's long result is dropped here; callers that need it use startFlow instead.
		startFlow(id, values);
	}

	public Object startFlow(long id, List<?> values) {
		return dataFlowEventStarter.start(id, (List<Map<String, Object>>)values);
	}

}

/*
 * Connector command that starts the data flow of the trigger id in the parameters, handing the
 * data payload to the shared handler as a list.
 */
package kd.isc.iscb.connector.ierp.svc;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.self.triggerhandler.DataFlowHandler;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.dt.D;

public class CreateDataFlowService extends AbstractCommandExecutor {

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
		long dataFlowTriggerId = D.l(params.get("dataFlowTriggerId"));

		Object data = params.get("data");
		// A lone map becomes a one-element list; anything else, null included, reaches the
		// exception.
		if (data instanceof Map) {
			return DataFlowHandler.INSTANCE.startFlow(dataFlowTriggerId, Collections.singletonList(data));
		} else if (data instanceof List) {
			return DataFlowHandler.INSTANCE.startFlow(dataFlowTriggerId, (List<Object>) data);
		}

		throw new IllegalArgumentException("数据格式不符合要求。data = " + data);
	}

	/**
	 * Command name is the simple class name, CreateDataFlowService.
	 */
	public String getCommand() {
		return this.getClass().getSimpleName();
	}
	
}

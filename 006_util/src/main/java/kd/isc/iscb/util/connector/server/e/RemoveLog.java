/*
 * Purges staged results by age through SerializableResultManager.removeExpired and returns how
 * many were removed.
 */
package kd.isc.iscb.util.connector.server.e;

import java.util.Map;

import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.SerializableResultManager;
import kd.isc.iscb.util.dt.D;

/** remove_log：删除早于 minutes 分钟（缺省 30）的暂存结果，返回删除的条数。 */
public class RemoveLog extends AbstractCommandExecutor {

	@Override
	public String getCommand() {
		return "remove_log";
	}

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
		int minutes = D.i(params.get("minutes"));
		// minutes is converted to milliseconds, e.g. 10 gives 600,000; zero or missing means 30
		// minutes.
		return SerializableResultManager.removeExpired((minutes > 0 ? minutes : 30) * 60 * 1000L);
	}
}

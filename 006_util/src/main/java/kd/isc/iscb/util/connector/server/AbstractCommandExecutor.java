/*
 * Base for commands that yield one value: the three-argument exec calls the two-argument exec and
 * passes its return value to Returns.setResult.
 */
package kd.isc.iscb.util.connector.server;

import java.util.Map;

/**
 * 只返回一个结果的命令；命令名缺省为类的简单名。
 */
public abstract class AbstractCommandExecutor implements CommandExecutor {

	@Override
	public String getCommand() {
		return getClass().getSimpleName();
	}

	@Override
	public void exec(ConnectorContext ctx, Map<String, Object> params, Returns returns) {
		returns.setResult(exec(ctx, params));
	}

	protected abstract Object exec(ConnectorContext ctx, Map<String, Object> params);
}

/*
 * Contract for a named connector command that writes its output to a Returns.
 */
package kd.isc.iscb.util.connector.server;

import java.util.Map;

public interface CommandExecutor {

	String getCommand();

	void exec(ConnectorContext ctx, Map<String, Object> params, Returns returns);
}

/*
 * Runs one parameterized statement and returns its update count; the statement is closed in
 * finally, and the base class disposes of the connection even on failure.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import kd.isc.iscb.util.db.DbUtil;

/** execute_update：执行一条带参数的更新语句，返回影响行数。 */
public class ExecuteUpdate extends DbCommand {

	public ExecuteUpdate() {
		super("execute_update");
	}

	@Override
	protected Object exec(Connection cn, Map<String, Object> params) throws SQLException {
		PreparedStatement ps = prepare(cn, params);
		try {
			return ps.executeUpdate();
		} finally {
			DbUtil.close(ps);
		}
	}
}

/*
 * Runs one statement over many parameter rows as a single JDBC batch inside one transaction.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/** execute_batch：同一语句按 data（每行一组参数值）批量执行，在一个事务内，返回各行影响行数。 */
public class ExecuteBatch extends DbCommand {

	public ExecuteBatch() {
		super("execute_batch");
	}

	@Override
	protected Object exec(Connection cn, Map<String, Object> params) throws SQLException {
		List<?> data = (List<?>) params.get("data");
		List<?> types = (List<?>) params.get("types");
		boolean autoCommit = cn.getAutoCommit();
		PreparedStatement ps = cn.prepareStatement(D.s(params.get("sql")));
		try {
			// Auto-commit is turned off so the whole batch commits or rolls back together; the
			// earlier setting is restored in finally.
			cn.setAutoCommit(false);
			for (Object values : data) {
				bind(ps, (List<?>) values, types);
				ps.addBatch();
			}
			List<Integer> counts = new ArrayList<Integer>();
			for (int n : ps.executeBatch())
				counts.add(n);
			cn.commit();
			return counts;
		} catch (SQLException | RuntimeException e) {
			// Any failure, including an error while binding one row, rolls back every row.
			cn.rollback();
			throw e;
		} finally {
			DbUtil.close(ps);
			cn.setAutoCommit(autoCommit);
		}
	}
}

/*
 * Sends a query result in batches through Returns: the first batch is the immediate reply, and
 * each batch carries a flag that tells whether more follow. Before each batch that has successors,
 * the staged record for the Returns id is created so that later chunks have a place to go.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.server.CommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.Returns;
import kd.isc.iscb.util.connector.server.SerializableResultManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * execute_query：执行查询，按 batch_size（缺省 1000）行一批返回 {rows}；其后各批凭 $id 由 get_result 取回。
 */
public class ExecuteQuery implements CommandExecutor {

	@Override
	public String getCommand() {
		return "execute_query";
	}

	@Override
	public void exec(ConnectorContext ctx, Map<String, Object> params, Returns returns) {
		int size = D.i(params.get("batch_size"));
		// A zero, negative or missing batch_size falls back to 1000.
		size = size > 0 ? size : 1000;
		Connection cn = ctx.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = DbCommand.prepare(cn, params);
			rs = ps.executeQuery();
			boolean has = rs.next();
			// The do-while sends at least one batch, so an empty result still replies with {rows:
			// []} and hasMore false.
			do {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				// has tells whether rs is on an unread row. E.g. 2500 rows with size 1000 give
				// batches of 1000, 1000 and 500, and only the last has hasMore false.
				while (has && rows.size() < size) {
					rows.add(DbUtil.toRow(rs));
					has = rs.next();
				}
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("rows", rows);
				if (has)
					SerializableResultManager.saveTmpMainRecord(ctx, returns.getId());
				returns.setResult(result, has);
			} while (has);
		} catch (SQLException e) {
			throw D.e(e);
		} finally {
			DbUtil.close(rs);
			DbUtil.close(ps);
			ctx.dispose(cn);
		}
	}
}

/*
 * Base for the JDBC commands: exec borrows the context's connection, runs the subclass on it and
 * returns it through dispose in finally, turning SQLException into an unchecked error. The static
 * helpers are shared by the subclasses and by ExecuteQuery. prepare builds and binds a statement
 * from the sql, params and types entries, and list reads a result set fully into rows. ident
 * adjusts name case for metadata calls, and pick copies row entries under new names.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 在上下文的数据库连接上执行的命令，及其共用的 JDBC 小工具。参数 sql、params（值列表）、types（java.sql.Types 列表，可省）。
 */
abstract class DbCommand extends AbstractCommandExecutor {

	private final String command;

	DbCommand(String command) {
		this.command = command;
	}

	@Override
	public String getCommand() {
		return command;
	}

	@Override
	protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
		Connection cn = ctx.getConnection();
		try {
			return exec(cn, params);
		} catch (SQLException e) {
			throw D.e(e);
		} finally {
			ctx.dispose(cn);
		}
	}

	protected abstract Object exec(Connection cn, Map<String, Object> params) throws SQLException;

	static PreparedStatement prepare(Connection cn, Map<String, Object> params) throws SQLException {
		PreparedStatement ps = cn.prepareStatement(D.s(params.get("sql")));
		try {
			bind(ps, (List<?>) params.get("params"), (List<?>) params.get("types"));
			return ps;
		} catch (SQLException | RuntimeException e) {
			DbUtil.close(ps);
			throw e;
		}
	}

	static void bind(PreparedStatement ps, List<?> values, List<?> types) throws SQLException {
		if (values == null)
			return;
		for (int i = 0; i < values.size(); i++) {
			// A missing type, or a type list shorter than the values, gives 0, which means
			// untyped, so the driver chooses. E.g. values [1, "a"] with types [4] bind 1 as
			// INTEGER and "a" untyped.
			int type = types != null && i < types.size() ? D.i(types.get(i)) : 0;
			DbUtil.setParameter(ps, i + 1, values.get(i), type == 0 ? null : type);
		}
	}

	/** 读完并关闭结果集。 */
	static List<Map<String, Object>> list(ResultSet rs) throws SQLException {
		try {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			while (rs.next())
				list.add(DbUtil.toRow(rs));
			return list;
		} finally {
			DbUtil.close(rs);
		}
	}

	/** 未加引号的名称按数据库存储的大小写转换。 */
	static String ident(DatabaseMetaData md, Object name) throws SQLException {
		String s = D.s(name);
		if (s == null)
			return null;
		if (md.storesLowerCaseIdentifiers())
			return s.toLowerCase();
		return md.storesUpperCaseIdentifiers() ? s.toUpperCase() : s;
	}

	static Map<String, Object> pick(Map<String, Object> row, String... keys) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// Keys come in pairs of output name and source column, e.g. pick(row, "name",
		// "table_name") gives {name: value of table_name}; a missing column maps to null.
		for (int i = 0; i < keys.length; i += 2)
			map.put(keys[i], row.get(keys[i + 1]));
		return map;
	}
}

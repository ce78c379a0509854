/*
 * Returns the name, type, schema and remarks from the first matching table row, and fails when no
 * row matches.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/** get_table_info：一张表（或视图）的名称、类型、schema 和说明。 */
public class GetTableInfo extends DbCommand {

	public GetTableInfo() {
		super("get_table_info");
	}

	@Override
	protected Object exec(Connection cn, Map<String, Object> params) throws SQLException {
		DatabaseMetaData md = cn.getMetaData();
		// A null type filter admits every table type. The name is passed where JDBC expects a
		// pattern, so when several rows match only the first is used.
		List<Map<String, Object>> rows = list(md.getTables(null, ident(md, params.get("schema")), ident(md, params.get("table")), null));
		if (rows.isEmpty())
			throw new IscBizException("表（" + D.s(params.get("table")) + "）不存在。");
		return pick(rows.get(0), "name", "table_name", "type", "table_type", "schema", "table_schem", "remarks", "remarks");
	}
}

/*
 * Lists tables and views, one map per metadata row with name, type, schema and remarks.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

/** get_tables：列出 schema 下名称匹配 pattern（缺省全部）的表和视图。 */
public class GetTables extends DbCommand {

	public GetTables() {
		super("get_tables");
	}

	@Override
	protected Object exec(Connection cn, Map<String, Object> params) throws SQLException {
		DatabaseMetaData md = cn.getMetaData();
		String pattern = D.s(params.get("pattern"));
		List<Map<String, Object>> tables = new ArrayList<Map<String, Object>>();
		// Both schema and pattern get the database's identifier case; a missing pattern becomes
		// "%", which matches every name.
		for (Map<String, Object> row : list(md.getTables(null, ident(md, params.get("schema")),
				pattern == null ? "%" : ident(md, pattern), new String[] { "TABLE", "VIEW" })))
			tables.add(pick(row, "name", "table_name", "type", "table_type", "schema", "table_schem", "remarks", "remarks"));
		return tables;
	}
}

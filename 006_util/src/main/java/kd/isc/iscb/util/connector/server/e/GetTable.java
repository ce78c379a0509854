/*
 * Describes one table from JDBC metadata: each column with renamed fields, then the primary key
 * columns.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/** get_table：一张表的列（名称、类型、长度、精度、可空、说明）和主键列。 */
public class GetTable extends DbCommand {

	public GetTable() {
		super("get_table");
	}

	@Override
	protected Object exec(Connection cn, Map<String, Object> params) throws SQLException {
		DatabaseMetaData md = cn.getMetaData();
		String schema = ident(md, params.get("schema"));
		String table = ident(md, params.get("table"));
		List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : list(md.getColumns(null, schema, table, "%"))) {
			// The pairs map output names to metadata columns, e.g. size comes from column_size and
			// scale from decimal_digits.
			Map<String, Object> c = pick(row, "name", "column_name", "type", "data_type", "type_name", "type_name",
					"size", "column_size", "scale", "decimal_digits", "remarks", "remarks");
			// Only columnNoNulls gives false, so columnNullableUnknown counts as nullable.
			c.put("nullable", D.i(row.get("nullable")) != DatabaseMetaData.columnNoNulls);
			columns.add(c);
		}
		// A table with no columns is treated as missing, and the error is raised before the key
		// lookup runs.
		if (columns.isEmpty())
			throw new IscBizException("表（" + D.s(params.get("table")) + "）不存在或没有列。");
		List<Object> keys = new ArrayList<Object>();
		for (Map<String, Object> row : list(md.getPrimaryKeys(null, schema, table)))
			keys.add(row.get("column_name"));
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		// name is the case-adjusted table name, e.g. orders becomes ORDERS on a database that
		// stores identifiers in upper case.
		result.put("name", table);
		result.put("columns", columns);
		result.put("primary_keys", keys);
		return result;
	}
}

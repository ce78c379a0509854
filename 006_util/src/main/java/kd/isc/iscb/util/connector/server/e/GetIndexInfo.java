/*
 * Reads a table's index metadata, which lists one row per indexed column, and folds it into one
 * entry per index.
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

/** get_index_info：一张表的索引，每个为 {name, unique, columns}。 */
public class GetIndexInfo extends DbCommand {

	public GetIndexInfo() {
		super("get_index_info");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object exec(Connection cn, Map<String, Object> params) throws SQLException {
		DatabaseMetaData md = cn.getMetaData();
		Map<String, Map<String, Object>> indexes = new LinkedHashMap<String, Map<String, Object>>();
		// The last two arguments ask for all indexes, not only unique ones, and allow approximate
		// statistics.
		for (Map<String, Object> row : list(md.getIndexInfo(null, ident(md, params.get("schema")), ident(md, params.get("table")), false, true))) {
			String name = D.s(row.get("index_name"));
			// Rows without an index name, such as table-statistic rows, are skipped.
			if (name == null)
				continue;
			Map<String, Object> index = indexes.get(name);
			if (index == null) {
				index = new LinkedHashMap<String, Object>();
				index.put("name", name);
				// Uniqueness is taken from the first row seen for the index; columns are appended
				// in the order the driver returns them.
				index.put("unique", !D.x(row.get("non_unique")));
				index.put("columns", new ArrayList<Object>());
				indexes.put(name, index);
			}
			((List<Object>) index.get("columns")).add(row.get("column_name"));
		}
		return new ArrayList<Map<String, Object>>(indexes.values());
	}
}

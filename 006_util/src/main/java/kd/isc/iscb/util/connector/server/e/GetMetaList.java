/*
 * Lists the names of tables, views or procedures by querying JDBC metadata.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;

/** get_meta_list：列出 type（TABLE、VIEW、PROCEDURE，缺省 TABLE）类元数据的名称。 */
public class GetMetaList extends DbCommand {

	public GetMetaList() {
		super("get_meta_list");
	}

	@Override
	protected Object exec(Connection cn, Map<String, Object> params) throws SQLException {
		DatabaseMetaData md = cn.getMetaData();
		String type = D.s(params.get("type"));
		// type is upper-cased before lookup, so "view" works; an unknown name makes valueOf throw
		// IllegalArgumentException.
		MetaType mt = type == null ? MetaType.TABLE : MetaType.valueOf(type.toUpperCase());
		String schema = ident(md, params.get("schema"));
		String pattern = D.s(params.get("pattern"));
		// "%" matches every name; a given pattern gets the same case adjustment as the schema.
		pattern = pattern == null ? "%" : ident(md, pattern);
		ResultSet rs = mt == MetaType.PROCEDURE ? md.getProcedures(null, schema, pattern)
				: md.getTables(null, schema, pattern, new String[] { mt.name() });
		// Procedure rows hold the name in procedure_name and table rows in table_name, both
		// lower-cased by toRow.
		String column = mt == MetaType.PROCEDURE ? "procedure_name" : "table_name";
		List<Object> names = new ArrayList<Object>();
		for (Map<String, Object> row : list(rs))
			names.add(row.get(column));
		return names;
	}
}

/*
 * Groups query rows by the value of one column, keeping the groups in the order they are first
 * seen.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/** execute_classify：执行查询，按 key 列的值把行分组返回。 */
public class ExecuteClassify extends DbCommand {

	public ExecuteClassify() {
		super("execute_classify");
	}

	@Override
	protected Object exec(Connection cn, Map<String, Object> params) throws SQLException {
		String key = D.s(params.get("key"));
		if (key == null)
			throw new IllegalArgumentException("缺少分类列参数（key）。");
		// Row keys from toRow are lower-case labels, so the key is lowered to match; e.g. key ID
		// finds column id.
		key = key.toLowerCase();
		PreparedStatement ps = prepare(cn, params);
		try {
			Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<String, List<Map<String, Object>>>();
			for (Map<String, Object> row : list(ps.executeQuery()))
				groups.computeIfAbsent(D.s(row.get(key)), k -> new ArrayList<Map<String, Object>>()).add(row);
			return groups;
		} finally {
			DbUtil.close(ps);
		}
	}
}

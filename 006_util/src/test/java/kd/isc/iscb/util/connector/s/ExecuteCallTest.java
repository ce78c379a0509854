/*
 * Runs the execute_call script function against an H2 procedure backed by calc. It checks the
 * returned INOUT and OUT values and the exceptions for a bad mode and a rejected type code.
 */
package kd.isc.iscb.util.connector.s;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.h2.tools.SimpleResultSet;
import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

public class ExecuteCallTest {

	/** 存储过程 CALC(a IN, b INOUT, sum OUT, product OUT)：H2 以结果集的同序号列作为 OUT 值。 */
	public static ResultSet calc(Connection cn, Integer a, Integer b, Integer sum, Integer product) throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		for (String c : new String[] { "A", "B", "S", "P" })
			rs.addColumn(c, Types.INTEGER, 10, 0);
		// H2 first calls the alias with a jdbc:columnlist connection only to learn the columns, so
		// the row is added just on the real call.
		if (!cn.getMetaData().getURL().startsWith("jdbc:columnlist"))
			rs.addRow(a, b * 10, a + b, a * b);
		return rs;
	}

	@Test
	public void callsProcedureFromScript() throws Exception {
		try (Connection cn = DriverManager.getConnection("jdbc:h2:mem:u2call")) {
			cn.createStatement().execute("CREATE ALIAS CALC FOR '" + ExecuteCallTest.class.getName() + ".calc'");
			Map<String, Object> vars = new HashMap<String, Object>();
			vars.put("cn", cn);
			vars.put("a", 3);
			Object r = Script.compile("execute_call(cn, 'CALL CALC(?, ?, ?, ?)', [{mode: 'IN', type: 4, value: a},"
					+ " {mode: 'inout', type: 4, value: 4}, {mode: 'OUT', type: 4}, {mode: 'OUT', type: 4}])").eval(vars);
			// With a = 3 and b = 4: B = 40, S = 7, P = 12. The IN value is left out of the result,
			// and lower-case 'inout' is expected to work.
			assertEquals(Arrays.asList(40, 7, 12), r);
			// Script.eval passes a native function's IllegalArgumentException through unwrapped,
			// which this assertion relies on.
			assertThrows(IllegalArgumentException.class, () -> Script.compile(
					"execute_call(cn, 'CALL CALC(?, ?, ?, ?)', [{mode: 'X', type: 4}])").eval(vars));
			assertThrows(IscBizException.class, () -> Script.compile(
					"execute_call(cn, 'CALL CALC(?, ?, ?, ?)', [{mode: 'IN', type: 2000, value: 1}])").eval(vars));
		}
	}
}

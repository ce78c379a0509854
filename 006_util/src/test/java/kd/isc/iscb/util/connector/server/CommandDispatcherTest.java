/*
 * Drives CommandDispatcher.execute with parameter maps against one H2 in-memory database. It
 * covers built-in and added commands, the keep-waiting protocol for slow commands, paged query
 * results, content sent in parts, and metadata commands.
 */
package kd.isc.iscb.util.connector.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class CommandDispatcherTest {

	static class H2Context extends ConnectorContext {
		@Override
		public Connection getConnection() {
			try {
				return DriverManager.getConnection("jdbc:h2:mem:u2cmd;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
			} catch (SQLException e) {
				throw D.e(e);
			}
		}
	}

	private final ConnectorContext ctx = new H2Context();

	/**
	 * Pairs alternating keys and values into the parameter map; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Object run(Object... kv) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			params.put((String) kv[i], kv[i + 1]);
		return CommandDispatcher.execute(ctx, params);
	}

	/** 按协议轮询 get_result，直到不再要求等待。 */
	private Object poll(Object answer) throws InterruptedException {
		// Each round waits 200 ms and asks get_result with the $id of the latest answer; there is
		// no round limit.
		while (answer instanceof Map && D.x(((Map<?, ?>) answer).get("$keep-waiting"))) {
			Thread.sleep(200);
			answer = run("command", "get_result", "$id", ((Map<?, ?>) answer).get("$id"));
		}
		return answer;
	}

	@Test
	public void builtInsSyncAndAsync() throws Exception {
		assertEquals(Boolean.TRUE, run("command", "test"));
		assertEquals(512 * 1024, ((String) run("command", "net_speed_test")).length());

		CommandDispatcher.addExecutor(new AbstractCommandExecutor() {
			public String getCommand() {
				return "$sum";
			}

			protected Object exec(ConnectorContext c, Map<String, Object> p) {
				return D.i(p.get("a")) + D.i(p.get("b"));
			}
		});
		assertEquals(5, run("command", "$sum", "a", 2, "b", 3));
		// An unknown command comes back as an UnsupportedOperationException value instead of being
		// thrown.
		assertTrue(run("command", "$none") instanceof UnsupportedOperationException);

		CommandDispatcher.addExecutor(new AbstractCommandExecutor() {
			public String getCommand() {
				return "slow";
			}

			protected Object exec(ConnectorContext c, Map<String, Object> p) {
				D.sleep(1600);
				return "done:" + CommandDispatcher.isRunning();
			}
		});
		// A 1000 ms timeout, shorter than the executor's 1600 ms sleep, forces a keep-waiting
		// answer; finally clears the property so it does not reach other tests.
		System.setProperty("ISC_RPC_TIMEOUT", "1000");
		try {
			Map<?, ?> answer = (Map<?, ?>) run("command", "slow");
			assertEquals(Boolean.TRUE, answer.get("$keep-waiting"));
			// The final answer shows that isRunning was true inside the executor while it ran.
			assertEquals("done:true", poll(answer));
			// After delivery the same $id is expected to be gone, so asking again fails.
			assertThrows(IscBizException.class, () -> run("command", "get_result", "$id", answer.get("$id")));
		} finally {
			System.clearProperty("ISC_RPC_TIMEOUT");
		}
	}

	@Test
	public void executorsOverConnection() throws Exception {
		run("command", "execute_update", "sql", "create table t_u2(fid int primary key, fname varchar(20))");
		List<?> counts = (List<?>) run("command", "execute_batch", "sql", "insert into t_u2 values(?, ?)",
				"data", Arrays.asList(Arrays.asList(1, "a"), Arrays.asList(2, "b"), Arrays.asList(3, "a")));
		assertEquals(Arrays.asList(1, 1, 1), counts);

		// With rows 1, 2 and 3 and batch_size 2, the first page holds rows 1 and 2 and flags
		// $has_more; the next page holds row 3, fname 'a', and ends the results.
		Map<?, ?> first = (Map<?, ?>) run("command", "execute_query", "sql", "select * from t_u2 where fid > ? order by fid",
				"params", Arrays.asList(0), "batch_size", 2);
		assertEquals(2, ((List<?>) first.get("rows")).size());
		assertEquals(Boolean.TRUE, first.get("$has_more"));
		Map<?, ?> next = (Map<?, ?>) poll(run("command", "get_result", "$id", first.get("$id")));
		assertEquals("a", ((Map<?, ?>) ((List<?>) next.get("rows")).get(0)).get("fname"));
		assertEquals(Boolean.FALSE, next.get("$has_more"));

		// The two parts join into an execute_query for fid = 2; the first part, marked has_more,
		// only answers true, and the last part runs the joined command and returns fname 'b'.
		assertEquals(Boolean.TRUE, run("command", "save_partial_content", "id", "p1", "content", "{\"command\":\"execute_query\",\"sql\":\"select * from t_u2", "has_more", true));
		Map<?, ?> part = (Map<?, ?>) run("command", "save_partial_content", "id", "p1", "content", " where fid = 2\"}");
		assertEquals("b", ((Map<?, ?>) ((List<?>) part.get("rows")).get(0)).get("fname"));

		// Grouping by FNAME puts rows 1 and 3 under 'a'; upper-case key and table names are
		// expected to match the lower-cased columns.
		Map<?, ?> groups = (Map<?, ?>) run("command", "execute_classify", "sql", "select * from t_u2", "key", "FNAME");
		assertEquals(2, ((List<?>) groups.get("a")).size());
		Map<?, ?> table = (Map<?, ?>) run("command", "get_table", "table", "T_U2");
		assertEquals(Arrays.asList("fid"), table.get("primary_keys"));
		assertTrue(((List<?>) run("command", "get_meta_list", "type", "table")).contains("t_u2"));
		assertEquals(1, ((List<?>) run("command", "get_index_info", "table", "t_u2")).size());
		assertEquals("BASE TABLE", ((Map<?, ?>) run("command", "get_table_info", "table", "t_u2")).get("type"));
	}
}

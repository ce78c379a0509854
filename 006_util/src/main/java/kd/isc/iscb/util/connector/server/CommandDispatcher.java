/*
 * Routes connector commands, given as parameter maps, to CommandExecutor instances keyed by
 * command name. Commands starting with "$" run on the calling thread and must produce a result.
 * Other commands are handed to Util.asyncExecTask while the caller waits on the Returns object. If
 * nothing arrives in time, the caller gets a map with "$id" and "$keep-waiting", and can then poll
 * with "get_result" and drop the entry with "remove_result"; the ConnectorContext serves both. A
 * thread-local flag marks threads that are running a dispatched task.
 */
package kd.isc.iscb.util.connector.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.connector.server.e.ExecuteBatch;
import kd.isc.iscb.util.connector.server.e.ExecuteClassify;
import kd.isc.iscb.util.connector.server.e.ExecuteQuery;
import kd.isc.iscb.util.connector.server.e.ExecuteUpdate;
import kd.isc.iscb.util.connector.server.e.GetIndexInfo;
import kd.isc.iscb.util.connector.server.e.GetMetaList;
import kd.isc.iscb.util.connector.server.e.GetTable;
import kd.isc.iscb.util.connector.server.e.GetTableInfo;
import kd.isc.iscb.util.connector.server.e.GetTables;
import kd.isc.iscb.util.connector.server.e.RemoveLog;
import kd.isc.iscb.util.connector.server.e.SavePartialContent;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Logger;

public class CommandDispatcher {

	/**
	 * Set only for the duration of a task built by createTask, and removed in its finally block,
	 * so pooled threads do not keep a stale flag.
	 */
	private static final ThreadLocal<Boolean> is_running = new ThreadLocal<Boolean>();

	/**
	 * On threads that never ran a task the thread-local is null, so the value passes through D.x
	 * instead of being unboxed directly.
	 */
	public static boolean isRunning() {
		return D.x(is_running.get());
	}

	public static void setRunning(boolean running) {
		is_running.set(running);
	}

	/**
	 * get_result, remove_result and net_speed_test are answered before any executor lookup. "test"
	 * returns TRUE only when no executor is registered under that name; otherwise it falls through
	 * to normal dispatch.
	 */
	public static Object execute(ConnectorContext ctx, Map<String, Object> params) {
		String command = D.s(params.get("command"));
		if ("get_result".equals(command))
			return getResult(ctx, params);
		else if ("remove_result".equals(command))
			return removeResult(ctx, params);
		else if ("net_speed_test".equals(command))
			return newSpeedTestString();
		else if ("test".equals(command)) {
			if (!executors.containsKey("test"))
				return Boolean.TRUE;
		}

		// The executor map is keyed by the full command string, so "$query" and "query" are
		// separate entries, and the first runs synchronously while the second runs asynchronously.
		return command.startsWith("$") ? syncExecute(ctx, command, params) : asyncExecute(ctx, command, params);
	}

	private static String newSpeedTestString() {
		// 512 * 1024 = 524,288 characters, giving the client a fixed-size payload whose transfer
		// it can time.
		char[] chars = new char[512 * 1024];
		Arrays.fill(chars, 'O');
		return new String(chars);
	}

	private static Object removeResult(ConnectorContext ctx, Map<String, Object> params) {
		String id = D.s(params.get("$id"));
		ctx.removeResult(id);
		return Boolean.TRUE;
	}

	private static Object getResult(ConnectorContext ctx, Map<String, Object> params) {
		String id = D.s(params.get("$id"));
		Object result = ctx.getResult(id);

		// A result that is still pending yields another keep-waiting map carrying the same id.
		return handleResult(id, result);
	}

	private static Object asyncExecute(ConnectorContext ctx, String command, Map<String, Object> params) {
		Returns returns = ctx.createReturns(command);
		Util.asyncExecTask(createTask(ctx, params, returns));
		// How long this blocks depends on the Returns implementation that the context creates.
		Object result = returns.getResult();
		return handleResult(returns.getId(), result);
	}

	private static Object syncExecute(ConnectorContext ctx, String command, Map<String, Object> params) {
		Returns returns = ctx.createReturns(command);
		// run() has finished before getResult is called, so a null result means the executor never
		// set one; here that is an error rather than a keep-waiting answer.
		createTask(ctx, params, returns).run();
		Object result = returns.getResult();
		if (result != null)
			return handleResult(returns.getId(), result);
		else
			throw new IscBizException("命令（" + command + "）同步执行，但未返回结果。");
	}

	private static Object handleResult(String id, Object result) {
		// A null result becomes a map such as {"$id": "ab12", "$keep-waiting": true}, and the
		// client passes that id back with get_result.
		if (result != null)
			return result;
		else {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("$id", id);
			map.put("$keep-waiting", Boolean.TRUE);
			return map;
		}
	}

	private static Runnable createTask(final ConnectorContext ctx, final Map<String, Object> params, final Returns returns) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					is_running.set(Boolean.TRUE);
					CommandDispatcher.execute(ctx, params, returns);
				} catch (Throwable e) {
					try {
						returns.setResult(e);
					} catch (Throwable e1) {
						logger.error("kd.isc.iscb.util.connector.server.Returns.setResult(Throwable)", e1);
					}
				} finally {
					is_running.remove();
				}
			}
		};
	}

	private static Logger logger;

	public static void setLogger(Logger logger) {
		CommandDispatcher.logger = logger;
	}

	private static void execute(ConnectorContext ctx, Map<String, Object> params, Returns returns) {

		String command = D.s(params.get("command"));

		// Lookup uses the exact command string. Unknown commands throw, and createTask turns that
		// exception into the result.
		CommandExecutor e = executors.get(command);

		if (e != null) {
			e.exec(ctx, params, returns);
			return;
		}

		throw new UnsupportedOperationException("命令（" + command + "）未实现！");
	}

	/**
	 * Keyed by each executor's getCommand(). Registering another executor with the same name
	 * replaces the earlier one, so executors returned by a ContextFactory can override the
	 * built-in ones added below.
	 */
	private static final Map<String, CommandExecutor> executors = new ReadLockFreeMap<String, CommandExecutor>();

	static {
		addExecutor(new ExecuteBatch());
		addExecutor(new ExecuteClassify());
		addExecutor(new ExecuteQuery());
		addExecutor(new ExecuteUpdate());
		addExecutor(new GetTable());
		addExecutor(new GetTables());
		addExecutor(new GetTableInfo());
		addExecutor(new GetMetaList());
		addExecutor(new GetIndexInfo());
		addExecutor(new SavePartialContent());
		addExecutor(new RemoveLog());
	}

	public static void addExecutor(CommandExecutor e) {
		executors.put(e.getCommand(), e);
	}

	public static CommandExecutor getExecutor(String command) {
		return executors.get(command);
	}

	@SuppressWarnings("unused")
	private void clearExecutors() {
		executors.clear();
	}
}

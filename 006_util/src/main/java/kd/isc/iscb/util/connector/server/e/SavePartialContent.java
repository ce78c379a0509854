/*
 * Reassembles a large command sent in pieces. The text for each id is appended in a shared map
 * until a piece without has_more arrives. The joined text is then parsed as a command map and run
 * through the dispatcher with the same Returns.
 */
package kd.isc.iscb.util.connector.server.e;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.connector.server.CommandDispatcher;
import kd.isc.iscb.util.connector.server.CommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.Returns;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * save_partial_content：过大的命令分段发送。每段 {id, content, has_more}；has_more 为真时暂存并返回 true，
 * 最后一段到达后把拼接的 JSON 作为命令参数执行该命令，结果即本命令的结果。
 */
public class SavePartialContent implements CommandExecutor {

	private static final Map<String, StringBuilder> contents = new ConcurrentHashMap<String, StringBuilder>();

	@Override
	public String getCommand() {
		return "save_partial_content";
	}

	@SuppressWarnings("unchecked")
	@Override
	public void exec(ConnectorContext ctx, Map<String, Object> params, Returns returns) {
		String id = D.s(params.get("id"));
		if (id == null)
			throw new IllegalArgumentException("缺少分段内容的标识（id）。");
		StringBuilder sb = contents.computeIfAbsent(id, k -> new StringBuilder());
		// Locking the buffer keeps concurrent appends for one id from interleaving.
		synchronized (sb) {
			sb.append(Objects.toString(params.get("content"), ""));
		}
		if (D.x(params.get("has_more"))) {
			returns.setResult(Boolean.TRUE);
			return;
		}
		// The id is removed before parsing, so a failure in parsing or in the command does not
		// leave the buffer behind.
		contents.remove(id);
		Map<String, Object> command = (Map<String, Object>) Json.toObject(sb.toString());
		String name = D.s(command.get("command"));
		CommandExecutor e = CommandDispatcher.getExecutor(name);
		// Rejecting itself as the target means a joined command cannot ask to be reassembled
		// again.
		if (e == null || e == this)
			throw new IscBizException("命令（" + name + "）未实现！");
		e.exec(ctx, command, returns);
	}
}

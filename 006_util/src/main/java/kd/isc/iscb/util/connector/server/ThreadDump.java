/*
 * Formats thread stacks as text: a header line with the thread's name, id, daemon flag, priority
 * and state, then one "at" line per stack frame.
 */
package kd.isc.iscb.util.connector.server;

import java.io.PrintWriter;
import java.util.Map;

public class ThreadDump {

	public static void dump(PrintWriter out) {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			out.println(dump(e.getKey(), e.getValue()));
		// Flushing here ensures the whole dump reaches the writer's target even when the caller
		// does not flush.
		out.flush();
	}

	public static String dump(Thread t) {
		return dump(t, t.getStackTrace());
	}

	private static String dump(Thread t, StackTraceElement[] stack) {
		StringBuilder sb = new StringBuilder();
		sb.append('"').append(t.getName()).append("\" #").append(t.getId());
		if (t.isDaemon())
			sb.append(" daemon");
		sb.append(" prio=").append(t.getPriority()).append(' ').append(t.getState()).append('\n');
		for (StackTraceElement s : stack)
			sb.append("\tat ").append(s).append('\n');
		return sb.toString();
	}
}

/*
 * Shared helpers: a cached pool of daemon threads named connector-task-1, connector-task-2 and so
 * on for background work, and a parser for ini text.
 */
package kd.isc.iscb.util.connector.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Util {

	private static final AtomicInteger seq = new AtomicInteger();

	private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "connector-task-" + seq.incrementAndGet());
		// Daemon threads do not keep the JVM running at shutdown.
		t.setDaemon(true);
		return t;
	});

	public static void asyncExecTask(Runnable task) {
		pool.execute(task);
	}

	/** key=value 每行一项；忽略空行、# 或 ; 开头的注释与 [节] 行。 */
	public static Map<String, String> ini2map(String text) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text == null)
			return map;
		for (String line : text.split("\r?\n")) {
			line = line.trim();
			int i = line.indexOf('=');
			// The test i <= 0 also skips lines with no '=' and lines that start with it, such as
			// "=x". A line " a = b " gives key a and value b, and a later duplicate key overwrites
			// the earlier value.
			if (line.isEmpty() || line.startsWith("#") || line.startsWith(";") || line.startsWith("[") || i <= 0)
				continue;
			map.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
		}
		return map;
	}
}

package kd.isc.iscb.util.script.misc.log;

/**
 * 脚本与工具类使用的日志接口。
 */
public interface Logger {

	void debug(String msg, Throwable e);

	void info(String msg, Throwable e);

	void warn(String msg, Throwable e);

	void error(String msg, Throwable e);

	default void debug(String msg) {
		debug(msg, null);
	}

	default void info(String msg) {
		info(msg, null);
	}

	default void warn(String msg) {
		warn(msg, null);
	}

	default void error(String msg) {
		error(msg, null);
	}
}

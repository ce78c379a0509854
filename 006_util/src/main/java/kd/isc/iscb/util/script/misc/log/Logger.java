/*
 * Logging contract: a warning message, or an error message with its throwable.
 */
package kd.isc.iscb.util.script.misc.log;

/**
 * 脚本与工具类使用的日志接口。
 */
public interface Logger {

	void warn(String msg);

	void error(String msg, Throwable e);
}

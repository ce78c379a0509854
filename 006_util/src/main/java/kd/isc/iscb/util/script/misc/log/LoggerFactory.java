/*
 * Hands out Logger objects from whichever factory REF holds; the default wraps the
 * java.util.logging logger named by the class's full name, with warn at WARNING and error at
 * SEVERE plus the throwable.
 */
package kd.isc.iscb.util.script.misc.log;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

/**
 * 日志工厂，宿主可经 REF 换成自己的实现；缺省写到 java.util.logging。
 */
public abstract class LoggerFactory {

	public static final AtomicReference<LoggerFactory> REF = new AtomicReference<LoggerFactory>(new LoggerFactory() {
		@Override
		public Logger getLogger(Class<?> cls) {
			final java.util.logging.Logger log = java.util.logging.Logger.getLogger(cls.getName());
			return new Logger() {
				public void warn(String msg) {
					log.log(Level.WARNING, msg);
				}

				public void error(String msg, Throwable e) {
					log.log(Level.SEVERE, msg, e);
				}
			};
		}
	});

	public abstract Logger getLogger(Class<?> cls);
}

// Stand-in of the host platform's API: loggers writing warnings and errors to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        String name = cls.getName();
        return new Log() {
            // Info messages are dropped in this stub, unlike the platform's logger, which writes
            // them to its log.
            @Override
            public void info(String msg) {
            }

            @Override
            public void warn(String msg, Throwable e) {
                print("WARN", msg, e);
            }

            @Override
            public void error(String msg, Throwable e) {
                print("ERROR", msg, e);
            }

            private void print(String level, String msg, Throwable e) {
                System.err.println(level + " " + name + ": " + msg + (e == null ? "" : " (" + e + ")"));
            }
        };
    }
}

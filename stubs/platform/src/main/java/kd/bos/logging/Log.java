// Stand-in of the host platform's API: a logger.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void warn(String msg, Throwable e);

    void error(String msg, Throwable e);
}

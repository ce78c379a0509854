/*
 * Receives an error message together with the throwable behind it.
 */
package kd.isc.iscb.util.misc;

public interface Logger {
    void error(String message, Throwable e);
}

/*
 * Error codes for general failures; THREAD_INTERRUPTED fills {0} with its first argument.
 */
package kd.isc.iscb.util.err;

public enum CommonError implements ErrorCode {
    THREAD_INTERRUPTED("线程被中断：{0}");

    private final String format;

    CommonError(String format) {
        this.format = format;
    }

    @Override
    public String getFormat() {
        return format;
    }
}

/*
 * The unchecked exception that ErrorCode.create returns, carrying the message with its
 * placeholders filled and the original cause.
 */
package kd.isc.iscb.util.except;

public class IscBizException extends RuntimeException {
    private static final long serialVersionUID = -3461730981237640912L;

    public IscBizException(String message) {
        super(message);
    }

    public IscBizException(String message, Throwable cause) {
        super(message, cause);
    }

    public IscBizException(Throwable cause) {
        super(cause);
    }
}

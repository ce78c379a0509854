package kd.isc.iscb.util.err;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Shared shape of the error enums: each constant has a message text whose {0}, {1}... are
 * replaced by the arguments.
 */
public interface ErrorCode {
    String name();

    String getFormat();

    default RuntimeException wrap(Throwable cause) {
        // The cause's message fills {0}.
        return create(cause, StringUtil.getMessage(cause));
    }

    default RuntimeException create(Throwable cause, Object... args) {
        String text = getFormat();
        // Each {i} is replaced by args[i] in turn. A null array leaves the text unchanged, and a
        // null argument shows as "null".
        for (int i = 0; args != null && i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return new IscBizException(text, cause);
    }
}

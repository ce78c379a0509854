package kd.isc.iscb.platform.core;

import kd.isc.iscb.util.misc.StringUtil;

public class ShowStackTraceUtil {
    /**
     * The messages of the error and its causes, for a user-facing error line.
     */
    public static String getErrorMsg(Exception e) {
        return StringUtil.getCascadeMessage(e);
    }
}

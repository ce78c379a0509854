/*
 * Error codes for data file jobs; each holds a message format and produces an IscBizException.
 */
package kd.isc.iscb.platform.core.dc.f.err;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public enum DataFileError {

    DATA_FILE_WRITER_FAILRUE("数据文件写入失败：%s");

    private final String format;

    DataFileError(String format) {
        this.format = format;
    }

    public RuntimeException wrap(Throwable cause) {
        // A DataFileJobFailException is returned as it is, keeping its own message, instead of
        // being nested inside a write failure.
        if (cause instanceof DataFileJobFailException) {
            return (DataFileJobFailException) cause;
        }
        // Any other cause's message fills the format's %s.
        return create(cause, StringUtil.getMessage(cause));
    }

    public RuntimeException create(Throwable cause, Object... args) {
        return new IscBizException(String.format(format, args), cause);
    }
}

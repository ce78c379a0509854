/*
 * Carries only a message and no cause; DataFileError.wrap returns it as it is instead of wrapping
 * it.
 */
package kd.isc.iscb.platform.core.dc.f.err;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 数据文件作业无法继续（如配置错误）时抛出
 */
public class DataFileJobFailException extends IscBizException {

    private static final long serialVersionUID = 1L;

    public DataFileJobFailException(String message) {
        super(message);
    }
}

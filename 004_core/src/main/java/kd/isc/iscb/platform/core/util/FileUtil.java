/*
 * Deletes files, deferring to JVM exit when deletion fails, and rejects paths holding a ..
 * segment.
 */
package kd.isc.iscb.platform.core.util;

import java.io.File;

import kd.isc.iscb.util.except.IscBizException;

public class FileUtil {

    public static void delete(File file) {
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * 不允许路径穿越（..）
     */
    public static void checkFilePath(String path) {
        // "a/../b" and "a\..\b" fail, while "a..b" passes, since only a whole .. segment matches.
        if (path == null || path.replace('\\', '/').matches("(.*/)?\\.\\.(/.*)?")) {
            throw new IscBizException("非法的文件路径：" + path);
        }
    }
}

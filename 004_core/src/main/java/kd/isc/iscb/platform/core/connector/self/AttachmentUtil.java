/*
 * Creates a temp file with the isc_ prefix and the given extension in the default temp directory,
 * marks it for deletion at JVM exit, and turns an IOException into an IscBizException.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.io.File;
import java.io.IOException;

import kd.isc.iscb.util.except.IscBizException;

public class AttachmentUtil {

    public static File createTempFile(String ext) {
        try {
            File file = File.createTempFile("isc_", "." + ext);
            file.deleteOnExit();
            return file;
        } catch (IOException e) {
            throw new IscBizException("创建临时文件失败：" + e.getMessage(), e);
        }
    }
}

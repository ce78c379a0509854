/*
 * Hands an exported file to the form view for download once the path passes FileUtil's check.
 */
package kd.isc.iscb.platform.core.util;

import java.io.File;

import kd.bos.form.IFormView;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 导入导出界面的公共方法
 */
public class ExportAndImportFormUtil {

    /**
     * 把导出的文件交给界面下载
     */
    public static void download(IFormView view, String filePath) {
        FileUtil.checkFilePath(filePath);
        File file = new File(filePath);
        // isFile is false for directories as well as for missing paths.
        if (!file.isFile()) {
            throw new IscBizException("文件不存在：" + filePath);
        }
        view.download(file.toURI().toString());
    }
}

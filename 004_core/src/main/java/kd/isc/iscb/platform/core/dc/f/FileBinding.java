/*
 * Immutable holder of a target directory, a file name and a size limit in bytes; DataFileWriter
 * uses the name as the template it numbers on each commit.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.io.File;

/**
 * 数据文件的去向：目标目录、文件名和单个文件的大小上限（字节）
 */
public class FileBinding {

    private final File dir;
    private final String name;
    private final long maxFileSize;

    public FileBinding(File dir, String name, long maxFileSize) {
        this.dir = dir;
        this.name = name;
        this.maxFileSize = maxFileSize;
    }

    public File getDir() {
        return dir;
    }

    public String getName() {
        return name;
    }

    public long maxFileSize() {
        return maxFileSize;
    }
}

/*
 * Base for writers that produce data files and copy each finished file into the binding's
 * directory under a numbered name. Subclasses implement writing, commit, rollback and close. The
 * protected commit(File) adds each copied file to files, and the size of that list sets the next
 * sequence number, so one writer numbers its files 1, 2, 3 in commit order.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 数据文件写入器的基类，写完的文件提交到绑定的目录
 */
public abstract class DataFileWriter {

    private final FileBinding binding;
    private final List<File> files = new ArrayList<File>();

    protected DataFileWriter(FileBinding binding) {
        this.binding = binding;
    }

    public FileBinding getBinding() {
        return binding;
    }

    /**
     * 按提交的顺序编号，如 data.csv 依次提交为 data_1.csv、data_2.csv
     */
    protected void commit(File file) throws IOException {
        String name = binding.getName();
        int dot = name.lastIndexOf('.');
        String seq = "_" + (files.size() + 1);
        // With no dot, the number goes at the end, so data becomes data_1; with several dots only
        // the last one counts, so a.tar.gz becomes a.tar_1.gz.
        String target = dot < 0 ? name + seq : name.substring(0, dot) + seq + name.substring(dot);
        File dest = new File(binding.getDir(), target);
        // An existing file with the target name is replaced, and the source file is left where it
        // is.
        Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        files.add(dest);
    }

    public abstract void write(Map<String, Object> data);

    public abstract void commit();

    public abstract boolean rollback(Throwable cause);

    public abstract void close();
}

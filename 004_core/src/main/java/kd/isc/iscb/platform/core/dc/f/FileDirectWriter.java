/*
 * Writers that accept one row, given as a list of values, per line.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.util.List;

/**
 * 按行直接写入数据文件
 */
public interface FileDirectWriter {

    void writeLine(List<Object> list);
}

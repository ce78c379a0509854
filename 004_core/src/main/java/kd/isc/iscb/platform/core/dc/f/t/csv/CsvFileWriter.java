/*
 * Writes records as CSV text into a temporary file and hands finished files to the base
 * DataFileWriter's commit. Map records are flattened in the column order built by
 * ExcelFileWriter.buildTargetFields, with dotted keys walked through nested maps, while list rows
 * are joined as given. When the temp file reaches the binding's maximum size, write commits it,
 * deletes it and starts a new file that repeats the header. Callers finish with commit to hand
 * over the last file, or with close to discard it.
 */
package kd.isc.iscb.platform.core.dc.f.t.csv;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.dc.f.DataFileWriter;
import kd.isc.iscb.platform.core.dc.f.FileBinding;
import kd.isc.iscb.platform.core.dc.f.FileDirectWriter;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.dc.f.err.DataFileJobFailException;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelFileWriter;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class CsvFileWriter extends DataFileWriter implements FileDirectWriter {
	/**
	 * Maps each column name to its index in the header; rows are built in the map's insertion
	 * order.
	 */
	private final Map<String, Integer> targetFields = new LinkedHashMap<String, Integer>();
	private BufferedOutputStream out;
	private File tempFile;
	private boolean hasQuot;
	private String delimiter;

	public CsvFileWriter(FileBinding binding, Map<String, Object> requiredFields, String delimiter, boolean hasQuot) throws Exception {
		super(binding);
		// Only this constructor defaults a null delimiter to a comma; the list-row constructor
		// keeps whatever it is given.
		if (delimiter == null) {
			delimiter = ",";
		}
		this.delimiter = delimiter;
		this.hasQuot = hasQuot;
		ExcelFileWriter.buildTargetFields(requiredFields, "", 0, targetFields);
		prepare();
	}

	/**
	 * Used for list rows: no column map is built and no header is written, so writeLine supplies
	 * every line.
	 */
	public CsvFileWriter(FileBinding binding, String delimiter, boolean hasQuot) throws FileNotFoundException {
		super(binding);
		this.delimiter = delimiter;
		this.hasQuot = hasQuot;
		tempFile = createTempFile();
		out = new BufferedOutputStream(new FileOutputStream(tempFile));
	}

	private void prepare() throws Exception {
		tempFile = createTempFile();
		out = new BufferedOutputStream(new FileOutputStream(tempFile));
		appendHeader();
	}

	private void appendHeader() throws IOException {
		String[] fields = new String[targetFields.size()];
		for (Entry<String, Integer> entry : targetFields.entrySet()) {
			// Each name goes into the slot given by its stored index, so the header order comes
			// from those positions rather than from iteration order.
			fields[entry.getValue()] = wrapQuot(entry.getKey());
		}
		out.write(String.join(delimiter, fields).getBytes(D.UTF_8));
		out.write('\r');
		out.write('\n');
	}

	private File createTempFile() {
		return AttachmentUtil.createTempFile("csv");
	}

	@Override
	public void writeLine(List<Object> list) {
		try {
			String line = joinByDelimiter(list);
			out.write(line.getBytes(D.UTF_8));
			out.write('\r');
			out.write('\n');
		} catch (Exception e) {
			throw DataFileError.DATA_FILE_WRITER_FAILRUE.wrap(e);
		}
	}

	@Override
	public void write(Map<String, Object> data) {
		try {
			// The size check runs before the row is written, so a file can pass the limit by the
			// last row written before rotation.
			checkAndSwap();
			String line = joinByDelimiter(data);
			out.write(line.getBytes(D.UTF_8));
			out.write('\r');
			out.write('\n');
			// Marks the record's save action as UNKNOWN once it has been written.
			data.put("$action", SaveDataType.UNKNOWN);
		} catch (Exception e) {
			throw DataFileError.DATA_FILE_WRITER_FAILRUE.wrap(e);
		}
	}

	private void checkAndSwap() throws Exception {
		// The steps must run in this order: the stream is closed first so buffered bytes reach the
		// file before it is committed, then the file is deleted and prepare opens a new one with a
		// fresh header.
		if (tempFile.length() >= getBinding().maxFileSize()) {
			DbUtil.close(out);
			super.commit(tempFile);
			FileUtil.delete(tempFile);
			prepare();
		}
	}

	private String joinByDelimiter(List<Object> list) {
		StringBuilder sb = new StringBuilder();
		if (list.size() < 1) {
			return "";
		} else {
			sb.append(toString(list.get(0)));
		}
		for (int i = 1; i < list.size(); i++) {
			sb.append(delimiter);
			sb.append(toString(list.get(i)));
		}

		return sb.toString();
	}

	private String joinByDelimiter(Map<String, Object> data) {
		StringBuilder sb = new StringBuilder();
		for (Entry<String, Integer> entry : targetFields.entrySet()) {
			// Example: the key modifier.name.zh_CN reads data.get("modifier"), then get("name"),
			// then get("zh_CN"). A null at any step stops the walk and gives an empty cell, while
			// a non-map step, such as a list of entry rows, throws.
			if (entry.getKey().contains(".")) {
				String[] path = entry.getKey().split("\\.");
				Object tmp = data;
				for (String s : path) {
					if (tmp == null) {
						break;
					}
					if (!(tmp instanceof Map<?, ?>)) {
						throw new DataFileJobFailException("CSV文件不支持分录数据的导出。");
					}
					tmp = ((Map<?, ?>) tmp).get(s);
				}
				sb.append(wrapQuot(toString(entry.getKey(), tmp)));
			} else {
				sb.append(wrapQuot(toString(entry.getKey(), data.get(entry.getKey()))));
			}
			sb.append(delimiter);
		}
		// Drops the trailing delimiter; with no target fields this throws.
		return sb.substring(0, sb.length() - delimiter.length());
	}

	private String wrapQuot(String field) {
		// Values are wrapped in quotes, and an embedded quote is doubled.
		return hasQuot ? "\"" + field.replace("\"", "\"\"") + "\"" : field;
	}

	/**
	 * A Map value means the chosen field is not a leaf, so it is rejected; null becomes an empty
	 * cell.
	 */
	public static String toString(String key, Object value) {
		if (value instanceof Map) {
			throw new DataFileJobFailException("字段 “" + key + "” 配置错误，CSV不支持导出Map结构的数据，请选择其下层不能再拆分的字段，多语言字段应选择具体语言导出，如 modifier.name.zh_CN");
		} else if (value == null) {
			return "";
		} else {
			return value.toString();
		}
	}

	private static String toString(Object value) {
		if (value == null) {
			return "";
		} else {
			return value.toString();
		}
	}

	@Override
	public void close() {
		DbUtil.close(out);
		FileUtil.delete(tempFile);
	}

	@Override
	public void commit() {
		try {
			DbUtil.close(out);
			super.commit(tempFile);
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	@Override
	public boolean rollback(Throwable cause) {
		return false;
	}
}

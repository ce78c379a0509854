package kd.isc.iscb.platform.core.dc.f.t.csv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.isc.iscb.platform.core.dc.f.FileBinding;
import kd.isc.iscb.platform.core.dc.f.err.DataFileJobFailException;
import kd.isc.iscb.util.connector.SaveDataType;

class CsvFileWriterTest {

    @TempDir
    File dir;

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private static Map<String, Object> row(Object a, Object c) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("a", a);
        m.put("b", Collections.singletonMap("c", c));
        return m;
    }

    @Test
    void writesHeaderAndRowsAndRollsOverAtBindingSize() throws Exception {
        Map<String, Object> required = new LinkedHashMap<String, Object>();
        required.put("a", 1);
        required.put("b", Collections.singletonMap("c", 1));
        String big = String.join("", Collections.nCopies(9000, "x"));
        CsvFileWriter w = new CsvFileWriter(new FileBinding(dir, "data.csv", 1), required, null, true);
        Map<String, Object> r1 = row(big, null);
        w.write(r1);
        assertEquals(SaveDataType.UNKNOWN, r1.get("$action"));
        w.write(row("2", "6\" z"));
        w.commit();
        List<File> files = Arrays.asList(new File(dir, "data_1.csv"), new File(dir, "data_2.csv"));
        assertEquals("\"a\",\"b.c\"\r\n\"" + big + "\",\"\"\r\n", read(files.get(0)));
        assertEquals("\"a\",\"b.c\"\r\n\"2\",\"6\"\" z\"\r\n", read(files.get(1)));
        w.close();
    }

    @Test
    void writeLineLeavesEveryEmptyCellEmpty() throws Exception {
        CsvFileWriter w = new CsvFileWriter(new FileBinding(dir, "lines.csv", 1 << 20), ";", false);
        w.writeLine(Arrays.<Object>asList(null, "x", null));
        w.writeLine(Arrays.<Object>asList("", 1));
        w.commit();
        assertEquals(";x;\r\n;1\r\n", read(new File(dir, "lines_1.csv")));
        Map<String, Object> required = new LinkedHashMap<String, Object>();
        required.put("a", 1);
        required.put("b", Collections.singletonMap("c", 1));
        CsvFileWriter d = new CsvFileWriter(new FileBinding(dir, "d.csv", 1 << 20), required, "::", false);
        d.write(row("1", null));
        d.commit();
        assertEquals("a::b.c\r\n1::\r\n", read(new File(dir, "d_1.csv")));
        CsvFileWriter m = new CsvFileWriter(new FileBinding(dir, "m.csv", 1 << 20),
                Collections.<String, Object>singletonMap("a", 1), ",", false);
        assertThrows(DataFileJobFailException.class, () -> m.write(row(Collections.emptyMap(), null)));
        m.close();
    }
}

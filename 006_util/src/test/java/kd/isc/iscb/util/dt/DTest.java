/*
 * Pins the expected results of D calls and of DataTypes lookup and narrowing, including the inputs
 * that must throw.
 */
package kd.isc.iscb.util.dt;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.except.IscBizException;

public class DTest {

    @Test
    public void lenientConversions() {
        assertEquals(12L, D.l(" 12 "));
        assertEquals(0L, D.l(null));
        assertEquals(1, D.i("TRUE"));
        assertNull(D.s("   "));
        // 1E+3 has scale -3, and BigDecimal.toString would give 1E+3; the expected text is the
        // plain 1000.
        assertEquals("1000", D.s(new BigDecimal("1E+3")));
        assertEquals(new BigDecimal("1234.5"), D.n("1,234.5"));
        assertTrue(D.x("是"));
        assertFalse(D.x("驳回"));
        assertTrue(D.x(new byte[] { 1 }));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> D.x(new byte[] { 0, 10 }));
        // The bytes 0 and 10 in two-digit hex are 00 and 0a, the 000a that the message must
        // contain.
        assertTrue(e.getMessage().contains("000a"));
        assertThrows(IscBizException.class, () -> D.x("maybe"));
    }

    @Test
    public void timestamps() {
        Timestamp t = D.t("2024-01-02 10:11:12.5");
        // A fraction of .5 second is 500000000 nanoseconds.
        assertEquals(500000000, t.getNanos());
        assertEquals(D.t("2024-01-02 10:11:12"), D.t("2024-01-02T10:11:12"));
        assertEquals(D.t("1899-12-31 12:00"), D.t(1.5d));
        // Ten fractional digits exceed the nine a Timestamp can hold, so this input must fail.
        assertThrows(IscBizException.class, () -> D.t("2024-01-02 10:11:12.1234567890"));
    }

    @Test
    public void errors() {
        RuntimeException e = D.e(new Exception("m"));
        assertTrue(e instanceof IscBizException && e.getCause() != null);
        // The word Timeout appears only in the cause's message, not in the outer one.
        RuntimeException timeout = new RuntimeException("x", new RuntimeException("read Timeout"));
        assertTrue(D.isFatal(timeout));
        assertFalse(D.isError(timeout));
        assertTrue(D.isError(new RuntimeException(new StackOverflowError())));
    }

    @Test
    public void dataTypes() {
        assertSame(DataTypes.INTEGER, DataTypes.get("int"));
        assertSame(DataTypes.STRING, DataTypes.get("ENUM"));
        // Lookup is by name as written: 'int' gives INTEGER, but the Java class name 'Integer'
        // gives UNKNOWN, and 'ENUM' gives STRING.
        assertSame(DataTypes.UNKNOWN, DataTypes.get("Integer"));
        assertEquals("datetime", DataTypes.get("datetime").toString());
        // STRING2 is expected to print as 'string'.
        assertEquals("string", DataTypes.get("string2").toString());
        // Each list element is narrowed: the text "1" and the Integer 2 both become Long.
        assertEquals(Arrays.asList(1L, 2L), DataTypes.listType(DataTypes.LONG).narrow(Arrays.asList("1", 2)));
        assertEquals(Boolean.TRUE, DataTypes.BOOLEAN.narrow("on"));
    }

    @Test
    public void string2Narrow() {
        DataType s2 = DataTypes.STRING2;
        // STRING2 keeps the scale of 1.50 and accepts a StringBuilder, but it rejects Boolean with
        // a message that names its class.
        assertEquals("1.50", s2.narrow(new BigDecimal("1.50")));
        assertEquals("abc", s2.narrow(new StringBuilder("abc")));
        assertNull(s2.narrow(null));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> s2.narrow(Boolean.TRUE));
        assertTrue(e.getMessage().contains("java.lang.Boolean"));
    }
}

/*
 * Exercises DbUtil on an H2 in-memory database: typed inserts, commit or rollback on close, row,
 * list and scalar queries, and the error for a failing statement.
 */
package kd.isc.iscb.util.db;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.except.IscBizException;

public class DbUtilTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the data while the test swaps connections.
     */
    private static final String URL = "jdbc:h2:mem:u1dbutil;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";

    private static void insert(Connection cn, Object... values) {
        // The types follow the table's column order, so null values still bind with a SQL type.
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.TIMESTAMP, Types.CLOB);
        DbUtil.executeUpdate(cn, "INSERT INTO T_U1 VALUES(?,?,?,?)", Arrays.asList(values), types);
    }

    @Test
    public void queryUpdateCommitAndRollback() throws Exception {
        Connection w = DriverManager.getConnection(URL);
        DbUtil.executeUpdate(w, "CREATE TABLE T_U1(FID BIGINT, FNAME VARCHAR(50), FTIME TIMESTAMP, FTEXT CLOB)");
        w.setAutoCommit(false);
        insert(w, 1L, "a", new Date(0), "long text");
        insert(w, 2L, null, null, null);
        // Rows 1 and 2 are expected to be committed by close(w, true) and row 3 dropped by
        // close(w, false), leaving two rows.
        DbUtil.close(w, true);
        w = DriverManager.getConnection(URL);
        w.setAutoCommit(false);
        insert(w, 3L, "c", null, null);
        DbUtil.close(w, false);

        Connection cn = DriverManager.getConnection(URL);
        try {
            // WHERE FID=1 leaves one row, so the window COUNT(*) OVER () gives tasknum 1; keys are
            // expected in lower case and in select order.
            DataRow row = DbUtil.executeRow(cn, "SELECT FNAME, FTEXT, COUNT(*) OVER () AS TASKNUM FROM T_U1 WHERE FID=?",
                    Collections.singletonList(1L), Collections.singletonList(Types.BIGINT));
            assertEquals(Arrays.asList("fname", "ftext", "tasknum"), Arrays.asList(row.keySet().toArray()));
            // The CLOB column is expected to read back as a String.
            assertEquals("long text", row.get("ftext"));
            assertEquals(1L, ((Number) row.toMap().get("tasknum")).longValue());
            assertEquals(2, DbUtil.executeList(cn, "SELECT * FROM T_U1 ORDER BY FID", null, null).size());
            // new Date(0) was stored, so the time read back is 0.
            assertEquals(0L, ((Date) DbUtil.executeScalar(cn, "SELECT FTIME FROM T_U1 WHERE FID=1", null, null)).getTime());
            // No matching row gives null rather than an exception.
            assertNull(DbUtil.executeScalar(cn, "SELECT FID FROM T_U1 WHERE FID=?", Arrays.asList(9L), null));
            IscBizException e = assertThrows(IscBizException.class, () -> DbUtil.executeUpdate(cn, "DELETE FROM T_NONE"));
            assertTrue(e.getMessage().contains("T_NONE"));
        } finally {
            DbUtil.close(cn);
        }
    }
}

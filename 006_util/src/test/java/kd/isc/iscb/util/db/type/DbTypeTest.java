/*
 * Checks the column type DDL, table-name casing and empty-table probe SQL of the DM and
 * current-PostgreSQL dialects, then runs that probe on H2.
 */
package kd.isc.iscb.util.db.type;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;

public class DbTypeTest {

    private static String ddl(DbType type, int sqlType, int length, int scale) {
        return type.getDataType(new Column("c", sqlType, length, scale));
    }

    @Test
    public void dmTypesAndQuoting() {
        DmDbType dm = new DmDbType();
        // Expected mapping: NVARCHAR counts characters, VARCHAR 4000 becomes TEXT, TIMESTAMP scale
        // 9 is capped at 6, VARBINARY 2001 becomes BLOB, and ARRAY is rejected.
        assertEquals("VARCHAR(100 char)", ddl(dm, Types.NVARCHAR, 100, 0));
        assertEquals("TEXT", ddl(dm, Types.VARCHAR, 4000, 0));
        assertEquals("TIMESTAMP(6)", ddl(dm, Types.TIMESTAMP, 0, 9));
        assertEquals("DECIMAL(18,2)", ddl(dm, Types.NUMERIC, 18, 2));
        assertEquals("BLOB", ddl(dm, Types.VARBINARY, 2001, 0));
        assertThrows(UnsupportedOperationException.class, () -> ddl(dm, Types.ARRAY, 0, 0));
        // Table names are expected to be lower-cased, and the probe quotes them.
        assertEquals("t_abc", dm.qualifyTableName("T_ABC"));
        assertEquals("SELECT TOP 1 1 AS X FROM \"t_x\"", dm.emptyTableTestSQL(new Table("T_X", dm)));
    }

    @Test
    public void currentPgProbeRunsOnHostDialect() throws Exception {
        CurrentPgSqlDbType pg = new CurrentPgSqlDbType();
        assertEquals("VARCHAR(100)", ddl(pg, Types.VARCHAR, 100, 0));
        assertEquals('"', pg.getQuotChar());
        String sql = pg.emptyTableTestSQL(new Table("T_U1_PROBE", pg));
        assertEquals("SELECT TOP 1 1 AS X FROM \"t_u1_probe\"", sql);
        // DATABASE_TO_LOWER makes the created table match the lower-case quoted name in the probe,
        // and H2 accepts its TOP 1 form.
        Connection cn = DriverManager.getConnection("jdbc:h2:mem:u1probe;DATABASE_TO_LOWER=TRUE");
        try {
            DbUtil.executeUpdate(cn, "CREATE TABLE T_U1_PROBE(fid INT)");
            // This dialect is expected to leave auto-commit on, while PostgreSqlDbType turns it
            // off.
            pg.setBigQuery(cn);
            assertTrue(cn.getAutoCommit());
            // An empty table gives no row; after one insert the probe's alias X reads back as key
            // x with value 1.
            assertNull(DbUtil.executeRow(cn, sql));
            DbUtil.executeUpdate(cn, "INSERT INTO T_U1_PROBE VALUES(1)");
            assertEquals(1, DbUtil.executeRow(cn, sql).get("x"));
            new PostgreSqlDbType().setBigQuery(cn);
            assertFalse(cn.getAutoCommit());
        } finally {
            DbUtil.close(cn);
        }
    }
}

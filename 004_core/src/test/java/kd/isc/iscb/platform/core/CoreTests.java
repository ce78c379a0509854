/*
 * row and update each borrow an ISCB connection for one statement with positional parameters and
 * close it in finally, even when the statement fails. await polls a condition until it holds.
 */
package kd.isc.iscb.platform.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;

/**
 * Reads and arranges rows on the host's ISCB route, and waits for background work in tests.
 */
public final class CoreTests {

    public static Map<String, Object> row(String sql, Object... params) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            return DbUtil.executeRow(cn, sql, Arrays.asList(params), null);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    public static int update(String sql, Object... params) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            return DbUtil.executeUpdate(cn, sql, Arrays.asList(params), null);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds after the first call; checking every 100 ms gives about 200
        // checks before the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }
}

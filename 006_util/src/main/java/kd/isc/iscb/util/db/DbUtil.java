/*
 * Wraps JDBC calls so that failures surface as DatabaseError exceptions carrying the message and
 * the SQL text. Every query path goes through prepare, which binds parameters in order. Rows come
 * back through a RowReader that holds both the statement and the result set until it is closed.
 * executeList, executeRow and executeScalar build on executeQuery and close the reader in finally.
 * The connector commands also use toRow directly to turn the current row into a DataRow.
 */
package kd.isc.iscb.util.db;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * JDBC helpers without checked exceptions. Parameters are bound in order, each with its
 * java.sql.Types code when a type list is given.
 */
public class DbUtil {

    public static void close(AutoCloseable c) {
        if (c != null) {
            try {
                // Close failures are swallowed, so cleanup in finally blocks never replaces the
                // exception that is already propagating.
                c.close();
            } catch (Exception e) {
                // nothing left to do with a resource that cannot be closed
            }
        }
    }

    /**
     * Commits (or, when commit is false, rolls back) a connection that is not in auto-commit
     * mode, then closes it.
     */
    public static void close(Connection cn, boolean commit) {
        if (cn == null)
            return;
        try {
            // In auto-commit mode the work is already committed, so only the close is needed.
            if (!cn.getAutoCommit()) {
                if (commit)
                    cn.commit();
                else
                    cn.rollback();
            }
        } catch (SQLException e) {
            // The connection is still closed by the finally block when commit or rollback fails.
            throw DatabaseError.SQL_UPDATE_FAILURE.wrap(e);
        } finally {
            close(cn);
        }
    }

    public static int executeUpdate(Connection cn, String sql) {
        // Null params and types mean nothing is bound.
        return executeUpdate(cn, sql, null, null);
    }

    public static int executeUpdate(Connection cn, String sql, List<?> params, List<Integer> types) {
        PreparedStatement ps = prepare(cn, sql, params, types);
        try {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw DatabaseError.SQL_UPDATE_FAILURE.create(e, StringUtil.getMessage(e) + "\n" + sql);
        } finally {
            close(ps);
        }
    }

    /**
     * The caller owns the returned reader and must close it to release both the statement and the
     * result set; on failure the statement is closed here.
     */
    public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<?> params, List<Integer> types) {
        PreparedStatement ps = prepare(cn, sql, params, types);
        try {
            return new RowReader(ps, ps.executeQuery());
        } catch (SQLException e) {
            close(ps);
            throw DatabaseError.SQL_QUERY_FAILURE.create(e, StringUtil.getMessage(e) + "\n" + sql);
        }
    }

    public static List<DataRow> executeList(Connection cn, String sql, List<?> params, List<Integer> types) {
        ObjectReader<DataRow> reader = executeQuery(cn, sql, params, types);
        try {
            List<DataRow> list = new ArrayList<DataRow>();
            // read returns null once the rows run out, which ends the loop.
            for (DataRow row = reader.read(); row != null; row = reader.read()) {
                list.add(row);
            }
            return list;
        } finally {
            reader.close();
        }
    }

    public static DataRow executeRow(Connection cn, String sql) {
        return executeRow(cn, sql, null, null);
    }

    /**
     * The first row, or null when there is none.
     */
    public static DataRow executeRow(Connection cn, String sql, List<?> params, List<Integer> types) {
        ObjectReader<DataRow> reader = executeQuery(cn, sql, params, types);
        try {
            return reader.read();
        } finally {
            reader.close();
        }
    }

    /**
     * The first column of the first row, or null when there is no row.
     */
    public static Object executeScalar(Connection cn, String sql, List<?> params, List<Integer> types) {
        DataRow row = executeRow(cn, sql, params, types);
        // DataRow keeps column order, so the first value belongs to the first selected column; a
        // row with no columns also gives null.
        return row == null || row.isEmpty() ? null : row.values().iterator().next();
    }

    private static PreparedStatement prepare(Connection cn, String sql, List<?> params, List<Integer> types) {
        PreparedStatement ps;
        try {
            ps = cn.prepareStatement(sql);
        } catch (SQLException e) {
            throw DatabaseError.SQL_QUERY_FAILURE.create(e, StringUtil.getMessage(e) + "\n" + sql);
        }
        // When types is given it needs an entry for each parameter; a null entry leaves that
        // parameter to the driver, and a shorter list fails with a parameter error at the first
        // index past its end.
        for (int i = 0; params != null && i < params.size(); i++) {
            Object v = params.get(i);
            Integer type = types == null ? null : types.get(i);
            try {
                setParameter(ps, i + 1, v, type);
            } catch (SQLException | RuntimeException e) {
                close(ps);
                // The 1-based index and up to 80 characters of the value go into the error.
                throw DatabaseError.PARAMETER_ERROR.create(e, i + 1, StringUtil.trim(D.s(v), 80));
            }
        }
        return ps;
    }

    /**
     * Binds one parameter; a null type leaves the type to the driver.
     */
    public static void setParameter(PreparedStatement ps, int index, Object v, Integer type) throws SQLException {
        // A typed null goes to setNull, a TIMESTAMP value is converted by D.t first, and any other
        // typed value goes to setObject with its type.
        if (type == null)
            ps.setObject(index, v);
        else if (v == null)
            ps.setNull(index, type);
        else if (type == Types.TIMESTAMP)
            ps.setTimestamp(index, D.t(v));
        else
            ps.setObject(index, v, type);
    }

    /**
     * The current row, keyed by lower-case column labels; CLOB as text, BLOB as bytes.
     */
    public static DataRow toRow(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        DataRow row = new DataRow();
        for (int i = 1, n = md.getColumnCount(); i <= n; i++) {
            Object v = rs.getObject(i);
            // A CLOB becomes a String and a BLOB a byte array, each read from position 1 for its
            // whole length, so the row holds plain values.
            if (v instanceof Clob)
                v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
            else if (v instanceof Blob)
                v = ((Blob) v).getBytes(1, (int) ((Blob) v).length());
            // Labels are lower-cased under the English locale so the keys do not depend on the
            // default locale; a repeated label overwrites the earlier column.
            row.put(md.getColumnLabel(i).toLowerCase(Locale.ENGLISH), v);
        }
        return row;
    }

    /**
     * Returns one row per read call and null at the end; close releases the result set and then
     * the statement.
     */
    private static class RowReader implements ObjectReader<DataRow> {
        private final PreparedStatement ps;
        private final ResultSet rs;

        RowReader(PreparedStatement ps, ResultSet rs) {
            this.ps = ps;
            this.rs = rs;
        }

        @Override
        public DataRow read() {
            try {
                // Each read advances the cursor, so rows come back in query order.
                return rs.next() ? toRow(rs) : null;
            } catch (SQLException e) {
                throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
            }
        }

        @Override
        public void close() {
            DbUtil.close(rs);
            DbUtil.close(ps);
        }
    }
}

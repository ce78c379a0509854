/*
 * Implements java.sql.Connection by forwarding every call to the held connection with the same
 * arguments and returning its result unchanged, so behaviour, state and exceptions are those of
 * the inner connection. The class keeps no state besides that reference and adds no checks. It is
 * final and package-private, so only code in the curdb package can build one.
 */
package kd.isc.iscb.platform.core.connector.curdb;

import java.sql.*;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * 当前数据库（平台自身的库）的连接，委托给平台的连接
 */
final class CurrentDBConnectionWrapper implements Connection {

    /**
     * Shared with whoever made the wrapper: anything done through either side, such as a commit, a
     * close or a setting change, is seen by both.
     */
    private final Connection cn;

    CurrentDBConnectionWrapper(Connection cn) {
        this.cn = cn;
    }

    /**
     * Statements come from the inner connection, so their getConnection returns it, not this
     * wrapper.
     */
    public Statement createStatement() throws SQLException { return cn.createStatement(); }
    public PreparedStatement prepareStatement(String a) throws SQLException { return cn.prepareStatement(a); }
    public CallableStatement prepareCall(String a) throws SQLException { return cn.prepareCall(a); }
    public String nativeSQL(String a) throws SQLException { return cn.nativeSQL(a); }
    /**
     * Transaction settings live in the inner connection and the wrapper remembers nothing, so
     * restoring auto-commit or isolation must be done through calls here or on the inner object.
     */
    public void setAutoCommit(boolean a) throws SQLException { cn.setAutoCommit(a); }
    public boolean getAutoCommit() throws SQLException { return cn.getAutoCommit(); }
    public void commit() throws SQLException { cn.commit(); }
    public void rollback() throws SQLException { cn.rollback(); }
    /**
     * Closes the inner connection itself, not a view of it; isClosed then reports true from it.
     */
    public void close() throws SQLException { cn.close(); }
    public boolean isClosed() throws SQLException { return cn.isClosed(); }
    public DatabaseMetaData getMetaData() throws SQLException { return cn.getMetaData(); }
    public void setReadOnly(boolean a) throws SQLException { cn.setReadOnly(a); }
    public boolean isReadOnly() throws SQLException { return cn.isReadOnly(); }
    public void setCatalog(String a) throws SQLException { cn.setCatalog(a); }
    public String getCatalog() throws SQLException { return cn.getCatalog(); }
    public void setTransactionIsolation(int a) throws SQLException { cn.setTransactionIsolation(a); }
    public int getTransactionIsolation() throws SQLException { return cn.getTransactionIsolation(); }
    public SQLWarning getWarnings() throws SQLException { return cn.getWarnings(); }
    public void clearWarnings() throws SQLException { cn.clearWarnings(); }
    /**
     * Result set type, concurrency and holdability ints are passed on without checking.
     */
    public Statement createStatement(int a, int b) throws SQLException { return cn.createStatement(a, b); }
    public PreparedStatement prepareStatement(String a, int b, int c) throws SQLException { return cn.prepareStatement(a, b, c); }
    public CallableStatement prepareCall(String a, int b, int c) throws SQLException { return cn.prepareCall(a, b, c); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { return cn.getTypeMap(); }
    public void setTypeMap(Map<String, Class<?>> a) throws SQLException { cn.setTypeMap(a); }
    public void setHoldability(int a) throws SQLException { cn.setHoldability(a); }
    public int getHoldability() throws SQLException { return cn.getHoldability(); }
    /**
     * Savepoints are the inner connection's objects, so rollback and releaseSavepoint expect ones
     * made through this connection or the inner one.
     */
    public Savepoint setSavepoint() throws SQLException { return cn.setSavepoint(); }
    public Savepoint setSavepoint(String a) throws SQLException { return cn.setSavepoint(a); }
    public void rollback(Savepoint a) throws SQLException { cn.rollback(a); }
    public void releaseSavepoint(Savepoint a) throws SQLException { cn.releaseSavepoint(a); }
    public Statement createStatement(int a, int b, int c) throws SQLException { return cn.createStatement(a, b, c); }
    public PreparedStatement prepareStatement(String a, int b, int c, int d) throws SQLException { return cn.prepareStatement(a, b, c, d); }
    public CallableStatement prepareCall(String a, int b, int c, int d) throws SQLException { return cn.prepareCall(a, b, c, d); }
    public PreparedStatement prepareStatement(String a, int b) throws SQLException { return cn.prepareStatement(a, b); }
    public PreparedStatement prepareStatement(String a, int[] b) throws SQLException { return cn.prepareStatement(a, b); }
    public PreparedStatement prepareStatement(String a, String[] b) throws SQLException { return cn.prepareStatement(a, b); }
    public Clob createClob() throws SQLException { return cn.createClob(); }
    public Blob createBlob() throws SQLException { return cn.createBlob(); }
    public NClob createNClob() throws SQLException { return cn.createNClob(); }
    public SQLXML createSQLXML() throws SQLException { return cn.createSQLXML(); }
    public boolean isValid(int a) throws SQLException { return cn.isValid(a); }
    /**
     * Declares the narrower SQLClientInfoException, as Connection does for both setClientInfo
     * forms.
     */
    public void setClientInfo(String a, String b) throws SQLClientInfoException { cn.setClientInfo(a, b); }
    public void setClientInfo(Properties a) throws SQLClientInfoException { cn.setClientInfo(a); }
    public String getClientInfo(String a) throws SQLException { return cn.getClientInfo(a); }
    public Properties getClientInfo() throws SQLException { return cn.getClientInfo(); }
    public Array createArrayOf(String a, Object[] b) throws SQLException { return cn.createArrayOf(a, b); }
    public Struct createStruct(String a, Object[] b) throws SQLException { return cn.createStruct(a, b); }
    public void setSchema(String a) throws SQLException { cn.setSchema(a); }
    public String getSchema() throws SQLException { return cn.getSchema(); }
    /**
     * The executor is handed straight to the inner connection, which decides when the abort or
     * timeout work runs.
     */
    public void abort(Executor a) throws SQLException { cn.abort(a); }
    public void setNetworkTimeout(Executor a, int b) throws SQLException { cn.setNetworkTimeout(a, b); }
    public int getNetworkTimeout() throws SQLException { return cn.getNetworkTimeout(); }
    /**
     * Asks the inner connection, so the answer describes it and its own wrappers rather than this
     * class.
     */
    public <T> T unwrap(Class<T> a) throws SQLException { return cn.unwrap(a); }
    public boolean isWrapperFor(Class<?> a) throws SQLException { return cn.isWrapperFor(a); }
}

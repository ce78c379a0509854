/*
 * Base for database connector factories. Subclasses supply the JDBC wrapper, the test query, the
 * identifier quote character, row-limited SQL, metadata checks, the database type and data
 * actions. test runs the subclass's test SQL as a scalar query with no parameters on the wrapper's
 * JDBC connection, and rethrows any failure as an IscBizException that carries the cause's
 * message.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;

/**
 * 数据库类连接器工厂的基类
 */
public abstract class AbstractConnectionFactory implements ConnectionFactory {

    @Override
    public abstract JdbcConnectionWrapper create(DynamicObject cfg);

    @Override
    public void test(ConnectionWrapper cn) {
        // The cast requires a JdbcConnectionWrapper; any other wrapper fails with
        // ClassCastException before the try is entered.
        Connection c = ((JdbcConnectionWrapper) cn).getConnection();
        try {
            DbUtil.executeScalar(c, getTestSQL(), Collections.emptyList(), Collections.<Integer>emptyList());
        } catch (Exception e) {
            throw new IscBizException("连接测试失败：" + e.getMessage(), e);
        }
    }

    protected abstract String getTestSQL();

    /**
     * Character placed around table names; DataCopyTask wraps a full table name in it, as in
     * "SELECT * FROM " + q + name + q.
     */
    public abstract char getQuot();

    public abstract String topSQL(JdbcConnectionWrapper cn, String sql, int topN);

    public abstract boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn);

    public abstract DbType getDatabaseType();

    public abstract Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable,
            Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions);

    public abstract Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data,
            Map<String, List<String>> judgeFields, String proxy_user);
}

/*
 * Holds a JDBC Connection with the AbstractConnectionFactory that opened it. The constructor takes
 * only that factory type, so the narrowing cast in getFactory holds and lets callers reach the
 * quote character. close passes the connection to DbUtil.close.
 */
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.jdbc.AbstractConnectionFactory;
import kd.isc.iscb.util.db.DbUtil;

public class JdbcConnectionWrapper extends ConnectionWrapper {

    private final Connection connection;

    public JdbcConnectionWrapper(Connection connection, AbstractConnectionFactory factory, DynamicObject config) {
        super(factory, config);
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public AbstractConnectionFactory getFactory() {
        return (AbstractConnectionFactory) super.getFactory();
    }

    @Override
    public void close() {
        DbUtil.close(connection);
    }
}

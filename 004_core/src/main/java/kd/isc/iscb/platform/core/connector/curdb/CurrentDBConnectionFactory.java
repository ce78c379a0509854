/*
 * Opens read-only JDBC connections to one of the current account's own databases, chosen by the
 * route key in config field attr1. create looks up that route's connection properties for the
 * tenant and account of the current request and stores them in prop. getQuot and getDatabaseType
 * read the driver class from prop, so they only work after create has run on the same instance.
 * Writes and data-handler calls always throw.
 */
package kd.isc.iscb.platform.core.connector.curdb;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.jdbc.AbstractConnectionFactory;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.db.type.CurrentPgSqlDbType;
import kd.isc.iscb.util.db.type.MySqlDbType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;

/**
 * 当前数据库连接
 *
 */
public final class CurrentDBConnectionFactory extends AbstractConnectionFactory {
	
	/**
	 * Holds the properties from the most recent create call and is replaced on each call. It is
	 * null until then, so getQuot and getDatabaseType throw UnsupportedOperationException if
	 * called first.
	 */
	Properties prop;
	private static final String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";
	private static final String PG_DRIVER ="org.postgresql.Driver";
	@Override
	public JdbcConnectionWrapper create(DynamicObject cfg) {
		// The route key is lowercased because getCurrentDBProperties matches it against each
		// DBInstance route key with exact, case-sensitive equals.
		String routeKey=cfg.getString("attr1").toLowerCase();
		prop = getCurrentDBProperties(routeKey);
		// A null result means no database instance of the current account has this route key.
		if (prop == null) {
			throw new IscBizException("获取当前数据库：" + routeKey + "的属性失败。");
		}
		try {
			// Any failure while obtaining or wrapping the connection is rethrown as
			// IscBizException with the cause attached.
			Connection cn = TX.__getConnection(routeKey, true);
			return new JdbcConnectionWrapper(new CurrentDBConnectionWrapper(cn), this, cfg);
		} catch (Exception e) {
			throw new IscBizException("当前数据库连接获取失败，", e);
		}
	}
	
	@Override
	public void test(ConnectionWrapper cn) {
		return;
	}
	
	@Override
    public char getQuot() {
        // The driver class decides the identifier quote: the MySQL driver gives a backtick and the
        // PostgreSQL driver a double quote. Any other driver, or no create yet, throws.
        if (prop != null && MYSQL_DRIVER.equals(prop.get("driverClassName"))) {
            return '`';
        }
        if (prop != null && PG_DRIVER.equals(prop.get("driverClassName"))) {
            return '"';
        }
        throw new UnsupportedOperationException("当前数据库的类型不支持。");
    }

	@Override
	public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
        // Only a literal "select" or "SELECT" prefix passes this check. For example, ("select a
        // from t", 10) returns "select a from t LIMIT 10", while a leading space or "Select"
        // throws with the SQL as the message.
        if (!sql.startsWith("select")&&!sql.startsWith("SELECT")) {
            throw new IllegalArgumentException(sql);
        }
        return sql + " LIMIT " + topN;
	}

	@Override
	protected String getTestSQL() {
		return "select 1";
	}
	
	/**
	 * Resolves the account from the tenant and account ids of the current request context, so it
	 * must run on a thread that has one.
	 */
	private Properties getCurrentDBProperties(String routeKey) {
        RequestContext ctx = RequestContext.get();
        String tenantId = ctx.getTenantInfo().getId();
        String accountId = ctx.getAccountId();
        Account ac = AccountUtils.getCorrectAccount(accountId, tenantId);
        List<DBInstance> dbInstances = ac.getDBInstanceList();
        // Returns the properties of the first instance whose route key matches.
        for (DBInstance dbInstance : dbInstances) {
            if (dbInstance.getRouteKey().equals(routeKey)) {
                return AccountUtils.getPropertiesByDBInstance(dbInstance);
            }
        }
        return null;
    }

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
        // valueOf throws IllegalArgumentException for a name that is not a MetaType. TABLE and
        // VIEW report true without asking the database.
        MetaType mt = MetaType.valueOf(type);
        switch (mt) {
        case TABLE:
            return true;
        case VIEW:
        	return true;
        default:
            return false;
        }
	}
	
	@Override
    public DbType getDatabaseType() {
		// Uses the same driver-to-type mapping as getQuot: MySQL gives MySqlDbType and PostgreSQL
		// gives CurrentPgSqlDbType.
		if (prop != null && MYSQL_DRIVER.equals(prop.get("driverClassName"))) {
			return new MySqlDbType();
		}
		if (prop != null && PG_DRIVER.equals(prop.get("driverClassName"))) {
			return new CurrentPgSqlDbType();
		}
		throw new UnsupportedOperationException("当前数据库的数据库类型不支持。");
    }

	@Override
	public Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable,
			Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
		// Rejects all writes, which keeps this connection type read-only.
		throw new UnsupportedOperationException("连接类型为【当前数据库】，只允许读取，不允许写入。");
	}

	@Override
	public Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data,
			Map<String, List<String>> judgeFields, String proxy_user) {
		throw new UnsupportedOperationException("连接类型为【当前数据库】，只允许读取，不允许写入。");
	}

}

/*
 * Base for a per-request connector context. Subclasses supply a JDBC connection, which dispose
 * closes. Returns and staged results are handled by SerializableReturns and
 * SerializableResultManager.
 */
package kd.isc.iscb.util.connector.server;

import java.sql.Connection;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

/**
 * 一次连接器请求的上下文：数据库连接、返回值与暂存结果。由 ContextFactory.parseURL 创建。
 */
public abstract class ConnectorContext {

	public enum Operation {
		QUERY, INSERT, UPDATE, DELETE, EXECUTE
	}

	public abstract Connection getConnection();

	public void dispose(Connection cn) {
		DbUtil.close(cn);
	}

	/**
	 * The command name is not used here; every command gets a SerializableReturns over this
	 * context.
	 */
	public Returns createReturns(String command) {
		return new SerializableReturns(this);
	}

	/** 取暂存结果的下一块；尚未产生时返回 null。 */
	public Object getResult(String id) {
		return SerializableResultManager.getResult(this, id);
	}

	public void removeResult(String id) {
		SerializableResultManager.removeResult(this, id);
	}

	public void logger(String msg, Throwable e) {
		LoggerFactory.REF.get().getLogger(getClass()).error(msg, e);
	}
}

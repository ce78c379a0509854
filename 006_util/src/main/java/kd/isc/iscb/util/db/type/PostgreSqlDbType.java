/*
 * Maps JDBC column types to PostgreSQL column definitions and supplies PostgreSQL's naming,
 * quoting and probe-query rules. Names are lowercased and quoted with double quotes through
 * Table.getQuotedName. setBigQuery turns auto-commit off on the connection, and unsetBigQuery
 * turns it back on.
 */
package kd.isc.iscb.util.db.type;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;

public class PostgreSqlDbType implements DbType {

	@Override
	public String getDataType(Column c) {
		int length = c.getPrecision();
		switch (c.getOriginalSqlType()) {
		case Types.BIT:
		case Types.BOOLEAN:
			return "BOOLEAN";
		// PostgreSQL has no one-byte integer, so TINYINT widens to SMALLINT.
		case Types.TINYINT:
		case Types.SMALLINT:
			return "SMALLINT";
		case Types.INTEGER:
			return "INTEGER";
		case Types.BIGINT:
			return "BIGINT";
		case Types.REAL:
			return "REAL";
		// FLOAT is treated as double precision, unlike the MySQL mapping to FLOAT.
		case Types.FLOAT:
		case Types.DOUBLE:
			return "DOUBLE PRECISION";
		case Types.NUMERIC:
		case Types.DECIMAL:
			return "NUMERIC(" + length + "," + c.getScale() + ")";
		case Types.CHAR:
		case Types.NCHAR:
			return "CHAR(" + length + ")";
		case Types.VARCHAR:
		case Types.NVARCHAR:
			// There is no length cap here, unlike MySQL, so precision 20000 gives VARCHAR(20000).
			return "VARCHAR(" + length + ")";
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return "TEXT";
		case Types.DATE:
			return "DATE";
		case Types.TIME:
			return "TIME";
		case Types.TIMESTAMP:
			// Scale 9 gives TIMESTAMP(6), since at most six fractional digits are kept.
			return "TIMESTAMP(" + Math.min(6, c.getScale()) + ")";
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.BLOB:
		case Types.LONGVARBINARY:
			// Every binary kind, of any length, becomes BYTEA.
			return "BYTEA";
		default:
			throw new UnsupportedOperationException("不支持数据类型（" + c.getOriginalSqlType() + "）");
		}
	}

	@Override
	public String qualifyTableName(String tableName) {
		return tableName.toLowerCase(Locale.ENGLISH);
	}

	@Override
	public String qualifyColumnName(String columnName) {
		return columnName.toLowerCase(Locale.ENGLISH);
	}

	@Override
	public char getQuotChar() {
		return '"';
	}

	/**
	 * The PostgreSQL driver fetches by cursor only outside auto-commit.
	 */
	@Override
	public void setBigQuery(Connection cn) {
		setAutoCommit(cn, false);
	}

	@Override
	public void unsetBigQuery(Connection cn) {
		// Auto-commit is set to true whatever it was before setBigQuery.
		setAutoCommit(cn, true);
	}

	private static void setAutoCommit(Connection cn, boolean autoCommit) {
		try {
			cn.setAutoCommit(autoCommit);
		} catch (SQLException e) {
			// The checked SQLException is handed to D.e, and whatever D.e returns is thrown.
			throw D.e(e);
		}
	}

	@Override
	public String emptyTableTestSQL(Table table) {
		return "SELECT 1 AS X FROM " + table.getQuotedName() + " LIMIT 1";
	}
}

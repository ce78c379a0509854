/*
 * Maps JDBC column types to MySQL column definitions and supplies MySQL's naming, quoting and
 * probe-query rules. Table.getQuotedName combines qualifyTableName and getQuotChar into a
 * lowercased, backtick-quoted name, which emptyTableTestSQL embeds.
 */
package kd.isc.iscb.util.db.type;

import java.sql.Connection;
import java.sql.Types;
import java.util.Locale;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;

public class MySqlDbType implements DbType {

	@Override
	public String getDataType(Column c) {
		// Precision serves as the length for character, binary and decimal types.
		int length = c.getPrecision();
		switch (c.getOriginalSqlType()) {
		case Types.BIT:
		case Types.BOOLEAN:
			return "BIT";
		case Types.TINYINT:
			return "TINYINT";
		case Types.SMALLINT:
			return "SMALLINT";
		case Types.INTEGER:
			return "INT";
		case Types.BIGINT:
			return "BIGINT";
		case Types.FLOAT:
		case Types.REAL:
			return "FLOAT";
		case Types.DOUBLE:
			return "DOUBLE";
		case Types.NUMERIC:
		case Types.DECIMAL:
			return "DECIMAL(" + length + "," + c.getScale() + ")";
		case Types.CHAR:
		case Types.NCHAR:
			return "CHAR(" + length + ")";
		case Types.VARCHAR:
		case Types.NVARCHAR:
			// Precision 100 gives VARCHAR(100), while 20000, being above 16383, gives LONGTEXT.
			return length <= 16383 ? "VARCHAR(" + length + ")" : "LONGTEXT";
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return "LONGTEXT";
		case Types.DATE:
			return "DATE";
		case Types.TIME:
			return "TIME";
		case Types.TIMESTAMP:
			// Fractional seconds cap at six digits, so scale 9 gives DATETIME(6).
			return "DATETIME(" + Math.min(6, c.getScale()) + ")";
		case Types.BINARY:
		case Types.VARBINARY:
			// Precision 70000, above 65535, gives LONGBLOB.
			return length <= 65535 ? "VARBINARY(" + length + ")" : "LONGBLOB";
		case Types.BLOB:
		case Types.LONGVARBINARY:
			return "LONGBLOB";
		default:
			throw new UnsupportedOperationException("不支持数据类型（" + c.getOriginalSqlType() + "）");
		}
	}

	@Override
	public String qualifyTableName(String tableName) {
		// Locale.ENGLISH keeps the lowercasing independent of the default locale.
		return tableName.toLowerCase(Locale.ENGLISH);
	}

	@Override
	public String qualifyColumnName(String columnName) {
		return columnName.toLowerCase(Locale.ENGLISH);
	}

	@Override
	public char getQuotChar() {
		return '`';
	}

	/**
	 * MySQL streams a big result through the statement's fetch size; the connection needs no
	 * change.
	 */
	@Override
	public void setBigQuery(Connection cn) {
	}

	/**
	 * setBigQuery changed nothing, so nothing is restored.
	 */
	@Override
	public void unsetBigQuery(Connection cn) {
	}

	@Override
	public String emptyTableTestSQL(Table table) {
		// A returned row means the table is not empty.
		return "SELECT 1 AS X FROM " + table.getQuotedName() + " LIMIT 1";
	}
}

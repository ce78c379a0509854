/*
 * Maps JDBC column types to DDL type text for this database, and lowercases table and column names
 * before use. Names are quoted with double quotes, the big-query switches do nothing, and
 * emptiness is tested by selecting at most one row.
 */
package kd.isc.iscb.util.db.type;

import java.sql.Connection;
import java.sql.Types;
import java.util.Locale;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;

public class DmDbType implements DbType{

	@Override
	public String getDataType(Column c) {
		// Scale and precision are read once and shared by every sized type below; precision serves
		// as the character or byte length.
		int scale = c.getScale();
		int length = c.getPrecision();
		switch (c.getOriginalSqlType()) {

		case Types.BIT:
			return "BIT";
		case Types.TINYINT:
			return "TINYINT";
		case Types.SMALLINT:
			return "SMALLINT";
		case Types.INTEGER:
			return "INTEGER";
		case Types.BIGINT:
			return "BIGINT";
		case Types.FLOAT:
			return "FLOAT";
		case Types.REAL:
			return "REAL";
		case Types.DOUBLE:
			return "DOUBLE";
		case Types.NUMERIC:
		case Types.DECIMAL:
			return "DECIMAL(" + length + "," + scale + ")";
		case Types.CHAR:
			return "CHAR(" + length + ")";
		case Types.VARCHAR:
		case Types.NVARCHAR:
			// Text up to 2000 characters becomes a character-length VARCHAR, and longer text
			// becomes TEXT; for example, precision 4000 gives TEXT.
			if(length<=2000) {
				return "VARCHAR("+length+" char)";
			}else {
				return "TEXT";
			}			
		case Types.LONGVARCHAR:
		case Types.CLOB:
		case Types.LONGNVARCHAR:
		case Types.NCLOB:
			return "TEXT";
		case Types.NCHAR:
			return "NCHAR("+length+")";
		case Types.DATE:
			return "DATE";
		case Types.TIME:
			return "TIME";			
		case Types.TIMESTAMP:
			// Fractional seconds are capped at 6, so a column with scale 9 becomes TIMESTAMP(6).
			return "TIMESTAMP("+Math.min(6, scale)+")";
		case Types.BINARY:
		case Types.VARBINARY:
			// Uses the same 2000 cut-off as strings: longer binary columns become BLOB instead of
			// fixed BINARY.
			if(length<=2000) {
				return "BINARY("+length+")";
			}else {
				return "BLOB";
			}	
		case Types.ROWID:
			return "VARBINARY(16)";
		case Types.BLOB:
		case Types.LONGVARBINARY:
			return "BLOB";

		default:
			// Any JDBC type not listed above, such as ARRAY or STRUCT, fails here.
			throw new UnsupportedOperationException("不支持数据类型（" + c.getOriginalSqlType() + "）"); //$NON-NLS-1$ //$NON-NLS-2$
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

	@Override
	public void setBigQuery(Connection src) {
	}

	@Override
	public void unsetBigQuery(Connection src) {
	}

	@Override
	public String emptyTableTestSQL(Table table) {
		return "SELECT TOP 1 1 AS X FROM " + table.getQuotedName();
	}

}

/*
 * Describes a PostgreSQL-family database whose big-query switches do nothing and whose empty-table
 * probe uses TOP syntax.
 */
package kd.isc.iscb.util.db.type;

import java.sql.Connection;

import kd.isc.iscb.util.db.Table;

public class CurrentPgSqlDbType extends PostgreSqlDbType{
	@Override
	public void setBigQuery(Connection cn) {
	}
	
	@Override
	public void unsetBigQuery(Connection cn) {
	}
	
	@Override
	public String emptyTableTestSQL(Table table) {
		return "SELECT TOP 1 1 AS X FROM " + table.getQuotedName();
	}
}

package kd.isc.iscb.util.db;

import java.sql.Connection;

/**
 * SQL dialect of a database: DDL type names, name case and quoting, big-query switches.
 */
public interface DbType {
    /**
     * The DDL type name for a column, derived from its SQL type, precision and scale.
     */
    String getDataType(Column c);

    String qualifyTableName(String tableName);

    String qualifyColumnName(String columnName);

    char getQuotChar();

    void setBigQuery(Connection cn);

    void unsetBigQuery(Connection cn);

    /**
     * A query that returns a row only when the table has one.
     */
    String emptyTableTestSQL(Table table);
}

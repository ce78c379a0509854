/*
 * Holds a column's name, java.sql.Types code, precision and scale as read from the database;
 * DbType.getDataType takes it to build a DDL type name.
 */
package kd.isc.iscb.util.db;

public class Column {
    private final String name;
    private final int sqlType;
    private final int precision;
    private final int scale;

    public Column(String name, int sqlType, int precision, int scale) {
        this.name = name;
        this.sqlType = sqlType;
        this.precision = precision;
        this.scale = scale;
    }

    /**
     * The java.sql.Types code read from the database.
     */
    public int getOriginalSqlType() {
        return sqlType;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }
}

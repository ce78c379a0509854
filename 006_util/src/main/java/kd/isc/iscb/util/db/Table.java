package kd.isc.iscb.util.db;

public class Table {
    private final String name;
    private final DbType dbType;

    public Table(String name, DbType dbType) {
        this.name = name;
        this.dbType = dbType;
    }

    /**
     * The name as the dialect qualifies it, between its quote characters.
     */
    public String getQuotedName() {
        // The same quote character opens and closes the name; a MySQL table "Orders" gives
        // `orders`.
        char q = dbType.getQuotChar();
        return q + dbType.qualifyTableName(name) + q;
    }
}

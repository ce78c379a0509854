// Stand-in of the host platform's API: a database route; every route reaches the one host database.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute();

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}

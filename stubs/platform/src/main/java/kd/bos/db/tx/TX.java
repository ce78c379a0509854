// Stand-in of the host platform's API: connections of a route (all reach the one H2 host database, auto-commit on).
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.db.DB;

public class TX {

    public static Connection getConnection(String routeKey, boolean readOnly, String... tables) {
        return DB.getConnection();
    }

    public static Connection __getConnection(String routeKey, boolean readOnly) {
        return DB.getConnection();
    }
}

// Stand-in of the host platform's API: a database instance of an account, by route key.
package kd.bos.dc.api.model;

public class DBInstance {

    private final String routeKey;

    public DBInstance(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}

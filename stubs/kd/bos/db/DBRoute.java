// Stand-in for the platform: names the database a statement runs on.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute workflow = new DBRoute("workflow");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return workflow.routeKey.equals(routeKey) ? workflow : new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}

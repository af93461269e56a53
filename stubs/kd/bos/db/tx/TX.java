// Stand-in for the platform: opens thread-bound transactions; DB calls on the thread join the innermost open one.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DBRoute;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        OPEN.get().push(handle);
        return handle;
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    // The connection of the innermost open transaction for the route, or null outside any; used by DB.
    public static Connection connection(DBRoute route) throws SQLException {
        TXHandle handle = OPEN.get().peek();
        return handle == null ? null : handle.connection(route);
    }

    static void closed(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}

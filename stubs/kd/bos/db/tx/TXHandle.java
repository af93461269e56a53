// Stand-in for the platform: one transaction with its own connection per route; close() commits, or rolls back after markRollback().
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private boolean rollback;
    private boolean closed;

    TXHandle() {
    }

    Connection connection(DBRoute route) throws SQLException {
        Connection c = connections.get(route.getRouteKey());
        if (c == null) {
            c = DB.connect(route);
            c.setAutoCommit(false);
            connections.put(route.getRouteKey(), c);
        }
        return c;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.closed(this);
        SQLException failure = null;
        for (Connection c : connections.values()) {
            try {
                if (rollback) {
                    c.rollback();
                } else {
                    c.commit();
                }
            } catch (SQLException e) {
                failure = failure == null ? e : failure;
            } finally {
                try {
                    c.close();
                } catch (SQLException e) {
                    failure = failure == null ? e : failure;
                }
            }
        }
        if (failure != null) {
            throw new KDException(failure, new ErrorCode("bos.db.tx", "Transaction end failed: %s"), failure.getMessage());
        }
    }
}

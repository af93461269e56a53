// Stand-in for the platform: runs the given SQL unchanged on an in-memory H2 database per route (MSSQL mode), joining the thread's open TX.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DB {
    private static final ErrorCode SQL_ERROR = new ErrorCode("bos.db.sql", "%s [SQL: %s]");
    private static final Set<String> STARTED = ConcurrentHashMap.newKeySet();

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(route, sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return new DataSet(read(rs));
                }
            }
        });
    }

    public static void execute(DBRoute route, String sql) {
        execute(route, sql, null);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        run(route, sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                return ps.execute();
            }
        });
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        run(route, sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    // A new connection to the route's database; the first one runs classpath schema/<routeKey>.sql. Used by TX too.
    public static Connection connect(DBRoute route) throws SQLException {
        String key = route.getRouteKey();
        Connection c = DriverManager.getConnection("jdbc:h2:mem:" + key + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        if (!STARTED.contains(key)) {
            synchronized (STARTED) {
                if (!STARTED.contains(key)) {
                    STARTED.add(key);
                    try {
                        runSchema(c, key);
                    } catch (SQLException e) {
                        c.close();
                        throw e;
                    }
                }
            }
        }
        return c;
    }

    private static void runSchema(Connection c, String key) throws SQLException {
        String name = "schema/" + key + ".sql";
        InputStream in = DB.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            return;
        }
        String script;
        try (InputStream stream = in) {
            script = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("cannot read " + name, e);
        }
        try (Statement st = c.createStatement()) {
            st.execute(script);
        }
    }

    private interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    private static <T> T run(DBRoute route, String sql, Work<T> work) {
        try {
            Connection joined = TX.connection(route);
            if (joined != null) {
                return work.run(joined);
            }
            try (Connection c = connect(route)) {
                return work.run(c);
            }
        } catch (SQLException e) {
            throw new KDException(e, SQL_ERROR, e.getMessage(), sql);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            } else if (value instanceof Character || value instanceof Enum) {
                value = value.toString();
            } else if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    private static List<Row> read(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<Row> rows = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                values.putIfAbsent(md.getColumnLabel(i), rs.getObject(i));
            }
            rows.add(new Row(values));
        }
        return rows;
    }
}

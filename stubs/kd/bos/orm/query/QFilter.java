// Stand-in for the platform: conditions on entity properties (ANDed), turned into a WHERE part with ? parameters.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        conditions.add(new Object[] {property, cp, value});
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[] {property, cp, value});
        return this;
    }

    // The condition as SQL on the entity's main table (property x -> column fx, id -> fid); values go to params. Used by the ORM stand-in.
    public String toSql(List<Object> params) {
        StringBuilder sql = new StringBuilder();
        for (Object[] condition : conditions) {
            if (sql.length() > 0) {
                sql.append(" and ");
            }
            sql.append(condition((String) condition[0], (String) condition[1], condition[2], params));
        }
        return sql.toString();
    }

    private static String condition(String property, String cp, Object value, List<Object> params) {
        // Here a property path such as org.number only gets an f prefix, so it names no real
        // column; the platform's QFilter follows such a path into the referenced entity.
        String column = "id".equalsIgnoreCase(property.trim()) ? "fid" : "f" + property.trim();
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        if (value instanceof Character) {
            value = value.toString();
        }
        switch (op) {
            case "=":
            case "!=":
            case "<>":
                if (value == null) {
                    return column + ("=".equals(op) ? " is null" : " is not null");
                }
                params.add(value);
                return column + ("=".equals(op) ? " = ?" : " <> ?");
            case "<":
            case "<=":
            case ">":
            case ">=":
            case "like":
                params.add(value);
                return column + " " + op + " ?";
            case "in":
            case "not in":
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(op) ? "1 = 0" : "1 = 1";
                }
                StringBuilder marks = new StringBuilder();
                for (Object v : values) {
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                    params.add(v instanceof Character ? v.toString() : v);
                }
                return column + " " + op + " (" + marks + ")";
            // Compare types that the platform's QFilter also accepts, such as "is null" or "not
            // like", throw here.
            default:
                throw new KDException(new ErrorCode("bos.orm.filter", "Unsupported compare type %s"), cp);
        }
    }

    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value != null) {
            values.add(value);
        }
        return values;
    }
}

// Stand-in for the platform: one row of a query result; columns are looked up without regard to case.
package kd.bos.algo;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class Row {
    private final Map<String, Object> values;
    private final Map<String, Object> lookup = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    // Values by column label, in column order.
    public Row(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
        this.lookup.putAll(values);
    }

    // Read by ORM.toPlainDynamicObjectCollection.
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public Object get(String field) {
        if (!lookup.containsKey(field)) {
            throw new KDException(new ErrorCode("bos.algo.field", "No field %s in row %s"), field, values.keySet());
        }
        return lookup.get(field);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        Object value = get(field);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    public Integer getInteger(String field) {
        Long value = getLong(field);
        return value == null ? null : value.intValue();
    }

    public Boolean getBoolean(String field) {
        Object value = get(field);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }
}

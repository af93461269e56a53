// Stand-in for the platform: an entity row kept as a map of properties (names case-insensitive) with typed getters.
package kd.bos.dataentity.entity;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class DynamicObject {
    private final String entityNumber;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    // Read by the ORM stand-in to find the table.
    public String getEntityNumber() {
        return entityNumber;
    }

    // Read by the ORM stand-in to write the row.
    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(values);
    }

    public Object get(String property) {
        return values.get(property);
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public String getString(String property) {
        Object value = values.get(property);
        if (value == null) {
            return null;
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString();
    }

    public long getLong(String property) {
        Object value = values.get(property);
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    public int getInt(String property) {
        Object value = values.get(property);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return (int) getLong(property);
    }

    public boolean getBoolean(String property) {
        Object value = values.get(property);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public Date getDate(String property) {
        return (Date) values.get(property);
    }

    public ILocaleString getLocaleString(String property) {
        Object value = values.get(property);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value.toString());
    }
}

// Stand-in for the platform: the ORM core behind ORM and the service helpers: entity -> table (entity-tables.properties, default t_<entity>), property x -> column fx (id -> fid), multi-language properties in <table>_l.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public class OrmStore {
    // How multi-language properties are read: every language, the request language (and zh_CN), or the request-language text.
    public static final int ALL_LANGS = 0;
    public static final int REQUEST_LANG = 1;
    public static final int PLAIN = 2;

    /**
     * Unlike the platform, which takes each entity's database route, table and field names from
     * its metadata, this stub sends every entity to the workflow route and derives the names
     * itself: the table from entity-tables.properties or t_<entity>, and the column as F plus the
     * upper-cased property name.
     */
    private static final DBRoute ROUTE = DBRoute.workflow;
    private static final Set<String> LOCALE_KEYS = Set.of("FPKID", "FID", "FLOCALEID");
    private static final ErrorCode NO_TABLE = new ErrorCode("bos.orm.table", "Entity %s has no table %s");
    private static final ErrorCode NO_PROPERTY = new ErrorCode("bos.orm.property", "Entity %s has no property %s");
    private static final int CHUNK = 500;
    private static Properties tables;

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top,
            boolean withId, int langs) {
        String table = table(entity);
        Set<String> main = columns(table);
        if (main.isEmpty()) {
            throw new KDException(NO_TABLE, entity, table);
        }
        Set<String> local = localColumns(table);
        Map<String, String> selected = selected(fields, main, local);
        List<String> mainColumns = new ArrayList<>(List.of("FID"));
        List<String> localColumns = new ArrayList<>();
        for (Map.Entry<String, String> e : selected.entrySet()) {
            String column = e.getValue();
            // A field path through a referenced entity, such as org.number, becomes the column
            // FORG.NUMBER here, matches no column and throws, whereas the platform resolves such a
            // path by joining the referenced entity.
            if (!main.contains(column) && !local.contains(column)) {
                throw new KDException(NO_PROPERTY, entity, e.getKey());
            }
            if (main.contains(column) && !mainColumns.contains(column)) {
                mainColumns.add(column);
            }
            if (local.contains(column) && !localColumns.contains(column)) {
                localColumns.add(column);
            }
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select ").append(String.join(", ", mainColumns)).append(" from ")
                .append(table).append(where(filters, params));
        if (orderBy != null && !orderBy.isBlank()) {
            sql.append(" order by ").append(orderBy(orderBy));
        }
        if (top > 0) {
            sql.append(" fetch first ? rows only");
            params.add(top);
        }
        List<Row> rows = rows(DB.queryDataSet("orm.query", ROUTE, sql.toString(), params.toArray()));
        List<Object> ids = new ArrayList<>();
        for (Row row : rows) {
            ids.add(row.get("FID"));
        }
        Map<Long, Map<String, LocaleString>> locales = readLocales(table + "_l", ids, localColumns, langs);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Row row : rows) {
            DynamicObject obj = new DynamicObject(entity);
            if (withId) {
                obj.set("id", row.get("FID"));
            }
            Map<String, LocaleString> rowLocales = locales.getOrDefault(row.getLong("FID"), Collections.emptyMap());
            for (Map.Entry<String, String> e : selected.entrySet()) {
                String column = e.getValue();
                Object value = main.contains(column) ? row.get(column) : null;
                if (local.contains(column)) {
                    LocaleString text = new OrmLocaleValue();
                    text.putAll(rowLocales.getOrDefault(column, new LocaleString()));
                    if (text.isEmpty() && value != null) {
                        text.setItem(Lang.zh_CN.toString(), value.toString());
                    }
                    value = langs == PLAIN ? text.getLocaleValue() : text;
                }
                obj.set(e.getKey(), value);
            }
            result.add(obj);
        }
        return result;
    }

    // Inserts or updates each object's main row by id (a new id when it has none) and its language rows.
    public static void save(DynamicObject[] objs) {
        if (objs == null) {
            return;
        }
        for (DynamicObject obj : objs) {
            if (obj != null) {
                saveOne(obj);
            }
        }
    }

    // Deletes the matching main rows and their language rows.
    public static void delete(String entity, QFilter[] filters) {
        String table = table(entity);
        List<Object> params = new ArrayList<>();
        String where = where(filters, params);
        if (!columns(table + "_l").isEmpty()) {
            DB.execute(ROUTE, "delete from " + table + "_l where fid in (select fid from " + table + where + ")",
                    params.toArray());
        }
        DB.execute(ROUTE, "delete from " + table + where, params.toArray());
    }

    private static void saveOne(DynamicObject obj) {
        String entity = obj.getEntityNumber();
        String table = table(entity);
        Set<String> main = columns(table);
        if (main.isEmpty()) {
            throw new KDException(NO_TABLE, entity, table);
        }
        Set<String> local = localColumns(table);
        long id = obj.getLong("id");
        if (id == 0L) {
            id = DBServiceHelper.genGlobalLongId();
            obj.set("id", id);
        }
        Map<String, Object> mainValues = new LinkedHashMap<>();
        Map<String, Object> localValues = new LinkedHashMap<>();
        // Unlike the platform's save, this stub writes no entry collections to entry tables: a
        // collection property must match a column of the main or language table, or the save
        // throws NO_PROPERTY.
        for (Map.Entry<String, Object> e : obj.getProperties().entrySet()) {
            String column = column(e.getKey());
            if ("FID".equals(column)) {
                continue;
            }
            if (!main.contains(column) && !local.contains(column)) {
                throw new KDException(NO_PROPERTY, entity, e.getKey());
            }
            if (main.contains(column)) {
                mainValues.put(column, dbValue(e.getValue()));
            }
            if (local.contains(column)) {
                localValues.put(column, e.getValue());
            }
        }
        boolean exists = !rows(DB.queryDataSet("orm.exists", ROUTE, "select fid from " + table + " where fid = ?",
                new Object[] {id})).isEmpty();
        List<Object> params = new ArrayList<>(mainValues.values());
        if (exists && !mainValues.isEmpty()) {
            params.add(id);
            DB.execute(ROUTE, "update " + table + " set " + String.join(" = ?, ", mainValues.keySet()) + " = ? where fid = ?",
                    params.toArray());
        } else if (!exists) {
            params.add(0, id);
            DB.execute(ROUTE, "insert into " + table + " (fid" + prefixed(", ", mainValues.keySet()) + ") values (?"
                    + ", ?".repeat(mainValues.size()) + ")", params.toArray());
        }
        if (!localValues.isEmpty()) {
            saveLocales(table + "_l", id, localValues);
        }
    }

    // A LocaleString value replaces the property in every language; a plain text sets the request language only.
    private static void saveLocales(String table, long id, Map<String, Object> values) {
        Set<String> existing = new LinkedHashSet<>();
        for (Row row : DB.queryDataSet("orm.locales", ROUTE, "select flocaleid from " + table + " where fid = ?",
                new Object[] {id})) {
            existing.add(row.getString("flocaleid"));
        }
        Map<String, Map<String, String>> byLocale = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof ILocaleString) {
                ILocaleString text = (ILocaleString) e.getValue();
                Set<String> locales = new LinkedHashSet<>(existing);
                locales.addAll(text.keySet());
                for (String locale : locales) {
                    byLocale.computeIfAbsent(locale, k -> new LinkedHashMap<>()).put(e.getKey(), text.get(locale));
                }
            } else {
                String locale = RequestContext.get().getLang().toString();
                String text = e.getValue() == null ? null : e.getValue().toString();
                byLocale.computeIfAbsent(locale, k -> new LinkedHashMap<>()).put(e.getKey(), text);
            }
        }
        for (Map.Entry<String, Map<String, String>> e : byLocale.entrySet()) {
            Map<String, String> columns = e.getValue();
            List<Object> params = new ArrayList<>(columns.values());
            if (existing.contains(e.getKey())) {
                params.add(id);
                params.add(e.getKey());
                DB.execute(ROUTE, "update " + table + " set " + String.join(" = ?, ", columns.keySet())
                        + " = ? where fid = ? and flocaleid = ?", params.toArray());
            } else if (columns.values().stream().anyMatch(v -> v != null)) {
                params.add(0, e.getKey());
                params.add(0, id);
                params.add(0, DBServiceHelper.genStringId());
                DB.execute(ROUTE, "insert into " + table + " (fpkid, fid, flocaleid" + prefixed(", ", columns.keySet())
                        + ") values (?, ?, ?" + ", ?".repeat(columns.size()) + ")", params.toArray());
            }
        }
    }

    private static Map<Long, Map<String, LocaleString>> readLocales(String table, List<Object> ids, List<String> columns,
            int langs) {
        Map<Long, Map<String, LocaleString>> result = new HashMap<>();
        if (columns.isEmpty()) {
            return result;
        }
        for (int from = 0; from < ids.size(); from += CHUNK) {
            List<Object> chunk = ids.subList(from, Math.min(ids.size(), from + CHUNK));
            List<Object> params = new ArrayList<>(chunk);
            StringBuilder sql = new StringBuilder("select FID, FLOCALEID").append(prefixed(", ", columns)).append(" from ")
                    .append(table).append(" where FID in (?").append(", ?".repeat(chunk.size() - 1)).append(')');
            if (langs != ALL_LANGS) {
                sql.append(" and FLOCALEID in (?, ?)");
                params.add(RequestContext.get().getLang().toString());
                params.add(Lang.zh_CN.toString());
            }
            for (Row row : DB.queryDataSet("orm.locales", ROUTE, sql.toString(), params.toArray())) {
                Map<String, LocaleString> byColumn = result.computeIfAbsent(row.getLong("FID"), k -> new HashMap<>());
                for (String column : columns) {
                    String text = row.getString(column);
                    if (text != null) {
                        byColumn.computeIfAbsent(column, k -> new LocaleString()).setItem(row.getString("FLOCALEID"), text);
                    }
                }
            }
        }
        return result;
    }

    // Property key in the object -> column; all columns of both tables for null, blank or "*".
    private static Map<String, String> selected(String fields, Set<String> main, Set<String> local) {
        Map<String, String> selected = new LinkedHashMap<>();
        if (fields == null || fields.isBlank() || "*".equals(fields.trim())) {
            Set<String> all = new LinkedHashSet<>(main);
            all.addAll(local);
            for (String column : all) {
                selected.put("FID".equals(column) ? "id" : column.substring(1).toLowerCase(Locale.ROOT), column);
            }
            return selected;
        }
        for (String field : fields.split(",")) {
            if (field.isBlank()) {
                continue;
            }
            String[] parts = field.trim().split("\\s+(?i:as)\\s+");
            selected.put(parts.length > 1 ? parts[1].trim() : parts[0].trim(), column(parts[0].trim()));
        }
        return selected;
    }

    private static String where(QFilter[] filters, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    sql.append(sql.length() == 0 ? " where (" : " and (").append(filter.toSql(params)).append(')');
                }
            }
        }
        return sql.toString();
    }

    private static String orderBy(String orderBy) {
        List<String> items = new ArrayList<>();
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                items.add(column(parts[0]) + (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " desc" : ""));
            }
        }
        return String.join(", ", items);
    }

    private static String column(String property) {
        return "id".equalsIgnoreCase(property) ? "FID" : ("f" + property).toUpperCase(Locale.ROOT);
    }

    private static String prefixed(String prefix, Iterable<String> items) {
        StringBuilder text = new StringBuilder();
        for (String item : items) {
            text.append(prefix).append(item);
        }
        return text.toString();
    }

    // Values as stored: a multi-language text in a main-table column keeps its zh_CN text, a referenced row its id.
    private static Object dbValue(Object value) {
        if (value instanceof ILocaleString) {
            ILocaleString text = (ILocaleString) value;
            return text.getLocaleValue_zh_CN() != null ? text.getLocaleValue_zh_CN() : text.getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value;
    }

    private static List<Row> rows(DataSet ds) {
        List<Row> rows = new ArrayList<>();
        for (Row row : ds) {
            rows.add(row);
        }
        return rows;
    }

    private static Set<String> localColumns(String table) {
        Set<String> columns = columns(table + "_l");
        columns.removeAll(LOCALE_KEYS);
        return columns;
    }

    private static Set<String> columns(String table) {
        Set<String> columns = new LinkedHashSet<>();
        for (Row row : DB.queryDataSet("orm.columns", ROUTE, "select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS"
                + " where upper(TABLE_NAME) = upper(?) order by ORDINAL_POSITION", new Object[] {table})) {
            columns.add(row.getString("COLUMN_NAME").toUpperCase(Locale.ROOT));
        }
        return columns;
    }

    private static String table(String entity) {
        return tables().getProperty(entity, "t_" + entity).trim();
    }

    // Entity -> table as mapped in entity-tables.properties; also read by EntityMetadataCache.
    public static synchronized Properties tables() {
        if (tables == null) {
            Properties loaded = new Properties();
            InputStream in = OrmStore.class.getClassLoader().getResourceAsStream("entity-tables.properties");
            if (in != null) {
                try (InputStream stream = in) {
                    loaded.load(stream);
                } catch (IOException e) {
                    throw new KDException(e, new ErrorCode("bos.orm.mapping", "Cannot read entity-tables.properties: %s"),
                            e.getMessage());
                }
            }
            tables = loaded;
        }
        return tables;
    }
}

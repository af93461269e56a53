// Stand-in for the platform: the workflow's string, collection, URL and locale helpers.
package kd.bos.workflow.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class WfUtils {
    public static final DBRoute WFS = DBRoute.of("wfs");

    public static String getExceptionStacktrace(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    // Null, blank text, an empty collection, map or array, and a multi-language text without any non-blank value are empty.
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof ILocaleString) {
            for (String text : ((ILocaleString) value).values()) {
                if (text != null && !text.trim().isEmpty()) {
                    return false;
                }
            }
            return true;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isEmptyString(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotEmptyString(Object value) {
        return !isEmptyString(value);
    }

    public static boolean isNotEmptyForMap(Map<?, ?> map) {
        return !isEmptyForMap(map);
    }

    public static boolean isEmptyForMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmptyForCollection(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmptyForCollection(Collection<?> c) {
        return !isEmptyForCollection(c);
    }

    public static boolean isEmptyForArrays(Object[] array) {
        return array == null || array.length == 0;
    }

    // "?,?,?" for 3.
    public static String getQuestionMarkList(int size) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < size; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return marks.toString();
    }

    public static String listToString(List<Long> list, String separator) {
        if (list == null) {
            return "";
        }
        return list.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static String getLocaleValue(ILocaleString value) {
        return value == null ? null : value.getLocaleValue();
    }

    // Each language's text cut to at most length characters.
    public static ILocaleString subILocaleString(ILocaleString value, int length) {
        if (value == null) {
            return null;
        }
        LocaleString result = new LocaleString();
        for (Map.Entry<String, String> entry : value.entrySet()) {
            String text = entry.getValue();
            result.setItem(entry.getKey(), text != null && text.length() > length ? text.substring(0, length) : text);
        }
        return result;
    }

    public static Date now() {
        return new Date();
    }

    public static boolean isNotNullObject(Object value) {
        return value != null;
    }

    // The query parameters of a URL ("a?x=1&y=2"), decoded; a mutable map, empty without a query.
    public static Map<String, Object> parseUrlParams(String url) {
        Map<String, Object> params = new HashMap<>();
        if (url == null) {
            return params;
        }
        int start = url.indexOf('?');
        String query = start < 0 ? url : url.substring(start + 1);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    public static boolean isTileMenuModel() {
        return Boolean.getBoolean("wf.isTileMenuModel");
    }

    // The display name of an entity from its registered metadata; null when the entity is unknown.
    public static LocaleString getEntityNameByNumber(String entityNumber) {
        MainEntityType type = entityNumber == null ? null : EntityMetadataCache.getDataEntityType(entityNumber);
        return type == null ? null : type.getDisplayName();
    }

    public static boolean isJSONObject(String value) {
        if (value == null || !value.trim().startsWith("{")) {
            return false;
        }
        try {
            return JSON.parse(value) instanceof JSONObject;
        } catch (RuntimeException e) {
            return false;
        }
    }
}

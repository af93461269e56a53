// Stand-in for the platform: JSON deserialization of texts that may hold multi-language values, through fastjson.
package kd.bos.dataentity.serialization;

public class LocaleStringSerializationUtils {
    public static <T> T fromJsonString(String json, Class<T> type) {
        return SerializationUtils.fromJsonString(json, type);
    }
}

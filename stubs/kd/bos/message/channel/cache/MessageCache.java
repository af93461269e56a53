// Stand-in for the platform: the message cache store (strings, hashes, sets, lists), kept in memory.
package kd.bos.message.channel.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MessageCache {

    // Read-back: the entries by structure, and the expiry time (ms) of string entries that have one.
    public final Map<String, String> strings = new ConcurrentHashMap<>();
    public final Map<String, Long> expireAt = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> hashes = new ConcurrentHashMap<>();
    public final Map<String, Set<String>> sets = new ConcurrentHashMap<>();
    public final Map<String, List<String>> lists = new ConcurrentHashMap<>();

    public String[] getSetValues(String key) {
        Set<String> values = sets.get(key);
        return values == null ? null : values.toArray(new String[0]);
    }

    public String[] getList(String key) {
        List<String> values = lists.get(key);
        return values == null ? null : values.toArray(new String[0]);
    }
}

// Stand-in for the platform: a cache region whose entries live in a static in-memory map.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    // Read-back: entries per region, then per key.
    public static final Map<String, Map<String, Object>> STORE = new ConcurrentHashMap<>();

    private final String region;

    DistributeSessionlessCache(String region) {
        this.region = region == null ? "" : region;
    }

    public void remove(String... keys) {
        Map<String, Object> entries = STORE.get(region);
        if (entries == null || keys == null) {
            return;
        }
        for (String key : keys) {
            if (key != null) {
                entries.remove(key);
            }
        }
    }
}

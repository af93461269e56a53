// Stand-in for the platform: in-memory concurrency limit; a scene gives out at most its permits at a time.
package kd.bos.limiter.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrencyLimiter implements AutoCloseable {

    // Read-back: "scene/bizScene" -> permits in use.
    public static final Map<String, Integer> IN_USE = new ConcurrentHashMap<>();

    private final String key;
    private boolean closed;

    private ConcurrencyLimiter(String key) {
        this.key = key;
    }

    // Permits per scene come from the system property "limiter.<scene>.permits" (default 10).
    public static ConcurrencyLimiter acquire(String scene, String bizScene) {
        String key = scene + "/" + bizScene;
        int permits = Integer.getInteger("limiter." + scene + ".permits", 10);
        boolean[] granted = {false};
        IN_USE.compute(key, (k, used) -> {
            int n = used == null ? 0 : used;
            if (n >= permits) {
                return used;
            }
            granted[0] = true;
            return n + 1;
        });
        if (!granted[0]) {
            throw new IllegalStateException(String.format("concurrency limit %s reached for %s", permits, key));
        }
        return new ConcurrencyLimiter(key);
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        IN_USE.computeIfPresent(key, (k, used) -> used <= 1 ? null : used - 1);
    }
}

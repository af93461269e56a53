// Stand-in for the platform: in-memory duplicate check; a key acquired once is refused until its time window ends.
package kd.bos.limiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DuplicateLimiter {

    // Read-back: "scene/bizScene/uniqueId" -> end of its window (epoch millis).
    public static final Map<String, Long> ACQUIRED = new ConcurrentHashMap<>();

    public static boolean acquire(String scene, String bizScene, String uniqueId, int timeoutSeconds) {
        long now = System.currentTimeMillis();
        ACQUIRED.values().removeIf(until -> until <= now);
        boolean[] unique = {false};
        ACQUIRED.compute(scene + "/" + bizScene + "/" + uniqueId, (key, until) -> {
            if (until != null && until > now) {
                return until;
            }
            unique[0] = true;
            return now + timeoutSeconds * 1000L;
        });
        return unique[0];
    }
}

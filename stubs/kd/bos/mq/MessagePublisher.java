// Stand-in for the platform: publishes to an in-memory queue per region/queue instead of a broker.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessagePublisher {

    // Read-back: "region/queue" -> messages in publishing order.
    public static final Map<String, List<Object>> PUBLISHED = new ConcurrentHashMap<>();

    private final String queueKey;
    private volatile boolean closed;

    MessagePublisher(String region, String queue) {
        this.queueKey = region + "/" + queue;
    }

    public void publish(Object message) {
        if (closed) {
            throw new IllegalStateException("publisher of " + queueKey + " is closed");
        }
        PUBLISHED.computeIfAbsent(queueKey, k -> Collections.synchronizedList(new ArrayList<>())).add(message);
    }

    public void close() {
        closed = true;
    }
}

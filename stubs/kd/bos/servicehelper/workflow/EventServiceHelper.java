// Stand-in for the platform: raising a business event only records it in memory.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventServiceHelper {

    public record RaisedEvent(String eventNumber, String paramJson) {
    }

    // Read-back: events in the order they were raised.
    public static final List<RaisedEvent> RAISED = Collections.synchronizedList(new ArrayList<>());

    public static void triggerEventSubscribe(String eventNumber, String paramJson) {
        RAISED.add(new RaisedEvent(eventNumber, paramJson));
    }
}

// Stand-in for the platform: raising a business event only records it in memory; bad parameters are refused.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class EventServiceHelper {

    public record RaisedEvent(String eventNumber, String paramJson) {
    }

    // Read-back: events in the order they were raised.
    public static final List<RaisedEvent> RAISED = Collections.synchronizedList(new ArrayList<>());

    // The subscribers read the messages by id: every entry of "msgIds" must be an id.
    public static void triggerEventSubscribe(String eventNumber, String paramJson) {
        JSONArray msgIds = JSON.parseObject(paramJson).getJSONArray("msgIds");
        for (Object id : msgIds == null ? new JSONArray() : msgIds) {
            if (id == null || !String.valueOf(id).trim().matches("-?\\d+")) {
                throw new KDException(new ErrorCode("bos.event.param", "Bad parameters of event %s: %s"), eventNumber, paramJson);
            }
        }
        RAISED.add(new RaisedEvent(eventNumber, paramJson));
    }
}

// Stand-in for the platform: message-service helpers; to-do content updates are kept in TODO_UPDATES.
package kd.bos.workflow.engine.msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.workflow.engine.msg.info.ITaskMsg;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;

public class MessageServiceUtil {
    // Each update: {config, task message or message info}, in call order.
    public static final List<Object[]> TODO_UPDATES = Collections.synchronizedList(new ArrayList<>());

    private static final MessageQuantitySummaryServcie QUANTITY_SUMMARY_SERVICE = new MessageQuantitySummaryServcie();

    public static MessageQuantitySummaryServcie getMessageQuantitySummaryService() {
        return QUANTITY_SUMMARY_SERVICE;
    }

    // A config-centre value by its key (the system property of that name); null when unset.
    public static Object getConfigCenterProperty(String type, String key) {
        return System.getProperty(key);
    }

    public static void updateToDoMsgContent(MessageServiceConfig config, ITaskMsg taskMsg) {
        TODO_UPDATES.add(new Object[] {config, taskMsg});
    }

    public static void updateToDoMsgContent(MessageServiceConfig config, MessageInfo messageInfo) {
        TODO_UPDATES.add(new Object[] {config, messageInfo});
    }
}

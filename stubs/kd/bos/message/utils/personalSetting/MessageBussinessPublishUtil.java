// Stand-in for the platform: publishes business messages; what was published is kept in memory.
package kd.bos.message.utils.personalSetting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBussinessPublishUtil {

    // Read-back: every business message published, in order.
    public static final List<MessageBussinessInfo> PUBLISHED = new CopyOnWriteArrayList<>();

    public static void publishBizMessage(MessageBussinessInfo info) {
        PUBLISHED.add(info);
    }
}

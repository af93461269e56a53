// Stand-in for the platform: system notices pushed to users' screens; each one sent is kept in SENT.
package kd.bos.workflow.engine.msg.util.sysnotice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemNoticeCommonUtil {
    // How long (ms) a notice is shown after it was created, unless its config says otherwise: one day.
    public static final long TIMEOUT = 24L * 60 * 60 * 1000;

    // The parameters of each notice sent, in order.
    public static final List<Map<String, Object>> SENT = Collections.synchronizedList(new ArrayList<>());

    public static void sendSystemNoticeMessage(Map<String, Object> param) {
        SENT.add(new HashMap<>(param));
    }
}

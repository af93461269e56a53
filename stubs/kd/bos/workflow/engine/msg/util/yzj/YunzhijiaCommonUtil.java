// Stand-in for the platform: URL-encodes a value (UTF-8) for a mobile link.
package kd.bos.workflow.engine.msg.util.yzj;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class YunzhijiaCommonUtil {

    public static String encode(String value) {
        return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}

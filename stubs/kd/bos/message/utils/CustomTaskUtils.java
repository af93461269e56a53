// Stand-in for the platform: builds the result map of the custom-task API calls.
package kd.bos.message.utils;

import java.util.HashMap;
import java.util.Map;

public class CustomTaskUtils {

    public static Map<String, Object> getResult(Boolean success, String msg) {
        return getResult(success, msg, null);
    }

    public static Map<String, Object> getResult(Boolean success, String msg, Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("message", msg);
        result.put("data", data);
        return result;
    }
}

// Stand-in for the platform: message settings, each read from a system property of its own name.
package kd.bos.message.utils;

public class MessageConfigurationUtil {

    public static Boolean isRepaireMsgReceiverComplete() {
        return Boolean.getBoolean("wf.isRepaireMsgReceiverComplete");
    }

    // Unset by default: no de-duplication.
    public static String getDuplicateConfigs() {
        return System.getProperty("msg.duplicateConfigs");
    }

    // Unset by default: no limiter.
    public static String getLimiterConfigs() {
        return System.getProperty("msg.limiterConfigs");
    }

    public static int getQuerySmsInfoDays() {
        return Integer.getInteger("msg.querySmsInfoDays", 3);
    }

    public static String getPullSmsUrl() {
        return System.getProperty("msg.pullSmsUrl", "http://localhost:8080/msg/sms/pull");
    }
}

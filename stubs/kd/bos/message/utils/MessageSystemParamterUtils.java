// Stand-in for the platform: message system parameters, each read from a system property of its own name.
package kd.bos.message.utils;

import kd.bos.url.UrlService;

public class MessageSystemParamterUtils {

    // Days back that failed messages are still resent.
    public static int getFailMsgResendRange() {
        return Integer.getInteger("msg.failMsgResendRange", 3);
    }

    // Comma-separated URL prefixes; by default links into this system only.
    public static String getLinkWhiteList() {
        String domain = UrlService.getDomainContextUrl();
        return System.getProperty("msg.linkWhiteList", domain == null ? "" : domain);
    }
}

// Stand-in for the platform: the SMS licence check; there is no white list, so it always applies.
package kd.bos.message.utils;

public class SMSLicenseWhilteUtils {

    public static boolean judgeLicense() {
        return true;
    }
}

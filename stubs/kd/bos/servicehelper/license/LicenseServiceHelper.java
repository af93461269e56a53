// Stand-in for the platform: licence look-up; no licence is installed here, so no group has an expiry date.
package kd.bos.servicehelper.license;

import java.util.Date;

public class LicenseServiceHelper {

    public static Date getExpireDateByGroup(Long groupId) {
        return null;
    }
}

// Stand-in for the platform: one entry of the in-JVM lock table (who holds which key since when).
package kd.bos.dlock;

import java.util.Date;

public class DLockInfo {

    private final String key;
    private final String description;
    private final Date lockTime;
    final DLock owner;

    DLockInfo(String key, String description, DLock owner) {
        this.key = key;
        this.description = description;
        this.lockTime = new Date();
        this.owner = owner;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public Date getLockTime() {
        return lockTime;
    }
}

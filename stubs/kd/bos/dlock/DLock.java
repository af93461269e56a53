// Stand-in for the platform: a named lock kept in an in-JVM lock table instead of a cluster-wide one.
package kd.bos.dlock;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

    // Read-back: held locks by key; compound steps synchronize on this map.
    public static final Map<String, DLockInfo> LOCKS = Collections.synchronizedMap(new HashMap<>());

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    // One in-JVM table here, so fast mode behaves like the normal mode.
    public DLock fastMode() {
        return this;
    }

    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + Math.max(0L, waitMillis);
        synchronized (LOCKS) {
            while (true) {
                DLockInfo held = LOCKS.get(key);
                if (held == null) {
                    LOCKS.put(key, new DLockInfo(this));
                    return true;
                }
                if (held.owner == this) {
                    return true;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    LOCKS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    @Override
    public void close() {
        synchronized (LOCKS) {
            DLockInfo held = LOCKS.get(key);
            if (held != null && held.owner == this) {
                LOCKS.remove(key);
                LOCKS.notifyAll();
            }
        }
    }

    public static DLockInfo getLockInfo(String key) {
        return LOCKS.get(key);
    }

    public static void forceClear(String... keys) {
        synchronized (LOCKS) {
            for (String key : keys) {
                LOCKS.remove(key);
            }
            LOCKS.notifyAll();
        }
    }
}

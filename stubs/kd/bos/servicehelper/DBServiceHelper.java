// Stand-in for the platform: unique ids, increasing from the start time (millis << 20) of this JVM.
package kd.bos.servicehelper;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 20);

    public static long genGlobalLongId() {
        return NEXT.incrementAndGet();
    }

    public static String genStringId() {
        return Long.toString(genGlobalLongId(), 36).toUpperCase(Locale.ROOT);
    }
}

// Stand-in for the platform: the e-mail channel handler; each start of the overflow consumer is counted in OVERFLOW_CONSUMER_STARTS.
package kd.bos.workflow.engine.msg.handler;

import java.util.concurrent.atomic.AtomicInteger;

public class EmailServiceHandler {
    public static final AtomicInteger OVERFLOW_CONSUMER_STARTS = new AtomicInteger();

    public void tryStartOverflowConsumer() {
        OVERFLOW_CONSUMER_STARTS.incrementAndGet();
    }
}

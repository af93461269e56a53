// Stand-in for the platform: runs each task on a pool thread carrying the given request context and waits.
package kd.bos.workflow.thread;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WorkFlowThreadPool {
    private static final Log logger = LogFactory.getLog(WorkFlowThreadPool.class);
    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "workflow-pool");
        thread.setDaemon(true);
        return thread;
    });

    // A failure of the task is logged, not passed to the caller.
    public static void execute(Runnable task, WorkFlowThreadTaskType type, RequestContext ctx) {
        try {
            POOL.submit(() -> {
                RequestContext.set(ctx);
                try {
                    task.run();
                } finally {
                    RequestContext.set(null);
                }
            }).get();
        } catch (ExecutionException e) {
            logger.error("WorkFlowThreadPool task " + type + " failed", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

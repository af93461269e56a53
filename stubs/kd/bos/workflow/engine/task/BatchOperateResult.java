// Stand-in for the platform: the result of a batch task operation: the task ids it was done for and those it failed for.
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.List;

public class BatchOperateResult {
    private final List<Long> successTaskIds = new ArrayList<>();
    private final List<Long> failedTaskIds = new ArrayList<>();

    public List<Long> getSuccessTaskIds() {
        return successTaskIds;
    }

    public List<Long> getFailedTaskIds() {
        return failedTaskIds;
    }
}

// Stand-in for the platform: the parameters of deleting business tasks (the task ids).
package kd.bos.workflow.engine.task.operation;

import java.util.List;

public class DeleteOperationParam {
    private List<Long> taskIds;

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }
}

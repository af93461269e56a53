// Stand-in for the platform: the parameters of transferring business tasks from one user to another.
package kd.bos.workflow.engine.task.operation;

import java.util.List;

public class TransferOperationParam {
    private List<Long> taskIds;
    private Long userId;
    private Long toUserId;

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getToUserId() {
        return toUserId;
    }

    public void setToUserId(Long toUserId) {
        this.toUserId = toUserId;
    }
}

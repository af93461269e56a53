// Stand-in for the platform: the parameters of circulating business tasks to more users (task ids, user ids).
package kd.bos.workflow.engine.task.operation;

import java.util.List;

public class CirculateOperationParam {
    private List<Long> taskIds;
    private List<Long> userIds;

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
}

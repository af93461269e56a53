// Stand-in for the platform: the parameters of replacing the participants of business tasks (task ids, user ids).
package kd.bos.workflow.engine.task.operation;

import java.util.List;

public class UpdateParticipantParam {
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

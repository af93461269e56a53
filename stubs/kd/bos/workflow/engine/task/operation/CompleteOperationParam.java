// Stand-in for the platform: the parameters of completing business tasks (tasks, handler); its variables map starts empty.
package kd.bos.workflow.engine.task.operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompleteOperationParam {
    private final Map<String, Object> variables = new HashMap<>();
    private List<Long> taskIds;
    private Long userId;

    public Map<String, Object> getVariables() {
        return variables;
    }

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
}

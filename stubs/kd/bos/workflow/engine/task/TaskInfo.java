// Stand-in for the platform: a created task.
package kd.bos.workflow.engine.task;

public class TaskInfo {
    private final Long id;

    public TaskInfo(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}

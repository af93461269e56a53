// Stand-in for the platform: one participant (user) of a task.
package kd.bos.workflow.engine.msg.info;

public class ParticipantInfo {
    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}

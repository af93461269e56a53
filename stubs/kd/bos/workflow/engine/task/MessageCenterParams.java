// Stand-in for the platform: the parameters of a message-centre list query (user, page, fields to return).
package kd.bos.workflow.engine.task;

import java.util.List;

public class MessageCenterParams {
    private Long userId;
    private int start;
    private int limit;
    private List<String> listFields;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public List<String> getListFields() {
        return listFields;
    }

    public void setListFields(List<String> listFields) {
        this.listFields = listFields;
    }
}

// Stand-in for the platform: a request for a user's messages (page, filters).
package kd.bos.workflow.api;

public class MessageRequestInfo {
    private int start;
    private int limit;
    private String entityNumber;
    private Long userId;
    private String title;
    private String tag;
    private String msgType;
    private Boolean unread;
    private String linkMsgType;
    private String source;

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

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public Boolean getUnread() {
        return unread;
    }

    public void setUnread(Boolean unread) {
        this.unread = unread;
    }

    public String getLinkMsgType() {
        return linkMsgType;
    }

    public void setLinkMsgType(String linkMsgType) {
        this.linkMsgType = linkMsgType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}

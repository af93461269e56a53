// Stand-in for the platform: a message to send; the de-duplication reads its declared fields by name.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

public class MessageInfo {
    private Long id;
    private String title;
    private String content;
    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private ILocaleString messageSenderName;
    private ILocaleString messageTag;
    private String tag;
    private List<Long> userIds;
    private boolean toAll;
    private String type;
    private String notifyType;
    private String source;
    private String entityNumber;
    private Long bizDataId;
    private String nestEntityNumber;
    private Long nestBillId;
    private String nestAppid;
    private String contentUrl;
    private String mobContentUrl;
    private String operation;
    private String tplScene;
    private String bizType;
    private String templateNumber;
    private Long senderId;
    private ILocaleString smsTplNumber;
    private ILocaleString smsTplVariable;
    private MessageAttachment attachment;
    private Long channelMsgId;
    private Date createDate;
    private Map<String, Object> params = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ILocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(ILocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public ILocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public ILocaleString getMessageSenderName() {
        return messageSenderName;
    }

    public void setMessageSenderName(ILocaleString messageSenderName) {
        this.messageSenderName = messageSenderName;
    }

    public ILocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(ILocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public boolean isToAll() {
        return toAll;
    }

    public void setToAll(Boolean toAll) {
        this.toAll = Boolean.TRUE.equals(toAll);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getNestEntityNumber() {
        return nestEntityNumber;
    }

    public void setNestEntityNumber(String nestEntityNumber) {
        this.nestEntityNumber = nestEntityNumber;
    }

    public Long getNestBillId() {
        return nestBillId;
    }

    public void setNestBillId(Long nestBillId) {
        this.nestBillId = nestBillId;
    }

    public String getNestAppid() {
        return nestAppid;
    }

    public void setNestAppid(String nestAppid) {
        this.nestAppid = nestAppid;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getTplScene() {
        return tplScene;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    public String getBizType() {
        return bizType;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public ILocaleString getSmsTplNumber() {
        return smsTplNumber;
    }

    public ILocaleString getSmsTplVariable() {
        return smsTplVariable;
    }

    public MessageAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(MessageAttachment attachment) {
        this.attachment = attachment;
    }

    public Long getChannelMsgId() {
        return channelMsgId;
    }

    public void setChannelMsgId(Long channelMsgId) {
        this.channelMsgId = channelMsgId;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    // Never null.
    public Map<String, Object> getParams() {
        return params;
    }

    // Keeps the given map itself; null leaves an empty one.
    public void setParams(Map<String, Object> params) {
        this.params = params == null ? new HashMap<>() : params;
    }

    public void putParam(String key, Object value) {
        params.put(key, value);
    }

    // A copy with its own params map and user id list.
    public MessageInfo copy() {
        MessageInfo copy = new MessageInfo();
        copy.id = id;
        copy.title = title;
        copy.content = content;
        copy.messageTitle = messageTitle;
        copy.messageContent = messageContent;
        copy.messageSenderName = messageSenderName;
        copy.messageTag = messageTag;
        copy.tag = tag;
        copy.userIds = userIds == null ? null : new ArrayList<>(userIds);
        copy.toAll = toAll;
        copy.type = type;
        copy.notifyType = notifyType;
        copy.source = source;
        copy.entityNumber = entityNumber;
        copy.bizDataId = bizDataId;
        copy.nestEntityNumber = nestEntityNumber;
        copy.nestBillId = nestBillId;
        copy.nestAppid = nestAppid;
        copy.contentUrl = contentUrl;
        copy.mobContentUrl = mobContentUrl;
        copy.operation = operation;
        copy.tplScene = tplScene;
        copy.bizType = bizType;
        copy.templateNumber = templateNumber;
        copy.senderId = senderId;
        copy.smsTplNumber = smsTplNumber;
        copy.smsTplVariable = smsTplVariable;
        copy.attachment = attachment;
        copy.channelMsgId = channelMsgId;
        copy.createDate = createDate;
        copy.params = new HashMap<>(params);
        return copy;
    }
}

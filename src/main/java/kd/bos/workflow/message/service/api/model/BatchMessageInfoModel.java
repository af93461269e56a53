/*
 * Holds the fields of a batch message request as a serializable open-API model, with no logic
 * beyond plain getters and setters. Defaults are set on only a few fields: type starts as
 * "message", senderId as null and param as an empty HashMap. Every other reference field, variable
 * included, starts as null, and the boolean flags start as false. Setters store the references
 * they are given and getters return them unchanged, so the lists and maps are shared with the
 * caller.
 */
package kd.bos.workflow.message.service.api.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BatchMessageInfoModel implements Serializable {
	private static final long serialVersionUID = 1L;

	@ApiParam("MLang_bos-wf-message_MessageInfoModel_1")
	private String messageTitle;

	@ApiParam("MLang_bos-wf-message_MessageInfoModel_2")
	private String content;

	@ApiParam("MLang_bos-wf-message_MessageInfoModel_3")
	private String messageContent;

	/**
	 * Null until set; the list is not copied, so later changes made by the caller show through
	 * this model.
	 */
	@ApiParam("MLang_bos-wf-message_MessageInfoModel_4")
	private List<Long> userIds;

	/**
	 * Starts as "message", so a request that never sets a type still carries that value.
	 */
	@ApiParam("MLang_bos-wf-message_MessageInfoModel_5")
	private String type = "message";

	@ApiParam("MLang_bos-wf-message_MessageInfoModel_6")
	private String entityNumber;

	@ApiParam("MLang_bos-wf-message_MessageInfoModel_7")
	private String tag;

	/**
	 * Explicitly null, so callers must test for null before unboxing to a long.
	 */
	@ApiParam("MLang_bos-wf-message_MessageInfoModel_8")
	private Long senderId = null;

	@ApiParam("MLang_bos-wf-message_MessageInfoModel_9")
	private String senderName;

	@ApiParam("MLang_bos-wf-message_MessageInfoModel_10")
	private String contentUrl;

	@ApiParam("MLang_bos-wf-message_MessageInfoModel_11")
	private String mobContentUrl;

	@ApiParam("MLang_bos-wf-message_MessageInfoModel_12")
	private String operation;
	@ApiParam("MLang_bos-wf-message_MessageInfoModel_13")
	private Long bizDataId;

	@ApiParam("MLang_bos-wf-message_MessageInfoModel_14")
	private String source;

	@ApiParam("MLang_bos-wf-message_MessageInfoModel_15")
	private String pubaccNumber;

	@ApiParam("MLang_bos-wf-message_MessageInfoModel_16")
	private String tplScene;

	@ApiParam("MLang_bos-wf-message_MessageInfoModel_17")
	private String notifyType;

	@ApiParam("MLang_bos-wf-message_MessageInfoModel_18")
	private String templateNumber;

	/**
	 * Primitive boolean, so an unset value reads as false and can never be null.
	 */
	@ApiParam("MLang_bos-wf-message_MessageInfoModel_19")
	private boolean toAll;

	@ApiParam("MLang_bos-wf-message_MessageInfoModel_20")
	private boolean signleEmailSend;

	/**
	 * Starts as an empty map, so getParam returns a non-null map unless setParam was called with
	 * null.
	 */
	@ApiParam("MLang_bos-wf-message_MessageInfoModel_21")
	private Map<String, Object> param = new HashMap<>();

	private boolean signleEmail;

	// 脱敏后的消息
	@ApiParam("MLang_bos-wf-message_MessageInfoModel_22")
	private String desensMessageContent;

	// 模板编码
	@ApiParam("MLang_bos-wf-message_MessageInfoModel_23")
	private String tplNumber;

	//消息模板变量
	@ApiParam("MLang_bos-wf-message_MessageInfoModel_24")
	private Map<String, String> variable;

	public String getMessageTitle() {
		return messageTitle;
	}

	public void setMessageTitle(String messageTitle) {
		this.messageTitle = messageTitle;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	/**
	 * Stores the given reference as is, null included.
	 */
	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

	/**
	 * Returns "message" unless setType has changed it.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public Long getSenderId() {
		return senderId;
	}

	public void setSenderId(Long senderId) {
		this.senderId = senderId;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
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

	public Long getBizDataId() {
		return bizDataId;
	}

	public void setBizDataId(Long bizDataId) {
		this.bizDataId = bizDataId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getPubaccNumber() {
		return pubaccNumber;
	}

	public void setPubaccNumber(String pubaccNumber) {
		this.pubaccNumber = pubaccNumber;
	}

	public String getTplScene() {
		return tplScene;
	}

	public void setTplScene(String tplScene) {
		this.tplScene = tplScene;
	}

	public String getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(String notifyType) {
		this.notifyType = notifyType;
	}

	public String getTemplateNumber() {
		return templateNumber;
	}

	public void setTemplateNumber(String templateNumber) {
		this.templateNumber = templateNumber;
	}

	public boolean isToAll() {
		return toAll;
	}

	public void setToAll(boolean toAll) {
		this.toAll = toAll;
	}

	public boolean isSignleEmailSend() {
		return signleEmailSend;
	}

	public void setSignleEmailSend(boolean signleEmailSend) {
		this.signleEmailSend = signleEmailSend;
	}

	/**
	 * Returns the live map, so entries put into it by a caller change this model's contents.
	 */
	public Map<String, Object> getParam() {
		return param;
	}

	/**
	 * Replaces the whole map reference instead of merging entries, which drops any entries added
	 * to the previous map.
	 */
	public void setParam(Map<String, Object> param) {
		this.param = param;
	}

	public boolean isSignleEmail() {
		return signleEmail;
	}

	public void setSignleEmail(boolean signleEmail) {
		this.signleEmail = signleEmail;
	}

	public String getDesensMessageContent() {
		return desensMessageContent;
	}

	public void setDesensMessageContent(String desensMessageContent) {
		this.desensMessageContent = desensMessageContent;
	}

	public String getTplNumber() {
		return tplNumber;
	}

	public void setTplNumber(String tplNumber) {
		this.tplNumber = tplNumber;
	}

	/**
	 * Null until setVariable is called, since this field has no initializer.
	 */
	public Map<String, String> getVariable() {
		return variable;
	}

	public void setVariable(Map<String, String> variable) {
		this.variable = variable;
	}
}

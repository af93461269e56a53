package kd.bos.workflow.message.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.SendMessageContext;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.message.utils.SMSLicenseWhilteUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.message.service.MessageCenterService;
import kd.bos.workflow.message.service.datequery.newapi.multipletable.GetMessageDataListForNewApiMultipTableCmd;
import kd.bos.workflow.message.service.datequery.newapi.singletable.GetMessageDataListForNewApiSingleTableCmd;
import kd.bos.workflow.util.NewSmsUtils;

/**
 * 消息中心服务实现 消息统一分发及消息查询接口
 */
public class MessageCenterServiceImpl implements MessageCenterService {

  private static Log logger = LogFactory.getLog(MessageCenterServiceImpl.class);


  /**
   * Wraps every message in place, then sorts the batch into passing and failing messages. The
   * result map holds messageIdsCheckPass, messageInfosCheckPass, and messageInfosNotPass, where
   * each failing message maps to its reason text.
   */
  private Map<String, Object> checkMessageInfoNewVersion(List<MessageInfo> messageInfos,
      SendMessageContext messageContext) {
    Map<String, Object> resultMap = new HashMap<String, Object>();

    String traceId = RequestContext.get().getTraceId();
    List<Long> messageIdsCheckPass = new ArrayList<Long>(messageInfos.size());
    List<MessageInfo> messageInfosCheckPass = new ArrayList<MessageInfo>(messageInfos.size());
    Map<MessageInfo, String> messageInfosNotPass = new HashMap<MessageInfo, String>(
        messageInfos.size());


    for (MessageInfo messageInfo : messageInfos) {
      // Wrapping must come before the checks. It fills the nest fields, the source, the id and the
      // normalized notify type, and the checks below read all of these.
      wrapMessageInfo(messageInfo, messageContext);

      Map<String, Object> checkResult = checkMessageMustInputProperties(messageInfo);
      if (!(boolean) checkResult.get("result")) {
        logger.debug(
            String.format("sendMessagesApi-checkNotPass, traceId:[%s] description:[%s] message:%s",
                traceId, checkResult.get("description"), messageInfo));
        messageInfosNotPass.put(messageInfo, (String) checkResult.get("description"));
        continue;
      }

      // This runs only after the required-field check passes. So each failing message carries one
      // reason, and it comes from the first check that rejects it.
      checkResult = checkBatchMessageInfo(messageInfo, messageContext);
      if (!(boolean) checkResult.get("result")) {
        logger.debug(
            String.format("sendMessagesApi-checkNotPass, traceId:[%s] description:[%s] message:%s",
                traceId, checkResult.get("description"), messageInfo));
        messageInfosNotPass.put(messageInfo, (String) checkResult.get("description"));
        continue;
      }

      // This reads the notify type that wrapMessageInfo normalized, so it must stay after
      // wrapping.
      wrapSmsLicense(messageInfo);
      messageInfosCheckPass.add(messageInfo);
      messageIdsCheckPass.add(messageInfo.getId());
    }

    resultMap.put("messageIdsCheckPass", messageIdsCheckPass);
    resultMap.put("messageInfosCheckPass", messageInfosCheckPass);
    resultMap.put("messageInfosNotPass", messageInfosNotPass);

    return resultMap;
  }

  /**
   * Copies each language key of a map-shaped locale value into a new LocaleString. A null property
   * gives an empty LocaleString. The cast expects a Map whose values are strings.
   */
  private LocaleString wrapLocalStringProperty(Object property) {
    LocaleString ls = new LocaleString();
    if (property != null) {
      Map<String, Object> tmap = (Map<String, Object>) property;
      for (Map.Entry<String, Object> entry : tmap.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();
        ls.setItem(key, (String) value);
      }
    }
    return ls;
  }

  // 包装消息数据，如国际化数据、消息类型、渠道类型以及链接等
  private void wrapMessageInfo(MessageInfo message, SendMessageContext messageContext) {

    if (message.getMessageContent() != null
        && message.getMessageContent() instanceof OrmLocaleValue) {
      message.setMessageContent(wrapLocalStringProperty(message.getMessageContent()));
    }

    if (message.getMessageTitle() != null && message.getMessageTitle() instanceof OrmLocaleValue) {
      message.setMessageTitle(wrapLocalStringProperty(message.getMessageTitle()));
    }

    if (message.getMessageSenderName() != null
        && message.getMessageSenderName() instanceof OrmLocaleValue) {
      message.setMessageSenderName(wrapLocalStringProperty(message.getMessageSenderName()));
    }

    if (message.getMessageTag() != null && message.getMessageTag() instanceof OrmLocaleValue) {
      message.setMessageTag(wrapLocalStringProperty(message.getMessageTag()));
    }

    if (WfUtils.isEmpty(message.getMessageContent()) && WfUtils.isNotEmpty(message.getContent())) {
      message.setMessageContent(WfMultiLangUtils.getMultiLangValue(message.getContent()));
    }

    if (WfUtils.isEmpty(message.getMessageTitle()) && WfUtils.isNotEmpty(message.getTitle())) {
      message.setMessageTitle(WfMultiLangUtils.getMultiLangValue(message.getTitle()));
    }

    if (WfUtils.isEmpty(message.getType())) {
      message.setType("message");
    }

    // An explicit notify type wins. Otherwise the channels come from the "channels" entry of the
    // type mapping. A type with no mapping ends with no channels ("").
    String channelData;
    if (WfUtils.isEmpty(message.getNotifyType())) {
      Map<String, Map> typeMapping = messageContext.getTypeMapping();
      Map<String, Object> channelsCache = typeMapping.get(message.getType());
      if (channelsCache != null) {
        channelData = wrapChannels((String) channelsCache.get("channels"));
      } else {
        channelData = "";
      }
    } else {
      channelData = wrapChannels(message.getNotifyType());
    }
    message.setNotifyType(channelData);

    // toAll survives only when there are no userIds, the type is notice or activity, and the whole
    // normalized notify type equals "sysnotice". Combining sysnotice with any other channel clears
    // toAll.
    if (message.isToAll() && ((message.getUserIds() != null && !message.getUserIds().isEmpty())
        || !(("notice".equalsIgnoreCase(message.getType())
            || "activity".equalsIgnoreCase(message.getType()))
            && ("sysnotice".equalsIgnoreCase(message.getNotifyType()))))) {
      message.setToAll(Boolean.FALSE);
    }

    if (WfUtils.isEmpty(message.getSource()) && WfUtils.isNotEmpty(message.getEntityNumber())) {
      Map<String, MainEntityType> entityMapping = messageContext.getEntityMapping();
      MainEntityType mainEntityType = entityMapping.get(message.getEntityNumber());
      if (mainEntityType != null) {
        message.setSource(mainEntityType.getBizAppNumber());
      }
    }

    if (WfUtils.isEmpty(message.getNestEntityNumber()) && WfUtils.isNotEmpty(message.getEntityNumber())) {
		message.setNestEntityNumber(message.getEntityNumber());
	}

    if (WfUtils.isEmpty(message.getNestBillId()) && WfUtils.isNotEmpty(message.getBizDataId())) {
		message.setNestBillId(message.getBizDataId());
	}

    // This runs after the source is derived from the entity above, so nestAppid can inherit that
    // derived source.
    if (WfUtils.isEmpty(message.getNestAppid()) && WfUtils.isNotEmpty(message.getSource())) {
		message.setNestAppid(message.getSource());
	}

    // 消息id若不存在，则生成
    if (WfUtils.isEmpty(message.getId())) {
      message.setId(DBServiceHelper.genGlobalLongId());
    }

    // The URL is built after the id and nest fields are set.
    String mobUrl = buildMsgCommonUrl(message);
    if (WfUtils.isNotEmpty(mobUrl)) {
		message.setMobContentUrl(mobUrl);
	}

    // 若设置了模板场景，则强制对实体编码赋值
    if (WfUtils.isNotEmpty(message.getTplScene())) {
      String scene = message.getTplScene();
      if (MessageTypeEnum.isTaskMessageType(scene)) {
		message.setEntityNumber("wf_task");
	}
      if (MessageTypeEnum.isExecutionMessageType(scene)) {
        message.setEntityNumber("wf_hiprocinst");
      }
      if (MessageTypeEnum.isHisTaskMessageType(scene)) {
		message.setEntityNumber("wf_hitaskinst");
	}
    }

  }

  /**
   * Trims the entries and drops blank ones. A blank input gives "". Example: " mc, ,sms " becomes
   * "mc,sms".
   */
  private String wrapChannels(String channels) {
    StringBuilder channelData = new StringBuilder();
    if (StringUtils.isBlank(channels)) {
      return "";
    }
    String[] cs = channels.split(",");
    for (int i = 0; i < cs.length; i++) {
      if (StringUtils.isNotBlank(cs[i].trim())) {
        if (i == cs.length - 1) {
          channelData.append(cs[i].trim());
        } else {
          channelData.append(cs[i].trim()).append(",");
        }
      }
    }
    return channelData.toString();
  }

  /**
   * A sender id must exist in the context's sender mapping. A null mapping rejects every sender
   * id. The entity number must exist in the entity mapping. The content rules then run in batch
   * mode.
   */
  private Map<String, Object> checkBatchMessageInfo(MessageInfo message,
      SendMessageContext messageContext) {
    // senderid检查
    if (WfUtils.isNotEmpty(message.getSenderId())) {
      Map<Long, ILocaleString> senderMapping = messageContext.getSenderMapping();
      if (senderMapping == null || !senderMapping.containsKey(message.getSenderId())) {
        return MessageUtils.wrapResult(Boolean.FALSE,
            "MessageCenterServiceImpl--senderId is unable in system", null);
      }
    }

    // entity检查
    if (WfUtils.isNotEmpty(message.getEntityNumber())) {
      Map<String, MainEntityType> entityMapping = messageContext.getEntityMapping();
      if (entityMapping == null || !entityMapping.containsKey(message.getEntityNumber())) {
        return MessageUtils.wrapResult(Boolean.FALSE,
            String.format("MessageCenterServiceImpl-- %s isnot exist", message.getEntityNumber()),
            null);
      }
    }
    return checkMessageInfo(message, true);
  }

  /**
   * 外部数据消息是否可以获取消息中心的消息模板，支持模板编码检索或实体+关联数据+业务场景检索
   */
  private boolean isFindMCenterTemplate(MessageInfo message) {
    // 优先通过模板编码检索模板信息
    if (WfUtils.isNotEmpty(message.getTemplateNumber())) {
      Map<String, Object> messageTpls =
          MessageUtils.getMessageTemplateLocalByNumber(message.getTemplateNumber());
      if (!messageTpls.isEmpty()) {
        return true;
      }
    }
    // 若实体编码和关联数据ID不为空，则根据实体+使用场景检索渠道为消息中心的模版
    if (WfUtils.isNotEmpty(message.getEntityNumber())
        && WfUtils.isNotEmpty(message.getBizDataId())) {

      // 优先使用模板场景
      String scene = message.getTplScene() != null ? message.getTplScene() : message.getBizType();
      String type = message.getType();
      String channel = MessageChannels.MC.getNumber();
      String entityNumber = message.getEntityNumber();
      Map<String, Object> messageTpls =
          MessageUtils.getMessageTemplateInfo(null, type, channel, scene, entityNumber);
      if (!messageTpls.isEmpty()) {
        return true;
      }
    }
    return false;
  }

  private Map<String, Object> checkMessageInfo(MessageInfo message, boolean isBatchApi) {
    // userid、phone和email检查
    List<Long> userIds = message.getUserIds();
    // A message with no userIds still passes if it is toAll or its params carry a phone or an
    // email.
    if (userIds == null || userIds.isEmpty()) {
      boolean toAll = message.isToAll();
      Map<String, Object> param = message.getParams();
      Object phone = param.get("phone");
      Object email = param.get("email");
      if (!toAll && StringUtils.isBlank(phone) && StringUtils.isBlank(email)) {
        return MessageUtils.wrapResult(Boolean.FALSE, "sendMessageApiUserId is null", null);
      }

    }

    ILocaleString messageContent = message.getMessageContent();
    String content = message.getContent();
    // When there is no content, an SMS template is parsed into the content. Failing that, the
    // title is copied into the content. In batch mode, a message with none of these fails without
    // a template lookup.
    if (WfUtils.isEmpty(messageContent) && WfUtils.isEmpty(content)) {
      ILocaleString messageTitle = message.getMessageTitle();
      String title = message.getTitle();
      ILocaleString smsTplNumber = message.getSmsTplNumber();
      ILocaleString smsTplVariable = message.getSmsTplVariable();
      if (WfUtils.isEmpty(messageTitle) && WfUtils.isEmpty(title) && WfUtils.isEmpty(smsTplNumber)
          && WfUtils.isEmpty(smsTplVariable)) {
        if (isBatchApi || !isFindMCenterTemplate(message)) {
          return MessageUtils.wrapResult(Boolean.FALSE, "sendMessageApiContent is null", null);
        }
      } else {
        if (WfUtils.isNotEmpty(smsTplNumber)) {
          ILocaleString newsmsContent =
              NewSmsUtils.parseContentByNumber(smsTplNumber, smsTplVariable);
          message.setMessageContent(newsmsContent);
        } else {
          message.setMessageContent(messageTitle);
          message.setContent(title);
        }
      }
    }

    // The limit is checked after the fallback above, so the size measured is that of any content
    // taken from the SMS template or the title.
    if (MessageUtils.isMessageContentBeyondLimit(message.getMessageContent())) {
      return MessageUtils.wrapResult(Boolean.FALSE,
          "MessageCenterServiceImpl--content size beyond limit", null);
    }

    MessageAttachment attachment = message.getAttachment();
    if (attachment != null) {
      List<byte[]> attachments = attachment.getAttachments();
      List<String> attachmentNames = attachment.getAttachmentNames();
      // Attachments and names pair up by index, so both lists must be present and the same size.
      if (attachments == null || attachmentNames == null
          || attachments.size() != attachmentNames.size()) {
        return MessageUtils.wrapResult(Boolean.FALSE,
            "MessageCenterServiceImpl--the parameter of attachment is error. collection is null or size not equal",
            null);
      }

      if (MessageUtils.isAttachmentBeyondLimit(attachments)) {
        return MessageUtils.wrapResult(Boolean.FALSE,
            "MessageCenterServiceImpl--attachment size beyond limit", null);
      }
    }

    return MessageUtils.wrapResult(Boolean.TRUE, "success", null);
  }

  private void wrapSmsLicense(MessageInfo messageInfo) {
    String msgChannels = messageInfo.getNotifyType();
    // This is a substring test, so any notify type containing "sms" matches. An iscl value the
    // caller already set is kept. Both flags get the same license result.
    if (msgChannels != null && msgChannels.contains("sms")) {
      Map<String, Object> params = messageInfo.getParams();
      if (params != null && params.get("iscl") == null) {
        boolean isCheckLicense = SMSLicenseWhilteUtils.judgeLicense();
        params.put("iscl", isCheckLicense);
        params.put("isSmsVerificationCode", isCheckLicense);
        messageInfo.setParams(params);
      }
    }
  }

  /**
   * Collects every missing field instead of stopping at the first one. Example: a missing tag and
   * sender give " tag | senderId or messageSenderName |". The last "|" is cut for the description.
   */
  private Map<String, Object> checkMessageMustInputProperties(MessageInfo message) {
    StringBuilder property = new StringBuilder();

    List<Long> userIds = message.getUserIds();
    if (userIds == null || userIds.isEmpty()) {
      Map<String, Object> param = message.getParams();
      if (!message.isToAll() && StringUtils.isBlank(param.get("phone"))
          && StringUtils.isBlank(param.get("email"))) {
        property.append(" userIds").append(" |");
      }
    }

    // If either SMS template field is set, only the template number is required. Otherwise both
    // messagecontent and messagetitle are required.
    if (WfUtils.isNotEmpty(message.getSmsTplNumber())
        || WfUtils.isNotEmpty(message.getSmsTplVariable())) {
      if (WfUtils.isEmpty(message.getSmsTplNumber())) {
        property.append(" smstplnumber").append(" |");
      }
    } else {
      if (WfUtils.isEmpty(message.getMessageContent())) {
        property.append(" messagecontent").append(" |");
      }
      if (WfUtils.isEmpty(message.getMessageTitle())) {
        property.append(" messagetitle").append(" |");
      }
    }

    if (WfUtils.isEmpty(message.getTag())) {
      property.append(" tag").append(" |");
    }

    if (WfUtils.isEmpty(message.getSenderId()) && WfUtils.isEmpty(message.getMessageSenderName())) {
      property.append(" senderId or messageSenderName").append(" |");
    }

    // Either an entity number or a source is required. An entity number also requires a bizDataId.
    if (WfUtils.isEmpty(message.getEntityNumber()) && WfUtils.isEmpty(message.getSource())) {
      property.append(" entitynumber and source").append(" |");
    } else if (WfUtils.isNotEmpty(message.getEntityNumber())
        && WfUtils.isEmpty(message.getBizDataId())) {
      property.append(" bizDataId").append(" |");
    }

    // 关联实体、业务数据ID 必填
    if (WfUtils.isEmpty(message.getNestEntityNumber()) && WfUtils.isEmpty(message.getNestAppid())) {
      property.append(" nestEntityNumber and nestAppId").append(" |");
    } else if (WfUtils.isNotEmpty(message.getNestEntityNumber())
        && WfUtils.isEmpty(message.getNestBillId())) {
      property.append(" nestBillId").append(" |");
    }

    String properties = property.toString();
    if (WfUtils.isNotEmpty(properties)) {
      return MessageUtils.wrapResult(Boolean.FALSE, String
          .format("messageInfo[%s] property is empty", properties.substring(0, property.length() - 1)),
          null);
    } else {
      return MessageUtils.wrapResult(Boolean.TRUE, "success", null);
    }
  }

  // 根据发送渠道分离消息
  private List<MessageInfo> splitMessageInfo(MessageInfo messageInfo,
      SendMessageContext messageContext) {
    List<MessageInfo> messageList = new ArrayList<MessageInfo>();
    String messageChannel = messageInfo.getNotifyType();
    if (messageChannel == null || MessageUtils.isEmpty(messageChannel.trim())) {
      messageList.add(clone(messageInfo, MessageChannels.MC.getNumber(), null, true));
    } else {
      String channels = messageChannel.trim();
      String[] cs = channels.split(",");
      boolean hasMCenterChannel = false;
      for (String c : cs) {
        String channelTrim = c.trim();
        if (!MessageUtils.isEmpty(channelTrim)) {
          if (c.equalsIgnoreCase(MessageChannels.MC.getNumber())) {
            hasMCenterChannel = true;
            messageList.add(clone(messageInfo, MessageChannels.MC.getNumber(), null, true));

          } else if (c.equalsIgnoreCase("sysnotice")
              && (!"notice".equals(messageInfo.getType()))
              && (!"activity".equals(messageInfo.getType()))) {
            logger.debug(String
                .format("sendMessage-wrapChannelMessage-不允许除公告之外的消息类型使用 系统公告渠道:%s", messageChannel));
          } else {
            messageList.add(clone(messageInfo, c, messageContext, false));
          }
        }
      }

      // 若消息渠道中不包含消息中心，则默认补充渠道为消息中心的消息到消息列表
      if (!hasMCenterChannel) {
        messageList.add(clone(messageInfo, MessageChannels.MC.getNumber(), null, false));
      }
    }
    return messageList;
  }

  private MessageInfo clone(MessageInfo mcMessage, String channelNumber,
      SendMessageContext messageContext, boolean isExplicitMCenter) {
    // The userIds and params are put into new collections, so per-channel changes stay off the
    // source message and the other copies.
    MessageInfo channelMessage = mcMessage.copy();

    List<Long> userIds = new ArrayList<Long>();
    if (mcMessage.getUserIds() != null) {
		userIds.addAll(mcMessage.getUserIds());
	}
    channelMessage.setUserIds(userIds);

    Map<String, Object> params = new HashMap<String, Object>();
    if (mcMessage.getParams() != null) {
		params.putAll(mcMessage.getParams());
	}
    channelMessage.setParams(params);

    channelMessage.setNotifyType(channelNumber);
    // 非邮件渠道，清除附件内容
    if (!MessageChannelUtils.isEmailChannel(channelNumber, messageContext)) {
      // Only email copies keep attachments. The message center copies pass a null context.
      channelMessage.setAttachment(null);
    }

    Long channelMsgId = DBServiceHelper.genGlobalLongId();
    if (MessageChannels.MC.getNumber().equals(channelNumber)) {
      // 是否设置了不生成消息中心消息
      Map<String, Object> msgParams = mcMessage.getParams();
      boolean hasNoSaveMessage = false;
      if (msgParams != null) {
		hasNoSaveMessage = Boolean.TRUE.equals(msgParams.get("noSaveMessage"));
	}

      // Only an explicit message center copy without noSaveMessage reuses the message id, which is
      // the id reported in messageIdsCheckPass. Every other copy gets a fresh id.
      if (isExplicitMCenter && !hasNoSaveMessage) {
		channelMsgId = mcMessage.getId();
	}
      // Records the full channel list, since this copy's notify type now holds only its own
      // channel.
      channelMessage.putParam("originalNotifyType", mcMessage.getNotifyType());
    }
    channelMessage.setChannelMsgId(channelMsgId);
    return channelMessage;
  }

  public Map<String, Object> getMessageDatas(String messageType,
      MessageCenterParams messageCenterParams) {
    // A non-empty result from the field check is returned as the response, and no query runs.
    Map<String, Object> returnDate = checkQueryFields(messageType, messageCenterParams);
    if (returnDate != null && returnDate.size() > 0) {
		return returnDate;
	}

    if (WfUtils.isEmpty(messageCenterParams.getUserId())) {
      long userId = RequestContext.get().getCurrUserId();
      messageCenterParams.setUserId(userId);
    }
    // A limit of 0 means the caller set none, so it defaults to 20.
    if (messageCenterParams.getLimit() == 0) {
      messageCenterParams.setLimit(20);
    }
    // The single-table query runs only when the new SQL is enabled and the receiver repair is
    // complete. Every other case uses the multi-table query.
    if (WfConfigurationUtil.isNotQueryByNewSql()) {
      return new GetMessageDataListForNewApiMultipTableCmd(messageCenterParams, messageType)
          .execute(Context.getCommandContext());
    } else {
      if (WfConfigurationUtil.isRepaireMsgReceiverComplete()) {
        return new GetMessageDataListForNewApiSingleTableCmd(messageCenterParams, messageType)
            .execute(Context.getCommandContext());
      } else {
        return new GetMessageDataListForNewApiMultipTableCmd(messageCenterParams, messageType)
            .execute(Context.getCommandContext());
      }
    }
  }

}

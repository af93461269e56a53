package kd.bos.workflow.message.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.SendMessageContext;
import kd.bos.message.menuconfig.MenuConfigUtil;
import kd.bos.message.menuconfig.MessageMenuConfigEnum;
import kd.bos.message.menuconfig.MessageMenuConfigObject;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.message.service.MessageCenterService;

public class MessageCenterServiceImpl implements MessageCenterService {

    private static Log logger = LogFactory.getLog(MessageCenterServiceImpl.class);

    private final static String[] messaeTypeArray = {"alarm", "message", "warning", "notice", "activity"};

    private final static String[] MOBURLPARAMS = {"isGenerateMobUrl", "formId", "mobEntityNumber", "pkId"};

    /**
     * 因为限流存在多租户问题，消息中心要不要限流呢
     *
     * @param messageInfo
     */
    @Override
    @Deprecated
    public long sendMessage(MessageInfo messageInfo) {
        List<MessageInfo> messageInfos = new ArrayList<>(1);
        messageInfos.add(messageInfo);
        // Deduplication may remove the only message. The method then returns 0 and nothing is
        // sent.
        removeDuplicateMessage(messageInfos);
        if (messageInfos.isEmpty()) {
            printLog(ResManager.loadKDString("该消息因被判定为重复而被丢弃。", "MessageCenterServiceImpl_8", "bos-wf-message"));
            return 0;
        }
        //集群环境先限流
        if (isNeedLimiter(messageInfos)) {
            // The limiter is held only while sending, and try-with-resources releases it
            // afterwards. Any exception in this block, including one thrown by sendMessageInfo, is
            // reported as the traffic-limit error.
            try (ConcurrencyLimiter limiter = ConcurrencyLimiter.acquire("mcenter_sendMsg_limiter", "channel")) {
                return sendMessageInfo(messageInfos);
            } catch (Exception e) {
                printLog(String.format("TheMessage [%s] call " + "threw an error due to exceeding " + "the traffic limit.", messageInfo.getTitle()));
                throw new WFMessageServiceException(null, WFErrorCode.sendMessageLimitedError(), null);
            }
        } else {
            return sendMessageInfo(messageInfos);
        }
    }

    private Long sendMessageInfo(List<MessageInfo> messageInfos) {
        SendMessageContext messageContext = new SendMessageContext(messageInfos);
        // Only the first message is processed. sendMessage always passes a one-element list.
        MessageInfo messageInfo = messageInfos.get(0);
        Map<String, Object> checkResults = checkMessageInfoOldVersion(messageInfo, messageContext);
        // A null check result means the message passed. Only an explicit false "result" stops
        // sending, and 0 is returned.
        if (checkResults != null && !(Boolean) checkResults.get("result")) {
            return 0L;
        }
        // 拆分后的渠道消息先存失败库，再发布到MQ
        MessagePublisher publisher = null;
        // The fail-store save and the MQ publishing run in a new transaction, separate from any
        // caller transaction. The publisher is closed before the transaction is closed.
        TXHandle tx = TX.requiresNew();
        try {
            List<MessageInfo> channelMessageInfos = splitMessageInfo(messageInfo, messageContext);
            logger.debug("MessageCenterServiceImpl-- message save msgfail db");
            FailMessageUtil.saveFailMessage(channelMessageInfos, messageContext);
            logger.debug("MessageCenterServiceImpl-- message publisher");
            publisher = MQFactory.get().createSimplePublisher("workflow", "messagecenter_service");
            for (MessageInfo channelMessage : channelMessageInfos) {
                publisher.publish(channelMessage);
            }
        } catch (Exception e) {
            tx.markRollback();
        } finally {
            if (publisher != null) {
                publisher.close();
            }
            tx.close();
        }
        return messageInfo.getId();
    }

    /**
     * 构造消息移动端url<br>
     * 参数规则：<br>
     * 如果MobContentUrl不为空，MobContentUrl的优先级高于params里的mobLinkParams<br>
     * 如果请求的入参参数params里有mobLinkParams，明确标识了生成规则(mobLinkParams-isGenerateMobUrl=true)，那么按规则生成<br>
     * UrlService.getDomainContextUrl() + "/integration/yzjShareOpen.do?" + "formId="+<br>
     * "&mb_formId=" +<br>
     * "&pkId="+<br>
     * "&accountId=" +<br>
     * mobLinkParams中的其他参数<br>
     *
     * @param message
     * @return
     */
    private String buildMsgCommonUrl(MessageInfo message) {
        // An explicit MobContentUrl wins, so no URL is built here. Missing params or missing
        // mobLinkParams also give null.
        if (StringUtils.isNotBlank(message.getMobContentUrl()) || StringUtils.isBlank(message.getParams())
                || StringUtils.isBlank(message.getParams().get("mobLinkParams"))) {
            return null;
        }

        Map<String, Object> mobLinkParams = (Map<String, Object>) message.getParams().get("mobLinkParams");
        // Only a value whose string form is "true", in any case, enables generation. A missing
        // flag becomes "null" and counts as false.
        Boolean isGenerateMobUrl = Boolean.valueOf(String.valueOf(mobLinkParams.get("isGenerateMobUrl")));
        if (!isGenerateMobUrl) {
            return null;
        }
        StringBuilder msgUrl = new StringBuilder();
        msgUrl.append(UrlService.getDomainContextUrl());
        if (!UrlService.getDomainContextUrl().endsWith("/")) {
            msgUrl.append('/');
        }
        // Example result:
        // "<domain>/integration/yzjShareOpen.do?formId=F&mb_formId=F&pkId=7&accountId=A" plus any
        // extra params. Without formId or mobEntityNumber both fall back to the entity number, and
        // pkId falls back to the business data id.
        msgUrl.append("integration/yzjShareOpen.do?");

        msgUrl.append("formId=");
        if (StringUtils.isNotBlank(mobLinkParams.get("formId"))) {
            msgUrl.append(mobLinkParams.get("formId"));
        } else {
            msgUrl.append(message.getEntityNumber());
        }

        msgUrl.append("&mb_formId=");
        if (StringUtils.isNotBlank(mobLinkParams.get("mobEntityNumber"))) {
            msgUrl.append(mobLinkParams.get("mobEntityNumber"));
        } else {
            msgUrl.append(message.getEntityNumber());
        }

        msgUrl.append("&pkId=");
        if (StringUtils.isNotBlank(mobLinkParams.get("pkId"))) {
            msgUrl.append(mobLinkParams.get("pkId"));
        } else {
            msgUrl.append(message.getBizDataId());
        }

        msgUrl.append("&accountId=").append(RequestContext.get().getAccountId());
        // Keys in MOBURLPARAMS are skipped because they were already written above or only steer
        // generation. Other keys are appended in map iteration order.
        for (Map.Entry<String, Object> entry : mobLinkParams.entrySet()) {
            boolean needAdd = true;
            for (int i = 0; i < MOBURLPARAMS.length; i++) {
                if (MOBURLPARAMS[i].equals(entry.getKey())) {
                    needAdd = false;
                    break;
                }
            }
            if (needAdd) {
                msgUrl.append("&").append(entry.getKey()).append("=");
                // Only String values are encoded. Other values are appended through their toString
                // form as they are.
                if (entry.getValue() instanceof String) {
                    msgUrl.append(YunzhijiaCommonUtil.encode(String.valueOf(entry.getValue())));
                } else {
                    msgUrl.append(entry.getValue());
                }
            }
        }
        return msgUrl.toString();
    }

    /**
     * 根据逗号分隔的标签生成sql过滤条件及参数
     *
     * @param tags
     * @return
     */
    private Map<String, Map<String, List<Object>>> dealTags4Sql(String tags) {
        Map<String, List<Object>> filterSql = new HashMap<>();
        List<Object> params = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        String[] tagCol = tags.split(",");
        if (tagCol.length != 1) {
            for (int i = 0; i < tagCol.length; i++) {
                String tag = tagCol[i];
                if (StringUtils.isNotBlank(tag)) {
                    // Tags are joined as one bracketed OR group. For "a,b,c" the result is " AND
                    // (( b.ftag like ? ) OR ( b.ftag like ? ) OR ( b.ftag like ? ))" with params
                    // "%a%", "%b%" and "%c%". The first non-blank tag opens the group and the last
                    // index closes it.
                    if (sb.length() > 0 && sb.toString().endsWith("OR ")) {
                        if (i == tagCol.length - 1) {
                            sb.append("( ").append("b.ftag").append(" ").append("like").append(" ? ").append(")").append(")");
                        } else {
                            sb.append("( ").append("b.ftag").append(" ").append("like").append(" ? ").append(") OR ");
                        }
                    } else {
                        sb.append(" AND ").append("(( ").append("b.ftag").append(" ").append("like")
                                .append(" ? ").append(") OR ");
                    }
                    params.add("%" + tag + "%");
                }
            }
        } else if (StringUtils.isNotBlank(tagCol[0])) {
            sb.append(" AND ").append("( ").append("b.ftag").append(" ").append("like").append(" ? ").append(") ");

            params.add("%" + tagCol[0] + "%");
        }
        filterSql.put(sb.toString(), params);
        // The returned map is keyed by "message_l". The inner map has one entry: the SQL fragment
        // as key and its positional params in "?" order as value.
        Map<String, Map<String, List<Object>>> filterSqlMap = new HashMap<>();
        if (!filterSql.isEmpty()) {
            filterSqlMap.put("message_l", filterSql);
        }
        return filterSqlMap;
    }

    @Override
    public List<NavigationTreeNode> getMsgNavigationNodes(String userId) {
        List<NavigationTreeNode> msgNodes = new ArrayList<NavigationTreeNode>();
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        // userId must be a numeric string, since Long.valueOf throws otherwise.
        List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(Long.valueOf(userId), "msg");
        DynamicObject[] msgTypes = getMsgType();
        if (msgTypes != null && msgTypes.length > 0) {
            for (DynamicObject msgType : msgTypes) {
                // Task-category types are left out of the message subtree.
                if (!"task".equals(msgType.get("category"))) {
                    String lang = RequestContext.get().getLang().toString();//zh_CN zh_TW en
                    String msgTypeName = (String) msgType.getLocaleString("name").get(lang);
                    NavigationTreeNode msgNode = new NavigationTreeNode();
                    msgNode.setId(msgType.getString("id"));
                    msgNode.setNumber(msgType.getString("number"));
                    msgNode.setName(msgTypeName);
                    msgNode.setParentid("message");
                    String number = msgNode.getNumber();
                    msgNode.setCount(this.getQuantitySummary(quantitySummaryInfos, "msg", number));
                    // 非系统内置类型统一使用customtype图片
                    String ImgNumber = this.checkCustomType(number) ? "customtype" : number;
                    msgNode.setImgSrc("private/wf/navigation/" + ImgNumber + ".png");
                    msgNode.setHoverImgSrc("private/wf/navigation/" + ImgNumber + "_hover.png");
                    msgNode.setCategory(NavigationTreeNode.NavigationMenuCategory.MESSAGE.getNumber());
                    msgNodes.add(msgNode);
                }
            }
        }
        //按照id升序
        Collections.sort(msgNodes, new Comparator<NavigationTreeNode>() {
            @Override
            public int compare(NavigationTreeNode node1, NavigationTreeNode node2) {
                // Ids are compared as numbers, so "9" sorts before "10". Every node id must parse
                // as a long, or sorting throws NumberFormatException.
                Long nodeId1 = Long.parseLong(node1.getId());
                Long nodeId2 = Long.parseLong(node2.getId());
                if (nodeId1 < nodeId2) {
                    return -1;
                } else if (nodeId1 > nodeId2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return msgNodes;
    }

    private boolean checkCustomType(String typeNumber) {
        // Blank and unknown numbers count as custom. "activity" is in the array but is still
        // treated as custom. Matching ignores case.
        boolean isCustomType = Boolean.TRUE;
        if (StringUtils.isNotBlank(typeNumber)) {
            for (String messageType : messaeTypeArray) {
                if (messageType.equalsIgnoreCase(typeNumber) && !"activity".equalsIgnoreCase(typeNumber)) {
                    isCustomType = Boolean.FALSE;
                    break;
                }
            }
        }
        return isCustomType;
    }

    private int getQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos, String dataType, String billType) {
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        return service.getQuantitySummaryCount(quantitySummaryInfos, dataType, billType);
    }

    @Override
    public List<Map<String, Object>> getMsgCenterCardOptions(String userId) {
        List<Map<String, Object>> optionList = new ArrayList<>();
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(Long.valueOf(userId), "mainPageCard");
        List<MessageMenuConfigObject> menuConfigObjects = MenuConfigUtil.getMenuConfig();
        // Only configs shown in the message centre are kept. Two shown configs with the same
        // number make toMap throw IllegalStateException.
        Map<String, MessageMenuConfigObject> menuConfigMap = menuConfigObjects.stream()
                // 设置出来的 且 消息中心展示的才会 显示
                .filter(item -> item.isMsgcentershow())
                .collect(Collectors.toMap(menuConfig -> menuConfig.getNumber(), Function.identity()));

        Map<String, Object> toHandle = new HashMap<>();
        toHandle.put("id", "toHandle");
        toHandle.put("name", ResManager.loadKDString("待办任务", "MessageCenterServiceImpl_2", "bos-wf-message"));
        toHandle.put("formId", "wf_msg_center");
        toHandle.put("count", getQuantitySummary(quantitySummaryInfos, "tohandle", null));
        toHandle.put("billFormId", "wf_task");
        optionList.add(toHandle);

        Map<String, Object> handled = new HashMap<>();
        handled.put("id", "handled");
        handled.put("name", ResManager.loadKDString("已办任务", "MessageCenterServiceImpl_3", "bos-wf-message"));
        handled.put("formId", "wf_msg_center");
        handled.put("count", getQuantitySummary(quantitySummaryInfos, "handled", null));
        handled.put("billFormId", "wf_hitaskinst");
        optionList.add(handled);

        Map<String, Object> toApply = new HashMap<>();
        // The new apply menu takes precedence over the old one. At most one apply card is added,
        // and none if neither is configured.
        if (menuConfigMap.containsKey(MessageMenuConfigEnum.TOAPPLYNEW.getNumber())) {
            toApply.put("id", MessageMenuConfigEnum.TOAPPLYNEW.getNumber());
            toApply.put("name", menuConfigMap.get(MessageMenuConfigEnum.TOAPPLYNEW.getNumber()).getName().toString());
            toApply.put("formId", "wf_msg_center");
            toApply.put("count", getQuantitySummary(quantitySummaryInfos, "toapplynew", null));
            toApply.put("billFormId", MessageMenuConfigEnum.TOAPPLYNEW.getBillId());
            optionList.add(toApply);
        } else if (menuConfigMap.containsKey(MessageMenuConfigEnum.TOAPPLY.getNumber())) {
            toApply.put("id", "toApply");
            toApply.put("name", ResManager.loadKDString("在办申请", "MessageCenterServiceImpl_4", "bos-wf-message"));
            toApply.put("formId", "wf_msg_center");
            toApply.put("count", getQuantitySummary(quantitySummaryInfos, "toapply", null));
            toApply.put("billFormId", "wf_execution_tc");
            optionList.add(toApply);
        }

        Map<String, Object> applyed = new HashMap<>();
        // The same precedence applies to the applied card: the new variant first, then the old
        // one, otherwise no card.
        if (menuConfigMap.containsKey(MessageMenuConfigEnum.APPLYEDNEW.getNumber())) {
            applyed.put("id", MessageMenuConfigEnum.APPLYEDNEW.getNumber());
            applyed.put("name", menuConfigMap.get(MessageMenuConfigEnum.APPLYEDNEW.getNumber()).getName().toString());
            applyed.put("formId", "wf_msg_center");
            applyed.put("count", getQuantitySummary(quantitySummaryInfos, "applyednew", null));
            applyed.put("billFormId", MessageMenuConfigEnum.APPLYEDNEW.getBillId());
            optionList.add(applyed);
        } else if (menuConfigMap.containsKey(MessageMenuConfigEnum.APPLYED.getNumber())) {
            applyed.put("id", "applyed");
            applyed.put("name", ResManager.loadKDString("已办申请", "MessageCenterServiceImpl_5", "bos-wf-message"));
            applyed.put("formId", "wf_msg_center");
            applyed.put("count", getQuantitySummary(quantitySummaryInfos, "applyed", null));
            applyed.put("billFormId", "wf_hiprocinst");
            optionList.add(applyed);
        }

        // Card order is fixed: to-handle, handled, apply, applied, one card per configured message
        // type, then unread.
        List<Map<String, Object>> msgOfType = getCardOption(quantitySummaryInfos, menuConfigMap);
        optionList.addAll(msgOfType);

        return optionList;
    }

    private List<Map<String, Object>> getCardOption(List<QuantitySummaryInfo> quantitySummaryInfos, Map<String, MessageMenuConfigObject> menuConfigMap) {
        List<Map<String, Object>> optionList = new ArrayList<>();
        DynamicObject[] msgTypes = getMsgType();
        if (msgTypes != null && msgTypes.length > 0) {
            for (DynamicObject msgType : msgTypes) {
                // A message type gets a card only if it is not a task type and its number is a
                // shown menu config.
                if (!"task".equals(msgType.get("category")) && menuConfigMap.containsKey(msgType.get("number"))) {
                    String lang = RequestContext.get().getLang().toString();//zh_CN zh_TW en
                    String msgTypeName = (String) msgType.getLocaleString("name").get(lang);
                    Map<String, Object> option = new HashMap<>();
                    option.put("id", msgType.getString("id"));
                    option.put("name", msgTypeName);
                    option.put("formId", "wf_msg_center");
                    int msgNodeCount = this.getQuantitySummary(quantitySummaryInfos, "msg", msgType.getString("number"));
                    option.put("count", msgNodeCount);
                    option.put("billFormId", "wf_msg_message");
                    optionList.add(option);
                }
            }
        }

        // Unread counts only "msg" summaries whose bill type is a shown config. For example,
        // msg/notice 3 and msg/alarm 2, both shown, give 5. Types not shown are excluded even if
        // they have counts.
        int unreadCount = quantitySummaryInfos.stream().mapToInt(item -> "msg".equals(item.getDataType()) && menuConfigMap.containsKey(item.getBillType()) ? item.getQuantitysum() : 0).sum();
        Map<String, Object> unread = new HashMap<>();
        unread.put("id", "unread");
        unread.put("name", ResManager.loadKDString("未读消息", "MessageCenterServiceImpl_6", "bos-wf-message"));
        unread.put("formId", "wf_msg_center");
        unread.put("count", unreadCount);
        unread.put("billFormId", "wf_msg_message");
        optionList.add(unread);
        return optionList;
    }

    public List<String> getMessageTemplateByFilters(String type, String channel, String scene, String entityNumber) {
        List<String> templateList = new ArrayList<>();
        List<ILocaleString> tpl = getMessageTemplateLocaleByFilters(type, channel, scene, entityNumber);
        if (tpl != null && tpl.size() > 0) {
            // Only the first matching template's locale value is returned. No match gives an empty
            // list, never null.
            templateList.add(tpl.get(0).getLocaleValue());
        }
        return templateList;
    }

    public List<ILocaleString> getMessageTemplateLocaleByFilters(String type, String channel, String scene, String entityNumber) {
        return MessageUtils.getMessageTemplateLocale(null, type, channel, scene, entityNumber);
    }

    public String getChannelsOfMsgType(String type) {
        // An unknown type gives an empty string. A known type without "channels" gives null.
        String channels = "";
        Map<String, Object> typeInfo = MessageUtils.getMessageTypeInfo(type);
        if (typeInfo != null && !typeInfo.isEmpty()) {
            channels = (String) typeInfo.get("channels");
        }
        return channels;
    }

    /**
     * 撤回消息：删除本地的消息及消息接收人数据
     */
    public Map<String, Object> retractMessage(Long messageId) {
        Map<String, Object> resultInfo = new HashMap<>();
        boolean retractOK = true;
        String msg = null;
        // A missing id fails without touching data, and "msg" is then null.
        if (StringUtils.isBlank(messageId)) {
            retractOK = false;
        } else {
            // 删除消息
            TXHandle tx = TX.requiresNew();
            try {
                List<Object> msgIds = new ArrayList<>();
                msgIds.add(messageId);
                this.deleteMessage(msgIds);

                MainEntityType metMessage = EntityMetadataCache.getDataEntityType("wf_msg_message");
                DeleteServiceHelper.delete(metMessage, new Object[]{messageId});

                // 删除消息接收人
                DeleteServiceHelper.delete("wf_msg_receiver", new QFilter[]{new QFilter("messageid", "=", messageId)});
            } catch (Exception e2) {
                tx.markRollback();
                msg = e2.getMessage();
                retractOK = false;
            } finally {
                tx.close();
            }
        }
        if (retractOK) {
            // Callers detect success only by the literal "msg" value "success".
            resultInfo.put("msg", "success");
        } else {
            resultInfo.put("msg", msg);
        }
        return resultInfo;
    }

    /**
     * 根据条件查询消息
     *
     * @param userId       用户id
     * @param entityNumber 实体标识
     * @param tags         标签集合，逗号分隔
     * @param msgType      消息类型
     * @param unread       是否查询未读消息，true:只查询未读 false:查询全部
     * @param top          查询条数
     * @return 消息列表
     */
    public List<Map<String, Object>> getMessageByFilter(String userId, String entityNumber, String tags, String msgType, boolean unread, int top) {
        Map<String, Object> filterParams = new HashMap<>();
        filterParams.put("entityNumber", entityNumber);
        filterParams.put("tags", tags);
        filterParams.put("msgType", msgType);
        filterParams.put("unread", unread);
        // top is used as the page size from the first row. Filters go to the paged overload under
        // the keys entityNumber, tags, msgType and unread.
        int start = 0;
        int limit = top;
        return getMessageByFilter(userId, start, limit, filterParams);
    }

}

package kd.bos.workflow.message.service.impl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.limiter.DuplicateLimiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.menuconfig.MenuConfigUtil;
import kd.bos.message.menuconfig.MessageMenuConfigEnum;
import kd.bos.message.menuconfig.MessageMenuConfigObject;
import kd.bos.message.utils.MessageConfigurationUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.message.service.MessageCenterService;

public class MessageCenterServiceImpl implements MessageCenterService {
    private static Log logger = LogFactory.getLog(MessageCenterServiceImpl.class);

    @Override
    public List<Map<String, Object>> getMsgCenterCardType(String userId) {
        List<Map<String, Object>> ret = new ArrayList<>(8);

        List<MessageMenuConfigObject> menuConfigObjects = MenuConfigUtil.getMenuConfig();
        // Collectors.toMap throws IllegalStateException if two shown menu configs share a number.
        Map<String, MessageMenuConfigObject> menuConfigMap = menuConfigObjects.stream().filter(item -> item.isMsgcentershow()).collect(Collectors.toMap(menuConfig -> menuConfig.getNumber(), Function.identity()));
        // 待处理
        if (menuConfigMap.containsKey(MessageMenuConfigEnum.TOHANDLE.getNumber())) {
            // Cards are added in a fixed order: to-handle, handled, the apply cards, unread, then
            // one card per message type.
            buildToHandleCard(ret, null, true);
        }
        // 已处理
        if (menuConfigMap.containsKey(MessageMenuConfigEnum.HANDLED.getNumber())) {
            buildHandledCard(ret, null, true);
        }
        if (menuConfigMap.containsKey(MessageMenuConfigEnum.TOAPPLY.getNumber())) {
            buildToApplyCard(ret, null, true, menuConfigMap.get(MessageMenuConfigEnum.TOAPPLY.getNumber()));
        }
        if (menuConfigMap.containsKey(MessageMenuConfigEnum.TOAPPLYNEW.getNumber())) {
            buildToApplyCard(ret, null, true, menuConfigMap.get(MessageMenuConfigEnum.TOAPPLYNEW.getNumber()));
        }
        if (menuConfigMap.containsKey(MessageMenuConfigEnum.APPLYED.getNumber())) {
            buildApplyedCard(ret, null, true, menuConfigMap.get(MessageMenuConfigEnum.APPLYED.getNumber()));
        }
        if (menuConfigMap.containsKey(MessageMenuConfigEnum.APPLYEDNEW.getNumber())) {
            buildApplyedCard(ret, null, true, menuConfigMap.get(MessageMenuConfigEnum.APPLYEDNEW.getNumber()));
        }
        // 未读消息
        buildUnReadCard(ret);
        // 消息
        DynamicObject[] msgTypeCollection = getMsgType();
        if (msgTypeCollection != null && msgTypeCollection.length > 0) {
            RequestContext.get().getLang().toString();
            for (DynamicObject dyn : msgTypeCollection) {
                // Task-category types and types without a shown menu config get no card.
                Map<String, Object> msgTypeMap = new HashMap<>(msgTypeCollection.length);
                // 消息类型没有任务类
                if ("task".equals(dyn.get("category"))) {
                    continue;
                }
                if (!menuConfigMap.containsKey(dyn.getString("number"))) {
                    continue;
                }
                String msgTypeName = WfUtils.getLocaleValue(dyn.getLocaleString("name"));
                msgTypeMap.put("id", dyn.getString("id"));
                msgTypeMap.put("name", msgTypeName);
                msgTypeMap.put("formId", "wf_msg_center");
                msgTypeMap.put("billFormId", "wf_msg_message");
                ret.add(msgTypeMap);
            }
        }
        return ret;
    }

    /**
     * 构建消息卡片
     */
    private List<Map<String, Object>> buildCardOfMsg(List<Map<String, Object>> optionList, List<QuantitySummaryInfo> quantitySummaryInfos, List<String> messageInfos, Map<String, MessageMenuConfigObject> menuConfigMap) {
        // An empty id list returns optionList unchanged, with no unread card.
        if (messageInfos.size() > 0) {
            DynamicObject[] msgTypes = getMsgType();
            if (msgTypes != null && msgTypes.length > 0) {
                // Cards follow the order of the requested ids, not the order of the msg_type rows.
                for (String msgTypeId : messageInfos) {
                    for (DynamicObject msgType : msgTypes) {
                        if ("task".equals(msgType.get("category"))) {
                            continue;
                        }
                        if (!menuConfigMap.containsKey(msgType.getString("number"))) {
                            continue;
                        }
                        if (msgTypeId.equals(msgType.getString("id"))) {
                            String lang = RequestContext.get().getLang().toString();
                            String msgTypeName = msgType.getLocaleString("name").get(lang);
                            Map<String, Object> option = new HashMap<>();
                            option.put("id", msgType.getString("id"));
                            option.put("name", msgTypeName);
                            option.put("formId", "wf_msg_center");
                            int msgNodeCount = getQuantitySummary(quantitySummaryInfos, "msg", msgType.getString("number"));
                            option.put("count", msgNodeCount);
                            option.put("billFormId", "wf_msg_message");
                            optionList.add(option);
                        }
                    }
                }
            }
            if (messageInfos.contains("unread")) {
                // The reassignment is local, so the caller's list is not filtered. Only bill types
                // that are non-empty, not "0" and shown in the menu count toward unread.
                quantitySummaryInfos = quantitySummaryInfos.stream().filter(r -> r.getBillType() != null).filter(r -> !r.getBillType().equals("")).filter(r -> !r.getBillType().equals("0")).filter(r -> menuConfigMap.containsKey(r.getBillType())).collect(Collectors.toList());
                // Only rows with data type "msg" add to the unread total.
                int unreadCount = quantitySummaryInfos.stream().mapToInt(item -> "msg".equals(item.getDataType()) ? item.getQuantitysum() : 0).sum();
                Map<String, Object> unread = new HashMap<>();
                unread.put("id", "unread");
                unread.put("name", ResManager.loadKDString("未读消息", "MessageCenterServiceImpl_6", "bos-wf-message", new Object[0]));
                unread.put("formId", "wf_msg_center");
                unread.put("count", unreadCount);
                unread.put("billFormId", "wf_msg_message");
                optionList.add(unread);
            }

        }
        return optionList;
    }

    /**
     * The short form repeats the description under "failMsgs" in data.
     */
    private Map<String, Object> wrapMessageResult(boolean success, String description) {
        Map<String, Object> data = new HashMap<>();
        data.put("failMsgs", description);
        return wrapMessageResult(success, description, data);
    }

    private Map<String, Object> wrapMessageResult(boolean success, String description, Map<String, Object> data) {
        Map<String, Object> sendMsgResult = new HashMap<>();
        sendMsgResult.put("success", success);
        sendMsgResult.put("description", description);
        sendMsgResult.put("data", data);
        return sendMsgResult;
    }

    /**
     * 去重
     */
    private List<MessageInfo> removeDuplicateMessage(List<MessageInfo> messageInfos) {
        try {
            String duplicateConfigs = MessageConfigurationUtil.getDuplicateConfigs();
            // The setting reads "enable-timeout-eigenvalues", for example "true-30-title,userIds".
            // Anything other than "true" in the first part, in any case, turns removal off. A null
            // setting throws here, and the catch below then returns the list unchanged.
            String[] configs = duplicateConfigs.split("-");

/** boolean              true：开启去重能力；false：不开启。 */
            boolean duplicateEnable = Boolean.parseBoolean(configs[0]);
            if (!duplicateEnable) {
                return messageInfos;
            }
            // Removal needs all three parts. With fewer, nothing is removed even when it is
            // enabled.
            if (configs.length < 3) {
                return messageInfos;
            }
/** duplicateTime        表示获取锁的超时时间，为0时取30。 */
            int timeout = Integer.parseInt(configs[1]);
            // Only exactly 0 becomes 30 seconds. Other values, including negative ones, pass to
            // the limiter as they are.
            if (timeout == 0L) {
                timeout = 30;
            }
/** eigenvaleus          去重特征值，逗号分隔 */
            String eigenvaleus = configs[2];

            // Each name must match a field declared on MessageInfo exactly, since the cache lookup
            // is case-sensitive. Unknown or blank names are skipped.
            String[] evs = eigenvaleus.split(",");
            Map<String, List<MessageInfo>> duplicateMessageInfos = new HashMap<>();
            Iterator<MessageInfo> iterator = messageInfos.iterator();
            while (iterator.hasNext()) {
                MessageInfo messageInfo = iterator.next();
                String uniqueId = getDuplicateUniqueId(messageInfo, evs);
                // A message with no key is always kept and takes no limiter slot.
                if (WfUtils.isEmpty(uniqueId)) {
                    continue;
                }
                // A false result means the same key was already acquired. The message is then
                // removed in place from the caller's list, so that list must be mutable, and the
                // returned list is the same instance.
                boolean isUnique = DuplicateLimiter.acquire("mcenter_sendMsg_duplicate", "allBiz", uniqueId, timeout);
                if (!isUnique) {
                    iterator.remove();
                    if (duplicateMessageInfos.containsKey(uniqueId)) {
                        duplicateMessageInfos.get(uniqueId).add(messageInfo);
                    } else {
                        List<MessageInfo> msgInfos = new ArrayList<>();
                        msgInfos.add(messageInfo);
                        duplicateMessageInfos.put(uniqueId, msgInfos);
                    }
                    logger.info("message duplicate.");
                }
            }
            // Log rows are written only after the whole loop. If an exception is caught, the list
            // is returned as pruned so far and no log rows are written.
            insertDuplicateLogs(duplicateMessageInfos);
        } catch (Exception e) {
            // Any failure keeps sending going rather than blocking it.
            printLog(String.format("removeDuplicateMessage function is error: %s", WfUtils.getExceptionStacktrace(e)));
        }
        return messageInfos;
    }

    /**
     * 记录去重日志
     */
    private void insertDuplicateLogs(Map<String, List<MessageInfo>> duplicateMessageInfos) {
        List<DynamicObject> msgDuplicatelogs = new ArrayList<>();
        Set<Map.Entry<String, List<MessageInfo>>> entries = duplicateMessageInfos.entrySet();
        for (Map.Entry<String, List<MessageInfo>> entry : entries) {
            String uniqueId = entry.getKey();
            List<MessageInfo> messageInfos = entry.getValue();
            messageInfos.stream().forEach(messageInfo -> {
                DynamicObject msgDuplicatelog = BusinessDataServiceHelper.newDynamicObject("msg_duplicatelog");
                List<Long> userIds = messageInfo.getUserIds();
                if (userIds == null) {
                    Map<String, Object> param = messageInfo.getParams();
                    // Without user ids, the receiver comes from the phone list. An email list
                    // overrides it when present.
                    List<String> receiver = (List<String>) param.get("phone");
                    if (param.get("email") != null) {
                        receiver = (List<String>) param.get("email");
                    }
                    if (receiver != null) {
                        msgDuplicatelog.set("receiver", String.join(",", receiver));
                    }
                } else {
                    List<String> receiverIds = userIds.stream().map(item -> String.valueOf(item)).collect(Collectors.toList());
                    msgDuplicatelog.set("receiver", String.join(",", receiverIds));
                }
                ILocaleString content;
                if (WfUtils.isNotEmpty(messageInfo.getContent())) {
                    content = new LocaleString(messageInfo.getContent());
                } else {
                    content = messageInfo.getMessageContent();
                }
                ILocaleString title;
                if (WfUtils.isNotEmpty(messageInfo.getTitle())) {
                    title = new LocaleString(messageInfo.getTitle());
                } else {
                    title = messageInfo.getMessageTitle();
                }
                // Title and content are cut to 400 and 500 characters before they are stored in
                // the log entity.
                msgDuplicatelog.set("title", WfUtils.subILocaleString(title, 400));
                msgDuplicatelog.set("content", WfUtils.subILocaleString(content, 500));
                msgDuplicatelog.set("tag", messageInfo.getMessageTag());
                msgDuplicatelog.set("sender", WfUtils.isNotEmpty(messageInfo.getSenderId()) ? String.valueOf(messageInfo.getSenderId()) : "");
                msgDuplicatelog.set("duplicateid", uniqueId);
                msgDuplicatelog.set("duplicatedate", WfUtils.now());
                msgDuplicatelogs.add(msgDuplicatelog);
            });
        }
        if (!msgDuplicatelogs.isEmpty()) {
            // The log rows are saved in their own transaction, so a failed save rolls back only
            // them and is logged, not rethrown.
            TXHandle tx = TX.requiresNew();
            try {
                SaveServiceHelper.save(msgDuplicatelogs.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                logger.warn(WfUtils.getExceptionStacktrace(e));
            } finally {
                tx.close();
            }
        }
    }

    /**
     * This cache is shared by all instances and filled once from MessageInfo's own declared
     * fields. Inherited fields are not included.
     */
    private static final Map<String, Field> messageInfoFields = new HashMap<>();
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * 初始化字段
     */
    private void initializeFieldCache() {
        try {
            lock.lock();
            // Checked again under the lock so that concurrent first callers fill the map only
            // once.
            if (!messageInfoFields.isEmpty()) {
                return;
            }
            Class<MessageInfo> messageInfoClzss = MessageInfo.class;
            Field[] declaredFields = messageInfoClzss.getDeclaredFields();
            for (Field field : declaredFields) {
                ReflectionUtils.makeAccessible(field);
                messageInfoFields.put(field.getName(), field);
            }
        } catch (Exception e) {
            printErrorLog("initializeFieldCache error:" + WfUtils.getExceptionStacktrace(e));
        } finally {
            lock.unlock();
        }
    }

    /**
     * 获取唯一特征值
     */
    private String getDuplicateUniqueId(MessageInfo messageInfo, String[] eigenvalues) {
        if (eigenvalues == null || eigenvalues.length == 0) {
            return null;
        }
        if (messageInfoFields.isEmpty()) {
            initializeFieldCache();
        }
        StringBuilder fieldValue = new StringBuilder();
        for (String eigenvalue : eigenvalues) {
            if (WfUtils.isEmpty(eigenvalue)) {
                continue;
            }
            Field targetField = messageInfoFields.get(eigenvalue);
            if (targetField == null) {
                continue;
            }
            try {
                Object value = targetField.get(messageInfo);
                // An empty plain title falls back to appending every localized value of
                // messageTitle. Content falls back the same way below.
                if ("title".equals(eigenvalue) && WfUtils.isEmpty((String) value)) {
                    ILocaleString messageTitle = messageInfo.getMessageTitle();
                    if (messageTitle != null) {
                        Collection<String> values = messageTitle.values();
                        for (String v : values) {
                            value = value + v;
                        }
                    }
                } else if ("content".equals(eigenvalue) && WfUtils.isEmpty((String) value)) {
                    ILocaleString messageContent = messageInfo.getMessageContent();
                    if (messageContent != null) {
                        Collection<String> values = messageContent.values();
                        for (String v : values) {
                            value = value + v;
                        }
                    }
                } else if ("messageTitle".equals(eigenvalue) && WfUtils.isEmpty((ILocaleString) value)) {
                    value = messageInfo.getTitle();
                } else if ("messageContent".equals(eigenvalue) && WfUtils.isEmpty((ILocaleString) value)) {
                    value = messageInfo.getContent();
                } else if ("userIds".equalsIgnoreCase(eigenvalue) && WfUtils.isNotNullObject(value)) {
                    List<Long> userIds = (List<Long>) value;
                    // The message's own userIds list is sorted in place, so [3,1] and [1,3] give
                    // the same key.
                    Collections.sort(userIds);
                    value = WfUtils.listToString(userIds, ",");
                } else if ("notifyType".equalsIgnoreCase(eigenvalue) && WfUtils.isNotNullObject(value)) {
                    String notifyType = (String) value;
                    String[] nts = notifyType.split(",");
                    // Channels are sorted so that "sms,email" and "email,sms" give the same key.
                    Arrays.sort(nts);
                    value = String.join(",", nts);
                }
                if (value != null) {
                    if (value instanceof ILocaleString) {
                        ILocaleString propertyValue = (ILocaleString) value;
                        Collection<String> values = propertyValue.values();
                        for (String v : values) {
                            value = value + v;
                        }
                    }
                    fieldValue.append(value);
                }
            } catch (IllegalAccessException e) {
                printErrorLog(String.format("getDuplicateUniqueId has error: %s", WfUtils.getExceptionStacktrace(e)));
            }
        }
        // If no configured field produced any text, null is returned and the message is not
        // deduplicated.
        if (WfUtils.isNotEmpty(fieldValue.toString())) {
            return String.valueOf(fieldValue.toString().hashCode());
        }
        return null;
    }

    /**
     * 是否需要限流
     */
    private boolean isNeedLimiter(List<MessageInfo> messageInfos) {
        boolean isLimited = false;
        try {
            String limiterConfigs = MessageConfigurationUtil.getLimiterConfigs();
            // The setting reads "enable-notifyTypes", for example "true-sms,email". It returns
            // true when any message would use one of the listed channels.
            String[] configs = limiterConfigs.split("-");
            // boolean是否开启限流
            boolean limiterEnable = Boolean.parseBoolean(configs[0]);
            if (!limiterEnable) {
                return isLimited;
            }
            if (configs.length < 2) {
                return isLimited;
            }
            // notifyType消息类型
            Set<String> targetNotifyTypes = MessageUtils.split(configs[1], ",");
            Set<String> messageNotifyTypes = new HashSet<>();
            Set<String> types = new HashSet<>();
            for (MessageInfo messageInfo : messageInfos) {
                String notifyType = messageInfo.getNotifyType();
                if (WfUtils.isNotEmpty(notifyType)) {
                    messageNotifyTypes.addAll(MessageUtils.split(notifyType, ","));
                    continue;
                }
                // Messages with no notifyType are judged by the channels of their message type,
                // looked up once per distinct type.
                types.add(messageInfo.getType());
            }
            // 消息类型处理
            if (!types.isEmpty()) {
                try {
                    // 通过type获取对应信息
                    for (String type : types) {
                        Map<String, Object> typsInfos = MessageUtils.getMessageTypeInfo(type);
                        messageNotifyTypes.addAll(MessageUtils.split((String) typsInfos.get("channels"), ","));
                    }
                } catch (Exception e) {
                    printErrorLog(String.format("isLimitedMessage-type: %s", MessageUtils.getExceptionStacktrace(e)));
                }
            }
            messageNotifyTypes.retainAll(targetNotifyTypes);
            if (!messageNotifyTypes.isEmpty()) {
                isLimited = true;
            }
        } catch (Exception e) {
            printErrorLog(String.format("isLimitedMessage has error: %s", WfUtils.getExceptionStacktrace(e)));
        }
        printLog(String.format("isLimitedMessage-isNeed[%s]", isLimited));
        return isLimited;
    }

    /**
     * 记录日志
     */
    private void printLog(String info) {
        // Informational traces use warn level.
        logger.warn(info);
    }

    /**
     * 记录错误日志
     */
    private void printErrorLog(String info) {
        logger.error(info);
    }

    /**
     * 查询消息类型
     */
    private DynamicObject[] getMsgType() {
        ORM orm = ORM.create();
        // All languages are loaded so that the localized name can be read in the request language.
        orm.hint().setLoadMultiLang(true);
        // No filter is given, so every message type is returned.
        DynamicObjectCollection dys = orm.query("msg_type", "id, number, name, category", null);
        DynamicObject[] msgTypes = dys.toArray(new DynamicObject[dys.size()]);
        return msgTypes;
    }
}

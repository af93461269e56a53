package kd.bos.workflow.message.service.impl;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.SendMessageContext;
import kd.bos.message.utils.MessageConfigurationUtil;
import kd.bos.message.utils.MsgCenterEventEnum;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.workflow.api.MessageRequestInfo;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.ITaskMsg;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.util.sysnotice.SystemNoticeCommonUtil;
import kd.bos.workflow.message.api.SmsUsingQuantities;
import kd.bos.workflow.message.service.MessageCenterService;
import kd.bos.workflow.message.service.util.MessageOperateUtils;
import kd.bos.workflow.message.service.util.MsgCenterAPIUtils;

public class MessageCenterServiceImpl implements MessageCenterService {
    private static Log logger = LogFactory.getLog(MessageCenterServiceImpl.class);

    public SmsUsingQuantities getSmsUsingQuantitySummary() {
        return MessageOperateUtils.getSmsUsingQuantitySummary();
    }

    public List<Map<String, Object>> getUnreadActivityMessageByAppNum(Long userId, String... apps) {
        List<Map<String, Object>> messageList = new ArrayList<>();
        Boolean repaireMsgReceiverComplete = MessageConfigurationUtil.isRepaireMsgReceiverComplete();
        String entityName = repaireMsgReceiverComplete ? "wf_msg_receiver" : "wf_msg_message";
        String titleSQL = WfMultiLangUtils.getGeneralLangSQL(entityName, "a", "b", "ftitle", "title", "title");
        String contentSQL =
            WfMultiLangUtils.getGeneralLangSQL(entityName, "a", "b", "fcontent_summary", "content_summary", "content_summary");
        StringBuilder sql = new StringBuilder("select ");
        Object[] params;
        if (repaireMsgReceiverComplete) {
            Date endDate = new Date();
            Integer queryDays = getConfigCenterProperty(5, "message", "msg.notice.queryDays");
            Date startDate = new Date(System.currentTimeMillis() - queryDays * 24 * 3600 * 1000L);
            StringBuilder sql1 = new StringBuilder("select fid from t_wf_msgreceiver where freceiverid = ? ");
            sql1.append(" and fcreatedate >= ? and fcreatedate <= ? ");
            sql1.append(" and ftype = 1223746113903789056 and fpopup = '1';");
            Object[] params1 = new Object[] {userId, startDate, endDate};
            List<Long> msgReceiverIds = new ArrayList(5);

            try (
                    DataSet dataSet1 = DB.queryDataSet(this.createAlgoKey(), DBRoute.workflow, sql1.toString(), params1);){
                Iterator iterator = dataSet1.iterator();

                while (iterator.hasNext()) {
                    Row row = (Row)iterator.next();
                    msgReceiverIds.add(row.getLong("fid"));
                }
            }

            if (msgReceiverIds.isEmpty()) {
                return messageList;
            }

            sql.append("a.fmessageid id, a.ftype type, a.fcreatedate createdate, a.fconfig config, ");
            sql.append(contentSQL).append(", ").append(titleSQL).append(" ");
            sql.append("from t_wf_msgreceiver a inner join t_wf_msgreceiver_l b ");
            sql.append("on a.fid = b.fid and b.flocaleid = '").append(RequestContext.get().getLang()).append("' ");
            sql.append("where a.fid in (");
            for (int i = 0; i < msgReceiverIds.size(); i++) {
                if (i == msgReceiverIds.size() - 1) {
                    sql.append("?) order by a.fid;");
                } else {
                    sql.append("?,");
                }
            }
            params = msgReceiverIds.toArray();
        } else {
            sql.append("a.fid id, a.ftype type, a.fcreatedate createdate, a.fconfig config, ");
            sql.append(contentSQL).append(", ").append(titleSQL).append(" ");
            sql.append(
                "from t_wf_msgreceiver c inner join t_wf_message a on c.fmessageid = a.fid and c.freceiverid = ? and c.fpopup = '1' ");
            sql.append("inner join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ? ");
            sql.append("where c.freceiverid = ? and c.fpopup = '1' and a.ftype = 1223746113903789056 order by a.fid;");
            params = new Object[] {userId, RequestContext.get().getLang(), userId,};
        }

        Set<String> appSet = new HashSet(Arrays.asList(apps));

        try (DataSet dataSet = DB.queryDataSet(this.createAlgoKey(), DBRoute.workflow, sql.toString(), params);) {
            for (Iterator<Row> rows = dataSet.iterator(); rows.hasNext(); ) {

                Row row = rows.next();
                Map<String, Object> message = new HashMap();
                message.put("id", row.getLong("id"));
                message.put("title", row.getString("title"));
                message.put("content", row.getString("content_summary"));
                message.put("msgType", "activity");
                String config = row.getString("config");
                long timeOut = SystemNoticeCommonUtil.TIMEOUT;
                if (StringUtils.isNotBlank(config)) {
                    Map<String, Object> c = SerializationUtils.fromJsonString(config, Map.class);
                    if (!c.isEmpty() && StringUtils.isNotBlank(c.get("systemNotice"))) {
                        Map<String, Object> systemNotice = (Map)c.get("systemNotice");
                        // skip notices whose target apps do not match any requested app
                        if (appSet != null && StringUtils.isNotBlank(systemNotice.get("appNum"))) {
                            String appNums = (String)systemNotice.get("appNum");
                            String[] targetApps = appNums.split(",");
                            Set<String> targetAppSet = new HashSet(Arrays.asList(targetApps));
                            targetAppSet.retainAll(appSet);
                            if (targetAppSet.isEmpty()) {
                                continue;
                            }
                        }

                        Object st = systemNotice.get("showType");
                        Optional.ofNullable(st).ifPresent((y) -> {
                            String showType = st instanceof String ? (String)st : String.valueOf(st);
                            message.put("showType", showType);
                        });
                        Object to = systemNotice.get("timeOut");
                        if (to instanceof String) {
                            timeOut = Long.parseLong((String)to);
                        } else if (to instanceof Integer) {
                            timeOut = (long)((Integer)to).intValue();
                        } else if (to instanceof Long) {
                            timeOut = (Long)to;
                        }

                        message.put("timeOut", timeOut);
                        Optional.ofNullable(systemNotice.get("url")).ifPresent((z) -> {
                            message.put("url", (String)systemNotice.get("url"));
                        });
                        Object durationValue = systemNotice.get("duration");
                        if (StringUtils.isNotBlank(durationValue)) {
                            int duration = 0;
                            if (durationValue instanceof String) {
                                duration = Integer.parseInt((String)durationValue);
                            } else if (durationValue instanceof Integer) {
                                duration = (Integer)durationValue;
                            }

                            message.put("duration", duration);
                        }
                    }
                }

                Date createDate = (Date)row.get("createdate");
                Long createTime = createDate.getTime();
                Long currentTime = System.currentTimeMillis();
                if (currentTime <= createTime + timeOut) {
                    messageList.add(message);
                }
            }
        } catch (Exception e) {
            logger.debug("getUnreadActivityMessageByAppNum--queryDBHasException:" + e.getMessage());
        }

        return messageList;
    }

    public void updateToDoMsgContent(MessageServiceConfig config, ITaskMsg taskMsg) {
        MessageServiceUtil.updateToDoMsgContent(config, taskMsg);
    }

    public void updateToDoMsgContent(MessageServiceConfig config, MessageInfo messageInfo) {
        MessageServiceUtil.updateToDoMsgContent(config, messageInfo);
    }

    public List<Map<String, Object>> getMessageData(MessageRequestInfo messageRequestInfo) {
        int start = messageRequestInfo.getStart();
        int limit = messageRequestInfo.getLimit();
        String entityNumber = messageRequestInfo.getEntityNumber() == null ? "" : messageRequestInfo.getEntityNumber();
        Long userId = messageRequestInfo.getUserId();
        String title = messageRequestInfo.getTitle() == null ? "" : messageRequestInfo.getTitle();
        String tag = messageRequestInfo.getTag() == null ? "" : messageRequestInfo.getTag();
        String msgType = messageRequestInfo.getMsgType() == null ? "" : messageRequestInfo.getMsgType();
        Boolean unread = messageRequestInfo.getUnread() == null ? Boolean.TRUE : messageRequestInfo.getUnread();
        String linkMsgType = messageRequestInfo.getLinkMsgType() == null ? "" : messageRequestInfo.getLinkMsgType();
        String userIdStr = WfUtils.isEmpty(userId) ? RequestContext.get().getUserId() : String.valueOf(userId);
        Map<String, Object> filterPrarms = new HashMap(8);
        if (WfUtils.isNotEmpty(msgType)) {
            boolean isMsgTypeExist = Boolean.FALSE;
            DynamicObjectCollection msgTypes = QueryServiceHelper.query("msg_type", "id, number", null);
            if (msgTypes != null && msgTypes.size() > 0) {
                Iterator iterator = msgTypes.iterator();

                while (iterator.hasNext()) {
                    DynamicObject typeObject = (DynamicObject)iterator.next();
                    if (typeObject.getString("number").equals(msgType)) {
                        isMsgTypeExist = Boolean.TRUE;
                        break;
                    }
                }
            }

            if (!isMsgTypeExist) {
                logger.debug("the params is error");
            }
        }

        filterPrarms.put("entitynumber", entityNumber);
        filterPrarms.put("entityNumber", entityNumber);
        filterPrarms.put("tags", tag);
        filterPrarms.put("msgType", msgType);
        filterPrarms.put("title", title);
        filterPrarms.put("linkMsgType", linkMsgType);
        filterPrarms.put("unread", unread);
        if (ModelType.NoCodeFlow.name().equalsIgnoreCase(messageRequestInfo.getSource())) {
            filterPrarms.put("source", messageRequestInfo.getSource());
        }

        return this.getMessageByFilter(userIdStr, start, limit, filterPrarms);
    }

    private void updateMessageRedStatusEvent(List<Object> msgIds, String state, Object userId) throws Exception {
        Map<String, Object> paramMap = new HashMap(2);
        paramMap.put("msgIds", msgIds);
        paramMap.put("userId", userId);
        paramMap.put("state", state);
        String paramJson = SerializationUtils.toJsonString(paramMap);

        try {
            EventServiceHelper.triggerEventSubscribe(MsgCenterEventEnum.UPDATE_MSG_RED_STATUS_EVT.getCode(), paramJson);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    private void deleteMessageEvent(List<Object> msgIds, Long userId) throws Exception {
        Map<String, Object> paramMap = new HashMap(1);
        paramMap.put("msgIds", msgIds);
        paramMap.put("userId", userId);
        String paramJson = SerializationUtils.toJsonString(paramMap);

        try {
            EventServiceHelper.triggerEventSubscribe(MsgCenterEventEnum.DELETE_MSG_EVT.getCode(), paramJson);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    @Override
    public Map<String, Object> getMessageById(List<Long> messageIds) {
        Map<String, Object> ret = new HashMap(1);
        if (messageIds != null && !messageIds.isEmpty()) {
            Map<String, List<Long>> temp = MsgCenterAPIUtils.checkAndFilterMessageIds(messageIds);
            List<Long> errorIds = temp.get("errorIds");
            List<Long> rightIds = temp.get("rightIds");
            if (errorIds.size() == messageIds.size()) {
                ret.put(ResManager.loadKDString("参数错误，请检查。", "MessageCenterErrorCode_24", "bos-wf-message", new Object[0]), null);
                return ret;
            }

            List<MessageInfo> messageInfos = new ArrayList();
            DataSet dataSet = null;

            try {
                QFilter[] filters = null;
                if (rightIds.size() == 1) {
                    filters = new QFilter[] {new QFilter("id", "=", rightIds.get(0))};
                } else {
                    filters = new QFilter[] {new QFilter("id", "in", rightIds)};
                }

                String selectFields =
                    "id,title,content,sender,sendername,channels,config,type,contenturl,mobcontenturl,entitynumber,operation,bizdataid,tag,source,tplscene,toall,createdate";
                DynamicObject[] messages = BusinessDataServiceHelper.load("wf_msg_message", selectFields, filters);
                if (messages != null && messages.length > 0) {
                    for (DynamicObject message : messages) {
                        messageInfos.add(MessageOperateUtils.db2MessageInfoConverter(message));
                    }

                    if (!messageInfos.isEmpty()) {
                        Map<Long, List<Long>> mssageReceiverImapping = new HashMap();
                        if (rightIds.size() == 1) {
                            filters = new QFilter[] {new QFilter("messageid", "=", rightIds.get(0))};
                        } else {
                            filters = new QFilter[] {new QFilter("messageid", "in", rightIds)};
                        }

                        dataSet = QueryServiceHelper.queryDataSet(this.createAlgoKey(), "wf_msg_receiver", "messageid,receiverid", filters,
                            null);

                        // group receiver ids by message id
                        Iterator<Row> iter = dataSet.iterator();
                        while (iter.hasNext()) {
                            Row row = iter.next();
                            Long messageId = row.getLong("messageid");
                            if (mssageReceiverImapping.containsKey(messageId)) {
                                mssageReceiverImapping.get(messageId).add(row.getLong("receiverid"));
                            } else {
                                List<Long> userIds = new ArrayList();
                                userIds.add(row.getLong("receiverid"));
                                mssageReceiverImapping.put(messageId, userIds);
                            }
                        }

                        for (MessageInfo messageInfo : messageInfos) {
                            List<Long> userIds = mssageReceiverImapping.get(messageInfo.getId());
                            if (userIds != null && !userIds.isEmpty()) {
                                messageInfo.setUserIds(userIds);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.debug(String.format("getMessageById is error and message: %s", WfUtils.getExceptionStacktrace(e)));
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }

            }

            ret.put("messageInfos", messageInfos);
            return ret;
        } else {
            ret.put(ResManager.loadKDString("参数错误，请检查。", "MessageCenterErrorCode_24", "bos-wf-message", new Object[0]), null);
            return ret;
        }
    }

    public void updateWxqyPublicAuthorizeData(String config) {
        if (!WfUtils.isEmpty(config)) {
            try {
                JSONObject data = JSONObject.parseObject(config);
                if (data.containsKey("eid") && data.containsKey("accountId") && data.containsKey("secret")) {
                    DynamicObject channle =
                        BusinessDataServiceHelper.loadSingle("msg_channel", "id, mobileappconfig, agentid", new QFilter[] {new QFilter("number", "=", "kingdee_sky")});
                    if (channle != null) {
                        String mobileAppConfig = channle.getString("mobileappconfig");
                        if (WfUtils.isEmpty(mobileAppConfig)) {
                            channle.set("mobileappconfig", config);
                            channle.set("agentid", "YOUR_AGENT_ID");
                            SaveServiceHelper.save(new DynamicObject[] {channle});
                        } else {
                            // only overwrite the stored config when it belongs to the same enterprise
                            JSONObject channelMobConfig = JSONObject.parseObject(mobileAppConfig);
                            String eid = channelMobConfig.getString("eid");
                            if (eid.equalsIgnoreCase(data.getString("eid"))) {
                                channle.set("mobileappconfig", config);
                                SaveServiceHelper.save(new DynamicObject[] {channle});
                            }
                        }
                    }
                }
            } catch (Exception e) {
                this.printLog(String.format("updateWxqyPublicAuthorizeData error[%s]", WfUtils.getExceptionStacktrace(e)));
            }

        }
    }

    public Long getNoCodeFlowMessageCount(String userId, String readState) {
        Long count = 0L;
        String sql =
            "select count(1) count from t_wf_msgreceiver a where a.fsource ='NoCodeFlow' and a.freceiverid = ? " + (WfUtils.isEmpty(readState) ? ";" : " and a.freadstate = ? ;");
        List<Object> params = new ArrayList();
        params.add(Long.valueOf(userId));
        if (WfUtils.isNotEmpty(readState)) {
            params.add(readState);
        }

        try (
                DataSet ds = DB.queryDataSet("wf_msgreceiver_queryCount", DBRoute.workflow, sql, params.toArray());){
            Iterator iterator = ds.iterator();

            if (iterator.hasNext()) {
                Row row = (Row)iterator.next();
                count = row.getLong("count");
            }
        }

        return count;
    }

    public Map<String, Object> getEnableChannel() {
        Map<String, Object> channels = new HashMap(10);
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection objects = orm.query("msg_channel", "id,number,name", new QFilter[] {new QFilter("enable", "=", '1')});
        if (objects != null && objects.size() > 0) {
            for (DynamicObject obj : objects) {
                channels.put(obj.getString("number"), obj.get("name"));
            }
        }

        return channels;
    }

    private Map<String, Object> checkMessageInfoOldVersion(MessageInfo messageInfo, SendMessageContext messageContext) {
        this.wrapMessageInfo(messageInfo, messageContext);
        Map<String, Object> checkResult = this.checkMessageInfo(messageInfo, false);
        if (!(Boolean)checkResult.get("result")) {
            logger.debug(String.format("sendMessageApi-checkNotOK, description:%s message:%s", checkResult.get("description"), messageInfo));
            return checkResult;
        } else {
            this.wrapSmsLicense(messageInfo);
            return null;
        }
    }
}

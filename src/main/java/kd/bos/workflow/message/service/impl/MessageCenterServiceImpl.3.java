package kd.bos.workflow.message.service.impl;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.message.utils.personalSetting.MessagePersonalSettingUtils;
import kd.bos.message.utils.personalSetting.PersonalSettingInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.engine.msg.util.sysnotice.SystemNoticeCommonUtil;
import kd.bos.workflow.message.service.MessageCenterService;
import kd.bos.workflow.message.service.datequery.api.GetMessageDataListForApiCmd;

@SuppressWarnings("unchecked")
public class MessageCenterServiceImpl implements MessageCenterService {

	private static Log logger = LogFactory.getLog(MessageCenterServiceImpl.class);

	@Override
	public List<Map<String, Object>> getMessageByFilter(String userId, int start, int limit, Map<String, Object> filterParams) {

		// The command path is used only when the new SQL is enabled and receiver data is complete.
		// Otherwise the hand-built query below runs.
		if (!WfConfigurationUtil.isNotQueryByNewSql() && WfConfigurationUtil.isRepaireMsgReceiverComplete()){
			// Values are passed as strings, so a null value becomes the text "null".
			Map<String, String> filterMap = new HashMap<>(filterParams.size());
			for (Map.Entry<String, Object> entry : filterParams.entrySet()){
				filterMap.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
			ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(Long.valueOf(userId), start, limit, "", "")
					.setSqlFilterMap(filterMap);
			return new GetMessageDataListForApiCmd(processDataEntityQueryParams).execute(Context.getCommandContext());
		}else {
			List<Map<String, Object>> msgData = new ArrayList<>();
			DynamicObjectCollection msgObjectCollection = getMessageDataForApi(userId, start, limit, filterParams);
			if (null != msgObjectCollection && msgObjectCollection.size() > 0) {
				for (DynamicObject msgObject : msgObjectCollection) {
					Map<String, Object> msg = new HashMap<String, Object>();
					msg.put("id", msgObject.get("id"));
					msg.put("type", msgObject.get("type"));
					msg.put("createdate", msgObject.get("createdate"));
					msg.put("sender", msgObject.get("sender"));
					msg.put("contenturl", msgObject.get("contenturl"));
					msg.put("mobcontenturl", msgObject.get("mobcontenturl"));
					msg.put("entitynumber", msgObject.get("entitynumber"));
					msg.put("bizdataid", msgObject.get("bizdataid"));
					msg.put("readstate", msgObject.get("readstate"));
					msg.put("title", msgObject.get("title"));
					msg.put("content", msgObject.get("content"));
					msg.put("tag", msgObject.get("tag"));
					msg.put("sendername", msgObject.get("sendername"));
					msgData.add(msg);
				}
			}
			return msgData;
		}
	}

	private DynamicObjectCollection getMessageDataForApi(String userId, int start, int limit,
			Map<String, Object> filterParams) {
		// The order of appends must match the order of "?" in the SQL: receiver id in the join,
		// then locale, then receiver id in the where, then each optional filter in the order it is
		// appended.
		List<Object> paramList = new ArrayList<Object>();
		paramList.add(Long.valueOf(userId));
		paramList.add(RequestContext.get().getLang().toString());
		paramList.add(Long.valueOf(userId));
		// "unread" must be present as a Boolean, because a missing key fails on unboxing. The
		// other filters may be absent or blank and are then skipped.
		boolean unread = (Boolean) filterParams.get("unread");
		String entityNumber = (String) filterParams.get("entityNumber");
		String tags = (String) filterParams.get("tags");
		String source = (String) filterParams.get("source");
		String title = (String) filterParams.get("title");
		String msgType = (String) filterParams.get("msgType");
		String linkMsgType = (String) filterParams.get("linkMsgType");
		String typeId = null;
		if (StringUtils.isNotBlank(msgType)) {
			try {
				// If no type has this number, queryOne yields nothing and the lookup throws. This
				// returns null, so getMessageByFilter answers with an empty list instead of
				// ignoring the type filter.
				DynamicObject typeObject = QueryServiceHelper.queryOne("msg_type", "id",
						new QFilter[] { new QFilter("number", "=", msgType) });
				typeId = typeObject.getString("id");
			} catch (Exception e) {
				printLog("getMessageDataForApi msgType is not exists,msgType is:" + msgType);
				return null;
			}
		}

		String titleSQL = WfMultiLangUtils.getGeneralLangSQL("wf_msg_message", "a", "b", "ftitle", "title", "title");
		String tagSQL = WfMultiLangUtils.getGeneralLangSQL("wf_msg_message", "a", "b", "ftag", "tag", "tag");
		String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_msg_message", "a", "b", "fsendername",
				"sendername", "sendername");

		StringBuilder sql = new StringBuilder();
		// With a limit, the database returns only the first start + limit rows and the paging call
		// below drops the first start rows. For example, start 20 and limit 10 gives "top 30" and
		// rows 20 to 29. A limit of 0 means no cap, and the whole result is returned.
		sql.append("select ").append(limit == 0 ? "" : "top " + (start + limit));
		sql.append(
				" a.fid id, a.ftype type, a.fcreatedate createdate, a.fsender sender, a.fcontenturl contenturl, a.fmobcontenturl mobcontenturl, a.fentitynumber entitynumber, a.fbizdataid bizdataid, c.freadstate readstate, b.fcontent content, ");
		sql.append(titleSQL).append(", ").append(tagSQL).append(", ").append(senderNameSQL);
		sql.append(" from t_wf_msgreceiver c inner join t_wf_message a on c.fmessageid = a.fid and c.freceiverid = ?");
		if (unread) {
			sql.append(" and c.freadstate = 'unread'");
		}
		sql.append(" inner join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ? ");
		sql.append(" where c.freceiverid = ? ");
		if (unread) {
			sql.append(" and c.freadstate = 'unread'");
		}
		if (StringUtils.isNotBlank(entityNumber)) {
			sql.append(" and a.fentitynumber like ? ");
			paramList.add(entityNumber + "%");
		}
		if (StringUtils.isNotBlank(tags)) {
			sql.append(" and b.ftag like ? ");
			paramList.add(tags + "%");
		}
		if (WfUtils.isNotEmpty(source)) {
			sql.append(" and a.fsource = ? ");
			paramList.add(source);
		}
		if (StringUtils.isNotBlank(title)) {
			sql.append(" and b.ftitle like ? ");
			paramList.add(title + "%");
		}
		if (StringUtils.isNotBlank(typeId)) {
			sql.append(" and a.ftype = ?");
			paramList.add(Long.valueOf(typeId));
		}
		if ("text".equalsIgnoreCase(linkMsgType)) {
			// Treats null, empty and single-space URLs as text messages. The "link" branch is the
			// exact complement.
			sql.append(" and (a.fcontenturl is null or a.fcontenturl = '' or a.fcontenturl = ' ') ");
		} else if ("link".equalsIgnoreCase(linkMsgType)) {
			sql.append(" and (a.fcontenturl is not null and a.fcontenturl != '' and a.fcontenturl != ' ') ");
		}

		sql.append(" order by a.fcreatedate desc; ");

		Object[] params = paramList.toArray();

		DataSet ds = DB.queryDataSet("MessageCenter.wf_message.queryGridData", DBRoute.workflow, sql.toString(),
				params);

		DynamicObjectCollection col = null;
		try {
			// The data set is converted before the finally block closes it, so the rows must be
			// read here.
			if (limit == 0) {
				col = ORM.create().toPlainDynamicObjectCollection(ds);
			} else {
				col = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
			}
		} finally {
			ds.close();
		}
		return col;
	}

	public List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer top) {
		return MessagePersonalSettingUtils.getToHandleTaskUnreadMessageData(userId, top,
				PersonalSettingInfo.SourceTypeEnum.TASK);
	}

	protected String createAlgoKey() {
		// Index 0 is getStackTrace and index 1 is this method, so index 2 names the caller. The
		// key only names the querying method if that method calls this one directly.
		String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
		return new StringBuffer().append("bos.wf.").append(this.getClass().getName()).append(".").append(methodName)
				.toString();
	}

	@Override
	public Long getTaskCountByType(String userId, String dataType) {
		final MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
		List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(Long.parseLong(userId), dataType);
		int count = getQuantitySummary(quantitySummaryInfos, dataType, null);
		// Widens the int count to the Long return type.
		return count + 0L;
	}

	public void updateBadgeCount(List<Long> userIds) {
		// The set removes duplicate user ids before badges are updated.
		final Set<Long> userSets = new HashSet<>(userIds);
		MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
		service.updateUserAvatarBadge(userSets);
	}

	public void resendMessageByIds(List<Long> channelMsgIds) {
		FailMessageUtil.batchResendFailMessage(channelMsgIds, null);
	}

	public void resendMessageByMsgInfos(List<MessageInfo> messageInfos) {
		FailMessageUtil.batchResendFailMessage(null, messageInfos);
	}

	public Map<String, Object> updateChannelData(Map<String, Object> channelParam) {
		return MessageUtils.updateChannelData(channelParam);
	}

	public Map<String, Object> getMessageReadState(Long msgId) {

		Map<String, Object> messageReadData = new HashMap<String, Object>();

		// 查询该消息的接收者及阅读状态
		StringBuilder sql = new StringBuilder();
		// Once receiver data is complete, the receiver table carries FTOALL itself, and fmessageid
		// is aliased to FID so the row reading below is the same for both queries.
		if (WfConfigurationUtil.isRepaireMsgReceiverComplete()){
			sql.append("SELECT ");
			sql.append("b.fmessageid FID, b.FTOALL, b.FREADSTATE, b.FRECEIVERID, b.FREADTIME ");
			sql.append("FROM t_wf_msgreceiver b ");
			sql.append("WHERE b.fmessageid=?");
		}else {
			sql.append("SELECT ");
			sql.append("a.FID, a.FTOALL, b.FREADSTATE, b.FRECEIVERID, b.FREADTIME ");
			sql.append("FROM t_wf_message a LEFT JOIN t_wf_msgreceiver b ON a.FID=b.FMESSAGEID ");
			sql.append("WHERE a.FID=?");
		}

		Object[] params = new Object[] { msgId };
		DataSet dataSet = null;
		try {
			List<Long> readReceiverIds = new ArrayList<Long>();
			List<Long> unreadReceiverIds = new ArrayList<Long>();

			dataSet = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), params);
			if (dataSet != null) {
				Iterator<Row> rows = dataSet.iterator();
				while (rows.hasNext()) {
					Row row = rows.next();
					messageReadData.put("toAll", row.getBoolean("FTOALL"));
					String readState = row.getString("FREADSTATE");
					// Rows with any other read state, including the null state a left join can
					// produce, are put in neither list.
					if ("read".equalsIgnoreCase(readState)) {
						readReceiverIds.add(row.getLong("FRECEIVERID"));
					} else if ("unread".equalsIgnoreCase(readState)) {
						unreadReceiverIds.add(row.getLong("FRECEIVERID"));
					}
				}
				// "toAll" holds the value from the last row read. With no rows it was never put,
				// so unboxing throws and the catch below returns the map without "messageId".
				if ((Boolean) messageReadData.get("toAll")) {
					messageReadData.put("read", readReceiverIds);
				} else {
					messageReadData.put("read", readReceiverIds);
					messageReadData.put("unread", unreadReceiverIds);
				}
				messageReadData.put("messageId", msgId);
			}
		} catch (Exception e) {
			logger.debug("getMessageReadState--queryDBHasException:" + e.getMessage());
			return messageReadData;
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return messageReadData;
	}

	/**
	 * 在有效期内向指定用户发送系统通知
	 */
	private void sendNoticeMessageByLoginUserMainLogic(Map.Entry<Long, DynamicObject> entry, Long userId) {
		// Sends one system notice to this user only (toAll false). Values missing from the
		// "systemNotice" config keep the defaults set here.
		DynamicObject msgData = entry.getValue();
		Long type = msgData.getLong("type");
		Map<String, Object> param = new HashMap<>();
		String config = msgData.getString("config");
		int showType = 1;
		long timeOut = SystemNoticeCommonUtil.TIMEOUT;
		String url = "";
		int duration = 0;
		String clickClassName = "";
		String noticeType = "";
		if (StringUtils.isNotBlank(config)) {
			// showType and timeOut accept a numeric string or a number. duration must already be
			// an Integer in the JSON, or the cast throws.
			Map<String, Object> c = (Map<String, Object>) SerializationUtils.fromJsonString(config, Map.class);
			if (!c.isEmpty() && StringUtils.isNotBlank(c.get("systemNotice"))) {
				Map<String, Object> systemNotice = (Map<String, Object>) c.get("systemNotice");
				Object st = systemNotice.get("showType");
				if (st instanceof String) {
					showType = Integer.parseInt((String) st);
				} else if (st instanceof Integer) {
					showType = (int) st;
				}
				Object to = systemNotice.get("timeOut");
				if (to instanceof String) {
					timeOut = Long.parseLong((String) to);
				} else if (to instanceof Integer) {
					timeOut = (int) to + 0L;
				} else if (to instanceof Long) {
					timeOut = (Long) to;
				}
				if (StringUtils.isNotBlank(systemNotice.get("url"))) {
					url = (String) systemNotice.get("url");
				}
				if (StringUtils.isNotBlank(systemNotice.get("duration"))) {
					duration = (int) systemNotice.get("duration");
				}
				if (StringUtils.isNotBlank(systemNotice.get("clickClassName"))) {
					clickClassName = (String) systemNotice.get("clickClassName");
				}
				if (StringUtils.isNotBlank(systemNotice.get("noticeType"))) {
					noticeType = (String) systemNotice.get("noticeType");
				}
			}
		}
		Date createDate = (Date) msgData.get("createdate");
		Long createTime = createDate.getTime();
		Long currentTime = System.currentTimeMillis();
		// createdate must be set. The creation time is in milliseconds, so timeOut is taken as
		// milliseconds. The notice is sent only while now is at most creation time plus timeOut.
		if (currentTime <= (createTime + timeOut)) {
			param.put("showType", showType);
			param.put("timeOut", timeOut);
			ILocaleString title = msgData.getLocaleString("title");
			ILocaleString content = msgData.getLocaleString("content");
			param.put("content", WfUtils.isEmpty(content) ? "" : content.toString());
			param.put("title", WfUtils.isEmpty(title) ? "" : title.toString());
			param.put("messageTitle", title);
			param.put("messageContent", content);
			param.put("accountId", RequestContext.get().getAccountId());
			List<Long> userIds = new ArrayList<>();
			userIds.add(userId);
			param.put("userId", userIds);
			param.put("toAll", false);
			param.put("msgId", msgData.getLong("id"));
			param.put("url", url);
			param.put("duration", duration);
			param.put("clickClassName", clickClassName);
			// An explicit noticeType wins. Otherwise the two type ids, the same ones the receiver
			// query filters on, select "activity" or "notice". Any other type sends no msgType.
			if (WfUtils.isNotEmpty(noticeType)) {
				param.put("msgType", noticeType);
			} else if (type.equals(1223746113903789056L)) {
				param.put("msgType", "activity");
			} else if (type.equals(1005601617044585472L)) {
				param.put("msgType", "notice");
			}
			SystemNoticeCommonUtil.sendSystemNoticeMessage(param);
		}
	}

	/**
	 * 分析消息接收者数据
	 */
	private void analyseMsgReceiverData(Map<String, Object> map, Map<Long, DynamicObject> msgMap, Long userId) {

		// 系统当前时间
		Date endDate = new Date();
		Integer queryDays = getConfigCenterProperty(5, "message", "msg.notice.queryDays");
		// The 1000L makes the product long. With the default of 5 days the window is 5 * 24 * 3600
		// * 1000 = 432,000,000 ms back from now.
		Date startDate = new Date(System.currentTimeMillis() - queryDays.intValue() * 24 * 3600 * 1000L);

		StringBuilder sql = new StringBuilder("select ");
		sql.append("c.fid receiverPkId, c.fmessageid id, c.ftype type, c.ftoall toall, c.fcreatedate createdate, c.ftitle title ");
		sql.append("from t_wf_msgreceiver c ");
		sql.append("where c.freceiverid = ? and c.fpopup = '1' ");
		sql.append("and c.fcreatedate >= ? and c.fcreatedate <= ? ");
		sql.append("and c.ftype in (1005601617044585472, 1223746113903789056) order by c.fcreatedate;");//查询出来公告跟活动


		DataSet dataSet = null;
		try {
			// 查询消息数据
			Object[] params = { userId, startDate, endDate };
			dataSet = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), params);
			if (dataSet != null) {
				Iterator<Row> iterator = dataSet.iterator();
				DynamicObject msgObj;
				Row msgData;
				List<Long> receiverIds = new ArrayList<>(); // 消息接收者ids
				Map<Long, Long> idsMap = new HashMap<>(); // 消息ID和接收者ID映射
				while (iterator.hasNext()) {
					msgData = iterator.next();
					msgObj = BusinessDataServiceHelper.newDynamicObject("wf_msg_message");
					msgObj.set("type", msgData.getLong("type"));
					msgObj.set("toall", msgData.get("toall"));
					msgObj.set("title", msgData.get("title"));
					msgObj.set("createdate", msgData.getDate("createdate"));
					msgObj.set("id", msgData.getLong("id"));
					msgMap.put(msgData.getLong("id"), msgObj);
					Long receiverPkId = msgData.getLong("receiverPkId");
					receiverIds.add(receiverPkId);
					idsMap.put(msgData.getLong("id"), receiverPkId);
				}

				// 查询消息接收者多语数据
				Map<Long, String> titleMultiMap = queryMultiMsgReceiver(receiverIds);

				// 给返回的消息数据拼上多语的值
				if (WfUtils.isNotEmptyForMap(msgMap) && WfUtils.isNotEmptyForMap(titleMultiMap)) {
					DynamicObject object;
					Long messageId;
					Long receiverPkId;
					String title;
					// Both maps are keyed by message id. If a message has several receiver rows,
					// the last row in date order supplies the object and the receiver whose
					// localized title is used.
					for (Map.Entry<Long, DynamicObject> entry : msgMap.entrySet()) {
						object = entry.getValue();
						messageId = entry.getKey();
						receiverPkId = idsMap.get(messageId);
						title = titleMultiMap.get(receiverPkId);
						if (WfUtils.isNotEmpty(title)) {
							object.set("title", title);
						}
					}
				}
			}
		} catch (Exception e) {
			printLog("sendNoticeMessageByLoginUser-queryDBHasException:" + WfUtils.getExceptionStacktrace(e));
			map = MessageUtils.wrapResult(e.getMessage(), null);
			return;
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}

	/**
	 * 获取后台配置中心参数
	 */
	private Integer getConfigCenterProperty(Integer defaultValue, String type, String key) {

		Integer confVal = 0;
		Object obj = MessageServiceUtil.getConfigCenterProperty(type, key);
		if (obj != null) {
			confVal = Integer.parseInt((String) obj);
		}
		Integer resultVal = defaultValue;
		// Only values from 1 to 29 are accepted. Zero, a missing setting or, for example, "45"
		// fall back to the default. A non-numeric string throws NumberFormatException.
		if (confVal > 0 && confVal < 30) {
			resultVal = confVal;
		}
		return resultVal;
	}

	/**
	 * 查询消息接收者多语数据
	 */
	private Map<Long, String> queryMultiMsgReceiver(List<Long> receiverIds) {

		Map<Long, String> titleMultiMap = new HashMap<>();
		if (WfUtils.isEmptyForCollection(receiverIds)) {
			return titleMultiMap;
		}

		StringBuilder sql = new StringBuilder("select ");
		sql.append("b.fid id, b.ftitle title ");
		sql.append("from t_wf_msgreceiver_l b ");
		sql.append("where b.fid in (?) ");
		sql.append("and b.flocaleid = ").append("'").append(RequestContext.get().getLang()).append("' ;");

		DataSet dataSet = null;
		try {
			// replaceAll expands every "?" in the statement. The locale is inlined rather than
			// bound so that the in-list is the only placeholder. Adding another "?" here would
			// also be expanded.
			String newSql = sql.toString().replaceAll("\\?", WfUtils.getQuestionMarkList(
					receiverIds.size())); // 将in中的占位符展开为与id数量相同的占位符
			dataSet = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, newSql, receiverIds.toArray());
			if (dataSet != null) {
				Iterator<Row> iterator = dataSet.iterator();
				while (iterator.hasNext()) {
					Row row = iterator.next();
					titleMultiMap.put(row.getLong("id"), row.getString("title"));
				}
			}
		} catch (Exception e) {
			printLog("sendNoticeMessageByLoginUser-queryMultiMsgReceiver:" + WfUtils.getExceptionStacktrace(e));
			return titleMultiMap;
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return titleMultiMap;
	}

}

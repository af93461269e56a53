package kd.bos.workflow.message.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.utils.CustomTaskUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentBizType;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataService;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.message.service.MessageCenterService;
import kd.bos.workflow.message.service.util.MessageOperateUtils;

public class MessageCenterServiceImpl implements MessageCenterService {
	private static Log logger = LogFactory.getLog(MessageCenterServiceImpl.class);
	/**
	 * These keys are reserved for the fixed part of the mobile URL, so extra parameters with these
	 * names are dropped.
	 */
	private static final String[] MOBURLPARAMS = new String[] { "isGenerateMobUrl", "formId", "mobEntityNumber",
			"pkId" };

	private TaskService taskService;



	private void packageMsgData(Map<String, Object> map, Map<Long, DynamicObject> msgMap, List<Long> msgIds) {

		StringBuilder sql = new StringBuilder("select ");
		String contentSummarySQL = WfMultiLangUtils.getGeneralLangSQL("wf_msg_message", "a", "b",
				"fcontent_summary", "content_summary", "content_summary");

		sql.append("a.fid id, a.fcontenturl contenturl, a.fconfig config, b.fcontent content, ");
		sql.append(contentSummarySQL).append(" ");
		sql.append("from t_wf_message a ");
		sql.append("inner join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ").append("'")
				.append(RequestContext.get().getLang()).append("' ");
		sql.append("where a.fid in (?) ");

		DataSet dataSet = null;
		try {

			// The single placeholder is widened to one "?" per id so the IN list binds every id.
			// For three ids it becomes "(?,?,?)". Callers pass a non-empty list.
			String newSql = sql.toString().replaceAll("\\?", WfUtils.getQuestionMarkList(msgIds.size()));
			dataSet = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, newSql, msgIds.toArray());
			if (dataSet != null) {
				Iterator<Row> iterator = dataSet.iterator();
				while (iterator.hasNext()) {
					Row msgData = iterator.next();

					DynamicObject msgObj = msgMap.get(msgData.getLong("id"));
					// Rows whose id is not already in msgMap are ignored. This method only fills
					// in messages chosen earlier.
					if (msgObj != null) {
						msgObj.set("contenturl", msgData.get("contenturl"));
						msgObj.set("config", msgData.get("config"));
						// Empty content falls back to the localized summary.
						if (WfUtils.isEmptyString(msgData.get("content"))){
							msgObj.set("content", msgData.get("content_summary"));
						} else {
							msgObj.set("content", msgData.get("content"));
						}

						msgMap.put(msgData.getLong("id"), msgObj);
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

	private boolean canCorrectQSInfos() {
		// Correction runs only when quantity summary is in use and login-user correction is
		// enabled.
		boolean useQS = !WfConfigurationUtil.diableUseQuantitySummary();
		boolean canCorrectQS = WfConfigurationUtil.canCorrectLoginUserQSInfos();
		return canCorrectQS && useQS;
	}

	/**
	 * 处理首次登录数据修正
	 * 
	 * @param userId
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void gatherLoginUserData(Long userId) {
		try {
			if (!canCorrectQSInfos()) {
				return;
			}
			String loginUserSign = MsgServiceCacheHelper.getLoginUserSign(userId);
			// A present sign means this user was already handled within the current window.
			if (WfUtils.isNotEmpty(loginUserSign)) {
				return;
			}

			boolean isImmediatelyhandle = true;
			int userLoginSampleSpacing = 4;

			// The config is comma separated. The first field is the spacing in hours, and the
			// fifth field, when present, is the immediate-handling flag. For example
			// "6,a,b,c,false" gives 21600 seconds and deferred handling. A first field that is not
			// a number throws before the sign is stored.
			final String config = WfConfigurationUtil.getLoginUserCorrectConfig();
			if (config != null) {
				final String[] configs = config.split(",");
				userLoginSampleSpacing = Integer.parseInt(configs[0]);
				if (configs.length >= 5) {
					isImmediatelyhandle = Boolean.parseBoolean(configs[4]);
				}
			}

			Map params = new HashMap();
			params.put("isImmediatelyhandle", isImmediatelyhandle);

			// The sign is stored before gathering starts, and its lifetime is the sampling spacing
			// in hours converted to seconds. The default 4 gives 14400 seconds. A gather that
			// fails is therefore not retried for this user until the sign expires.
			MsgServiceCacheHelper.putLoginUserSign(userId, userLoginSampleSpacing * 3600);
			final ConcurrentDataService concurrentDataService = ConcurrentDataService.create();
			concurrentDataService.gatherConcurrentData(userId, null, ConcurrentBizType.CORRECTLOGINUSERQSINFO, params);
		} catch (Exception ex) {
			printLog("correct_quantitySummaryInfo_hasException:" + WfUtils.getExceptionStacktrace(ex));
		}
	}

	public Map<String, Object> sendNoticeMessageByLoginUser(Long userId) {
		gatherLoginUserData(userId);
		Map<String, Object> map = new HashMap<String, Object>();

		Map<Long, DynamicObject> msgMap = new HashMap<Long, DynamicObject>();
		List<Long> msgIds = new ArrayList<Long>(1);

		// Without the receiver-repair flag, one joined query reads receivers with popup '1' and
		// the two listed message types. Otherwise receiver rows are analysed first, and message
		// rows are then filled in by id.
		if (!WfConfigurationUtil.isRepaireMsgReceiverComplete()) {

			StringBuilder sql = new StringBuilder("select ");
			// The user id is bound twice, once in the join condition and once in the WHERE clause,
			// with the request language between them, to match the placeholder order.
			Object[] params = { userId, RequestContext.get().getLang(), userId };
			String titleSQL = WfMultiLangUtils.getGeneralLangSQL("wf_msg_message", "a", "b", "ftitle", "title",
					"title");
			String contentSummarySQL = WfMultiLangUtils.getGeneralLangSQL("wf_msg_message", "a", "b",
					"fcontent_summary", "content_summary", "content_summary");

			sql.append(
					"a.fid id, a.ftype type, a.ftoall toall, a.fcreatedate createdate, a.fcontenturl contenturl, a.fconfig config, b.fcontent content, ");
			sql.append(titleSQL).append(", ");
			sql.append(contentSummarySQL).append(" ");
			sql.append(
					"from t_wf_msgreceiver c inner join t_wf_message a on c.fmessageid = a.fid and c.freceiverid = ? and c.fpopup = '1'");
			sql.append("inner join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ? ");
			sql.append("where c.freceiverid = ? and c.fpopup = '1' ");
			sql.append("and a.ftype in (1005601617044585472, 1223746113903789056) order by a.fcreatedate;");

			DataSet dataSet = null;
			try {
				dataSet = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), params);
				if (dataSet != null) {
					Iterator<Row> iterator = dataSet.iterator();
					while (iterator.hasNext()) {
						Row msgData = iterator.next();

						DynamicObject msgObj = BusinessDataServiceHelper.newDynamicObject("wf_msg_message");
						msgObj.set("type", msgData.getLong("type"));
						msgObj.set("toall", msgData.get("toall"));
						msgObj.set("contenturl", msgData.get("contenturl"));
						msgObj.set("config", msgData.get("config"));
						if (WfUtils.isEmptyString(msgData.get("content"))){
							msgObj.set("content", msgData.get("content_summary"));
						} else {
							msgObj.set("content", msgData.get("content"));
						}
						msgObj.set("title", msgData.get("title"));
						msgObj.set("createdate", msgData.getDate("createdate"));
						msgObj.set("id", msgData.getLong("id"));

						msgMap.put(msgData.getLong("id"), msgObj);
					}

					if (!msgMap.isEmpty()) {
						msgIds = msgMap.keySet().stream().collect(Collectors.toList());
					}
				}
			} catch (Exception e) {
				logger.debug("sendNoticeMessageByLoginUser-queryDBHasException:" + WfUtils.getExceptionStacktrace(e));
				map = MessageUtils.wrapResult(e.getMessage(), null);
				return map;
			} finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}
		} else {
			analyseMsgReceiverData(map, msgMap, userId);
			// No popup messages returns the map untouched rather than a "success" result.
			if (msgMap.isEmpty()) {
				return map;
			}
			msgIds = msgMap.keySet().stream().collect(Collectors.toList());
			packageMsgData(map, msgMap, msgIds);
		}

		try {
			// The multi-language read runs after both paths and overwrites the title and content
			// read by SQL. On the first path with no rows, msgIds stays empty, this step returns
			// at once and the result is "success" with an empty list.
			queryMultiContentByMsgIdAndPackage(msgIds, msgMap);
			for (Map.Entry<Long, DynamicObject> entry : msgMap.entrySet()) {
				sendNoticeMessageByLoginUserMainLogic(entry, userId);
			}
			map = MessageUtils.wrapResult("success", msgIds);
		} catch (Exception e) {
			printLog("sendNoticeMessageByLoginUser-queryDBHasException:" + WfUtils.getExceptionStacktrace(e));
			map = MessageUtils.wrapResult(e.getMessage(), null);
		}

		return map;

	}

	/**
	 * 消息标题和正文需要读多语言
	 * 
	 * @param msgIds
	 */
	private void queryMultiContentByMsgIdAndPackage(List<Long> msgIds, Map<Long, DynamicObject> msgMap) {

		// Empty ids return without touching msgMap.
		if (WfUtils.isEmptyForCollection(msgIds)) {
			return;
		}
		try {
			ORM orm = ORM.create();
			orm.hint().setLoadMultiLang(true);
			DynamicObjectCollection dys = orm.query("wf_msg_message", "id, title, content",
					new QFilter[] { new QFilter("id", "in", msgIds) }, "createdate");
			DynamicObject[] dynamicObjects = dys.toArray(new DynamicObject[dys.size()]);
			if (WfUtils.isEmptyForArrays(dynamicObjects)) {
				return;
			}

			for (DynamicObject obj : dynamicObjects) {
				// The query is filtered by the keys of msgMap, so each returned id has an entry.
				DynamicObject msgObject = msgMap.get(obj.getLong("id"));
				msgObject.set("title", obj.get("title"));
				msgObject.set("content", obj.get("content"));
			}
		} catch (Exception e) {
			logger.info("queryTitleAndContentByMsgId:" + WfUtils.getExceptionStacktrace(e));
		}
	}

	@Override
	public TaskService getTaskService() {
		// The task service is created lazily on first use. init throws when workflow is not
		// configured or the engine fails to start.
		if (taskService == null) {
			init();
		}

		if (taskService == null) {
			throw new KDException(WFErrorCode.workflowEngineUnStarted());
		}
		return taskService;
	}

	/**
	 * 初始化
	 */
	protected void init() {
		boolean canRunWf = WfConfigurationUtil.canRunWorkflow();
		if (!canRunWf) {
			throw new KDException(WFErrorCode.workflowEngineNotConfiguration());
		}
		try {
			if (!ProcessEngines.isInitialized()) {
				ProcessEngines.init();
			}
			taskService = ProcessEngines.getDefaultProcessEngine().getTaskService();
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, WFErrorCode.engineStartErrored(), e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> createTask(TaskEntityInfo taskEntityInfo) {
		// Validation failures come back as a result map with FALSE instead of an exception. Name
		// and subject are checked first, then the keys, then the participants.
		if (taskEntityInfo == null) {
			return CustomTaskUtils.getResult(Boolean.FALSE, "taskEntityInfo is null");
		}
		ILocaleString taskName = taskEntityInfo.getName();
		ILocaleString taskSubject = taskEntityInfo.getSubject();
		if (WfUtils.isEmpty(taskName) || WfUtils.isEmpty(taskSubject)) {
			return CustomTaskUtils.getResult(Boolean.FALSE,
					String.format("taskEntityInfo name[%s] or subject[%s] is null", taskName, taskSubject));
		}
		String taskCategory = taskEntityInfo.getCategory();
		Long starterId = taskEntityInfo.getStarterId();
		String entityNumber = taskEntityInfo.getEntityNumber();
		String businessKey = taskEntityInfo.getBusinessKey();
		String billno = taskEntityInfo.getBillNo();
		if (WfUtils.isEmpty(taskCategory) || WfUtils.isEmpty(starterId) || WfUtils.isEmpty(entityNumber)
				|| WfUtils.isEmpty(businessKey) || WfUtils.isEmpty(billno)) {
			return CustomTaskUtils.getResult(Boolean.FALSE, String.format(
					"taskEntityInfo category[%s] or starterId[%s] or entityNumber[%s] or businessKey[%s], billno[%s] is null",
					taskCategory, starterId, entityNumber, businessKey, billno));
		}
		List<ParticipantInfo> participantInfos = taskEntityInfo.getParticipantInfos();
		if (participantInfos == null || participantInfos.size() == 0) {
			return CustomTaskUtils.getResult(Boolean.FALSE, "taskEntityInfo participants is empty");
		}
		TaskService taskService = getTaskService();
		return taskService.createTask(taskEntityInfo);
	}

	public Map<String, Object> batchComplateTasks(List<Long> taskIds, Long userId, ILocaleString opinion,
			Map<String, Object> variables) {
		if (taskIds == null || taskIds.size() == 0) {
			return CustomTaskUtils.getResult(Boolean.FALSE, "taskIds is empty");
		}
		if (WfUtils.isEmpty(opinion)) {
			return CustomTaskUtils.getResult(Boolean.FALSE, "task opinion is empty");
		}
		// With no user id given, the current request user completes the tasks.
		if (userId == null) {
			String uId = RequestContext.get().getUserId();
			userId = Long.parseLong(uId);
		}
		if (variables == null) {
			variables = new HashMap<String, Object>();
		}
		// The caller's map is modified in place, and "terminal" is always overwritten with "api".
		variables.put("terminal", "api");
		TaskService taskService = getTaskService();
		String resultJson = taskService.batchCompleteCustomTask(taskIds, userId, opinion, Boolean.TRUE, variables);
		return CustomTaskUtils.getResult(Boolean.TRUE, "task handle success", resultJson);
	}

	public Map<String, Object> updateTaskParticipant(Long taskId, List<Long> userIds) {
		if (WfUtils.isEmpty(taskId) || userIds == null || userIds.size() == 0) {
			return CustomTaskUtils.getResult(Boolean.FALSE,
					String.format("api parameter taskId[%s] or userIds[%s] is null", taskId, userIds));
		}
		Map<String, String> res = null;
		// A distributed lock per task id serialises participant changes to the same task. The wait
		// is up to 60 seconds.
		try (DLock dLock = DLock.create(String.format("wf/updateparticipant/%s", taskId),
				"updateParticipant[" + taskId + "]").fastMode()) {
			boolean lockSuccess = dLock.tryLock(60 * 1000L);
			if (lockSuccess) {
				taskService = getTaskService();
				res = taskService.adminTransferTasks(String.valueOf(taskId), WfUtils.listToString(userIds, ","),
						new LocaleString("transferByApi"), false);
			}
		}
		// A null result means either the lock was not obtained in time or the transfer returned
		// nothing.
		if (res == null) {
			return CustomTaskUtils.getResult(Boolean.FALSE,
					String.format("update task [%s] participant [%s] fail and details is %s", taskId, userIds,
							"res is null"),
					null);
		}
		String details = res.get("details");
		// A non-empty "details" entry is treated as a failed transfer.
		if (WfUtils.isNotEmpty(details)) {
			return CustomTaskUtils.getResult(Boolean.FALSE,
					String.format("update task [%s] participant [%s] fail and details is %s", taskId, userIds, details),
					null);
		}
		return CustomTaskUtils.getResult(Boolean.TRUE,
				String.format("update task [%s] participant [%s] success", taskId, userIds), null);
	}

	public Map<String, Object> batchDeleteTasks(List<Long> taskIds) {
		if (taskIds == null || taskIds.size() == 0) {
			return CustomTaskUtils.getResult(Boolean.FALSE, "invoke api fail for taskIds is empty");
		}
		taskService = getTaskService();
		return taskService.batchDeleteTasks(taskIds);
	}

	public Map<String, Object> builMessageUrl(String formId, String mobFormId, Long pkId, Map<String, Object> param) {
		StringBuilder msgUrl = new StringBuilder();
		if (StringUtils.isBlank(formId) || StringUtils.isBlank(pkId) || StringUtils.isBlank(mobFormId)) {
			return MessageUtils.wrapResult(false,
					ResManager.loadKDString("缺少必须的参数", "MessageCenterServiceImpl_7", "bos-wf-message", new Object[0]), null);
		} else {
			msgUrl.append(UrlService.getDomainContextUrl());
			// The domain URL may or may not end in "/", so exactly one slash is put before the
			// path.
			if (!UrlService.getDomainContextUrl().endsWith("/")) {
				msgUrl.append('/');
			}
			msgUrl.append("integration/yzjShareOpen.do?");
			msgUrl.append("formId=");
			msgUrl.append(formId);
			msgUrl.append("&mb_formId=");
			msgUrl.append(mobFormId);
			msgUrl.append("&pkId=");
			msgUrl.append(pkId);
			msgUrl.append("&accountId=").append(RequestContext.get().getAccountId());
			if (param != null && !param.isEmpty()) {
				Iterator<Map.Entry<String, Object>> entries = param.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<String, Object> entry = entries.next();
					boolean needAdd = true;
					for (int i = 0; i < MOBURLPARAMS.length; i++) {
						if (MOBURLPARAMS[i].equals(entry.getKey())) {
							needAdd = false;
							break;
						}
					}
					if (needAdd) {
						msgUrl.append("&").append(entry.getKey()).append("=");
						// Only String values are encoded. Other values are appended through their
						// string form as they are.
						if (entry.getValue() instanceof String) {
							msgUrl.append(YunzhijiaCommonUtil.encode(String.valueOf(entry.getValue())));
						} else {
							msgUrl.append(entry.getValue());
						}
					}
				}
			}
		}
		return MessageUtils.wrapResult("success", msgUrl.toString());
	}

	public void setMessagePopup(Long messageId, List<Long> userIds, boolean popupState) {
		logger.debug("MessageCenterServiceImpl_setMessagePopup messageId :" + messageId + ", userIds: " + userIds
				+ ", popupState: " + popupState);

		// A null or zero message id, or no users, is a no-op.
		if (messageId == null || messageId == 0) {
			return;
		}
		if (userIds == null || userIds.isEmpty()) {
			return;
		}
		QFilter q1 = new QFilter("messageid", "=", messageId);
		QFilter q2 = new QFilter("receiverid", "in", userIds);
		QFilter[] filters = new QFilter[] { q1, q2 };

		// Only receiver rows that already exist are changed, and none are created.
		DynamicObject[] msgReceivers = BusinessDataServiceHelper.load("wf_msg_receiver", "popup", filters);
		if (msgReceivers == null || msgReceivers.length == 0) {
			return;
		}
		for (DynamicObject msgReceiver : msgReceivers) {
			msgReceiver.set("popup", popupState);
		}
		SaveServiceHelper.save(msgReceivers);
	}

	@Override
	public void setMsgReadStateAndTerminalWay(Long msgId, Long userId, String terminalWay) {
		// A new transaction keeps this update apart from any transaction of the caller. The read
		// state and the red-status event commit or roll back together.
		TXHandle tx = TX.requiresNew();
		try {
			List<Object> msgIds = new ArrayList<Object>(1);
			msgIds.add(msgId);
            MessageOperateUtils.setMessageReadState(msgIds, "read", userId, terminalWay);
            updateMessageRedStatusEvent(msgIds, "read", userId);
		} catch (Exception e) {
			// The failure is not rethrown, so the caller gets no sign that the update was rolled
			// back.
			tx.markRollback();
		} finally {
			tx.close();
		}
	}

	public void clearMsgPersonalTopIdsCache(Long userId) {
		// A null or zero user id is ignored.
		if (userId == null || userId.equals(0L)) {
			return;
		}
		MsgServiceCacheHelper.removeMsgPersonalSettingDataTopIdsCacheAll(userId);
	}

}

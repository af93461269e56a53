/*
 * Implements the workflow message center service: it sends messages, stores and deletes them,
 * tracks read state, builds message-center menus and cards, and passes task operations through to
 * the task engine. A send goes through duplicate removal, an optional concurrency limiter,
 * validation and enrichment of each MessageInfo, and a split into one copy per channel; each copy
 * is saved to the fail-message store and then published to a queue. Message queries either run SQL
 * joins over the message, receiver and locale tables or hand off to query commands. Which one runs
 * depends on whether the configuration says receiver data is complete. Shared state is a lazily
 * started TaskService field and a static reflection cache of MessageInfo fields used to build
 * duplicate keys.
 */
package kd.bos.workflow.message.service.impl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.SendMessageContext;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil;
import kd.bos.message.utils.personalSetting.MessagePersonalSettingUtils;
import kd.bos.message.utils.personalSetting.PersonalSettingInfo;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.operation.CirculateOperationParam;
import kd.bos.workflow.engine.task.operation.CompleteOperationParam;
import kd.bos.workflow.engine.task.operation.DeleteOperationParam;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;
import kd.bos.workflow.engine.task.operation.UpdateParticipantParam;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.message.service.MessageCenterService;
import kd.bos.workflow.message.service.util.MessageOperateUtils;
import kd.bos.workflow.message.service.util.MsgCenterAPIUtils;
import kd.bos.workflow.task.service.TaskRuntimeService;
import kd.bos.workflow.thread.WorkFlowThreadPool;
import kd.bos.workflow.thread.WorkFlowThreadTaskType;
import java.util.Collections;
import java.util.Comparator;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.message.menuconfig.MenuConfigUtil;
import kd.bos.message.menuconfig.MessageMenuConfigEnum;
import kd.bos.message.menuconfig.MessageMenuConfigObject;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.msg.util.sysnotice.SystemNoticeCommonUtil;
import kd.bos.workflow.message.service.datequery.api.GetMessageDataListForApiCmd;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.utils.CustomTaskUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentBizType;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataService;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.Optional;
import kd.bos.message.utils.MessageConfigurationUtil;
import kd.bos.message.utils.MsgCenterEventEnum;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.workflow.api.MessageRequestInfo;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.msg.info.ITaskMsg;
import kd.bos.workflow.message.api.SmsUsingQuantities;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.utils.SMSLicenseWhilteUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.message.service.datequery.newapi.multipletable.GetMessageDataListForNewApiMultipTableCmd;
import kd.bos.workflow.message.service.datequery.newapi.singletable.GetMessageDataListForNewApiSingleTableCmd;
import kd.bos.workflow.util.NewSmsUtils;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryCorrectUtils;
import kd.bos.workflow.message.service.DynamicFieldsService;
import kd.bos.workflow.message.service.datequery.messsagecenter.GetMessageDataCountForMessageCenterCmd;
import kd.bos.workflow.message.service.datequery.messsagecenter.GetMessageDataListForMessageCenterCmd;
import kd.bos.workflow.message.service.datequery.newapi.multipletable.GetMessageDataCountForNewApiMultipTableCmd;
import kd.bos.workflow.message.service.datequery.newapi.singletable.GetMessageDataCountForNewApiSingleTableCmd;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.locks.ReentrantLock;
import kd.bos.limiter.DuplicateLimiter;
import kd.bos.orm.util.ReflectionUtils;

@SuppressWarnings("unchecked")
public class MessageCenterServiceImpl implements MessageCenterService {
	private static Log logger = LogFactory.getLog(MessageCenterServiceImpl.class);
	private static final String BILLFORMID = "billFormId";
	private static final String COUNT = "count";
	private static final String UNREAD = "unread";
	private static final String MESSAGEMUTIL = "message_l";
	private static final String BFTAG = "b.ftag";
	private static final String LIKE = "like";
	private static final String MESSAGE = "message";
	private static final String NUMBER = "number";
	private static final String BIZDATAID = "bizdataid";
	private static final String ENTITYNUMBER = "entitynumber";
	private static final String CHANNELS = "channels";
	private static final String SENDERNAME = "sendername";
	private static final String SENDER = "sender";
	private static final String MOBCONTENTURL = "mobcontenturl";
	private static final String CONTENTURL = "contenturl";
	private static final String CONTENT = "content";
	private static final String TITLE = "title";
	private static final String MESSAGECONTENT = "messageContent";
	private static final String MESSAGETITLE = "messageTitle";
	private static final String CREATEDATE = "createdate";
	private static final String READSTATE = "readstate";
	private static final String MSGTYPE = "msg_type";
	private static final String MESSAGEENTITY = "bos-wf-message";
	private static final String MSGMESSAGEENTITY = "wf_msg_message";
	private static final String MSGRECEIVERENITTY = "wf_msg_receiver";
	private static final String MESSAGEID = "messageid";
	private static final String MOBLINKPARAMS = "mobLinkParams";
	private static final String FORMID = "formId";
	private static final String MOBILEENTITYNUMBER = "mobEntityNumber";
	private static final String PKID = "pkId";
	private static final String ISGENERATEMOBURL = "isGenerateMobUrl";
	private static final String NOTICE = "notice";
	private static final String SYSNOTICE = "sysnotice";
	private static final String TOALL = "toAll";
	private static final String USERID = "userId";
	private static final String SUCCESS = "success";
	private static final String SELECTPART = "select ";
	private static final String FTITLE = "ftitle";
	private static final String ACTIVITY = "activity";
	public static final String WF_CONFCENTER = "wf_confcenter";
	public static final String KEY_MESSAGE = "message";
	public static final String MSGCREATEDATE = "msg.sms.msgcreatedate";
	public static final String HIMSGCREATEDATE = "msg.sms.himsgcreatedate";
	public static final String FAILMSGCREATEDATE = "msg.sms.failmsgcreatedate";
	public static final Long GROUPID = 16L;
	private static final String RESULT = "result";
	private static final String DESCRIPTION = "description";
	private static final String MESSAGEIDSCHECKPASS = "messageIdsCheckPass";
	private static final String MESSAGEINFOSCHECKPASS = "messageInfosCheckPass";
	private static final String MESSAGEINFOSNOTPASS = "messageInfosNotPass";
	private static final String ISSMSCHECKLICENSE = "iscl";
	private static final String ISSMSVERIFICATIONCODE = "isSmsVerificationCode";
	private static final String LIMITERCODESCENE = "mcenter_sendMsg_limiter";
	private static final String LIMITERBIZSCENE = "channel";
	private static final String DUPLICATECODESCENE = "mcenter_sendMsg_duplicate";
	private static final String DUPLICATEBIZSCENE = "allBiz";
	/**
	 * Built-in message type numbers used by checkCustomType. "activity" is listed but is still
	 * treated as custom there, so it gets the generic navigation icon.
	 */
	private static final String[] messaeTypeArray = { "alarm", MESSAGE, "warning", NOTICE, ACTIVITY };
	/**
	 * Keys that both URL builders leave out when they append extra query parameters, because they
	 * are either control flags or already written as the fixed formId, mb_formId and pkId parts.
	 */
	private static final String[] MOBURLPARAMS = new String[] { ISGENERATEMOBURL, FORMID, MOBILEENTITYNUMBER, PKID };
	/**
	 * Receiver count at or above which saveMessageDate hands the message to an asynchronous
	 * business message instead of saving it inline. For example, 20 receivers go async and 19 are
	 * saved directly.
	 */
	private static final int ASYNCSAVEMESSAGELIMIT = 20;
	/**
	 * Set only by init, which getTaskService calls when the field is still null. Several task
	 * methods also assign the result of getTaskService back to this field.
	 */
	private TaskService taskService;

	public TaskInfo createBizTask(TaskEntityInfo taskEntityInfo) {
		return TaskRuntimeService.create().createBizTask(taskEntityInfo);
	}

	public BatchOperateResult completeBizTask(CompleteOperationParam completeOperationParam) {
		// Writes into the caller's variables map, so the parameter must carry a mutable, non-null
		// map. The "terminal" value marks the completion as coming through the API and replaces
		// any value the caller put there.
		completeOperationParam.getVariables().put("terminal", "api");
		return TaskRuntimeService.create().completeBizTask(completeOperationParam);
	}

	public BatchOperateResult deleteBizTask(DeleteOperationParam deleteOperationParam) {
		return TaskRuntimeService.create().deleteBizTask(deleteOperationParam);
	}

	public BatchOperateResult transferBizTask(TransferOperationParam transferOperationParam) {
		return TaskRuntimeService.create().transferBizTask(transferOperationParam);
	}

	public BatchOperateResult updateParticipant(UpdateParticipantParam updateParticipantParam) {
		return TaskRuntimeService.create().updateParticipant(updateParticipantParam);
	}

	public BatchOperateResult circulateBizTask(CirculateOperationParam circulateOperationParam) {
		return TaskRuntimeService.create().circulateBizTask(circulateOperationParam);
	}

	public DynamicObjectCollection getMessageDataByType(int start, int limit, String userId, Long typeId,
			String readstate, Map<String, Map<String, List<Object>>> filterSql, String orderby) {
		// The null entity number leaves entity filtering out, so only type, read state and the
		// caller's SQL filters restrict the rows.
		return MessageOperateUtils.getMessageData(start, limit, userId, null, typeId, readstate, filterSql, orderby);
	}

	public long getMessageDataCountByType(String userId, Long typeId, String readstate,
			Map<String, Map<String, List<Object>>> filterSql) {
		return MessageOperateUtils.getMessageDataCount(userId, null, typeId, readstate, filterSql);
	}

	public DynamicObjectCollection findMessageByEntity(String userId, String entityNumber, String tags) {
		// Start and limit of 0 are passed through, and the tag filter comes from dealTags4Sql,
		// which matches any tag in the comma list as a substring.
		return MessageOperateUtils.getMessageData(0, 0, userId, entityNumber, null, null, dealTags4Sql(tags), null);
	}

	public long findMsgCountByEntity(String userId, String entityNumber, String tags) {
		return MessageOperateUtils.getMessageDataCount(userId, entityNumber, null, null, dealTags4Sql(tags));
	}

	public long getUnReadMessageCount(String userId) {
		// The count comes from the precomputed quantity summaries for data type "msg", not from
		// counting message rows. A non-numeric userId makes Long.valueOf throw
		// NumberFormatException.
		MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
		List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(Long.valueOf(userId), "msg");
		int count = getQuantitySummary(quantitySummaryInfos, "msg", null);
		return (long) count;
	}

	public List<Map<String, Object>> getUnReadMessage(String uid, int top) {
		return MessagePersonalSettingUtils.getToHandleTaskUnreadMessageData(Long.parseLong(uid), top,
				PersonalSettingInfo.SourceTypeEnum.MESSAGE);
	}

	/**
	 * Runs one setReadState call per user, and each call blocks until all of its pages finish. The
	 * users are therefore processed one after another, never in parallel.
	 */
	public void setMsgReadState(Long msgId, List<Long> userIds) {
		List<Object> msgIds = new ArrayList<Object>(1);
		msgIds.add(msgId);

		for (Long userId : userIds) {
			setReadState(msgIds, "read", userId);
		}

	}

	public void setMsgReadState(List<Object> msgIds) {
		setReadState(msgIds, "read", null);
	}

	/**
	 * Splits msgIds into pages of 10000 and updates each page on the workflow thread pool, waiting
	 * until every page reports back. Each page runs in its own new transaction, so a failing page
	 * rolls back only itself while the other pages stay committed. Errors are logged and never
	 * rethrown, so the caller cannot tell a partial failure from success.
	 */
	public void setReadState(List<Object> msgIds, String state, Object userId) {
		try {
			int batchCount = 10000;
			int totalCount = msgIds.size();
			// Ceiling division. For example, 25000 ids give 3 pages covering [0,10000),
			// [10000,20000) and [20000,25000). An empty list gives 0 pages, and the latch lets
			// await return at once.
			int pageCount = totalCount % batchCount != 0 ? totalCount / batchCount + 1 : totalCount / batchCount;
			final CountDownLatch countDownLatch = new CountDownLatch(pageCount);

			// each page is updated in its own thread and transaction
			for (int i = 0; i < pageCount; ++i) {
				int startIndex = i * batchCount;
				int endIndex = (i + 1) * batchCount > totalCount ? totalCount : (i + 1) * batchCount;
				// subList is a view on the caller's list, so the caller must not change msgIds
				// until this method returns.
				List<Object> pageMessageIds = msgIds.subList(startIndex, endIndex);
				// The request context is handed to the worker so that the update runs for the same
				// tenant and user as the caller.
				WorkFlowThreadPool.execute(() -> {
                    TXHandle tx = TX.requiresNew();

                    try {
                        MessageOperateUtils.setMessageReadState(pageMessageIds, state, userId, null);
                        // The read-state event is triggered inside the page's transaction, so a
                        // failure while triggering it also rolls back that page's state change.
                        updateMessageRedStatusEvent(pageMessageIds, state, userId);
                    } catch (Exception e) {
                        logger.error("MessageCenterServiceImpl#setReadState", e);
                        // Marks the page for rollback and returns. The finally block still counts
                        // the latch down and closes the transaction, so the waiting caller never
                        // hangs on a failed page.
                        tx.markRollback();
                        return;
                    } finally {
                        if (null != countDownLatch) {
                            countDownLatch.countDown();
                        }

                        tx.close();
                    }

                }, WorkFlowThreadTaskType.MSG_READ_STATE, RequestContext.get());
			}

			// Blocks until every page has counted down, whether it succeeded or failed, because
			// the count happens in each worker's finally block.
			countDownLatch.await();
		} catch (Exception e) {
			logger.error("MessageCenterServiceImpl#setReadState", e);
		}

	}

	public DynamicObject getMessageTypeById(Object pk) {
		// Looks in the live message entity first and falls back to the history entity, then loads
		// the message's type record with its category and name.
		DynamicObject msgObj = BusinessDataServiceHelper.loadSingle(pk, "wf_msg_message", "type,id,number");
		if (msgObj == null) {
			msgObj = BusinessDataServiceHelper.loadSingle(pk, "wf_msg_himessage", "type,id,number");
		}

		DynamicObject typeObj = BusinessDataServiceHelper.loadSingle(msgObj.get("type"), "msg_type",
				"id,number,category,name");
		return typeObj;
	}

	/**
	 * Unlike the List<Object> overload, this one rethrows failures as WFMessageServiceException.
	 * The userId is passed on to both the data deletion and the delete event.
	 */
	public void deleteMessage(List<Long> messageIds, Long userId) {
		// Data deletion and the delete event share one new transaction. Any exception rolls both
		// back and is rethrown to the caller.
		TXHandle tx = TX.requiresNew();

		try {
			this.deleteMessageData(messageIds, userId);
			this.deleteMessageEvent(MsgCenterAPIUtils.castLongToObj(messageIds), userId);
		} catch (Exception e) {
			tx.markRollback();
			logger.error("MessageCenterServiceImpl#deleteMessage", e);
			throw new WFMessageServiceException(e, WFErrorCode.messageServiceError(), e.getMessage());
		} finally {
			tx.close();
		}

	}

	/**
	 * Accepts ids as either String or Long. Strings are parsed with Long.valueOf, and any other
	 * element type fails its cast before the transaction opens. Failures after that are logged,
	 * rolled back and reported as a null result instead of being thrown.
	 */
	public Map<String, Object> deleteMessage(List<Object> msgIds) {
		List<Long> messageIds = new ArrayList<Long>();
		Iterator<Object> objMsgIds = msgIds.iterator();

		while (objMsgIds.hasNext()) {
			Object msgId = objMsgIds.next();
			if (msgId instanceof String) {
				messageIds.add(Long.valueOf((String) msgId));
			} else {
				messageIds.add((Long) msgId);
			}
		}

		Map<String, Object> data = null;
		TXHandle tx = TX.requiresNew();

		try {
			data = this.deleteMessageData(messageIds, null);
			// The event receives the caller's original list, which may still hold String ids, not
			// the converted Long list.
			this.deleteMessageEvent(msgIds, null);
		} catch (Exception e) {
			logger.error("MessageCenterServiceImpl#deleteMessage", e);
			data = null;
			tx.markRollback();
		} finally {
			tx.close();
		}

		return data;
	}

	private Map<String, Object> deleteMessageData(List<Long> msgIds, Long uId) {
		return MessageOperateUtils.deleteMessageData(msgIds, uId);
	}

	public void saveMessage(MessageInfo message) {
		try {
			saveMessageDate(message);
		} catch (Exception e) {
			// Failures are logged and rethrown to the caller.
			logger.error("saveMessageApi is error and description:" + WfUtils.getExceptionStacktrace(e));
			throw new WFMessageServiceException(e, WFErrorCode.messageServiceError(), e.getMessage());
		}

	}

	/**
	 * Messages sent to everyone, or to ASYNCSAVEMESSAGELIMIT or more receivers, are published as
	 * an ASYNCSAVEMESSAGE business message. In that case the method returns before the rows are
	 * written. Smaller messages are saved synchronously through MessageOperateUtils.
	 */
	private void saveMessageDate(MessageInfo message) throws Exception {
		List<Long> userIds = message.getUserIds();
		// messages to everyone or to many receivers are saved asynchronously
		if (message instanceof MessageInfo
				&& (message.isToAll() || null != userIds && userIds.size() >= ASYNCSAVEMESSAGELIMIT)) {
			try {
				MessageBussinessInfo messageBussinessInfo = new MessageBussinessInfo();
				messageBussinessInfo.setType(MessageBussinessInfo.Type.ASYNCSAVEMESSAGE.getNumber());
				messageBussinessInfo.setData(message);
				MessageBussinessPublishUtil.publishBizMessage(messageBussinessInfo);
			} catch (Exception e) {
				// Wrapped as a checked Exception so that saveMessage turns it into a
				// WFMessageServiceException like any other save failure.
				throw new Exception(e);
			}
		} else {
			MessageOperateUtils.saveMessage(message);
		}

	}

	/**
	 * Returns null for a null or empty list. Duplicate removal edits the caller's list in place,
	 * and if every message was a duplicate the result is a failure with error
	 * "messageDuplication". When a limited channel is involved, the send runs while holding a
	 * concurrency limiter slot.
	 */
	public Map<String, Object> batchSendMessages(List<MessageInfo> messageInfos) {
		if (messageInfos != null && !messageInfos.isEmpty()) {
			this.removeDuplicateMessage(messageInfos);
			if (messageInfos.isEmpty()) {
				String msg = ResManager.loadKDString("该消息因被判定为重复而被丢弃。", "MessageCenterServiceImpl_8",
						"bos-wf-message", new Object[0]);
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("failMsgs", msg);
				data.put("error", "messageDuplication");
				return this.wrapMessageResult(false, msg, data);
			} else if (isNeedLimiter(messageInfos)) {
				try {
					// Acquires a slot for the channel limiter scene. Any Exception raised inside
					// this try, whether from acquiring or from sending, surfaces to the caller as
					// the send-limited error.
					ConcurrencyLimiter limiter = ConcurrencyLimiter.acquire("mcenter_sendMsg_limiter", "channel");
					Throwable e = null;

					Map<String, Object> result;
					try {
						result = this.batchSendMessageInfos(messageInfos);
					} catch (Throwable e1) {
						e = e1;
						throw e1;
					} finally {
						if (limiter != null) {
							if (e != null) {
								try {
									limiter.close();
								} catch (Throwable e1) {
									e.addSuppressed(e1);
								}
							} else {
								limiter.close();
							}
						}

					}
					return result;
				} catch (Exception e) {
					printLog(String.format("TheMessage [%s] call threw an error due to exceeding the traffic limit.",
							messageInfos.get(0).getTitle()));
					throw new WFMessageServiceException((Throwable) null, WFErrorCode.sendMessageLimitedError(),
							(Object[]) null);
				}
			} else {
				return this.batchSendMessageInfos(messageInfos);
			}
		} else {
			return null;
		}
	}

	/**
	 * Validates every message first. If none pass, the result lists the rejected messages with
	 * their reasons. Otherwise each passing message is split into per-channel copies, which are
	 * flushed to the fail-message store and the queue in pages. The success result carries the ids
	 * of the passing messages, and the rejected ones appear under failMsgs. There is no
	 * transaction here, so pages flushed before an error stay saved and published.
	 */
	private Map<String, Object> batchSendMessageInfos(List<MessageInfo> messageInfos) {
		SendMessageContext messageContext = new SendMessageContext(messageInfos);
		Map<String, Object> checkResults = this.checkMessageInfoNewVersion(messageInfos, messageContext);
		List<Long> messageIdsCheckPass = (List) checkResults.get("messageIdsCheckPass");
		List<MessageInfo> messageInfosCheckPass = (List) checkResults.get("messageInfosCheckPass");
		Map<MessageInfo, String> messageInfosNotPass = (Map) checkResults.get("messageInfosNotPass");
		if (messageInfosCheckPass.isEmpty()) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("failMsgs", messageInfosNotPass);
			return this.wrapMessageResult(false,
					ResManager.loadKDString("发送消息失败，消息信息未通过验证！", "MessageCenterServiceImpl_9", "bos-wf-message",
							new Object[0]),
					data);
		} else {
			String traceId = RequestContext.get().getTraceId();
			logger.debug(String.format(
					"sendMessagesApi-start sendMessage, entityNumber[%s], bizdataid[%s], traceId[%s], msgSize[%s]",
					messageInfos.get(0).getEntityNumber(), messageInfos.get(0).getBizDataId(), traceId,
					messageInfos.size()));
			MessagePublisher publisher = null;

			Object result;
			try {
				// One publisher serves the whole batch and is closed in the finally block whatever
				// the outcome.
				publisher = MQFactory.get().createSimplePublisher("workflow", "messagecenter_service");
				logger.debug(String.format("sendMessagesApi-begine save msglog size[%s]", messageInfosCheckPass.size()));
				int channelMessageSize = 0;
				List<MessageInfo> pageMessageInfos = new ArrayList<MessageInfo>();

				// channel messages are saved and published in pages of at least 500
				for (int i = 0; i < messageInfosCheckPass.size(); ++i) {
					MessageInfo message = messageInfosCheckPass.get(i);
					List<MessageInfo> channelMessageInfos = this.splitMessageInfo(message, messageContext);
					pageMessageInfos.addAll(channelMessageInfos);
					// A page is flushed once it reaches 500 channel copies, so it can go past 500.
					// For example, three messages with 200 copies each flush nothing after the
					// first two and 600 together after the third. Each copy is saved to the
					// fail-message store before any of them is published.
					if (pageMessageInfos.size() >= 500) {
						FailMessageUtil.saveFailMessage(pageMessageInfos, messageContext);
						Iterator<MessageInfo> channelMessages = pageMessageInfos.iterator();

						while (channelMessages.hasNext()) {
							MessageInfo channelMessage = channelMessages.next();
							publisher.publish(channelMessage);
						}

						channelMessageSize += pageMessageInfos.size();
						pageMessageInfos.clear();
					} else if (i == messageInfosCheckPass.size() - 1) {
						FailMessageUtil.saveFailMessage(pageMessageInfos, messageContext);
						Iterator<MessageInfo> channelMessages = pageMessageInfos.iterator();

						while (channelMessages.hasNext()) {
							MessageInfo channelMessage = channelMessages.next();
							publisher.publish(channelMessage);
						}

						channelMessageSize += pageMessageInfos.size();
					}
				}

				logger.debug(
						String.format("sendMessagesApi-start publish msg, msgInfo size[%s], channelMsgInfo size[%s]",
								messageInfosCheckPass.size(), channelMessageSize));
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("successMsgIds", messageIdsCheckPass);
				data.put("failMsgs", messageInfosNotPass);
				return this.wrapMessageResult(true,
						ResManager.loadKDString("消息发送成功！", "MessageCenterServiceImpl_10", "bos-wf-message",
								new Object[0]),
						data);
			} catch (Exception e) {
				String exceptionStacktrace = WfUtils.getExceptionStacktrace(e);
				logger.error(String.format("sendMessagesApi-send msg occur error: [%s]", exceptionStacktrace));
				Map<String, Object> data = new HashMap<String, Object>();
				// On error the full stack trace is returned under failMsgs instead of the map of
				// rejected messages.
				data.put("failMsgs", exceptionStacktrace);
				result = this.wrapMessageResult(false,
						ResManager.loadKDString("消息批量发送错误", "MessageCenterServiceImpl_11", "bos-wf-message",
								new Object[0]),
						data);
			} finally {
				if (publisher != null) {
					publisher.close();
				}

			}

			return (Map<String, Object>) result;
		}
	}





    /**
     * 因为限流存在多租户问题，消息中心要不要限流呢
     *
     * @param messageInfo
     */
    @Override
    @Deprecated
    public long sendMessage(MessageInfo messageInfo) {
        // Single-message send. It returns 0 when the message is dropped as a duplicate, fails
        // validation or fails to save and publish, and otherwise returns the message id.
        List<MessageInfo> messageInfos = new ArrayList<>(1);
        messageInfos.add(messageInfo);
        removeDuplicateMessage(messageInfos);
        if (messageInfos.isEmpty()) {
            printLog(ResManager.loadKDString("该消息因被判定为重复而被丢弃。", "MessageCenterServiceImpl_8", "bos-wf-message"));
            return 0;
        }
        //集群环境先限流
        if (isNeedLimiter(messageInfos)) {
            // try-with-resources releases the limiter slot on every path. An exception from
            // acquiring the slot, or one escaping the send, becomes the send-limited error.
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
        MessageInfo messageInfo = messageInfos.get(0);
        Map<String, Object> checkResults = checkMessageInfoOldVersion(messageInfo, messageContext);
        // checkMessageInfoOldVersion returns null when the message passes, so only a non-null map
        // with result false stops the send here.
        if (checkResults != null && !(Boolean) checkResults.get("result")) {
            return 0L;
        }
        // 拆分后的渠道消息先存失败库，再发布到MQ
        MessagePublisher publisher = null;
        // The fail-store save and the MQ publishing run in a new transaction, separate from any
        // caller transaction. The publisher is closed before the transaction is closed. A failure
        // rolls the transaction back and 0 is returned.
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
            logger.error(String.format("sendMessage-send msg occur error: [%s]", WfUtils.getExceptionStacktrace(e)));
            return 0L;
        } finally {
            if (publisher != null) {
                publisher.close();
            }
            tx.close();
        }
        // The id is present even if the caller set none, because wrapMessageInfo generates one
        // during the check.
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
        // Returns null, and leaves the mobile URL unchanged, when an explicit mobile URL already
        // exists, when there are no params, or when there is no mobLinkParams entry.
        if (StringUtils.isNotBlank(message.getMobContentUrl()) || StringUtils.isBlank(message.getParams())
                || StringUtils.isBlank(message.getParams().get("mobLinkParams"))) {
            return null;
        }

        Map<String, Object> mobLinkParams = (Map<String, Object>) message.getParams().get("mobLinkParams");
        // Only the text "true", in any case, enables generation. A missing flag becomes the string
        // "null" and parses as false.
        Boolean isGenerateMobUrl = Boolean.valueOf(String.valueOf(mobLinkParams.get("isGenerateMobUrl")));
        if (!isGenerateMobUrl) {
            return null;
        }
        StringBuilder msgUrl = new StringBuilder();
        msgUrl.append(UrlService.getDomainContextUrl());
        // Adds the slash that the domain URL may lack, so the path is joined correctly either way.
        if (!UrlService.getDomainContextUrl().endsWith("/")) {
            msgUrl.append('/');
        }
        msgUrl.append("integration/yzjShareOpen.do?");

        msgUrl.append("formId=");
        // Each fixed part uses the value from mobLinkParams and falls back to the message. For
        // example, params {isGenerateMobUrl:true, pkId:7, note:"a b"} on entity "bill" with
        // bizDataId 9 give formId=bill&mb_formId=bill&pkId=7&accountId=<account>&note=<encoded "a
        // b">.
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
                // String values are encoded before being appended. Other values are appended
                // through their toString form without encoding.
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
        // Builds one SQL fragment plus its LIKE parameters and returns it under the "message_l"
        // key. A single tag "a" gives " AND ( b.ftag like ? ) " with "%a%". A blank input gives an
        // empty fragment with no parameters. tags must not be null, because it is split directly.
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
                    // non-blank tag closes it.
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
            // Closes the group when the last entry was blank. For "a, " the split gives "a" and "
            // ", the fragment ends with ") OR ", four characters are trimmed and ")" is appended,
            // which gives " AND (( b.ftag like ? ))".
            if (sb.toString().endsWith("OR ")) {
                sb.setLength(sb.length() - " OR ".length());
                sb.append(")");
            }
        } else if (StringUtils.isNotBlank(tagCol[0])) {
            sb.append(" AND ").append("( ").append("b.ftag").append(" ").append("like").append(" ? ").append(") ");

            params.add("%" + tagCol[0] + "%");
        }
        filterSql.put(sb.toString(), params);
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
        List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(Long.valueOf(userId), "msg");
        DynamicObject[] msgTypes = getMsgType();
        if (msgTypes != null && msgTypes.length > 0) {
            for (DynamicObject msgType : msgTypes) {
                if (!"task".equals(msgType.get("category"))) {
                    String lang = RequestContext.get().getLang().toString();//zh_CN zh_TW en
                    String msgTypeName = msgType.getLocaleString("name").get(lang);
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
                // Ids are parsed as longs, so the sort is numeric. For example "9" comes before
                // "10", which a string sort would reverse.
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

    /**
     * Returns true for a blank number, for any number outside messaeTypeArray, and for "activity".
     * Examples: "alarm" and "Warning" give false because matching ignores case, while "activity"
     * and "mytype" give true.
     */
    private boolean checkCustomType(String typeNumber) {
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
        // Fetches the summary service on every call and lets it compute the count for the data
        // type and bill type from the already loaded summaries.
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        return service.getQuantitySummaryCount(quantitySummaryInfos, dataType, billType);
    }

    @Override
    public List<Map<String, Object>> getMsgCenterCardOptions(String userId) {
        List<Map<String, Object>> optionList = new ArrayList<>();
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(Long.valueOf(userId), "mainPageCard");
        List<MessageMenuConfigObject> menuConfigObjects = MenuConfigUtil.getMenuConfig();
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

        List<Map<String, Object>> msgOfType = getCardOption(quantitySummaryInfos, menuConfigMap);
        optionList.addAll(msgOfType);

        return optionList;
    }

    /**
     * Adds a card for each non-task message type that is configured for the message center,
     * followed by the unread card.
     */
    private List<Map<String, Object>> getCardOption(List<QuantitySummaryInfo> quantitySummaryInfos, Map<String, MessageMenuConfigObject> menuConfigMap) {
        List<Map<String, Object>> optionList = new ArrayList<>();
        DynamicObject[] msgTypes = getMsgType();
        if (msgTypes != null && msgTypes.length > 0) {
            for (DynamicObject msgType : msgTypes) {
                if (!"task".equals(msgType.get("category")) && menuConfigMap.containsKey(msgType.get("number"))) {
                    String lang = RequestContext.get().getLang().toString();//zh_CN zh_TW en
                    String msgTypeName = msgType.getLocaleString("name").get(lang);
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

        // The unread count adds up only the "msg" summaries whose bill type is a configured menu
        // number. For example, notice=3 and warning=2 with only notice configured give 3.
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

    /**
     * Returns at most one entry, the locale value of the first template found, and an empty list
     * when none is found.
     */
    public List<String> getMessageTemplateByFilters(String type, String channel, String scene, String entityNumber) {
        List<String> templateList = new ArrayList<>();
        List<ILocaleString> tpl = getMessageTemplateLocaleByFilters(type, channel, scene, entityNumber);
        if (tpl != null && tpl.size() > 0) {
            templateList.add(tpl.get(0).getLocaleValue());
        }
        return templateList;
    }

    public List<ILocaleString> getMessageTemplateLocaleByFilters(String type, String channel, String scene, String entityNumber) {
        return MessageUtils.getMessageTemplateLocale(null, type, channel, scene, entityNumber);
    }

    public String getChannelsOfMsgType(String type) {
        // Returns an empty string when the type has no info.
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
        // An id for which StringUtils.isBlank holds fails with a null msg. Otherwise the message,
        // its main entity row and its receiver rows are deleted in a new transaction. Any
        // exception message becomes the result's "msg" value.
        Map<String, Object> resultInfo = new HashMap<>();
        boolean retractOK = true;
        String msg = null;
        if (StringUtils.isBlank(messageId)) {
            retractOK = false;
        } else {
            // 删除消息
            TXHandle tx = TX.requiresNew();
            try {
                List<Object> msgIds = new ArrayList<>();
                msgIds.add(messageId);
                // deleteMessage opens its own requiresNew transaction and catches its own errors.
                // What it deletes is therefore committed on its own and is not undone if the steps
                // below roll back.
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
        // Only entity, tags, type and unread filters are set here. Source, title and link-type
        // filters stay off, and start is 0, so top becomes the row limit.
        Map<String, Object> filterParams = new HashMap<>();
        filterParams.put("entityNumber", entityNumber);
        filterParams.put("tags", tags);
        filterParams.put("msgType", msgType);
        filterParams.put("unread", unread);
        int start = 0;
        int limit = top;
        return getMessageByFilter(userId, start, limit, filterParams);
    }



	@Override
	public List<Map<String, Object>> getMessageByFilter(String userId, int start, int limit, Map<String, Object> filterParams) {

		// The command-based query runs only when the new SQL is allowed and receiver data is
		// complete. Every filter value is turned into text with String.valueOf, so a null value
		// becomes the string "null".
		if (!WfConfigurationUtil.isNotQueryByNewSql() && WfConfigurationUtil.isRepaireMsgReceiverComplete()){
			Map<String, String> filterMap = new HashMap<>(filterParams.size());
			for (Map.Entry<String, Object> entry : filterParams.entrySet()){
				filterMap.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
			ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(Long.valueOf(userId), start, limit, "", "")
					.setSqlFilterMap(filterMap);
			return new GetMessageDataListForApiCmd(processDataEntityQueryParams).execute(Context.getCommandContext());
		}else {
			List<Map<String, Object>> msgData = new ArrayList<>();
			// Legacy path. A null collection, which is returned for an unknown msgType, yields an
			// empty list.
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

	/**
	 * filterParams must contain a Boolean "unread", which is unboxed directly. Parameters are
	 * bound in the order they are added: receiver id for the join, locale, receiver id for the
	 * where clause, then each optional filter in the order its clause is appended.
	 */
	private DynamicObjectCollection getMessageDataForApi(String userId, int start, int limit,
			Map<String, Object> filterParams) {
		List<Object> paramList = new ArrayList<Object>();
		paramList.add(Long.valueOf(userId));
		paramList.add(RequestContext.get().getLang().toString());
		paramList.add(Long.valueOf(userId));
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
				// An unknown type number makes the lookup fail, and the method then returns null
				// instead of an empty collection.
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
		// The SQL takes the first start+limit rows, and the ORM then slices out the page. For
		// example, start 20 and limit 10 select the top 30 and keep rows 20 to 29. A limit of 0
		// removes the cap and returns every row.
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
		// Entity number, tags and title are prefix matches such as "bill%", unlike dealTags4Sql,
		// which matches substrings.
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
		// "text" keeps messages whose content URL is null, empty or a single space, "link" keeps
		// the rest, and any other value adds no condition.
		if ("text".equalsIgnoreCase(linkMsgType)) {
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
		// Stack index 0 is getStackTrace and index 1 is this method, so index 2 is its caller.
		// Called from getMessageReadState it gives "bos.wf.<runtime class>.getMessageReadState".
		String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
		return new StringBuffer().append("bos.wf.").append(this.getClass().getName()).append(".").append(methodName)
				.toString();
	}

	@Override
	public Long getTaskCountByType(String userId, String dataType) {
		final MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
		List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(Long.parseLong(userId), dataType);
		int count = getQuantitySummary(quantitySummaryInfos, dataType, null);
		return count + 0L;
	}

	public void updateBadgeCount(List<Long> userIds) {
		// Duplicate user ids are removed before the badge update.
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

	/**
	 * Returns the message id, a toAll flag and receiver id lists split by read state. For messages
	 * sent to everyone only the "read" list is filled. Query errors are logged at debug level and
	 * whatever was collected so far is returned.
	 */
	public Map<String, Object> getMessageReadState(Long msgId) {

		Map<String, Object> messageReadData = new HashMap<String, Object>();

		// 查询该消息的接收者及阅读状态
		StringBuilder sql = new StringBuilder();
		// Once receiver data is complete, the receiver table holds the toAll flag itself and the
		// message table is not joined.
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
					// Each row overwrites the flag, so the value from the last row is kept.
					messageReadData.put("toAll", row.getBoolean("FTOALL"));
					String readState = row.getString("FREADSTATE");
					if ("read".equalsIgnoreCase(readState)) {
						readReceiverIds.add(row.getLong("FRECEIVERID"));
					} else if ("unread".equalsIgnoreCase(readState)) {
						unreadReceiverIds.add(row.getLong("FRECEIVERID"));
					}
				}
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
			Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(config, Map.class);
			if (!configMap.isEmpty() && StringUtils.isNotBlank(configMap.get("systemNotice"))) {
				Map<String, Object> systemNotice = (Map<String, Object>) configMap.get("systemNotice");
				Object st = systemNotice.get("showType");
				// The settings may arrive as text or as numbers. Each accepted form is converted,
				// and any other form keeps the default.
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
		if (currentTime <= (createTime + timeOut)) {
			param.put("showType", showType);
			param.put("timeOut", timeOut);
			ILocaleString title = msgData.getLocaleString("title");
			ILocaleString content = msgData.getLocaleString("content");
			param.put("content", WfUtils.isEmpty(content) ? "" : content.toString());
			param.put("title", WfUtils.isEmpty(title) ? "" : title.toString());
			// The plain strings go into title and content, and the locale objects go into
			// messageTitle and messageContent for the receiving side.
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
			// An explicit noticeType wins. Otherwise one of two fixed type ids selects "activity"
			// or "notice". Any other type leaves msgType unset.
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
		// The window runs back queryDays days from now. For example, 5 days gives 5*24*3600*1000 =
		// 432000000 ms. The 1000L forces long arithmetic.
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
					// A second receiver row for the same message replaces the first one in both
					// msgMap and idsMap.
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
			map.putAll(MessageUtils.wrapResult(e.getMessage(), null));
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
		Object configValue = MessageServiceUtil.getConfigCenterProperty(type, key);
		if (configValue != null) {
			confVal = Integer.parseInt((String) configValue);
		}
		Integer resultVal = defaultValue;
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
			// The single placeholder is widened to one per id, for example three ids give "in
			// (?,?,?)", and the ids are bound in list order.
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





	/**
	 * Adds content URL, config and content to the entries already in msgMap, reading the request
	 * language's rows for the given ids. Rows for ids not in msgMap are ignored, and errors are
	 * reported through map.
	 */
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

			String newSql = sql.toString().replaceAll("\\?", WfUtils.getQuestionMarkList(msgIds.size()));
			dataSet = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, newSql, msgIds.toArray());
			if (dataSet != null) {
				Iterator<Row> iterator = dataSet.iterator();
				while (iterator.hasNext()) {
					Row msgData = iterator.next();

					DynamicObject msgObj = msgMap.get(msgData.getLong("id"));
					if (msgObj != null) {
						msgObj.set("contenturl", msgData.get("contenturl"));
						msgObj.set("config", msgData.get("config"));
						// An empty content field falls back to the content summary column.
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
			map.putAll(MessageUtils.wrapResult(e.getMessage(), null));
			return;
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}

	}

	private boolean canCorrectQSInfos() {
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
			if (WfUtils.isNotEmpty(loginUserSign)) {
				return;
			}

			boolean isImmediatelyhandle = true;
			int userLoginSampleSpacing = 4;

			final String config = WfConfigurationUtil.getLoginUserCorrectConfig();
			if (config != null) {
				// The config is a comma list: the first entry is the interval in hours and the
				// fifth, when present, is the immediate-handling flag. For example "6,a,b,c,false"
				// keeps the sign for 21600 seconds and sets the flag to false.
				final String[] configs = config.split(",");
				userLoginSampleSpacing = Integer.parseInt(configs[0]);
				if (configs.length >= 5) {
					isImmediatelyhandle = Boolean.parseBoolean(configs[4]);
				}
			}

			Map params = new HashMap();
			params.put("isImmediatelyhandle", isImmediatelyhandle);

			MsgServiceCacheHelper.putLoginUserSign(userId, userLoginSampleSpacing * 3600);
			final ConcurrentDataService concurrentDataService = ConcurrentDataService.create();
			concurrentDataService.gatherConcurrentData(userId, null, ConcurrentBizType.CORRECTLOGINUSERQSINFO, params);
		} catch (Exception ex) {
			printLog("correct_quantitySummaryInfo_hasException:" + WfUtils.getExceptionStacktrace(ex));
		}
	}

	/**
	 * Sends the user's pending popup notices and activities when they log in and returns a result
	 * holding the ids sent. It first starts the summary correction, then reads the popup messages
	 * through whichever path the receiver-data flag selects. After that it loads the full
	 * translations and sends each message whose timeout has not passed.
	 */
	public Map<String, Object> sendNoticeMessageByLoginUser(Long userId) {
		gatherLoginUserData(userId);
		Map<String, Object> map = new HashMap<String, Object>();

		Map<Long, DynamicObject> msgMap = new HashMap<Long, DynamicObject>();
		List<Long> msgIds = new ArrayList<Long>(1);

		if (!WfConfigurationUtil.isRepaireMsgReceiverComplete()) {

			StringBuilder sql = new StringBuilder("select ");
			// Bind order matches the SQL: receiver id in the join, language for the locale join,
			// and receiver id again in the where clause.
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

					// If there are no rows, msgIds stays empty and the method still returns a
					// success result, unlike the complete-receiver path.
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
			// No popup messages returns the map untouched rather than a "success" result; a failed
			// query returns its error result.
			if (msgMap.isEmpty() || !map.isEmpty()) {
				return map;
			}
			msgIds = msgMap.keySet().stream().collect(Collectors.toList());
			packageMsgData(map, msgMap, msgIds);
			if (!map.isEmpty()) {
				return map;
			}
		}

		try {
			// The translation overlay must run before sending, because sending turns the title and
			// content into the strings that are displayed.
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
				DynamicObject msgObject = msgMap.get(obj.getLong("id"));
				msgObject.set("title", obj.get("title"));
				msgObject.set("content", obj.get("content"));
			}
		} catch (Exception e) {
			logger.info("queryTitleAndContentByMsgId:" + WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * Starts the engine on first use and throws if no task service is available afterwards, so
	 * callers always get a non-null service.
	 */
	@Override
	public TaskService getTaskService() {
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

	/**
	 * Checks the input in a fixed order: the object, then name and subject, then category,
	 * starter, entity, business key and bill number, then participants. It returns a failure map
	 * naming the missing parts instead of throwing, and creates the task only when all checks
	 * pass.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> createTask(TaskEntityInfo taskEntityInfo) {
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

	/**
	 * A missing userId falls back to the current request user, and missing variables get a new map
	 * tagged with the API terminal. A success result carrying the engine's JSON is returned
	 * whenever the engine call returns.
	 */
	public Map<String, Object> batchComplateTasks(List<Long> taskIds, Long userId, ILocaleString opinion,
			Map<String, Object> variables) {
		if (taskIds == null || taskIds.size() == 0) {
			return CustomTaskUtils.getResult(Boolean.FALSE, "taskIds is empty");
		}
		if (WfUtils.isEmpty(opinion)) {
			return CustomTaskUtils.getResult(Boolean.FALSE, "task opinion is empty");
		}
		if (userId == null) {
			String uId = RequestContext.get().getUserId();
			userId = Long.parseLong(uId);
		}
		if (variables == null) {
			variables = new HashMap<String, Object>();
		}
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
		// A distributed lock per task id keeps concurrent participant updates for the same task
		// apart. tryLock waits up to 60000 ms, and if the lock is not obtained res stays null and
		// a failure is returned.
		try (DLock dLock = DLock.create(String.format("wf/updateparticipant/%s", taskId),
				"updateParticipant[" + taskId + "]").fastMode()) {
			boolean lockSuccess = dLock.tryLock(60 * 1000L);
			if (lockSuccess) {
				taskService = getTaskService();
				res = taskService.adminTransferTasks(String.valueOf(taskId), WfUtils.listToString(userIds, ","),
						new LocaleString("transferByApi"), false);
			}
		}
		if (res == null) {
			return CustomTaskUtils.getResult(Boolean.FALSE,
					String.format("update task [%s] participant [%s] fail and details is %s", taskId, userIds,
							"res is null"),
					null);
		}
		String details = res.get("details");
		// Non-empty details from the engine mean the transfer failed, and they are passed back in
		// the message.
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

	/**
	 * Builds the same mobile share URL as buildMsgCommonUrl from explicit arguments, and requires
	 * formId, mobFormId and pkId. Extra params are appended except for the MOBURLPARAMS keys, and
	 * String values are encoded.
	 */
	public Map<String, Object> builMessageUrl(String formId, String mobFormId, Long pkId, Map<String, Object> param) {
		StringBuilder msgUrl = new StringBuilder();
		if (StringUtils.isBlank(formId) || StringUtils.isBlank(pkId) || StringUtils.isBlank(mobFormId)) {
			return MessageUtils.wrapResult(false,
					ResManager.loadKDString("缺少必须的参数", "MessageCenterServiceImpl_7", "bos-wf-message", new Object[0]), null);
		} else {
			msgUrl.append(UrlService.getDomainContextUrl());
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

	/**
	 * Does nothing for a null or zero message id, an empty user list, or when no receiver rows
	 * match. Otherwise it sets the popup flag on the matching receiver rows and saves them in the
	 * caller's transaction.
	 */
	public void setMessagePopup(Long messageId, List<Long> userIds, boolean popupState) {
		logger.debug("MessageCenterServiceImpl_setMessagePopup messageId :" + messageId + ", userIds: " + userIds
				+ ", popupState: " + popupState);

		if (messageId == null || messageId == 0) {
			return;
		}
		if (userIds == null || userIds.isEmpty()) {
			return;
		}
		QFilter q1 = new QFilter("messageid", "=", messageId);
		QFilter q2 = new QFilter("receiverid", "in", userIds);
		QFilter[] filters = new QFilter[] { q1, q2 };

		DynamicObject[] msgReceivers = BusinessDataServiceHelper.load("wf_msg_receiver", "popup", filters);
		if (msgReceivers == null || msgReceivers.length == 0) {
			return;
		}
		for (DynamicObject msgReceiver : msgReceivers) {
			msgReceiver.set("popup", popupState);
		}
		SaveServiceHelper.save(msgReceivers);
	}

	/**
	 * Marks one message read for one user and records the terminal way. The state change and the
	 * event share a new transaction. Unlike setReadState, it rethrows failures.
	 */
	@Override
	public void setMsgReadStateAndTerminalWay(Long msgId, Long userId, String terminalWay) {
		TXHandle tx = TX.requiresNew();
		try {
			List<Object> msgIds = new ArrayList<Object>(1);
			msgIds.add(msgId);
            MessageOperateUtils.setMessageReadState(msgIds, "read", userId, terminalWay);
            updateMessageRedStatusEvent(msgIds, "read", userId);
		} catch (Exception e) {
			tx.markRollback();
			logger.error("MessageCenterServiceImpl#setMsgReadStateAndTerminalWay", e);
			throw new WFMessageServiceException(e, WFErrorCode.messageServiceError(), e.getMessage());
		} finally {
			tx.close();
		}
	}

	public void clearMsgPersonalTopIdsCache(Long userId) {
		// A null or zero user id leaves the cache untouched.
		if (userId == null || userId.equals(0L)) {
			return;
		}
		MsgServiceCacheHelper.removeMsgPersonalSettingDataTopIdsCacheAll(userId);
	}


    public SmsUsingQuantities getSmsUsingQuantitySummary() {
        return MessageOperateUtils.getSmsUsingQuantitySummary();
    }

    /**
     * Returns popup activity messages for the user that target at least one of the given apps and
     * whose timeout has not passed. Each entry holds display settings from its JSON config. Query
     * errors are logged at debug level and the list built so far is returned.
     */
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
            // First collects the receiver row ids inside the configured day window for the
            // activity type with popup on. If there are none, the method returns without running
            // the second query.
            StringBuilder receiverSql = new StringBuilder("select fid from t_wf_msgreceiver where freceiverid = ? ");
            receiverSql.append(" and fcreatedate >= ? and fcreatedate <= ? ");
            receiverSql.append(" and ftype = 1223746113903789056 and fpopup = '1';");
            Object[] receiverParams = new Object[] {userId, startDate, endDate};
            List<Long> msgReceiverIds = new ArrayList(5);

            try (
                    DataSet receiverDataSet = DB.queryDataSet(this.createAlgoKey(), DBRoute.workflow, receiverSql.toString(), receiverParams);){
                Iterator iterator = receiverDataSet.iterator();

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
            // Writes one placeholder per id and closes the list. For example, three ids give "in
            // (?,?,?) order by a.fid;".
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

        // An empty apps argument gives an empty set, so every message that names target apps is
        // skipped. Messages without appNum are still kept.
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
                    Map<String, Object> configMap = SerializationUtils.fromJsonString(config, Map.class);
                    if (!configMap.isEmpty() && StringUtils.isNotBlank(configMap.get("systemNotice"))) {
                        Map<String, Object> systemNotice = (Map)configMap.get("systemNotice");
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
                        // showType is passed on as text whatever type it had in the config.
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
                // Keeps the message only while now is no later than createdate plus timeOut, with
                // TIMEOUT as the default.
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

    /**
     * Maps a request object onto getMessageByFilter. Null strings become empty, a missing user
     * becomes the current user, and a missing unread flag defaults to true, so callers get only
     * unread messages unless they pass false.
     */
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

            // An unknown message type is only logged. The query still runs, and the legacy path
            // then returns an empty list.
            if (!isMsgTypeExist) {
                logger.debug("the params is error");
            }
        }

        filterPrarms.put("entitynumber", entityNumber);
        // Both key spellings carry the same entity number.
        filterPrarms.put("entityNumber", entityNumber);
        filterPrarms.put("tags", tag);
        filterPrarms.put("msgType", msgType);
        filterPrarms.put("title", title);
        filterPrarms.put("linkMsgType", linkMsgType);
        filterPrarms.put("unread", unread);
        // The source filter is set only for NoCodeFlow requests, and every other source value is
        // ignored.
        if (ModelType.NoCodeFlow.name().equalsIgnoreCase(messageRequestInfo.getSource())) {
            filterPrarms.put("source", messageRequestInfo.getSource());
        }

        return this.getMessageByFilter(userIdStr, start, limit, filterPrarms);
    }

    /**
     * Sends msgIds, userId and state as JSON to the read-status event subscribers. Failures are
     * rethrown as a checked Exception so that the caller's transaction is rolled back.
     */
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

    /**
     * Sends the deleted ids and user as JSON to the delete event subscribers, and rethrows
     * failures as a checked Exception.
     */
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

    /**
     * Validates the ids, loads the valid messages and fills each one's receiver ids from the
     * receiver table. If every id is invalid, or the list is empty, the result maps a localized
     * error text to null. Load errors are logged at debug level, and the messages converted so far
     * are returned, possibly without receivers.
     */
    @Override
    public Map<String, Object> getMessageById(List<Long> messageIds) {
        Map<String, Object> ret = new HashMap(1);
        if (messageIds != null && !messageIds.isEmpty()) {
            Map<String, List<Long>> checkedMessageIds = MsgCenterAPIUtils.checkAndFilterMessageIds(messageIds);
            List<Long> errorIds = checkedMessageIds.get("errorIds");
            List<Long> rightIds = checkedMessageIds.get("rightIds");
            if (errorIds.size() == messageIds.size()) {
                ret.put(ResManager.loadKDString("参数错误，请检查。", "MessageCenterErrorCode_24", "bos-wf-message", new Object[0]), null);
                return ret;
            }

            List<MessageInfo> messageInfos = new ArrayList();
            DataSet dataSet = null;

            try {
                QFilter[] filters = null;
                // A single id uses "=" and several ids use "in". The same split is applied to the
                // receiver query below.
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
                            // Messages without receiver rows keep the user ids set during
                            // conversion.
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

    /**
     * Stores a channel's mobile app config taken from a JSON string that must contain eid,
     * accountId and secret. An empty stored config is replaced, and the agent id is set as well.
     * Errors are logged and the channel is left unchanged.
     */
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
                // Zero is kept when the query returns no row.
                count = row.getLong("count");
            }
        }

        return count;
    }

    public Map<String, Object> getEnableChannel() {
        Map<String, Object> channels = new HashMap(10);
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        // Only enabled channels are returned, as number mapped to the full multi-language name.
        DynamicObjectCollection objects = orm.query("msg_channel", "id,number,name", new QFilter[] {new QFilter("enable", "=", '1')});
        if (objects != null && objects.size() > 0) {
            for (DynamicObject obj : objects) {
                channels.put(obj.getString("number"), obj.get("name"));
            }
        }

        return channels;
    }

    /**
     * Enriches the message first and then validates it as a single send, which is allowed to fall
     * back to a message-center template. It returns null when the message passes, after the SMS
     * license flags are set, and the failing check map otherwise.
     */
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



  /**
   * Checks every message and splits the list into ids and messages that passed, keeping their
   * input order, and a map from each rejected message to its reason. Each message is enriched
   * first, then checked for required fields, and then checked against the context and for content.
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
      wrapMessageInfo(messageInfo, messageContext);

      Map<String, Object> checkResult = checkMessageMustInputProperties(messageInfo);
      if (!(boolean) checkResult.get("result")) {
        logger.debug(
            String.format("sendMessagesApi-checkNotPass, traceId:[%s] description:[%s] message:%s",
                traceId, checkResult.get("description"), messageInfo));
        messageInfosNotPass.put(messageInfo, (String) checkResult.get("description"));
        continue;
      }

      checkResult = checkBatchMessageInfo(messageInfo, messageContext);
      if (!(boolean) checkResult.get("result")) {
        logger.debug(
            String.format("sendMessagesApi-checkNotPass, traceId:[%s] description:[%s] message:%s",
                traceId, checkResult.get("description"), messageInfo));
        messageInfosNotPass.put(messageInfo, (String) checkResult.get("description"));
        continue;
      }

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
   * Copies every entry of the given map into a new LocaleString. Values must be Strings, and a
   * null property gives an empty LocaleString.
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

    // ORM locale values are turned into plain LocaleString objects before the message is copied
    // per channel.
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

    // Plain content and title fill the locale fields when those are empty, so later checks can
    // rely on the locale fields.
    if (WfUtils.isEmpty(message.getMessageContent()) && WfUtils.isNotEmpty(message.getContent())) {
      message.setMessageContent(WfMultiLangUtils.getMultiLangValue(message.getContent()));
    }

    if (WfUtils.isEmpty(message.getMessageTitle()) && WfUtils.isNotEmpty(message.getTitle())) {
      message.setMessageTitle(WfMultiLangUtils.getMultiLangValue(message.getTitle()));
    }

    if (WfUtils.isEmpty(message.getType())) {
      message.setType("message");
    }

    String channelData;
    // Without explicit channels, the channels configured for the message type in the send context
    // are used. A type missing from the context gets no channels, and splitMessageInfo then sends
    // it to the message center only.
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

    // toAll survives only with no explicit users, a notice or activity type, and a channel value
    // of exactly "sysnotice". For example, "sysnotice,mc" clears it because the whole string is
    // compared.
    if (message.isToAll() && ((message.getUserIds() != null && !message.getUserIds().isEmpty())
        || !(("notice".equalsIgnoreCase(message.getType())
            || "activity".equalsIgnoreCase(message.getType()))
            && ("sysnotice".equalsIgnoreCase(message.getNotifyType()))))) {
      message.setToAll(Boolean.FALSE);
    }

    // When an entity is given, the source falls back to the entity's business app number.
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

    if (WfUtils.isEmpty(message.getNestAppid()) && WfUtils.isNotEmpty(message.getSource())) {
		message.setNestAppid(message.getSource());
	}

    // 消息id若不存在，则生成
    if (WfUtils.isEmpty(message.getId())) {
      message.setId(DBServiceHelper.genGlobalLongId());
    }

    // A generated mobile URL is stored only when buildMsgCommonUrl produced one.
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
   * Trims each comma entry and drops blank ones. For example " mc , ,sms " gives "mc,sms". A blank
   * input gives an empty string.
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
    // a blank last entry leaves the comma after the last channel
    if (channelData.length() > 0 && channelData.charAt(channelData.length() - 1) == ',') {
      channelData.setLength(channelData.length() - 1);
    }
    return channelData.toString();
  }

  /**
   * A given sender id must appear in the context's sender mapping, and a given entity number must
   * appear in its entity mapping. The content and attachment checks run only after both pass.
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

  /**
   * Checks receivers, content, content size and attachments, and stops at the first failure. Batch
   * sends never fall back to a message-center template, while single sends may when no content,
   * title or SMS template is given at all.
   */
  private Map<String, Object> checkMessageInfo(MessageInfo message, boolean isBatchApi) {
    // userid、phone和email检查
    List<Long> userIds = message.getUserIds();
    if (userIds == null || userIds.isEmpty()) {
      boolean toAll = message.isToAll();
      Map<String, Object> param = message.getParams();
      Object phone = param.get("phone");
      Object email = param.get("email");
      // Without user ids the message needs toAll or a phone or email in its params. params must
      // not be null here.
      if (!toAll && StringUtils.isBlank(phone) && StringUtils.isBlank(email)) {
        return MessageUtils.wrapResult(Boolean.FALSE, "sendMessageApiUserId is null", null);
      }

    }

    ILocaleString messageContent = message.getMessageContent();
    String content = message.getContent();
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
        // Without content, an SMS template number makes the content from the template and its
        // variables. Otherwise the title becomes the content.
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

    if (MessageUtils.isMessageContentBeyondLimit(message.getMessageContent())) {
      return MessageUtils.wrapResult(Boolean.FALSE,
          "MessageCenterServiceImpl--content size beyond limit", null);
    }

    MessageAttachment attachment = message.getAttachment();
    if (attachment != null) {
      List<byte[]> attachments = attachment.getAttachments();
      List<String> attachmentNames = attachment.getAttachmentNames();
      // Attachments and names must both be present and of equal length, because they are paired by
      // position.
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

  /**
   * Runs only when the channel list contains "sms" as a substring and the caller has not set the
   * license flag. Both flags receive the same license result.
   */
  private void wrapSmsLicense(MessageInfo messageInfo) {
    String msgChannels = messageInfo.getNotifyType();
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
   * Collects the name of every missing required field, each followed by " |", and drops the final
   * "|". For example, missing tag and bizDataId give "messageInfo[ tag | bizDataId ] property is
   * empty". It runs after wrapMessageInfo, which fills the nest fields from entity, business data
   * id and source.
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

    // Once an SMS template is involved, the template number is required and title and content
    // become optional. A template variable without a number fails.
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

    // Messages tied to an entity need a business data id, while messages without an entity need a
    // source.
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
    // No channel means a single copy, counted as an explicit message-center copy.
    if (messageChannel == null || MessageUtils.isEmpty(messageChannel.trim())) {
      messageList.add(clone(messageInfo, MessageChannels.MC.getNumber(), null, true));
    } else {
      String channels = messageChannel.trim();
      String[] cs = channels.split(",");
      boolean hasMCenterChannel = false;
      for (String c : cs) {
        String channelTrim = c.trim();
        if (!MessageUtils.isEmpty(channelTrim)) {
          // Matching uses the untrimmed entry, so it relies on wrapMessageInfo having trimmed the
          // list already.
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

  /**
   * Creates one channel's copy of a message with its own user id list and params map, so changes
   * for one channel do not reach the others or the source message. Attachments are kept only for
   * email channels.
   */
  private MessageInfo clone(MessageInfo mcMessage, String channelNumber,
      SendMessageContext messageContext, boolean isExplicitMCenter) {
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
      channelMessage.setAttachment(null);
    }

    // Each copy gets a new global id, except an explicit message-center copy without
    // noSaveMessage, which reuses the message id. The implicit copy always gets a new id.
    Long channelMsgId = DBServiceHelper.genGlobalLongId();
    if (MessageChannels.MC.getNumber().equals(channelNumber)) {
      // 是否设置了不生成消息中心消息
      Map<String, Object> msgParams = mcMessage.getParams();
      boolean hasNoSaveMessage = false;
      if (msgParams != null) {
		hasNoSaveMessage = Boolean.TRUE.equals(msgParams.get("noSaveMessage"));
	}

      if (isExplicitMCenter && !hasNoSaveMessage) {
		channelMsgId = mcMessage.getId();
	}
      // Message-center copies remember the full channel list, because their own notify type has
      // been narrowed to the message-center channel.
      channelMessage.putParam("originalNotifyType", mcMessage.getNotifyType());
    }
    channelMessage.setChannelMsgId(channelMsgId);
    return channelMessage;
  }

  /**
   * A non-empty validation map is returned as the result. Otherwise a missing user defaults to the
   * current user and a limit of 0 becomes 20, both set on the caller's params object. The
   * single-table command runs only when the new SQL is allowed and receiver data is complete.
   */
  public Map<String, Object> getMessageDatas(String messageType,
      MessageCenterParams messageCenterParams) {
    Map<String, Object> returnDate = checkQueryFields(messageType, messageCenterParams);
    if (returnDate != null && returnDate.size() > 0) {
		return returnDate;
	}

    if (WfUtils.isEmpty(messageCenterParams.getUserId())) {
      long userId = RequestContext.get().getCurrUserId();
      messageCenterParams.setUserId(userId);
    }
    if (messageCenterParams.getLimit() == 0) {
      messageCenterParams.setLimit(20);
    }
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

	
	/**
	 * A failed validation returns 0, which a caller cannot tell apart from a real zero count. The
	 * limit default and the command routing are the same as in getMessageDatas.
	 */
	@Override
    public Long getMessageDatasCount(String dataQueryType, MessageCenterParams messageCenterParam) {
		//校验参数
		Map<String, Object> returnDate = checkQueryparamsByCount(dataQueryType, messageCenterParam);
		if(returnDate != null && returnDate.size()>0){
			return 0L;
		}
		if(messageCenterParam.getLimit()==0){
			messageCenterParam.setLimit(20);
		}
		
		//是否优化修复接收人数据完成
		if(WfConfigurationUtil.isNotQueryByNewSql() || !WfConfigurationUtil.isRepaireMsgReceiverComplete())
			return new GetMessageDataCountForNewApiMultipTableCmd(messageCenterParam, dataQueryType).execute(Context.getCommandContext());
		else 
			return new GetMessageDataCountForNewApiSingleTableCmd(messageCenterParam, dataQueryType).execute(Context.getCommandContext());
    }

	/**
	 * Validates the list fields for the given type and returns the error map if there is one.
	 * Otherwise the task engine runs the query. The other task list methods below follow the same
	 * pattern with their own type.
	 */
	@Override
	public Map<String, Object> getToHandleTasks(MessageCenterParams messageCenterParam) {
		//校验字段是否合法
		Map<String, Object> returnDate = checkQueryFields("toHandle", messageCenterParam);
		if(returnDate != null && returnDate.size()>0){
			return returnDate;
		}
		return getTaskService().getMessageCenterDatas("toHandle", messageCenterParam);
	}

	@Override
	public Map<String, Object> getTransferTasks(String dataQueryType, MessageCenterParams messageCenterParam) {
		//校验字段是否合法
		Map<String, Object> returnDate = checkQueryFields(dataQueryType, messageCenterParam);
		if(returnDate != null && returnDate.size()>0){
			return returnDate;
		}
		return getTaskService().getMessageCenterDatas(dataQueryType, messageCenterParam);
	}
	
	@Override
	public Map<String, Object> getDelegateTasks(String dataQueryType, MessageCenterParams messageCenterParam) {
		//校验字段是否合法
		Map<String, Object> returnDate = checkQueryFields(dataQueryType, messageCenterParam);
		if(returnDate != null && returnDate.size()>0){
			return returnDate;
		}
		return getTaskService().getMessageCenterDatas(dataQueryType, messageCenterParam);
	}

	@Override
	public Map<String, Object> getHandledTasks(MessageCenterParams messageCenterParam) {
		//校验字段是否合法
		Map<String, Object> returnDate = checkQueryFields("handled", messageCenterParam);
		if(returnDate != null && returnDate.size()>0){
			return returnDate;
		}
		return getTaskService().getMessageCenterDatas("handled", messageCenterParam);
	}

	@Override
	public Map<String, Object> getToApplyProcess(MessageCenterParams messageCenterParam) {
		//校验字段是否合法
		Map<String, Object> returnDate = checkQueryFields("toApply", messageCenterParam);
		if(returnDate != null && returnDate.size()>0){
			return returnDate;
		}
		return getTaskService().getMessageCenterDatas("toApply", messageCenterParam);
	}

	@Override
	public Map<String, Object> getApplyedProcess(MessageCenterParams messageCenterParam) {
		//校验字段是否合法
		Map<String, Object> returnDate = checkQueryFields("applyed", messageCenterParam);
		if(returnDate != null && returnDate.size()>0){
			return returnDate;
		}
		return getTaskService().getMessageCenterDatas("applyed", messageCenterParam);
	}

	/**
	 * Validates only the query type and answers 0 when it is invalid. Otherwise the task engine
	 * counts. The other count methods below follow the same pattern.
	 */
	@Override
	public Long getToHandleTaskCount(MessageCenterParams messageCenterParam) {
		//校验参数
		Map<String, Object> returnDate = checkQueryparamsByCount("toHandle", messageCenterParam);
		if(returnDate != null && returnDate.size()>0){
			return 0L;
		}
		return getTaskService().getMessageCenterDataCount("toHandle", messageCenterParam);
	}

	@Override
	public Long getTransferTaskCount(String dataQueryType,MessageCenterParams messageCenterParam) {
		//校验参数
		Map<String, Object> returnDate = checkQueryparamsByCount(dataQueryType, messageCenterParam);
		if(returnDate != null && returnDate.size()>0){
			return 0L;
		}
		return getTaskService().getMessageCenterDataCount(dataQueryType, messageCenterParam);
	}
	
	@Override
	public Long getDelegateTaskCount(String dataQueryType,MessageCenterParams messageCenterParam) {
		//校验参数
		Map<String, Object> returnDate = checkQueryparamsByCount(dataQueryType, messageCenterParam);
		if(returnDate != null && returnDate.size()>0){
			return 0L;
		}
		return getTaskService().getMessageCenterDataCount(dataQueryType, messageCenterParam);
	}

	@Override
	public Long getHandledTaskCount(MessageCenterParams messageCenterParam) {
		//校验参数
		Map<String, Object> returnDate = checkQueryparamsByCount("handled", messageCenterParam);
		if(returnDate != null && returnDate.size()>0){
			return 0L;
		}
		return getTaskService().getMessageCenterDataCount("handled", messageCenterParam);
	}

	@Override
	public Long getToApplyProcessCount(MessageCenterParams messageCenterParam) {
		//校验参数
		Map<String, Object> returnDate = checkQueryparamsByCount("toApply", messageCenterParam);
		if(returnDate != null && returnDate.size()>0){
			return 0L;
		}
		return getTaskService().getMessageCenterDataCount("toApply", messageCenterParam);
	}

	@Override
	public Long getApplyedProcessCount(MessageCenterParams messageCenterParam) {
		//校验参数
		Map<String, Object> returnDate = checkQueryparamsByCount("applyed", messageCenterParam);
		if(returnDate != null && returnDate.size()>0){
			return 0L;
		}
		return getTaskService().getMessageCenterDataCount("applyed", messageCenterParam);
	}
	
	/**
	 * Rejects a null parameter object, an empty type, or a type with no known fields, returning an
	 * error map with a localized message. An empty map means the query may run. Unlike
	 * checkQueryFields, it does not check requested list fields.
	 */
	private Map<String, Object> checkQueryparamsByCount(String dataQueryType,
			MessageCenterParams messageCenterParam){
		Map<String, Object> returnDate = new HashMap<String, Object>();
		String msg = "";
		
		//校验查询类型
		if(messageCenterParam == null || WfUtils.isEmpty(dataQueryType)){
			msg = ResManager.loadKDString("必传参数为空，请检查。", "MessageCenterServiceImpl_14",
					"bos-wf-message", new Object[] {});
			returnDate.put("message", msg);
			return returnDate;
		}
		List<Map<String, String>> currentFields = getTaskAndMessageFields(dataQueryType);
		if(currentFields == null || currentFields.size() ==0){
			msg = ResManager.loadKDString("传入的查询类型不存在，请检查。", "MessageCenterServiceImpl_15",
				"bos-wf-message", new Object[] {});
			returnDate.put("message", msg);
			return returnDate;
		}
		
		return returnDate;
	}
	
	/**
	 * Same type checks as checkQueryparamsByCount, plus every requested list field must be a known
	 * field key of that type. Unknown ones are listed joined by "、"; for example [title, foo] with
	 * foo unknown gives "foo、".
	 */
	private Map<String, Object> checkQueryFields(String dataQueryType,
			MessageCenterParams messageCenterParam){
		Map<String, Object> returnDate = new HashMap<String, Object>();
		String msg = "";
		
		//校验查询类型
		if(WfUtils.isEmpty(dataQueryType)){
			msg = ResManager.loadKDString("必传参数为空，请检查。", "MessageCenterServiceImpl_14",
					"bos-wf-message", new Object[] {});
			returnDate.put("message", msg);
			return returnDate;
		}
		List<Map<String, String>> currentFields = getTaskAndMessageFields(dataQueryType);
		if(currentFields == null || currentFields.size() ==0){
			msg = ResManager.loadKDString("传入的查询类型不存在，请检查。", "MessageCenterServiceImpl_15",
				"bos-wf-message", new Object[] {});
			returnDate.put("message", msg);
			return returnDate;
		}
		
		//校验查询字段
		List<String> currentFieldList = new ArrayList<String>(currentFields.size());
		for(Map<String, String> map : currentFields){
			currentFieldList.add(map.get("fieldKey"));
		}
		StringBuilder message = new StringBuilder();
		if(messageCenterParam.getListFields() != null){
			for(String field : messageCenterParam.getListFields()){
				if(!currentFieldList.contains(field)){
					message.append(field).append("、");
				}
			}
		}
		if(message.length()>0){
			msg = String.format(ResManager.loadKDString("当前查询字段存在不是列表字段：%s", "MessageCenterServiceImpl_16",
				"bos-wf-message", new Object[] {}), message.toString());
			returnDate.put("message", msg);
		}
		
		return returnDate;
	}
	
	/**
	 * Returns name and key pairs of the list fields for a query type. Built-in message types and
	 * any custom message type share the message fields, and any other type returns null.
	 * dataQueryType must not be null, because the switch would throw, which is why callers check
	 * for empty first.
	 */
	@Override
	public List<Map<String, String>> getTaskAndMessageFields(String dataQueryType) {
		List<String[]> fields;
		switch (dataQueryType) {
		case "toHandle":
			fields = DynamicFieldsService.create().getToHandleTaskListFislds(null);
			break;
		case "transferToHandle":
			fields = DynamicFieldsService.create().getToHandleTaskListFislds("transfer");
			break;
		case "transferHandled":
			fields = DynamicFieldsService.create().getHandleTaskListFislds("transfer");
			break;
		case "delegateToHandle":
			fields = DynamicFieldsService.create().getToHandleTaskListFislds("delegate");
			break;
		case "delegateHandled":
			fields = DynamicFieldsService.create().getHandleTaskListFislds("delegate");
			break;
		case "handled":
			fields = DynamicFieldsService.create().getHandleTaskListFislds(null);
			break;
		case "toApply":
			fields = DynamicFieldsService.create().getExecutionListFislds();
			break;
		case "applyed":
			fields = DynamicFieldsService.create().getHistoricProcessInstanceListFislds();
			break;
		case "message":
		case "activity":
		case "notice":
		case "warning":
		case "alarm":
			fields = DynamicFieldsService.create().getMessageListFislds();
			break;
		default:
			// 默认处理：只要是自定义消息中心类别则取消息字段
			if (MessageUtils.isCustomMsgType(dataQueryType)) {
				fields = DynamicFieldsService.create().getMessageListFislds();
				break;
			}

			return null;
		}
		if(fields == null){
			return null;
		}
		List<Map<String, String>> fieldList = new ArrayList<Map<String, String>>(fields.size());
		Map<String, String> map;
		for(String[] arr : fields){
			map = new HashMap<String, String>(2);
			// Each field array is read as display name first and key second.
			map.put("fieldName", arr[0]);
			map.put("fieldKey", arr[1]);
			
			fieldList.add(map);
		}
		return fieldList;
	}

	@Override
	public List<Map<String, Object>> getTaskAndMessageCategory() {
		return DynamicFieldsService.create().getTaskAndMessageMenu();
	}

	@Override
	public List<Map<String, Object>> getUserFilterSchemes(String entityId) {
		return DynamicFieldsService.create().getListFilterScheme(entityId);
	}
	
	@Override
	public DynamicObjectCollection getMessageDataList(ProcessDataEntityQueryParams processDataEntityQueryParams) {
		return new GetMessageDataListForMessageCenterCmd(processDataEntityQueryParams).execute(Context.getCommandContext());
	}

	@Override
	public Long getMessageDataCount(ProcessDataEntityQueryParams processDataEntityQueryParams) {
		return new GetMessageDataCountForMessageCenterCmd(processDataEntityQueryParams).execute(Context.getCommandContext());
	}
	/**
	 * Builds only the cards named in itemKey, compared without case. The fixed cards follow the
	 * order of the keys, the application cards appear only when their menu is configured, and
	 * message-type and unread cards are added at the end whatever their position. An empty itemKey
	 * returns an immutable empty list.
	 */
	@Override
	public List<Map<String, Object>> getMsgCenterCardOptions(String userId, List<String> itemKey) {

		if (itemKey.isEmpty()) {
			return Collections.emptyList();
		}

		List<MessageMenuConfigObject> menuConfigObjects = MenuConfigUtil.getMenuConfig();
		Map<String, MessageMenuConfigObject> menuConfigMap = menuConfigObjects.stream()
				.filter(item -> item.isMsgcentershow())
				.collect(Collectors.toMap(e -> e.getNumber(), Function.identity()));

		List<Map<String, Object>> optionList = new ArrayList<>();
		MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
		List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummaryByItemKey(Long.valueOf(userId),"mainPageCard", itemKey);
		
		List<String> msgItemKeys = new ArrayList<>(itemKey.size());
		for (String key : itemKey) {
			if (key.equalsIgnoreCase("tohandle")) {
				buildToHandleCard(optionList, quantitySummaryInfos, false);
			}
			if (key.equalsIgnoreCase("handled")) {
				buildHandledCard(optionList, quantitySummaryInfos, false);
			}
			if (key.equalsIgnoreCase("toapply") && menuConfigMap.containsKey(MessageMenuConfigEnum.TOAPPLY.getNumber())) {
				buildToApplyCard(optionList, quantitySummaryInfos, false,menuConfigMap.get(MessageMenuConfigEnum.TOAPPLY.getNumber()));
			}
			if (key.equalsIgnoreCase("applyed") && menuConfigMap.containsKey(MessageMenuConfigEnum.APPLYED.getNumber())) {
				buildApplyedCard(optionList, quantitySummaryInfos, false,menuConfigMap.get(MessageMenuConfigEnum.APPLYED.getNumber()));
			}
			
			if (key.equalsIgnoreCase("toapplynew") && menuConfigMap.containsKey(MessageMenuConfigEnum.TOAPPLYNEW.getNumber())) {
				buildToApplyCard(optionList, quantitySummaryInfos, false,menuConfigMap.get(MessageMenuConfigEnum.TOAPPLYNEW.getNumber()));
			}
			if (key.equalsIgnoreCase("applyednew") && menuConfigMap.containsKey(MessageMenuConfigEnum.APPLYEDNEW.getNumber())) {
				buildApplyedCard(optionList, quantitySummaryInfos, false,menuConfigMap.get(MessageMenuConfigEnum.APPLYEDNEW.getNumber()));
			}
			
			// 未读及数字类别的卡片统一按消息卡片构建
			if (key.equalsIgnoreCase("unread")
					|| MessageQuantitySummaryCorrectUtils.isNumeric(key))
				msgItemKeys.add(key);
		}

		if (msgItemKeys.size() > 0) {
			buildCardOfMsg(optionList, quantitySummaryInfos, msgItemKeys, menuConfigMap);
		}

		return optionList;
	}
	

	/**
	 * When isQueryForMsgType is true the count is left out, so quantitySummaryInfos may be null.
	 * The three card builders below share this rule.
	 */
	private void buildToHandleCard(List<Map<String, Object>> optionList, List<QuantitySummaryInfo> quantitySummaryInfos, Boolean isQueryForMsgType) {
		Map<String,Object> toHandle = new HashMap<>();
		toHandle.put("id", "toHandle");
		toHandle.put("name", ResManager.loadKDString("待办任务", "MessageCenterServiceImpl_2",
				"bos-wf-message", new Object[] {}));
		toHandle.put("formId", "wf_msg_center");
		if(!isQueryForMsgType) {
			toHandle.put("count", getQuantitySummary(quantitySummaryInfos, "tohandle",null));
		}
		toHandle.put("billFormId", "wf_task");
		optionList.add(toHandle);
	}

	private void buildHandledCard(List<Map<String, Object>> optionList, List<QuantitySummaryInfo> quantitySummaryInfos, Boolean isQueryForMsgType) {
		Map<String,Object> handled = new HashMap<>();
		handled.put("id", "handled");
		handled.put("name", ResManager.loadKDString("已办任务", "MessageCenterServiceImpl_3",
				"bos-wf-message", new Object[] {}));
		handled.put("formId", "wf_msg_center");
		if(!isQueryForMsgType) {
			handled.put("count", getQuantitySummary(quantitySummaryInfos, "handled",null));
		}
		
		handled.put("billFormId", "wf_hitaskinst");
		optionList.add(handled);
	}
	
	/**
	 * Chooses the new or old in-progress card from the config's number. A config matching neither
	 * adds nothing.
	 */
	private void buildToApplyCard(List<Map<String, Object>> optionList, List<QuantitySummaryInfo> quantitySummaryInfos, Boolean isQueryForMsgType,MessageMenuConfigObject  menuConfigObject) {
		Map<String,Object> toApply = new HashMap<>();
		if(MessageMenuConfigEnum.TOAPPLYNEW.getNumber().equalsIgnoreCase(menuConfigObject.getNumber())) {
			toApply.put("id", MessageMenuConfigEnum.TOAPPLYNEW.getNumber());
			toApply.put("name", menuConfigObject.getName().toString());
			toApply.put("formId", "wf_msg_center");
			if(!isQueryForMsgType) {
				toApply.put("count", getQuantitySummary(quantitySummaryInfos, "toapplynew",null));
			}
			toApply.put("billFormId", MessageMenuConfigEnum.TOAPPLYNEW.getBillId());
			optionList.add(toApply);
		}else if (MessageMenuConfigEnum.TOAPPLY.getNumber().equalsIgnoreCase(menuConfigObject.getNumber())) {
			toApply.put("id", "toApply");
			toApply.put("name", ResManager.loadKDString("在办申请", "MessageCenterServiceImpl_4",
					"bos-wf-message", new Object[] {}));
			toApply.put("formId", "wf_msg_center");
			if(!isQueryForMsgType) {
				toApply.put("count", getQuantitySummary(quantitySummaryInfos, "toapply",null));
			}
			toApply.put("billFormId", "wf_execution_tc");
			optionList.add(toApply);
		}
		
	}

	private void buildApplyedCard(List<Map<String, Object>> optionList, List<QuantitySummaryInfo> quantitySummaryInfos,Boolean isQueryForMsgType,MessageMenuConfigObject menuConfigObject) {
		Map<String,Object> applyed = new HashMap<>();
		if(MessageMenuConfigEnum.APPLYEDNEW.getNumber().equalsIgnoreCase(menuConfigObject.getNumber())) {
			applyed.put("id", MessageMenuConfigEnum.APPLYEDNEW.getNumber());
			applyed.put("name",menuConfigObject.getName().toString());
			applyed.put("formId", "wf_msg_center");
			if(!isQueryForMsgType) {
				applyed.put("count", getQuantitySummary(quantitySummaryInfos, "applyednew",null));
			}
			applyed.put("billFormId", MessageMenuConfigEnum.APPLYEDNEW.getBillId());
			optionList.add(applyed);
		}else if(MessageMenuConfigEnum.APPLYED.getNumber().equalsIgnoreCase(menuConfigObject.getNumber())) {
			applyed.put("id", "applyed");
			applyed.put("name", ResManager.loadKDString("已办申请", "MessageCenterServiceImpl_5",
					"bos-wf-message", new Object[] {}));
			applyed.put("formId", "wf_msg_center");
			if(!isQueryForMsgType) {
				applyed.put("count", getQuantitySummary(quantitySummaryInfos, "applyed",null));
			}
			applyed.put("billFormId", "wf_hiprocinst");
			optionList.add(applyed);
		}
	}

	/**
	 * Unread card without a count, used when only card types are listed.
	 */
	private void buildUnReadCard(List<Map<String, Object>> optionList) {
		Map<String,Object> unread = new HashMap<>();
		unread.put("id", "unread");
		unread.put("name", ResManager.loadKDString("未读消息", "MessageCenterServiceImpl_6",
				"bos-wf-message", new Object[] {}));
		unread.put("formId", "wf_msg_center");
		unread.put("billFormId", "wf_msg_message");
		optionList.add(unread);
	}


    /**
     * Lists the available card types without counts. Unlike getMsgCenterCardOptions(String), both
     * the old and the new application cards appear when both are configured. The unread card comes
     * after the task cards and the configured message types come last.
     */
    @Override
    public List<Map<String, Object>> getMsgCenterCardType(String userId) {
        List<Map<String, Object>> ret = new ArrayList<>(8);

        List<MessageMenuConfigObject> menuConfigObjects = MenuConfigUtil.getMenuConfig();
        Map<String, MessageMenuConfigObject> menuConfigMap = menuConfigObjects.stream().filter(item -> item.isMsgcentershow()).collect(Collectors.toMap(menuConfig -> menuConfig.getNumber(), Function.identity()));
        // 待处理
        if (menuConfigMap.containsKey(MessageMenuConfigEnum.TOHANDLE.getNumber())) {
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
                Map<String, Object> msgTypeMap = new HashMap<>(msgTypeCollection.length);
                // 消息类型没有任务类
                if ("task".equals(dyn.get("category"))) {
                    continue;
                }
                if (!menuConfigMap.containsKey(dyn.getString("number"))) {
                    continue;
                }
                // The name comes from WfUtils.getLocaleValue, while the count-bearing builders
                // read the request language explicitly.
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
    private List<Map<String, Object>> buildCardOfMsg(List<Map<String, Object>> optionList, List<QuantitySummaryInfo> quantitySummaryInfos, List<String> msgItemKeys, Map<String, MessageMenuConfigObject> menuConfigMap) {
        if (msgItemKeys.size() > 0) {
            DynamicObject[] msgTypes = getMsgType();
            if (msgTypes != null && msgTypes.length > 0) {
                for (String msgTypeId : msgItemKeys) {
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
            if (msgItemKeys.contains("unread")) {
                // Only summaries with a real bill type count: not null, not empty, not "0", and
                // configured in the menu. For example, msg/notice=4 and msg/"0"=9 with notice
                // configured give 4.
                quantitySummaryInfos = quantitySummaryInfos.stream().filter(r -> r.getBillType() != null).filter(r -> !r.getBillType().equals("")).filter(r -> !r.getBillType().equals("0")).filter(r -> menuConfigMap.containsKey(r.getBillType())).collect(Collectors.toList());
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
     * Puts the description both at the top level and under data.failMsgs.
     */
    private Map<String, Object> wrapMessageResult(boolean success, String description) {
        Map<String, Object> data = new HashMap<>();
        data.put("failMsgs", description);
        return wrapMessageResult(success, description, data);
    }

    /**
     * Common result shape: success flag, description and a data map.
     */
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
            String[] configs = duplicateConfigs.split("-");

/** boolean              true：开启去重能力；false：不开启。 */
            boolean duplicateEnable = Boolean.parseBoolean(configs[0]);
            if (!duplicateEnable) {
                return messageInfos;
            }
            if (configs.length < 3) {
                return messageInfos;
            }
/** duplicateTime        表示获取锁的超时时间，为0时取30。 */
            int timeout = Integer.parseInt(configs[1]);
            if (timeout == 0L) {
                timeout = 30;
            }
/** eigenvaleus          去重特征值，逗号分隔 */
            String eigenvaleus = configs[2];

            String[] evs = eigenvaleus.split(",");
            Map<String, List<MessageInfo>> duplicateMessageInfos = new HashMap<>();
            Iterator<MessageInfo> iterator = messageInfos.iterator();
            while (iterator.hasNext()) {
                MessageInfo messageInfo = iterator.next();
                String uniqueId = getDuplicateUniqueId(messageInfo, evs);
                // Messages without a key are never dropped.
                if (WfUtils.isEmpty(uniqueId)) {
                    continue;
                }
                // Returns false when this key was already taken within the timeout window, which
                // marks the message as a repeat.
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
            insertDuplicateLogs(duplicateMessageInfos);
        } catch (Exception e) {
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
                // Without user ids the receiver is the phone list, and the email list replaces it
                // when present.
                if (userIds == null) {
                    Map<String, Object> param = messageInfo.getParams();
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
                // Title is cut to 400 and content to 500, with the plain string preferred over the
                // locale value.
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
     * Field name to accessible MessageInfo field, used to read the configured key fields. The
     * whole map is replaced in one write, and volatile lets readers see it without the lock.
     */
    private static volatile Map<String, Field> messageInfoFields = new HashMap<>();
    /**
     * Makes sure only one thread builds the field cache.
     */
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * 初始化字段
     */
    private void initializeFieldCache() {
        try {
            lock.lock();
            // Checked again under the lock, because another thread may have filled the cache while
            // this one waited.
            if (!messageInfoFields.isEmpty()) {
                return;
            }
            Class<MessageInfo> messageInfoClzss = MessageInfo.class;
            Field[] declaredFields = messageInfoClzss.getDeclaredFields();
            // filled apart and published whole, so that readers without the lock never see it half filled
            Map<String, Field> fields = new HashMap<>();
            for (Field field : declaredFields) {
                ReflectionUtils.makeAccessible(field);
                fields.put(field.getName(), field);
            }
            messageInfoFields = fields;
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
                // An empty plain title or content falls back to its locale values, and an empty
                // locale value falls back to its plain counterpart.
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
                    // Sorts the message's own user id list in place, so [3,1] and [1,3] give the
                    // same key.
                    Collections.sort(userIds);
                    value = WfUtils.listToString(userIds, ",");
                } else if ("notifyType".equalsIgnoreCase(eigenvalue) && WfUtils.isNotNullObject(value)) {
                    String notifyType = (String) value;
                    // Sorts a copy of the channels, so "sms,mc" and "mc,sms" give the same key.
                    String[] nts = notifyType.split(",");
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
            // Keeps only the configured channels. For example, a type with channels "mc,sms" and
            // target "sms" leaves {sms}, so the limiter applies.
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
        // Logged at warn level so these entries show up without debug logging turned on.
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
        // Loads every message type, without a filter, with names in all languages. Callers skip
        // task-category types themselves.
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection dys = orm.query("msg_type", "id, number, name, category", null);
        DynamicObject[] msgTypes = dys.toArray(new DynamicObject[dys.size()]);
        return msgTypes;
    }
}

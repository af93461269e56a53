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
	private static final String TOALL2 = "toAll";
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
	 * Unused in the code shown.
	 */
	private static final String[] messaeTypeArray = { "alarm", MESSAGE, "warning", NOTICE, ACTIVITY };
	private static final String[] MOBURLPARAMS = new String[] { ISGENERATEMOBURL, FORMID, MOBILEENTITYNUMBER, PKID };
	/**
	 * Receiver count at which saveMessageDate switches to asynchronous saving.
	 */
	private static final int ASYNCSAVEMESSAGELIMIT = 20;
	private TaskService taskService;

	public TaskInfo createBizTask(TaskEntityInfo taskEntityInfo) {
		return TaskRuntimeService.create().createBizTask(taskEntityInfo);
	}

	public BatchOperateResult completeBizTask(CompleteOperationParam completeOperationParam) {
		// Marks the completion as coming through the API. The parameter's variables map must be
		// non-null and writable.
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
		return MessageOperateUtils.getMessageData(start, limit, userId, null, typeId, readstate, filterSql, orderby);
	}

	public long getMessageDataCountByType(String userId, Long typeId, String readstate,
			Map<String, Map<String, List<Object>>> filterSql) {
		return MessageOperateUtils.getMessageDataCount(userId, null, typeId, readstate, filterSql);
	}

	public DynamicObjectCollection findMessageByEntity(String userId, String entityNumber, String tags) {
		return MessageOperateUtils.getMessageData(0, 0, userId, entityNumber, null, null, dealTags4Sql(tags), null);
	}

	public long findMsgCountByEntity(String userId, String entityNumber, String tags) {
		return MessageOperateUtils.getMessageDataCount(userId, entityNumber, null, null, dealTags4Sql(tags));
	}

	public long getUnReadMessageCount(String userId) {
		MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
		// userId must be a numeric string, or Long.valueOf throws.
		List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(Long.valueOf(userId), "msg");
		int count = getQuantitySummary(quantitySummaryInfos, "msg", null);
		return (long) count;
	}

	public List<Map<String, Object>> getUnReadMessage(String uid, int top) {
		return MessagePersonalSettingUtils.getToHandleTaskUnreadMessageData(Long.parseLong(uid), top,
				PersonalSettingInfo.SourceTypeEnum.MESSAGE);
	}

	public void setMsgReadState(Long msgId, List<Long> userIds) {
		List<Object> msgIds = new ArrayList<Object>(1);
		msgIds.add(msgId);

		// Each user is handled by a separate setReadState call, which waits for its pages before
		// the next user starts.
		for (Long userId : userIds) {
			setReadState(msgIds, "read", userId);
		}

	}

	public void setMsgReadState(List<Object> msgIds) {
		setReadState(msgIds, "read", null);
	}

	public void setReadState(List<Object> msgIds, String state, Object userId) {
		try {
			int batchCount = 10000;
			int totalCount = msgIds.size();
			// Ceiling division: 25,000 ids give 3 pages of 10,000, 10,000 and 5,000; an empty list
			// gives 0 pages, so await returns at once.
			int pageCount = totalCount % batchCount != 0 ? totalCount / batchCount + 1 : totalCount / batchCount;
			final CountDownLatch countDownLatch = new CountDownLatch(pageCount);

			// each page is updated in its own thread and transaction
			for (int i = 0; i < pageCount; ++i) {
				int startIndex = i * batchCount;
				int endIndex = (i + 1) * batchCount > totalCount ? totalCount : (i + 1) * batchCount;
				// A view over msgIds, so the caller's list must not be structurally changed until
				// await returns.
				List<Object> pageMessageIds = msgIds.subList(startIndex, endIndex);
				WorkFlowThreadPool.execute(() -> {
                    TXHandle tx = TX.requiresNew();

                    try {
                        MessageOperateUtils.setMessageReadState(pageMessageIds, state, userId, null);
                        // The event is raised only after the state update of that page succeeds;
                        // an exception in either rolls back the page.
                        updateMessageRedStatusEvent(pageMessageIds, state, userId);
                    } catch (Exception e) {
                        logger.error("MessageCenterServiceImpl#setReadState", e);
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

			// Blocks until every page has finished. Failures are only logged, and the caller gets
			// no error.
			countDownLatch.await();
		} catch (Exception e) {
			logger.error("MessageCenterServiceImpl#setReadState", e);
		}

	}

	public DynamicObject getMessageTypeById(Object pk) {
		DynamicObject msgObj = BusinessDataServiceHelper.loadSingle(pk, "wf_msg_message", "type,id,number");
		// Falls back to wf_msg_himessage when the id is not in wf_msg_message. The id must exist
		// in one of them, because msgObj is dereferenced below.
		if (msgObj == null) {
			msgObj = BusinessDataServiceHelper.loadSingle(pk, "wf_msg_himessage", "type,id,number");
		}

		DynamicObject typeObj = BusinessDataServiceHelper.loadSingle(msgObj.get("type"), "msg_type",
				"id,number,category,name");
		return typeObj;
	}

	public void deleteMessage(List<Long> messageIds, Long userId) {
		// Data deletion and the delete event share one new transaction. Any exception rolls both
		// back and is swallowed, so the caller sees no failure.
		TXHandle tx = TX.requiresNew();

		try {
			this.deleteMessageData(messageIds, userId);
			this.deleteMessageEvent(MsgCenterAPIUtils.castLongToObj(messageIds), userId);
		} catch (Exception e) {
			tx.markRollback();
		} finally {
			tx.close();
		}

	}

	public Map<String, Object> deleteMessage(List<Object> msgIds) {
		List<Long> messageIds = new ArrayList<Long>();
		Iterator<Object> objMsgIds = msgIds.iterator();

		while (objMsgIds.hasNext()) {
			Object msgId = objMsgIds.next();
			// Only String and Long ids are accepted. Any other type throws ClassCastException
			// here, before the transaction opens.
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
			// The event gets the caller's original list, not the converted Long ids.
			this.deleteMessageEvent(msgIds, null);
		} catch (Exception e) {
			tx.markRollback();
		} finally {
			tx.close();
		}

		// Null when the deletion failed and was rolled back.
		return data;
	}

	private Map<String, Object> deleteMessageData(List<Long> msgIds, Long uId) {
		return MessageOperateUtils.deleteMessageData(msgIds, uId);
	}

	public void saveMessage(MessageInfo message) {
		try {
			saveMessageDate(message);
		} catch (Exception e) {
			// Failures are only logged at debug level and never reach the caller.
			logger.debug("saveMessageApi is error and description:" + WfUtils.getExceptionStacktrace(e));
		}

	}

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
				// Wrapped so the publish failure is caught and logged by saveMessage.
				throw new Exception(e);
			}
		} else {
			MessageOperateUtils.saveMessage(message);
		}

	}

	public Map<String, Object> batchSendMessages(List<MessageInfo> messageInfos) {
		// A null or empty list returns null, not a result map.
		if (messageInfos != null && !messageInfos.isEmpty()) {
			// Duplicates are removed from the caller's list in place, so the caller sees the
			// shortened list.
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
					// Acquisition and the send share one try, so any Exception from either is
					// reported as the traffic-limit error, without its cause.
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

	private Map<String, Object> batchSendMessageInfos(List<MessageInfo> messageInfos) {
		SendMessageContext messageContext = new SendMessageContext(messageInfos);
		Map<String, Object> checkResults = this.checkMessageInfoNewVersion(messageInfos, messageContext);
		// The check result always holds these three keys. Messages that fail the check are
		// returned under failMsgs; they do not stop the others.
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
			// The first message stands for the whole batch in this log line.
			String traceId = RequestContext.get().getTraceId();
			logger.debug(String.format(
					"sendMessagesApi-start sendMessage, entityNumber[%s], bizdataid[%s], traceId[%s], msgSize[%s]",
					messageInfos.get(0).getEntityNumber(), messageInfos.get(0).getBizDataId(), traceId,
					messageInfos.size()));
			MessagePublisher publisher = null;

			Object result;
			try {
				publisher = MQFactory.get().createSimplePublisher("workflow", "messagecenter_service");
				logger.debug(String.format("sendMessagesApi-begine save msglog size[%s]", messageInfosCheckPass.size()));
				int channelMessageSize = 0;
				List<MessageInfo> pageMessageInfos = new ArrayList<MessageInfo>();

				// channel messages are saved and published in pages of at least 500
				for (int i = 0; i < messageInfosCheckPass.size(); ++i) {
					MessageInfo message = (MessageInfo) messageInfosCheckPass.get(i);
					List<MessageInfo> channelMessageInfos = this.splitMessageInfo(message, messageContext);
					pageMessageInfos.addAll(channelMessageInfos);
					if (pageMessageInfos.size() >= 500) {
						// Each page is stored through FailMessageUtil before any of it is
						// published.
						FailMessageUtil.saveFailMessage(pageMessageInfos, messageContext);
						Iterator<MessageInfo> channelMessage = pageMessageInfos.iterator();

						while (channelMessage.hasNext()) {
							MessageInfo channelMessage1 = channelMessage.next();
							publisher.publish(channelMessage1);
						}

						channelMessageSize += pageMessageInfos.size();
						pageMessageInfos.clear();
					} else if (i == messageInfosCheckPass.size() - 1) {
						FailMessageUtil.saveFailMessage(pageMessageInfos, messageContext);
						Iterator<MessageInfo> channelMessage = pageMessageInfos.iterator();

						while (channelMessage.hasNext()) {
							MessageInfo channelMessage1 = channelMessage.next();
							publisher.publish(channelMessage1);
						}

						channelMessageSize += pageMessageInfos.size();
					}
				}

				logger.debug(
						String.format("sendMessagesApi-start publish msg, msgInfo size[%s], channelMsgInfo size[%s]",
								messageInfosCheckPass.size(), channelMessageSize));
				Map<String, Object> data1 = new HashMap<String, Object>();
				data1.put("successMsgIds", messageIdsCheckPass);
				data1.put("failMsgs", messageInfosNotPass);
				return this.wrapMessageResult(true,
						ResManager.loadKDString("消息发送成功！", "MessageCenterServiceImpl_10", "bos-wf-message",
								new Object[0]),
						data1);
			} catch (Exception e) {
				String exceptionStacktrace = WfUtils.getExceptionStacktrace(e);
				logger.error(String.format("sendMessagesApi-send msg occur error: [%s]", exceptionStacktrace));
				Map<String, Object> data2 = new HashMap<String, Object>();
				data2.put("failMsgs", exceptionStacktrace);
				result = this.wrapMessageResult(false,
						ResManager.loadKDString("消息批量发送错误", "MessageCenterServiceImpl_11", "bos-wf-message",
								new Object[0]),
						data2);
			} finally {
				// The publisher is closed on both the success and the failure path.
				if (publisher != null) {
					publisher.close();
				}

			}

			return (Map<String, Object>) result;
		}
	}

}

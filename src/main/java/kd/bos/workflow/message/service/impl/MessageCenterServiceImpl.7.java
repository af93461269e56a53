package kd.bos.workflow.message.service.impl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.message.menuconfig.MenuConfigUtil;
import kd.bos.message.menuconfig.MessageMenuConfigEnum;
import kd.bos.message.menuconfig.MessageMenuConfigObject;
import kd.bos.message.utils.MessageUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryCorrectUtils;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.message.service.DynamicFieldsService;
import kd.bos.workflow.message.service.MessageCenterService;
import kd.bos.workflow.message.service.datequery.messsagecenter.GetMessageDataCountForMessageCenterCmd;
import kd.bos.workflow.message.service.datequery.messsagecenter.GetMessageDataListForMessageCenterCmd;
import kd.bos.workflow.message.service.datequery.newapi.multipletable.GetMessageDataCountForNewApiMultipTableCmd;
import kd.bos.workflow.message.service.datequery.newapi.singletable.GetMessageDataCountForNewApiSingleTableCmd;

public class MessageCenterServiceImpl implements MessageCenterService {
	
	@Override
    public Long getMessageDatasCount(String dataQueryType, MessageCenterParams messageCenterParam) {
		//校验参数
		Map<String, Object> returnDate = checkQueryparamsByCount(dataQueryType, messageCenterParam);
		// Any entry in the returned map is a validation message. Counts turn it into 0, so an
		// invalid query type reads the same as an empty result.
		if(returnDate != null && returnDate.size()>0){
			return 0L;
		}
		// A limit of 0 becomes 20 before the command runs. This changes the caller's params
		// object.
		if(messageCenterParam.getLimit()==0){
			messageCenterParam.setLimit(20);
		}
		
		//是否优化修复接收人数据完成
		if(WfConfigurationUtil.isNotQueryByNewSql() || !WfConfigurationUtil.isRepaireMsgReceiverComplete())
			return new GetMessageDataCountForNewApiMultipTableCmd(messageCenterParam, dataQueryType).execute(Context.getCommandContext());
		else 
			return new GetMessageDataCountForNewApiSingleTableCmd(messageCenterParam, dataQueryType).execute(Context.getCommandContext());
    }

	@Override
	public Map<String, Object> getToHandleTasks(MessageCenterParams messageCenterParam) {
		//校验字段是否合法
		Map<String, Object> returnDate = checkQueryFields("toHandle", messageCenterParam);
		// On failure, the map holds only the "message" entry instead of query data. The same shape
		// is used by every list method below.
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

	@Override
	public Long getToHandleTaskCount(MessageCenterParams messageCenterParam) {
		//校验参数
		Map<String, Object> returnDate = checkQueryparamsByCount("toHandle", messageCenterParam);
		// Unlike getMessageDatasCount, no default limit is applied here. Validation failure
		// returns 0.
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
	 * Count-side validation checks only for a null param, an empty type, or an unknown type.
	 * Requested list fields are not checked. An empty map means the query may run.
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
	 * Adds a list-field check to the type check. Every requested field must be a fieldKey of the
	 * query type. A null field list passes.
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
			// Bad fields are joined with "、" and keep the trailing separator. For example,
			// requested fields x and y, neither listed, give "x、y、".
			msg = String.format(ResManager.loadKDString("当前查询字段存在不是列表字段：%s", "MessageCenterServiceImpl_16",
				"bos-wf-message", new Object[] {}), message.toString());
			returnDate.put("message", msg);
		}
		
		return returnDate;
	}
	
	@Override
	public List<Map<String, String>> getTaskAndMessageFields(String dataQueryType) {
		List<String[]> fields;
		// A switch on a null String throws NullPointerException. Both check methods reject empty
		// types before calling this.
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
		// All built-in message categories share one message field list.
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

			// Null marks an unknown type. Callers treat null and an empty list alike as "type does
			// not exist".
			return null;
		}
		if(fields == null){
			return null;
		}
		List<Map<String, String>> fieldList = new ArrayList<Map<String, String>>(fields.size());
		Map<String, String> map;
		// Each array holds the display name at index 0 and the key at index 1. Validation compares
		// against the key.
		for(String[] arr : fields){
			map = new HashMap<String, String>(2);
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
	@Override
	public List<Map<String, Object>> getMsgCenterCardOptions(String userId, List<String> itemKey) {

		// An empty key list returns an immutable empty list before any config or summary lookup.
		// Callers must not add to it.
		if (itemKey.isEmpty()) {
			return Collections.emptyList();
		}

		List<MessageMenuConfigObject> menuConfigObjects = MenuConfigUtil.getMenuConfig();
		// Only menus flagged for message-center display are kept, keyed by number.
		// Collectors.toMap throws IllegalStateException if two shown configs share a number.
		Map<String, MessageMenuConfigObject> menuConfigMap = menuConfigObjects.stream()
				.filter(item -> item.isMsgcentershow())
				.collect(Collectors.toMap(e -> e.getNumber(), Function.identity()));

		List<Map<String, Object>> optionList = new ArrayList<>();
		MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
		// userId must parse as a long, or Long.valueOf throws NumberFormatException. Summaries for
		// all keys are fetched once, under "mainPageCard", and shared by every card.
		List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummaryByItemKey(Long.valueOf(userId),"mainPageCard", itemKey);
		
		List<String> messageInfos = new ArrayList<>(itemKey.size());
		// Keys match case-insensitively. Cards are appended in itemKey order, and a repeated key
		// adds a repeated card. Apply cards appear only when the matching menu config is shown in
		// the message center.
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
				messageInfos.add(key);
		}

		// Unread and numeric keys are gathered and built in one call after the loop. Their cards
		// therefore always follow every task card, wherever they appear in itemKey.
		if (messageInfos.size() > 0) {
			buildCardOfMsg(optionList, quantitySummaryInfos, messageInfos, menuConfigMap);
		}

		return optionList;
	}
	

	/**
	 * When isQueryForMsgType is true, the "count" entry is left out entirely rather than set to
	 * zero. This method passes false, so counts are always filled.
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
	
	private void buildToApplyCard(List<Map<String, Object>> optionList, List<QuantitySummaryInfo> quantitySummaryInfos, Boolean isQueryForMsgType,MessageMenuConfigObject  menuConfigObject) {
		Map<String,Object> toApply = new HashMap<>();
		// The branch follows the config's number, not the requested key. The new variant takes its
		// id and name from the config and its bill form from the enum. A number matching neither
		// variant adds nothing.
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
		// Same rule as the apply card: the config number picks the variant, and an unmatched
		// number adds no card.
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
	 * Builds an unread card without a count, showing message bills in the message center form.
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

}

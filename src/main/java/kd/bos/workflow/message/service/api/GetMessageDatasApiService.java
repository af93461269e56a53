/*
 * Serves a web API that returns one page of a user's messages, after checking the paging values,
 * the caller's permission and an optional message type. doCustomService first checks that start
 * and limit are numeric and in range. It then resolves the target user and rejects the call unless
 * that user is the caller or the caller holds the message query permission. Next it collects the
 * optional filters into one map, accepting a camel-case or an all-lowercase key for several of
 * them. Finally it hands the user id, paging values and filter map to
 * MessageCenterServiceImpl.getMessageByFilter and wraps the result in an ApiResult.
 */
package kd.bos.workflow.message.service.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

/**
 * 按过滤条件分页查询用户的消息。
 */
public class GetMessageDatasApiService implements IBillWebApiPlugin {
	private static Log logger = LogFactory.getLog(GetMessageDatasApiService.class);
	
	/**
	 * These constants name the request keys, and they are also the keys of the filter map passed
	 * to the message service, so renaming one changes both contracts.
	 */
	private static final String ENTITYNUMBER = "entityNumber";
	private static final String TAGS = "tags";
	private static final String TITLE = "title";
	private static final String MSGTYPE = "msgType";
	private static final String LINKMSGTYPE = "linkMsgType";
	private static final String UNREAD = "unread";
	private static final String START = "start";
	private static final String LIMIT = "limit";
	
	/**
	 * Every rejected input returns ApiResult.fail with a localized message rather than throwing,
	 * and only a KDException from the message service becomes ApiResult.ex.
	 */
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		logger.info(String.format("GetMessageDatasApiService-otherSystemStartInvokeApi-params%s", params.toString()));
		//参数校验
		try {
			// Start must be 0 or more and limit must be between 0 and 10000, both ends included:
			// limit "10000" passes, "10001" fails with the parameter error, and "abc" throws
			// NumberFormatException, which becomes the format error.
			if(params.get(START)==null||Integer.parseInt(String.valueOf(params.get(START)))<0||params.get(LIMIT)==null
					||Integer.parseInt(String.valueOf(params.get(LIMIT)))<0||Integer.parseInt(String.valueOf(params.get(LIMIT)))>10000){
				//参数错误，请检查
				return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetMessageDatasApiService_0", "bos-wf-message"));
			}
		} catch (NumberFormatException e) {
			//参数格式错误，请检查。
			return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetMessageDatasApiService_1", "bos-wf-message"));
		}
		logger.debug("GetMessageDatasApiService-otherSystemStartInvokeApi");

		String userId = "";
		int start = 0, limit = 0;
		Map<String, Object> filterPrarms = new HashMap<>();

		try {
			// The camel-case key wins over the lowercase one, and with neither present the user
			// from the request context is queried.
			if (WfUtils.isNotEmptyString(params.get("userId"))) {
				userId = params.get("userId").toString();
			}else if(WfUtils.isNotEmptyString(params.get("userid"))){
				userId = params.get("userid").toString();
			}else {
				userId = RequestContext.get().getUserId();
			}
			//查询权限校验
			if (RequestContext.get().getCurrUserId() != Long.parseLong(userId) && !WfPermUtils.hasMessageQueryPerm(
					"api_v1", Long.valueOf(Long.parseLong(userId)))) {
				// Reached when the target user differs from the caller and the caller lacks the
				// "api_v1" query permission for that user; a non-numeric userId instead throws in
				// Long.parseLong and ends in the outer format-error catch.
				return ApiResult.fail(ResManager.loadKDString("当前调用人不具备消息查询权限或不属于用户授权的组织，请检查。",
						"GetMessageDatasApiService_2", "bos-wf-message"));
			}

			String entityNumber = "";
			String msgType = "";
			// With no link type supplied, the filter is "all".
			String linkMsgType = "all";
			boolean unread;

			if (WfUtils.isNotEmptyString(params.get(ENTITYNUMBER))) {
				entityNumber = params.get(ENTITYNUMBER).toString();
			}else if(WfUtils.isNotEmptyString(params.get("entitynumber"))){
				entityNumber = params.get("entitynumber").toString();
			}
			
			if (WfUtils.isNotEmptyString(params.get(MSGTYPE))) {
				msgType = params.get(MSGTYPE).toString();
			}else if(WfUtils.isNotEmptyString(params.get("msgtype"))){
				msgType = params.get("msgtype").toString();
			}
			
			if (WfUtils.isNotEmpty(msgType)) {
				boolean isMsgTypeExist = Boolean.FALSE;

				// A non-empty msgType must equal the number of some msg_type record, otherwise the
				// call fails with the format error.
				DynamicObjectCollection msgTypes = QueryServiceHelper.query("msg_type", "number", null);
				if (msgTypes != null) {
					for (DynamicObject typeObject : msgTypes) {
						if (typeObject.getString("number").equals(msgType)) {
							isMsgTypeExist = Boolean.TRUE;
							break;
						}
					}
				}

				if (!isMsgTypeExist) {
					return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetMessageDatasApiService_1", "bos-wf-message"));
				}
			}
			
			if (WfUtils.isNotEmptyString(params.get(LINKMSGTYPE))) {
				linkMsgType = params.get(LINKMSGTYPE).toString();
			}else if(WfUtils.isNotEmptyString(params.get("linkmsgtype"))){
				linkMsgType = params.get("linkmsgtype").toString();
			}

			String tags = "";
			// The request key here is "tag", but the value is stored in the filter map under
			// "tags".
			if (WfUtils.isNotEmptyString(params.get("tag"))){
				tags = params.get("tag").toString();
			}

			String title = "";
			if (WfUtils.isNotEmptyString(params.get(TITLE))){
				title = params.get(TITLE).toString();
			}
			
			// Boolean.parseBoolean yields true only for "true" in any letter case, so "1" or "yes"
			// read as false, as does an absent value.
			unread = WfUtils.isNotEmptyString(params.get(UNREAD)) ? Boolean.parseBoolean(params.get(UNREAD).toString())
					: Boolean.FALSE;

			filterPrarms.put(ENTITYNUMBER, entityNumber);
			filterPrarms.put(TAGS, tags);
			filterPrarms.put(MSGTYPE, msgType);
			filterPrarms.put(TITLE, title);
			filterPrarms.put(LINKMSGTYPE, linkMsgType);
			filterPrarms.put(UNREAD, unread);
			// These parses cannot fail, because the same strings passed the range checks above.
			start = Integer.parseInt(params.get(START).toString());
			limit = Integer.parseInt(params.get(LIMIT).toString());
		} catch (Exception e) {
			//参数格式错误，请检查。
			return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetMessageDatasApiService_1", "bos-wf-message"));
		}

		try {
			// Only KDException is caught here; any other runtime exception from the service leaves
			// this method.
			MessageCenterServiceImpl messageService = new MessageCenterServiceImpl();
			List<Map<String, Object>> messageDatas = messageService.getMessageByFilter(userId, start, limit,
					filterPrarms);
			return ApiResult.success(messageDatas);
		}catch (KDException e) {
			return ApiResult.ex(e);
		}
	}
}

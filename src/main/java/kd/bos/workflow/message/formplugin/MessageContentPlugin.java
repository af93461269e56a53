/*
 * Shows a workflow message's body in a form and opens the page the message links to.
 * afterCreateNewData loads the message named by the pkId custom parameter and checks that the
 * current user is a receiver. It then filters the body through a tag, attribute and link whitelist
 * and decides whether the link button is shown, caching its target under "contenturl" or "url" in
 * the page cache. click reads that cache and either opens the raw URL or calls showContent, which
 * parses the URL's parameters, builds a list, bill, basedata, report or plain form show parameter
 * and opens it in the message center view. getPageId and hasCurrentPageTab share a key in the
 * message center's page cache, so reopening a message activates its existing tab instead of adding
 * a new one.
 */
package kd.bos.workflow.message.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.message.service.util.MessageCacheUtils;
import kd.bos.workflow.message.service.util.MessageHtmlTagsWhiteList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Also implements ItemClickListener so the link button registered below reaches click.
 */
public class MessageContentPlugin extends AbstractFormPlugin implements ItemClickListener {
	private static Log logger = LogFactory.getLog(MessageContentPlugin.class);
	/**
	 * Control keys and entity field names; CONTENT is both the Html control key and the message
	 * field that is read, and CONTENTURL is both the button key and the page cache key for the
	 * link target.
	 */
	private static final String CONTENT = "content";
	private static final String CONTENTSUMMARY = "content_summary";
	private static final String CONTENTURL = "contenturl";
	private static final String URL = "url";
	private static final String MESSAGEENTITY = "wf_msg_message";
	private static final String DEADLETTERJOB = "wf_deadletterjob";
	private static final String TABKEY = "_submaintab_";
	private static final String FROMID = "formId";
	private static final String CAPTION = "caption";
	private static final String OPERATIONSTATUS = "operationStatus";
	private static final String VIEW = "view";
	private static final String EDIT = "edit";
	private static final String ADDNEW = "addnew";
    private static final String AUDIT = "audit";
    private static final String SUBMIT = "submit";
	private static final String OPENSTYLE = "openStyle";
	private static final String APPTYPE = "&apptype=";
	private static final String MCENTER = "mcenter";
	private static final String MSGID = "&msgId=";
	private static final String ID = "id";
	private static final String BILLFORMID = "billFormId";
	/**
	 * 1 * 1024 * 1024 = 1048576; afterCreateNewData halves it to 524288 characters, which at two
	 * bytes per Java char keeps the body near 1 MB.
	 */
	private static final int CONTENTSIZELIMIT = 1 * 1024 * 1024;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// This button is the only control the plugin listens to, and click ignores every other
		// key.
		Button btnUrl = this.getControl(CONTENTURL);
		btnUrl.addClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Hidden by default; every branch at the end of this method decides its visibility again.
		this.getView().setVisible(Boolean.FALSE, new String[] {CONTENTURL});
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		DynamicObject messageObject = null;
		try {
			// pkId must be a decimal string; if parsing or loading throws, the catch only logs,
			// messageObject stays null and the check after the catch ends the method.
			Long messageId = Long.valueOf((String) customParams.get("pkId"));
			messageObject = BusinessDataServiceHelper.loadSingle(messageId,MESSAGEENTITY);
			if(messageObject == null) {
				this.getView().showMessage(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。", "MessageContentPlugin_1", "bos-wf-message", new Object[0]));
				return;
			}
			boolean isValidateReceiver = false;
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			QFilter f1 = new QFilter("messageid", "=", messageId);
			QFilter f2 = new QFilter("receiverid", "=", userId);
			// Only a user with a wf_msg_receiver row for this message sees the body; anyone else
			// gets an empty form and a debug log entry.
			isValidateReceiver = QueryServiceHelper.exists("wf_msg_receiver", new QFilter[]{f1,f2});
			if(!isValidateReceiver) {
				logger.debug(String.format("MessageContentPlugin, messageId [%s] userId[%s] isValidateReceiver is false", messageId, userId));
				return;
			}
		} catch (Exception ex) {
			logger.warn(String.format("MessageContentPlugin, messageId [%s] is error: %s", customParams.get("pkId"), WfUtils.getExceptionStacktrace(ex)));
		} 
		if(messageObject == null) {
			logger.debug(String.format("MessageContentPlugin, message is null"));
			return;
		}
		
		Html html = (Html) this.getView().getControl(CONTENT);
		ILocaleString contentStr = messageObject.getLocaleString(CONTENT);
		// The "" default means an absent locale string yields an empty body, which sends control
		// to the summary fallback.
		String messageContent = this.getMessageContent(contentStr, "");
		if(WfUtils.isEmpty(messageContent)) {
			ILocaleString contentSummary = messageObject.getLocaleString(CONTENTSUMMARY);
			if(WfUtils.isNotEmpty(contentSummary)) {
				messageContent = contentSummary.toString();
			}
		}else {
			//消息内容限制1M
			int maxLength = CONTENTSIZELIMIT / 2;
			// Only the full content is truncated, the summary never is; a 600000-character body is
			// cut to its first 524288 characters before any HTML filtering.
			if(messageContent.length() > maxLength) {
				messageContent = messageContent.substring(0,maxLength);
			}
		}
		// Messages with this exact type id carry a JSON config; when its systemNotice map holds a
		// url, a link with a localized caption is appended to the body before filtering, so the
		// whitelist checks apply to it as well.
		if(1223746113903789056L == messageObject.getLong("type")) {
			String config = messageObject.getString("config");
    		Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(config, Map.class);
    		if(!configMap.isEmpty() && StringUtils.isNotBlank(configMap.get("systemNotice"))) {
    			Map<String, Object> systemNotice = (Map<String, Object>) configMap.get("systemNotice");
    			if(StringUtils.isNotBlank(systemNotice.get("url"))) {
    				String url = (String) systemNotice.get("url");
    				messageContent = new StringBuilder(messageContent).append("<a href='").append(url).append("' target='_blank'>")
    						.append(ResManager.loadKDString("查看详情", "MessageContentPlugin_2","bos-wf-message",new Object[0])).append("</a>").toString();
    			}
    		}
		}
		//换行问题
		String content = filterMessageCentent(messageContent);
		// Line breaks become <br/> only when the filtered body has no closing table tag;
		// "(\r\n|\n)" tries the two-character form first, so "a\r\nb" becomes "a<br/>b" rather
		// than getting a stray carriage return.
		if(!content.contains("</table>")) {
			Pattern pattern = Pattern.compile("(\r\n|\n)");
			Matcher matcher = pattern.matcher(content);
			if(matcher.find()) {
				content = matcher.replaceAll("<br/>");
			}
		}
		// The filtered, line-broken markup is what the Html control renders.
		html.setConent(content);
		
		String contentUrl = messageObject.getString(CONTENTURL);
		if(StringUtils.isNotEmpty(contentUrl)) {//附属消息
			StringBuilder newContentUrl = new StringBuilder(contentUrl);
			// The original link gains the message center parameters; a contenturl ending in
			// "?formId=x&pkId=5" for message 42 becomes "...&pkId=5&apptype=mcenter&msgId=42"
			// before its parameters are parsed.
			contentUrl = newContentUrl.append(APPTYPE).append(MCENTER).append(MSGID).append(messageObject.getLong(ID)).toString();
			Map<String, Object> paramMap = WfUtils.parseUrlParams(contentUrl);
			String formId = (String) paramMap.get(FROMID);
			// A dead-letter job link is offered only while the job row named by its pkId still
			// exists; pkId must parse as a long here.
			if(formId != null && DEADLETTERJOB.equalsIgnoreCase(formId)) {
				Long deadletterJobId = Long.parseLong((String) paramMap.get("pkId"));
				boolean deadLetterJobIsExist = QueryServiceHelper.exists(DEADLETTERJOB, deadletterJobId);
				if(deadLetterJobIsExist) {
					this.getPageCache().put(CONTENTURL, contentUrl);
					this.getView().setVisible(Boolean.TRUE, new String[] {CONTENTURL});
				}else {
					this.getView().setVisible(Boolean.FALSE, new String[] {CONTENTURL});
				}
			}else {
				// With no formId the link is not a platform form, so the original URL without the
				// appended parameters is cached under "url" and click opens it as a plain URL.
				if(formId == null) {
					this.getPageCache().put(URL, messageObject.getString(CONTENTURL));
				}else {
					this.getPageCache().put(CONTENTURL, contentUrl);
				}
				this.getView().setVisible(Boolean.TRUE, new String[] {CONTENTURL});
			}
		}else {
			// A message without contenturl never shows the link button.
			this.getView().setVisible(Boolean.FALSE, new String[] {CONTENTURL});
		}
	}
	/**
	 * 过滤消息内容，防xss攻击
	 */
	private String filterMessageCentent(String content){
		// The sanitizer returns null when the markup breaks a whitelist rule or cannot be parsed,
		// and a blank string when the input was blank; both fall back to Jsoup's text(), which
		// keeps only the readable text and drops every tag.
		String htmlContent = isNeedSanitizeHtml(content);
		if(StringUtils.isBlank(htmlContent)) {
			htmlContent = Jsoup.parse(content).text();
		}
		return htmlContent;
	}
	/**
	 * 按白名单检查HTML消息体，去掉白名单外的链接；含不允许的标签或属性时返回null
	 * @param content
	 * @return
	 */
	private String isNeedSanitizeHtml(String content) {
		// Maps each allowed tag name to one string listing the attributes that tag may carry.
		Map<String, String> htmlTagsWhiteList = MessageHtmlTagsWhiteList.getWhitelist();
		String htmlContent = content;
		try {
			// Text without both angle brackets is returned unchanged and never parsed.
			if(content.contains("<") && content.contains(">")) {
				Document doc = Jsoup.parse(content);
				boolean linkRemoved = false;
				Elements elems = doc.getAllElements();
				for(int i=0; i<elems.size(); i++) {				
					String tagName = elems.get(i).tagName();
					// Jsoup wraps every fragment in a document root, html, head and body, so these
					// wrappers are skipped rather than checked against the whitelist.
					if("#root".equals(tagName) || "html".equals(tagName) || "head".equals(tagName) 
							|| "body".equals(tagName) || StringUtils.isBlank(tagName)) {
						continue;
					}
					// A single tag outside the whitelist rejects the whole body, not just that
					// element.
					if(!htmlTagsWhiteList.containsKey(tagName)) {
						return null;
					}
					//是H5标签，罗列白名单
					String tagProperty = htmlTagsWhiteList.get(tagName); //当前标签允许设置的属性						
					//若需要细化到具体属性应该加在这里白名单只需要罗列属性名就行				
					Attributes attributes = elems.get(i).attributes();
					List<Attribute> attributeList = attributes.asList();
					for(int j=attributeList.size()-1; j>=0; j--) {
						Attribute attribute = attributeList.get(j);
						// The allowed-attribute string is tested with contains, and style is
						// accepted on every whitelisted tag.
						if(!tagProperty.contains(attribute.getKey()) 
								&& !StringUtils.equals(attribute.getKey(), "style")) { //含有其它属性
							return null;
						}
						//对名称为href的属性单独处理
						if("href".equals(attribute.getKey()) && "a".equals(tagName)) {
							//判断url是否属于白名单
							if(!isURLWhiteList(attribute.getValue())) {
								//删除白名单外的URL地址
								logger.info("nodisable url is : " + attribute.getValue());
								// A link outside the URL whitelist loses only its href; the anchor
								// and its text remain, and the flag forces the body to be
								// rewritten from the parsed document.
								elems.get(i).removeAttr(attribute.getKey());
								linkRemoved = true;
							}							
						}
						// Any attribute whose name begins with "on" rejects the whole body.
						if(attribute.getKey().startsWith("on")) {
							return null;
						}
					}					
				}
				//按解析结果输出去掉链接后的内容，原文中编码或带空格的href同样去掉
				if(linkRemoved) {
					// Without pretty printing, the body keeps its own line breaks for the <br/>
					// step; when no link was removed, the original string is returned as it came
					// in, not the parsed form.
					doc.outputSettings().prettyPrint(false);
					htmlContent = doc.body().html();
				}
			}
		}catch(Exception e) {
			// Any exception, including one from the URL whitelist lookup, yields null, and the
			// caller falls back to plain text.
			htmlContent = null;
			logger.info("MessageContestPlugin -- isNeedSanitizeHtml : parse messagecontent is fail :" + e.getMessage());
		}
		return htmlContent;
	}

	/**
	 * 判断url链接是否是在白名单内
	 * @param url
	 * @return
	 */
	private boolean isURLWhiteList(String url) {
		// A blank href never counts as whitelisted, so it is always removed.
		if(StringUtils.isNotBlank(url)) {
			//获取消息url白名单数据
			String linkWhiteList = MessageSystemParamterUtils.getLinkWhiteList();
			logger.info("whiteList is :" + linkWhiteList + "url is" + url);
			// The system parameter is a comma-separated list of URL prefixes; with "x,,y", only
			// links starting with "x" or "y" pass, and the empty entry matches nothing.
			String[] linkArr = linkWhiteList.split(",");
			for(int i=0; i<linkArr.length; i++) {
				//空的白名单项不放行任何链接
				if(StringUtils.isNotBlank(linkArr[i]) && url.startsWith(linkArr[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		IPageCache pageCache = this.getPageCache();
		// Only the "contenturl" entry is cleared when the form closes; the "url" entry is left in
		// the cache.
		pageCache.remove("contenturl");
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		if(StringUtils.equals(source.getKey(),CONTENTURL)){
			Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
			Long messageId = Long.parseLong((String) map.get("pkId"));
			// Existence is checked again at click time because the message may have been deleted
			// after the form opened.
			boolean exists = QueryServiceHelper.exists("wf_msg_message", messageId);
			if(!exists) {
				this.getView().showMessage(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。", "MessageContentPlugin_1", "bos-wf-message", new Object[0]));
				return;
			}
			// "url" is set only for links without a formId, so its presence chooses a browser open
			// over a platform form.
			if(WfUtils.isEmpty(this.getPageCache().get(URL))) {
				this.showContentPage(messageId, (String) this.getPageCache().get(CONTENTURL));
			}else {
				this.getView().openUrl(this.getPageCache().get(URL));
			}
		}
	}
	
	private void showContentPage(long messageId, String url) {
		// Type 1 means this view is a child of the message list view, so showContent goes one
		// level up to find the list.
		this.showContent(this.getView(), messageId, url, 1);
	}
	
	public void showContent(IFormView view, long messageId, String url, int type) {
		boolean needCheckRightAppId = false;
        // Permission checks by app id are on only when the config center value is exactly the
        // string "true"; otherwise every form opens with hasRight set.
        Object val = WfConfigurationUtil.getConfigCenterVal("msg.needCheckRightAppId");
        if (val != null && "true".equals(val)) {
        	needCheckRightAppId = true;
        } 

        IFormView messageListView = null;
        // Type 2 means the given view is the list itself; any other type leaves the list null, and
        // the method returns without opening anything.
        if(type == 1) {
	      messageListView = view.getParentView();
        }else if(type == 2) {
          messageListView = view;
        }
        if(messageListView == null) {
          return;
        }
        IFormView messageCenterView = messageListView.getParentView();
        // If this message already has an open tab in the message center, that tab is activated and
        // nothing new is opened.
        if (messageCenterView != null && hasCurrentPageTab(view, messageCenterView, messageId)) {
          return;
        }
		FormShowParameter viewParameter = null;
		Map<String, Object> paramMap = WfUtils.parseUrlParams(url);
		//消息中心的消息弹出的页面，都应该忽略license
		paramMap.put("isIgnoreLicense", Boolean.TRUE);
		// The formId comes from the link URL; without it, the list view shows the not-found
		// message.
		String formId = (String) paramMap.get("formId");
		if (WfUtils.isEmpty(formId)) {
			messageListView.showMessage(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。", "MessageContentPlugin_1", "bos-wf-message", new Object[0]));
			return;
		}
		// A new tab is the default and any openStyle other than "modal" (case-insensitive) keeps
		// it; the tile menu mode overrides both choices with a main-window tab.
		ShowType openStyle = ShowType.NewTabPage;
		if(paramMap.get(OPENSTYLE) != null){
			String os = (String) paramMap.get(OPENSTYLE);
			if(os.equalsIgnoreCase("modal")){
				openStyle = ShowType.Modal;
			}else{
				openStyle = ShowType.NewTabPage;
			}		
		}
		if(WfUtils.isTileMenuModel()) {
			openStyle = ShowType.MainNewTabPage;
		}
		String billFormId = "";
		String entityId = "";
		// For a bos_list link that names a billFormId, the entity type comes from the bill's form,
		// not from the list form.
		if("bos_list".equals(formId) && StringUtils.isNotBlank(paramMap.get(BILLFORMID))) {
			billFormId = (String) paramMap.get(BILLFORMID);
			entityId = FormMetadataCache.getFormConfig(billFormId).getEntityTypeId();		   
		}else {
		   entityId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();  
		}
        MainEntityType entityType = null;
        if(WfUtils.isNotEmpty(entityId)) {
           entityType = EntityMetadataCache.getDataEntityType(entityId);
        }
		// The entity type picks the builder: basedata and bill entities get record or list
		// parameters, and anything else is a report when type=report, otherwise a plain form.
		if (entityType instanceof BasedataEntityType) {
			logger.debug(String.format("open formId:%s , formshowparameter type is %s", formId, "BaseShowParameter"));
			viewParameter = this.getFormShowParameter(paramMap, billFormId, needCheckRightAppId, messageCenterView, messageId, type, openStyle, "base");
        } else if (entityType instanceof BillEntityType) {
        	logger.debug(String.format("open formId:%s , formshowparameter type is %s", formId, "BillShowParameter"));
        	viewParameter = this.getFormShowParameter(paramMap, billFormId, needCheckRightAppId, messageCenterView, messageId, type, openStyle, "bill");
		} else {
			//报表或普通表单
			if(paramMap.containsKey("type") && "report".equals(paramMap.get("type"))) {
				viewParameter = this.createReportShowParameter(messageId,paramMap,formId,openStyle,needCheckRightAppId, type, messageCenterView);
			}else {
				viewParameter = this.createGeneralFormParameter(messageId,paramMap,formId,openStyle,needCheckRightAppId, type, messageCenterView);
			}  
		}
		// Inside the message center, the form opens there and sendFormAction passes the queued
		// actions to that view; without a center, it is forced to a non-modal window opened from
		// this view.
		if (null != messageCenterView) {
			messageCenterView.showForm(viewParameter);
			view.sendFormAction(messageCenterView);
		} else {
			viewParameter.getOpenStyle().setShowType(ShowType.NonModal);
			view.showForm(viewParameter);
		}
	}
	
	/**
	 * Shared by basedata and bill entities: type=list opens their list, otherwise one record, and
	 * entityType "base" or "bill" chooses the show parameter class.
	 */
	private FormShowParameter getFormShowParameter(Map<String, Object> paramMap,String billFormId,boolean needCheckRightAppId, IFormView messageCenterView, long messageId, int type, ShowType openStyle, String entityType) {
		String formId = (String) paramMap.get("formId");
		FormShowParameter viewParameter = null;
		//单据列表插件类型
		if(paramMap.containsKey("type") && "list".equals(paramMap.get("type"))) {
			viewParameter = this.createListShowParameter(messageId,paramMap,formId,openStyle,needCheckRightAppId, type, messageCenterView);
		}else {
			viewParameter = this.createBillShowParameter(messageId,paramMap,formId,openStyle,needCheckRightAppId, type, messageCenterView, entityType);
		}
		return viewParameter;
	}
	
	private ListShowParameter createListShowParameter(long messageId,Map<String, Object> paramMap,String formId,ShowType openStyle,boolean needCheckRightAppId, int type, IFormView messageCenterView) {
		ListShowParameter parameter = new ListShowParameter();
	    // getPageId also records the new page id in the message center cache, so a later
	    // showContent for the same message finds the tab.
	    parameter.setPageId(this.getPageId(messageCenterView, messageId, type));
        parameter.getOpenStyle().setTargetKey(TABKEY);
        parameter.getOpenStyle().setShowType(openStyle);
        parameter.setCustomParams(paramMap);
        if(StringUtils.isNotBlank(paramMap.get(CAPTION))) {
            parameter.setCaption((String) paramMap.get(CAPTION));
        }
        // The bill shown in the list is billFormId when given, otherwise the link's own formId.
        String billFormId = StringUtils.isNotBlank((String) paramMap.get("billFormId")) ? (String) paramMap.get("billFormId") : formId;
        parameter.setBillFormId(billFormId);
        // The list form itself defaults to bos_list unless the link supplies list_formId.
        String listFormId = StringUtils.isBlank((String) paramMap.get("list_formId")) ? "bos_list" : (String) paramMap.get("list_formId");
        parameter.setFormId(listFormId);        
        // With checks on, the app id of the bill form is passed for the permission check;
        // otherwise permission is granted outright.
        if(needCheckRightAppId) {
        	String entityAppId = getEntityAppId(billFormId);
        	parameter.setCustomParam("checkRightAppId", entityAppId);
        }else {
        	parameter.setHasRight(Boolean.TRUE);
        }
        return parameter;
	}
	
	private ReportShowParameter createReportShowParameter(long messageId,Map<String, Object> paramMap,String formId,ShowType openStyle, boolean needCheckRightAppId, int type, IFormView messageCenterView) {
		// Reports take the link's formId directly, with the same tab, caption and permission
		// handling as the other builders.
		ReportShowParameter parameter = new ReportShowParameter();
	    parameter.setPageId(this.getPageId(messageCenterView, messageId, type));
        parameter.getOpenStyle().setTargetKey(TABKEY);
        parameter.getOpenStyle().setShowType(openStyle);
        parameter.setCustomParams(paramMap);
        if(StringUtils.isNotBlank(paramMap.get(CAPTION))) {
            parameter.setCaption((String) paramMap.get(CAPTION));
        }
        parameter.setFormId(formId);
        if(needCheckRightAppId) {
        	parameter.setCustomParam("checkRightAppId", getEntityAppId(formId));
        }else {
    		parameter.setHasRight(Boolean.TRUE);
        }
        return parameter;
	}
	
	private BillShowParameter createBillShowParameter(long messageId,Map<String, Object> paramMap,String formId,ShowType openStyle,boolean needCheckRightAppId, int type, IFormView messageCenterView, String entityType) {
		BillShowParameter parameter = null;
		// BaseShowParameter is used for basedata and BillShowParameter for bills; both go through
		// the same setup below.
		if(StringUtils.equals("base", entityType)) {
		   parameter = new BaseShowParameter();
		}else {
		   parameter = new BillShowParameter();		
		}
		parameter.setPageId(this.getPageId(messageCenterView, messageId, type));
        parameter.getOpenStyle().setTargetKey(TABKEY);
        parameter.getOpenStyle().setShowType(openStyle);
        parameter.setCustomParams(paramMap);
        if(StringUtils.isNotBlank(paramMap.get(CAPTION))) {
            parameter.setCaption((String) paramMap.get(CAPTION));
        }
        parameter.setFormId(formId);
        // The record to open is the pkId from the link's parameters.
        parameter.setPkId(paramMap.get("pkId"));
        if(needCheckRightAppId) {
        	String entityAppId = getEntityAppId(formId);
        	parameter.setCustomParam("checkRightAppId", entityAppId);
        }else {
        	parameter.setHasRight(Boolean.TRUE);
        }
        // Must run after setPkId, because addnew clears the primary key again.
        setBillOperationStatus(parameter,paramMap);
        return parameter;
	}
	
	/**
	 * Maps the link's operationStatus onto the bill status; an unknown or missing value leaves the
	 * parameter's default status.
	 */
	private void setBillOperationStatus(BillShowParameter parameter,Map<String, Object> paramMap) {
    	Object operationStatus = paramMap.get(OPERATIONSTATUS);
        if(VIEW.equals(operationStatus)) {
        	parameter.setBillStatus(BillOperationStatus.VIEW);
        }else if(EDIT.equals(operationStatus)) {
        	parameter.setBillStatus(BillOperationStatus.EDIT);
        }else if(ADDNEW.equals(operationStatus)) {
        	// A new record has no primary key, so any pkId from the link is dropped.
        	parameter.setPkId(null);
        	parameter.setBillStatus(BillOperationStatus.ADDNEW);
        }else if(AUDIT.equals(operationStatus)) {
        	parameter.setBillStatus(BillOperationStatus.AUDIT);
        }else if(SUBMIT.equals(operationStatus)) {
        	parameter.setBillStatus(BillOperationStatus.SUBMIT);
        }
	}

	private FormShowParameter createGeneralFormParameter(long messageId,Map<String, Object> paramMap,String formId,ShowType openStyle, boolean needCheckRightAppId, int type, IFormView messageCenterView) {
		FormShowParameter parameter = new FormShowParameter();
        parameter.setPageId(this.getPageId(messageCenterView, messageId, type));
        parameter.getOpenStyle().setTargetKey(TABKEY);
        parameter.getOpenStyle().setShowType(openStyle);
        parameter.setCustomParams(paramMap);
        if(StringUtils.isNotBlank(paramMap.get(CAPTION))) {
            parameter.setCaption((String) paramMap.get(CAPTION));
        }
        // A botp_convertop link is shown through wf_approvalpage_bac in view-only mode and always
        // gets hasRight, whatever the permission setting.
        if("botp_convertop".equals(formId)) {
        	parameter.setFormId("wf_approvalpage_bac");
        	parameter.setCustomParam("onlyView",Boolean.TRUE);
        }else {
        	parameter.setFormId(formId);
        	if(needCheckRightAppId) {
        		parameter.setCustomParam("checkRightAppId", getEntityAppId(formId));
        	}
        }
        // Must follow setFormId, since the archive routing reads the form id just set.
        setArchiveRoute4WF(parameter);
        Object operationStatus = paramMap.get(OPERATIONSTATUS);
        if(VIEW.equals(operationStatus)) {
        	parameter.setStatus(OperationStatus.VIEW);
        }else if(EDIT.equals(operationStatus)) {
        	parameter.setStatus(OperationStatus.EDIT);
        }else if(ADDNEW.equals(operationStatus)) {
        	parameter.setStatus(OperationStatus.ADDNEW);
        }
        if(!needCheckRightAppId || "botp_convertop".equals(formId)) {
        	parameter.setHasRight(Boolean.TRUE);
        }
        return parameter;
	}
	
	/**
	 * Adds archive routing only for the listed approval forms when a pkId is present; pkId is read
	 * as the business key of the workflow process instance.
	 */
	private void setArchiveRoute4WF(FormShowParameter parameter) {
		String formId = parameter.getFormId();
		if (parameter.getCustomParam("pkId") == null) {
			return;
		}
		if (!"wf_approvalpage_bac".equals(formId) && !"wf_approvalpageview_bac".equals(formId)
				&& !"wf_approvalbill".equals(formId) && !"wf_approvalbill_view".equals(formId)
				&& !"wf_approvalpageud_flofull".equals(formId) && !"wf_approvalpageud_tifull".equals(formId)) {
			return;
		}
		String businessKey = (String) parameter.getCustomParam("pkId");
		ArchiveService archiveService = ArchiveService.create();
		ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("businessKey", businessKey);
		String archiveRouteKey = archiveService.injectArchiveRouteInfo("wf_hiprocinst", condition);
		// Routing is added only when the archive lookup names a route other than the workflow and
		// WFS routes; the form then gets the WFS route key plus the archive route key.
		if (WfUtils.isNotEmpty(archiveRouteKey)
				&& !DBRoute.workflow.getRouteKey().equalsIgnoreCase(archiveRouteKey)
				&& !WfUtils.WFS.getRouteKey().equalsIgnoreCase(archiveRouteKey)) {
			parameter.setCustomParam("routeKey", WfUtils.WFS.getRouteKey());
			parameter.setCustomParam("archiveRouteKey", archiveRouteKey);
		}
	}
	
	/**
	 * Prefers the value for the current locale and falls back to the locale string's toString();
	 * when contentStr is empty, the given default is returned.
	 */
	private String getMessageContent(ILocaleString contentStr, String messageContent) {
		if(WfUtils.isNotEmpty(contentStr)) {
			messageContent = contentStr.getLocaleValue();
			if(WfUtils.isEmpty(messageContent)) {
				messageContent = contentStr.toString();
			}
		}
		return messageContent;
	}


    /**
     * 已废弃，始终返回false
     */
    @Deprecated
	public static boolean hasCurrentPageTab(IFormView view, long messageId, int type) {
	    return false;
    }

    /**
     * Looks up the page id stored by getPageId for this message, user and center page; a stale id
     * whose view is gone returns false, so a new tab is opened.
     */
    private static boolean hasCurrentPageTab(IFormView view, IFormView messageCenterView, long messageId){
        IPageCache messageCenterPageCache = messageCenterView.getService(IPageCache.class);
        String pageKey = getPageKey(messageCenterView, messageId);
        String pageId = messageCenterPageCache.get(pageKey);
        if(WfUtils.isNotEmpty(pageId)) {
            IFormView targetTabFormView = messageCenterView.getViewNoPlugin(pageId);
            if (targetTabFormView != null) {
                targetTabFormView.activate();
                view.sendFormAction(targetTabFormView);
                return true;
            }
        }
        return false;
    }

    /**
     * 生成打开页面的pageId，并缓存到消息中心页面
     */
    public static String getPageId(IFormView messsageCenterView, long messageId, int type) {
        // A fresh random id for every call, so each page that opens gets its own id.
        String pageId = UUID.randomUUID().toString();
        if(messsageCenterView != null) {
            IPageCache messageCenterPageCache = messsageCenterView.getService(IPageCache.class);
            // The key joins message id, user id and the message center's page id, which keeps tabs
            // apart per message, per user and per center page.
            String pageKey = getPageKey(messsageCenterView, messageId);
            messageCenterPageCache.put(pageKey, pageId);
        }
        return pageId;
    }
    private static String getPageKey(IFormView view, long messageId) {
        return messageId + RequestContext.get().getUserId() + view.getPageId();
    }

	private static String getEntityAppId(String formId) {
		String ret = "";
		if(WfUtils.isEmpty(formId)) {
			return ret;
		}
		// An empty formId skips the lookup and returns an empty app id.
		ret = MessageCacheUtils.getCheckRightAppId(formId);
		logger.debug(String.format("open formId:%s , checkrightappid is %s", formId, ret));
		return ret;
	}

}

/*
 * Builds the column lists, filter-scheme summaries and menu entries for the workflow task, process
 * and message list views. Each column list is a list of two-element arrays: a localized caption
 * and a field key, starting with the pair "Id"/"id". The task-list methods build a base list and
 * then use a type string to replace or insert columns at fixed positions, so their order matters.
 * Message-list columns are read at runtime from the cached list metadata of the wf_msg_message
 * form. The menu method adds a fixed set of entries and then adds message types queried from
 * msg_type.
 */
package kd.bos.workflow.message.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.LocaleStringSerializationUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.message.service.DynamicFieldsService;

/**
 * 根据列表的关键字动态获取列表字段列别
 */
public class DynamicFieldsServiceImpl implements DynamicFieldsService {

    /**
     * Used only by getMessageListFislds, to record a failure while parsing the list metadata.
     */
    private static final Log logger = LogFactory.getLog(DynamicFieldsServiceImpl.class);

    /**
     *key为实体字段中
     */
    private static final String ENDTIME           ="endtime";
    /**
     * These keys are the second element of the caption/key pairs returned below. Several methods
     * share them, so a column keeps the same key in every list it appears in.
     */
    private static final String CREATEDATE        ="createdate";
    private static final String SENDERNAME        ="sendername";
    private static final String HANDLESTATE       ="handlestate";
    private static final String SUBJECT           ="subject";
    private static final String STARTNAME         ="startname";
    private static final String ENTITYNAME        ="entityname";
    private static final String BILLNO            ="billno";
    private static final String PRESENTASSIGNEE   ="presentassignee";
    private static final String ENTRABILLNAMESHOW ="entrabillnameshow";
    private static final String SUBJECTSHOW       ="subjectshow";
    private static final String ACTIVITYNAMESHOW  ="activitynameshow";
    private static final String SUSPENSIONSTATE   ="suspensionstate";
    private static final String PROANDVERSION     ="proandversion";
    private static final String SOURCENAME        ="sourcename";
    private static final String PRIORITYSHOW      ="priorityshow";
    private static final String OPTYPESHOW        ="optypeshow";

    /**
     * Builds 11 base columns at indexes 0 to 10: id, billno, entityname, startname, priorityshow,
     * subject, optypeshow, handlestate, name, sendername, createdate. The type branch below then
     * edits this list by index. "transfer" and "delegate" each replace indexes 9 and 10. Any other
     * value, including null, inserts one extra column, giving 12.
     */
    @Override
    public List<String[]> getToHandleTaskListFislds(String type) {

        List<String[]> arrays = new ArrayList<>();
        arrays.add(new String[]{"Id","id"});

        arrays.add(new String[]{ResManager.loadKDString("单据编码",
                "DynamicFieldsServiceImpl_1", "bos-wf-message"),BILLNO});

        arrays.add(new String[]{ResManager.loadKDString("单据",
                "DynamicFieldsServiceImpl_2", "bos-wf-message"),ENTITYNAME});

        arrays.add(new String[]{ResManager.loadKDString("发起人",
                "DynamicFieldsServiceImpl_3", "bos-wf-message"),STARTNAME});

        arrays.add(new String[]{ResManager.loadKDString("优先级",
                "DynamicFieldsServiceImpl_39", "bos-wf-message"),PRIORITYSHOW});

        arrays.add(new String[]{ResManager.loadKDString("主题",
                "DynamicFieldsServiceImpl_4", "bos-wf-message"),SUBJECT});

        arrays.add(new String[]{ResManager.loadKDString("任务属性",
                "DynamicFieldsServiceImpl_40", "bos-wf-message"),OPTYPESHOW});

        arrays.add(new String[]{ResManager.loadKDString("状态",
                "DynamicFieldsServiceImpl_5", "bos-wf-message"),HANDLESTATE});

        arrays.add(new String[]{ResManager.loadKDString("当前节点",
                "DynamicFieldsServiceImpl_6", "bos-wf-message"),"name"});

        arrays.add(new String[]{ResManager.loadKDString("上一步处理人",
                "DynamicFieldsServiceImpl_7", "bos-wf-message"),SENDERNAME});

        arrays.add(new String[]{ResManager.loadKDString("接收时间",
                "DynamicFieldsServiceImpl_8", "bos-wf-message"),CREATEDATE});

        // The indexes here depend on the order of the adds above. Adding or removing a base column
        // before index 11 shifts sendername and createdate, and these set calls would then
        // overwrite the wrong columns.
        if ("transfer".equals(type)) {
            // Index 9 keeps the sendername key but gets a caption built from the "%s给" pattern,
            // with %s filled by WfConfigurationUtil.getTransferName().
            arrays.set(9, new String[]{String.format(ResManager.loadKDString("%s给",
                    "DynamicFieldsServiceImpl_9", "bos-wf-message")
                    , WfConfigurationUtil.getTransferName()),SENDERNAME});
            // Only the caption of index 10 changes to the transfer time; the column still shows
            // createdate.
            arrays.set( 10 , new String[]{ResManager.loadKDString("转交时间",
                    "DynamicFieldsServiceImpl_10", "bos-wf-message"),CREATEDATE});

        } else if ("delegate".equals(type)) {
            // For "delegate", the sender and receive-time columns at 9 and 10 are replaced by the
            // trustee and delegatetime keys. The list size stays 11.
            arrays.set( 9 , new String[]{ResManager.loadKDString("受托人",
                    "DynamicFieldsServiceImpl_11", "bos-wf-message"),"trustee"});
            arrays.set( 10 , new String[]{ResManager.loadKDString("委托时间",
                    "DynamicFieldsServiceImpl_12", "bos-wf-message"),"delegatetime"});
        } else {
            // add, not set. Sourcename goes in at index 10 and createdate moves to index 11. For
            // example, a null type gives: …, name, sendername, sourcename, createdate.
            arrays.add( 10 , new String[]{ResManager.loadKDString("来源系统",
                    "DynamicFieldsServiceImpl_38", "bos-wf-message"),SOURCENAME});
        }

        return arrays;
    }
    /**
     * Builds 11 base columns at indexes 0 to 10: id, billno, entityname, startname, subject,
     * handlestate, name, sendername, presentassignee, createdate, endtime. Unlike the to-handle
     * list, every branch below touches only index 9, the createdate column.
     */
    @Override
    public List<String[]> getHandleTaskListFislds(String type) {

        List<String[]> arrays = new ArrayList<>();
        arrays.add(new String[]{"Id","id"});

        arrays.add(new String[]{ResManager.loadKDString("单据编码",
                "DynamicFieldsServiceImpl_1", "bos-wf-message"),BILLNO});

        arrays.add(new String[]{ResManager.loadKDString("单据",
                "DynamicFieldsServiceImpl_2", "bos-wf-message"),ENTITYNAME});

        arrays.add(new String[]{ResManager.loadKDString("发起人",
                "DynamicFieldsServiceImpl_3", "bos-wf-message"),STARTNAME});

        arrays.add(new String[]{ResManager.loadKDString("主题",
                "DynamicFieldsServiceImpl_4", "bos-wf-message"),SUBJECT});

        arrays.add(new String[]{ResManager.loadKDString("状态",
                "DynamicFieldsServiceImpl_5", "bos-wf-message"),HANDLESTATE});

        arrays.add(new String[]{ResManager.loadKDString("任务节点",
                "DynamicFieldsServiceImpl_13", "bos-wf-message"),"name"});

        arrays.add(new String[]{ResManager.loadKDString("上一步处理人",
                "DynamicFieldsServiceImpl_7", "bos-wf-message"),SENDERNAME});

        arrays.add(new String[]{ResManager.loadKDString("当前处理人",
                "DynamicFieldsServiceImpl_14", "bos-wf-message"),PRESENTASSIGNEE});

        arrays.add(new String[]{ResManager.loadKDString("接收时间",
                "DynamicFieldsServiceImpl_8", "bos-wf-message"),CREATEDATE});

        arrays.add(new String[]{ResManager.loadKDString("处理时间",
                "DynamicFieldsServiceImpl_15", "bos-wf-message"),ENDTIME});

        // Index 9 is createdate here, not sendername as in the to-handle list, because this list
        // has no priority or task-property columns before it.
        if ( "transfer".equals(type) ) {

            // Keeps the createdate key and changes only its caption to the transfer time.
            arrays.set( 9 , new String[]{ResManager.loadKDString("转交时间",
                    "DynamicFieldsServiceImpl_16", "bos-wf-message"),CREATEDATE});
        } else if ( "delegate".equals( type ) ) {

            // For "delegate", the receive-time column is replaced by trustee. The list stays at 11
            // columns and no longer contains createdate.
            arrays.set( 9 , new String[]{ResManager.loadKDString("受托人",
                    "DynamicFieldsServiceImpl_11", "bos-wf-message"),"trustee"});
        } else {

            // Inserts sourcename ahead of createdate. Createdate moves to 10 and endtime to 11,
            // giving 12 columns.
            arrays.add( 9 , new String[]{ResManager.loadKDString("来源系统",
                    "DynamicFieldsServiceImpl_38", "bos-wf-message"),SOURCENAME});
        }

        return arrays;
    }
    /**
     * A fixed list of 9 columns with no type switch. The bill, subject and current-node columns
     * use the *show keys (entrabillnameshow, subjectshow, activitynameshow) rather than the raw
     * keys used by the task lists.
     */
    @Override
    public  List<String[]> getExecutionListFislds() {

        List<String[]> arrays = new ArrayList<>();
        arrays.add(new String[]{"Id","id"});

        arrays.add(new String[]{ResManager.loadKDString("单据编码",
                "DynamicFieldsServiceImpl_1", "bos-wf-message"),BILLNO});

        arrays.add(new String[]{ResManager.loadKDString("单据",
                "DynamicFieldsServiceImpl_2", "bos-wf-message"),ENTRABILLNAMESHOW});


        arrays.add(new String[]{ResManager.loadKDString("主题",
                "DynamicFieldsServiceImpl_4", "bos-wf-message"),SUBJECTSHOW});

        arrays.add(new String[]{ResManager.loadKDString("流程状态",
                "DynamicFieldsServiceImpl_17", "bos-wf-message"),SUSPENSIONSTATE});

        arrays.add(new String[]{ResManager.loadKDString("当前节点",
                "DynamicFieldsServiceImpl_6", "bos-wf-message"),ACTIVITYNAMESHOW});

        arrays.add( new String[]{ResManager.loadKDString("当前处理人",
                "DynamicFieldsServiceImpl_14", "bos-wf-message"),PRESENTASSIGNEE});

        arrays.add( new String[]{ResManager.loadKDString("发起时间",
                "DynamicFieldsServiceImpl_18", "bos-wf-message"),CREATEDATE});

        arrays.add(new String[]{ResManager.loadKDString("处理耗时",
                "DynamicFieldsServiceImpl_19", "bos-wf-message"),"handletime"});

        return arrays;
    }

    /**
     * A fixed list of 9 columns for finished process instances. It adds end time, handling time,
     * total duration and the combined proandversion column.
     */
    @Override
    public List<String[]> getHistoricProcessInstanceListFislds() {
        List<String[]> arrays = new ArrayList<>();
        arrays.add(new String[]{"Id","id"});

        arrays.add(new String[]{ResManager.loadKDString("单据编码",
                "DynamicFieldsServiceImpl_1", "bos-wf-message"),BILLNO});

        arrays.add(new String[]{ResManager.loadKDString("单据",
                "DynamicFieldsServiceImpl_2", "bos-wf-message"),ENTRABILLNAMESHOW});

        arrays.add(new String[]{ResManager.loadKDString("主题",
                "DynamicFieldsServiceImpl_4", "bos-wf-message"),SUBJECTSHOW});

        arrays.add( new String[]{ResManager.loadKDString("发起时间",
                "DynamicFieldsServiceImpl_20", "bos-wf-message"),CREATEDATE});

        arrays.add( new String[]{ResManager.loadKDString("结束时间",
                "DynamicFieldsServiceImpl_21", "bos-wf-message"),ENDTIME});

        arrays.add(new String[]{ResManager.loadKDString("处理耗时",
                "DynamicFieldsServiceImpl_19", "bos-wf-message"),"handletime"});

        arrays.add(new String[]{ResManager.loadKDString("处理总时间（小时）",
                "DynamicFieldsServiceImpl_22", "bos-wf-message"),"totalhandleduration"});

        arrays.add(new String[]{ResManager.loadKDString("单据编码/流程/版本/方案名称",
                "DynamicFieldsServiceImpl_23", "bos-wf-message"),PROANDVERSION});

        return arrays;
    }

    /**
     * Reads the columns from the list layout of wf_msg_message rather than hardcoding them. The
     * path is: list meta map, then the "BillList" JSON string, then its "Items" array, then the
     * item whose "Key" is "gridview", then that item's "Items" as the columns. The method returns
     * an empty list as soon as any level is missing.
     */
    @Override
    public List<String[]> getMessageListFislds() {

        List<String[]> fieldList = new ArrayList<>();

        try{

            // A null or empty map means no list layout is cached for this form, so no columns, not
            // even the Id pair, are returned.
            Map<String, Object> fields = FormMetadataCache.getListMeta("wf_msg_message");
            if (fields == null || fields.size() == 0) {
                return fieldList;
            }
            /**
             * 列表配置在BillList的Items数组下; 字段列配置在Key为gridview的项的Items数组下;
             */
            /** 1.组装平台基础的动态数据： 获取各种类型消息列表配置 */
            Map<String, Object> objectMap = (Map<String, Object>)LocaleStringSerializationUtils.fromJsonString((String)fields.get( "BillList" ), Map.class);
            // The BillList entry is stored as a JSON string. It is parsed into a Map with
            // LocaleStringSerializationUtils, and the casts below assume the parsed objects are
            // Maps and Lists.
            if (objectMap == null)
                return fieldList;
            /** 1.1. 根据key字段匹配到 单据列表配置 Items */
            List<Object> jsonArray = (List<Object>)objectMap.get("Items");
            if (jsonArray == null)
                return fieldList;
            Map<String, Object> gridView = null;
            for (int i = 0; i < jsonArray.size(); i++) {
                Map<String, Object> item = (Map<String, Object>)jsonArray.get(i);
                // The first item whose Key is "gridview" is used and the search stops there. Any
                // later item with the same key is ignored.
                if ("gridview".equals(item.get("Key"))) {
                    gridView = item;
                    break;
                }
            }
            if (gridView == null)
                return fieldList;
            /** 2. 单据列表字段配置 */
            List<Object> columns = (List<Object>)gridView.get("Items");
            // The Id pair is added only after the grid view is found. An empty result therefore
            // means the layout was missing, while a list of just the Id pair means the grid had no
            // usable columns.
            fieldList.add(new String[]{"Id","id"});
            for (int i = 0; i < columns.size(); i++) {
                Map<String, Object> object = (Map<String, Object>)columns.get(i);
                // ListFieldKey becomes the second element of the pair. It is not checked for null,
                // so a column without a key gives a pair whose key is null.
                String fieldKey = (String)object.get("ListFieldKey");
                /**
                 * 屏蔽指定字段列
                 */
                if ("contenturl".equals(fieldKey))
                    continue;
                Object captionObj = object.get("Caption");
                // A column with no Caption gets an empty-string caption instead of null. Otherwise
                // the caption is whatever toString() of the stored object returns.
                fieldList.add(new String[]{captionObj!=null?captionObj.toString():"",fieldKey});
            }

        }catch (Exception e){

            // Any exception from parsing, a cast or a missing Items list is only logged. The list
            // built so far is still returned, so a caller may get some columns and not others
            // without any error.
            logger.error("getMessageListFislds parse wf_msg_message list meta error.", e);
        }
        return fieldList;
    }

    /**
     * 获取列表过滤方案
     * @param formId
     * @return
     */
    @Override
    public List<Map<String, Object>> getListFilterScheme(String formId) {
        // FilterServiceHelper returns the saved filter schemes for the given form. A null or empty
        // result gives Collections.emptyList(), which is immutable, so callers must not add to it.
        List<FilterScheme> schemes = FilterServiceHelper.getSchemeList(formId);
        if (schemes == null || schemes.size() == 0) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> schemeList = new ArrayList<>(schemes.size());
        for (FilterScheme filterScheme : schemes) {
            // Each scheme becomes a map with exactly three keys: schemeId, schemeName and the
            // formId that was passed in. The initial capacity of 3 is sized to that.
            Map<String, Object> schemeMap  = new HashMap<>(3);
            schemeMap.put("schemeId",filterScheme.getId());
            schemeMap.put("schemeName",filterScheme.getSchemeName());
            schemeMap.put("formId",formId);
            schemeList.add(schemeMap);
        }
        return schemeList;
    }

    /**
     * 我的待办、已办、通知、文件夹、消息类型Menu
     * @return
     */
    @Override
    public List<Map<String, Object>> getTaskAndMessageMenu() {
        // Every menu entry is a map with menuKey, localized menuName and formId. Several entries
        // share a formId (wf_task, wf_hitaskinst, wf_msg_message), so menuKey is what tells them
        // apart.
        List<Map<String, Object>>  menus = new ArrayList<>();
        Map<String, Object> toHandleTaskMenu = new HashMap<>();
        toHandleTaskMenu.put("menuKey","toHandle");
        toHandleTaskMenu.put("menuName",ResManager.loadKDString("待办任务",
                "DynamicFieldsServiceImpl_24", "bos-wf-message"));
        toHandleTaskMenu.put("formId","wf_task");
        menus.add( toHandleTaskMenu);

        Map<String, Object> handledTaskMenu = new HashMap<>();
        handledTaskMenu.put("menuKey","handled");
        handledTaskMenu.put("menuName",ResManager.loadKDString("已办任务",
                "DynamicFieldsServiceImpl_25", "bos-wf-message"));
        handledTaskMenu.put("formId","wf_hitaskinst");
        menus.add( handledTaskMenu);

        Map<String, Object> toApplyMenu = new HashMap<>();
        toApplyMenu.put("menuKey","toApply");
        toApplyMenu.put("menuName",ResManager.loadKDString("在办申请",
                "DynamicFieldsServiceImpl_26", "bos-wf-message"));
        toApplyMenu.put("formId","wf_execution_tc");
        menus.add( toApplyMenu);

        Map<String, Object> ApplyedMenu = new HashMap<>();
        ApplyedMenu.put("menuKey","applyed");
        ApplyedMenu.put("menuName",ResManager.loadKDString("已办申请",
                "DynamicFieldsServiceImpl_27", "bos-wf-message"));
        ApplyedMenu.put("formId","wf_hiprocinst");
        menus.add( ApplyedMenu);

        Map<String, Object> transferToHandle = new HashMap<>();
        transferToHandle.put("menuKey","transferToHandle");
        transferToHandle.put("menuName",ResManager.loadKDString("我的转交(待办)",
                "DynamicFieldsServiceImpl_28", "bos-wf-message"));
        transferToHandle.put("formId","wf_task");
        menus.add( transferToHandle);

        Map<String, Object> transferHandled = new HashMap<>();
        transferHandled.put("menuKey","transferHandled");
        transferHandled.put("menuName",ResManager.loadKDString("我的转交(已办)",
                "DynamicFieldsServiceImpl_29", "bos-wf-message"));
        transferHandled.put("formId","wf_hitaskinst");
        menus.add( transferHandled);

        Map<String, Object> delegateToHandle = new HashMap<>();
        delegateToHandle.put("menuKey","delegateToHandle");
        delegateToHandle.put("menuName",ResManager.loadKDString("我的委托(待办)",
                "DynamicFieldsServiceImpl_30", "bos-wf-message"));
        delegateToHandle.put("formId","wf_task");
        menus.add( delegateToHandle);

        Map<String, Object> delegateHandled = new HashMap<>();
        delegateHandled.put("menuKey","delegateHandled");
        delegateHandled.put("menuName",ResManager.loadKDString("我的委托(已办)",
                "DynamicFieldsServiceImpl_31", "bos-wf-message"));
        delegateHandled.put("formId","wf_hitaskinst");
        menus.add( delegateHandled);

        // The menu key is spelled "flod", and the entry points at the wf_task form like the
        // to-handle menu.
        Map<String, Object> flod = new HashMap<>();
        flod.put("menuKey","flod");
        flod.put("menuName",ResManager.loadKDString("我的文件夹",
                "DynamicFieldsServiceImpl_32", "bos-wf-message"));
        flod.put("formId","wf_task");
        menus.add( flod);

        // Activity, message, warning, notice and alarm are the five fixed message menus. Their
        // keys are collected again below so the type query does not add them a second time.
        Map<String, Object> activity = new HashMap<>();
        activity.put("menuKey","activity");
        activity.put("menuName",ResManager.loadKDString("活动消息",
                "DynamicFieldsServiceImpl_33", "bos-wf-message"));
        activity.put("formId","wf_msg_message");
        menus.add( activity);

        Map<String, Object> message = new HashMap<>();
        message.put("menuKey","message");
        message.put("menuName",ResManager.loadKDString("通知",
                "DynamicFieldsServiceImpl_34", "bos-wf-message"));
        message.put("formId","wf_msg_message");
        menus.add( message);

        Map<String, Object> warning = new HashMap<>();
        warning.put("menuKey","warning");
        warning.put("menuName",ResManager.loadKDString("预警",
                "DynamicFieldsServiceImpl_35", "bos-wf-message"));
        warning.put("formId","wf_msg_message");
        menus.add( warning);

        Map<String, Object> notice = new HashMap<>();
        notice.put("menuKey","notice");
        notice.put("menuName",ResManager.loadKDString("公告",
                "DynamicFieldsServiceImpl_36", "bos-wf-message"));
        notice.put("formId","wf_msg_message");
        menus.add( notice);

        Map<String, Object> alarm = new HashMap<>();
        alarm.put("menuKey","alarm");
        alarm.put("menuName",ResManager.loadKDString("报警",
                "DynamicFieldsServiceImpl_37", "bos-wf-message"));
        alarm.put("formId","wf_msg_message");
        menus.add( alarm);


        // These five keys must match the fixed message menus above. A key added to one list but
        // not the other either shows up twice or disappears.
        List<String> menuKeys = new ArrayList<>();
        menuKeys.add("activity");
        menuKeys.add("message");
        menuKeys.add("warning");
        menuKeys.add("notice");
        menuKeys.add("alarm");

        //消息类型
        ORM orm = ORM.create();
        // Loading multiple languages makes getLocaleString("name") return the name with all its
        // translations instead of only the current language.
        orm.hint().setLoadMultiLang(true);
        // Two filters are passed together: types whose number is one of the five fixed keys are
        // excluded, and so are types in the "task" category. Only the remaining types become extra
        // menus.
        QFilter q1 = new QFilter("number", "not in", menuKeys);
        QFilter q2 = new QFilter("category", "!=", "task");
        DynamicObjectCollection messageTypeDoc = orm.query("msg_type", "id,number,name", new QFilter[]{q1, q2});
        // Each queried type is added after the 14 fixed entries, in the order the query returns
        // them. Its number becomes the menuKey and every one opens wf_msg_message. If no type
        // matches, only the fixed entries are returned.
        for (DynamicObject dynamicObject : messageTypeDoc) {
            Map<String, Object> map = new HashMap<>();
            map.put("menuKey", dynamicObject.getString("number"));
            map.put("menuName", dynamicObject.getLocaleString("name"));
            map.put("formId", "wf_msg_message");
            menus.add(map);
        }
        return menus;
    }
}

/*
 * Backs an administration form of maintenance buttons for the message center and workflow message
 * data. `click` sends each button key to one handler. Most handlers read their input from a form
 * field, act on Redis caches, workflow tables, channel configuration or a modal sub-form, then
 * write results back to fields, show a notification and record an operation log through
 * `addOperateLog`. Correcting every user's quantity summary takes two steps:
 * `correctAllUserQuantitySummary` opens a confirm box, and `confirmCallBack` does the work only
 * when the box returns the matching callback id and a Yes result. The bill-type repair walks a
 * fixed table list and shares one name map across tables.
 */
package kd.bos.workflow.message.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentBizType;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.message.service.impl.MigrateDBData2WfFromSysImpl;
import kd.bos.workflow.message.service.impl.UpdateMsgChannelImpl;
import kd.bos.workflow.message.service.util.MessageCacheUtils;
import kd.bos.workflow.util.WfCommonUtil;

/**
 * Holds no instance state of its own, so every handler depends only on current field values, the
 * request context and the services it calls.
 */
public class MessageToolsPlugin extends AbstractFormPlugin implements ItemClickListener {

    private static final Log logger = LogFactory.getLog(MessageToolsPlugin.class);
    /**
     * Entity number under which every operation log from this form is filed; `addOperateLog`
     * passes it on each call.
     */
    private static final String ENTITYNUMBER = "msg_tools";

    private static final String BTN_MIGRATEDATA = "migratedata";
    private static final String BTN_CLEARCHANNEL = "clearchannel";
    private static final String BTN_CLEARTYPE = "cleartype";
    private static final String BTN_CLEARTPL = "cleartpl";
    private static final String BTN_QUERYCHANNEL = "querychannel";
    private static final String BTN_QUERYTYPE = "querytype";
    private static final String BTN_QUERYTPL = "querytpl";
    private static final String BTN_CORRECTQUANTITYSUM = "correctquantitysum";
    private static final String BTN_CORRECTAllUSERQUANTITYSUM = "correctalllqs";
    private static final String BTN_CORRECTUSER = "correctuser";
    private static final String BTN_QUERYQS = "queryqs";
    private static final String BTN_PUSHQS = "pushqs";
    private static final String BTN_UPDATEEMAIL = "updateemail";
    private static final String BTN_DELETEQS = "deleteqs";
    private static final String CHOOSEUSER = "chooseuser";
    private static final String QSVALUE = "qsvalue";

    private static final String UPDATETASKBILLTYPE = "updatebilltype";

    private static final String QUEREYPSTOP = "querypstop";
    private static final String PUSHPSTOP = "pushpstop";
    private static final String DELETEPSTOP = "deletepstop";
    private static final String CHOOSEPSUSER = "choosepsuser";
    private static final String QSPSTOPVALUE = "qspsvalue";

    private static final String CACHEKEY = "cachekey";
    private static final String CACHETYPE = "cachetype";
    private static final String CACHEVALUE = "cachevalue";

    private static final String BTN_QUERYCACHE = "querycache";
    private static final String BTN_CLEARCACHE = "clearcache";

    private static final String BTN_QUERYINFO = "queryinfo";

    private static final String BTN_CLEARNAVENTITYNAME = "clearquerynaventityname";
    private static final String NAVENTITYNAMEVALUE = "naventitynamecache";
    private static final String BTN_CLEARALLUSERQUANTITYSUMMARYDATA = "clearqsdata";

    private static final String BTN_CLEARCONSURRENTKEY = "clearconcurrentkey";

    private static final String BTN_CLEARCONSURRENTLOCK = "clearconcurrentlock";


    private static final String BTN_QUERYCHANNELCONFIG = "querychannelconfig";
    private static final String BTN_PUSHCHANNELCONFIG = "pushchannleconfig";
    private static final String CHOOSECHANNLE = "choosechannel";
    private static final String CHANNELCONFIG = "channelconfig";
    private static final String FIELD_ENTITYNUMBER = "entitynumber";
    /**
     * Columns loaded for execution-type tables in `updateTable`, whose display-name column is
     * `entrabillname`, unlike the task-type tables.
     */
    private static final String EXECUTION_SELECT = "entitynumber, billtype, entrabillname";
    /**
     * Columns loaded for task, historic task and participant tables, whose display-name column is
     * `entityname`.
     */
    private static final String TASK_SELECT = "entitynumber, billtype, entityname";
    private static final String FIELD_TASKBILLNAME = "entityname";
    private static final String FIELD_EXECUTIONBILLNAME = "entrabillname";
    /**
     * Tables repaired by `updateBillTypeAndBillName`, in this order; `wf_hicomment` takes the
     * direct SQL path and the rest use entity load and save.
     */
    private static final String[] UPDATEBILLTYPEENTITYARR = {
            "wf_task",
            "wf_hitaskinst",
            "wf_execution",
            "wf_hiprocinst",
            "wf_hicomment",
            "wf_participant"};

    private static final String BTN_YZJTODO = "yzjtodo";
    private static final String BTN_YZJNEWTODO = "yzjnewtodo";
    private static final String BTN_GETDDTASK = "getddtask";
    private static final String BTN_DINGTODO = "dingtodo";

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        // Every button that `click` dispatches must appear here, or its clicks never reach the
        // switch.
        this.addClickListeners(new String[]{BTN_MIGRATEDATA, BTN_CLEARCHANNEL, BTN_CLEARTYPE, BTN_CLEARTPL,
                BTN_QUERYCHANNEL, BTN_QUERYTYPE, BTN_QUERYTPL, BTN_CORRECTQUANTITYSUM, BTN_CORRECTAllUSERQUANTITYSUM,
                BTN_QUERYQS, BTN_PUSHQS, BTN_DELETEQS, UPDATETASKBILLTYPE, QUEREYPSTOP, PUSHPSTOP, DELETEPSTOP,
                BTN_QUERYCACHE, BTN_CLEARCACHE, BTN_QUERYINFO,BTN_CLEARNAVENTITYNAME,BTN_CLEARALLUSERQUANTITYSUMMARYDATA
                ,BTN_CLEARCONSURRENTKEY,BTN_CLEARCONSURRENTLOCK,BTN_QUERYCHANNELCONFIG,BTN_PUSHCHANNELCONFIG,
                BTN_UPDATEEMAIL,BTN_YZJTODO,BTN_YZJNEWTODO,BTN_GETDDTASK,BTN_DINGTODO});

        // Both user pickers set `externalUserType` to `all` on the selection form before it opens;
        // the other pickers on the form get no such listener here.
        BasedataEdit bosUserF7 = (BasedataEdit) this.getControl(BTN_CORRECTUSER);
        bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
            parameter.setCustomParam("externalUserType", "all");
        });

        BasedataEdit chooseUser = (BasedataEdit) this.getControl(CHOOSEUSER);
        chooseUser.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
            parameter.setCustomParam("externalUserType", "all");
        });

    }

    @Override
    public void click(EventObject evt) {

        // The source control's key selects the handler; a key with no case is ignored without
        // feedback.
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case BTN_MIGRATEDATA:
                migrateDataByHandle();
                break;
            case BTN_CLEARCHANNEL:
                clearRedisCache(BTN_CLEARCHANNEL);
                break;
            case BTN_CLEARTYPE:
                clearRedisCache(BTN_CLEARTYPE);
                break;
            case BTN_CLEARTPL:
                clearRedisCache(BTN_CLEARTPL);
                break;
            case BTN_QUERYCHANNEL:
                queryRedisCacheData(BTN_QUERYCHANNEL);
                break;
            case BTN_QUERYTYPE:
                queryRedisCacheData(BTN_QUERYTYPE);
                break;
            case BTN_QUERYTPL:
                queryRedisCacheData(BTN_QUERYTPL);
                break;
            case BTN_CORRECTQUANTITYSUM:
                this.correctMsgQuantitySummary();
                break;
            case BTN_CORRECTAllUSERQUANTITYSUM:
                this.correctAllUserQuantitySummary();
                break;
            case BTN_QUERYQS:
                this.quantitySummaryOpertion(BTN_QUERYQS);
                break;
            case BTN_PUSHQS:
                this.quantitySummaryOpertion(BTN_PUSHQS);
                break;
            case BTN_DELETEQS:
                this.quantitySummaryOpertion(BTN_DELETEQS);
                break;
            case UPDATETASKBILLTYPE:
                this.updateBillTypeAndBillName();
                break;
            case QUEREYPSTOP:
                this.perosnalSettingTopSourceIds(QUEREYPSTOP);
                break;
            case PUSHPSTOP:
                this.perosnalSettingTopSourceIds(PUSHPSTOP);
                break;
            case DELETEPSTOP:
                this.perosnalSettingTopSourceIds(DELETEPSTOP);
                break;
            case BTN_QUERYCACHE:
                this.handleMsgCache(BTN_QUERYCACHE);
                break;
            case BTN_CLEARCACHE:
                this.handleMsgCache(BTN_CLEARCACHE);
                break;
            case BTN_QUERYINFO:
                this.queryTenantAndDataBaseInfo();
                break;
            case BTN_CLEARNAVENTITYNAME:
                this.clearNavEntityNameCache();
                break;
            case BTN_CLEARALLUSERQUANTITYSUMMARYDATA:
                this.clearAllUserQuantitySummaryDataAndCache();
                break;
            case BTN_CLEARCONSURRENTKEY:
                this.clearConcurrentThread(BTN_CLEARCONSURRENTKEY);
                break;
            case BTN_CLEARCONSURRENTLOCK:
                this.clearConcurrentThread(BTN_CLEARCONSURRENTLOCK);
                break;
            case BTN_PUSHCHANNELCONFIG:
                this.wrapChannelConfig(BTN_PUSHCHANNELCONFIG);
                break;
            case BTN_QUERYCHANNELCONFIG:
                this.wrapChannelConfig(BTN_QUERYCHANNELCONFIG);
                break;
            case BTN_UPDATEEMAIL:
                this.updateAuthAndProtocol();
                break;
            case BTN_YZJTODO:
                showTodoState("yunzhijia");
                break;
            case BTN_YZJNEWTODO:
                showTodoState("yunzhijiaup");
                break;
            case BTN_GETDDTASK:
                showDDTaskList();
                break;
            case BTN_DINGTODO:
                showDingTodoState();
                break;
        }
    }

    /**
     * 显示云之家待办任务待处理界面
     */
    private void showTodoState(String channelNumber){
        // Both Yunzhijia variants require the Yunzhijia channel to be enabled; otherwise only a
        // tip is shown and no form opens.
        if (!WfConfigurationUtil.isYunzhijiaEnable()){
            this.getView().showTipNotification(ResManager.loadKDString("云之家渠道已关闭。", "MessageToolsPlugin_1", "bos-wf-message"));
            return ;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_todostate");
        parameter.setCustomParam("channelNumber", channelNumber);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The same `wf_todostate` form serves both channels; only the `channelNumber` parameter
        // and the caption differ, with any value other than `yunzhijia` taking the second caption.
        if("yunzhijia".equalsIgnoreCase(channelNumber)){
            parameter.setCaption(ResManager.loadKDString("云之家待办任务处理", "MessageToolsPlugin_2", "bos-wf-message"));
        }else{
            parameter.setCaption(ResManager.loadKDString("云之家统一流程中心待办任务处理", "MessageToolsPlugin_3", "bos-wf-message"));
        }
        this.getView().showForm(parameter);
    }

    /**
     * 显示钉钉关联任务界面
     */
    private void showDDTaskList() {
        FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("wf_searchddtask");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
	}

    private void showDingTodoState() {
        // The DingTalk to-do form opens only when DingTalk is enabled in the workflow
        // configuration.
        if (!WfConfigurationUtil.isDDEnable()){
			getView().showTipNotification(ResManager.loadKDString("“钉钉”未启用。", "EventLogEntryListPlugin_3", "bos-wf-formplugin"));
            return ;
		}
        FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("wf_dingtodostate");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCaption(ResManager.loadKDString("钉钉待办处理", "EventLogEntryListPlugin_4", "bos-wf-formplugin"));
        this.getView().showForm(parameter);
	}

    /**
     * wrap channel config
     * @param btnType
     */
    private void wrapChannelConfig(String btnType) {

        // A channel must be chosen first; both query and push work on that one channel record.
        Object value = this.getModel().getValue(CHOOSECHANNLE);
        if (value == null) {
            this.getView().showTipNotification("please choose channle", 3000);
            return;
        }
        // The channel is reloaded by id from `msg_channel`, so the push edits the stored record
        // and not the picker's copy; if no record matches, the method returns silently.
        long id = ((DynamicObject)value).getLong("id");
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", id)};
        DynamicObject[] channles = BusinessDataServiceHelper.load("msg_channel","id,number,enable,config", filters);
        if (channles == null || channles.length == 0) {
            return;
        }

        DynamicObject channel = channles[0];
        // In query mode the stored config string is copied unchanged into the editable field, so a
        // later push can start from it.
        if (BTN_QUERYCHANNELCONFIG.equals(btnType)) {
            String config = channel.getString("config");
            this.getModel().setValue(CHANNELCONFIG,config);
            this.getView().showSuccessNotification("queryDone", 3000);
        } else {
            // In push mode the field's text must be non-empty and must parse as a JSON object;
            // either failure ends the method with an error and nothing is saved.
            String config = (String)this.getModel().getValue(CHANNELCONFIG);
            if (WfUtils.isEmpty(config)) {
                this.getView().showErrorNotification("input value is null.");
                return;
            }

            JSONObject configJson = null;
            try {
                configJson = JSONObject.parseObject(config);
            } catch (Exception e) {
                this.getView().showErrorNotification(String.format("[%s] is not JSONObject format.", config));
                return;
            }

            String originalConfig = channel.getString("config");
            String newConfigStr = "";
            // Top-level entries are copied into a plain map and re-serialized, so `{"a":1}` is
            // saved as the serialized form of map {a=1}; an empty object `{}` saves nothing and
            // reports an empty new config.
            if (configJson != null && !configJson.isEmpty()) {
                Map<String,Object> newConfig = new HashMap<>(configJson.size());
                for(Map.Entry<String,Object> entry : configJson.entrySet()) {
                    newConfig.put(entry.getKey(),entry.getValue());
                }
                newConfigStr = SerializationUtils.toJsonString(newConfig);
                channel.set("config", newConfigStr);
                SaveServiceHelper.save(channles);
                // After saving, the message-center channel cache is refreshed by channel number,
                // with the second argument being the negation of the saved `enable` flag.
                boolean enable = channel.getBoolean("enable");
                String number = channel.getString("number");
                // 处理消息中心缓存，更新缓存配置信息
                MsgServiceCache.refreshMsgChannelCacheInfo(number, !enable);
            }
            // Both the old and new config strings are shown so the operator can compare them or
            // paste the old one back.
            this.getView().showSuccessNotification(String.format("PushDone, originalConfig:[%s], newConfig[%s]", originalConfig, newConfigStr), 5000);
        }
    }

    private void clearConcurrentThread(String keyOrLock) {
        String notify = String.format("clear %s success", keyOrLock);
        // Both modes act only on the message quantity summary concurrency type.
        ConcurrentBizType bizType = ConcurrentBizType.MESSAGEQUANTITYSUMMARY;
        if (BTN_CLEARCONSURRENTKEY.equals(keyOrLock)) {
            // Key mode removes the concurrent-data sign kept in the message service cache for this
            // type.
            MsgServiceCacheHelper.removeConcurrentDataSign(bizType.getType());
        } else {
            // Lock mode targets the distributed lock named `wf_dealConcurrentData_` followed by
            // the type code, and force-clears it only when lock info for that name exists.
            String key = "wf_dealConcurrentData_" + bizType.getType();
            DLockInfo lockInfo = DLock.getLockInfo(key);
            if (lockInfo != null) {
                DLock.forceClear(new String[]{key});
            } else {
                notify = "";
            }
        }
        
        this.getView().showTipNotification(notify, 3000);
    }

    /**
     * 清理所有用户的消息数量统计缓存, 并将用户消息数量统计表的数据清空
     */
    private void clearAllUserQuantitySummaryDataAndCache() {
        // Table rows are deleted only if every cached summary was removed without an exception; a
        // failure partway leaves the earlier caches cleared and the table intact.
        boolean isTruncate = true;
        int userSize = 0;
        // Groups by user so each user's cache entry is removed once, however many summary rows
        // that user has.
        String sql = "select fuserid userid from t_msg_quantitysum tmq where 1=1 group by fuserid;";
        try (DataSet queryDataSet = DB.queryDataSet("query_all_qs_user", DBRoute.workflow, sql);) {

            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long userId = row.getLong("userid");
                // Caches are cleared before the table is emptied, and `userSize` counts the
                // distinct users reported in the success message.
                MsgServiceCacheHelper.removeMsgQuantitySummaryCache(userId);
                userSize++;
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(WfUtils.getExceptionStacktrace(e));
            isTruncate = false;
        }

        if (isTruncate) {
            String sql1 = "delete from t_msg_quantitysum;";
            // Deletes every row of the quantity summary table in the workflow database, not just
            // the rows for the users counted above.
            DB.execute(DBRoute.workflow, sql1);
            this.getView().showSuccessNotification(String.format("Clear User[%s] QuantitySummary RedisCache and TableData;", userSize), 3000);
            String description = String.format("user[%s] operation[%s]", RequestContext.get().getUserId(), "truncateQSTable");
            this.addOperateLog("clearAllUserQuantitySummaryDataAndCache", new MultiLangEnumBridge("清理统计表", "MessageToolsPlugin_0", "bos-wf-message"), description);
        }
    }

    /**
     * 清理元数据名称的缓存数据
     */
    private void clearNavEntityNameCache() {
        // The current cached value is copied into a field before removal, so the operator can see
        // what was cleared.
        String entityNameCache = MsgServiceCacheHelper.getMCEntityNameCache();
        this.getModel().setValue(NAVENTITYNAMEVALUE, entityNameCache);
        MsgServiceCacheHelper.removeMCEntityNameCache();
        this.getView().showSuccessNotification("success", 3000);
    }

    /**
     * 查询租户和账套信息
     */
    private void queryTenantAndDataBaseInfo() {
        // Shows the tenant code and account id of the current request, which tell the operator
        // which data source the other buttons act on.
        RequestContext requestContext = RequestContext.get();
        String tenantId = requestContext.getTenantCode();
        String accountId = requestContext.getAccountId();
        this.getModel().setValue("tenantinfo",String.format("tenantId: [%s] and accountId: [%s]", tenantId, accountId));
    }


    /**
     * handle msg cache
     * @param btnType
     */
    private void handleMsgCache(String btnType) {
        // Shared by query and clear; the `cachetype` field picks how the key text is read:
        // `String`, `hash`, `set` or `list`, case-insensitive.
        Object key = this.getModel().getValue(CACHEKEY);
        if (key == null) {
            this.getView().showTipNotification("please input cacheKey.");
            return;
        }

        // An unrecognized or empty type matches no branch, so nothing is read or deleted and the
        // value field is set to null.
        String keyStr = String.valueOf(key);
        String type = (String) this.getModel().getValue(CACHETYPE);
        String value = null;
        if ("String".equalsIgnoreCase(type)) {
            if (btnType.equalsIgnoreCase(BTN_QUERYCACHE)) {
                value = MsgServiceCacheHelper.getCache(keyStr);
            } else {
                MsgServiceCacheHelper.deleteCache(keyStr);
            }
        } else if ("hash".equalsIgnoreCase(type)) {
            // Hash keys are entered as `key,field`; for `k1,f1` the lookup uses `k1` and `f1`, and
            // any further comma parts are ignored.
            String[] keys = keyStr.split(",");
            if (keys.length < 2) {
                this.getView().showTipNotification("please input cacheKey as key,field.");
                return;
            }
            if (btnType.equalsIgnoreCase(BTN_QUERYCACHE)) {
                value = MsgServiceCacheHelper.getCache(keys[0], keys[1]);
            } else {
                MsgServiceCacheHelper.deleteCache(keys[0], keys[1]);
            }
        } else if ("set".equalsIgnoreCase(type)) {
            if (btnType.equalsIgnoreCase(BTN_QUERYCACHE)) {
                // Set members are joined with ` | ` after each item, so members `a` and `b` show
                // as `a | b | `; an empty or null result shows an empty string.
                String[] vs = MsgServiceCacheHelper.getMessageCache().getSetValues(keyStr);
                StringBuilder sb = new StringBuilder();
                if (vs != null && vs.length > 0) {
                    for(String vsItem : vs) {
                        sb.append(vsItem).append(" | ");
                    }
                }
                value = sb.toString();
            } else {
                // Clearing a set or list deletes the whole key, the same call used for the
                // `String` type.
                MsgServiceCacheHelper.deleteCache(keyStr);
            }
        } else if ("list".equalsIgnoreCase(type)) {
            if (btnType.equalsIgnoreCase(BTN_QUERYCACHE)) {
                String[] vs = MsgServiceCacheHelper.getMessageCache().getList(keyStr);
                StringBuilder sb = new StringBuilder();
                if (vs != null && vs.length > 0) {
                    for(String vsItem : vs) {
                        sb.append(vsItem).append(" | ");
                    }
                }
                value = sb.toString();
            } else {
                MsgServiceCacheHelper.deleteCache(keyStr);
            }
        }
        // In clear mode `value` stays null, so this also empties the value field.
        this.getModel().setValue(CACHEVALUE, value);
        this.getView().showSuccessNotification("query msg redis cache success");
    }

    /**
     * handle perosnalSettingTopSourceIds
     * @param opera
     */
    private void perosnalSettingTopSourceIds(String opera) {
        Object user = this.getModel().getValue(CHOOSEPSUSER);
        Long userId = null;
        // An empty picker means the current user; otherwise the picked user's id string is parsed
        // to a long.
        if (StringUtils.isBlank(user)) {
            userId = Long.parseLong(RequestContext.get().getUserId());
        } else {
            userId = Long.parseLong(((DynamicObject)user).getString("id"));
        }
        if (DELETEPSTOP.equals(opera)) {
            MsgServiceCacheHelper.removeMsgPersonalSettingDataTopIdsCache(userId);
        } else if (PUSHPSTOP.equals(opera)) {
            // Push stores the field's text as given, cast to String, as that user's top-source-ids
            // cache entry.
            Object qsUserValue = this.getModel().getValue(QSPSTOPVALUE);
            MsgServiceCacheHelper.putMsgPersonalSettingDataTopIdsCache(userId, (String) qsUserValue);
        } else {
            // Query is the default branch, so any operation other than delete or push reads the
            // cache into the field.
            String qsUserValue = MsgServiceCacheHelper.getMsgPersonalSettingDataTopIdsCache(userId);
            this.getModel().setValue(QSPSTOPVALUE, qsUserValue);
        }
        this.getView().showSuccessNotification(opera + " is successful");
        // The log records both the target user and the operator, which differ when a user was
        // picked.
        String description = String.format("user[%s] operation[%s] psTopSourceIds by operator[%s]", userId, opera, RequestContext.get().getUserId());
        // 记录log
        this.addOperateLog("do perosnalSettingTopSourceIds", new MultiLangEnumBridge("处理个人中心top数据", "MessageToolsPlugin_4", "bos-wf-message"), description);

    }

    /**
     * 统计表数据操作
     * @param opera
     */
    private void quantitySummaryOpertion(String opera) {
        Long operationUserId = null;
        Object chooseUser = this.getModel().getValue(CHOOSEUSER);
        // An empty picker means the current request's user is the target.
        if (StringUtils.isBlank(chooseUser)) {
            operationUserId = Long.parseLong(RequestContext.get().getUserId());
        } else {
            operationUserId = ((DynamicObject) chooseUser).getLong("id");
        }

        // Delete removes both the cached summary and the user's rows in `msg_quantitysum`, so no
        // stale cache remains for a table that has no rows.
        if (BTN_DELETEQS.equals(opera)) {
            MsgServiceCacheHelper.removeMsgQuantitySummaryCache(operationUserId);
            QFilter[] filters = new QFilter[]{new QFilter("userid", "=", operationUserId)};
            DeleteServiceHelper.delete("msg_quantitysum", filters);
        } else if (BTN_PUSHQS.equals(opera)) {
            Object qsValue = this.getModel().getValue(QSVALUE);
            // `String.valueOf` turns an empty field, which is null, into the text `null` before it
            // is cached.
            MsgServiceCacheHelper.putMsgQuantitySummaryCache(operationUserId, String.valueOf(qsValue));
        } else {
            // Query is the default branch and only reads the cache; the table is not consulted.
            String qsValue = MsgServiceCacheHelper.getMsgQuantitySummaryCache(operationUserId);
            this.getModel().setValue(QSVALUE, qsValue);
        }
        String description = String.format("user[%s] operation[%s] quantitySummary by operator[%s]", operationUserId, opera, RequestContext.get().getUserId());
        this.getView().showSuccessNotification(description, 3000);
        // 记录log
        this.addOperateLog("do quantitySummary", new MultiLangEnumBridge("处理统计表数据", "MessageToolsPlugin_5", "bos-wf-message"), description);
    }


    /**
     * 校正所有用户的未读数量统计
     */
    private void correctAllUserQuantitySummary(){
        //询问是否需要校正
        String confirmTips = "This process is time-consuming. Are you sure you want to continue?";
        // Only opens the dialog; the correction itself runs in `confirmCallBack` under the
        // callback id `corrextAllUserQs`, which must match the string checked there.
        this.getView().showConfirm(confirmTips, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("corrextAllUserQs"));
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any other callback id, or any result other than Yes, leaves this method without doing
        // anything.
        if ("corrextAllUserQs".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Distinct user ids already present in the summary table; users with no row are not
            // corrected.
            String sql = "select fuserid userid from t_msg_quantitysum tmq where 1=1 group by fuserid;";
            List<Long> userIds = new ArrayList<>();
            try (DataSet dataSet = DB.queryDataSet("correctAllQuantitySummaryFromBizData", DBRoute.workflow, sql, null)) {
                if (dataSet != null) {
                    Iterator<Row> iter = dataSet.iterator();
                    while (iter.hasNext()) {
                        userIds.add(iter.next().getLong("userid"));
                    }
                }
            } catch (Exception e) {
                // A failed query is reported but not rethrown, so correction still runs for the
                // ids collected before the failure, which may be none.
                this.getView().showMessage(String.format("correctAllQuantitySummaryFromBizData and sql[%s], message[%s]", sql, MessageUtils.getExceptionStacktrace(e)));
            }
            // Elapsed time is measured around the service call only; for t1=1000 and t2=4500 the
            // message shows 3500 ms.
            Long t1 = System.currentTimeMillis();
            MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
            service.correctQuantitySummaryFromBizData(userIds);
            Long t2 = System.currentTimeMillis();
            this.getView().showMessage(String.format("Correct All User QuantitySum Is Successful, User Size Is %s, Take Time %s ms", userIds.size(), (t2 - t1)));
            String description = String.format("correct all user messge quantitySummary by operator[%s]", RequestContext.get().getUserId());
            // 记录log
            this.addOperateLog("correct all user quantitySummary", new MultiLangEnumBridge("校正所有用户消息数量统计", "MessageToolsPlugin_8", "bos-wf-message"), description);
        }
    }



    /**
     * 校正消息统计表中单个用户的消息数量统计
     */
    private void correctMsgQuantitySummary() {
        // The start time is taken before the concurrency check, so the reported duration includes
        // it.
        Long t1 = System.currentTimeMillis();
        Long correctUserId = null;
        Object correctUser = this.getModel().getValue(BTN_CORRECTUSER);
        // An empty picker means the current user is corrected.
        if (StringUtils.isBlank(correctUser)) {
            correctUserId = Long.parseLong(RequestContext.get().getUserId());
        } else {
            correctUserId = ((DynamicObject)correctUser).getLong("id");
        }

        QFilter f1 = new QFilter("type", "=", "messageQuantitySummary");
        QFilter f2 = new QFilter("state", "=", "create");
        // Pending concurrent entries are matched by a substring search on the data column, so user
        // id 12 also matches data that contains 1234.
        QFilter f3 = new QFilter("data", "like", "%" + correctUserId + "%");
        // Correction is refused while a created, unprocessed quantity-summary entry for this user
        // waits in the concurrent data pool, since that entry would change the counts after the
        // correction.
        boolean exists = QueryServiceHelper.exists("wf_concurrentdata", new QFilter[] {f1, f2, f3});
        if (exists) {
            this.getView().showTipNotification(String.format("the concurrent data pool has %s data, cant correct qs!", correctUserId), 3000);
            return;
        }

        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        // Rebuilds this one user's summary from business data through the summary service.
        service.correctQuantitySummaryFromBizData(correctUserId);
        Long t2 = System.currentTimeMillis();
        this.getView().showMessage(String.format("Correct All User QuantitySum Is Successful, User Is %s, Take Time %sms", correctUserId, (t2 - t1)));
        String description = String.format("correct messge quantitySummary of user[%s] by operator[%s]", correctUserId, RequestContext.get().getUserId());
        // 记录log
        this.addOperateLog("correct quantitySummary", new MultiLangEnumBridge("校正用户消息数量统计", "MessageToolsPlugin_9", "bos-wf-message"), description);
    }

    /**
     * 查询redis中的渠道、模板、类型相关的数据
     * @param btnNumber 按钮编号
     */
    private void queryRedisCacheData(String btnNumber) {

        Object msgNumber = this.getModel().getValue("msgnumber");
        // A number is required; the same `msgnumber` field serves channel, type and template
        // lookups, and the button decides which cache is read.
        if (StringUtils.isBlank(msgNumber)) {
            this.getView().showMessage("Please input target number");
            return;
        }
        Map<String, Object> cacheResult = null;
        if (btnNumber.equalsIgnoreCase(BTN_QUERYCHANNEL)) {
            cacheResult = MessageCacheUtils.queryChannelCacheData((String)msgNumber);
        } else if (btnNumber.equalsIgnoreCase(BTN_QUERYTYPE)) {
            cacheResult = MessageCacheUtils.queryTypeCacheData((String)msgNumber);
        } else if (btnNumber.equalsIgnoreCase(BTN_QUERYTPL)) {
            cacheResult = MessageCacheUtils.queryTemplateCacheData((String)msgNumber);
        }

        // Only a non-empty result overwrites the key and value fields; otherwise they keep their
        // previous contents, though the log is still written.
        if (cacheResult != null && cacheResult.size() != 0) {
            this.getModel().setValue("msgkey", cacheResult.get("key"));
            this.getModel().setValue("msgvalue", cacheResult.get("value"));
        }
        String descirption = String.format("user[%s] operate [%s] by buttion [%s]", RequestContext.get().getUserId(), msgNumber, btnNumber);
        this.addOperateLog(btnNumber, new MultiLangEnumBridge("查询缓存数据", "MessageToolsPlugin_7", "bos-wf-message"), descirption);
    }

    /**
     * 从sys库迁移数据到wfs库
     */
    private void migrateDataByHandle() {
        MigrateDBData2WfFromSysImpl migrateData = new MigrateDBData2WfFromSysImpl();
        // The migration result holds the touched table names as one comma-separated string under
        // `tableName`.
        Map<String, Object> resMap = migrateData.beforeExecuteSql(null, null, null, null);
        String tableName = (String) resMap.get("tableName");
        String description = RequestContext.get().getUserName() + "[" + RequestContext.get().getUserId() + "] migrate sys data to wfs";
        this.addOperateLog(BTN_MIGRATEDATA, new MultiLangEnumBridge("手动迁移sys库msg的数据到wfs库", "MessageToolsPlugin_10", "bos-wf-message"), description);
        // The table count is the number of comma-separated parts, so `a,b,c` reports 3.
        this.getView().showMessage("migrate sys data to wfs that is successful, \r\n update table size is " + tableName.split(",").length + " this is table name: \r\n" + tableName);
    }



    /**
     * 清理msg表在redis中的缓存数据
     * @param btnNumber 点击按钮编号
     */
    private void clearRedisCache(String btnNumber) {
        Object msgNumber = null;
        // Each clear button reads its own number field and clears only the cache matching that
        // button's kind.
        if (btnNumber.equalsIgnoreCase(BTN_CLEARCHANNEL)) {
            msgNumber = this.getModel().getValue("channelnumber");
            MessageCacheUtils.clearMessageChannelCache((String) msgNumber);
        } else if (btnNumber.equalsIgnoreCase(BTN_CLEARTYPE)) {
            msgNumber = this.getModel().getValue("typenumber");
            MessageCacheUtils.clearMessageTypeCache((String) msgNumber);
        } else if (btnNumber.equalsIgnoreCase(BTN_CLEARTPL)) {
            msgNumber = this.getModel().getValue("tplnumber");
            MessageCacheUtils.clearMessageTemplateCache((String) msgNumber);
        }
        // The description names the number that was cleared and is both logged and shown to the
        // operator.
        String description = String.format("user[%s] Clear Redis CacheData of %s is OK", RequestContext.get().getUserId(), msgNumber);
        this.addOperateLog("clearRedisCache", new MultiLangEnumBridge("清理缓存", "MessageToolsPlugin_11", "bos-wf-message"), description);
        this.getView().showMessage(description);
    }

    /**
     * 记录操作日志
     *
     */
    private void addOperateLog(String opKey, MultiLangEnumBridge opNameBridge, String operateDescription) {
        // The description is passed as a one-element argument array, with null in the fourth
        // parameter.
        MessageUtils.addOperateLog(ENTITYNUMBER, opKey, opNameBridge, null, new Object[]{operateDescription});
    }

    private void updateBillTypeAndBillName() {
        // One name map is shared across all tables in the loop, so names resolved for an earlier
        // table are reused and later tables look up only numbers still missing.
        Map<String, LocaleString> updateBills = new HashMap<>();
        // Collects the names of tables whose update failed; an empty list at the end means overall
        // success.
        List<String> faillist = new ArrayList<>(UPDATEBILLTYPEENTITYARR.length);

        for (int i = 0; i < UPDATEBILLTYPEENTITYARR.length; i++) {
            // wf_hicomment goes through a direct SQL batch instead. A failed batch marks it as
            // failed.
            if("wf_hicomment".equalsIgnoreCase(UPDATEBILLTYPEENTITYARR[i])){
                // The comment table is read as row ids with their current names, names are
                // resolved, and the rows are updated by id with batched SQL.
                Map<String,Object> updateBilltypes = getNeedUpdateBilltypesForHicomment();
                List<Object[]> paramList = rebuildParamList(updateBilltypes);
                if (!updateTableForHiComment(paramList)) {
                    faillist.add(UPDATEBILLTYPEENTITYARR[i]);
                }
            }else {
                // Distinct entity numbers whose bill type differs from the entity number; an empty
                // list skips the table and writes no log.
                List<String> needUpdateBillNumbers = getNeedUpdateBilltypes(UPDATEBILLTYPEENTITYARR[i]);
                if (!needUpdateBillNumbers.isEmpty()) {
                    // Names are added to the shared map only for numbers not yet in it.
                    this.findBillNameByNumbers(needUpdateBillNumbers, updateBills);
                    // Because the map is shared, it can be non-empty here from earlier tables even
                    // when no name was found for this table.
                    if (!updateBills.isEmpty() && !this.updateTable(UPDATEBILLTYPEENTITYARR[i], needUpdateBillNumbers, updateBills)) {
                        faillist.add(UPDATEBILLTYPEENTITYARR[i]);
                    }

                    // One log entry per processed table, listing the numbers handled and the whole
                    // shared name map as it stands at that point.
                    String description = String.format("user[%s] update billName of range[%s] and result[%s]", RequestContext.get().getUserId(), needUpdateBillNumbers.toString(), updateBills.toString());
                    this.addOperateLog("updateBillTypeAndBillName", new MultiLangEnumBridge("更新单据类型和单据名称字段", "MessageToolsPlugin_6", "bos-wf-message"), description);

                }
            }
        }
        // Success is reported only when no table failed; otherwise the failed table names are
        // listed.
        if (faillist.isEmpty()) {
            this.getView().showTipNotification("update billtype success");
        } else {
            this.getView().showErrorNotification(String.format("update billtype fail, fail tables is %s", faillist.toString()));
        }

    }


    /**
     * The table name is turned into its physical table by adding the `t_` prefix, so `wf_task`
     * reads `t_wf_task`.
     */
    public List<String> getNeedUpdateBilltypes(String tableName) {
        String sql = String.format("select fentitynumber number from %s where fentitynumber != fbilltype ", "t_" + tableName);

        String filterCondition = "";
        // Task-type and execution-type tables skip rows with an empty entity number or an empty
        // display name, each checked on its own name column; any other table gets no extra
        // condition.
        if ("wf_task".equalsIgnoreCase(tableName) || "wf_hitaskinst".equalsIgnoreCase(tableName) ||  "wf_participant".equalsIgnoreCase(tableName)) {
            filterCondition = " and  fentitynumber !='' and  fentityname !='' ";
        } else if ("wf_execution".equalsIgnoreCase(tableName) || "wf_hiprocinst".equalsIgnoreCase(tableName)) {
            filterCondition = " and fentitynumber !='' and  fentrabillname !='' ";

        }

        // Grouping by entity number returns each distinct number once.
        String groupBy = " group by fentitynumber ";
        sql = sql + filterCondition + groupBy;

        List<String> entityNumbers = new ArrayList<>();
        // Query failures are not caught here and reach the caller.
        try (DataSet ds = DB.queryDataSet("MessageToolsPlugin.getNeedUpdateBilltype", DBRoute.workflow, sql)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                entityNumbers.add(iter.next().getString("number"));
            }
        }
        return entityNumbers;
    }


    private void findBillNameByNumbers(List<String> needUpdateBillNumbers, Map<String, LocaleString> updateBills) {
        int len = needUpdateBillNumbers.size();
        for (int i = 0; i < len; i++) {
            // A number is added only when the map has no non-blank entry for it and the entity
            // name lookup returns a non-empty value, so numbers without a resolvable name are
            // skipped.
            if (StringUtils.isBlank(updateBills.get(needUpdateBillNumbers.get(i))) && !WfCommonUtil.isEmpty(WfUtils.getEntityNameByNumber(needUpdateBillNumbers.get(i)))) {
                updateBills.put(needUpdateBillNumbers.get(i), WfUtils.getEntityNameByNumber(needUpdateBillNumbers.get(i)));
            }
        }
    }

    private boolean updateTable(String tableName, List<String> updateBilltypes,  Map<String, LocaleString> updateBills)  {
        try {
            String selectFields;
            String entityNameField;
            // Picks the column set and display-name column by table kind; every table not named
            // here uses the execution columns.
            if ("wf_task".equals(tableName) || "wf_hitaskinst".equals(tableName)
                    || "wf_participant".equals(tableName)) {
                selectFields = TASK_SELECT;
                entityNameField = FIELD_TASKBILLNAME;
            } else {
                selectFields = EXECUTION_SELECT;
                entityNameField = FIELD_EXECUTIONBILLNAME;
            }
            // Loads rows whose entity number is in the list and whose bill type is not, which are
            // the rows where the two still differ.
            QFilter filter = new QFilter(FIELD_ENTITYNUMBER, "in", updateBilltypes)
                    .and("billtype", "not in", updateBilltypes);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(tableName, selectFields, new QFilter[]{filter});

            List<DynamicObject> batchArray = new ArrayList<>(dynamicObjects.length);
            for (int i = 0; i < dynamicObjects.length; i++) {
                // Bill type is set to the entity number and the display name to the mapped name; a
                // number missing from the map gets a null name.
                if (dynamicObjects[i].get(FIELD_ENTITYNUMBER) != null) {
                    dynamicObjects[i].set("billtype", dynamicObjects[i].get(FIELD_ENTITYNUMBER));
                    dynamicObjects[i].set(entityNameField, updateBills.get(dynamicObjects[i].get(FIELD_ENTITYNUMBER)));
                }
                // Every loaded row is queued, and each full batch of 5000 is saved and cleared,
                // keeping each save call to at most 5000 rows.
                batchArray.add(dynamicObjects[i]);
                if (batchArray.size() >= 5000) {
                    SaveServiceHelper.save(batchArray.toArray(new DynamicObject[0]));
                    batchArray.clear();
                }
            }
            // Saves the remainder, for example 2345 rows after saving 10000 of 12345.
            SaveServiceHelper.save(batchArray.toArray(new DynamicObject[0]));
        }catch (Exception e){
            return false;
         }
        return true;
    }

    private Map<String,Object> getNeedUpdateBilltypesForHicomment(){
        Map<String,Object>  ret = new HashMap<>(8);
        // Selects comment rows whose bill type differs from the entity number, excluding
        // suggestions, automatic executions, hidden rows and the mobile end type.
        String sql = "select fid  id,fentitynumber entitynumber,fentityname entityname,fbilltype billtype  from  t_wf_hicomment "
                +" where  fentitynumber!=fbilltype and ftype != 'suggestion' and fexecutiontype != 'byAuto' "
                +"and fisdisplay = '1' and fendtype != 'mobile'";

        List<Object[]> paramList = new ArrayList<>(16);
        Set<String> entityNumberSet = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet("MessageToolsPlugin.getNeedUpdateBillTypesForHicomment", DBRoute.workflow, sql)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                Long id = row.getLong("id");
                String entityNumber = row.getString("entitynumber");
                String entityName = row.getString("entityname");
                // Rows with an empty entity number or name are skipped; each kept row becomes a
                // parameter triple of entity number, name and id, matching the three placeholders
                // of the update SQL.
                if (WfUtils.isNotEmpty(entityNumber) && WfUtils.isNotEmpty(entityName)){
                    paramList.add(new Object[]{entityNumber,entityName,id});
                    entityNumberSet.add(entityNumber);
                }
            }
            // Both keys are filled only after the query finishes; a query exception is not caught
            // and leaves this method.
            ret.put("paramList",paramList);
            ret.put("entityNumberSet",entityNumberSet);
        }
        return ret;
    }

    private List<Object[]> rebuildParamList (Map<String,Object> paramMap){
        // Null tells `updateTableForHiComment` to do nothing, and that counts as success.
        if (paramMap == null || paramMap.size() <=0){
            return null;
        }
        // The distinct entity numbers from the comment rows, used to resolve display names once
        // per number and not once per row.
        Set<String> entityNumberSet = (Set<String>)paramMap.getOrDefault("entityNumberSet",new HashSet<>(8));
        Map<String, LocaleString>  updateBills = new HashMap<>(8);
        try {
            // A failed name lookup is logged and turns into null, so the comment table is then
            // treated as having nothing to update.
            findBillNameByNumbers(new ArrayList<>(entityNumberSet),updateBills);
        } catch (Exception e){
            logger.error("findBillNameByNumbers error",e);
            return null;
        }
        // If no number got a name, nothing is updated, even though the rows still carry their
        // stored names.
        if (updateBills.isEmpty()) {
            return null;
        }

        // Updates the triples in place: each row whose entity number has a resolved name gets that
        // name's current-locale value in the second slot.
        List<Object[]> paramIdList = (List<Object[]> )paramMap.get("paramList");
        for (Map.Entry<String,LocaleString> entry :updateBills.entrySet()){
            String key = entry.getKey();
            // A null name becomes an empty LocaleString, whose locale value then replaces the
            // stored name.
            LocaleString updateBillName = entry.getValue() !=null? entry.getValue() : new LocaleString();
            for (Object[] param:paramIdList){
                // For example `["a_bill","Old",42]` with `a_bill` resolved to `Bill A` becomes
                // `["a_bill","Bill A",42]`; rows whose number has no resolved name keep their
                // stored name.
                if ( param.length>1 && param[0].equals(key) ){
                    param[1] =updateBillName.getLocaleValue();
                }
            }
        }
        return paramIdList;
    }

    private boolean updateTableForHiComment(List<Object[]> updateBilltypes){
        // Null or empty input is treated as success, so a table with nothing to update is not
        // listed as failed.
        if (updateBilltypes == null || updateBilltypes.size()<= 0) { return true;}
        //分批次执行
        try {
            // The parameters bind in order: entity number to `fbilltype`, name to `fentityname`,
            // and id to `fid`.
            String sql = "update  t_wf_hicomment set  fbilltype =? ,fentityname=?   where  fid =?; ";
            // Rows are sent in batches of 5000. A failure is logged at warn level and reported as
            // false.
            WfDBUtils.executeBatch(sql,updateBilltypes,5000);
            logger.debug(String.format("update t_wf_hicomment,执行成功！数据量[%s]",updateBilltypes.size()));
        } catch (Exception e) {
            logger.warn(String.format("update t_wf_hicomment,执行失败！数据量[%s]",updateBilltypes.size()));
            return false;
        }
        return true;
    }

    private void updateAuthAndProtocol(){
        // The channel update runs through the implementation's `beforeExecuteSql` with all four
        // arguments null, and success is shown without checking any result.
        UpdateMsgChannelImpl authHandle = new UpdateMsgChannelImpl();
        authHandle.beforeExecuteSql(null,null,null,null);
        getView().showSuccessNotification("pushDone", 3000);
    }
}

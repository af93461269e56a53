/*
 * Exercises MessageToolsPlugin, a maintenance form whose buttons query, clear, push and repair
 * message caches, quantity summaries, channel configs and workflow rows. setUp gives the view
 * every button in KEYS plus the two user pickers, registers the plugin, and deletes rows in the
 * 12000001 to 12000999 range from the tables involved. Each test therefore starts from known data.
 * Each test sets model values, presses a button with click(), and compares the returned notice,
 * database rows read with one(), cache entries in CACHE and the latest operation log formatted by
 * log(). Test rows stay in that id range and test cache keys start with i12.
 */
package kd.bos.workflow.message.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.FormView.Notice;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.message.channel.cache.MessageCache;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.utils.MessageUtils;

class MessageToolsPluginTest {
    /**
     * U is the operator set in the request context. U2 and U3 are target users whose summary rows
     * setUp clears.
     */
    static final long U = 12000001L, U2 = 12000002L, U3 = 12000003L;
    /**
     * Each key must name a button the plugin listens to; the first test checks every one of them.
     */
    static final String[] KEYS = ("migratedata clearchannel cleartype cleartpl querychannel querytype querytpl correctquantitysum"
            + " correctalllqs queryqs pushqs deleteqs updatebilltype querypstop pushpstop deletepstop querycache clearcache queryinfo"
            + " clearquerynaventityname clearqsdata clearconcurrentkey clearconcurrentlock querychannelconfig pushchannleconfig"
            + " updateemail yzjtodo yzjnewtodo getddtask dingtodo").split(" ");
    static final MessageCache CACHE = MsgServiceCacheHelper.getMessageCache();
    FormView view;
    MessageToolsPlugin p;

    @BeforeEach
    void setUp() {
        RequestContext ctx = new RequestContext();
        ctx.setUserId(String.valueOf(U));
        ctx.setTenantCode("t12");
        ctx.setAccountId("a12");
        ctx.setUserName("i12");
        RequestContext.set(ctx);
        // Deletion is by id range, or by fuserid for quantity sums, so only rows this test class
        // writes are removed. That is why the clear-all test reads its expected user count from
        // the table.
        for (String t : "t_wf_task t_wf_participant t_wf_execution t_wf_hicomment t_msg_type t_msg_channel t_wf_concurrentdata".split(" ")) {
            sql("delete from " + t + " where fid between 12000001 and 12000999");
        }
        // Summary rows are keyed by user, so they are cleared by fuserid rather than fid.
        sql("delete from t_msg_quantitysum where fuserid between 12000001 and 12000999");
        view = new FormView(new FormShowParameter());
        for (String k : KEYS) view.addControl(new Button(k));
        view.addControl(new BasedataEdit("correctuser"));
        view.addControl(new BasedataEdit("chooseuser"));
        p = new MessageToolsPlugin();
        p.setView(view);
        // The plugin registers click listeners on each button and F7 listeners on both pickers
        // here, and click() relies on them.
        p.registerListener(new EventObject(p));
    }

    static void sql(String s, Object... a) {
        DB.execute(DBRoute.workflow, s, a);
    }

    static String one(String s, Object... a) {
        // Returns column v of the first row, or null when there is none, so every query aliases
        // the wanted column as v.
        for (Row r : DB.queryDataSet("i12", DBRoute.workflow, s, a)) return r.getString("v");
        return null;
    }

    /**
     * A bos_user object holding only an id is enough for the user and channel pickers read below.
     */
    static DynamicObject obj(long id) {
        DynamicObject o = new DynamicObject("bos_user");
        o.set("id", id);
        return o;
    }

    void set(String k, Object v) {
        view.getModel().setValue(k, v);
    }

    Object get(String k) {
        return view.getModel().getValue(k);
    }

    // Clicks the button as the platform does; the notice it left, "none" when none.
    String click(String key) {
        // Clearing first makes the result reflect only this click. When the click leaves no
        // notice, the result is "none".
        view.getNotices().clear();
        Button b = view.getControl(key);
        b.getClickListeners().forEach(l -> l.click(new EventObject(b)));
        List<Notice> n = view.getNotices();
        return n.isEmpty() ? "none" : n.get(n.size() - 1).kind() + ":" + n.get(n.size() - 1).text();
    }

    static String log() {
        Map<String, Object> l = MessageUtils.OPERATE_LOGS.get(MessageUtils.OPERATE_LOGS.size() - 1);
        // Formats the newest log as entityNumber/opKey:firstArg, the shape every log assertion
        // compares.
        return l.get("entityNumber") + "/" + l.get("opKey") + ":" + ((Object[]) l.get("args"))[0];
    }

    @Test
    void registersEveryButtonAndBothUserPickers() {
        for (String k : KEYS) assertEquals(List.of(p), ((Button) view.getControl(k)).getClickListeners(), k);
        for (String k : new String[] {"correctuser", "chooseuser"}) {
            FormShowParameter sp = new FormShowParameter();
            ((BasedataEdit) view.getControl(k)).getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(new BeforeF7SelectEvent(this, sp)));
            assertEquals("all", sp.getCustomParam("externalUserType"), k);
        }
    }

    @Test
    void migratesSysRowsIntoWorkflow() {
        // Seeds a type row on the sys route. migratedata copies it to the workflow route and lists
        // the tables it updated.
        DB.execute(DBRoute.of("sys"), "delete from t_msg_type where fid = 12000011");
        DB.execute(DBRoute.of("sys"), "insert into t_msg_type (fid, fnumber, fcategory) values (12000011, 'i12_mig', 'message')");
        assertTrue(click("migratedata").contains(",t_msg_type,"));
        assertEquals("i12_mig", one("select fnumber v from t_msg_type where fid = 12000011"));
        assertEquals("msg_tools/migratedata:i12[12000001] migrate sys data to wfs", log());
        // Rerunning still reports all six tables, in this order.
        assertTrue(click("migratedata").endsWith("update table size is 6 this is table name: \r\n"
            + "t_msg_channel,t_msg_channel_l,t_msg_type,t_msg_type_l,t_msg_template,t_msg_template_l")); // nothing new
    }

    @Test
    void queriesAndClearsCacheByNumber() {
        sql("insert into t_msg_type (fid, fnumber, fcategory) values (12000021, 'i12_type', 'message')");
        // Loads i12_type into the cache so querytype has a value to show and cleartype has an
        // entry to remove.
        MsgServiceCache.getCacheData(MsgServiceCache.TYPE, "i12_type");
        set("msgnumber", "i12_type");
        click("querytype");
        // msgkey is the cache region joined by a comma to the number, and msgvalue holds the
        // cached JSON.
        assertEquals("msg_type,i12_type", get("msgkey"));
        assertTrue(String.valueOf(get("msgvalue")).contains("\"number\":\"i12_type\""));
        assertEquals("msg_tools/querytype:user[12000001] operate [i12_type] by buttion [querytype]", log());
        set("typenumber", "i12_type");
        assertEquals("message:user[12000001] Clear Redis CacheData of i12_type is OK", click("cleartype"));
        assertNull(MsgServiceCacheHelper.getCache("msg_type", "i12_type"));
        int logs = MessageUtils.OPERATE_LOGS.size();
        set("msgnumber", " ");
        assertEquals("message:Please input target number", click("querychannel"));
        assertEquals(logs, MessageUtils.OPERATE_LOGS.size());
    }

    @Test
    void correctsOneUserUnlessConcurrentDataWaits() {
        sql("insert into t_msg_quantitysum (fid, fuserid, fdatatype, fbilltype, fquantitysum) values (12000031, ?, 'msg', 'i12', 99)", U2);
        // A pending concurrent row (state create) listing U2 blocks correction and leaves the sum
        // at 99. Once that row is done, the correction replaces the old row with a tohandle sum of
        // 0.
        sql("insert into t_wf_concurrentdata (fid, ftype, fstate, fdata) values (12000032, 'messageQuantitySummary', 'create', '[12000002]')");
        set("correctuser", obj(U2));
        assertEquals("tip:the concurrent data pool has 12000002 data, cant correct qs!", click("correctquantitysum"));
        assertEquals("99", one("select fquantitysum v from t_msg_quantitysum where fid = 12000031"));
        sql("update t_wf_concurrentdata set fstate = 'done' where fid = 12000032");
        assertTrue(click("correctquantitysum").startsWith("message:Correct All User QuantitySum Is Successful, User Is 12000002,"));
        assertNull(one("select fquantitysum v from t_msg_quantitysum where fid = 12000031"));
        assertEquals("0", one("select fquantitysum v from t_msg_quantitysum where fuserid = ? and fdatatype = 'tohandle'", U2));
        assertEquals("msg_tools/correct quantitySummary:correct messge quantitySummary of user[12000002] by operator[12000001]", log());
    }

    @Test
    void correctsAllUsersAfterConfirmation() {
        sql("insert into t_msg_quantitysum (fid, fuserid, fdatatype, fbilltype, fquantitysum) values (12000041, ?, 'msg', 'i12', 99)", U3);
        // correctalllqs only asks for confirmation. The data changes only when confirmCallBack
        // gets Yes with callback id corrextAllUserQs.
        click("correctalllqs");
        assertEquals("corrextAllUserQs", view.getConfirms().get(0).listener().getCallBackId());
        assertEquals("99", one("select fquantitysum v from t_msg_quantitysum where fid = 12000041"));
        p.confirmCallBack(new MessageBoxClosedEvent(p, "corrextAllUserQs", MessageBoxResult.Yes));
        assertNull(one("select fquantitysum v from t_msg_quantitysum where fid = 12000041"));
        // After recomputing, U3 has a tohandle row again, though its value is not checked.
        assertNotNull(one("select fid v from t_msg_quantitysum where fuserid = ? and fdatatype = 'tohandle'", U3));
        assertTrue(view.getNotices().get(0).text().startsWith("Correct All User QuantitySum Is Successful, User Size Is "));
        assertEquals("msg_tools/correct all user quantitySummary:correct all user messge quantitySummary by operator[12000001]", log());
    }

    @Test
    void pushesQueriesAndDeletesSummaryAndTopIds() {
        set("chooseuser", obj(U2));
        set("qsvalue", "{\"msg\":3}");
        // pushqs stores qsvalue as chooseuser's summary cache, and queryqs reads it back into
        // qsvalue.
        click("pushqs");
        assertEquals("{\"msg\":3}", MsgServiceCacheHelper.getMsgQuantitySummaryCache(U2));
        set("qsvalue", null);
        click("queryqs");
        assertEquals("{\"msg\":3}", get("qsvalue"));
        sql("insert into t_msg_quantitysum (fid, fuserid, fdatatype, fquantitysum) values (12000051, ?, 'msg', 1)", U2);
        // deleteqs clears both the cache entry and the table rows of the chosen user.
        assertEquals("success:user[12000002] operation[deleteqs] quantitySummary by operator[12000001]", click("deleteqs"));
        assertNull(MsgServiceCacheHelper.getMsgQuantitySummaryCache(U2));
        assertNull(one("select fid v from t_msg_quantitysum where fuserid = ?", U2));
        assertEquals("msg_tools/do quantitySummary:user[12000002] operation[deleteqs] quantitySummary by operator[12000001]", log());
        set("chooseuser", null);
        set("qsvalue", null);
        // With no user chosen, the push targets the operator U, and a null value is stored as the
        // string "null".
        click("pushqs");
        assertEquals("null", MsgServiceCacheHelper.getMsgQuantitySummaryCache(U));

        set("choosepsuser", obj(U2));
        set("qspsvalue", "1,2");
        click("pushpstop");
        assertEquals("1,2", MsgServiceCacheHelper.getMsgPersonalSettingDataTopIdsCache(U2));
        set("qspsvalue", null);
        click("querypstop");
        assertEquals("1,2", get("qspsvalue"));
        assertEquals("success:deletepstop is successful", click("deletepstop"));
        assertNull(MsgServiceCacheHelper.getMsgPersonalSettingDataTopIdsCache(U2));
        assertEquals("msg_tools/do perosnalSettingTopSourceIds:user[12000002] operation[deletepstop] psTopSourceIds by operator[12000001]", log());
    }

    @Test
    void queriesAndClearsCacheByTypeAndShowsInfo() {
        // With no key entered, querycache stops with a tip.
        assertEquals("tip:please input cacheKey.", click("querycache"));
        CACHE.strings.put("i12_s", "v");
        CACHE.hashes.put("i12_h", new ConcurrentHashMap<>(Map.of("f", "hv")));
        CACHE.sets.put("i12_set", Set.of("a"));
        CACHE.lists.put("i12_l", List.of("a", "b"));
        // Each row gives type, key and expected value. The type matches regardless of case, and a
        // hash key is written as key,field. Set and list members each get a trailing " | ", and an
        // unknown type yields null.
        String[][] cases = {{"String", "i12_s", "v"}, {"HASH", "i12_h,f", "hv"}, {"set", "i12_set", "a | "}, {"list", "i12_l", "a | b | "}, {"other", "i12_s", null}};
        for (String[] c : cases) {
            set("cachetype", c[0]);
            set("cachekey", c[1]);
            click("querycache");
            assertEquals(c[2], get("cachevalue"), c[0]);
        }
        set("cachetype", "hash");
        set("cachekey", "i12_h,f");
        // clearcache removes the hash field and also empties cachevalue.
        assertEquals("success:query msg redis cache success", click("clearcache"));
        assertNull(MsgServiceCacheHelper.getCache("i12_h", "f"));
        assertNull(get("cachevalue"));

        click("queryinfo");
        // Tenant and account come from the request context set in setUp.
        assertEquals("tenantId: [t12] and accountId: [a12]", get("tenantinfo"));
        CACHE.strings.put("msg_mc_entityname", "i12 names");
        // clearquerynaventityname first shows the cached entity name value, then deletes that
        // cache entry.
        click("clearquerynaventityname");
        assertEquals("i12 names", get("naventitynamecache"));
        assertNull(MsgServiceCacheHelper.getMCEntityNameCache());
    }

    @Test
    void clearsAllSummaryDataAndCaches() {
        sql("insert into t_msg_quantitysum (fid, fuserid, fdatatype, fquantitysum) values (12000061, ?, 'msg', 1), (12000062, ?, 'tohandle', 2), (12000063, ?, 'msg', 3)", U2, U2, U3);
        MsgServiceCacheHelper.putMsgQuantitySummaryCache(U2, "x");
        MsgServiceCacheHelper.putMsgQuantitySummaryCache(U3, "y");
        // Counted before clearing because the table may hold users outside the test range, and all
        // of them are cleared.
        String users = one("select count(distinct fuserid) v from t_msg_quantitysum");
        assertEquals("success:Clear User[" + users + "] QuantitySummary RedisCache and TableData;", click("clearqsdata"));
        assertEquals("0", one("select count(1) v from t_msg_quantitysum"));
        assertNull(MsgServiceCacheHelper.getMsgQuantitySummaryCache(U2));
        assertNull(MsgServiceCacheHelper.getMsgQuantitySummaryCache(U3));
        // Every summary row is gone afterwards, not only those of U2 and U3.
        assertEquals("msg_tools/clearAllUserQuantitySummaryDataAndCache:user[12000001] operation[truncateQSTable]", log());
    }

    @Test
    void clearsConcurrentKeyAndLock() {
        // Seeds the concurrent sign key that clearconcurrentkey must remove.
        CACHE.strings.put("wf_concurrentdata_sign_messageQuantitySummary", "1");
        assertEquals("tip:clear clearconcurrentkey success", click("clearconcurrentkey"));
        assertFalse(CACHE.strings.containsKey("wf_concurrentdata_sign_messageQuantitySummary"));
        // Taking the lock first gives clearconcurrentlock a holder to release. The second click
        // finds no lock and leaves a tip with empty text.
        assertTrue(DLock.create("wf_dealConcurrentData_messageQuantitySummary", "i12").tryLock(0));
        assertEquals("tip:clear clearconcurrentlock success", click("clearconcurrentlock"));
        assertNull(DLock.getLockInfo("wf_dealConcurrentData_messageQuantitySummary"));
        assertEquals("tip:", click("clearconcurrentlock"));
    }

    @Test
    void queriesAndPushesChannelConfig() {
        sql("insert into t_msg_channel (fid, fnumber, fenable, fconfig) values (12000071, 'i12_on', '1', '{\"a\":\"1\"}'), (12000072, 'i12_off', '0', '{}')");
        // With no channel chosen, querychannelconfig stops with a tip.
        assertEquals("tip:please choose channle", click("querychannelconfig"));
        set("choosechannel", obj(12000071L));
        assertEquals("success:queryDone", click("querychannelconfig"));
        assertEquals("{\"a\":\"1\"}", get("channelconfig"));
        set("channelconfig", "");
        // Empty and non-JSON input are rejected before any write, and the stored config stays as
        // it was.
        assertEquals("error:input value is null.", click("pushchannleconfig"));
        set("channelconfig", "i12 x");
        assertEquals("error:[i12 x] is not JSONObject format.", click("pushchannleconfig"));
        assertEquals("{\"a\":\"1\"}", one("select fconfig v from t_msg_channel where fid = 12000071"));
        set("channelconfig", "{\"b\":2}");
        assertEquals("success:PushDone, originalConfig:[{\"a\":\"1\"}], newConfig[{\"b\":2}]", click("pushchannleconfig"));
        assertEquals("{\"b\":2}", one("select fconfig v from t_msg_channel where fid = 12000071"));
        // The enabled channel's cache entry is refreshed, and the new config appears escaped
        // inside the cached value.
        assertTrue(MsgServiceCacheHelper.getCache("msg_channel", "i12_on").contains("{\\\"b\\\":2}"));
        // The disabled channel is cached first. After the push its table row gets the config, but
        // its cache entry is gone rather than refreshed.
        MsgServiceCache.getCacheData(MsgServiceCache.CHANNEL, "i12_off");
        set("choosechannel", obj(12000072L));
        set("channelconfig", "{\"c\":3}");
        click("pushchannleconfig");
        assertEquals("{\"c\":3}", one("select fconfig v from t_msg_channel where fid = 12000072"));
        assertNull(MsgServiceCacheHelper.getCache("msg_channel", "i12_off"));
    }

    @Test
    void updatesBillTypesAndNames() {
        // updatebilltype sets billtype to the entity number and the name to this display name in
        // task, participant, execution and comment rows. The suggestion-type comment 12000085
        // keeps i12_x and old.
        MainEntityType t = new MainEntityType("i12_bill", null);
        t.setDisplayName(new LocaleString("单据十二"));
        EntityMetadataCache.register(t);
        sql("insert into t_wf_task (fid, fentitynumber, fbilltype, fentityname) values (12000081, 'i12_bill', 'i12_x', 'old')");
        sql("insert into t_wf_participant (fid, fentitynumber, fbilltype, fentityname) values (12000082, 'i12_bill', 'i12_x', 'old')");
        sql("insert into t_wf_execution (fid, fentitynumber, fbilltype, fentrabillname) values (12000083, 'i12_bill', 'i12_x', 'old')");
        sql("insert into t_wf_hicomment (fid, fentitynumber, fbilltype, fentityname, ftype, fexecutiontype, fisdisplay, fendtype)"
                + " values (12000084, 'i12_bill', 'i12_x', 'old', 'c', 'byHand', '1', 'pc'), (12000085, 'i12_bill', 'i12_x', 'old', 'suggestion', 'byHand', '1', 'pc')");
        assertEquals("tip:update billtype success", click("updatebilltype"));
        for (String q : new String[] {"fbilltype || fentityname v from t_wf_task where fid = 12000081",
                "fbilltype || fentityname v from t_wf_participant where fid = 12000082",
                "fbilltype || fentrabillname v from t_wf_execution where fid = 12000083",
                "fbilltype || fentityname v from t_wf_hicomment where fid = 12000084"}) {
            assertEquals("i12_bill单据十二", one("select " + q), q);
        }
        assertEquals("i12_xold", one("select fbilltype || fentityname v from t_wf_hicomment where fid = 12000085"));
    }

    @Test
    void updatesEmailChannel() {
        sql("insert into t_msg_channel (fid, fnumber, fenable, fconfig) values (12000091, 'email', '1', '{\"port\":\"465\"}')");
        assertEquals("success:pushDone", click("updateemail"));
        Map<?, ?> config = com.alibaba.fastjson.JSON.parseObject(one("select fconfig v from t_msg_channel where fid = 12000091"));
        // updateemail adds auth true and protocol smtps to the email channel config and keeps
        // port.
        assertEquals(Map.of("port", "465", "auth", "true", "protocol", "smtps"), config);
    }

    @Test
    void opensTodoFormsOnlyWhenChannelIsOn() {
        // With the channel flags unset, these buttons leave tips and show no form, while getddtask
        // opens wf_searchddtask regardless.
        assertEquals("tip:云之家渠道已关闭。", click("yzjnewtodo"));
        assertEquals("tip:“钉钉”未启用。", click("dingtodo"));
        click("getddtask");
        assertEquals("wf_searchddtask", view.getShownForms().get(0).getFormId());
        System.setProperty("wf.isYunzhijiaEnable", "true");
        System.setProperty("wf.isDDEnable", "true");
        try {
            click("yzjtodo");
            click("yzjnewtodo");
            click("dingtodo");
        } finally {
            System.clearProperty("wf.isYunzhijiaEnable");
            System.clearProperty("wf.isDDEnable");
        }
        List<FormShowParameter> shown = view.getShownForms();
        // Index 0 is the getddtask form, and indexes 1 to 3 come from the three clicks made with
        // the flags set.
        assertEquals("yunzhijia 云之家待办任务处理 Modal", shown.get(1).getCustomParam("channelNumber") + " " + shown.get(1).getCaption() + " " + shown.get(1).getOpenStyle().getShowType());
        assertEquals("yunzhijiaup 云之家统一流程中心待办任务处理", shown.get(2).getCustomParam("channelNumber") + " " + shown.get(2).getCaption());
        assertEquals("wf_dingtodostate 钉钉待办处理", shown.get(3).getFormId() + " " + shown.get(3).getCaption());
        assertEquals(4, shown.size());
    }
}

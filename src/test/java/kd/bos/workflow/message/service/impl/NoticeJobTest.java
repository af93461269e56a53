/*
 * Covers MessageCenterServiceImpl's notice delivery at login and its unread activity lookup. It
 * also covers template, type and channel queries, storage of authorisation data, message URL
 * building, SMS usage summaries and to-do updates, all against the workflow tables. context() runs
 * each test as user 9000001 of account i9_acc in en_US. settings() clears every system property a
 * test may set so that none leaks into the next. save() stores a message with a zh and an en title
 * and optional systemNotice options, and returns its id. Sent notices are read back from
 * SystemNoticeCommonUtil.SENT filtered by receiver.
 */
package kd.bos.workflow.message.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.ITaskMsg;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.util.sysnotice.SystemNoticeCommonUtil;
import kd.bos.workflow.message.api.SmsUsingQuantities;

/** System notices, activities, templates, types, channels, links and figures; users 9000001-9000999, numbers i9_. */
class NoticeJobTest {
    /**
     * Property that selects the repaired receiver path; tests set it true or false per user so
     * that both branches run.
     */
    static final String REPAIR = "wf.isRepaireMsgReceiverComplete";
    final MessageCenterServiceImpl service = new MessageCenterServiceImpl();

    @BeforeEach
    void context() {
        RequestContext c = new RequestContext();
        c.setUserId("9000001");
        c.setAccountId("i9_acc");
        c.setLang(Lang.en_US);
        RequestContext.set(c);
    }

    @AfterEach
    void settings() {
        for (String p : List.of(REPAIR, "wf.canCorrectLoginUserQSInfos", "wf.diableUseQuantitySummary",
                "wf.loginUserCorrectConfig", "domain.contextUrl", "msg.notice.queryDays"))
            System.clearProperty(p);
    }

    Long save(String type, long user, Map<String, Object> notice) {
        MessageInfo m = new MessageInfo();
        m.setType(type);
        LocaleString title = new LocaleString("zh-" + type);
        title.setItem("en_US", "en-" + type);
        m.setMessageTitle(title);
        m.setContent("body-" + type);
        m.setUserIds(new ArrayList<>(List.of(user)));
        // Notice options ride in the message params under systemNotice; null leaves them at their
        // defaults.
        if (notice != null) m.getParams().put("systemNotice", notice);
        service.saveMessage(m);
        return m.getId();
    }

    static void sql(String q, Object... p) { DB.execute(DBRoute.workflow, q, p); }

    static String one(String q, Object... p) {
        try (DataSet ds = DB.queryDataSet("i9", DBRoute.workflow, q, p)) {
            Iterator<Row> it = ds.iterator();
            // Only column a of the first row is read; null when no row matches.
            return it.hasNext() ? it.next().getString("a") : null;
        }
    }

    static Map<Long, Map<String, Object>> sentTo(long user) {
        // Receivers are recorded as a list, so a single user matches List.of(user); toMap throws
        // if one message was sent twice to the user, so duplicates also fail the test.
        return SystemNoticeCommonUtil.SENT.stream().filter(p -> List.of(user).equals(p.get("userId")))
                .collect(Collectors.toMap(p -> (Long) p.get("msgId"), p -> p));
    }

    @Test
    void noticesAtLoginAreSentWithinTheirTimeOutInBothReceiverBranches() {
        for (long user : new long[] {9000001L, 9000002L}) {
            // 9000001 runs the plain receiver query and 9000002 the repaired one; both must give
            // the same answers.
            System.setProperty(REPAIR, String.valueOf(user == 9000002L));
            Long notice = save("notice", user, null);
            // Options given as strings, showType "2" and timeOut "600000", come back as the
            // numbers 2 and 600000L.
            Long activity = save("activity", user, new HashMap<>(Map.of("showType", "2", "timeOut", "600000",
                    "url", "i9_url", "duration", 7, "clickClassName", "i9_click")));
            // noticeType replaces the message type in what is sent, here i9_kind.
            Long custom = save("notice", user, new HashMap<>(Map.of("noticeType", "i9_kind", "timeOut", 600000)));
            // A negative timeOut makes the activity already expired: it is listed in data but not
            // sent.
            Long expired = save("activity", user, new HashMap<>(Map.of("timeOut", -1)));
            // A plain message is neither listed nor sent.
            save("message", user, null);

            Map<String, Object> result = service.sendNoticeMessageByLoginUser(user);
            assertEquals("success", result.get("description"));
            // data lists every notice and activity found, the expired one included.
            assertEquals(Set.of(notice, activity, custom, expired), new HashSet<>((List<?>) result.get("data")));
            Map<Long, Map<String, Object>> sent = sentTo(user);
            assertEquals(Set.of(notice, activity, custom), sent.keySet(), "expired and non-popup not sent");
            Map<String, Object> n = sent.get(notice), a = sent.get(activity);
            assertEquals(List.of("notice", "activity", "i9_kind"),
                    List.of(n.get("msgType"), a.get("msgType"), sent.get(custom).get("msgType")));
            // title and content follow the context language en_US, while messageTitle keeps every
            // locale.
            assertEquals("en-notice", n.get("title"));
            assertEquals("body-notice", n.get("content"));
            assertEquals("zh-notice", ((ILocaleString) n.get("messageTitle")).getItem("zh_CN"));
            // Defaults for a notice without options: showType 1, the utility's TIMEOUT, an empty
            // url, duration 0, the caller's account and toAll false.
            assertEquals(List.of(1, SystemNoticeCommonUtil.TIMEOUT, "", 0, "i9_acc", false),
                    List.of(n.get("showType"), n.get("timeOut"), n.get("url"), n.get("duration"), n.get("accountId"),
                            n.get("toAll")));
            assertEquals(List.of(2, 600000L, "i9_url", 7, "i9_click"), List.of(a.get("showType"), a.get("timeOut"),
                    a.get("url"), a.get("duration"), a.get("clickClassName")));
        }
    }

    @Test
    void repairedReceiversAreReadWithinTheQueryDaysWindow() {
        // A 30-day timeOut keeps the notice live although it is backdated six days below.
        Long old = save("notice", 9000030L, new HashMap<>(Map.of("timeOut", 30L * 24 * 3600 * 1000)));
        Date sixDaysAgo = new Date(System.currentTimeMillis() - 6L * 24 * 3600 * 1000);
        sql("update t_wf_message set fcreatedate = ? where fid = ?", sixDaysAgo, old);
        sql("update t_wf_msgreceiver set fcreatedate = ? where fmessageid = ?", sixDaysAgo, old);
        // Without the repair property, no query-days limit applies and the six-day-old notice is
        // sent.
        service.sendNoticeMessageByLoginUser(9000030L);
        assertEquals(1, sentTo(9000030L).size(), "no window without the repair");
        System.setProperty(REPAIR, "true");
        // Clears the earlier send so that the loop counts only its own sends.
        SystemNoticeCommonUtil.SENT.removeIf(p -> List.of(9000030L).equals(p.get("userId")));
        // A 7-day window takes in the six-day-old receiver row, while the values 45 and 0 both
        // lead to no send.
        for (String days : new String[] {"45", "0", "7"}) {
            System.setProperty("msg.notice.queryDays", days);
            service.sendNoticeMessageByLoginUser(9000030L);
            assertEquals(days.equals("7") ? 1 : 0, sentTo(9000030L).size(), days);
        }
    }

    @Test
    void loginUserCorrectionIsGatheredOncePerUserAndOnlyWhenEnabled() {
        // Counts queued correction rows for one user by matching the JSON text held in fdata.
        String rows = "select count(1) a from t_wf_concurrentdata where ftype = 'correctLoginUserQSInfo' and fdata like ?";
        System.setProperty("wf.canCorrectLoginUserQSInfos", "true");
        System.setProperty("wf.diableUseQuantitySummary", "true");
        // With the quantity summary disabled, nothing is queued even though correction is allowed.
        service.sendNoticeMessageByLoginUser(9000010L);
        assertEquals("0", one(rows, "%\"userId\":9000010,%"));

        System.clearProperty("wf.diableUseQuantitySummary");
        // The fifth field, false, shows up as isImmediatelyhandle false in the queued data.
        System.setProperty("wf.loginUserCorrectConfig", "6,a,b,c,false");
        service.sendNoticeMessageByLoginUser(9000010L);
        // A second login adds no row: at most one correction is queued per user.
        service.sendNoticeMessageByLoginUser(9000010L);
        assertEquals("1", one(rows, "%\"userId\":9000010,%"));
        assertEquals("1", one(rows, "%\"userId\":9000010,%\"isImmediatelyhandle\":false%"));
    }

    @Test
    void unreadActivitiesAreThoseOfTheAppsWithinTheirTimeOut() {
        // Both receiver branches again, 9000020 plain and 9000021 repaired.
        for (long user : new long[] {9000020L, 9000021L}) {
            System.setProperty(REPAIR, String.valueOf(user == 9000021L));
            // appNum lists apps separated by commas; asking for i9_b and i9_x matches this
            // activity through i9_b.
            Long ofApp = save("activity", user, new HashMap<>(Map.of("appNum", "i9_a,i9_b", "showType", 3,
                    "timeOut", 600000, "url", "i9_u", "duration", "5")));
            // Without appNum, an activity matches any app.
            Long anyApp = save("activity", user, null);
            // Only app i9_c, which is not requested, so it is left out.
            save("activity", user, new HashMap<>(Map.of("appNum", "i9_c")));
            // Of a requested app but expired by timeOut -1.
            save("activity", user, new HashMap<>(Map.of("appNum", "i9_b", "timeOut", "-1")));
            // Notices are not activities and are never returned here.
            save("notice", user, null);

            List<Map<String, Object>> list = service.getUnreadActivityMessageByAppNum(user, "i9_b", "i9_x");
            Map<Object, Map<String, Object>> byId = list.stream().collect(Collectors.toMap(m -> m.get("id"), m -> m));
            assertEquals(Set.of(ofApp, anyApp), byId.keySet());
            Map<String, Object> m = byId.get(ofApp);
            // showType given as 3 comes back as the string "3", duration "5" as 5 and timeOut
            // 600000 as 600000L.
            assertEquals(List.of("en-activity", "body-activity", "activity", "3", 600000L, "i9_u", 5),
                    List.of(m.get("title"), m.get("content"), m.get("msgType"), m.get("showType"), m.get("timeOut"),
                            m.get("url"), m.get("duration")));
            // An activity without options has no timeOut key at all.
            assertFalse(byId.get(anyApp).containsKey("timeOut"));
        }
    }

    @Test
    void templatesTypesAndChannelsAnswerFromTheStoredRows() {
        String tpl = "insert into t_msg_template (fid, fnumber, fmsgtype, fmsgchannel, fmsgscene, fmsgentity) values (?,?,?,?,?,?)";
        String tplL = "insert into t_msg_template_l (fpkid, fid, flocaleid, fmsgtemplate) values (?,?,?,?)";
        sql(tpl, 9000001L, "i9_t1", "i9_type", "email", "i9_s", "i9_ent");
        sql(tplL, "i9_t1zh", 9000001L, "zh_CN", "zh1");
        sql(tplL, "i9_t1en", 9000001L, "en_US", "en1");
        sql(tpl, 9000002L, "i9_t2", "i9_type", "sms", "i9_s", "i9_ent");
        sql(tplL, "i9_t2zh", 9000002L, "zh_CN", "zh2");
        // Template text follows the caller's en_US locale, so t1 answers en1; a null filter is not
        // applied.
        assertEquals(List.of("en1"), service.getMessageTemplateByFilters("i9_type", null, "i9_s", "i9_ent"));
        // t2 has only a zh_CN text and answers zh2.
        assertEquals(List.of("zh2"), service.getMessageTemplateByFilters("i9_type", "sms", null, null));
        // An empty channel is no filter either, and the locale variant returns both templates.
        assertEquals(2, service.getMessageTemplateLocaleByFilters("i9_type", "", "i9_s", null).size());
        assertEquals(List.of(), service.getMessageTemplateByFilters("i9_type", "wechat", null, null));

        sql("insert into t_msg_type (fid, fnumber, fcategory, fchannels) values (?,?,?,?)", 9000001L, "i9_type",
                "message", "email,sms");
        assertEquals("email,sms", service.getChannelsOfMsgType("i9_type"));
        // An unknown type answers an empty string, not null.
        assertEquals("", service.getChannelsOfMsgType("i9_none"));

        sql("insert into t_msg_channel (fid, fnumber, fenable) values (?, 'i9_on', '1'), (?, 'i9_off', '0')",
                9000001L, 9000002L);
        sql("insert into t_msg_channel_l (fpkid, fid, flocaleid, fname) values ('i9_on', ?, 'en_US', 'On')", 9000001L);
        Map<String, Object> enabled = service.getEnableChannel();
        // Enabled channels map number to name in the caller's locale; disabled ones are left out
        // until updateChannelData switches them on.
        assertEquals("On", String.valueOf(enabled.get("i9_on")));
        assertFalse(enabled.containsKey("i9_off"));
        assertEquals(true, service.updateChannelData(new HashMap<>(Map.of("number", "i9_off", "enable", true)))
                .get("result"));
        assertTrue(service.getEnableChannel().containsKey("i9_off"));
    }

    @Test
    void publicAuthorizeDataIsStoredOnlyForTheSameEnterprise() {
        // Starts from one known channel row whose config is empty, as the first assertion
        // confirms.
        sql("delete from t_msg_channel where fnumber = 'kingdee_sky'");
        sql("insert into t_msg_channel (fid, fnumber, fenable) values (?, 'kingdee_sky', '1')", 9000003L);
        String cfg = "select fmobileappconfig a from t_msg_channel where fnumber = 'kingdee_sky'";
        // Data without a secret is not stored.
        service.updateWxqyPublicAuthorizeData("{\"eid\":\"e1\",\"accountId\":\"a\"}");
        assertNull(one(cfg));
        String first = "{\"eid\":\"e1\",\"accountId\":\"a\",\"secret\":\"s\"}";
        service.updateWxqyPublicAuthorizeData(first);
        // The first data with a secret is stored as given, and the agent id column is filled with
        // a fixed value.
        assertEquals(first, one(cfg));
        assertEquals("YOUR_AGENT_ID", one(cfg.replace("fmobileappconfig", "fagentid")));
        String same = "{\"eid\":\"E1\",\"accountId\":\"b\",\"secret\":\"s\"}";
        // A later update is stored when eid matches ignoring case, E1 against e1, even with
        // another accountId.
        service.updateWxqyPublicAuthorizeData(same);
        assertEquals(same, one(cfg));
        // A different eid, e2, leaves the stored data as it was.
        service.updateWxqyPublicAuthorizeData("{\"eid\":\"e2\",\"accountId\":\"c\",\"secret\":\"s\"}");
        assertEquals(same, one(cfg));
    }

    @Test
    void messageUrlHoldsTheWrittenParametersWithExtrasEncoded() {
        // A blank mobile form id counts as missing.
        Map<String, Object> missing = service.builMessageUrl("i9_form", " ", 9000001L, null);
        assertEquals(false, missing.get("result"));
        assertEquals("缺少必须的参数", missing.get("description"));
        // So does a null pkId.
        assertEquals(false, service.builMessageUrl("f", "m", null, null).get("result"));

        // Extras named pkId, formId, isGenerateMobUrl and mobEntityNumber do not reach the URL,
        // where the written ids win; the other extras are appended in order and URL-encoded.
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("pkId", "1");
        extra.put("formId", "x");
        extra.put("isGenerateMobUrl", true);
        extra.put("mobEntityNumber", "y");
        extra.put("q", "a b&c=d");
        extra.put("n", 5);
        System.setProperty("domain.contextUrl", "http://127.0.0.1/i9/");
        Map<String, Object> built = service.builMessageUrl("i9_form", "i9_mob", 9000001L, extra);
        assertEquals("success", built.get("description"));
        // In q, a space becomes +, & becomes %26 and = becomes %3D; accountId comes from the
        // context.
        assertEquals("http://127.0.0.1/i9/integration/yzjShareOpen.do?formId=i9_form&mb_formId=i9_mob&pkId=9000001"
                + "&accountId=i9_acc&q=a+b%26c%3Dd&n=5", built.get("data"));
        // Without a trailing slash a separator is still added, so both forms give the same path.
        System.setProperty("domain.contextUrl", "http://127.0.0.1/i9");
        assertTrue(((String) service.builMessageUrl("f", "m", 1L, null).get("data"))
                .startsWith("http://127.0.0.1/i9/integration/"));
    }

    @Test
    void smsSummaryIsTheLatestPeriodAndToDoUpdatesArePassedOn() {
        String row = "insert into t_wf_smsusingquantity (fid, fsmsnumber, fpermitenddate) values (?, ?, ?)";
        // The row with the later end date is the latest period, so its 42 is the summary.
        Date latest = new Date(32503680000000L);
        try {
            sql(row, 9000001L, "42", latest);
            sql(row, 9000002L, "7", new Date(32503600000000L));
            SmsUsingQuantities q = service.getSmsUsingQuantitySummary();
            assertEquals(42L, q.getUsedQuantity());
            assertEquals(latest.getTime(), q.getPermitEndDate().getTime());
            // A count that is not a number gives 0 rather than failing.
            sql("update t_wf_smsusingquantity set fsmsnumber = 'i9_bad' where fid = ?", 9000001L);
            assertEquals(0L, service.getSmsUsingQuantitySummary().getUsedQuantity());
        } finally {
            // The period rows are deleted in finally so that a failed assertion leaves none
            // behind.
            sql("delete from t_wf_smsusingquantity where fid in (?, ?)", 9000001L, 9000002L);
        }

        MessageServiceConfig config = new MessageServiceConfig();
        ITaskMsg task = new ITaskMsg() {};
        MessageInfo info = new MessageInfo();
        service.updateToDoMsgContent(config, task);
        service.updateToDoMsgContent(config, info);
        assertTrue(MessageServiceUtil.TODO_UPDATES.stream().anyMatch(u -> u[0] == config && u[1] == task));
        assertTrue(MessageServiceUtil.TODO_UPDATES.stream().anyMatch(u -> u[0] == config && u[1] == info));
    }
}

package kd.bos.workflow.message.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.util.sysnotice.SystemNoticeCommonUtil;

class NoticeJobTest {
    MessageCenterServiceImpl service = new MessageCenterServiceImpl();

    Long notice(String type, long user, Map<String, Object> sn) {
        MessageInfo m = new MessageInfo();
        m.setType(type);
        m.setTitle("t-" + user);
        m.setContent("c-" + user);
        m.setUserIds(new ArrayList<>(Arrays.asList(user)));
        if (sn != null) m.getParams().put("systemNotice", sn);
        service.saveMessage(m);
        return m.getId();
    }

    static void sql(String q, Object... p) { kd.bos.db.DB.execute(kd.bos.db.DBRoute.workflow, q, p); }
    @Test
    void probe2() {
        RequestContext c = new RequestContext(); c.setUserId("9000002"); c.setAccountId("acc"); c.setLang(kd.bos.lang.Lang.en_US); RequestContext.set(c);
        sql("insert into t_msg_template (fid, fnumber, fmsgtype, fmsgchannel, fmsgscene, fmsgentity, fmsgtemplate) values (?,?,?,?,?,?,?)", 9000001L, "i9_t1", "i9_type", "email", "s1", "i9_ent", "main1");
        sql("insert into t_msg_template_l (fpkid, fid, flocaleid, fmsgtemplate) values (?,?,?,?)", "i9_1a", 9000001L, "zh_CN", "zh1");
        sql("insert into t_msg_template_l (fpkid, fid, flocaleid, fmsgtemplate) values (?,?,?,?)", "i9_1b", 9000001L, "en_US", "en1");
        sql("insert into t_msg_template (fid, fnumber, fmsgtype, fmsgchannel, fmsgscene, fmsgentity, fmsgtemplate) values (?,?,?,?,?,?,?)", 9000002L, "i9_t2", "i9_type", "sms", "s1", "i9_ent", "main2");
        sql("insert into t_msg_template_l (fpkid, fid, flocaleid, fmsgtemplate) values (?,?,?,?)", "i9_2a", 9000002L, "zh_CN", "zh2");
        System.out.println("TPL " + service.getMessageTemplateByFilters("i9_type", null, "s1", "i9_ent") + service.getMessageTemplateLocaleByFilters("i9_type", "sms", null, null));
        sql("insert into t_msg_type (fid, fnumber, fcategory, fchannels) values (?,?,?,?)", 9000001L, "i9_type", "message", "email,sms");
        System.out.println("CH " + service.getChannelsOfMsgType("i9_type"));
        sql("insert into t_msg_channel (fid, fnumber, fenable) values (?,?,?)", 9000001L, "i9_on", "1");
        sql("insert into t_msg_channel_l (fpkid, fid, flocaleid, fname) values (?,?,?,?)", "i9_c1", 9000001L, "en_US", "On");
        sql("insert into t_msg_channel (fid, fnumber, fenable) values (?,?,?)", 9000002L, "i9_off", "0");
        System.out.println("EN " + service.getEnableChannel());
        System.out.println("UPD " + service.updateChannelData(new HashMap<>(Map.of("number", "i9_off", "enable", true, "config", Map.of("a", 1)))));
        System.out.println("EN " + service.getEnableChannel());
        sql("insert into t_msg_channel (fid, fnumber, fenable) values (?,?,?)", 9000003L, "kingdee_sky", "1");
        service.updateWxqyPublicAuthorizeData("{\"eid\":\"e1\",\"accountId\":\"a\",\"secret\":\"s\"}");
        dump("select fnumber a, fmobileappconfig b, fagentid c from t_msg_channel where fid = 9000003");
        service.updateWxqyPublicAuthorizeData("{\"eid\":\"E1\",\"accountId\":\"b\",\"secret\":\"s\"}");
        dump("select fnumber a, fmobileappconfig b, fagentid c from t_msg_channel where fid = 9000003");
        service.updateWxqyPublicAuthorizeData("{\"eid\":\"e2\",\"accountId\":\"c\",\"secret\":\"s\"}");
        dump("select fnumber a, fmobileappconfig b, fagentid c from t_msg_channel where fid = 9000003");
        sql("insert into t_wf_smsusingquantity (fid, fsmsnumber, fpermitenddate) values (?, '42', ?)", 9000001L, new Date(32503680000000L));
        kd.bos.workflow.message.api.SmsUsingQuantities q = service.getSmsUsingQuantitySummary();
        System.out.println("SMS " + q.getUsedQuantity() + " " + q.getPermitEndDate());
        sql("delete from t_wf_smsusingquantity where fid = ?", 9000001L);
        System.setProperty("wf.canCorrectLoginUserQSInfos", "true");
        service.sendNoticeMessageByLoginUser(9000002L);
        service.sendNoticeMessageByLoginUser(9000002L);
        System.clearProperty("wf.canCorrectLoginUserQSInfos");
        dump("select ftype a, fdata b, fstate c from t_wf_concurrentdata");
        Map<String,Object> sn = new HashMap<>(Map.of("noticeType", "custom", "url", "u", "duration", 7, "clickClassName", "cc"));
        MessageInfo m = new MessageInfo(); m.setType("notice");
        kd.bos.dataentity.entity.LocaleString t = new kd.bos.dataentity.entity.LocaleString("标题"); t.setItem("en_US", "Title");
        m.setMessageTitle(t); m.setContent("body"); m.setUserIds(new ArrayList<>(List.of(9000002L))); m.getParams().put("systemNotice", sn);
        service.saveMessage(m);
        SystemNoticeCommonUtil.SENT.clear();
        service.sendNoticeMessageByLoginUser(9000002L);
        System.out.println("SENT " + SystemNoticeCommonUtil.SENT + " " + ((Map)SystemNoticeCommonUtil.SENT.get(0).get("messageTitle")).keySet());
        MessageInfo ti = new MessageInfo(); ti.setId(1L);
        service.updateToDoMsgContent(new kd.bos.workflow.engine.msg.MessageServiceConfig(), ti);
        System.out.println("TODO " + kd.bos.workflow.engine.msg.MessageServiceUtil.TODO_UPDATES.size());
    }
    static void dump(String q) {
        try (kd.bos.algo.DataSet ds = kd.bos.db.DB.queryDataSet("t", kd.bos.db.DBRoute.workflow, q)) {
            for (kd.bos.algo.Row r : ds) System.out.println("ROW " + r.get("a") + " | " + r.get("b")+ " | " + r.get("c"));
        }
    }

    @Test
    void probe() {
        RequestContext c = new RequestContext(); c.setUserId("9000001"); c.setAccountId("acc"); RequestContext.set(c);
        Long a = notice("notice", 9000001L, null);
        Long b = notice("activity", 9000001L, new HashMap<>(Map.of("appNum", "app1,app2", "timeOut", "100000", "showType", 2)));
        Long d = notice("notice", 9000001L, new HashMap<>(Map.of("timeOut", -1)));
        System.out.println("IDS " + a + " " + b + " " + d);
        System.out.println("R1 " + service.sendNoticeMessageByLoginUser(9000001L));
        System.out.println("SENT " + SystemNoticeCommonUtil.SENT);
        System.out.println("ACT " + service.getUnreadActivityMessageByAppNum(9000001L, "app2"));
        System.setProperty("wf.isRepaireMsgReceiverComplete", "true");
        try {
            SystemNoticeCommonUtil.SENT.clear();
            System.out.println("R2 " + service.sendNoticeMessageByLoginUser(9000001L));
            System.out.println("SENT2 " + SystemNoticeCommonUtil.SENT);
            System.out.println("ACT2 " + service.getUnreadActivityMessageByAppNum(9000001L, "app2"));
        } finally { System.clearProperty("wf.isRepaireMsgReceiverComplete"); }
        System.out.println("TPL " + service.getMessageTemplateByFilters("message", null, null, null));
        System.out.println("CH " + service.getChannelsOfMsgType("notice") + " / " + service.getChannelsOfMsgType("nope"));
        System.out.println("EN " + service.getEnableChannel());
        System.out.println("URL " + service.builMessageUrl("f", "mf", 5L, new LinkedHashMap<>(Map.of("pkId", "9", "x y", "a&b", "n", 3))));
        System.out.println("SMS " + service.getSmsUsingQuantitySummary());
    }
}

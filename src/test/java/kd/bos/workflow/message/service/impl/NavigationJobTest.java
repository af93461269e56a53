package kd.bos.workflow.message.service.impl;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.*;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.message.menuconfig.*;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;

class NavigationJobTest {
    static final String U = "7000001";
    final MessageCenterServiceImpl s = new MessageCenterServiceImpl();

    static void sql(String sql, Object... p) {
        DB.execute(DBRoute.workflow, sql, p);
    }

    static MessageMenuConfigObject cfg(String number, boolean shown) {
        return new MessageMenuConfigObject(number, new LocaleString(number + "!"), shown);
    }

    static String ids(List<Map<String, Object>> cards) {
        return cards.stream().map(c -> c.get("id") + "=" + c.get("count")).collect(joining(","));
    }

    @BeforeAll
    static void data() {
        sql("delete from t_msg_type where fid = ?", 7000001L);
        sql("delete from t_msg_type_l where fid = ?", 7000001L);
        sql("delete from t_msg_quantitysum where fuserid in (?, ?)", 7000001L, 7000002L);
        sql("insert into t_msg_type (fid, fnumber, fcategory) values (?, ?, ?)", 7000001L, "nav7000001", "message");
        sql("insert into t_msg_type_l (fpkid, fid, flocaleid, fname) values (?, ?, ?, ?)", "7000001z", 7000001L, "zh_CN", "Seven");
        Object[][] sums = {{"msg", "nav7000001", 3}, {"msg", "nav7000001", 1}, {"msg", "alarm", 2}, {"tohandle", null, 4},
            {"handled", null, 5}, {"toapplynew", null, 6}, {"applyed", null, 7}, {"toapply", null, 8}};
        for (int i = 0; i < sums.length; i++) {
            sql("insert into t_msg_quantitysum (fid, fuserid, fdatatype, fbilltype, fquantitysum) values (?, ?, ?, ?, ?)",
                7000100L + i, 7000001L, sums[i][0], sums[i][1], sums[i][2]);
        }
    }

    @BeforeEach
    void host() {
        RequestContext c = new RequestContext();
        c.setUserId(U);
        RequestContext.set(c);
        MenuConfigUtil.setMenuConfig(Arrays.asList(cfg("nav7000001", true), cfg("alarm", false), cfg("tohandle", true),
            cfg("toapply", true), cfg("toapplynew", true), cfg("applyed", true)));
    }

    @Test
    void navigationNodes() {
        List<NavigationTreeNode> nodes = s.getMsgNavigationNodes(U);
        Map<String, NavigationTreeNode> byId = new HashMap<>();
        long last = Long.MIN_VALUE;
        for (NavigationTreeNode n : nodes) {
            assertTrue(Long.parseLong(n.getId()) > last);
            last = Long.parseLong(n.getId());
            byId.put(n.getId(), n);
        }
        NavigationTreeNode mine = byId.get("7000001");
        assertEquals("Seven 4 message private/wf/navigation/customtype.png", mine.getName() + " " + mine.getCount()
            + " " + mine.getParentid() + " " + mine.getImgSrc());
        assertEquals("2 private/wf/navigation/alarm_hover.png", byId.get("2").getCount() + " " + byId.get("2").getHoverImgSrc());
        assertEquals("private/wf/navigation/customtype.png", byId.get("1223746113903789056").getImgSrc());
        assertNull(byId.get("4"));
    }

    @Test
    void countsOfAFreshUserComeFromSavedMessages() {
        MessageInfo m = new MessageInfo();
        m.setType("nav7000001");
        m.setTitle("t");
        m.setContent("c");
        m.setSenderId(7000003L);
        m.setEntityNumber("wf_nav7");
        m.setUserIds(new ArrayList<>(List.of(7000002L)));
        s.saveMessage(m);
        NavigationTreeNode mine = s.getMsgNavigationNodes("7000002").stream()
            .filter(n -> "7000001".equals(n.getId())).findFirst().get();
        assertEquals(1, mine.getCount());
        assertEquals(1L, s.getTaskCountByType("7000002", "msg"));
    }

    @Test
    void cardOptions() {
        List<Map<String, Object>> cards = s.getMsgCenterCardOptions(U);
        assertEquals("toHandle=4,handled=5,toapplynew=6,applyed=7,7000001=4,unread=4", ids(cards));
        assertEquals("toapplynew! wf_execution_tc", cards.get(2).get("name") + " " + cards.get(2).get("billFormId"));
        assertEquals("Seven wf_msg_message", cards.get(4).get("name") + " " + cards.get(4).get("billFormId"));
        MenuConfigUtil.setMenuConfig(List.of(cfg("applyednew", true)));
        assertEquals("toHandle=4,handled=5,applyednew=0,unread=0", ids(s.getMsgCenterCardOptions(U)));
    }

    @Test
    void cardOptionsByItemKey() {
        assertTrue(s.getMsgCenterCardOptions(U, List.of()).isEmpty());
        List<String> keys = List.of("unread", "7000001", "HANDLED", "toapply", "applyednew", "tohandle", "2");
        assertEquals("handled=5,toApply=8,toHandle=4,7000001=4,unread=4", ids(s.getMsgCenterCardOptions(U, keys)));
    }

    @Test
    void cardTypes() {
        List<Map<String, Object>> cards = s.getMsgCenterCardType(U);
        assertEquals("toHandle=null,toApply=null,toapplynew=null,applyed=null,unread=null,7000001=null", ids(cards));
        assertFalse(cards.get(0).containsKey("count"));
        assertEquals(6L, s.getTaskCountByType(U, "msg"));
        assertEquals(4L, s.getTaskCountByType(U, "tohandle"));
    }

    String keys(String type) {
        List<Map<String, String>> f = s.getTaskAndMessageFields(type);
        return f == null ? null : f.stream().map(m -> m.get("fieldKey")).collect(joining(","));
    }

    @Test
    void listFields() {
        String t = "id,billno,entityname,startname,", td = t + "priorityshow,subject,optypeshow,handlestate,name,";
        String h = t + "subject,handlestate,name,sendername,presentassignee,";
        assertEquals(td + "sendername,sourcename,createdate", keys("toHandle"));
        assertEquals(td + "sendername,createdate", keys("transferToHandle"));
        assertEquals(td + "trustee,delegatetime", keys("delegateToHandle"));
        assertEquals(h + "sourcename,createdate,endtime", keys("handled"));
        assertEquals(h + "createdate,endtime", keys("transferHandled"));
        assertEquals(h + "trustee,endtime", keys("delegateHandled"));
        assertEquals("转交给", s.getTaskAndMessageFields("transferToHandle").get(9).get("fieldName"));
        assertEquals("id,billno,entrabillnameshow,subjectshow,suspensionstate,activitynameshow,presentassignee,"
            + "createdate,handletime", keys("toApply"));
        assertEquals("id,billno,entrabillnameshow,subjectshow,createdate,endtime,handletime,totalhandleduration,"
            + "proandversion", keys("applyed"));
        for (String type : new String[] {"message", "activity", "notice", "warning", "alarm", "nav7000001"}) {
            assertEquals("id,title,sendername,createdate,tag,readstate", keys(type));
        }
        assertEquals("标题", s.getTaskAndMessageFields("nav7000001").get(1).get("fieldName"));
        assertNull(keys("task"));
        assertNull(keys("nav7000099"));
    }

    @Test
    void menusAndFilterSchemes() {
        List<Map<String, Object>> menus = s.getTaskAndMessageCategory();
        List<Object> keys = menus.stream().map(m -> m.get("menuKey")).toList();
        assertEquals(List.of("toHandle", "handled", "toApply", "applyed", "transferToHandle", "transferHandled",
            "delegateToHandle", "delegateHandled", "flod", "activity", "message", "warning", "notice", "alarm"),
            keys.subList(0, 14));
        assertEquals(1, Collections.frequency(keys, "notice"));
        assertFalse(keys.contains("task"));
        Map<String, Object> mine = menus.get(keys.indexOf("nav7000001"));
        assertEquals("Seven wf_msg_message", mine.get("menuName") + " " + mine.get("formId"));

        FilterServiceHelper.SCHEMES.remove("wf_nav7000001");
        FilterServiceHelper.addScheme("wf_nav7000001", new FilterScheme(7000001L, "mine"));
        assertEquals(List.of(Map.of("schemeId", 7000001L, "schemeName", "mine", "formId", "wf_nav7000001")),
            s.getUserFilterSchemes("wf_nav7000001"));
        assertTrue(s.getUserFilterSchemes("wf_nav7000002").isEmpty());
    }
}

/*
 * Checks MessageCenterServiceImpl's navigation tree, cards, list fields, menus and filter schemes
 * against counts built once in data(). Fixtures are created through the service itself: message()
 * saves a message of one type to one user, and task() creates a task and can complete it. Every
 * expected count therefore follows from the loop in data(), plus whatever a test adds for user
 * 7000002. Before each test, host() makes 7000001 the caller and installs a menu configuration in
 * which the alarm entry is hidden. That configuration decides which cards appear and what unread
 * counts.
 */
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
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;

class NavigationJobTest {
    /**
     * The main fixture user as a string, the form the query methods take.
     */
    static final String U = "7000001";
    final MessageCenterServiceImpl s = new MessageCenterServiceImpl();

    static void sql(String sql, Object... p) {
        DB.execute(DBRoute.workflow, sql, p);
    }

    /**
     * A menu entry whose display name is its number followed by '!', so a card name shows whether
     * it came from this configuration.
     */
    static MessageMenuConfigObject cfg(String number, boolean shown) {
        return new MessageMenuConfigObject(number, new LocaleString(number + "!"), shown);
    }

    /**
     * Renders cards as id=count joined by commas, keeping their order; a card without a count
     * shows null.
     */
    static String ids(List<Map<String, Object>> cards) {
        return cards.stream().map(c -> c.get("id") + "=" + c.get("count")).collect(joining(","));
    }

    static Long message(String type, long user) {
        MessageInfo m = new MessageInfo();
        m.setType(type);
        m.setTitle("t");
        m.setContent("c");
        m.setSenderId(7000003L);
        m.setEntityNumber("wf_nav7");
        m.setUserIds(new ArrayList<>(List.of(user)));
        new MessageCenterServiceImpl().saveMessage(m);
        return m.getId();
    }

    // A task of the starter with the user taking part, completed by the user when asked.
    static Long task(long starter, long user, boolean complete) {
        TaskEntityInfo info = new TaskEntityInfo();
        info.setName(new LocaleString("review"));
        info.setSubject(new LocaleString("review"));
        info.setCategory("custom");
        info.setStarterId(starter);
        info.setEntityNumber("wf_nav7");
        info.setBusinessKey("N7");
        info.setBillNo("N7");
        ParticipantInfo participant = new ParticipantInfo();
        participant.setUserId(user);
        info.setParticipantInfos(List.of(participant));
        MessageCenterServiceImpl s = new MessageCenterServiceImpl();
        // createTask answers a map whose data entry is the new id as a string.
        Long id = Long.valueOf((String) s.createTask(info).get("data"));
        if (complete) {
            // Completion by the participant moves the task from to-handle to handled for that user
            // and from to-apply to applied for the starter, as the counts asserted below show.
            s.batchComplateTasks(List.of(id), user, new LocaleString("ok"), null);
        }
        return id;
    }

    // User 7000001: 4 unread messages of nav7000001 and 2 alarms; 1 task to handle, 2 handled, 3 to apply, 4 applied.
    @BeforeAll
    static void data() {
        // The fixed type rows are removed first so that a rerun against the same database does not
        // collide on the id.
        sql("delete from t_msg_type where fid = ?", 7000001L);
        sql("delete from t_msg_type_l where fid = ?", 7000001L);
        sql("insert into t_msg_type (fid, fnumber, fcategory) values (?, ?, ?)", 7000001L, "nav7000001", "message");
        // The zh_CN name Seven is the name expected on the node, the card and the menu.
        sql("insert into t_msg_type_l (fpkid, fid, flocaleid, fname) values (?, ?, ?, ?)", "7000001z", 7000001L, "zh_CN", "Seven");
        // Four passes give 4 nav7000001 messages and 4 completed tasks started by 7000001. The
        // first three passes also leave 3 open started tasks, and the first two add 2 alarms and 2
        // tasks of 7000009 that 7000001 completes.
        for (int i = 0; i < 4; i++) {
            message("nav7000001", 7000001L);
            task(7000001L, 7000009L, true);
            if (i < 3) {
                task(7000001L, 7000009L, false);
            }
            if (i < 2) {
                message("alarm", 7000001L);
                task(7000009L, 7000001L, true);
            }
        }
        // One open task addressed to 7000001, the single to-handle item.
        task(7000009L, 7000001L, false);
    }

    @BeforeEach
    void host() {
        RequestContext c = new RequestContext();
        c.setUserId(U);
        RequestContext.set(c);
        // alarm is configured hidden; tohandle, toapply, toapplynew and applyed are shown.
        MenuConfigUtil.setMenuConfig(Arrays.asList(cfg("nav7000001", true), cfg("alarm", false), cfg("tohandle", true),
            cfg("toapply", true), cfg("toapplynew", true), cfg("applyed", true)));
    }

    @Test
    void navigationNodes() {
        List<NavigationTreeNode> nodes = s.getMsgNavigationNodes(U);
        Map<String, NavigationTreeNode> byId = new HashMap<>();
        long last = Long.MIN_VALUE;
        for (NavigationTreeNode n : nodes) {
            // Nodes come back in strictly ascending numeric id order.
            assertTrue(Long.parseLong(n.getId()) > last);
            last = Long.parseLong(n.getId());
            byId.put(n.getId(), n);
        }
        NavigationTreeNode mine = byId.get("7000001");
        // The custom type node carries its locale name, its 4 unread messages, the parent id
        // message and the generic custom-type image.
        assertEquals("Seven 4 message private/wf/navigation/customtype.png", mine.getName() + " " + mine.getCount()
            + " " + mine.getParentid() + " " + mine.getImgSrc());
        // The alarm node still appears with its 2 messages even though its menu entry is hidden.
        assertEquals("2 private/wf/navigation/alarm_hover.png", byId.get("2").getCount() + " " + byId.get("2").getHoverImgSrc());
        assertEquals("private/wf/navigation/customtype.png", byId.get("1223746113903789056").getImgSrc());
        assertNull(byId.get("4"));
    }

    int navCount(String user) {
        // Count on the nav7000001 node for the given user; get() fails the test if the node is
        // absent.
        return s.getMsgNavigationNodes(user).stream().filter(n -> "7000001".equals(n.getId())).findFirst().get().getCount();
    }

    @Test
    void countsFollowReadsDeletesNewMessagesAndTasks() {
        String v = "7000002";
        // User 7000002 starts with nothing, so each step below changes a count by exactly one.
        Long a = message("nav7000001", 7000002L);
        assertEquals(1, navCount(v));
        Long b = message("nav7000001", 7000002L);
        assertEquals(2L, s.getUnReadMessageCount(v));
        // Reading one of two unread messages drops the node count from 2 to 1; deleting the other
        // leaves 0 unread.
        s.setMsgReadState(a, List.of(7000002L));
        assertEquals(1, navCount(v));
        s.deleteMessage(List.of(b), 7000002L);
        assertEquals(0L, s.getUnReadMessageCount(v));
        assertEquals(0L, s.getTaskCountByType(v, "tohandle"));
        Long t = task(7000003L, 7000002L, false);
        // Only the requested keys are answered, in request order, with tohandle reported under the
        // id toHandle.
        assertEquals("toHandle=1,handled=0,unread=0", ids(s.getMsgCenterCardOptions(v, List.of("tohandle", "handled", "unread"))));
        s.batchComplateTasks(List.of(t), 7000002L, new LocaleString("ok"), null);
        assertEquals(0L, s.getTaskCountByType(v, "tohandle"));
        assertEquals(1L, s.getTaskCountByType(v, "handled"));
        // The msg count of 7000001 stays 6, its 4 nav7000001 messages and 2 alarms, whatever
        // 7000002 did.
        assertEquals(6L, s.getTaskCountByType(U, "msg"));
    }

    @Test
    void cardOptions() {
        List<Map<String, Object>> cards = s.getMsgCenterCardOptions(U);
        // Shown entries become cards in configured order, followed by unread. toapply gives no
        // card beside toapplynew. Unread is 4 because it counts only the shown nav7000001
        // messages, not the hidden alarms.
        assertEquals("toHandle=1,handled=2,toapplynew=3,applyed=4,7000001=4,unread=4", ids(cards));
        // The third card takes its name from the configuration and opens the form wf_execution_tc.
        assertEquals("toapplynew! wf_execution_tc", cards.get(2).get("name") + " " + cards.get(2).get("billFormId"));
        assertEquals("Seven wf_msg_message", cards.get(4).get("name") + " " + cards.get(4).get("billFormId"));
        // With only applyednew configured, that card reports the 4 applied tasks and unread drops
        // to 0, since no message type is shown.
        MenuConfigUtil.setMenuConfig(List.of(cfg("applyednew", true)));
        assertEquals("toHandle=1,handled=2,applyednew=4,unread=0", ids(s.getMsgCenterCardOptions(U)));
    }

    @Test
    void cardOptionsByItemKey() {
        // An empty key list answers an empty list.
        assertTrue(s.getMsgCenterCardOptions(U, List.of()).isEmpty());
        List<String> keys = List.of("unread", "7000001", "HANDLED", "toapply", "applyednew", "tohandle", "2");
        // Keys match regardless of case, and the answer order differs from the request order.
        // applyednew is not configured and 2, the alarm node's id, is hidden, so neither gives a
        // card.
        assertEquals("handled=2,toApply=3,toHandle=1,7000001=4,unread=4", ids(s.getMsgCenterCardOptions(U, keys)));
    }

    @Test
    void cardTypes() {
        List<Map<String, Object>> cards = s.getMsgCenterCardType(U);
        // Card types list the shown entries without counts, toApply included and unread placed
        // before the custom type.
        assertEquals("toHandle=null,toApply=null,toapplynew=null,applyed=null,unread=null,7000001=null", ids(cards));
        assertFalse(cards.get(0).containsKey("count"));
        // Listing card types leaves the counts unchanged.
        assertEquals(6L, s.getTaskCountByType(U, "msg"));
        assertEquals(1L, s.getTaskCountByType(U, "tohandle"));
    }

    String keys(String type) {
        // Null for a type with no field list, which keys() passes on as null.
        List<Map<String, String>> f = s.getTaskAndMessageFields(type);
        return f == null ? null : f.stream().map(m -> m.get("fieldKey")).collect(joining(","));
    }

    @Test
    void listFields() {
        // Shared prefixes: t for all task lists, td for to-handle lists and h for handled lists,
        // each ending with the comma that its suffix continues from.
        String t = "id,billno,entityname,startname,", td = t + "priorityshow,subject,optypeshow,handlestate,name,";
        String h = t + "subject,handlestate,name,sendername,presentassignee,";
        assertEquals(td + "sendername,sourcename,createdate", keys("toHandle"));
        assertEquals(td + "sendername,createdate", keys("transferToHandle"));
        assertEquals(td + "trustee,delegatetime", keys("delegateToHandle"));
        assertEquals(h + "sourcename,createdate,endtime", keys("handled"));
        assertEquals(h + "createdate,endtime", keys("transferHandled"));
        assertEquals(h + "trustee,endtime", keys("delegateHandled"));
        // Index 9 of the transfer to-handle list is its sendername column, counting id as 0, and
        // is labelled 转交给 there.
        assertEquals("转交给", s.getTaskAndMessageFields("transferToHandle").get(9).get("fieldName"));
        assertEquals("id,billno,entrabillnameshow,subjectshow,suspensionstate,activitynameshow,presentassignee,"
            + "createdate,handletime", keys("toApply"));
        assertEquals("id,billno,entrabillnameshow,subjectshow,createdate,endtime,handletime,totalhandleduration,"
            + "proandversion", keys("applyed"));
        // Every message type, built-in or the custom nav7000001, shares one six-column list.
        for (String type : new String[] {"message", "activity", "notice", "warning", "alarm", "nav7000001"}) {
            assertEquals("id,title,sendername,createdate,tag,readstate", keys(type));
        }
        // Index 1 is the title column.
        assertEquals("标题", s.getTaskAndMessageFields("nav7000001").get(1).get("fieldName"));
        // task and an unknown custom number have no field list.
        assertNull(keys("task"));
        assertNull(keys("nav7000099"));
    }

    @Test
    void menusAndFilterSchemes() {
        List<Map<String, Object>> menus = s.getTaskAndMessageCategory();
        List<Object> keys = menus.stream().map(m -> m.get("menuKey")).toList();
        // The first 14 menus are the fixed task and message categories in this order; custom types
        // such as nav7000001 come after them.
        assertEquals(List.of("toHandle", "handled", "toApply", "applyed", "transferToHandle", "transferHandled",
            "delegateToHandle", "delegateHandled", "flod", "activity", "message", "warning", "notice", "alarm"),
            keys.subList(0, 14));
        // notice is listed once and task not at all.
        assertEquals(1, Collections.frequency(keys, "notice"));
        assertFalse(keys.contains("task"));
        Map<String, Object> mine = menus.get(keys.indexOf("nav7000001"));
        assertEquals("Seven wf_msg_message", mine.get("menuName") + " " + mine.get("formId"));

        // Clears any scheme left from an earlier run before adding one for the form.
        FilterServiceHelper.SCHEMES.remove("wf_nav7000001");
        FilterServiceHelper.addScheme("wf_nav7000001", new FilterScheme(7000001L, "mine"));
        // Each scheme is reported with its id, its name and the form that was asked for; a form
        // with no scheme gives an empty list.
        assertEquals(List.of(Map.of("schemeId", 7000001L, "schemeName", "mine", "formId", "wf_nav7000001")),
            s.getUserFilterSchemes("wf_nav7000001"));
        assertTrue(s.getUserFilterSchemes("wf_nav7000002").isEmpty());
    }
}

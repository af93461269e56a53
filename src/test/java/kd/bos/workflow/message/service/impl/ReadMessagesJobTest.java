/*
 * Checks the read and count queries of MessageCenterServiceImpl against one data set that data()
 * saves once for the whole class. alpha, beta and gamma go to 5000001/5000002, a wf_task message
 * to 5000003, and a to-all notice to 5000003/5000004; alpha is read by 5000001 and the notice by
 * 5000004. Tests run as 5000001 through the RequestContext set in setUp and only read, so their
 * expected rows hold in any order. Several queries run twice, plain and inside withNewSql, and
 * must give equal answers; tearDown clears the switch properties afterwards.
 */
package kd.bos.workflow.message.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.function.Supplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.MessageRequestInfo;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.message.service.util.MessageOperateUtils;

/** Reading and counting messages: users 5000001 (u1) and 5000002 (u2) hold alpha, beta, gamma; 5000003/4 the rest. */
class ReadMessagesJobTest {
    /**
     * One service instance shared by the saves in data() and by every test.
     */
    static final MessageCenterServiceImpl S = new MessageCenterServiceImpl();
    static final Long U1 = 5000001L, U2 = 5000002L, U3 = 5000003L, U4 = 5000004L;
    static Long alpha, beta, gamma, all;

    /**
     * Saves one message from sender 5000999 to the given users and returns the id the save left on
     * the MessageInfo. The content is the title wrapped in <b>, which the content check in
     * listByFilterSameRowsInBothBranches expects.
     */
    static Long msg(String type, String title, String tag, String entity, String url, String source, Long... users) {
        MessageInfo m = new MessageInfo();
        m.setType(type); m.setTitle(title); m.setContent("<b>" + title + "</b>"); m.setTag(tag);
        m.setEntityNumber(entity); m.setContentUrl(url); m.setSource(source); m.setSenderId(5000999L);
        m.setUserIds(new ArrayList<>(Arrays.asList(users)));
        S.saveMessage(m);
        // The pause keeps consecutive saves apart in time, which fits the newest-first orders
        // asserted below (gamma, beta, alpha).
        try { Thread.sleep(3); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        return m.getId();
    }

    @BeforeAll
    static void data() {
        // data() runs before any setUp, so the request context has to be set here before the first
        // save.
        ctx();
        // alpha has two tags and a URL, so the link filter finds it; beta is an alarm from
        // NoCodeFlow with no URL; gamma has a blank URL, which the filters count as text.
        alpha = msg("message", "i5_alpha", "i5_t1,i5_t2", "i5_bill", "http://127.0.0.1/a", null, U1, U2);
        beta = msg("alarm", "i5_beta", "i5_t2", "i5_bill", null, "NoCodeFlow", U1);
        gamma = msg("message", "i5_gamma", "i5_t3", "i5_other", " ", null, U1, U2);
        // This wf_task message of 5000003 appears in the to-handle list but not in the unread
        // list; see personalSettingUnreadLists.
        msg("message", "i5_task", null, "wf_task", null, null, U3);
        MessageInfo m = new MessageInfo();
        m.setType("notice"); m.setTitle("i5_all"); m.setToAll(true); m.setUserIds(new ArrayList<>(Arrays.asList(U3, U4)));
        MessageOperateUtils.saveMessage(m); // to-all messages are saved by the queue consumer
        all = m.getId();
        // Only these two receiver rows start read; every read, unread and count expectation below
        // follows from them.
        S.setMsgReadState(alpha, Arrays.asList(U1));
        S.setMsgReadState(all, Arrays.asList(U4));
    }

    @BeforeEach
    void setUp() { ctx(); }

    @AfterEach
    void tearDown() { newSql(false); }

    static void ctx() {
        RequestContext c = new RequestContext(); c.setUserId("5000001"); RequestContext.set(c);
    }

    /**
     * true sets both properties; false removes them rather than writing "false", restoring the
     * default branch.
     */
    static void newSql(boolean on) {
        if (on) {
            System.setProperty("wf.isNotQueryByNewSql", "false");
            System.setProperty("wf.isRepaireMsgReceiverComplete", "true");
        } else {
            System.clearProperty("wf.isNotQueryByNewSql");
            System.clearProperty("wf.isRepaireMsgReceiverComplete");
        }
    }

    /**
     * Runs one query with the properties on and always switches them off again, even when the call
     * throws.
     */
    static <T> T withNewSql(Supplier<T> call) {
        newSql(true);
        try { return call.get(); } finally { newSql(false); }
    }

    /**
     * Rows come either as DynamicObject or as Map depending on the query; only the title is kept,
     * in row order.
     */
    static List<Object> titles(List<?> rows) {
        List<Object> t = new ArrayList<>();
        for (Object r : rows) t.add(r instanceof DynamicObject ? ((DynamicObject) r).get("title") : ((Map<?, ?>) r).get("title"));
        return t;
    }

    /**
     * Builds a filter that asks for read and unread rows unless a pair overrides "unread". The
     * arguments are key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
     */
    static Map<String, Object> f(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        m.put("unread", false);
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * The queries in order are: all rows, user 5000002, entity i5_bi with tag i5_t and unread only
     * (alpha is read, leaving beta), type alarm, an unknown type, title i5_g, link, text, source
     * NoCodeFlow, and finally start 1 size 1 of the full list, which gives beta.
     */
    static List<List<Map<String, Object>>> byFilter() {
        return Arrays.asList(S.getMessageByFilter("5000001", null, null, null, false, 10),
                S.getMessageByFilter("5000002", null, null, null, false, 10),
                S.getMessageByFilter("5000001", "i5_bi", "i5_t", null, true, 10),
                S.getMessageByFilter("5000001", null, null, "alarm", false, 10),
                S.getMessageByFilter("5000001", null, null, "i5_none", false, 10),
                S.getMessageByFilter("5000001", 0, 0, f("title", "i5_g")),
                S.getMessageByFilter("5000001", 0, 0, f("linkMsgType", "link")),
                S.getMessageByFilter("5000001", 0, 0, f("linkMsgType", "text")),
                S.getMessageByFilter("5000001", 0, 0, f("source", "NoCodeFlow")),
                S.getMessageByFilter("5000001", 1, 1, f()));
    }

    @Test
    void listByFilterSameRowsInBothBranches() {
        List<List<Map<String, Object>>> old = byFilter();
        List<List<Object>> t = new ArrayList<>();
        for (List<Map<String, Object>> rows : old) t.add(titles(rows));
        assertEquals(Arrays.asList(Arrays.asList("i5_gamma", "i5_beta", "i5_alpha"), Arrays.asList("i5_gamma", "i5_alpha"),
                Arrays.asList("i5_beta"), Arrays.asList("i5_beta"), Collections.emptyList(), Arrays.asList("i5_gamma"),
                Arrays.asList("i5_alpha"), Arrays.asList("i5_gamma", "i5_beta"), Arrays.asList("i5_beta"),
                Arrays.asList("i5_beta")), t);
        // The third row of the unfiltered list is the oldest, alpha, and it is read because data()
        // marked it for 5000001.
        Map<String, Object> a = old.get(0).get(2);
        assertEquals(alpha, a.get("id"));
        assertEquals("read", a.get("readstate"));
        assertEquals("i5_t1,i5_t2", a.get("tag"));
        assertEquals("<b>i5_alpha</b>", a.get("content"));
        assertEquals(old, withNewSql(ReadMessagesJobTest::byFilter));
    }

    @Test
    void getMessageDataByRequest() {
        MessageRequestInfo r = new MessageRequestInfo();
        r.setLimit(10); // no user: the current one; no unread flag: unread only
        assertEquals(Arrays.asList("i5_gamma", "i5_beta"), titles(S.getMessageData(r)));
        r.setUnread(false); r.setTag("i5_t"); r.setLinkMsgType("link");
        assertEquals(Arrays.asList("i5_alpha"), titles(S.getMessageData(r)));
        r.setUserId(U1); r.setTag(null); r.setLinkMsgType(null); r.setSource("NoCodeFlow");
        assertEquals(Arrays.asList("i5_beta"), titles(S.getMessageData(r)));
        r.setSource("i5_src"); r.setMsgType("i5_none"); // other sources are no filter; an unknown type finds nothing
        assertEquals(Collections.emptyList(), S.getMessageData(r));
    }

    @Test
    void byTypeAndByEntity() {
        // With 1L, user 5000001 gets alpha and gamma; start 0 with limit 0 returns both, and start
        // 1 limit 1 under title asc leaves gamma.
        assertEquals(Arrays.asList("i5_alpha", "i5_gamma"), titles(S.getMessageDataByType(0, 0, "5000001", 1L, null, null, "title asc")));
        assertEquals(Arrays.asList("i5_gamma"), titles(S.getMessageDataByType(1, 1, "5000001", 1L, null, null, "title asc")));
        assertEquals(Arrays.asList("i5_gamma"), titles(S.getMessageDataByType(0, 10, "5000001", 1L, "unread", null, null)));
        // The counts cover the same rows: 2 in all, 1 read (alpha), and 0 for 9L.
        assertEquals(2L, S.getMessageDataCountByType("5000001", 1L, null, null));
        assertEquals(1L, S.getMessageDataCountByType("5000001", 1L, "read", null));
        assertEquals(0L, S.getMessageDataCountByType("5000001", 9L, null, null));

        // An empty tag string does not filter, so both i5_bill messages come back, newest first.
        assertEquals(Arrays.asList("i5_beta", "i5_alpha"), titles(S.findMessageByEntity("5000001", "i5_bill", "")));
        assertEquals(Arrays.asList("i5_alpha"), titles(S.findMessageByEntity("5000001", "i5_bill", "t1")));
        assertEquals(Arrays.asList("i5_alpha"), titles(S.findMessageByEntity("5000001", "i5_bill", ",t1"))); // blank entries skipped
        assertEquals(2L, S.findMsgCountByEntity("5000001", "i5_bill", "i5_t2, "));
        // Tags are alternatives: i5_t3 gives gamma and i5_t1 gives alpha, and a null entity does
        // not restrict.
        assertEquals(Arrays.asList("i5_gamma", "i5_alpha"), titles(S.findMessageByEntity("5000002", null, "i5_t3,i5_t1")));
        assertEquals(2L, S.findMsgCountByEntity("5000001", "i5_bill", "i5_t2"));
        assertEquals(1L, S.findMsgCountByEntity("5000002", null, "x,i5_t3,y"));
        assertEquals(0L, S.findMsgCountByEntity("5000001", "i5_bi", "")); // entity matched whole here
    }

    @Test
    void getMessageDatasCheckedAndSameInBothTables() {
        MessageCenterParams p = new MessageCenterParams();
        p.setUserId(U1); p.setListFields(Arrays.asList("id", "title", "bogus", "readstate"));
        // An unknown list field makes the answer carry a message ending with that field name and
        // the 、 separator.
        assertTrue(String.valueOf(S.getMessageDatas("message", p).get("message")).endsWith("bogus、"));
        assertTrue(S.getMessageDatas("i5_none", p).containsKey("message"));
        assertEquals(0L, S.getMessageDatasCount("i5_none", p));
        assertEquals(0L, S.getMessageDatasCount(null, p));

        p.setListFields(Arrays.asList("id", "title", "readstate", "tag", "createdate", "sendername"));
        Map<String, Object> multi = S.getMessageDatas("message", p);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) multi.get("data");
        // Only the message-type rows of 5000001 come back (beta is an alarm), newest first.
        assertEquals(Arrays.asList("i5_gamma", "i5_alpha"), titles(rows));
        // The limit reads 20 after the call although the test never set it.
        assertEquals(20, p.getLimit());
        assertEquals(Arrays.asList(gamma, alpha), Arrays.asList(rows.get(0).get("id"), rows.get(1).get("id")));
        assertEquals("read", rows.get(1).get("readstate"));
        assertEquals(multi, withNewSql(() -> S.getMessageDatas("message", p)));
        p.setStart(1); p.setLimit(1);
        assertEquals(Arrays.asList("i5_alpha"), titles((List<?>) S.getMessageDatas("message", p).get("data")));
        assertEquals(Arrays.asList("i5_alpha"), titles((List<?>) withNewSql(() -> S.getMessageDatas("message", p)).get("data")));
        p.setUserId(U2);
        // For 5000002 both message rows (alpha and gamma) count in both branches, and it holds no
        // alarm.
        assertEquals(Arrays.asList(2L, 2L, 0L, 0L), Arrays.asList(S.getMessageDatasCount("message", p),
                withNewSql(() -> S.getMessageDatasCount("message", p)), S.getMessageDatasCount("alarm", p),
                withNewSql(() -> S.getMessageDatasCount("alarm", p))));
    }

    @Test
    void messageCenterListAndCount() {
        // Start 1 size 1 of the three messages of 5000001 is beta, while the count ignores paging
        // and stays 3.
        ProcessDataEntityQueryParams q = new ProcessDataEntityQueryParams(U1, 1, 1, "", "");
        assertEquals(Arrays.asList("i5_beta"), titles(S.getMessageDataList(q)));
        assertEquals(3L, S.getMessageDataCount(q));
        // Each case is one filter key with its expected count. For example, unread true finds beta
        // and gamma, read finds alpha, and tags t2 matches both i5_t1,i5_t2 and i5_t2.
        Object[][] cases = {{"msgType", "message", 2L}, {"unread", "true", 2L}, {"readState", "read", 1L}, {"title", "beta", 1L},
                {"tags", "t2", 2L}, {"source", "NoCodeFlow", 1L}, {"entityNumber", "i5_other", 1L}, {"msgType", "i5_none", 0L}};
        for (Object[] c : cases) {
            ProcessDataEntityQueryParams p = new ProcessDataEntityQueryParams(U1, 0, 10, "", "")
                    .setSqlFilterMap(new HashMap<>(Map.of((String) c[0], (String) c[1])));
            // The list, paged 0 to 10, must hold exactly as many rows as the count reports.
            assertEquals(c[2], S.getMessageDataCount(p), Arrays.toString(c));
            assertEquals(((Long) c[2]).intValue(), S.getMessageDataList(p).size(), Arrays.toString(c));
        }
    }

    @Test
    void counts() {
        // Only beta comes from NoCodeFlow, and it is unread for 5000001; 5000002 never received
        // it.
        assertEquals(1L, S.getNoCodeFlowMessageCount("5000001", null));
        assertEquals(1L, S.getNoCodeFlowMessageCount("5000001", "unread"));
        assertEquals(0L, S.getNoCodeFlowMessageCount("5000001", "read"));
        assertEquals(0L, S.getNoCodeFlowMessageCount("5000002", null));
        // 5000001 has beta and gamma unread and 5000002 has alpha and gamma; 5000004 has only the
        // notice, which it read.
        assertEquals(2L, S.getUnReadMessageCount("5000001"));
        assertEquals(2L, S.getUnReadMessageCount("5000002"));
        assertEquals(0L, S.getUnReadMessageCount("5000004"));
    }

    @Test
    void oneMessage() {
        // The unknown id 5000404 is dropped, and each found message comes back with all its
        // receivers.
        Map<String, Object> r = S.getMessageById(Arrays.asList(alpha, 5000404L, beta));
        List<MessageInfo> infos = (List<MessageInfo>) r.get("messageInfos");
        Map<Long, MessageInfo> byId = new HashMap<>();
        for (MessageInfo i : infos) byId.put(i.getId(), i);
        assertEquals(new HashSet<>(Arrays.asList(alpha, beta)), byId.keySet());
        assertEquals(new HashSet<>(Arrays.asList(U1, U2)), new HashSet<>(byId.get(alpha).getUserIds()));
        assertEquals(Arrays.asList(U1), byId.get(beta).getUserIds());
        assertEquals("i5_beta", byId.get(beta).getTitle());
        assertEquals("alarm", byId.get(beta).getType());
        assertEquals("NoCodeFlow", byId.get(beta).getSource());
        // When no id matches, or the list is null, the answer is keyed by the error text instead.
        assertTrue(S.getMessageById(Arrays.asList(5000404L)).containsKey("参数错误，请检查。"));
        assertTrue(S.getMessageById(null).containsKey("参数错误，请检查。"));

        assertEquals("alarm", S.getMessageTypeById(beta).getString("number"));
        assertEquals("notice", S.getMessageTypeById(all).getString("number"));

        // Read state must come out the same with the receiver-repair property off and on; tearDown
        // clears it afterwards.
        for (boolean repaired : new boolean[] {false, true}) {
            System.setProperty("wf.isRepaireMsgReceiverComplete", String.valueOf(repaired));
            Map<String, Object> st = S.getMessageReadState(alpha);
            assertEquals(Arrays.asList(U1), st.get("read"));
            assertEquals(Arrays.asList(U2), st.get("unread"));
            assertEquals(false, st.get("toAll"));
            assertEquals(alpha, st.get("messageId"));
            st = S.getMessageReadState(all);
            assertEquals(true, st.get("toAll"));
            assertEquals(Arrays.asList(U4), st.get("read"));
            assertFalse(st.containsKey("unread"));
            assertEquals(Collections.emptyMap(), S.getMessageReadState(5000404L));
        }
    }

    @Test
    void personalSettingUnreadLists() {
        // 5000003 has both the notice and the wf_task message unread, yet the unread list shows
        // only the notice and the to-handle list only the task.
        assertEquals(Arrays.asList("i5_all"), titles(S.getUnReadMessage("5000003", 10)));
        assertEquals(Arrays.asList("i5_task"), titles(S.getToHandleTasksMessage(U3, 10)));
    }
}

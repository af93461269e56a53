/*
 * Runs GetMessageDatasApiService end to end against the real message store. A one-time setup saves
 * two messages for user 10000201 and marks the second one read. Each test then puts a caller into
 * the thread's RequestContext and runs the service with a parameter map. call() always starts from
 * start 0 and limit 10 and lets alternating key/value arguments override or add keys. It reduces
 * each answer to the list of returned ids or, on a refusal, to the error text, so every assertion
 * compares either an id order or a message.
 */
package kd.bos.workflow.message.service.api;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.*;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

class GetMessageDatasApiServiceTest {
    /**
     * Ids of the two fixture messages, filled once by data() and shared by both tests; m2 is the
     * later one and the read one.
     */
    static Long m1, m2;

    /**
     * Saves one message to user 10000201 from a fixed sender with a fixed tag, and returns the id
     * that saveMessage leaves on the MessageInfo.
     */
    static Long msg(String type, String title, String entity, String url) {
        MessageInfo m = new MessageInfo();
        m.setType(type); m.setTitle(title); m.setContent("c"); m.setTag("h10tag"); m.setSenderId(10000299L);
        m.setEntityNumber(entity); m.setContentUrl(url);
        m.setUserIds(new ArrayList<>(List.of(10000201L)));
        new MessageCenterServiceImpl().saveMessage(m);
        return m.getId();
    }

    @BeforeAll
    static void data() {
        // The saves run with 10000201 as the current caller, the same user they are addressed to.
        caller("10000201");
        // m1 has a content URL and m2 has none; the link and text filter assertions below rest on
        // this difference.
        m1 = msg("message", "h10 first", "h10_bill", "http://127.0.0.1/x");
        m2 = msg("notice", "h10 second", "h10_other", null);
        // Only m2 is marked read, so the unread filter later matches m1 alone.
        new MessageCenterServiceImpl().setMsgReadState(m2, List.of(10000201L));
    }

    /**
     * Installs a fresh RequestContext for the current thread with the given user id; every test
     * calls it first because the tests may run in any order.
     */
    static void caller(String id) {
        RequestContext c = new RequestContext(); c.setUserId(id); RequestContext.set(c);
    }

    static Object call(Object... kv) {
        // Defaults first, then overrides: call("start", 1, "limit", 1) replaces both. A null value
        // is stored as a key mapped to null, which HashMap allows and Map.of would reject.
        Map<String, Object> p = new HashMap<>(Map.of("start", 0, "limit", 10));
        for (int i = 0; i < kv.length; i += 2) p.put((String) kv[i], kv[i + 1]);
        ApiResult r = new GetMessageDatasApiService().doCustomService(p);
        // A refused call yields the message string instead of a list.
        if (!r.isSuccess()) return r.getMessage();
        List<Object> ids = new ArrayList<>();
        // Each row is a map; only its id is kept, in the order the service returned the rows.
        for (Map<String, Object> m : (List<Map<String, Object>>) r.getData()) ids.add(m.get("id"));
        return ids;
    }

    @Test
    void listsTheUsersMessagesByFilter() {
        caller("10000201");
        // Newest first: m2 was saved after m1, so the full list is m2, m1, and skipping one row
        // with a page size of one leaves m1.
        assertEquals(List.of(m2, m1), call());
        assertEquals(List.of(m1), call("start", 1, "limit", 1));
        // Entity number matches by prefix, so h10_b selects h10_bill but not h10_other; the next
        // line shows the lower-case key works too.
        assertEquals(List.of(m1), call("entityNumber", "h10_b"));
        assertEquals(List.of(m1), call("entitynumber", "h10_b"));
        assertEquals(List.of(m2), call("msgType", "notice"));
        assertEquals(List.of(m2), call("msgtype", "notice", "title", "h10 s"));
        // m1, which has a content URL, counts as link; m2, without one, counts as text.
        assertEquals(List.of(m1), call("linkMsgType", "link"));
        assertEquals(List.of(m2), call("linkmsgtype", "text", "tag", "h10"));
        // Unread is given as the string TRUE and matches m1, the only unread message.
        assertEquals(List.of(m1), call("unread", "TRUE"));
        // Another user's messages, with the query permission granted to the caller.
        caller("10000202");
        // The grant is removed in finally so that a failing assertion cannot leave it behind for
        // the other test, which expects 10000202 to be refused.
        WfPermUtils.QUERY_PERM_USERS.put("api_v1", Set.of(10000202L));
        try {
            assertEquals(List.of(m2, m1), call("userid", "10000201"));
        } finally {
            WfPermUtils.QUERY_PERM_USERS.remove("api_v1");
        }
    }

    @Test
    void refusesBadParameters() {
        caller("10000201");
        // The first text answers missing or out-of-range paging values; the second answers values
        // of the wrong kind.
        String paging = "参数错误，请检查。", format = "参数格式错误，请检查。";
        assertEquals(paging, call("start", null));
        assertEquals(paging, call("start", -1));
        assertEquals(paging, call("limit", null));
        assertEquals(paging, call("limit", -1));
        // The limit ceiling is 10000: 10001 is refused, while the string "10000" is parsed and
        // accepted.
        assertEquals(paging, call("limit", 10001));
        assertEquals(List.of(m2, m1), call("limit", "10000"));
        assertEquals(format, call("start", "x"));
        assertEquals(format, call("userId", "abc"));
        // An unknown message type is a format error, not an empty result.
        assertEquals(format, call("msgType", "h10nosuch"));
        // Without a QUERY_PERM_USERS grant, asking for another user's messages is refused with the
        // permission message.
        assertEquals("当前调用人不具备消息查询权限或不属于用户授权的组织，请检查。", call("userId", "10000202"));
    }
}

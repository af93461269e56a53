/*
 * Drives the write side of MessageCenterServiceImpl and checks the outcome directly in the
 * workflow tables and in EventServiceHelper.RAISED: read state, deletion, retraction, the pop-up
 * flag, badge counts and the top-ids cache. Each test saves its own messages for its own users
 * through message(), so no test sees another's rows. receivers() and events() reduce rows and
 * events to short strings, so one assertEquals compares a whole message.
 */
package kd.bos.workflow.message.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.exception.WFMessageServiceException;

/** Read state, deletion, retraction and pop-ups of MessageCenterServiceImpl, on users 6000001-6000999. */
class ReadStateJobTest {
    private final MessageCenterServiceImpl service = new MessageCenterServiceImpl();

    @BeforeEach
    void context() {
        RequestContext context = new RequestContext();
        context.setUserId("6000001");
        RequestContext.set(context);
    }

    private Long message(Long... userIds) {
        MessageInfo message = new MessageInfo();
        message.setType("message");
        message.setTitle("t");
        message.setContent("c");
        message.setSenderId(6000999L);
        message.setUserIds(new ArrayList<>(Arrays.asList(userIds)));
        service.saveMessage(message);
        return message.getId();
    }

    // receiver -> "readstate terminalway popup read-time-set"
    private Map<Long, String> receivers(Long msgId) {
        Map<Long, String> rows = new HashMap<>();
        // A null column becomes the text "null" in the concatenation, and of the read time only
        // whether it is set is kept.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.workflow, "select freceiverid, freadstate, fterminalway, fpopup,"
                + " freadtime from t_wf_msgreceiver where fmessageid = ?", new Object[] {msgId})) {
            for (Row r : ds) {
                rows.put(r.getLong("freceiverid"), r.getString("freadstate") + " " + r.getString("fterminalway") + " "
                        + r.getString("fpopup") + " " + (r.getDate("freadtime") != null));
            }
        }
        return rows;
    }

    /**
     * True while the message row itself exists, whatever its receiver rows.
     */
    private boolean stored(Long msgId) {
        try (DataSet ds = DB.queryDataSet("test", DBRoute.workflow, "select fid from t_wf_message where fid = ?",
                new Object[] {msgId})) {
            return ds.iterator().hasNext();
        }
    }

    // events naming the message: "event state userId"
    private List<String> events(Long msgId) {
        List<String> found = new ArrayList<>();
        // RAISED is iterated under its own monitor. Ids are compared as text so both numeric and
        // string entries in msgIds match.
        synchronized (EventServiceHelper.RAISED) {
            for (EventServiceHelper.RaisedEvent e : EventServiceHelper.RAISED) {
                JSONObject p = JSON.parseObject(e.paramJson());
                if (p.getJSONArray("msgIds").stream().anyMatch(id -> String.valueOf(msgId).equals(String.valueOf(id)))) {
                    found.add(e.eventNumber() + " " + p.get("state") + " " + p.get("userId"));
                }
            }
        }
        return found;
    }

    @Test
    void markReadSetsStateOfTheRightReceiversAndRaisesRedStatusEvents() {
        Long a = message(6000001L, 6000002L), b = message(6000001L, 6000002L);
        // Only the named receiver turns read and gets a read time; b stays untouched.
        service.setMsgReadState(a, Arrays.asList(6000001L));
        assertEquals(Map.of(6000001L, "read null 0 true", 6000002L, "unread null 0 false"), receivers(a));
        assertEquals(Map.of(6000001L, "unread null 0 false", 6000002L, "unread null 0 false"), receivers(b));

        // Given only ids, here as a String, every receiver of b turns read, and the event carries
        // no user.
        service.setMsgReadState(new ArrayList<Object>(List.of(String.valueOf(b))));
        assertEquals(Map.of(6000001L, "read null 0 true", 6000002L, "read null 0 true"), receivers(b));

        // With a user, only that user's rows of both messages go back to unread and lose their
        // read time; one event names both ids.
        service.setReadState(new ArrayList<Object>(List.of(a, b)), "unread", 6000001L);
        assertEquals(Map.of(6000001L, "unread null 0 false", 6000002L, "unread null 0 false"), receivers(a));
        assertEquals(Map.of(6000001L, "unread null 0 false", 6000002L, "read null 0 true"), receivers(b));

        service.setMsgReadStateAndTerminalWay(a, 6000002L, "mobile");
        assertEquals(Map.of(6000001L, "unread null 0 false", 6000002L, "read mobile 0 true"), receivers(a));
        assertEquals(List.of("wf_msg_updateredstatus read 6000001", "wf_msg_updateredstatus unread 6000001",
                "wf_msg_updateredstatus read 6000002"), events(a));
        assertEquals(List.of("wf_msg_updateredstatus read null", "wf_msg_updateredstatus unread 6000001"), events(b));
    }

    @Test
    void aFailedPageIsRolledBackWhileTheOtherPageCommits() {
        Long a = message(6000011L), b = message(6000011L);
        // 10,002 ids give two pages; the second one holds a null id, which the red-status event refuses
        List<Object> ids = new ArrayList<>();
        ids.add(a);
        for (long i = 1; i < 10000; i++) {
            ids.add(-i);
        }
        ids.add(null);
        ids.add(b);
        service.setReadState(ids, "read", 6000011L);
        assertEquals(Map.of(6000011L, "read null 0 true"), receivers(a));
        assertEquals(Map.of(6000011L, "unread null 0 false"), receivers(b));
        assertEquals(List.of("wf_msg_updateredstatus read 6000011"), events(a));
        assertEquals(List.of(), events(b));
    }

    @Test
    void deleteRemovesOneReceiverOrTheMessageAndRollsBackOnFailure() {
        Long a = message(6000021L, 6000022L), b = message(6000021L, 6000022L);
        // With a user, only that receiver row is removed and the message stays for 6000022.
        service.deleteMessage(List.of(a), 6000021L);
        assertEquals(Set.of(6000022L), receivers(a).keySet());
        assertTrue(stored(a));

        // the delete event refuses the null id: the deletion of a is rolled back
        assertNull(service.deleteMessage(new ArrayList<Object>(Arrays.asList(String.valueOf(a), null))));
        // With a user, the same failure surfaces as WFMessageServiceException instead of a null
        // answer.
        assertThrows(WFMessageServiceException.class, () -> service.deleteMessage(Arrays.asList(a, null), 6000022L));
        assertEquals(Set.of(6000022L), receivers(a).keySet());

        // The String id comes back as a Long; the three receivers are 6000022 of a plus both
        // receivers of b.
        Map<String, Object> data = service.deleteMessage(new ArrayList<Object>(List.of(String.valueOf(a), b)));
        assertEquals(List.of(a, b), data.get("messageIds"));
        assertEquals(3, ((List<?>) data.get("receiverIds")).size());
        assertTrue(receivers(a).isEmpty() && receivers(b).isEmpty());
        assertFalse(stored(a) || stored(b));
        assertEquals(List.of("wf_msg_delete null 6000021", "wf_msg_delete null null"), events(a));
    }

    @Test
    void retractDeletesTheMessageOrAnswersAFailureWithoutId() {
        Long a = message(6000031L, 6000032L), keep = message(6000031L);
        // Retraction removes the message and all its receivers and raises one delete event without
        // a user; the other message keeps its row.
        assertEquals(Map.of("msg", "success"), service.retractMessage(a));
        assertFalse(stored(a));
        assertTrue(receivers(a).isEmpty());
        assertEquals(List.of("wf_msg_delete null null"), events(a));
        assertEquals(1, receivers(keep).size());

        Map<String, Object> failure = service.retractMessage(null);
        assertTrue(failure.containsKey("msg"));
        assertNotEquals("success", failure.get("msg"));
    }

    @Test
    void popupBadgeAndTopIdsCacheChangeOnlyTheGivenUsers() {
        Long a = message(6000041L, 6000042L);
        message(6000041L);
        // Only 6000042 gets pop-up flag 1, and both rows stay unread.
        service.setMessagePopup(a, List.of(6000042L), true);
        assertEquals(Map.of(6000041L, "unread null 0 false", 6000042L, "unread null 1 false"), receivers(a));

        // The repeated 6000041 is counted once: its badge is 2 (a and the second message), then 1
        // after a is read.
        service.updateBadgeCount(List.of(6000041L, 6000042L, 6000041L));
        assertEquals(2, MessageQuantitySummaryServcie.AVATAR_BADGES.get(6000041L));
        assertEquals(1, MessageQuantitySummaryServcie.AVATAR_BADGES.get(6000042L));
        service.setMsgReadState(a, List.of(6000041L));
        service.updateBadgeCount(List.of(6000041L));
        assertEquals(1, MessageQuantitySummaryServcie.AVATAR_BADGES.get(6000041L));

        MsgServiceCacheHelper.putMsgPersonalSettingDataTopIdsCache(6000041L, "1,2");
        MsgServiceCacheHelper.putMsgPersonalSettingDataTopIdsCache(6000042L, "3");
        service.clearMsgPersonalTopIdsCache(6000041L);
        assertNull(MsgServiceCacheHelper.getMsgPersonalSettingDataTopIdsCache(6000041L));
        assertEquals("3", MsgServiceCacheHelper.getMsgPersonalSettingDataTopIdsCache(6000042L));
    }
}

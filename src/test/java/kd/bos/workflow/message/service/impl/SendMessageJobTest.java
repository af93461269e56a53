/*
 * Checks how MessageCenterServiceImpl sends, batch-sends, stores and resends messages, and how it
 * refuses or suppresses them. Each test builds a MessageInfo with message() and hands it to the
 * service. It then reads the result back in two ways: copies() gives the per-channel copies
 * recorded in MessagePublisher.PUBLISHED, and failRow() gives the row stored in
 * t_wf_msg_failmessage. data() seeds, once for the class, the sender, a message type with channels
 * and a template that several tests rely on. Tests that change system properties or rename tables
 * undo this in finally blocks, so later tests see the defaults. Each test uses its own receiver
 * ids, so stored rows from one test never match another test's queries.
 */
package kd.bos.workflow.message.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil;
import kd.bos.mq.MessagePublisher;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFMessageServiceException;

/** Sending, storing and resending messages through MessageCenterServiceImpl, on users 4000001-4000999. */
class SendMessageJobTest {
    /**
     * This id is inserted into t_bos_user by data(), so every message built by message() passes
     * the sender check. The id 4000999 is never inserted and serves as the unknown sender in the
     * batch test.
     */
    private static final long SENDER = 4000900L;
    /**
     * These are the system property names the tests switch. The duplicate test sets DUP to values
     * such as "true-30-title,userIds". The limiter test sets LIM to "true-sms" to name the limited
     * channel. PERMITS sets the permit count: with 0 a limited channel is refused, with 1 it
     * passes.
     */
    private static final String DUP = "msg.duplicateConfigs", LIM = "msg.limiterConfigs",
            PERMITS = "limiter.mcenter_sendMsg_limiter.permits";
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own service
     * object.
     */
    private final MessageCenterServiceImpl service = new MessageCenterServiceImpl();

    @BeforeAll
    static void data() {
        // @BeforeAll methods must be static under the default per-method lifecycle. These rows
        // therefore exist once for every test in the class.
        DB.execute(DBRoute.workflow, "insert into t_bos_user (fid) values (?)", new Object[] {SENDER});
        // The channel list is stored padded with spaces. The typed-message test still expects
        // exactly mc and sms back, so the service must trim each entry.
        DB.execute(DBRoute.workflow, "insert into t_msg_type (fid, fnumber, fcategory, fchannels) values (?, ?, ?, ?)",
                new Object[] {4000001L, "wf4000001", "message", " sms, mc "});
        DB.execute(DBRoute.workflow, "insert into t_msg_template (fid, fnumber) values (?, ?)",
                new Object[] {4000001L, "wf4000001"});
        // Template wf4000001 has zh_CN text. It is what lets a message with no title and no
        // content pass the check once the message names this template.
        DB.execute(DBRoute.workflow, "insert into t_msg_template_l (fpkid, fid, flocaleid, fmsgtemplate) values (?, ?, ?, ?)",
                new Object[] {"wf4000001", 4000001L, "zh_CN", "template text"});
    }

    @BeforeEach
    void context() {
        // RequestContext.set binds this context to the current thread, so the service sees user
        // 4000001 as the requesting user.
        RequestContext context = new RequestContext();
        context.setUserId("4000001");
        RequestContext.set(context);
    }

    /**
     * Fills every field the send check looks at: title, content, tag, sender, entity number,
     * business id and receivers. Passing no ids gives an empty receiver list.
     */
    private static MessageInfo message(String title, String notifyType, Long... userIds) {
        MessageInfo message = new MessageInfo();
        message.setNotifyType(notifyType);
        message.setTitle(title);
        message.setContent("content of " + title);
        message.setTag("report");
        message.setSenderId(SENDER);
        message.setEntityNumber("wf_msg_message");
        message.setBizDataId(4000001L);
        // The receivers are copied into an ArrayList because the list from Arrays.asList alone is
        // fixed-size.
        message.setUserIds(new ArrayList<>(Arrays.asList(userIds)));
        return message;
    }

    // channel -> copy, of the copies published for a message id
    private static Map<String, MessageInfo> copies(long id) {
        Map<String, MessageInfo> copies = new HashMap<>();
        // getOrDefault turns "nothing published yet" into an empty result instead of a null.
        for (Object o : MessagePublisher.PUBLISHED.getOrDefault("workflow/messagecenter_service", List.of())) {
            // Comparing through Long.equals means a copy whose id is null is skipped instead of
            // throwing.
            if (o instanceof MessageInfo m && Long.valueOf(id).equals(m.getId())) {
                // put returns the earlier copy for the same channel, so this asserts that each
                // channel is published at most once per message id.
                assertNull(copies.put(m.getNotifyType(), m));
            }
        }
        return copies;
    }

    // fail-store row id -> "notifytype retry"
    private static String failRow(long channelMsgId) {
        // The first row found is returned as, for example, "sms 0". The answer is null when the id
        // has no stored row.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.workflow,
                "select fnotifytype, fretry from t_wf_msg_failmessage where fid = ?", new Object[] {channelMsgId})) {
            for (Row r : ds) {
                return r.getString("fnotifytype") + " " + r.getInteger("fretry");
            }
        }
        return null;
    }

    @Test
    void sendMessageSplitsIntoChannelCopiesStoredAndPublished() {
        // The notify type is passed padded and in reverse order. The mc copy keeps the message id
        // as its channel id, while the sms copy gets a new one. The mc params record the original
        // type normalised to "mc,sms", and the sms copy carries iscl=true. Each copy is stored
        // once, with retry 0, under its own channel id.
        long id = service.sendMessage(message("send one", " mc, sms ", 4000001L));
        Map<String, MessageInfo> copies = copies(id);
        assertEquals(Set.of("mc", "sms"), copies.keySet());
        MessageInfo mc = copies.get("mc"), sms = copies.get("sms");
        assertEquals(id, mc.getChannelMsgId());
        assertNotEquals(id, sms.getChannelMsgId());
        assertEquals("mc,sms", mc.getParams().get("originalNotifyType"));
        assertEquals(true, sms.getParams().get("iscl"));
        assertEquals(List.of(4000001L), sms.getUserIds());
        assertEquals("mc 0", failRow(id));
        assertEquals("sms 0", failRow(sms.getChannelMsgId()));
    }

    @Test
    void channelsComeFromTypeAndMessageCentreCopyIsAlwaysAdded() {
        // no notify type: the type's channels; no explicit mc: an mc copy under its own id
        MessageInfo typed = message("typed", null, 4000002L);
        // With no notify type, the channels come from type wf4000001, whose list is " sms, mc ".
        typed.setType("wf4000001");
        long id = service.sendMessage(typed);
        Map<String, MessageInfo> copies = copies(id);
        assertEquals(Set.of("mc", "sms"), copies.keySet());
        assertEquals(id, copies.get("mc").getChannelMsgId());
        // sysnotice is dropped for a non-notice type; the implicit mc copy gets a fresh id
        long other = service.sendMessage(message("sysnotice", "sysnotice,email", 4000002L));
        copies = copies(other);
        assertEquals(Set.of("email", "mc"), copies.keySet());
        assertNotEquals(other, copies.get("mc").getChannelMsgId());
        // refused by the check (no title, no content): 0 and nothing published
        MessageInfo empty = message(null, "mc", 4000002L);
        empty.setContent(null);
        // The check refuses the message and answers 0. The message has still been given an id,
        // which copies() needs (it takes a primitive long), and which the next send reuses and
        // returns.
        assertEquals(0L, service.sendMessage(empty));
        assertTrue(copies(empty.getId()).isEmpty());
        empty.setTemplateNumber("wf4000001");
        assertEquals(empty.getId(), service.sendMessage(empty));
        // to all survives for a notice on sysnotice alone, not for a message with receivers
        MessageInfo notice = message("notice", "sysnotice", 4000002L);
        // The receiver list is cleared, so toAll is the only way to address this notice.
        notice.setUserIds(null);
        notice.setType("notice");
        notice.setToAll(true);
        assertTrue(copies(service.sendMessage(notice)).get("sysnotice").isToAll());
        MessageInfo withReceivers = message("to all", "mc", 4000002L);
        withReceivers.setToAll(true);
        // toAll is dropped here because the message lists receivers and goes to mc rather than
        // sysnotice alone.
        assertFalse(copies(service.sendMessage(withReceivers)).get("mc").isToAll());
    }

    @Test
    void batchAnswersPassedIdsAndEachRefusedMessageWithItsReason() {
        MessageInfo good = message("batch good", "mc", 4000003L);
        MessageInfo noTagNoSender = message("batch bad", "mc", 4000003L);
        noTagNoSender.setTag(null);
        noTagNoSender.setSenderId(null);
        MessageInfo unknownSender = message("batch sender", "mc", 4000003L);
        unknownSender.setSenderId(4000999L);
        MessageInfo unknownEntity = message("batch entity", "mc", 4000003L);
        unknownEntity.setEntityNumber("wf4000001_none");
        // The batch holds one valid message and three refused ones. Each refused one fails a
        // different check: missing tag and sender, a sender absent from t_bos_user, and an entity
        // number that does not exist.
        Map<String, Object> result = service.batchSendMessages(
                new ArrayList<>(List.of(good, noTagNoSender, unknownSender, unknownEntity)));
        // success is true because at least one message passed. Only the passed ids appear in
        // successMsgIds.
        assertEquals(true, result.get("success"));
        Map<String, Object> data = (Map<String, Object>) result.get("data");
        assertEquals(List.of(good.getId()), data.get("successMsgIds"));
        // The reasons are keyed by the very MessageInfo objects that were passed in, so each get
        // uses the original message.
        Map<MessageInfo, String> fails = (Map<MessageInfo, String>) data.get("failMsgs");
        assertEquals(3, fails.size());
        assertEquals("messageInfo[ tag | senderId or messageSenderName ] property is empty", fails.get(noTagNoSender));
        assertEquals("MessageCenterServiceImpl--senderId is unable in system", fails.get(unknownSender));
        assertEquals("MessageCenterServiceImpl-- wf4000001_none isnot exist", fails.get(unknownEntity));
        assertEquals(Set.of("mc"), copies(good.getId()).keySet());
        // The refused message still received an id, but no channel copy was published under it.
        assertTrue(copies(unknownSender.getId()).isEmpty());

        result = service.batchSendMessages(new ArrayList<>(List.of(noTagNoSender)));
        // A batch in which every message is refused answers success=false and still lists the
        // reasons.
        assertEquals(false, result.get("success"));
        assertEquals(1, ((Map<?, ?>) ((Map<?, ?>) result.get("data")).get("failMsgs")).size());
        // An empty list yields null instead of a result map.
        assertNull(service.batchSendMessages(new ArrayList<>()));
    }

    @Test
    void duplicateIsDroppedAndLoggedOnlyWhenTheSettingTurnsItOn() {
        try {
            // With no field list after the seconds value, identical messages are not treated as
            // duplicates, and both sends pass.
            System.setProperty(DUP, "true-30");
            assertNotEquals(0L, service.sendMessage(message("dup short", "mc", 4000004L)));
            assertNotEquals(0L, service.sendMessage(message("dup short", "mc", 4000004L)));
            // The leading false switches detection off, even though fields are listed.
            System.setProperty(DUP, "false-30-title,userIds");
            assertNotEquals(0L, service.sendMessage(message("dup off", "mc", 4000004L)));
            assertNotEquals(0L, service.sendMessage(message("dup off", "mc", 4000004L)));

            System.setProperty(DUP, "true-30-title,userIds");
            assertNotEquals(0L, service.sendMessage(message("dup on", "mc", 4000005L, 4000004L)));
            // same title, same receivers in another order: dropped, one log row
            assertEquals(0L, service.sendMessage(message("dup on", "mc", 4000004L, 4000005L)));
            assertNotEquals(0L, service.sendMessage(message("dup on", "mc", 4000006L)));
            // A batch whose only message repeats the title and receivers on another channel is
            // refused as a whole. The error sits under data.error instead of in failMsgs.
            Map<String, Object> batch = service.batchSendMessages(
                    new ArrayList<>(List.of(message("dup on", "sms", 4000005L, 4000004L))));
            assertEquals(false, batch.get("success"));
            assertEquals("messageDuplication", ((Map<?, ?>) batch.get("data")).get("error"));
            List<String> logs = new ArrayList<>();
            // Log rows store the receivers sorted and comma-joined, which is why the query filters
            // on "4000004,4000005". The title is read through the zh_CN locale row.
            try (DataSet ds = DB.queryDataSet("test", DBRoute.workflow, "select d.fsender, l.ftitle from"
                    + " t_msg_duplicatelog d join t_msg_duplicatelog_l l on l.fid = d.fid and l.flocaleid = ?"
                    + " where d.freceiver = ?", new Object[] {"zh_CN", "4000004,4000005"})) {
                for (Row r : ds) {
                    logs.add(r.getString("fsender") + " " + r.getString("ftitle"));
                }
            }
            // Exactly two entries are expected, one from the dropped single send and one from the
            // dropped batch. The other receiver sets never match this filter.
            assertEquals(List.of("4000900 dup on", "4000900 dup on"), logs);
        } finally {
            System.clearProperty(DUP);
        }
    }

    @Test
    void limiterRefusesOnlyListedChannelsAndIsReleasedAfterSending() {
        try {
            // Only sms is limited, and with 0 permits any send that touches sms is refused with an
            // exception.
            System.setProperty(LIM, "true-sms");
            System.setProperty(PERMITS, "0");
            assertThrows(WFMessageServiceException.class,
                    () -> service.sendMessage(message("limited", "sms", 4000007L)));
            assertThrows(WFMessageServiceException.class,
                    () -> service.batchSendMessages(new ArrayList<>(List.of(message("limited", "mc,sms", 4000007L)))));
            MessageInfo typed = message("limited type", null, 4000007L);
            typed.setType("wf4000001");
            // Channels taken from the message type (sms and mc) are limited in the same way as
            // channels named on the message.
            assertThrows(WFMessageServiceException.class, () -> service.sendMessage(typed));
            // mc is not listed in LIM, so it passes even with 0 permits.
            assertNotEquals(0L, service.sendMessage(message("not limited", "mc", 4000007L)));

            // The new permit count is expected to take effect on the very next call.
            System.setProperty(PERMITS, "1");
            // Two limited sends pass one after another with a single permit. The permit must
            // therefore be released after each send, and the IN_USE check below confirms nothing
            // is still held.
            assertNotEquals(0L, service.sendMessage(message("limited 1", "sms", 4000007L)));
            assertEquals(true, service.batchSendMessages(
                    new ArrayList<>(List.of(message("limited 2", "sms", 4000007L)))).get("success"));
            assertNull(ConcurrencyLimiter.IN_USE.get("mcenter_sendMsg_limiter/channel"));
        } finally {
            System.clearProperty(LIM);
            System.clearProperty(PERMITS);
        }
    }

    @Test
    void saveMessageStoresFewReceiversAtOnceAndHandsManyToTheAsyncPublisher() {
        MessageInfo few = message("stored", null, 4000010L);
        service.saveMessage(few);
        // A single receiver is stored at once, so the receiver's list shows the message
        // immediately with its id and title.
        List<Map<String, Object>> listed = service.getMessageByFilter("4000010", null, null, null, false, 10);
        assertEquals(1, listed.size());
        assertEquals(few.getId(), listed.get(0).get("id"));
        assertEquals("stored", listed.get(0).get("title"));

        List<Long> many = new ArrayList<>();
        // There are 20 receivers, 4000100 to 4000119. That is enough for the service to hand the
        // message on instead of storing it.
        for (long u = 4000100L; u < 4000120L; u++) {
            many.add(u);
        }
        MessageInfo big = message("many", null, many.toArray(new Long[0]));
        // No receivers and toAll=true also takes the hand-off path.
        MessageInfo toAll = message("to all", null);
        toAll.setToAll(true);
        service.saveMessage(big);
        service.saveMessage(toAll);
        List<Object> handed = new ArrayList<>();
        for (MessageBussinessInfo info : MessageBussinessPublishUtil.PUBLISHED) {
            // The comparison is by identity, picking out exactly the two objects handed to
            // saveMessage.
            if (info.getData() == big || info.getData() == toAll) {
                assertEquals("asyncsavemessage", info.getType());
                handed.add(info.getData());
            }
        }
        // The two messages must be handed on in the same order they were saved.
        assertEquals(List.of(big, toAll), handed);
        // A handed-on message is not yet listed for its receivers.
        assertTrue(service.getMessageByFilter("4000100", null, null, null, false, 10).isEmpty());
    }

    @Test
    void aFailedStoreAnswersZeroAndAFailedSaveIsThrown() {
        // With the fail-store table renamed, storing the channel copy fails. The send then answers
        // 0 and publishes nothing. The rename is undone in finally so later tests keep the table.
        DB.execute(DBRoute.workflow, "alter table t_wf_msg_failmessage rename to t_wf_msg_failmessage_off");
        MessageInfo lost = message("lost", "mc", 4000012L);
        try {
            assertEquals(0L, service.sendMessage(lost));
        } finally {
            DB.execute(DBRoute.workflow, "alter table t_wf_msg_failmessage_off rename to t_wf_msg_failmessage");
        }
        assertTrue(copies(lost.getId()).isEmpty());
        // With the receiver table missing, saveMessage throws instead of answering a value, and
        // nothing is listed afterwards.
        DB.execute(DBRoute.workflow, "alter table t_wf_msgreceiver rename to t_wf_msgreceiver_off");
        try {
            assertThrows(WFMessageServiceException.class, () -> service.saveMessage(message("unsaved", null, 4000012L)));
        } finally {
            DB.execute(DBRoute.workflow, "alter table t_wf_msgreceiver_off rename to t_wf_msgreceiver");
        }
        assertTrue(service.getMessageByFilter("4000012", null, null, null, false, 10).isEmpty());
    }

    @Test
    void resendCountsEachStoredChannelMessageOnceMore() {
        long id = service.sendMessage(message("resend", "mc,sms", 4000011L));
        MessageInfo sms = copies(id).get("sms");
        // Resending by ids covers both stored channel messages. Resending by MessageInfo covers
        // sms a second time, so mc ends at retry 1 and sms at retry 2.
        service.resendMessageByIds(List.of(id, sms.getChannelMsgId()));
        service.resendMessageByMsgInfos(List.of(sms));
        assertEquals("mc 1", failRow(id));
        assertEquals("sms 2", failRow(sms.getChannelMsgId()));
    }
}

/*
 * Drives MessageCommonServiceImpl.handleFailMessages, the timer job that resends failed messages
 * and tallies SMS deliveries, against real workflow tables and a local HTTP server. The server
 * starts once on a free port. On /pull it records the query and the client-id header and replies
 * errcode 0 only when the query ends in 1; on /bad it replies with text that is not JSON. The
 * msg.pullSmsUrl property points the job at the server. Each test inserts rows with ids in a
 * reserved range, runs the job and reads rows back through one(). clean() deletes the SMS rows
 * after each test so that counts start fresh.
 */
package kd.bos.workflow.message.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.*;

import org.junit.jupiter.api.*;

import com.sun.net.httpserver.HttpServer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.workflow.engine.msg.handler.EmailServiceHandler;

class MessageCommonServiceImplTest {
    /**
     * Milliseconds in one day, used to place creation dates inside or outside the job's look-back
     * windows.
     */
    static final long DAY = 86400000L;
    static HttpServer server;
    /**
     * Every pull request the server sees, as query|clientId; it is guarded by its own lock because
     * the handler runs on a server thread.
     */
    static final List<String> PULLED = new ArrayList<>();

    static void sql(String sql, Object... p) {
        DB.execute(DBRoute.workflow, sql, p);
    }

    static String one(String sql, Object... p) {
        try (DataSet ds = DB.queryDataSet("t", DBRoute.workflow, sql, p)) {
            StringJoiner j = new StringJoiner(" ");
            // Column values are joined with ':' in select order and rows with a space, so
            // selecting fid and fretry gives text such as 10000011:1.
            for (Row r : ds) j.add(String.join(":", r.getValues().values().stream().map(String::valueOf).toList()));
            return j.toString();
        }
    }

    static Timestamp ago(long ms) {
        return new Timestamp(System.currentTimeMillis() - ms);
    }

    /**
     * Inserts an SMS record whose provider id is fid + 100, which is what the pull carries: fid
     * 10000021 is pulled as smsid=10000121.
     */
    static void sms(long id, int state, int retry, Timestamp created) {
        sql("insert into t_wf_smsinfo (fid, fsmsid, fstate, fretrynumber, fcreatedate) values (?,?,?,?,?)", id, id + 100, state, retry, created);
    }

    @BeforeAll
    static void start() throws Exception {
        // The pull server: smsids ending in 1 succeeded, all others failed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pull", x -> {
            String q = x.getRequestURI().getQuery();
            synchronized (PULLED) { PULLED.add(q + "|" + x.getRequestHeaders().getFirst("X-Api-ClientID")); }
            // errcode 0 only for queries ending in 1, so smsid=10000121 succeeds and
            // smsid=10000122 fails.
            byte[] body = ("{\"errcode\":" + (q.endsWith("1") ? 0 : 1) + "}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.createContext("/bad", x -> { x.sendResponseHeaders(200, 4); x.getResponseBody().write("oops".getBytes()); x.close(); });
        server.start();
        System.setProperty("msg.pullSmsUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/pull");
        // The sms channel row supplies the client id 'cid' that each pull must send as
        // X-Api-ClientID; it is inserted only if no such row exists yet.
        if (one("select count(1) a from t_msg_channel where fnumber = 'sms'").equals("0"))
            sql("insert into t_msg_channel (fid, fnumber, fenable, fclientid, fclientsecret) values (?, 'sms', '1', 'cid', 'sec')", 10000001L);
        // Drops the cached channel so the job reads the row ensured above rather than an earlier
        // cached copy.
        MsgServiceCache.removeCacheData(MsgServiceCache.CHANNEL, "sms");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        System.clearProperty("msg.pullSmsUrl");
    }

    @Test
    void timerResendsFailMessagesAndTalliesSmsSuccesses() {
        // Only fail and dealfail rows under three retries and inside the recent window are resent.
        // 11 and 12 qualify; 13 has reached 3 retries, 14 is ten days old, and 15 and 16 are in
        // other states.
        Object[][] fails = {{10000011L, "fail", 0, ago(0)}, {10000012L, "dealfail", 2, ago(DAY)}, {10000013L, "fail", 3, ago(0)},
            {10000014L, "fail", 0, ago(10 * DAY)}, {10000015L, "success", 0, ago(0)}, {10000016L, "waitsend", 0, ago(0)}};
        for (Object[] f : fails)
            sql("insert into t_wf_msg_failmessage (fid, fstate, fretry, fcreatedate, fmodifydate) values (?,?,?,?,?)", f[0], f[1], f[2], f[3], f[3]);
        sms(10000021L, 0, 0, ago(3600000L));      // pulled, succeeded
        sms(10000022L, 2, 1, ago(3600000L));      // pulled, failed again
        sms(10000023L, 2, 3, ago(3600000L));      // retried enough
        sms(10000024L, 0, 0, ago(10 * DAY));      // out of the window
        sms(10000025L, 1, 0, ago(3600000L));      // already counted
        sql("insert into t_wf_smsusingquantity (fid, fsmsnumber, fpermitenddate) values (?, '120', ?)", 10000031L, ago(-3650 * DAY));
        // Counter read before the run, so the later check proves the job started at least one
        // overflow consumer.
        int wakes = EmailServiceHandler.OVERFLOW_CONSUMER_STARTS.get();

        new MessageCommonServiceImpl().handleFailMessages();

        assertTrue(FailMessageUtil.RESENT_IDS.containsAll(List.of(10000011L, 10000012L)));
        assertFalse(FailMessageUtil.RESENT_IDS.stream().anyMatch(id -> id >= 10000013L && id <= 10000016L));
        // A resend raises fretry by one, 0 to 1 and 2 to 3, while skipped rows keep theirs.
        assertEquals("10000011:1 10000012:3 10000013:3 10000014:0 10000015:0 10000016:0",
            one("select fid a, fretry b from t_wf_msg_failmessage where fid between ? and ? order by fid", 10000011L, 10000016L));
        assertTrue(EmailServiceHandler.OVERFLOW_CONSUMER_STARTS.get() > wakes);
        assertTrue(PULLED.containsAll(List.of("smsid=10000121|cid", "smsid=10000122|cid")));
        assertFalse(PULLED.stream().anyMatch(p -> p.matches("smsid=1000012[345].*")));
        // State 1 marks a counted success and state 2 a failure with fretrynumber raised. 21 goes
        // from 0:0 to 1:0 and 22 from 2:1 to 2:2; 23 to 25 are untouched.
        assertEquals("1:0 2:2 2:3 0:0 1:0",
            one("select fstate a, fretrynumber b from t_wf_smsinfo where fid between ? and ? order by fid", 10000021L, 10000025L));
        // The open period row held '120' and gains exactly one for the single new success, giving
        // '121'; its end date lies about ten years ahead.
        assertEquals("121", one("select fsmsnumber a from t_wf_smsusingquantity where fid = ?", 10000031L));
    }

    @Test
    void noLicenceEndDateCreatesNoPeriodRow() {
        // Its smsid 10000141 ends in 1, so the pull reports success.
        sms(10000041L, 0, 0, ago(3600000L));
        String count = "select count(1) a from t_wf_smsusingquantity", pulled = "select fstate a from t_wf_smsinfo where fid = ?";
        String before = one(count);
        // No period row yet and no licence end date: none is created and the success stays unmarked.
        new MessageCommonServiceImpl().handleFailMessages();
        assertEquals(before, one(count));
        assertEquals("0", one(pulled, 10000041L));
        // The latest period has ended and the licence gives no new end date: no new period row.
        sql("insert into t_wf_smsusingquantity (fid, fsmsnumber, fpermitenddate) values (?, '7', ?)", 10000032L, ago(DAY));
        new MessageCommonServiceImpl().handleFailMessages();
        // One more row than before, which is the row the test inserted itself, so the job added
        // none.
        assertEquals(String.valueOf(Long.parseLong(before) + 1), one(count));
        // The ended period still takes the success, 7 becoming 8, and only then is the SMS marked
        // 1.
        assertEquals("8", one("select fsmsnumber a from t_wf_smsusingquantity where fid = ?", 10000032L));
        assertEquals("1", one(pulled, 10000041L));
    }

    @Test
    void failedPullsAreMarkedAloneAndABrokenAnswerCountsNothing() {
        // Its smsid 10000152 ends in 2, so the pull reports a failure.
        sms(10000052L, 0, 0, ago(3600000L));
        String count = "select count(1) a from t_wf_smsusingquantity", row = "select fstate a, fretrynumber b from t_wf_smsinfo where fid = ?";
        String before = one(count);
        new MessageCommonServiceImpl().handleFailMessages();
        // The failure is marked state 2 with one retry, and the period rows are left as they were.
        assertEquals("2:1", one(row, 10000052L));
        assertEquals(before, one(count));
        // A pull answer that is no JSON stops the tally, but the resend has run.
        sql("insert into t_wf_msg_failmessage (fid, fstate, fretry, fcreatedate) values (?, 'fail', 0, ?)", 10000017L, ago(0));
        String url = System.getProperty("msg.pullSmsUrl");
        // Points the job at /bad for one run; the URL is restored in finally so the other tests
        // keep the working pull endpoint.
        System.setProperty("msg.pullSmsUrl", url.replace("/pull", "/bad"));
        try {
            new MessageCommonServiceImpl().handleFailMessages();
        } finally {
            System.setProperty("msg.pullSmsUrl", url);
        }
        assertEquals("1", one("select fretry a from t_wf_msg_failmessage where fid = ?", 10000017L));
        // The SMS row keeps 2:1, so nothing from the broken answer was written back.
        assertEquals("2:1", one(row, 10000052L));
    }

    @AfterEach
    void clean() {
        // Removes SMS and period rows in the reserved id range after each test; fail-message rows
        // and the channel row stay in place.
        sql("delete from t_wf_smsusingquantity where fid between ? and ?", 10000001L, 10000999L);
        sql("delete from t_wf_smsinfo where fid between ? and ?", 10000001L, 10000999L);
    }
}

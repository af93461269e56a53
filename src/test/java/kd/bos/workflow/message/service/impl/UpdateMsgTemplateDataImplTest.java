/*
 * Checks that UpdateMsgTemplateDataImpl, run through beforeExecuteSql, removes the bold assignee
 * greeting from email templates in t_msg_template and from their locale rows, and evicts the cache
 * keys of the templates it changed. tpl() seeds a template with a channel, a scene and optional
 * locale rows. text() reads the stored texts back, joined with "|". The expectations cover both
 * spellings of the span, an untouched sms template, and a template whose main text has no
 * greeting.
 */
package kd.bos.workflow.message.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class UpdateMsgTemplateDataImplTest {
    /**
     * B is the compact span. S is a variant with spaces around "=", around the placeholder and
     * inside the closing tag. Both are expected to be recognised.
     */
    static final String B = "<span style=font-weight: bold;>{model.assignee}</span>", S = "<span style = font-weight: bold;> {model.assignee} </ span> ";

    /**
     * locales alternates locale and text. Each locale row's fpkid is the id followed by the
     * locale.
     */
    static void tpl(long id, String channel, String scene, String text, String... locales) {
        DB.execute(DBRoute.workflow, "insert into t_msg_template (fid, fmsgentity, fmsgchannel, fmsgscene, fmsgtemplate) values (?, 'wf_task', ?, ?, ?)",
            new Object[]{id, channel, scene, text});
        for (int i = 0; i < locales.length; i += 2)
            DB.execute(DBRoute.workflow, "insert into t_msg_template_l (fpkid, fid, flocaleid, fmsgtemplate) values (?, ?, ?, ?)",
                new Object[]{id + locales[i], id, locales[i], locales[i + 1]});
    }

    static String text(String sql, Object... p) {
        StringJoiner j = new StringJoiner("|");
        try (DataSet ds = DB.queryDataSet("t", DBRoute.workflow, sql, p)) {
            for (Row r : ds) j.add(r.getString("fmsgtemplate"));
        }
        return j.toString();
    }

    @Test
    void removesAssigneeGreetingsAndTheirCacheKeys() {
        // The account id h10 forms the start of every cache key, in the shape
        // h10_task_email_<scene>_wf_task.
        RequestContext c = new RequestContext(); c.setUserId("10000301"); c.setAccountId("h10"); RequestContext.set(c);
        tpl(10000301L, "email", "h10a", "Dear " + B + "，please handle", "en_US", S + ", please handle", "zh_CN", "x" + B + ",y", "zh_TW", "plain");
        tpl(10000302L, "email", "h10b", "Hello " + S + "there", "en_US", "Hello " + S + "there");
        tpl(10000303L, "email", "h10c", "no greeting", "zh_CN", "a" + B + "，b");
        tpl(10000304L, "sms", "h10d", "a" + B + "，b");
        Map<String, Object> cache = DistributeSessionlessCache.STORE.computeIfAbsent("", k -> new HashMap<>());
        for (String s : List.of("a", "b", "c")) cache.put("h10_task_email_h10" + s + "_wf_task", "old");

        UpdateMsgTemplateDataImpl upgrade = new UpdateMsgTemplateDataImpl();
        assertNull(upgrade.beforeExecuteSql(null, null, null, null));

        String main = "select fmsgtemplate from t_msg_template where fid between ? and ? order by fid";
        // The span and the full-width comma after it are removed, so "Dear …，please handle"
        // becomes "Dear please handle". Template 10000304 goes to sms and keeps its span.
        assertEquals("Dear please handle|Hello there|no greeting|a" + B + "，b", text(main, 10000301L, 10000304L));
        // Ordered by locale: in en_US the span is replaced by "Hello", in zh_CN "x…,y" loses the
        // span and comma and becomes "xy", and zh_TW is left alone.
        assertEquals("Hello, please handle|xy|plain",
            text("select fmsgtemplate from t_msg_template_l where fid = ? order by flocaleid", 10000301L));
        assertEquals("Hello there", text("select fmsgtemplate from t_msg_template_l where fid = ?", 10000302L));
        // The main text of 10000303 has no greeting, so its zh_CN row keeps the span.
        assertEquals("a" + B + "，b", text("select fmsgtemplate from t_msg_template_l where fid = ?", 10000303L));
        assertFalse(cache.containsKey("h10_task_email_h10a_wf_task") || cache.containsKey("h10_task_email_h10b_wf_task"));
        // Only the unchanged template's cache key survives.
        assertTrue(cache.containsKey("h10_task_email_h10c_wf_task"));
        assertNull(upgrade.afterExecuteSql(null, null, null, null));
    }
}

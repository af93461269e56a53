/*
 * Exercises MessageContentPlugin against platform test doubles. Each test saves messages for USER
 * through MessageCenterServiceImpl, then opens the content form with open(). That call builds a
 * center, list and content view chain and runs registerListener and then afterCreateNewData. The
 * tests then inspect the Html control, the contenturl button's visibility, page cache entries,
 * notices and the forms shown on center. setUp installs the request user, the link white list
 * property and the form and entity metadata the plugin consults; tearDown clears only the white
 * list property. show() calls showContent directly and hands back the last form center showed.
 */
package kd.bos.workflow.message.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

class MessageContentPluginTest {
    /**
     * Request user and the only recipient of every saved message.
     */
    static final long USER = 11000001L;
    /**
     * Notice text expected whenever a message or its link target cannot be found.
     */
    static final String GONE = "您要读取的数据在系统中不存在，可能已经被删除。";
    FormView center, list, view;
    MessageContentPlugin plugin;
    /**
     * Advanced by every show() call, so each showContent call works on a message id of its own.
     */
    long pageMsgId = 11000100L;

    @BeforeEach
    void setUp() {
        RequestContext ctx = new RequestContext();
        ctx.setUserId(String.valueOf(USER));
        RequestContext.set(ctx);
        // Links inside message HTML keep their href only when they start with an entry of this
        // comma-separated list. htmlWhiteList changes it, and tearDown clears it.
        System.setProperty("msg.linkWhiteList", "http://localhost:8080/app");
        // Only t11_bill and t11_base get an entity type, bound to app t11app. The bill, base data,
        // list and rights cases rely on that type, while the other form ids get form config alone.
        for (String f : new String[] {"t11_form", "wf_approvalbill", "botp_convertop", "bos_list"}) {
            FormMetadataCache.registerFormConfig(f, new FormConfig(null));
        }
        FormMetadataCache.registerFormConfig("t11_bill", new FormConfig("t11_bill"));
        FormMetadataCache.registerFormConfig("t11_base", new FormConfig("t11_base"));
        EntityMetadataCache.register(new BillEntityType("t11_bill", "t11app"));
        EntityMetadataCache.register(new BasedataEntityType("t11_base", "t11app"));
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("msg.linkWhiteList");
    }

    /**
     * Saves a message addressed to USER only and returns the id the service assigned. The activity
     * case uses params to pass a systemNotice url.
     */
    static long save(String type, String content, String url, Map<String, Object> params) {
        MessageInfo m = new MessageInfo();
        m.setType(type);
        m.setTitle("t");
        m.setContent(content);
        m.setContentUrl(url);
        if (params != null) {
            m.setParams(params);
        }
        m.setUserIds(new ArrayList<>(List.of(USER)));
        new MessageCenterServiceImpl().saveMessage(m);
        return m.getId();
    }

    // The content form, opened from the message list inside the message centre.
    void open(long id) {
        FormShowParameter p = new FormShowParameter();
        p.setCustomParam("pkId", String.valueOf(id));
        center = new FormView(new FormShowParameter());
        list = new FormView(new FormShowParameter());
        // Two levels of parents matter here. Forms opened from the content view are expected on
        // center, the grandparent; showContentKinds removes the list's parent to check the
        // fallback.
        list.setParentView(center);
        view = new FormView(p);
        view.setParentView(list);
        view.addControl(new Html("content"));
        view.addControl(new Button("contenturl"));
        plugin = new MessageContentPlugin();
        plugin.setView(view);
        // The listener must be registered before afterCreateNewData. click() depends on the
        // listener added to the contenturl button, and afterCreateNewData fills the content
        // control and the page cache.
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
    }

    /**
     * Each call saves a fresh plain message and opens a new view, so results never mix between
     * calls.
     */
    String html(String content) {
        open(save("message", content, null, null));
        return ((Html) view.getControl("content")).getContent();
    }

    String cache(String key) {
        return plugin.getPageCache().get(key);
    }

    void click() {
        Button b = view.getControl("contenturl");
        b.getClickListeners().forEach(l -> l.click(new EventObject(b)));
    }

    // showContent as the message list calls it (type 2); each call for a message of its own.
    FormShowParameter show(String url) {
        plugin.showContent(list, pageMsgId++, url, 2);
        // Takes the newest shown form. A call that shows nothing would return an older one, which
        // is why the no-form case compares sizes instead.
        List<FormShowParameter> shown = center.getShownForms();
        return shown.get(shown.size() - 1);
    }

    @Test
    void openMessage() {
        // A newline becomes <br/>, and the link button stays hidden because the message has no
        // url.
        assertEquals("line1<br/>line2", html("line1\nline2"));
        assertFalse(view.getVisible("contenturl"));
        assertTrue(view.getNotices().isEmpty());
    }

    @Test
    void openRules() {
        // An id with no stored message yields the GONE notice.
        open(11000999L);
        assertEquals(GONE, view.getNotices().get(0).text());
        long other = save("message", "x", null, null);
        // A message addressed to someone else opens with empty content and no notice.
        RequestContext.get().setUserId("11000002");
        open(other);
        assertNull(((Html) view.getControl("content")).getContent());
        assertTrue(view.getNotices().isEmpty());
        RequestContext.get().setUserId(String.valueOf(USER));
        long id = save("message", "<p>sum</p>", null, null);
        // After the localized fcontent column is cleared, the form still shows the saved text, but
        // without its <p> tag.
        DB.execute(DBRoute.workflow, "update t_wf_message_l set fcontent = null where fid = ?", new Object[] {id});
        open(id);
        assertEquals("sum", ((Html) view.getControl("content")).getContent());
        // Content is cut to 512 * 1024 = 524288 characters, so the 600000-character input loses
        // 75712.
        assertEquals(512 * 1024, html("y".repeat(600000)).length());
        // For an activity message, the systemNotice url is appended as a details link. It keeps
        // its href because it starts with the white list entry.
        open(save("activity", "act", null, Map.of("systemNotice", Map.of("url", "http://localhost:8080/app/n"))));
        assertEquals("act<a href='http://localhost:8080/app/n' target='_blank'>查看详情</a>",
                ((Html) view.getControl("content")).getContent());
    }

    @Test
    void htmlWhiteList() {
        // style, class and target attributes survive, with quotes rewritten as double quotes. A
        // link outside the white list loses only its href, while one inside keeps it.
        assertEquals("<b style=\"c\" class=\"k\">B</b><br/><a target=\"_blank\">e</a> <a href=\"http://localhost:8080/app/y\">ok</a>",
                html("<b style='c' class='k'>B</b>\n<a href=\"http://evil/x\" target='_blank'>e</a> <a href='http://localhost:8080/app/y'>ok</a>"));
        // spaced or entity-encoded hrefs are removed too
        assertEquals("<a>s</a><a>j</a>", html("<a href = 'http://evil/x'>s</a><a href='java&#115;cript:alert(1)'>j</a>"));
        // an empty entry of the link white list lets no link through
        System.setProperty("msg.linkWhiteList", ",http://localhost:8080/app");
        assertEquals("<a>e</a>", html("<a href='http://evil/x'>e</a>"));
        // With an empty property, no href survives, not even the url allowed a moment ago.
        System.setProperty("msg.linkWhiteList", "");
        assertEquals("<a>e</a>", html("<a href='http://localhost:8080/app/y'>e</a>"));
        // A tag carrying an event handler is dropped but keeps its text. In this result the
        // newline turns into a space rather than <br/>.
        assertEquals("B z", html("<b onclick='x'>B</b>\nz"));
        // A script element goes away together with its text.
        assertEquals("B", html("<script>s</script><b>B</b>"));
        assertEquals("I", html("<i data-x='1'>I</i>"));
        // Table markup is kept, and its newline stays as a raw newline.
        assertEquals("<table><tr><td>1</td></tr></table>\nz", html("<table><tr><td>1</td></tr></table>\nz"));
    }

    @Test
    void linkButton() {
        // The dead letter job row makes pkId 11000777 resolvable, so the relative link is cached
        // with apptype and msgId appended. For 11000778 there is no row, so the button is hidden
        // and nothing is cached.
        DB.execute(DBRoute.workflow, "insert into t_wf_deadletterjob (fid) values (?)", new Object[] {11000777L});
        long id = save("message", "d", "/f?formId=wf_deadletterjob&pkId=11000777", null);
        open(id);
        assertTrue(view.getVisible("contenturl"));
        assertEquals("/f?formId=wf_deadletterjob&pkId=11000777&apptype=mcenter&msgId=" + id, cache("contenturl"));
        open(save("message", "d", "/f?formId=wf_deadletterjob&pkId=11000778", null));
        assertFalse(view.getVisible("contenturl"));
        assertNull(cache("contenturl"));
        // An absolute url shows the button but is cached under url rather than contenturl.
        open(save("message", "d", "http://x/y?a=1", null));
        assertTrue(view.getVisible("contenturl"));
        assertNull(cache("contenturl"));
        assertEquals("http://x/y?a=1", cache("url"));
    }

    @Test
    void followLink() {
        open(save("message", "u", "http://x/y?a=1", null));
        click();
        // Absolute urls are opened directly rather than shown as a form.
        assertEquals(List.of("http://x/y?a=1"), view.getOpenedUrls());
        long id = save("message", "c", "/form?formId=t11_bill&pkId=42", null);
        open(id);
        click();
        // A relative form link opens as a bill on center, in a new tab of _submaintab_. It skips
        // the license check, grants rights and carries msgId.
        BillShowParameter p = (BillShowParameter) center.getShownForms().get(0);
        assertEquals("t11_bill", p.getFormId());
        assertEquals("42", p.getPkId());
        assertEquals(Boolean.TRUE, p.getCustomParam("isIgnoreLicense"));
        assertEquals(String.valueOf(id), p.getCustomParam("msgId"));
        assertEquals(ShowType.NewTabPage, p.getOpenStyle().getShowType());
        assertEquals("_submaintab_", p.getOpenStyle().getTargetKey());
        assertTrue(p.isHasRight());
        // The shown page id is cached on center under message id + user id + center page id. That
        // lets the second click activate the existing page instead of showing a new one.
        assertEquals(p.getPageId(), center.getService(IPageCache.class).get(id + String.valueOf(USER) + center.getPageId()));
        assertEquals(List.of(center), view.getSentActions());
        click();
        assertEquals(1, center.getShownForms().size());
        assertEquals(1, ((FormView) FormView.PAGES.get(p.getPageId())).getActivations());
        // Once the message row is deleted, a click yields GONE and shows nothing further.
        DB.execute(DBRoute.workflow, "delete from t_wf_message where fid = ?", new Object[] {id});
        click();
        assertEquals(GONE, view.getNotices().get(0).text());
        assertEquals(1, center.getShownForms().size());
    }

    @Test
    void showContentKinds() {
        open(save("message", "k", null, null));
        // With operationStatus=addnew the pkId is not passed on, and openStyle=modal maps to a
        // modal show type.
        BaseShowParameter base = (BaseShowParameter) show("formId=t11_base&pkId=1&operationStatus=addnew&openStyle=modal");
        assertEquals(ShowType.Modal, base.getOpenStyle().getShowType());
        assertEquals(BillOperationStatus.ADDNEW, base.getBillStatus());
        assertNull(base.getPkId());
        assertEquals(BillOperationStatus.AUDIT, ((BillShowParameter) show("formId=t11_bill&operationStatus=audit")).getBillStatus());
        // type=list shows the bos_list form with the bill as billFormId and the caption passed
        // through; an explicit billFormId gives the same result.
        ListShowParameter l = (ListShowParameter) show("formId=t11_bill&type=list&caption=Cap");
        assertEquals(List.of("bos_list", "t11_bill", "Cap"), List.of(l.getFormId(), l.getBillFormId(), l.getCaption()));
        l = (ListShowParameter) show("formId=bos_list&billFormId=t11_bill&type=list");
        assertEquals(List.of("bos_list", "t11_bill"), List.of(l.getFormId(), l.getBillFormId()));
        assertEquals("t11_form", ((ReportShowParameter) show("formId=t11_form&type=report")).getFormId());
        // A plain form stays a FormShowParameter, with status EDIT.
        FormShowParameter f = show("formId=t11_form&operationStatus=edit");
        assertEquals(List.of(FormShowParameter.class, OperationStatus.EDIT), List.of(f.getClass(), f.getStatus()));
        // An archive route recorded for this business key is passed as archiveRouteKey next to
        // routeKey wfs. Without a record, archiveRouteKey is absent.
        ArchiveService.ARCHIVE_ROUTES.put("wf_hiprocinst|businessKey|11000779", "arch11");
        f = show("formId=wf_approvalbill&pkId=11000779");
        assertEquals(List.of("wfs", "arch11"), List.of((Object) f.getCustomParam("routeKey"), f.getCustomParam("archiveRouteKey")));
        assertNull(show("formId=wf_approvalbill&pkId=11000780").getCustomParam("archiveRouteKey"));
        // botp_convertop is redirected to wf_approvalpage_bac in view-only mode.
        f = show("formId=botp_convertop&pkId=78");
        assertEquals(List.of("wf_approvalpage_bac", true), List.of(f.getFormId(), (Object) f.getCustomParam("onlyView")));
        int shown = center.getShownForms().size();
        // A url without formId shows no form and leaves GONE on the list view.
        plugin.showContent(list, pageMsgId++, "a=1", 2);
        assertEquals(GONE, list.getNotices().get(0).text());
        assertEquals(shown, center.getShownForms().size());
        // Without a parent, the list view itself shows the form, opened non-modally.
        list.setParentView(null);
        plugin.showContent(list, pageMsgId++, "formId=t11_form", 2);
        assertEquals(ShowType.NonModal, list.getShownForms().get(0).getOpenStyle().getShowType());
    }

    @Test
    void rightsAndTileMenu() {
        open(save("message", "r", null, null));
        // With right checking on, bill and base data forms carry app id t11app, and the bill loses
        // its preset right. Tile menu mode turns modal into MainNewTabPage. The report and plain
        // forms also lose the right, while botp_convertop keeps it.
        System.setProperty("msg.needCheckRightAppId", "true");
        System.setProperty("wf.isTileMenuModel", "true");
        try {
            FormShowParameter bill = show("formId=t11_bill&pkId=1&openStyle=modal");
            assertEquals(List.of("t11app", false), List.of((Object) bill.getCustomParam("checkRightAppId"), bill.isHasRight()));
            assertEquals(ShowType.MainNewTabPage, bill.getOpenStyle().getShowType());
            assertEquals("t11app", show("formId=t11_base&type=list").getCustomParam("checkRightAppId"));
            assertFalse(show("formId=t11_form&type=report").isHasRight());
            assertFalse(show("formId=t11_form").isHasRight());
            assertTrue(show("formId=botp_convertop&pkId=78").isHasRight());
        } finally {
            System.clearProperty("msg.needCheckRightAppId");
            System.clearProperty("wf.isTileMenuModel");
        }
    }

    @Test
    void close() {
        open(save("message", "c", "/form?formId=t11_bill&pkId=42", null));
        assertNotNull(cache("contenturl"));
        // beforeClosed removes the cached contenturl entry.
        plugin.beforeClosed(new BeforeClosedEvent(view));
        assertNull(cache("contenturl"));
    }
}

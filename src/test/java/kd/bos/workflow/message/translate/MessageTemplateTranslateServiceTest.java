/*
 * Checks the extract, apply and build cycle of MessageTemplateTranslateService over message
 * templates. A is plain text, B and C are JSON, and D and E are French locale rows only. extract()
 * turns stored texts into words, rewriting placeholders to %n$s and splitting HTML email content
 * into pieces. apply() writes translated words back with the original placeholders restored.
 * build() emits SQL, or XML for long text, to seed the locale rows. Seeding happens once in
 * data(), and all ids share a prefix so extract() keeps only this test's files.
 */
package kd.bos.workflow.message.translate;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.i18n.api.model.dto.apply.*;
import kd.bos.i18n.api.model.dto.build.*;
import kd.bos.i18n.api.model.dto.extract.*;

class MessageTemplateTranslateServiceTest {
    /**
     * All five ids start with 91300000000000001, the prefix extract() filters on.
     * 9130000000000009999 does not, and it serves as the unknown file code.
     */
    static final long A = 9130000000000000101L, B = A + 1, C = A + 2, D = A + 3, E = A + 4;
    /**
     * ZA mixes the {0}, {$1} and loop:{bill} placeholder forms. ZB is a JSON template whose
     * emailContent is HTML. ZC is JSON with plain-text emailContent.
     */
    static final String ZA = "您有{0}条待办：loop:{bill}，请处理{$1}。", ZB = "{'title':'审批：{0}','content':'单据{0}由{1}提交','emailTitle':'邮件：{$0}',"
        + "'emailContent':\"<p style='color:red'>您好 <b>{1}</b>，</p><p><a href='http://host/view?billid={2}'>请处理。</a></p>\"}", ZC = "{'title':'标题','emailContent':'纯文本{0}'}";
    /**
     * These are Chinese-to-English replacement pairs applied in order. The longer "，请处理" comes
     * before "，" and "请处理", so in ZA it becomes ", handle " and is not split up.
     */
    static final String[] EN = {"，请处理", ", handle ", "您有", "You have ", "条待办：", " todos: ", "审批：", "Approve: ", "单据", "Bill ", "由", " by ",
        "提交", "", "邮件：", "Mail: ", "您好 ", "Hello ", "，", ",", "请处理", "Please handle", "。", ".", "纯文本", "Plain ", "标题", "Title"};
    final MessageTemplateTranslateService service = new MessageTemplateTranslateService();

    static void row(String pk, long id, String lang, String text) {
        DB.execute(DBRoute.workflow, "insert into t_msg_template_l (fpkid, fid, flocaleid, fmsgtemplate) values (?, ?, ?, ?)", new Object[]{pk, id, lang, text});
    }

    /**
     * The Chinese text goes into both main columns and into a zh_CN locale row whose fpkid is the
     * template number.
     */
    static void tpl(long id, String no, String zh) {
        DB.execute(DBRoute.workflow, "insert into t_msg_template (fid, fnumber, fcommonlang, fmsgtemplate) values (?, ?, ?, ?)", new Object[]{id, no, zh, zh});
        row(no, id, "zh_CN", zh);
    }

    @BeforeAll
    static void data() {
        tpl(A, "i13_text", ZA);
        // zh_TW is not among the languages extracted, so this row never appears in the words.
        row("i13_text_tw", A, "zh_TW", "您有{0}條待辦");
        // B and C are stored as fastjson serialises them, with double quotes, not in the
        // single-quoted source form.
        tpl(B, "i13_json", JSON.parseObject(ZB).toJSONString());
        row("i13b_en", B, "en_US", "{\"title\":\"Approve: {0}\"}");
        tpl(C, "i13_mail", JSON.parseObject(ZC).toJSONString());
        // D and E have no main template row, only fr_FR locale rows. D's text is just over 2000
        // characters, and E contains an apostrophe.
        row("i13d_fr", D, "fr_FR", "x".repeat(2000) + "l'{0}");
        row("i13e_fr", E, "fr_FR", "Vue d'ensemble {0}");
    }

    static String text(long id, String lang) {
        // Rows are returned as fpkid=text, joined with "|". The result is empty when the template
        // has no row for the locale.
        try (DataSet ds = DB.queryDataSet("i13", DBRoute.workflow, "select fpkid, fmsgtemplate from t_msg_template_l where fid = ? and flocaleid = ?", new Object[]{id, lang})) {
            StringJoiner j = new StringJoiner("|");
            for (Row r : ds) j.add(r.getString("fpkid") + "=" + r.getString("fmsgtemplate"));
            return j.toString();
        }
    }

    Map<Long, ExtractFileEntity> extract(String diff, Map<String, String> fileVer) {
        ExtractProcessParam p = new ExtractProcessParam();
        p.setLangs(Arrays.asList("zh_CN", "en_US"));
        p.setDiff(diff);
        p.setFileVer(fileVer);
        Map<Long, ExtractFileEntity> mine = new HashMap<>();
        for (ExtractFileResult r : service.extractProcess(p)) {
            if (r.getFileCode().startsWith("91300000000000001")) {
                // Each of this test's files must extract with status 0000. The map is keyed by the
                // numeric file code.
                assertEquals("0000", r.getStatus());
                mine.put(Long.valueOf(r.getFileCode()), r.getExtractFileEntity());
            }
        }
        return mine;
    }

    static Map<String, Map<String, String>> words(ExtractFileEntity file) {
        // Maps each word key to its text per language. toMap would throw if the same key appeared
        // twice.
        return file.getExtractWordEntities().stream().collect(Collectors.toMap(ExtractWordEntity::getWordKey, ExtractWordEntity::getLangText));
    }

    /**
     * keyText alternates word key and text. Giving only a code produces a file with an empty word
     * list.
     */
    static ApplyFileEntity file(Object code, String... keyText) {
        ApplyFileEntity f = new ApplyFileEntity();
        f.setFileCode(String.valueOf(code));
        List<ApplyWordEntity> list = new ArrayList<>();
        for (int i = 0; i < keyText.length; i += 2) {
            ApplyWordEntity w = new ApplyWordEntity();
            w.setWordKey(keyText[i]);
            w.setLangText(keyText[i + 1]);
            list.add(w);
        }
        f.setApplyWordEntities(list);
        return f;
    }

    List<String> apply(String lang, ApplyFileEntity... files) {
        ApplyProcessParam p = new ApplyProcessParam();
        p.setLang(lang);
        // A null files argument is passed through as a null list, so the refusal for missing files
        // can be checked.
        p.setApplyFileEntities(files == null ? null : Arrays.asList(files));
        // Each result is flattened to "status fileCode failMsg" for simple comparison.
        return service.applyProcess(p).stream().map(r -> r.getStatus() + " " + r.getFileCode() + " " + r.getFailMsg()).collect(Collectors.toList());
    }

    List<BuildFileResult> build(String lang, long... ids) {
        BuildProcessParam p = new BuildProcessParam();
        p.setLang(lang);
        List<BuildFileEntity> files = new ArrayList<>();
        for (long id : ids) {
            BuildFileEntity f = new BuildFileEntity();
            f.setFileCode(String.valueOf(id));
            files.add(f);
        }
        p.setBuildFileEntities(files);
        return service.buildProcess(p);
    }

    @Test
    void extractTranslateApplyAndBuildGiveBackThePlaceholders() {
        List<ApplyFileEntity> files = new ArrayList<>();
        // A null diff extracts every template with a main row, which is A, B and C (hence 3 files
        // below). The zh_CN text of each word is machine-translated with the EN pairs.
        extract(null, new HashMap<>()).forEach((id, f) -> {
            List<String> keyText = new ArrayList<>();
            words(f).forEach((key, langText) -> {
                String t = langText.get("zh_CN");
                for (int i = 0; i < EN.length; i += 2) t = t.replace(EN[i], EN[i + 1]);
                keyText.add(key);
                keyText.add(t);
            });
            files.add(file(id, keyText.toArray(new String[0])));
        });
        assertEquals(3, files.size());
        assertEquals(Arrays.asList("0000", "0000", "0000"), apply("en_US", files.toArray(new ApplyFileEntity[0])).stream().map(s -> s.substring(0, 4)).collect(Collectors.toList()));

        String a = text(A, "en_US");
        assertTrue(a.endsWith("=You have {0} todos: loop:{bill}, handle {$1}."), a);
        String b = text(B, "en_US");
        // B's existing en_US row keeps its key i13b_en and is rewritten in place. substring(8)
        // skips "i13b_en=".
        assertTrue(b.startsWith("i13b_en="), b);
        JSONObject jb = JSON.parseObject(b.substring(8));
        assertEquals("Approve: {0}|Bill {0} by {1}|Mail: {$0}", jb.getString("title") + "|" + jb.getString("content") + "|" + jb.getString("emailTitle"));
        // The HTML is reassembled with double-quoted attributes and two spaces between paragraphs,
        // and the placeholders are still inside their tags.
        assertTrue(jb.getString("emailContent").contains("<p style=\"color:red\">Hello <b>{1}</b>,</p>  <p><a href=\"http://host/view?billid={2}\">Please handle.</a></p>"), jb.getString("emailContent"));
        assertEquals(JSON.parseObject("{'title':'Title','emailContent':'Plain {0}'}"), JSON.parseObject(text(C, "en_US").split("=", 2)[1]));

        List<BuildFileResult> built = build("en_US", A, B, C);
        assertEquals(3, built.size());
        BuildFileEntity sql = built.stream().filter(r -> r.getFileCode().equals(String.valueOf(A))).findFirst().get().getBuildFileEntity();
        // The fpkid of A's new en_US row is generated during apply, so it is read back before the
        // built SQL is compared.
        String pk = a.split("=")[0];
        // The SQL deletes the en_US_U row and inserts en_US only when no such row exists. The file
        // is named <id>.en_US.sql and lives under /InitData/workflow.
        assertEquals(A + ".en_US.sql|/InitData/workflow|delete from t_msg_template_l where fid = " + A + " and flocaleid='en_US_U';\n"
            + "IF NOT EXISTS (SELECT 1 FROM T_MSG_TEMPLATE_L WHERE FID = " + A + " AND FLOCALEID = 'en_US') INSERT INTO T_MSG_TEMPLATE_L(FPKID ,FID ,FLOCALEID ,FMSGTEMPLATE) "
            + "VALUES('" + pk + "', " + A + ", 'en_US', 'You have {0} todos: loop:{bill}, handle {$1}.');\n\n",
            sql.getFileName() + "|" + sql.getPackagePath() + "|" + sql.getContent());
    }

    @Test
    void extractUnifiesPlaceholdersSplitsMailHtmlAndHonoursLanguagesAndVersions() {
        Map<Long, ExtractFileEntity> all = extract("N", new HashMap<>());
        Map<String, String> a = words(all.get(A)).get(A + ".msgTemplate");
        // Placeholders are numbered by their order of appearance, whatever form they had.
        assertEquals("您有%1$s条待办：%2$s，请处理%3$s。", a.get("zh_CN"));
        assertFalse(a.containsKey("zh_TW"));

        Map<String, Map<String, String>> b = words(all.get(B));
        // The title's placeholder becomes one of %1$s to %4$s. The same {0} gets the same mark in
        // content and in the existing en_US title.
        String zhTitle = b.get(B + ".msgTemplate.title").get("zh_CN"), mark = zhTitle.substring(3);
        assertTrue(mark.matches("%[1-4]\\$s"), zhTitle);
        assertEquals("Approve: " + mark, b.get(B + ".msgTemplate.title").get("en_US"));
        assertTrue(b.get(B + ".msgTemplate.content").get("zh_CN").startsWith("单据" + mark + "由"));
        Set<String> html = new HashSet<>();
        // emailContent is split into pieces keyed {0} to {3}. Replacing the marks with # shows
        // that one piece is only a placeholder, while the others are text pieces.
        for (int i = 0; i < 4; i++) html.add(b.get(B + ".msgTemplate.emailContent.{" + i + "}").get("zh_CN").replaceAll("%\\d\\$s", "#"));
        assertEquals(Set.of("#", "您好 ", "，", "请处理。"), html);

        Map<String, String> ver = new HashMap<>();
        // A is given its own version in upper case and is skipped, so the versions match
        // regardless of case. B's "0" differs, and C has no entry, so both are extracted.
        ver.put(String.valueOf(A), all.get(A).getFileVersion().toUpperCase());
        ver.put(String.valueOf(B), "0");
        Map<Long, ExtractFileEntity> diff = extract("y", ver);
        assertEquals(Set.of(B, C), diff.keySet());
    }

    @Test
    void applyFillsFromChineseAndRefuses() {
        // Refusals of the whole request carry the code 9999 in place of a file code.
        assertEquals(List.of("9999 9999 getApplyFileEntities is null"), apply("ja_JP", (ApplyFileEntity[]) null));
        assertEquals(List.of("9999 9999 getLang is null"), apply("", file(A, A + ".msgTemplate", "x")));
        assertEquals(List.of("9999 " + A + " applyWordEntities is null"), apply("ja_JP", file(A)));
        List<String> bad = apply("ja_JP", file("i13x", "k", "v"));
        // A non-numeric file code is refused with the exception text, and nothing is written for
        // ja_JP.
        assertTrue(bad.size() == 1 && bad.get(0).startsWith("9999 9999 java.lang.NumberFormatException"), bad.toString());
        assertEquals("", text(A, "ja_JP"));

        // Results follow the input order. A code with no template is refused while the other files
        // still apply.
        assertEquals(List.of("0000 " + A + " null", "0000 " + B + " null", "0000 " + C + " null", "9999 9130000000000009999 fileCode is not exist"),
            apply("ja_JP", file(A, A + ".msgTemplate", ""), file(B, B + ".msgTemplate.emailContent.{0}", "X", B + ".msgTemplate.emailContent.{1}", "Hi "),
                file(C, C + ".msgTemplate.emailContent", "Plain %1$s"), file(9130000000000009999L, "9130000000000009999.msgTemplate", "x")));
        // An empty translation falls back to the Chinese text, placeholders included.
        assertTrue(text(A, "ja_JP").endsWith("=" + ZA));
        JSONObject b = JSON.parseObject(text(B, "ja_JP").split("=", 2)[1]);
        assertEquals("审批：{0}|单据{0}由{1}提交|邮件：{$0}", b.getString("title") + "|" + b.getString("content") + "|" + b.getString("emailTitle"));
        // Piece {0} was the placeholder-only piece inside <b>, so X replaces it. Piece {1}
        // replaces the greeting. Pieces not supplied keep their Chinese text.
        assertTrue(b.getString("emailContent").contains("<p style=\"color:red\">Hi <b>X</b>，</p>  <p><a href=\"http://host/view?billid={2}\">请处理。</a></p>"), b.getString("emailContent"));
        // Fields with no word, such as C's title, are taken from the Chinese template.
        assertEquals(JSON.parseObject("{'title':'标题','emailContent':'Plain {0}'}"), JSON.parseObject(text(C, "ja_JP").split("=", 2)[1]));
    }

    @Test
    void buildShipsLongTextAsXmlAndAnswersNoData() {
        List<BuildFileResult> built = build("fr_FR", D);
        // D's long text produces an XML file as well as the SQL file, and the XML result comes
        // first.
        assertEquals(2, built.size());
        BuildFileEntity xml = built.get(0).getBuildFileEntity(), sql = built.get(1).getBuildFileEntity();
        assertEquals(D + "_xml_0|" + D + "_0.fr_FR.xml|/InitData/xml", built.get(0).getFileCode() + "|" + xml.getFileName() + "|" + xml.getPackagePath());
        // The XML row carries the whole text in CDATA under the locale fr_FR_U, and its column
        // attribute sets FLOCALEID to fr_FR.
        assertTrue(xml.getContent().contains("<Row pk=\"i13d_fr\" id=\"" + D + "\" locale=\"fr_FR_U\"><![CDATA[" + "x".repeat(2000) + "l'{0}]]></Row>"), xml.getContent());
        assertTrue(xml.getContent().contains("column=\"FLOCALEID='fr_FR', FMSGTEMPLATE\""));
        assertTrue(sql.getContent().startsWith("delete from t_msg_template_l where fid = " + D + " and flocaleid='fr_FR_U';\n"));
        // The SQL inserts D's fr_FR_U row with empty text, so the full text appears only in the
        // XML.
        assertTrue(sql.getContent().contains("VALUES('i13d_fr', " + D + ", 'fr_FR_U', '');"), sql.getContent());
        // apostrophes are doubled in the SQL literal, not dropped
        sql = build("fr_FR", E).get(0).getBuildFileEntity();
        // E's text is short, so the only output is SQL, which keeps locale fr_FR.
        assertTrue(sql.getContent().contains("VALUES('i13e_fr', " + E + ", 'fr_FR', 'Vue d''ensemble {0}');"), sql.getContent());

        List<BuildFileResult> none = build("i13");
        // A language with no locale rows yields a single 9999 result with the no-data message.
        assertEquals("9999|9999|msgtemplate no data", none.get(0).getStatus() + "|" + none.get(0).getFileCode() + "|" + none.get(0).getFailMsg());
    }
}

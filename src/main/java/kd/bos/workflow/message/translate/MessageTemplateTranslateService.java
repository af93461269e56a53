/*
 * Moves message-template texts through a translation pipeline in three stages, driven by the
 * TranslateProcessor callbacks: extract, apply and build. Extraction loads msg_template records
 * and turns their placeholders into numbered %n$s tokens. It also splits HTML email bodies into
 * numbered text fragments, and emits one word per key with its text per locale. Applying reverses
 * this: it reassembles the title, content and email fields from translated words, rebuilds HTML
 * bodies from the zh_CN source, restores the original placeholders and inserts or updates
 * t_msg_template_l rows for the target locale. Building reads those rows back as SQL scripts, plus
 * XML files for texts over 2000 characters. Both placeholder and fragment numbering are recomputed
 * from the zh_CN text in each stage, so extraction and apply must walk that text the same way.
 */
package kd.bos.workflow.message.translate;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.i18n.api.TranslateProcessor;
import kd.bos.i18n.api.model.dto.apply.ApplyFileEntity;
import kd.bos.i18n.api.model.dto.apply.ApplyFileResult;
import kd.bos.i18n.api.model.dto.apply.ApplyProcessParam;
import kd.bos.i18n.api.model.dto.apply.ApplyWordEntity;
import kd.bos.i18n.api.model.dto.build.BuildFileEntity;
import kd.bos.i18n.api.model.dto.build.BuildFileResult;
import kd.bos.i18n.api.model.dto.build.BuildProcessParam;
import kd.bos.i18n.api.model.dto.extract.ExtractFileEntity;
import kd.bos.i18n.api.model.dto.extract.ExtractFileResult;
import kd.bos.i18n.api.model.dto.extract.ExtractProcessParam;
import kd.bos.i18n.api.model.dto.extract.ExtractWordEntity;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.sqlscript.PreInsLongTextDataUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.MultiLangLongTextData;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * All fields are static constants, so the three callbacks share no instance state; apply expects
 * word keys shaped by extraction, and build reads the rows apply writes.
 */
public class MessageTemplateTranslateService implements TranslateProcessor {

    /**
     * Used only for debug messages about word keys that came back without a translation.
     */
    private static final Log logger = LogFactory.getLog(MessageTemplateTranslateService.class);
    /**
     * 消息模板实体
     */
    private static final String MSG_TEMPLATE = "msg_template";
    /**
     * 接收用户操作/内容
     */
    private static final String TITLE = "title";
    /**
     * JSON field names inside a template; the word-key tests in packageMsgTemplate use
     * case-sensitive contains, so "emailContent" never matches "content" and "emailTitle" never
     * matches "title".
     */
    private static final String CONTENT = "content";
    /**
     * 接收邮箱操作
     */
    private static final String EMAILTITLE = "emailTitle";
    /**
     * Only this field is split into HTML text fragments during extraction, and only when its value
     * contains a tag.
     */
    private static final String EMAILCONTENT = "emailContent";
    /**
     * 消息模板字段
     */
    private static final String COMMONLANG = "commonlang";
    /**
     * commonlang is read only to hash the file version; msgtemplate is the multilingual field
     * holding the text for each locale.
     */
    private static final String MSGTEMPLATE = "msgtemplate";
    /**
     * Middle segment of every word key, giving "<id>.msgTemplate", optionally followed by
     * ".<field>" and, for HTML email fragments, by ".{n}".
     */
    private static final String MSGTEMPLATEKEY = "msgTemplate";
    private static final String ID = "id";

    /**
     * Digest algorithm for the file-version hash compared in diff mode.
     */
    private static final String MD5 = "MD5";
    /**
     * A "<", at least one non-">" character, then ">"; one match makes the email body HTML, so
     * "a<b>c" counts while "a < b" does not.
     */
    private static final String HTML_TAG_REGEX = "<[^>]+>";
    /**
     * Group 1 captures "{x}", group 2 captures "loop:{x}"; the first alternative needs "{" at the
     * match start, so at the "l" of "loop:{x}" only the second alternative fits and the whole form
     * is taken before the scanner reaches its brace.
     */
    private static final String LOOP_REGEX = "\\{([^}]+)\\}|loop:\\{([^}]+)\\}";

    /**
     * Diff flag value that switches extraction to incremental mode; compared ignoring case.
     */
    private static final String DIFF = "Y";
    /**
     * Status codes for every result; FAIL also serves as the file code of any result built without
     * one.
     */
    private static final String SUCCESS = "0000";
    private static final String FAIL = "9999";

    /**
     * Returns one result per extracted template, or a FAIL result when the table is empty, no
     * template survives the diff filter, or anything throws; a failure mid-loop keeps the results
     * already added and appends the FAIL.
     */
    @Override
    public List<ExtractFileResult> extractProcess(ExtractProcessParam processParam) {
        List<ExtractFileResult> results = new ArrayList<>();
        try {
            // 查询所有消息模板
            DynamicObject[] templateData = BusinessDataServiceHelper
                    .load(MSG_TEMPLATE, "id, commonlang,msgtemplate",
                            null ,"id desc");
            // The load has no filter, so every template is read on each run; diff mode narrows the
            // set afterwards in memory.
            if(templateData == null || templateData.length == 0) {
                results.add(packageExtractFileResult(null,
                        FAIL, "t_msg_template_l no data", null));
                return results;
            }

            // Locales not in this list are ignored even when a template has text for them.
            List<String> langs = processParam.getLangs();
            // 多语增量翻译
            if(DIFF.equalsIgnoreCase(processParam.getDiff())) {
                // fileVer maps a template id to the version hash recorded by an earlier
                // extraction.
                Map<String,String> fileVer = processParam.getFileVer();
                getDiffMultiLanguageWords(results, templateData,  fileVer,langs);
            } else {
                // 多语全量翻译
                getMultiLanguageWords(results, templateData, langs);
            }
        } catch (Exception e) {
            // The full stack trace becomes the failure message, under the FAIL file code.
            results.add(
                    packageExtractFileResult(null,
                            FAIL, WfUtils.getExceptionStacktrace(e), null));
        }
        return results;
    }

    /**
     * 回填
     * @param processParam 回填参数
     * @return 回填结果
     */
    @Override
    public List<ApplyFileResult> applyProcess(ApplyProcessParam processParam){
        List<ApplyFileResult> applyFileResults = new ArrayList<>();
        List<ApplyFileEntity> applyFileEntities = processParam.getApplyFileEntities();
        // Both checks fail the whole call with a single result before any query runs.
        if(WfUtils.isEmptyForCollection(applyFileEntities)) {
            applyFileResults.add(packageApplyFileResult(FAIL,
                     "getApplyFileEntities is null", null));
            return applyFileResults;
        }
        String lang = processParam.getLang();
        if(WfUtils.isEmpty(lang)) {
            applyFileResults.add(packageApplyFileResult(FAIL,
                     "getLang is null", null));
            return applyFileResults;
        }

        // Parsing, querying and both batch writes share this try: a non-numeric fileCode fails the
        // call before anything is written, while a failing batch keeps the SUCCESS results already
        // added and appends one FAIL.
        try {
            List<Long> msgTemplateIds = new ArrayList<>(applyFileEntities.size());
            for (ApplyFileEntity applyFileEntity : applyFileEntities) {
                // fileCode carries the template id, as extraction set it.
                msgTemplateIds.add(Long.parseLong(applyFileEntity.getFileCode()));
            }

            // 查询该语种下所有已存在消息模板数据
            Map<Long, Map<String, String>> msgTemplateData = queryMsgTemplateData(msgTemplateIds, lang);

            // Rows are collected first and written in two batches after the loop, inserts before
            // updates.
            List<Object[]> addList = new ArrayList<>();
            List<Object[]> updateList = new ArrayList<>();
            for (ApplyFileEntity applyFileEntity : applyFileEntities) {
                Long msgTemplateId = Long.parseLong(applyFileEntity.getFileCode());
                Map<String, String> existData = msgTemplateData.get(msgTemplateId);
                // Templates not found, or with neither a zh_CN text nor a text in lang, have no
                // usable entry here and are reported and skipped.
                if(WfUtils.isEmptyForMap(existData)) {
                    applyFileResults
                            .add(packageApplyFileResult(FAIL,
                                    "fileCode is not exist", applyFileEntity.getFileCode()));
                    continue;
                }

                List<ApplyWordEntity> applyWordEntities = applyFileEntity.getApplyWordEntities();
                if(WfUtils.isEmptyForCollection(applyWordEntities)) {
                    applyFileResults
                            .add(packageApplyFileResult(FAIL,
                                    "applyWordEntities is null", applyFileEntity.getFileCode()));
                    continue;
                }
                // 消息模板抽取入参
                // msgTemplate:{"content":"领取报销:费用报销-xxx","title":"领取报销:费用报销-xxx"}
                //</p><p style=\"margin-top: 0.35em; margin-bottom: 0.35em; text-align:justify;\">{$7}。</p>

                // title.{$0}_消息<a href=\"https://www.baidu.com/a=b?c=d&a=f\">测试</a>
                String chineseValue = existData.get(Lang.zh_CN.toString());
                // The assembled text still carries the %n$s tokens from extraction.
                String msgTemplate = packageMsgTemplate(applyFileResults, applyWordEntities, msgTemplateId, chineseValue);
                // 通用动态占位处理
                Map<String, String> placeHolders = getDynamicParams(chineseValue,true);
                // Numbering is recomputed from zh_CN with isApply true, giving literal "%n$s"
                // values; e.g. zh "{$0} due" maps "{$0}" to "%1$s", so a translated "Due %1$s"
                // becomes "Due {$0}".
                msgTemplate = replaceValue(msgTemplate, placeHolders);
                // Also catches the empty string packageMsgTemplate returns when it added a failure
                // before setting any text.
                if(WfUtils.isEmpty(msgTemplate)) {
                    applyFileResults
                            .add(packageApplyFileResult(FAIL,
                                    "msgTemplate is null", applyFileEntity.getFileCode()));
                    continue;
                }
                // existData holds lang only when that locale already has a text, which decides
                // update versus insert; with lang zh_CN an existing Chinese text is updated.
                if(existData.containsKey(lang)) {
                    // 该语种存在数据，更新数据
                    Object[] param = {msgTemplate, msgTemplateId, lang };
                    updateList.add(param);
                } else {
                    // 该语种不存在数据，新增数据
                    String pkId = DBServiceHelper.genStringId();
                    // Order matches the insert columns: pk, template id, locale, text.
                    Object[] param = {pkId, msgTemplateId, lang, msgTemplate };
                    addList.add(param);
                }
                // SUCCESS is recorded here, before the batch write that follows the loop.
                applyFileResults.add(packageApplyFileResult(SUCCESS, null, applyFileEntity.getFileCode()));
            }
            if(WfUtils.isNotEmptyForCollection(addList)) {
                String insertSql_l = "insert into t_msg_template_l(fpkid ,fid ,flocaleid ,fmsgtemplate) " +
                        "values(?,?,?,?); ";
                DB.executeBatch(DBRoute.workflow, insertSql_l, addList);
            }
            if(WfUtils.isNotEmptyForCollection(updateList)) {
                // Parameters are ordered text, template id, locale, matching the placeholders of
                // this statement.
                String updateSql_l = "update t_msg_template_l set fmsgtemplate = ? " +
                        "where fid = ? and flocaleid = ?; ";
                DB.executeBatch(DBRoute.workflow, updateSql_l, updateList);
            }
        } catch (Exception e) {
            applyFileResults.add(packageApplyFileResult(FAIL, WfUtils.getExceptionStacktrace(e), null));
        }
        return applyFileResults;
    }

    /**
     * Emits one SQL file per row of t_msg_template_l in the requested locale, and for texts over
     * 2000 characters an extra XML file holding the text; a single FAIL is added when no row
     * matches or anything throws.
     */
    @Override
    public List<BuildFileResult> buildProcess(BuildProcessParam processParam) {
        List<BuildFileResult> result = new ArrayList<>();
        String lang = processParam.getLang();;
        try {
            List<BuildFileEntity> buildFileEntityList  = processParam.getBuildFileEntities();
            // A null or empty entity list selects every row of the locale; otherwise only the
            // listed template ids.
            DynamicObjectCollection col = queryMsgTemplateL(buildFileEntityList, lang);
            if(WfUtils.isEmptyForCollection(col)) {
                result.add(packageBuildFileResult(FAIL, "msgtemplate no data", null,null));
                return result;
            }
            // Counts rows that produced files and gives each XML file and its file code a distinct
            // suffix; rows skipped for empty text do not advance it.
            int i = 0;
            for (DynamicObject dynamicObject : col) {
                String msgTemplate = dynamicObject.getString("fmsgtemplate");
                if(WfUtils.isEmpty(msgTemplate)) {
                    continue;
                }
                String pkId = dynamicObject.getString("fpkid");
                Long msgTemplateId = dynamicObject.getLong("fid");
                String localeId = dynamicObject.getString("flocaleid");
                // Every value spliced into a SQL literal has its quotes doubled first.
                String sqlLang = escapeSqlLiteral(lang);
                String sqlLocaleId = escapeSqlLiteral(localeId);
                String sqlPkId = escapeSqlLiteral(pkId);

                String insertSql_l = "";
                String updateSql_l = "";
                // Each script starts by deleting the template's "<lang>_U" row, the locale under
                // which long texts get their placeholder row below.
                String deleteSql_l = "delete from t_msg_template_l where fid = "
                        + msgTemplateId + " and flocaleid='"+ sqlLang +"_U';";
                // A 2001-character text goes through the XML path, while a 2000-character one is
                // inlined in the SQL.
                if (msgTemplate.length() > 2000) {
                    // 如果翻译内容大于2000，说明是长文本，需要用xml文件进行导出
                    String updateLang = lang + "_U";
                    // For long texts the SQL only adds, when no row exists for this fid and the
                    // row's locale, a row with the same pk under "<lang>_U" and empty content; the
                    // text itself travels in the XML file.
                    insertSql_l = String.format("IF NOT EXISTS (SELECT 1 FROM T_MSG_TEMPLATE_L WHERE FID = %s AND FLOCALEID = '%s') INSERT INTO T_MSG_TEMPLATE_L(FPKID ,FID ,FLOCALEID ,FMSGTEMPLATE) VALUES('%s', %s, '%s', '%s');",
                            msgTemplateId, sqlLocaleId, sqlPkId, msgTemplateId, escapeSqlLiteral(updateLang), "");

                    // The XML content is read back from this map under fileName, so the util call
                    // below must fill it.
                    Map<String, Object> longTextDataFile = new HashMap<>();
                    MultiLangLongTextData multiLangLongTextData = new MultiLangLongTextData();
                    multiLangLongTextData.setStrTableName("T_MSG_TEMPLATE_L");
                    multiLangLongTextData.setContent(msgTemplate);
                    // With lang en_US this gives "FLOCALEID='en_US', FMSGTEMPLATE".
                    String colName = String.format("FLOCALEID='%s', FMSGTEMPLATE", sqlLang);
                    multiLangLongTextData.setColName(colName);
                    // Template 42, counter 0 and lang en_US give "42_0.en_US.xml".
                    String fileName =  String.format("%s_%s.%s%s", msgTemplateId, i, lang, ".xml");
                    multiLangLongTextData.setXmlFileName(fileName);
                    multiLangLongTextData.setPk(pkId);
                    multiLangLongTextData.setLongTextDataFile(longTextDataFile);
                    multiLangLongTextData.setId(msgTemplateId);
                    multiLangLongTextData.setUpdatedLang(updateLang);

                    PreInsLongTextDataUtil.buildTextXmlByPkIdAndLocaleId(multiLangLongTextData);
                    // 更新buildFileEntities
                    BuildFileEntity buildFileEntity = new BuildFileEntity();
                    // The same row gets "42_xml_0", distinct from the SQL file's code "42".
                    String fileCode = String.format("%s_xml_%s", msgTemplateId, i);;
                    buildFileEntity.setFileCode(fileCode);
                    buildFileEntity.setFileName(fileName);
                    buildFileEntity.setName(fileName);
                    buildFileEntity.setContent(longTextDataFile.get(fileName).toString());
                    buildFileEntity.setPackagePath("/InitData/xml");
                    result.add(packageBuildFileResult(SUCCESS, null, fileCode, buildFileEntity));
                } else {
                    // 全部采用insert， 保证先删除，后插入的顺序
                    insertSql_l=String.format("IF NOT EXISTS (SELECT 1 FROM T_MSG_TEMPLATE_L WHERE FID = %s AND FLOCALEID = '%s') " +
                                    "INSERT INTO T_MSG_TEMPLATE_L(FPKID ,FID ,FLOCALEID ,FMSGTEMPLATE) VALUES('%s', %s, '%s', '%s');",
                            msgTemplateId, sqlLocaleId,  sqlPkId, msgTemplateId, sqlLocaleId, escapeSqlLiteral(msgTemplate) );
                }


                // Statements go one per line, delete before insert, so the insert's existence
                // check runs after the "<lang>_U" row is gone.
                StringBuilder multiLangPackSQL = new StringBuilder();
                multiLangPackSQL.append(deleteSql_l).append('\n');
                multiLangPackSQL.append(insertSql_l).append('\n');
                multiLangPackSQL.append(updateSql_l).append('\n');
                    // 更新buildFileEntities
                BuildFileEntity buildFileEntity = new BuildFileEntity();
                buildFileEntity.setFileCode(msgTemplateId.toString());
                // Template 42 in en_US gives "42.en_US.sql", placed under the workflow route's
                // folder.
                String fileName =  String.format("%s.%s%s", msgTemplateId, lang, ".sql");
                buildFileEntity.setFileName(fileName);
                buildFileEntity.setName(fileName);
                buildFileEntity.setContent(multiLangPackSQL.toString());
                buildFileEntity.setPackagePath("/InitData/" + DBRoute.workflow.getRouteKey());
                result.add(packageBuildFileResult(SUCCESS, null, msgTemplateId.toString(), buildFileEntity));
                i++;
            }

        } catch (Exception e) {
            result.add(packageBuildFileResult(FAIL, WfUtils.getExceptionStacktrace(e), null,null));
        }
        return result;
    }

    /**
     * Doubles each single quote for use inside a quoted SQL literal, e.g. it's becomes it''s; null
     * stays null.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Sets the status, sets the failure message only when one is given, and replaces an empty file
     * code with FAIL; the entity is attached only when WfUtils.isNotEmptyString accepts it.
     */
    private static ExtractFileResult packageExtractFileResult(ExtractFileEntity extractFileEntity, String status, String failMsg, String fileCode) {
        ExtractFileResult extractFileResult = new ExtractFileResult();
        extractFileResult.setStatus(status);
        if(WfUtils.isNotEmpty(failMsg)) {
            extractFileResult.setFailMsg(failMsg);
        }
        if(WfUtils.isNotEmpty(fileCode)) {
            extractFileResult.setFileCode(fileCode);
        } else {
            extractFileResult.setFileCode(FAIL);
        }
        if(WfUtils.isNotEmptyString(extractFileEntity)) {
            extractFileResult.setExtractFileEntity(extractFileEntity);
        }
        return extractFileResult;
    }

    /**
     * Same rules as the extract result: message only when given, FAIL as the file code when none
     * is given.
     */
    private static ApplyFileResult packageApplyFileResult(String status, String failMsg, String fileCode) {
        ApplyFileResult applyFileResult = new ApplyFileResult();
        applyFileResult.setStatus(status);
        if(WfUtils.isNotEmpty(failMsg)) {
            applyFileResult.setFailMsg(failMsg);
        }
        if(WfUtils.isNotEmpty(fileCode)) {
            applyFileResult.setFileCode(fileCode);
        } else {
            applyFileResult.setFileCode(FAIL);
        }
        return applyFileResult;
    }

    /**
     * Same rules as the other result builders, attaching the build entity only when
     * WfUtils.isNotEmptyString accepts it.
     */
    private static BuildFileResult packageBuildFileResult(String status,String failMsg, String fileCode, BuildFileEntity buildFileEntity) {
        BuildFileResult buildFileResult = new BuildFileResult();
        buildFileResult.setStatus(status);
        if(WfUtils.isNotEmpty(failMsg)) {
            buildFileResult.setFailMsg(failMsg);
        }
        if(WfUtils.isNotEmpty(fileCode)) {
            buildFileResult.setFileCode(fileCode);
        } else {
            buildFileResult.setFileCode(FAIL);
        }
        if(WfUtils.isNotEmptyString(buildFileEntity)) {
            buildFileResult.setBuildFileEntity(buildFileEntity);
        }
        return buildFileResult;
    }

    /**
     * Keeps templates whose id and commonlang hash pair is absent from fileVer, that is new
     * templates or ones whose commonlang changed, and extracts them as in full mode; if none
     * remain a single "diff no data" FAIL is added.
     */
    private static void getDiffMultiLanguageWords(List<ExtractFileResult> extractFileResults,
                                                 DynamicObject[] templateData,  Map<String,String> fileVer,
                                                 List<String> langs) {
        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        for (DynamicObject dynamicObject : templateData) {
            String msgTemplateGLang = dynamicObject.getString(COMMONLANG);
            String msgTemplateId = String.valueOf(dynamicObject.getLong(ID));

            // 判断数据中是否存在该值。  存在时判断spf的val是否一样。 不存在时找下个
            if(!isExistFileVer(fileVer, msgTemplateId, msgTemplateGLang)) {
                //没有这个fileCode相同的数据，新增
                dynamicObjectList.add(dynamicObject);
            }
        }
        if(WfUtils.isEmptyForCollection(dynamicObjectList)) {
            extractFileResults.add(packageExtractFileResult(null,
                    FAIL, "diff no data", null));
        } else {
            // 不为空，进行多语处理
            getMultiLanguageWords(extractFileResults, dynamicObjectList.toArray(new DynamicObject[0]), langs);
        }
    }

    /**
     * For each template builds one ExtractFileEntity with the id as file code and the MD5 of
     * commonlang as version, collecting words from every requested locale.
     */
    private static void getMultiLanguageWords(List<ExtractFileResult> extractFileResults,
                                              DynamicObject[] dynamicObjects, List<String> langs) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            String msgTemplateId = String.valueOf(dynamicObject.getLong(ID));
            String msgTemplateGLang = dynamicObject.getString(COMMONLANG);
            ILocaleString template = dynamicObject.getLocaleString(MSGTEMPLATE);
            ExtractFileEntity extractFileEntity = new ExtractFileEntity();
            List<ExtractWordEntity> extractWordEntities = new ArrayList<>();
            // Numbering comes from the zh_CN text for all locales, so a placeholder gets the same
            // token in each language, e.g. "{$0}" becomes "%1$s" everywhere; a placeholder absent
            // from zh_CN stays unchanged.
            Map<String,String> placeHolders = getDynamicParams(template.getLocaleValue_zh_CN(),false);
            for(Map.Entry<String, String> entry :  template.entrySet()) {
                if(!langs.contains(entry.getKey())) {
                    continue;
                }
                String lang = entry.getKey();
                String msgTemplate = entry.getValue();
                if(WfUtils.isEmpty(msgTemplate)) {
                    continue;
                }
                // Swapping placeholders before splitting keeps them out of the HTML fragment keys
                // "{n}", so the two cannot be confused on apply.
                msgTemplate = replaceValueToPlaceholder(msgTemplate, placeHolders);
                // A JSON template yields one word per non-empty field; any other text is a single
                // word under the bare key.
                if(WfUtils.isJSONObject(msgTemplate)) {
                    //{"content":"xxxx","title":"xxxxxx"}
                    JSONObject msgTemplateObj  = JSONObject.parseObject(msgTemplate);
                    msgTemplateObj.keySet().forEach(key -> {
                        if(WfUtils.isNotEmptyString(msgTemplateObj.get(key))) {
                            packageExtractWordEntity(key, msgTemplateObj.get(key).toString(),
                                    msgTemplateId, lang, extractWordEntities);
                        }
                    });
                } else {
                    // </p><p style="margin-top: 0.35em; margin-bottom: 0.35em; text-align:justify;">{$7}。</p>
                    packageExtractWordEntity(null, msgTemplate, msgTemplateId, lang, extractWordEntities);
                }
            }
            extractFileEntity.setExtractWordEntities(extractWordEntities);
            extractFileEntity.setFileCode(msgTemplateId);
            extractFileEntity.setFileVersion(getMD5(msgTemplateGLang));
            extractFileResults.add(packageExtractFileResult(extractFileEntity, SUCCESS, null, msgTemplateId));
        }
    }

    /**
     * True only when one entry matches both the id and the MD5 of commonlang, ignoring case; an
     * empty map means everything is extracted.
     */
    private static boolean isExistFileVer(Map<String, String> fileVer, String msgTemplateId, String msgTemplateGLang) {
        if(fileVer.isEmpty()) {
            return false;
        }
        boolean isExistFileVer = false;
        for(Map.Entry<String, String> entry :  fileVer.entrySet()) {
            if(entry.getKey().equalsIgnoreCase(msgTemplateId)
                    && entry.getValue().equalsIgnoreCase(getMD5(msgTemplateGLang))) {
                isExistFileVer = true;
                break;
            }
        }
        return isExistFileVer;
    }


    /**
     * Word keys look like "42.msgTemplate", "42.msgTemplate.title" or, for HTML email bodies,
     * "42.msgTemplate.emailContent.{0}".
     */
    private static void packageExtractWordEntity(String key, String value,
                                                 String msgTemplateId, String lang, List<ExtractWordEntity> extractWordEntities) {
        String wordKeyCommon = String.format("%s.%s", msgTemplateId, MSGTEMPLATEKEY);
        // 记录待翻译文本 {"content":"xxxx","title":"xxxxx"}
        if (WfUtils.isNotEmpty(key)) {
            wordKeyCommon += String.format(".%s", key);
        }
        // Fragments are numbered afresh on each call, so a fragment key lines up across locales
        // only when their markup yields text nodes in the same order.
        if (EMAILCONTENT.equalsIgnoreCase(key) && containsHtmlTags(value)) {
            Document doc = Jsoup.parse(value);
            // A one-element array lets the recursive walk share and advance a single counter.
            int[] counter = {0};
            Map<String, String> replacements = new HashMap<>();
            replaceNonTagContent(doc, replacements, counter);
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                String wordKey = wordKeyCommon + String.format(".%s", entry.getKey());
                updateLangText(wordKey, extractWordEntities, lang, entry.getValue());
            }
        } else {
            updateLangText(wordKeyCommon, extractWordEntities, lang, value);
        }
    }

    /**
     * Merges by key: when an entity's key matches ignoring case, lang maps to value in that
     * entity's langText map, and a repeated key and lang overwrites; otherwise a new entity is
     * appended.
     */
    private static void updateLangText(String wordKey, List<ExtractWordEntity> extractWordEntities, String lang,
                                       String value) {
        boolean isAdd = true;
        Map<String, String> langText = new HashMap<>();
        for (ExtractWordEntity wordEntity: extractWordEntities) {
            if(wordEntity.getWordKey().equalsIgnoreCase(wordKey)) {
                langText = wordEntity.getLangText();
                isAdd = false;
                break;
            }
        }
        langText.put(lang, value);
        if(isAdd) {
            ExtractWordEntity extractWordEntity = new ExtractWordEntity();
            extractWordEntity.setWordKey(wordKey);
            extractWordEntity.setLangText(langText);
            extractWordEntities.add(extractWordEntity);
        }
    }

    /**
     * Rebuilds the template for one id from its words: the bare key gives a plain text, the other
     * keys fill a JSON map of title, content, emailTitle and emailContent, with HTML fragments
     * collected and rebuilt separately; any exception adds a FAIL and returns the text built so
     * far.
     */
    private static String packageMsgTemplate(List<ApplyFileResult> applyFileResults, List<ApplyWordEntity> applyWordEntities, Long msgTemplateId, String chineseValue) {
        String msgTemplate = "";
        String commonWordKey = String.format("%s.%s", msgTemplateId, MSGTEMPLATEKEY);
        JSONObject msgTemplateMap = new JSONObject();
        Map<String, String> inputMap = new HashMap<>();
        try {
            for (ApplyWordEntity applyWordEntity : applyWordEntities) {
                String workKey = applyWordEntity.getWordKey();
                // Words whose key lacks the id text belong to another template and are skipped.
                if(!workKey.contains(msgTemplateId.toString())) {
                    continue;
                }
                //{PS640414300.msgTemplate.emailTitle.{$0}_消息 测试}
                //{PS640414300.msgTemplate.emailContent.{$2}}
                //{PS640414300.msgTemplate.{$0} 消息（<a href="https://www.baidu.com/a=b?c=d&a=f" target="_blank">{$1}</a>）{$3}。}
                String langText = applyWordEntity.getLangText();
                // An untranslated plain template falls back to the zh_CN text.
                if(workKey.equalsIgnoreCase(commonWordKey)) {
                    if(WfUtils.isEmpty(langText)) {
                        msgTemplate = chineseValue;
                        logger.debug(String.format("workKey : %s is no translation", workKey));
                    } else {
                        msgTemplate = langText;
                    }
                    continue;
                }
                // emailTitle is tested first; the case-sensitive test keeps it apart from title
                // anyway.
                if (workKey.contains(EMAILTITLE)) {
                    msgTemplateMap.put(EMAILTITLE, langText);
                } else if (workKey.contains(TITLE)) {
                    msgTemplateMap.put(TITLE, langText);
                }
                // A key ending in the field name is a whole plain-text email body; any other key
                // yields a fragment key for recoverHtml.
                if (workKey.contains(EMAILCONTENT)) {
                    // An email word key of HTML ends in the fragment key, e.g.
                    // "42.msgTemplate.emailContent.{3}" gives "{3}"; plain email text is one word.
                    int lastIndex = workKey.lastIndexOf('.');
                    if (workKey.endsWith(EMAILCONTENT)) {
                        msgTemplateMap.put(EMAILCONTENT, langText);
                    } else if (lastIndex != -1 && lastIndex < workKey.length() - 1) {
                        inputMap.put(workKey.substring(lastIndex + 1), langText);
                    }
                } else if (workKey.contains(CONTENT)) {
                    msgTemplateMap.put(CONTENT, langText);
                }
            }
            // 用来拼回超文本
            if(WfUtils.isNotEmptyForMap(inputMap)) {
                recoverHtml(msgTemplateId, msgTemplateMap, inputMap, chineseValue);
            }
            // A non-empty field map replaces any plain text set earlier, and fields it lacks are
            // then filled from zh_CN.
            if (WfUtils.isNotEmptyForMap(msgTemplateMap)){
                ensureDataIntegrity(msgTemplateId, chineseValue, msgTemplateMap);
                msgTemplate = msgTemplateMap.toJSONString();
            }
        }  catch (Exception e) {
            applyFileResults.add(packageApplyFileResult(FAIL, WfUtils.getExceptionStacktrace(e), msgTemplateId.toString()));
        }
        return msgTemplate;
    }

    /**
     * Copies each zh_CN field that is empty or absent in the translation; the copies already carry
     * the original placeholders, which the later restore leaves unchanged.
     */
    private static void ensureDataIntegrity(Long msgTemplateId, String chineseValue, JSONObject msgTemplateMap) {
        // {"emailContent":"emailContentxxxx", "emailTitle":"emailTitle：{$1} emailTitleTest", "content":"测试","title":"接收系统：{$0}"}
        // 判断中文里面是否有某个key，如果有，msgTemplate重没有，就需要手动填补为中文
        if(!WfUtils.isJSONObject(chineseValue)) {
            // Only JSON templates have fields to fill.
            return;
        }
        JSONObject chineseMap = JSONObject.parseObject(chineseValue);
        if(WfUtils.isEmptyForMap(chineseMap)) {
            return;
        }
        chineseMap.keySet().forEach(key -> {
            String value = msgTemplateMap.getString(key);
            if(WfUtils.isEmpty(value)) {
                msgTemplateMap.put(key,chineseMap.getString(key));
                logger.debug(String.format("%s.msgTemplate.emailContent.%s is no translation", msgTemplateId, key));
            }
        });
    }

    /**
     * Loads the rows of one locale, limited to the entities' template ids when any are given; a
     * non-numeric file code throws and is reported by buildProcess.
     */
    private static DynamicObjectCollection queryMsgTemplateL(List<BuildFileEntity> buildFileEntityList, String lang) {
        String sql = "";
        if(WfUtils.isEmptyForCollection(buildFileEntityList)) {
            sql = "select fpkid, fid, flocaleid, fmsgtemplate from t_msg_template_l where flocaleid = ? ;";
        } else  {
            List<Long> msgTemplateIds = new ArrayList<>(buildFileEntityList.size());
            for (BuildFileEntity buildFileEntity: buildFileEntityList ) {
                msgTemplateIds.add(Long.parseLong(buildFileEntity.getFileCode()));
            }
            StringBuilder templateIds = new StringBuilder();
            templateIds.append('(');
            for (Long msgTemplateId: msgTemplateIds) {
                // Ids 1 and 2 give "('1','2',", and the trailing comma is cut to "('1','2')".
                templateIds.append('\'').append(msgTemplateId).append('\'').append(',');
            }
            String templateIdStr = templateIds.substring(0,templateIds.length()-1) + ')';

            sql = String.format("select fpkid, fid, flocaleid, fmsgtemplate from t_msg_template_l where fid in %s and flocaleid = ? ;",
                    templateIdStr);
        }

        DynamicObjectCollection col = null;
        // The locale is bound as a parameter; the DataSet is closed once copied into a plain
        // collection.
        try (DataSet ds = DB.queryDataSet(
                "msg_template.queryMsgTemplateL.queryData", DBRoute.workflow, sql, new Object[]{lang})) {
            col = ORM.create().toPlainDynamicObjectCollection(ds);
        }
        return col;
    }

    /**
     * Returns id to a map of lang and zh_CN texts for found templates, leaving out a locale whose
     * text is missing; ids not found get no entry at all.
     */
    private static Map<Long, Map<String, String>> queryMsgTemplateData(List<Long> msgTemplateIds, String lang) {
        // <msgTemplateId, <lang, val>>
        Map<Long, Map<String, String>> result = new HashMap<>(msgTemplateIds.size());
        // 查询数据
        QFilter qs = new QFilter(ID, "in", msgTemplateIds);
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection dys = orm.query(MSG_TEMPLATE, "id,msgtemplate",
                new QFilter[] {qs}, "id desc");
        DynamicObject[] templateData = dys.toArray(new DynamicObject[dys.size()]);
        if(templateData == null || templateData.length == 0) {
            return result;
        }
        for (DynamicObject dynamicObject : templateData) {
            ILocaleString msgTemplate = dynamicObject.getLocaleString(MSGTEMPLATE);
            Long msgTemplateId = dynamicObject.getLong(ID);
            Map<String, String> existData =  result.get(msgTemplateId);
            // A repeated id adds to the map built for it earlier instead of starting a new one.
            if(WfUtils.isEmptyForMap(existData)) {
                existData = new HashMap<>();
            }
            if(msgTemplate.containsKey(lang)) {
                existData.put(lang,msgTemplate.getItem(lang));
            }

            // Added after lang, so with lang zh_CN the entry holds the zh_CN value either way.
            if(WfUtils.isNotEmpty(msgTemplate.getLocaleValue_zh_CN())) {
                existData.put(Lang.zh_CN.toString(), msgTemplate.getLocaleValue_zh_CN());
            }
            result.put(msgTemplateId, existData);
        }
        return result;
    }


    /**
     * Lowercase 32-digit hex MD5 of the UTF-8 bytes; %02x keeps leading zeros so each byte gives
     * two digits. A missing MD5 provider is rethrown unchecked.
     */
    private static String getMD5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance(MD5);
            byte[] messageDigest = md.digest(input.getBytes(StandardCharsets.UTF_8));

            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps each distinct placeholder to a token numbered from 1 in order of first match; for JSON
     * the counter runs across all fields, so a placeholder shared by title and content keeps one
     * number. isApply false gives the replacement form "%1\$s", which replaceAll writes as "%1$s";
     * true gives the literal "%1$s" that replaceValue searches for.
     */
    private static Map<String,String> getDynamicParams(String input, boolean isApply) {
        Map<String,String> placeHolders = new HashMap<>();
        if(WfUtils.isEmpty(input)) {
            return placeHolders;
        }
        int[] count = {1};
        // {"content":"领取报销:{0}-{1},待处理行{2}行","title":"领取报销:{0}-{1},待处理{2}行"}
        if(WfUtils.isJSONObject(input)) {
            JSONObject jsonObject = JSONObject.parseObject(input);
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                // The cast expects every JSON field to be a string.
                String value = (String)entry.getValue();
                regularMatching(placeHolders,value, isApply, count);
            }
        } else {
            regularMatching(placeHolders,input, isApply,count);
        }
        return placeHolders;
    }

    /**
     * Example: "{0}-{1}, loop:{r} {0}" maps {0} to %1$s, {1} to %2$s and loop:{r} to %3$s, and the
     * repeated {0} keeps number 1.
     */
    private static void regularMatching(Map<String,String> placeHolders, String input, boolean isApply, int[] count) {
        Pattern pattern = Pattern.compile(LOOP_REGEX);
        Matcher matcher = pattern.matcher(input);
        while (matcher.find()) {
            // Without the backslash, replaceAll would read "$s" as a group reference.
            String value = "%" + count[0] + (isApply ? "$s" : "\\$s");
            String val = matcher.group(2);
            if(WfUtils.isNotEmpty(val)) {
                //loop:{}格式
                String key = String.format("loop:{%s}", val);
                // A placeholder already numbered keeps its token and uses up no number.
                if(!placeHolders.containsKey(key)) {
                    placeHolders.put(key,value);
                    count[0]++;
                }
            } else {
                //{}格式
                String key = String.format("{%s}", matcher.group(1));
                if(!placeHolders.containsKey(key)) {
                    placeHolders.put(key,value);
                    count[0]++;
                }
            }
        }
    }

    /**
     * Quoting the key makes "{", "}" and "$" literal in the regex.
     */
    private static String replaceValueToPlaceholder(String input, Map<String,String> placeHolders) {
        // 用来抽取，统一占位符进行翻译
        for (Map.Entry<String, String> entry : placeHolders.entrySet()) {
            if (input.contains(entry.getKey())) {
                input = input.replaceAll(Pattern.quote(entry.getKey()), entry.getValue());
            }
        }
        return input;
    }

    /**
     * Turns each token back into its placeholder; quoteReplacement stops the "$" in keys such as
     * "{$0}" from being read as a group reference.
     */
    private static String replaceValue(String input, Map<String,String> placeHolders) {
        // 用来把统一占位符还原为原占位符
        for (Map.Entry<String, String> entry : placeHolders.entrySet()) {
            if (input.contains(entry.getValue())) {
                input = input.replaceAll(Pattern.quote(entry.getValue()), Matcher.quoteReplacement(entry.getKey()));
            }
        }
        return input;
    }


    /**
     * Rebuilds the translated email body from the zh_CN HTML with its placeholders unified as in
     * extraction. That text goes through the same walk as extraction, so "{n}" keys line up with
     * the keys parsed from the word keys and no original placeholder is taken for one.
     */
    private static void recoverHtml(Long msgTemplateId, JSONObject msgTemplateMap, Map<String, String> inputMap,
                                    String chineseValue) {
        if(!WfUtils.isJSONObject(chineseValue)) {
            return;
        }
        // Parsed only to read the email body; the placeholder numbering below still comes from the
        // full zh_CN JSON, as in extraction.
        Map<String, Object> chineseMap = (Map<String, Object>) SerializationUtils.fromJsonString(chineseValue, Map.class);
        if(WfUtils.isEmptyForMap(chineseMap)) {
            return;
        }
        Object emailContent = chineseMap.get(EMAILCONTENT );
        if(WfUtils.isEmptyString(emailContent)) {
            return;
        }
        int[] counter = {0};
        Map<String, String> replacements = new HashMap<>();
        // Unifying placeholders before parsing makes the text nodes identical to those extraction
        // numbered.
        Document doc = Jsoup.parse(replaceValueToPlaceholder(emailContent.toString(), getDynamicParams(chineseValue, false)));
        replaceNonTagContent(doc, replacements, counter);
        String langText = doc.html();
        // Newlines added by Jsoup's pretty-printing are dropped.
        langText = langText.replaceAll("\n", "");
        for (Map.Entry<String, String> chineseEntry : replacements.entrySet()) {
            String zhKey = chineseEntry.getKey();
            if(langText.contains(zhKey)) {
                String value = inputMap.get(zhKey);
                // A missing translation falls back to the zh_CN fragment, so the body stays
                // complete.
                if(WfUtils.isEmpty(value)) {
                    logger.debug(String.format("%s.msgTemplate.emailContent.%s is no translation",
                            msgTemplateId, zhKey));
                    value = chineseEntry.getValue();
                }
                // String.replace is literal, so "$" or "\" in translations need no quoting.
                langText = langText.replace(zhKey, value);
            }
        }
        if(WfUtils.isNotEmpty(langText)) {
            //"<p style=\"margin-top: 0.35em; margin-bottom: 0.35em; text-align:justify;\">{$7}。</p>"
            msgTemplateMap.put(EMAILCONTENT, langText);
        }
    }

    /**
     * True on the first tag-like match anywhere in the text.
     */
    private static boolean containsHtmlTags(String input) {
        // 创建匹配HTML标签的正则表达式模式
        Pattern pattern = Pattern.compile(HTML_TAG_REGEX);

        // 创建匹配器对象
        Matcher matcher = pattern.matcher(input);

        // 判断是否找到HTML标签
        return matcher.find();
    }

    /**
     * Walks the tree children first, then the element's own text nodes, numbering every non-empty
     * node "{0}", "{1}" and so on, and overwriting its text with that key. For "<p>A<b>B</b></p>"
     * the node B gets {0} and A gets {1}.
     */
    private static void replaceNonTagContent(Element element, Map<String, String> replacements, int[] counter) {
        Elements children = element.children();
        for (Element child : children) {
            replaceNonTagContent(child, replacements, counter);
        }

        for (TextNode node : element.textNodes()) {
            String originalText = node.text();
            String tagName = element.tag().getName();
            // Inside code elements the HTML-escaped form is kept, so markup-like characters stay
            // encoded when pasted back into the serialized HTML.
            if("code".equalsIgnoreCase(tagName)){
                originalText = node.outerHtml();
            }
            // Empty nodes get no key and use up no number.
            if (WfUtils.isNotEmpty(originalText)) {
                String replacementKey = String.format("{%s}" , counter[0]);
                counter[0]++;
                replacements.put(replacementKey, originalText);
                node.text(replacementKey);
            }
        }
    }

}

/*
 * Reads and writes message-centre messages through plain SQL on the workflow route. getMessageData
 * and getMessageDataCount build their joins and filters in appendFromAndWhere, so both apply the
 * same conditions, and every "?" gets its parameter in the order it appears. setMessageReadState
 * and deleteMessageData first normalise their id lists with toLongIds. Deletion removes the
 * receiver rows and then any messages left without receivers, always deleting the _l rows before
 * their parent rows. saveMessage writes a message and its receivers in one new transaction. The
 * rest turns loaded data into SMS usage figures or a MessageInfo, turning type ids into type
 * numbers through msg_type.
 */
package kd.bos.workflow.message.service.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.SmsUsingQuantities;

/**
 * Reads and writes the messages of the message centre: a message is a t_wf_message row with its
 * t_wf_message_l rows, and each of its receivers a t_wf_msgreceiver row with its
 * t_wf_msgreceiver_l rows.
 */
public class MessageOperateUtils {

    private static final Log logger = LogFactory.getLog(MessageOperateUtils.class);

    private static final String MSGMESSAGEENTITY = "wf_msg_message";
    private static final String MSGTYPE = "msg_type";
    /**
     * Key of the filterSql map: SQL fragments for the where clause (on t_wf_message_l, alias b, or
     * t_wf_message, alias a), each with its leading " AND " and its parameters in "?" order.
     */
    private static final String MESSAGEMUTIL = "message_l";
    /**
     * A state equal to READ stamps the read time in setMessageReadState. UNREAD is the state of
     * every new receiver row.
     */
    private static final String READ = "read";
    private static final String UNREAD = "unread";
    /**
     * Messages of these two types are stored with fpopup "1".
     */
    private static final String NOTICE = "notice";
    private static final String ACTIVITY = "activity";
    private static final String DEFAULTTYPE = "message";
    private static final String DEFAULTORDERBY = "a.fcreatedate desc";

    private static final String SMSUSINGQUANTITY = "wf_smsusingquantity";
    private static final String SMSNUMBER = "smsNumber";
    private static final String PERMITENDDATE = "permitEndDate";
    /**
     * Marks a used count that MessageCommonServiceImpl stored encrypted.
     */
    private static final String PREFIX = "d@f*g:";

    /**
     * Longest plain-text summary kept of a message body.
     */
    private static final int CONTENTSUMMARYLENGTH = 200;

    /**
     * ORDERFIELD accepts a bare property name. ORDERCOLUMN accepts only a column prefixed by the
     * alias a, b or c. Text of any other shape, such as quotes, brackets or expressions, is never
     * copied into the order by clause.
     */
    private static final Pattern ORDERFIELD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Pattern ORDERCOLUMN = Pattern.compile("[abc]\\.[A-Za-z_][A-Za-z0-9_]*");
    /**
     * Properties mapped to receiver columns (alias c) and to multi-language columns (alias b). Any
     * other name is taken as a message column (alias a).
     */
    private static final String[] RECEIVERPROPERTIES = {"readstate", "readtime", "receiverid"};
    private static final String[] MULTILANGPROPERTIES = {"title", "content", "content_summary", "tag", "sendername"};

    private MessageOperateUtils() {
    }

    /**
     * A user's messages, filtered by entity number, type id and read state when given and by the
     * fragments of filterSql; newest first unless orderBy names other properties (e.g. "title asc,
     * createdate desc") or columns of the aliases a, b, c. A limit of 0 returns every row from the
     * first one; otherwise rows start to start + limit - 1.
     */
    public static DynamicObjectCollection getMessageData(int start, int limit, String userId, String entityNumber,
            Long typeId, String readState, Map<String, Map<String, List<Object>>> filterSql, String orderBy) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select ");
        sql.append("a.fid id, a.ftype type, a.fcreatedate createdate, a.fsender sender, a.fcontenturl contenturl, ");
        sql.append("a.fmobcontenturl mobcontenturl, a.fentitynumber entitynumber, a.fbizdataid bizdataid, ");
        sql.append("a.fsource source, a.ftoall toall, c.freadstate readstate, c.freadtime readtime, b.fcontent content, ");
        sql.append(WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b", "ftitle", "title", "title")).append(", ");
        sql.append(WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b", "ftag", "tag", "tag")).append(", ");
        sql.append(WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b", "fsendername", "sendername",
                "sendername")).append(", ");
        sql.append(WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b", "fcontent_summary",
                "content_summary", "content_summary"));
        // Appended after the select list, so the first entry of params is the locale for the join.
        appendFromAndWhere(sql, params, userId, entityNumber, typeId, readState, filterSql);
        sql.append(" order by ").append(buildOrderBy(orderBy));

        DataSet ds = DB.queryDataSet("MessageCenter.wf_message.getMessageData", DBRoute.workflow, sql.toString(),
                params.toArray());
        try {
            // The start value is ignored in this case.
            if (limit == 0) {
                return ORM.create().toPlainDynamicObjectCollection(ds);
            }
            return ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
        } finally {
            // The data set is closed even when the conversion fails. The returned collection has
            // already been filled by then.
            ds.close();
        }
    }

    /**
     * The number of messages getMessageData finds for the same filters.
     */
    public static long getMessageDataCount(String userId, String entityNumber, Long typeId, String readState,
            Map<String, Map<String, List<Object>>> filterSql) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select count(1) msgcount");
        appendFromAndWhere(sql, params, userId, entityNumber, typeId, readState, filterSql);

        long count = 0L;
        try (DataSet ds = DB.queryDataSet("MessageCenter.wf_message.getMessageDataCount", DBRoute.workflow,
                sql.toString(), params.toArray())) {
            Iterator<Row> rows = ds.iterator();
            if (rows.hasNext()) {
                Long value = rows.next().getLong("msgcount");
                // A null count reads as 0.
                count = value == null ? 0L : value;
            }
        }
        return count;
    }

    private static void appendFromAndWhere(StringBuilder sql, List<Object> params, String userId, String entityNumber,
            Long typeId, String readState, Map<String, Map<String, List<Object>>> filterSql) {
        // The inner join keeps only messages that have a receiver row for this user.
        sql.append(" from t_wf_msgreceiver c inner join t_wf_message a on c.fmessageid = a.fid");
        // Only the row in the request language is joined, so a message with no row in that
        // language is not found. saveMessage writes a row for every Lang value.
        sql.append(" inner join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ?");
        params.add(RequestContext.get().getLang().toString());
        sql.append(" where c.freceiverid = ?");
        // userId must be numeric text; null or other text throws NumberFormatException.
        params.add(Long.valueOf(userId));
        if (StringUtils.isNotBlank(entityNumber)) {
            sql.append(" and a.fentitynumber = ?");
            params.add(entityNumber);
        }
        if (typeId != null) {
            sql.append(" and a.ftype = ?");
            params.add(typeId);
        }
        if (StringUtils.isNotBlank(readState)) {
            sql.append(" and c.freadstate = ?");
            params.add(readState);
        }
        // Only the "message_l" entry of filterSql is used; other keys are ignored.
        Map<String, List<Object>> fragments = filterSql == null ? null : filterSql.get(MESSAGEMUTIL);
        if (fragments != null) {
            for (Map.Entry<String, List<Object>> fragment : fragments.entrySet()) {
                if (StringUtils.isBlank(fragment.getKey())) {
                    continue;
                }
                // Each fragment's parameters are added right after its text. This keeps "?" order
                // correct whatever order the map iterates in. A null list means the fragment has
                // no "?".
                sql.append(' ').append(fragment.getKey());
                if (fragment.getValue() != null) {
                    params.addAll(fragment.getValue());
                }
            }
        }
    }

    /**
     * Property names become columns of the receiver (c), the multi-language table (b) or the
     * message (a); anything that is neither a name nor an aliased column is left out.
     */
    private static String buildOrderBy(String orderBy) {
        if (StringUtils.isBlank(orderBy)) {
            return DEFAULTORDERBY;
        }
        List<String> items = new ArrayList<>();
        for (String item : orderBy.split(",")) {
            // Example: "title asc, createdate desc" gives "b.ftitle asc, a.fcreatedate desc". An
            // empty item gives the single part "", which matches neither pattern and is skipped.
            String[] parts = item.trim().split("\\s+");
            if (parts.length == 0 || parts.length > 2) {
                continue;
            }
            String direction = parts.length == 2 ? parts[1].toLowerCase() : "";
            // A direction other than asc or desc (in any case) drops the whole item.
            if (!direction.isEmpty() && !"asc".equals(direction) && !"desc".equals(direction)) {
                continue;
            }
            String column;
            // An aliased column is kept as written, case included. A bare name is lower-cased
            // first, so "ReadState" becomes "c.freadstate".
            if (ORDERCOLUMN.matcher(parts[0]).matches()) {
                column = parts[0];
            } else if (ORDERFIELD.matcher(parts[0]).matches()) {
                column = propertyColumn(parts[0].toLowerCase());
            } else {
                continue;
            }
            items.add(direction.isEmpty() ? column : column + " " + direction);
        }
        // If every item was dropped, the default order is used.
        return items.isEmpty() ? DEFAULTORDERBY : String.join(", ", items);
    }

    private static String propertyColumn(String property) {
        for (String receiverProperty : RECEIVERPROPERTIES) {
            if (receiverProperty.equals(property)) {
                return "c.f" + property;
            }
        }
        for (String multiLangProperty : MULTILANGPROPERTIES) {
            if (multiLangProperty.equals(property)) {
                return "b.f" + property;
            }
        }
        // Example: "sender" becomes "a.fsender". Nothing checks that the column exists.
        return "a.f" + property;
    }

    /**
     * Sets the read state of the receiver rows of the messages, of one receiver when userId is
     * given. Reading stamps the read time (and the terminal it was read on, when given); any other
     * state clears it. Rows already in the state keep their time.
     */
    public static void setMessageReadState(List<Object> msgIds, String state, Object userId, String terminalWay) {
        // Ids are de-duplicated. With no ids left, no update is run.
        List<Long> messageIds = toLongIds(msgIds);
        if (messageIds.isEmpty()) {
            return;
        }
        // The five extra slots are state, read time, terminal, receiver id and the second state.
        List<Object> params = new ArrayList<>(messageIds.size() + 5);
        StringBuilder sql = new StringBuilder("update t_wf_msgreceiver set freadstate = ?, freadtime = ?");
        params.add(state);
        // A null time clears freadtime for any state other than READ.
        params.add(READ.equals(state) ? new Date() : null);
        if (WfUtils.isNotEmpty(terminalWay)) {
            sql.append(", fterminalway = ?");
            params.add(terminalWay);
        }
        sql.append(" where fmessageid in (").append(WfUtils.getQuestionMarkList(messageIds.size())).append(")");
        params.addAll(messageIds);
        if (WfUtils.isNotEmpty(userId)) {
            sql.append(" and freceiverid = ?");
            // Any object whose trimmed text is a number is accepted, e.g. " 42" gives 42.
            params.add(Long.valueOf(String.valueOf(userId).trim()));
        }
        // Rows whose state is null are updated too, because "<>" against null matches nothing.
        sql.append(" and (freadstate is null or freadstate <> ?)");
        params.add(state);
        DB.execute(DBRoute.workflow, sql.toString(), params.toArray());
    }

    /**
     * Removes the receiver rows of the messages (of one receiver when userId is given), then each of
     * those messages that has no receiver left. A message to everyone stays when only one user
     * removes it. The result lists the removed receiver rows under "receiverIds" and the removed
     * messages under "messageIds".
     */
    public static Map<String, Object> deleteMessageData(List<Long> msgIds, Long userId) {
        List<Long> receiverIds = new ArrayList<>();
        List<Long> messageIds = new ArrayList<>();
        Map<String, Object> result = new HashMap<>(2);
        result.put("receiverIds", receiverIds);
        result.put("messageIds", messageIds);

        List<Long> ids = toLongIds(msgIds);
        if (ids.isEmpty()) {
            return result;
        }
        String idMarks = WfUtils.getQuestionMarkList(ids.size());

        // Starts as a copy of the ids; the user id, when given, follows them.
        List<Object> params = new ArrayList<Object>(ids);
        StringBuilder sql = new StringBuilder("select fid from t_wf_msgreceiver where fmessageid in (")
                .append(idMarks).append(")");
        if (userId != null) {
            sql.append(" and freceiverid = ?");
            params.add(userId);
        }
        // The receiver row ids are collected first, so the _l rows can be deleted with the same
        // ids before their parent rows.
        receiverIds.addAll(queryIds("MessageCenter.wf_msgreceiver.deleteMessageData", sql.toString(), params));
        if (!receiverIds.isEmpty()) {
            String receiverMarks = WfUtils.getQuestionMarkList(receiverIds.size());
            Object[] receiverParams = receiverIds.toArray();
            DB.execute(DBRoute.workflow, "delete from t_wf_msgreceiver_l where fid in (" + receiverMarks + ")",
                    receiverParams);
            DB.execute(DBRoute.workflow, "delete from t_wf_msgreceiver where fid in (" + receiverMarks + ")",
                    receiverParams);
        }

        StringBuilder messageSql = new StringBuilder("select a.fid from t_wf_message a where a.fid in (")
                .append(idMarks).append(")");
        // A message goes only when no receiver row of any user remains.
        messageSql.append(" and not exists (select 1 from t_wf_msgreceiver c where c.fmessageid = a.fid)");
        if (userId != null) {
            // With a userId, messages to everyone are kept. Without one, they go too once no
            // receivers remain.
            messageSql.append(" and (a.ftoall is null or a.ftoall <> '1')");
        }
        messageIds.addAll(queryIds("MessageCenter.wf_message.deleteMessageData", messageSql.toString(),
                new ArrayList<Object>(ids)));
        if (!messageIds.isEmpty()) {
            String messageMarks = WfUtils.getQuestionMarkList(messageIds.size());
            Object[] messageParams = messageIds.toArray();
            DB.execute(DBRoute.workflow, "delete from t_wf_message_l where fid in (" + messageMarks + ")",
                    messageParams);
            DB.execute(DBRoute.workflow, "delete from t_wf_message where fid in (" + messageMarks + ")",
                    messageParams);
        }
        logger.debug(String.format("deleteMessageData: receivers %s, messages %s", receiverIds, messageIds));
        return result;
    }

    private static List<Long> queryIds(String algoKey, String sql, List<Object> params) {
        List<Long> ids = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql, params.toArray())) {
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext()) {
                ids.add(rows.next().getLong("fid"));
            }
        }
        return ids;
    }

    /**
     * Ids given as Long, other numbers or numeric strings; null entries and repeats are dropped.
     */
    private static List<Long> toLongIds(List<?> ids) {
        // A LinkedHashSet keeps first-seen order and drops repeats. Example: [3, "3", null, " 7"]
        // gives [3, 7].
        Set<Long> result = new LinkedHashSet<>();
        if (ids != null) {
            for (Object id : ids) {
                if (id instanceof Number) {
                    // Other number types are cut to long, so 3.9 becomes 3.
                    result.add(((Number) id).longValue());
                } else if (id != null && StringUtils.isNotBlank(id)) {
                    // Blank strings are skipped. Other non-numeric text throws
                    // NumberFormatException.
                    result.add(Long.valueOf(String.valueOf(id).trim()));
                }
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Stores a message: its t_wf_message row with one t_wf_message_l row per language, and for each
     * user one unread t_wf_msgreceiver row with its t_wf_msgreceiver_l rows. A message without an
     * id gets one. The params of the message are kept as its config (JSON).
     */
    public static void saveMessage(MessageInfo message) {
        if (WfUtils.isEmpty(message.getId())) {
            // The id is set on the given message, so the caller can read it afterwards.
            message.setId(DBServiceHelper.genGlobalLongId());
        }
        Long messageId = message.getId();
        Date createDate = new Date();
        // An unknown type gives a null type id, and the rows are still written with it.
        Long typeId = getMessageTypeId(message.getType());
        String toAll = message.isToAll() ? "1" : "0";
        String popup = NOTICE.equalsIgnoreCase(message.getType()) || ACTIVITY.equalsIgnoreCase(message.getType())
                ? "1" : "0";
        Map<String, Object> messageParams = message.getParams();
        // Empty or missing params give a null fconfig rather than "{}".
        String config = messageParams == null || messageParams.isEmpty() ? null
                : SerializationUtils.toJsonString(messageParams);

        // A multi-language value takes precedence over the plain text.
        ILocaleString title = localeValue(message.getMessageTitle(), message.getTitle());
        ILocaleString content = localeValue(message.getMessageContent(), message.getContent());
        ILocaleString tag = localeValue(message.getMessageTag(), message.getTag());
        ILocaleString senderName = message.getMessageSenderName();
        String requestLang = RequestContext.get().getLang().toString();
        // A row for every language, so a reader in any language finds the message.
        Set<String> langs = new LinkedHashSet<>();
        for (Lang lang : Lang.values()) {
            langs.add(lang.toString());
        }
        // Also adds any language that has non-blank text in a value but is not a Lang value.
        addLangs(langs, title, content, tag, senderName);

        List<Object[]> messageLangParams = new ArrayList<>(langs.size());
        for (String lang : langs) {
            // Each language's content falls back through localeText. Its summary is cut from that
            // same text.
            String langContent = localeText(content, lang);
            messageLangParams.add(new Object[] {DBServiceHelper.genStringId(), messageId, lang, localeText(title, lang),
                    langContent, contentSummary(langContent), localeText(tag, lang), localeText(senderName, lang)});
        }

        // Null and repeated user ids are dropped, so each user gets one receiver row.
        Set<Long> userIds = new LinkedHashSet<>();
        if (message.getUserIds() != null) {
            for (Long userId : message.getUserIds()) {
                if (userId != null) {
                    userIds.add(userId);
                }
            }
        }
        List<Object[]> receiverParams = new ArrayList<>(userIds.size());
        List<Object[]> receiverLangParams = new ArrayList<>(userIds.size() * langs.size());
        for (Long userId : userIds) {
            // Each receiver row gets its own id, and its _l rows point to that id through fid.
            Long receiverPkId = DBServiceHelper.genGlobalLongId();
            receiverParams.add(new Object[] {receiverPkId, messageId, userId, UNREAD, createDate, typeId, toAll, popup,
                    message.getSource(), config, localeText(title, requestLang)});
            for (String lang : langs) {
                receiverLangParams.add(new Object[] {DBServiceHelper.genStringId(), receiverPkId, lang,
                        localeText(title, lang), contentSummary(localeText(content, lang)), localeText(tag, lang),
                        localeText(senderName, lang)});
            }
        }

        // The inserts run in their own new transaction. Any RuntimeException rolls all four
        // inserts back and is rethrown.
        TXHandle tx = TX.requiresNew();
        try {
            DB.execute(DBRoute.workflow, "insert into t_wf_message (fid, ftype, fsender, fcontenturl, fmobcontenturl, "
                    + "fentitynumber, fbizdataid, fsource, fconfig, ftoall, fcreatedate, fchannels, foperation, ftplscene) "
                    + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[] {messageId, typeId, message.getSenderId(), message.getContentUrl(),
                            message.getMobContentUrl(), message.getEntityNumber(), message.getBizDataId(),
                            message.getSource(), config, toAll, createDate, message.getNotifyType(),
                            message.getOperation(), message.getTplScene()});
            DB.executeBatch(DBRoute.workflow, "insert into t_wf_message_l (fpkid, fid, flocaleid, ftitle, fcontent, "
                    + "fcontent_summary, ftag, fsendername) values (?, ?, ?, ?, ?, ?, ?, ?)", messageLangParams);
            // With no users, only the message and its language rows are written.
            if (!receiverParams.isEmpty()) {
                DB.executeBatch(DBRoute.workflow, "insert into t_wf_msgreceiver (fid, fmessageid, freceiverid, "
                        + "freadstate, fcreatedate, ftype, ftoall, fpopup, fsource, fconfig, ftitle) "
                        + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", receiverParams);
                DB.executeBatch(DBRoute.workflow, "insert into t_wf_msgreceiver_l (fpkid, fid, flocaleid, ftitle, "
                        + "fcontent_summary, ftag, fsendername) values (?, ?, ?, ?, ?, ?, ?)", receiverLangParams);
            }
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        logger.debug(String.format("saveMessage: message[%s], receivers[%s], langs%s", messageId, userIds.size(), langs));
    }

    /**
     * The id of the message type with this number ("message" when none is given), null when there
     * is no such type.
     */
    public static Long getMessageTypeId(String type) {
        String number = WfUtils.isEmpty(type) ? DEFAULTTYPE : type;
        DynamicObject typeObject = QueryServiceHelper.queryOne(MSGTYPE, "id",
                new QFilter[] {new QFilter("number", "=", number)});
        if (typeObject != null) {
            return typeObject.getLong("id");
        }
        // The logged value is the type as given, which may be null, not the looked-up number.
        logger.warn(String.format("message type [%s] does not exist", type));
        return null;
    }

    private static ILocaleString localeValue(ILocaleString value, String text) {
        if (WfUtils.isNotEmpty(value)) {
            return value;
        }
        if (WfUtils.isNotEmpty(text)) {
            return WfMultiLangUtils.getMultiLangValue(text);
        }
        return null;
    }

    private static void addLangs(Set<String> langs, ILocaleString... values) {
        for (ILocaleString value : values) {
            if (value == null) {
                continue;
            }
            for (Map.Entry<String, String> entry : value.entrySet()) {
                // Only languages with non-blank text are added.
                if (StringUtils.isNotBlank(entry.getValue())) {
                    langs.add(entry.getKey());
                }
            }
        }
    }

    /**
     * The text in one language, else in the request language (or zh_CN), else in any language.
     */
    private static String localeText(ILocaleString value, String lang) {
        if (value == null) {
            return null;
        }
        String text = value.get(lang);
        if (StringUtils.isBlank(text)) {
            text = value.getLocaleValue();
        }
        if (StringUtils.isBlank(text)) {
            // Example: a value with only en_US "Hi", asked for zh_TW, gives "Hi" here if the
            // request-language text is blank as well.
            for (String other : value.values()) {
                if (StringUtils.isNotBlank(other)) {
                    return other;
                }
            }
        }
        return text;
    }

    /**
     * The plain text of a (possibly HTML) message body, cut to CONTENTSUMMARYLENGTH characters.
     */
    private static String contentSummary(String content) {
        if (StringUtils.isBlank(content)) {
            return content;
        }
        // Jsoup drops the tags and collapses whitespace, e.g. "<p>Hello <b>world</b></p>" gives
        // "Hello world".
        String text = Jsoup.parse(content).text();
        // Cut by characters, so a 250-character text keeps its first 200.
        return text.length() > CONTENTSUMMARYLENGTH ? text.substring(0, CONTENTSUMMARYLENGTH) : text;
    }

    /**
     * The SMS figures of the latest licence period (wf_smsusingquantity row): the used count, stored
     * encrypted or plain, and the period's end date. Without a row both are empty (0 and null).
     */
    public static SmsUsingQuantities getSmsUsingQuantitySummary() {
        // Sorted by end date, newest first, and limited to one row, so this is the latest period.
        DynamicObject[] smsObjs = BusinessDataServiceHelper.load(SMSUSINGQUANTITY, "id, smsNumber, permitEndDate",
                null, PERMITENDDATE + " desc", 1);
        if (smsObjs == null || smsObjs.length == 0) {
            return new SmsUsingQuantities(0L, null);
        }
        DynamicObject smsObj = smsObjs[0];
        long usedQuantity = 0L;
        String smsNumber = smsObj.getString(SMSNUMBER);
        if (StringUtils.isNotBlank(smsNumber)) {
            try {
                String plainNumber = smsNumber.startsWith(PREFIX) ? Encrypters.decode(smsNumber) : smsNumber;
                usedQuantity = Long.parseLong(plainNumber.trim());
            } catch (Exception e) {
                logger.error("getSmsUsingQuantitySummary is error, errorinfo is : smsUsedNumber is Destroyed");
            }
        }
        return new SmsUsingQuantities(usedQuantity, smsObj.getDate(PERMITENDDATE));
    }

    /**
     * A wf_msg_message object (loaded with id, title, content, sender, sendername, channels, config,
     * type, contenturl, mobcontenturl, entitynumber, operation, bizdataid, tag, source, tplscene,
     * toall, createdate) as a MessageInfo; the type id becomes the type number, the config the
     * params.
     */
    @SuppressWarnings("unchecked")
    public static MessageInfo db2MessageInfoConverter(DynamicObject message) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setId(message.getLong("id"));

        ILocaleString title = message.getLocaleString("title");
        messageInfo.setMessageTitle(title);
        // The plain title is the locale value of the multi-language title; content and tag follow
        // the same pattern.
        messageInfo.setTitle(WfUtils.getLocaleValue(title));
        ILocaleString content = message.getLocaleString("content");
        messageInfo.setMessageContent(content);
        messageInfo.setContent(WfUtils.getLocaleValue(content));
        ILocaleString tag = message.getLocaleString("tag");
        messageInfo.setMessageTag(tag);
        messageInfo.setTag(WfUtils.getLocaleValue(tag));
        messageInfo.setMessageSenderName(message.getLocaleString("sendername"));

        long senderId = message.getLong("sender");
        // A sender or business-data id of 0 is treated as absent and left unset.
        if (senderId != 0L) {
            messageInfo.setSenderId(senderId);
        }
        messageInfo.setType(getMessageTypeNumber(message.get("type")));
        messageInfo.setNotifyType(message.getString("channels"));
        String config = message.getString("config");
        if (StringUtils.isNotBlank(config)) {
            messageInfo.setParams(SerializationUtils.fromJsonString(config, Map.class));
        }
        messageInfo.setContentUrl(message.getString("contenturl"));
        messageInfo.setMobContentUrl(message.getString("mobcontenturl"));
        messageInfo.setEntityNumber(message.getString("entitynumber"));
        messageInfo.setOperation(message.getString("operation"));
        long bizDataId = message.getLong("bizdataid");
        if (bizDataId != 0L) {
            messageInfo.setBizDataId(bizDataId);
        }
        messageInfo.setSource(message.getString("source"));
        messageInfo.setTplScene(message.getString("tplscene"));
        messageInfo.setToAll(message.getBoolean("toall"));
        messageInfo.setCreateDate(message.getDate("createdate"));
        return messageInfo;
    }

    private static String getMessageTypeNumber(Object type) {
        if (WfUtils.isEmpty(type)) {
            return null;
        }
        DynamicObject typeObject = QueryServiceHelper.queryOne(MSGTYPE, "number",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(String.valueOf(type)))});
        return typeObject == null ? null : typeObject.getString("number");
    }
}

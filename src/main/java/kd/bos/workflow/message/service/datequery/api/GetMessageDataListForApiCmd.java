/*
 * Builds one SQL query over the receiver table, joined to the message table and to the message's
 * text table in the request language, from the filters in the query params. It then pages through
 * the result in memory. execute reads every filter through filterValue and resolves a message type
 * number to its id first, returning an empty list when the number is unknown. It then appends each
 * where-clause together with its parameter. Rows are copied into maps keyed by RESULTKEYS.
 */
package kd.bos.workflow.message.service.datequery.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * A user's messages for the message API (getMessageByFilter), once the receiver rows carry the
 * message type, source and creation date: receivers are filtered and ordered on their own columns
 * and joined to the message for the rest.
 * <p>
 * Filters (values as strings, "null" meaning absent): unread ("true": unread only), entityNumber
 * (prefix), tags (prefix), source, title (prefix), msgType (type number; unknown gives no rows) and
 * linkMsgType ("text": no link, "link": with link). Rows carry id, type, createdate, sender,
 * contenturl, mobcontenturl, entitynumber, bizdataid, readstate, title, content, tag, sendername,
 * newest first; a limit of 0 returns all rows.
 */
public class GetMessageDataListForApiCmd {

    private static final Log logger = LogFactory.getLog(GetMessageDataListForApiCmd.class);

    private static final String MSGMESSAGEENTITY = "wf_msg_message";
    /**
     * Each key must match a column alias in the select below, because row values are read by these
     * names.
     */
    private static final String[] RESULTKEYS = {"id", "type", "createdate", "sender", "contenturl", "mobcontenturl",
            "entitynumber", "bizdataid", "readstate", "title", "content", "tag", "sendername"};

    private final ProcessDataEntityQueryParams params;

    public GetMessageDataListForApiCmd(ProcessDataEntityQueryParams params) {
        this.params = params;
    }

    public List<Map<String, Object>> execute(CommandContext commandContext) {
        List<Map<String, Object>> msgData = new ArrayList<>();
        Map<String, String> filterMap = params.getSqlFilterMap();
        // An absent filter reaches parseBoolean as null and reads as false, so only "true" (in any
        // case) limits the list to unread rows.
        boolean unread = Boolean.parseBoolean(filterValue(filterMap, "unread"));
        String entityNumber = filterValue(filterMap, "entityNumber");
        String tags = filterValue(filterMap, "tags");
        String source = filterValue(filterMap, "source");
        String title = filterValue(filterMap, "title");
        String msgType = filterValue(filterMap, "msgType");
        String linkMsgType = filterValue(filterMap, "linkMsgType");

        Long typeId = null;
        // The type is matched by number in msg_type before any SQL is built, so an unknown number
        // returns the empty list at once.
        if (msgType != null) {
            DynamicObject typeObject = QueryServiceHelper.queryOne("msg_type", "id",
                    new QFilter[] {new QFilter("number", "=", msgType)});
            if (typeObject == null) {
                logger.warn("GetMessageDataListForApiCmd msgType is not exists,msgType is:" + msgType);
                return msgData;
            }
            typeId = typeObject.getLong("id");
        }

        // The order of appends matches the order of "?" in the SQL.
        List<Object> paramList = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select ");
        sql.append("c.fmessageid id, c.ftype type, c.fcreatedate createdate, a.fsender sender, a.fcontenturl contenturl, ");
        sql.append("a.fmobcontenturl mobcontenturl, a.fentitynumber entitynumber, a.fbizdataid bizdataid, ");
        sql.append("c.freadstate readstate, b.fcontent content, ");
        // Title, tag and sender name come from WfMultiLangUtils over the message a and its text b,
        // aliased title, tag and sendername as RESULTKEYS expects.
        sql.append(WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b", "ftitle", "title", "title")).append(", ");
        sql.append(WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b", "ftag", "tag", "tag")).append(", ");
        sql.append(WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b", "fsendername", "sendername",
                "sendername"));
        sql.append(" from t_wf_msgreceiver c inner join t_wf_message a on c.fmessageid = a.fid");
        // Because of the inner join, only messages that have a text row in the request language
        // are listed.
        sql.append(" inner join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ?");
        paramList.add(RequestContext.get().getLang().toString());
        sql.append(" where c.freceiverid = ?");
        paramList.add(params.getUserId());
        if (unread) {
            // Only the literal state "unread" is filtered on; there is no filter for read rows
            // alone.
            sql.append(" and c.freadstate = ?");
            paramList.add("unread");
        }
        if (typeId != null) {
            sql.append(" and c.ftype = ?");
            paramList.add(typeId);
        }
        if (source != null) {
            sql.append(" and c.fsource = ?");
            paramList.add(source);
        }
        if (entityNumber != null) {
            // Entity number, tag and title match by prefix: title "Quar" becomes "Quar%", which
            // finds "Quarterly report" but not "Q3 Quarterly report".
            sql.append(" and a.fentitynumber like ?");
            paramList.add(entityNumber + "%");
        }
        if (tags != null) {
            sql.append(" and b.ftag like ?");
            paramList.add(tags + "%");
        }
        if (title != null) {
            sql.append(" and b.ftitle like ?");
            paramList.add(title + "%");
        }
        // Any other linkMsgType, or none, adds no link condition. "text" treats null, empty and
        // single-space URLs alike as no link, and "link" is the exact opposite of that condition.
        if ("text".equalsIgnoreCase(linkMsgType)) {
            sql.append(" and (a.fcontenturl is null or a.fcontenturl = '' or a.fcontenturl = ' ')");
        } else if ("link".equalsIgnoreCase(linkMsgType)) {
            sql.append(" and (a.fcontenturl is not null and a.fcontenturl != '' and a.fcontenturl != ' ')");
        }
        sql.append(" order by c.fcreatedate desc");

        // A negative start counts as 0; the limit is used as given.
        int start = Math.max(params.getStart(), 0);
        int limit = params.getLimit();
        try (DataSet ds = DB.queryDataSet("MessageCenter.wf_msgreceiver.getMessageDataListForApi", DBRoute.workflow,
                sql.toString(), paramList.toArray())) {
            Iterator<Row> rows = ds.iterator();
            int index = 0;
            // A limit of 0 returns every row, as the hand-built query does; otherwise rows start to
            // start + limit - 1.
            while (rows.hasNext() && (limit == 0 || index < start + limit)) {
                Row row = rows.next();
                index++;
                // When limit is 0, start is ignored and rows are taken from the first. Otherwise,
                // with start 10 and limit 5, rows with index 1 to 10 are skipped and rows 11 to 15
                // are kept, and the loop stops before reading row 16.
                if (limit != 0 && index <= start) {
                    continue;
                }
                Map<String, Object> msg = new HashMap<>(RESULTKEYS.length);
                for (String key : RESULTKEYS) {
                    msg.put(key, row.get(key));
                }
                msgData.add(msg);
            }
        }
        return msgData;
    }

    /**
     * Null, blank and the literal string "null" all count as absent, so callers only need to test
     * each filter against null.
     */
    private static String filterValue(Map<String, String> filterMap, String key) {
        String value = filterMap.get(key);
        if (StringUtils.isBlank(value) || "null".equals(value)) {
            return null;
        }
        return value;
    }
}

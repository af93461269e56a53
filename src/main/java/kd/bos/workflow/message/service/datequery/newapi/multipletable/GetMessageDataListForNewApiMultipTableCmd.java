/*
 * Lists one page of a user's messages of one type. The type is resolved to an id, the requested
 * fields are mapped to select expressions through fieldColumns, and appendFromAndWhere adds the
 * joins and conditions with their parameters. fieldColumns and appendFromAndWhere are the two
 * methods a subclass overrides to read the same fields from other tables, and the count command
 * reuses appendFromAndWhere. Paging happens while the newest-first result is read.
 */
package kd.bos.workflow.message.service.datequery.newapi.multipletable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.message.service.util.MessageOperateUtils;

/**
 * One page of a user's messages of one message type for the message centre API, read from the
 * receiver rows joined with the message and its texts in the request language, newest first.
 * <p>
 * Each row holds the requested fields of the message list (wf_msg_message list metadata), all of
 * them when none are requested. The result holds the rows under "data".
 */
public class GetMessageDataListForNewApiMultipTableCmd {

    private static final String MSGMESSAGEENTITY = "wf_msg_message";
    private static final String DATA = "data";

    private final MessageCenterParams params;
    private final String messageType;

    public GetMessageDataListForNewApiMultipTableCmd(MessageCenterParams params, String messageType) {
        this.params = params;
        this.messageType = messageType;
    }

    public Map<String, Object> execute(CommandContext commandContext) {
        // data is put in before any check, so every return carries a list, which is empty when the
        // type is unknown.
        Map<String, Object> result = new HashMap<>(2);
        List<Map<String, Object>> rows = new ArrayList<>();
        result.put(DATA, rows);
        Long typeId = MessageOperateUtils.getMessageTypeId(messageType);
        if (typeId == null) {
            return result;
        }

        Map<String, String> fieldColumns = fieldColumns();
        // When list fields are null or empty, every key of fieldColumns is used, in its order.
        List<String> fields = params.getListFields() == null || params.getListFields().isEmpty()
                ? new ArrayList<>(fieldColumns.keySet()) : params.getListFields();
        List<String> columns = new ArrayList<>(fields.size());
        // The caller has checked the fields against the list's fields.
        for (String field : fields) {
            String column = fieldColumns.get(field);
            // A repeated field key adds its column once; in the output map it fills one entry.
            if (!columns.contains(column)) {
                columns.add(column);
            }
        }

        List<Object> paramList = new ArrayList<>();
        // The expressions go into the select list as written, so each must end with its alias.
        StringBuilder sql = new StringBuilder("select ").append(String.join(", ", columns));
        appendFromAndWhere(sql, paramList, params.getUserId(), typeId);
        // Ordered by the message's creation date, newest first.
        sql.append(" order by a.fcreatedate desc");

        int start = Math.max(params.getStart(), 0);
        // Unlike the API command, a limit of 0 returns no rows here, because the loop only runs
        // while index is below start + limit. Start 20 with limit 10 keeps rows 21 to 30.
        int limit = params.getLimit();
        try (DataSet ds = DB.queryDataSet("MessageCenter." + getClass().getSimpleName(), DBRoute.workflow,
                sql.toString(), paramList.toArray())) {
            Iterator<Row> iterator = ds.iterator();
            int index = 0;
            while (iterator.hasNext() && index < start + limit) {
                Row row = iterator.next();
                index++;
                if (index <= start) {
                    continue;
                }
                Map<String, Object> data = new LinkedHashMap<>(fields.size());
                for (String field : fields) {
                    // Values are read by field key, which works because every select expression is
                    // aliased as its key.
                    data.put(field, row.get(field));
                }
                rows.add(data);
            }
        }
        return result;
    }

    /**
     * List field key -> select expression (aliased as the key).
     */
    protected Map<String, String> fieldColumns() {
        // The insertion order, kept by LinkedHashMap, is the field order used when no fields are
        // requested.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("id", "a.fid id");
        columns.put("title", WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b", "ftitle", "title", "title"));
        columns.put("sendername", WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b", "fsendername",
                "sendername", "sendername"));
        columns.put("createdate", "a.fcreatedate createdate");
        columns.put("tag", WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b", "ftag", "tag", "tag"));
        // Read state comes from the receiver row c; the other fields come from the message a and
        // its texts b.
        columns.put("readstate", "c.freadstate readstate");
        return columns;
    }

    /**
     * The receiver rows of the user and the message type, with their message and its texts in the
     * request language.
     */
    protected void appendFromAndWhere(StringBuilder sql, List<Object> paramList, Long userId, Long typeId) {
        sql.append(" from t_wf_msgreceiver c inner join t_wf_message a on c.fmessageid = a.fid");
        sql.append(" inner join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ?");
        // The language parameter is added before user and type because its placeholder comes first
        // in the SQL.
        paramList.add(RequestContext.get().getLang().toString());
        sql.append(" where c.freceiverid = ? and a.ftype = ?");
        paramList.add(userId);
        paramList.add(typeId);
    }
}

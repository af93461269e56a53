/*
 * Keeps all of the multi-table list command's paging and field mapping and replaces only its two
 * table-dependent parts. fieldColumns reads every field from the receiver row a and its text row
 * b. appendFromAndWhere joins the receiver table with its own text table in the request language
 * instead of the message tables. The field keys and aliases stay the same, so callers and the
 * count command see rows of the same shape.
 */
package kd.bos.workflow.message.service.datequery.newapi.singletable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.message.service.datequery.newapi.multipletable.GetMessageDataListForNewApiMultipTableCmd;

/**
 * One page of a user's messages of one message type for the message centre API, read from the
 * receiver rows and their texts in the request language alone (the receiver rows carry the
 * message's list columns once the receiver repair is complete), newest first.
 */
public class GetMessageDataListForNewApiSingleTableCmd extends GetMessageDataListForNewApiMultipTableCmd {

    /**
     * The entity name passed to WfMultiLangUtils for the receiver's multi-language fields.
     */
    private static final String MSGRECEIVERENTITY = "wf_msg_receiver";

    public GetMessageDataListForNewApiSingleTableCmd(MessageCenterParams params, String messageType) {
        super(params, messageType);
    }

    /**
     * List field key -> select expression (aliased as the key).
     */
    @Override
    protected Map<String, String> fieldColumns() {
        Map<String, String> columns = new LinkedHashMap<>();
        // The message id, not the receiver row's own fid, so the ids match those of the
        // multi-table list.
        columns.put("id", "a.fmessageid id");
        columns.put("title", WfMultiLangUtils.getGeneralLangSQL(MSGRECEIVERENTITY, "a", "b", "ftitle", "title", "title"));
        columns.put("sendername", WfMultiLangUtils.getGeneralLangSQL(MSGRECEIVERENTITY, "a", "b", "fsendername",
                "sendername", "sendername"));
        columns.put("createdate", "a.fcreatedate createdate");
        columns.put("tag", WfMultiLangUtils.getGeneralLangSQL(MSGRECEIVERENTITY, "a", "b", "ftag", "tag", "tag"));
        columns.put("readstate", "a.freadstate readstate");
        return columns;
    }

    /**
     * The receiver rows of the user and the message type, with their texts in the request language.
     */
    @Override
    protected void appendFromAndWhere(StringBuilder sql, List<Object> paramList, Long userId, Long typeId) {
        sql.append(" from t_wf_msgreceiver a inner join t_wf_msgreceiver_l b on a.fid = b.fid and b.flocaleid = ?");
        paramList.add(RequestContext.get().getLang().toString());
        // User and type are matched on the receiver row itself, so no message join is needed.
        sql.append(" where a.freceiverid = ? and a.ftype = ?");
        paramList.add(userId);
        paramList.add(typeId);
    }
}

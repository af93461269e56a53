/*
 * Counts a user's messages of one type using the same from and where clauses as the matching list
 * command, so the count agrees with the listed rows. The clauses come from listCmd, which
 * subclasses override to count on other tables. The list command is never executed here; it is
 * only asked to append its clauses.
 */
package kd.bos.workflow.message.service.datequery.newapi.multipletable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.message.service.util.MessageOperateUtils;

/**
 * The number of a user's messages of one message type, counted as
 * GetMessageDataListForNewApiMultipTableCmd lists them.
 */
public class GetMessageDataCountForNewApiMultipTableCmd {

    private final MessageCenterParams params;
    private final String dataQueryType;

    public GetMessageDataCountForNewApiMultipTableCmd(MessageCenterParams params, String dataQueryType) {
        this.params = params;
        this.dataQueryType = dataQueryType;
    }

    public Long execute(CommandContext commandContext) {
        Long typeId = MessageOperateUtils.getMessageTypeId(dataQueryType);
        if (typeId == null) {
            // A type that resolves to no id counts as 0 without running a query.
            return 0L;
        }
        // Falls back to the current request user when WfUtils.isEmpty finds no user id in the
        // params.
        Long userId = WfUtils.isEmpty(params.getUserId()) ? RequestContext.get().getCurrUserId() : params.getUserId();
        List<Object> paramList = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select count(1) msgcount");
        // select count(1) is written first; the list command appends from and where and adds its
        // parameters to paramList in placeholder order.
        listCmd(params, dataQueryType).appendFromAndWhere(sql, paramList, userId, typeId);

        long count = 0L;
        try (DataSet ds = DB.queryDataSet("MessageCenter." + getClass().getSimpleName(), DBRoute.workflow,
                sql.toString(), paramList.toArray())) {
            Iterator<Row> iterator = ds.iterator();
            if (iterator.hasNext()) {
                Long value = iterator.next().getLong("msgcount");
                // No row and a null count both give 0.
                count = value == null ? 0L : value;
            }
        }
        return count;
    }

    /**
     * The list command whose rows are counted.
     */
    protected GetMessageDataListForNewApiMultipTableCmd listCmd(MessageCenterParams params, String messageType) {
        // The returned command is only used to append clauses, so an override decides which tables
        // are counted.
        return new GetMessageDataListForNewApiMultipTableCmd(params, messageType);
    }
}

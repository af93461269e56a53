/*
 * Counts the rows that the message centre list would show for the same query params. It builds the
 * same MessageCenterFilter and passes its parts to MessageOperateUtils.getMessageDataCount.
 */
package kd.bos.workflow.message.service.datequery.messsagecenter;

import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.message.service.datequery.messsagecenter.GetMessageDataListForMessageCenterCmd.MessageCenterFilter;
import kd.bos.workflow.message.service.util.MessageOperateUtils;

/**
 * The number of a user's messages in the message centre list, for the same filters as
 * GetMessageDataListForMessageCenterCmd.
 */
public class GetMessageDataCountForMessageCenterCmd {

    private final ProcessDataEntityQueryParams params;

    public GetMessageDataCountForMessageCenterCmd(ProcessDataEntityQueryParams params) {
        this.params = params;
    }

    public Long execute(CommandContext commandContext) {
        MessageCenterFilter filter = new MessageCenterFilter(params.getSqlFilterMap());
        // An unknown msgType counts as 0 without running the count query, which matches the empty
        // collection the list command returns.
        if (filter.isUnknownType()) {
            return 0L;
        }
        // The user id is passed as a string, in the same form the list command uses.
        return MessageOperateUtils.getMessageDataCount(String.valueOf(params.getUserId()), filter.getEntityNumber(),
                filter.getTypeId(), filter.getReadState(), filter.getFilterSql());
    }
}

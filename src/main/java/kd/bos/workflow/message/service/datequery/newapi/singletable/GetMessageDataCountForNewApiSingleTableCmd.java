/*
 * Counts a user's messages of one type exactly as the multi-table count does, but takes its from
 * and where clauses from GetMessageDataListForNewApiSingleTableCmd, so only the receiver table and
 * its texts are read.
 */
package kd.bos.workflow.message.service.datequery.newapi.singletable;

import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.message.service.datequery.newapi.multipletable.GetMessageDataCountForNewApiMultipTableCmd;
import kd.bos.workflow.message.service.datequery.newapi.multipletable.GetMessageDataListForNewApiMultipTableCmd;

/**
 * The number of a user's messages of one message type, counted on the receiver rows as
 * GetMessageDataListForNewApiSingleTableCmd lists them.
 */
public class GetMessageDataCountForNewApiSingleTableCmd extends GetMessageDataCountForNewApiMultipTableCmd {

    public GetMessageDataCountForNewApiSingleTableCmd(MessageCenterParams params, String dataQueryType) {
        super(params, dataQueryType);
    }

    @Override
    protected GetMessageDataListForNewApiMultipTableCmd listCmd(MessageCenterParams params, String messageType) {
        // Only the list command changes; counting, type lookup and the user fallback stay in the
        // parent.
        return new GetMessageDataListForNewApiSingleTableCmd(params, messageType);
    }
}

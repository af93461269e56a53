// Stand-in for the platform: the fail-message store (entity wf_msg_failmessage) that the resend timer reads.
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.SendMessageContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class FailMessageUtil {

    private static final String ENTITY = "wf_msg_failmessage";

    // Read-back: ids of the fail rows resent, and the messages handed in for resending.
    public static final List<Long> RESENT_IDS = new CopyOnWriteArrayList<>();
    public static final List<MessageInfo> RESENT_MESSAGES = new CopyOnWriteArrayList<>();

    // One row per channel message (id = its channel message id, the message as JSON), state "fail", retry 0.
    public static void saveFailMessage(List<MessageInfo> messageInfos, SendMessageContext context) {
        if (messageInfos == null || messageInfos.isEmpty()) {
            return;
        }
        Date now = new Date();
        List<DynamicObject> rows = new ArrayList<>(messageInfos.size());
        for (MessageInfo messageInfo : messageInfos) {
            Long id = messageInfo.getChannelMsgId();
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("id", id != null ? id : DBServiceHelper.genGlobalLongId());
            row.set("notifytype", messageInfo.getNotifyType());
            row.set("messageinfo", JSON.toJSONString(messageInfo));
            row.set("state", "fail");
            row.set("retry", 0);
            row.set("createdate", now);
            row.set("modifydate", now);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    // Resends by fail-row id and/or by message (its channel message id); each stored row counts one more retry.
    public static void batchResendFailMessage(List<Long> channelMsgIds, List<MessageInfo> messageInfos) {
        List<Long> ids = new ArrayList<>();
        if (channelMsgIds != null) {
            ids.addAll(channelMsgIds);
        }
        if (messageInfos != null) {
            for (MessageInfo messageInfo : messageInfos) {
                RESENT_MESSAGES.add(messageInfo);
                if (messageInfo.getChannelMsgId() != null) {
                    ids.add(messageInfo.getChannelMsgId());
                }
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,state,retry,modifydate",
                new QFilter[] {new QFilter("id", "in", ids)});
        if (rows == null || rows.length == 0) {
            return;
        }
        Date now = new Date();
        for (DynamicObject row : rows) {
            row.set("retry", row.getInt("retry") + 1);
            row.set("modifydate", now);
            RESENT_IDS.add(row.getLong("id"));
        }
        SaveServiceHelper.save(rows);
    }
}

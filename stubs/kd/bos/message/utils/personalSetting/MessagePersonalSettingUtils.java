// Stand-in for the platform: a user's unread messages for the personal centre, read from the message tables.
package kd.bos.message.utils.personalSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MessagePersonalSettingUtils {

    private static final String TASK_ENTITY = "wf_task";
    private static final String[] COLUMNS = {"id", "type", "createdate", "contenturl", "entitynumber", "bizdataid",
            "title", "content", "sendername"};

    // TASK: unread messages about tasks (entity wf_task); MESSAGE: the other unread messages. Newest first, at most top.
    public static List<Map<String, Object>> getToHandleTaskUnreadMessageData(Long userId, Integer top,
            PersonalSettingInfo.SourceTypeEnum sourceType) {
        StringBuilder sql = new StringBuilder("select a.fid id, a.ftype type, a.fcreatedate createdate, ");
        sql.append("a.fcontenturl contenturl, a.fentitynumber entitynumber, a.fbizdataid bizdataid, ");
        sql.append("b.ftitle title, b.fcontent content, b.fsendername sendername ");
        sql.append("from t_wf_msgreceiver c inner join t_wf_message a on c.fmessageid = a.fid ");
        sql.append("left join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append("where c.freceiverid = ? and c.freadstate = ? ");
        if (sourceType == PersonalSettingInfo.SourceTypeEnum.TASK) {
            sql.append("and a.fentitynumber = ? ");
        } else {
            sql.append("and (a.fentitynumber is null or a.fentitynumber <> ?) ");
        }
        sql.append("order by a.fcreatedate desc, a.fid desc");
        Object[] params = {RequestContext.get().getLang().toString(), userId, "unread", TASK_ENTITY};

        List<Map<String, Object>> data = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet("MessagePersonalSettingUtils.getToHandleTaskUnreadMessageData",
                DBRoute.workflow, sql.toString(), params)) {
            Iterator<Row> rows = dataSet.iterator();
            while (rows.hasNext() && (top == null || top <= 0 || data.size() < top)) {
                Row row = rows.next();
                Map<String, Object> item = new HashMap<>();
                for (String column : COLUMNS) {
                    item.put(column, row.get(column));
                }
                data.add(item);
            }
        }
        return data;
    }
}

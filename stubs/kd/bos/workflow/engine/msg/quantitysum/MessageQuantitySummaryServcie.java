// Stand-in for the platform: users' message and task counts in t_msg_quantitysum, recounted from the business data when read; badges kept in AVATAR_BADGES.
package kd.bos.workflow.engine.msg.quantitysum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.DBServiceHelper;

public class MessageQuantitySummaryServcie {
    // user id -> the badge count last pushed to the user's avatar (unread messages + tasks to handle).
    public static final Map<Long, Integer> AVATAR_BADGES = new ConcurrentHashMap<>();

    private static final String MAINPAGECARD = "mainPageCard";
    private static final String MSG = "msg";

    // data type -> count of the user's tasks (user id bound once).
    private static final String[][] TASK_COUNTS = {
        {"tohandle", "select count(1) cnt from t_wf_participant p inner join t_wf_task t on p.ftaskid = t.fid where p.fuserid = ?"},
        {"handled", "select count(1) cnt from t_wf_hitaskinst where fassigneeid = ?"},
        {"toapply", "select count(1) cnt from t_wf_task where fstarterid = ?"},
        {"applyed", "select count(1) cnt from t_wf_hitaskinst where fstarterid = ?"},
        {"toapplynew", "select count(1) cnt from t_wf_task where fstarterid = ?"},
        {"applyednew", "select count(1) cnt from t_wf_hitaskinst where fstarterid = ?"}};

    // The user's counts of the data type, all of them for "mainPageCard"; the user is recounted first.
    public List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId, String dataType) {
        correctQuantitySummaryFromBizData(userId);
        List<QuantitySummaryInfo> infos = read(userId);
        if (MAINPAGECARD.equals(dataType)) {
            return infos;
        }
        List<QuantitySummaryInfo> result = new ArrayList<>();
        for (QuantitySummaryInfo info : infos) {
            if (dataType != null && dataType.equalsIgnoreCase(info.getDataType())) {
                result.add(info);
            }
        }
        return result;
    }

    // Sum of the counts of the data type, of one bill type when billType is given.
    public int getQuantitySummaryCount(List<QuantitySummaryInfo> infos, String dataType, String billType) {
        int count = 0;
        for (QuantitySummaryInfo info : infos) {
            boolean sameBillType = billType == null || billType.equals(info.getBillType());
            if (dataType != null && dataType.equalsIgnoreCase(info.getDataType()) && sameBillType) {
                count += info.getQuantitysum();
            }
        }
        return count;
    }

    // Recounts each user's rows from the business data, then pushes the badge.
    public void updateUserAvatarBadge(Set<Long> userIds) {
        for (Long userId : userIds) {
            List<QuantitySummaryInfo> infos = getMsgQuantitySummary(userId, MAINPAGECARD);
            AVATAR_BADGES.put(userId, getQuantitySummaryCount(infos, MSG, null) + getQuantitySummaryCount(infos, "tohandle", null));
        }
    }

    // The counts of the item keys: a key names a data type; "unread" and message type ids name the message counts.
    public List<QuantitySummaryInfo> getMsgQuantitySummaryByItemKey(Long userId, String dataType, List<String> itemKeys) {
        boolean withMessages = false;
        List<String> dataTypes = new ArrayList<>();
        for (String key : itemKeys) {
            if ("unread".equalsIgnoreCase(key) || MessageQuantitySummaryCorrectUtils.isNumeric(key)) {
                withMessages = true;
            } else {
                dataTypes.add(key.toLowerCase());
            }
        }
        List<QuantitySummaryInfo> result = new ArrayList<>();
        for (QuantitySummaryInfo info : getMsgQuantitySummary(userId, dataType)) {
            String type = String.valueOf(info.getDataType()).toLowerCase();
            if (dataTypes.contains(type) || withMessages && MSG.equals(type)) {
                result.add(info);
            }
        }
        return result;
    }

    public void correctQuantitySummaryFromBizData(List<Long> userIds) {
        for (Long userId : userIds) {
            correctQuantitySummaryFromBizData(userId);
        }
    }

    // Replaces the user's rows: unread messages per message type number ("msg"), and the task and apply counts.
    public void correctQuantitySummaryFromBizData(Long userId) {
        List<Object[]> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("wf.MessageQuantitySummaryServcie.msg", DBRoute.workflow,
                "select t.fnumber billtype, count(1) cnt from t_wf_msgreceiver c inner join t_msg_type t on c.ftype = t.fid"
                        + " where c.freceiverid = ? and c.freadstate = 'unread' group by t.fnumber", new Object[] {userId})) {
            for (Row row : ds) {
                rows.add(new Object[] {DBServiceHelper.genGlobalLongId(), userId, MSG, row.getString("billtype"),
                        row.getInteger("cnt")});
            }
        }
        for (String[] taskCount : TASK_COUNTS) {
            try (DataSet ds = DB.queryDataSet("wf.MessageQuantitySummaryServcie." + taskCount[0], DBRoute.workflow,
                    taskCount[1], new Object[] {userId})) {
                for (Row row : ds) {
                    rows.add(new Object[] {DBServiceHelper.genGlobalLongId(), userId, taskCount[0], null, row.getInteger("cnt")});
                }
            }
        }
        TXHandle tx = TX.requiresNew();
        try {
            DB.execute(DBRoute.workflow, "delete from t_msg_quantitysum where fuserid = ?", new Object[] {userId});
            DB.executeBatch(DBRoute.workflow, "insert into t_msg_quantitysum (fid, fuserid, fdatatype, fbilltype, fquantitysum)"
                    + " values (?, ?, ?, ?, ?)", rows);
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    private static List<QuantitySummaryInfo> read(Long userId) {
        List<QuantitySummaryInfo> infos = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("wf.MessageQuantitySummaryServcie.read", DBRoute.workflow,
                "select fdatatype, fbilltype, fquantitysum from t_msg_quantitysum where fuserid = ?", new Object[] {userId})) {
            for (Row row : ds) {
                QuantitySummaryInfo info = new QuantitySummaryInfo();
                info.setDataType(row.getString("fdatatype"));
                info.setBillType(row.getString("fbilltype"));
                Integer count = row.getInteger("fquantitysum");
                info.setQuantitysum(count == null ? 0 : count);
                infos.add(info);
            }
        }
        return infos;
    }
}

// Stand-in for the platform: the workflow task service over t_wf_task, t_wf_participant and t_wf_hitaskinst.
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.message.utils.CustomTaskUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.MessageCenterParams;

public class TaskService {
    private static final String TASK_COLUMNS = "fid, fname, fsubject, fcategory, fstarterid, fentitynumber, fbusinesskey, fbillno, fcreatedate";
    private static final String[] TASK_KEYS = {"id", "name", "subject", "category", "starterid", "entitynumber", "businesskey", "billno", "createdate"};

    // Inserts the task and one participant row per participant; the result's data is the new task id.
    public Map<String, Object> createTask(TaskEntityInfo info) {
        long taskId = DBServiceHelper.genGlobalLongId();
        DB.execute(DBRoute.workflow, "insert into t_wf_task (" + TASK_COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {taskId, text(info.getName()), text(info.getSubject()), info.getCategory(), info.getStarterId(),
                        info.getEntityNumber(), info.getBusinessKey(), info.getBillNo(), new Date()});
        List<Long> userIds = new ArrayList<>();
        if (info.getParticipantInfos() != null) {
            for (ParticipantInfo participant : info.getParticipantInfos()) {
                if (participant != null && participant.getUserId() != null) {
                    userIds.add(participant.getUserId());
                }
            }
        }
        insertParticipants(taskId, userIds);
        return CustomTaskUtils.getResult(Boolean.TRUE, "task create success", String.valueOf(taskId));
    }

    // Moves each task the user takes part in to t_wf_hitaskinst; JSON of the completed and failed ids.
    public String batchCompleteCustomTask(List<Long> taskIds, Long userId, ILocaleString opinion, Boolean flag,
            Map<String, Object> variables) {
        List<Long> completed = new ArrayList<>();
        List<Long> failed = new ArrayList<>();
        for (Long taskId : taskIds) {
            if (taskId == null || !isParticipant(taskId, userId)) {
                failed.add(taskId);
                continue;
            }
            complete(taskId, userId);
            completed.add(taskId);
        }
        JSONObject result = new JSONObject();
        result.put("completedTaskIds", completed);
        result.put("failedTaskIds", failed);
        return result.toJSONString();
    }

    // Replaces the participants of the task with the users ("1,2"); "details" tells why it failed.
    public Map<String, String> adminTransferTasks(String taskId, String userIds, ILocaleString opinion, boolean flag) {
        Map<String, String> result = new HashMap<>();
        result.put("taskId", taskId);
        Long id = toLong(taskId);
        if (id == null || !taskExists(id)) {
            result.put("details", String.format("task [%s] does not exist", taskId));
            return result;
        }
        List<Long> users = new ArrayList<>();
        for (String user : userIds == null ? new String[0] : userIds.split(",")) {
            Long userId = toLong(user);
            if (userId != null) {
                users.add(userId);
            }
        }
        if (users.isEmpty()) {
            result.put("details", String.format("no user to transfer task [%s] to", taskId));
            return result;
        }
        DB.execute(DBRoute.workflow, "delete from t_wf_participant where ftaskid = ?", new Object[] {id});
        insertParticipants(id, users);
        result.put("userIds", WfUtils.listToString(users, ","));
        return result;
    }

    public Map<String, Object> batchDeleteTasks(List<Long> taskIds) {
        List<Long> deleted = new ArrayList<>();
        List<Long> notFound = new ArrayList<>();
        for (Long taskId : taskIds) {
            if (taskId != null && taskExists(taskId)) {
                deleteTask(taskId);
                deleted.add(taskId);
            } else {
                notFound.add(taskId);
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("deletedTaskIds", deleted);
        data.put("notFoundTaskIds", notFound);
        boolean success = notFound.isEmpty();
        return CustomTaskUtils.getResult(success, success ? "task delete success" : "some tasks do not exist", data);
    }

    // One page (start, limit; limit 0 = all) of the user's tasks of the query type, newest first, under "data".
    public Map<String, Object> getMessageCenterDatas(String dataQueryType, MessageCenterParams params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] query = query(dataQueryType);
        if (query != null) {
            String sql = "select " + columns(query[0]) + " from " + query[0] + " t where " + query[1] + " order by t.fcreatedate desc";
            try (DataSet ds = DB.queryDataSet("wf.TaskService.getMessageCenterDatas", DBRoute.workflow, sql,
                    new Object[] {params.getUserId()})) {
                for (Row row : ds) {
                    rows.add(toMap(row, query[0], params.getListFields()));
                }
            }
        }
        int from = Math.min(Math.max(params.getStart(), 0), rows.size());
        int to = params.getLimit() <= 0 ? rows.size() : Math.min(from + params.getLimit(), rows.size());
        Map<String, Object> result = new HashMap<>();
        result.put("data", new ArrayList<>(rows.subList(from, to)));
        return result;
    }

    public Long getMessageCenterDataCount(String dataQueryType, MessageCenterParams params) {
        String[] query = query(dataQueryType);
        if (query == null) {
            return 0L;
        }
        String sql = "select count(1) cnt from " + query[0] + " t where " + query[1];
        try (DataSet ds = DB.queryDataSet("wf.TaskService.getMessageCenterDataCount", DBRoute.workflow, sql,
                new Object[] {params.getUserId()})) {
            for (Row row : ds) {
                return row.getLong("cnt");
            }
        }
        return 0L;
    }

    // {table, condition on the user id}: open tasks the user takes part in or started, done tasks the user handled or started.
    private static String[] query(String dataQueryType) {
        if (dataQueryType == null) {
            return null;
        }
        switch (dataQueryType) {
            case "toHandle":
            case "transferToHandle":
            case "delegateToHandle":
                return new String[] {"t_wf_task", "exists (select 1 from t_wf_participant p where p.ftaskid = t.fid and p.fuserid = ?)"};
            case "handled":
            case "transferHandled":
            case "delegateHandled":
                return new String[] {"t_wf_hitaskinst", "t.fassigneeid = ?"};
            case "toApply":
                return new String[] {"t_wf_task", "t.fstarterid = ?"};
            case "applyed":
                return new String[] {"t_wf_hitaskinst", "t.fstarterid = ?"};
            default:
                return null;
        }
    }

    private static String columns(String table) {
        String columns = "t." + TASK_COLUMNS.replace(", ", ", t.");
        return "t_wf_hitaskinst".equals(table) ? columns + ", t.fassigneeid, t.fendtime" : columns;
    }

    // The row by key (id, subject, ...): the listed fields when given (null for a field the table lacks), else all.
    private static Map<String, Object> toMap(Row row, String table, List<String> fields) {
        List<String> keys = new ArrayList<>(List.of(TASK_KEYS));
        if ("t_wf_hitaskinst".equals(table)) {
            keys.add("assigneeid");
            keys.add("endtime");
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : fields == null || fields.isEmpty() ? keys : fields) {
            values.put(key, keys.contains(key) ? row.get("f" + key) : null);
        }
        return values;
    }

    // Moves the task to t_wf_hitaskinst as handled by the user; also used by TaskRuntimeService.
    public static void complete(Long taskId, Long userId) {
        DB.execute(DBRoute.workflow, "insert into t_wf_hitaskinst (" + TASK_COLUMNS + ") select " + TASK_COLUMNS
                + " from t_wf_task where fid = ?", new Object[] {taskId});
        DB.execute(DBRoute.workflow, "update t_wf_hitaskinst set fassigneeid = ?, fendtime = ? where fid = ?",
                new Object[] {userId, new Date(), taskId});
        deleteTask(taskId);
    }

    public static boolean taskExists(Long taskId) {
        try (DataSet ds = DB.queryDataSet("wf.TaskService.taskExists", DBRoute.workflow,
                "select fid from t_wf_task where fid = ?", new Object[] {taskId})) {
            return ds.iterator().hasNext();
        }
    }

    public static boolean isParticipant(Long taskId, Long userId) {
        try (DataSet ds = DB.queryDataSet("wf.TaskService.isParticipant", DBRoute.workflow,
                "select ftaskid from t_wf_participant where ftaskid = ? and fuserid = ?", new Object[] {taskId, userId})) {
            return ds.iterator().hasNext();
        }
    }

    public static void insertParticipants(Long taskId, List<Long> userIds) {
        List<Object[]> rows = new ArrayList<>();
        for (Long userId : userIds == null ? List.<Long>of() : userIds) {
            rows.add(new Object[] {DBServiceHelper.genGlobalLongId(), taskId, userId});
        }
        if (!rows.isEmpty()) {
            DB.executeBatch(DBRoute.workflow, "insert into t_wf_participant (fid, ftaskid, fuserid) values (?, ?, ?)", rows);
        }
    }

    public static void deleteTask(Long taskId) {
        DB.execute(DBRoute.workflow, "delete from t_wf_participant where ftaskid = ?", new Object[] {taskId});
        DB.execute(DBRoute.workflow, "delete from t_wf_task where fid = ?", new Object[] {taskId});
    }

    private static String text(ILocaleString value) {
        return value == null ? null : value.getLocaleValue();
    }

    private static Long toLong(String value) {
        try {
            return value == null ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

// Stand-in for the platform: the business-task runtime over t_wf_task, t_wf_participant and t_wf_hitaskinst; keeps every call in CALLS.
package kd.bos.workflow.task.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.operation.CirculateOperationParam;
import kd.bos.workflow.engine.task.operation.CompleteOperationParam;
import kd.bos.workflow.engine.task.operation.DeleteOperationParam;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;
import kd.bos.workflow.engine.task.operation.UpdateParticipantParam;

public class TaskRuntimeService {
    private static final String COLUMNS = "fid, fname, fsubject, fcategory, fstarterid, fentitynumber, fbusinesskey, fbillno, fcreatedate";
    // Each call: {method name, argument}.
    public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());

    public static TaskRuntimeService create() {
        return new TaskRuntimeService();
    }

    // Stores the task (t_wf_task, t_wf_participant) and answers its id.
    public TaskInfo createBizTask(TaskEntityInfo info) {
        CALLS.add(new Object[] {"createBizTask", info});
        Map<String, Object> result = new TaskService().createTask(info);
        return new TaskInfo(Long.valueOf(String.valueOf(result.get("data"))));
    }

    // Moves each task the handler takes part in to t_wf_hitaskinst.
    public BatchOperateResult completeBizTask(CompleteOperationParam param) {
        return apply("completeBizTask", param, param.getTaskIds(), param.getUserId(), taskId -> {
            DB.execute(DBRoute.workflow, "insert into t_wf_hitaskinst (" + COLUMNS + ") select " + COLUMNS
                    + " from t_wf_task where fid = ?", new Object[] {taskId});
            DB.execute(DBRoute.workflow, "update t_wf_hitaskinst set fassigneeid = ?, fendtime = ? where fid = ?",
                    new Object[] {param.getUserId(), new Date(), taskId});
            delete(taskId);
        });
    }

    public BatchOperateResult deleteBizTask(DeleteOperationParam param) {
        return apply("deleteBizTask", param, param.getTaskIds(), null, TaskRuntimeService::delete);
    }

    // The user's part in each task goes to the other user.
    public BatchOperateResult transferBizTask(TransferOperationParam param) {
        return apply("transferBizTask", param, param.getTaskIds(), param.getUserId(), taskId -> DB.execute(DBRoute.workflow,
                "update t_wf_participant set fuserid = ? where ftaskid = ? and fuserid = ?",
                new Object[] {param.getToUserId(), taskId, param.getUserId()}));
    }

    // The users replace the participants of each task.
    public BatchOperateResult updateParticipant(UpdateParticipantParam param) {
        return apply("updateParticipant", param, param.getTaskIds(), null, taskId -> {
            DB.execute(DBRoute.workflow, "delete from t_wf_participant where ftaskid = ?", new Object[] {taskId});
            addParticipants(taskId, param.getUserIds());
        });
    }

    // The users join the participants of each task.
    public BatchOperateResult circulateBizTask(CirculateOperationParam param) {
        return apply("circulateBizTask", param, param.getTaskIds(), null, taskId -> addParticipants(taskId, param.getUserIds()));
    }

    // Changes each open task (that the user takes part in, when a user is given); the others fail.
    private static BatchOperateResult apply(String method, Object param, List<Long> taskIds, Long userId, Consumer<Long> change) {
        CALLS.add(new Object[] {method, param});
        BatchOperateResult result = new BatchOperateResult();
        for (Long taskId : taskIds == null ? new ArrayList<Long>() : taskIds) {
            String sql = "select fid from t_wf_task t where fid = ?" + (userId == null ? ""
                    : " and exists (select 1 from t_wf_participant p where p.ftaskid = t.fid and p.fuserid = ?)");
            boolean open;
            try (DataSet ds = DB.queryDataSet("wf.TaskRuntimeService." + method, DBRoute.workflow, sql,
                    userId == null ? new Object[] {taskId} : new Object[] {taskId, userId})) {
                open = ds.iterator().hasNext();
            }
            if (open) {
                change.accept(taskId);
                result.getSuccessTaskIds().add(taskId);
            } else {
                result.getFailedTaskIds().add(taskId);
            }
        }
        return result;
    }

    private static void addParticipants(Long taskId, List<Long> userIds) {
        List<Object[]> rows = new ArrayList<>();
        for (Long userId : userIds == null ? new ArrayList<Long>() : userIds) {
            rows.add(new Object[] {DBServiceHelper.genGlobalLongId(), taskId, userId});
        }
        if (!rows.isEmpty()) {
            DB.executeBatch(DBRoute.workflow, "insert into t_wf_participant (fid, ftaskid, fuserid) values (?, ?, ?)", rows);
        }
    }

    private static void delete(Long taskId) {
        DB.execute(DBRoute.workflow, "delete from t_wf_participant where ftaskid = ?", new Object[] {taskId});
        DB.execute(DBRoute.workflow, "delete from t_wf_task where fid = ?", new Object[] {taskId});
    }
}

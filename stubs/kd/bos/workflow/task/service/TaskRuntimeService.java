// Stand-in for the platform: the business-task runtime over t_wf_task, t_wf_participant and t_wf_hitaskinst; keeps every call in CALLS.
package kd.bos.workflow.task.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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
        return apply("completeBizTask", param, param.getTaskIds(), param.getUserId(),
                taskId -> TaskService.complete(taskId, param.getUserId()));
    }

    public BatchOperateResult deleteBizTask(DeleteOperationParam param) {
        return apply("deleteBizTask", param, param.getTaskIds(), null, TaskService::deleteTask);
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
            TaskService.insertParticipants(taskId, param.getUserIds());
        });
    }

    // The users join the participants of each task.
    public BatchOperateResult circulateBizTask(CirculateOperationParam param) {
        return apply("circulateBizTask", param, param.getTaskIds(), null, taskId -> TaskService.insertParticipants(taskId, param.getUserIds()));
    }

    // Changes each open task (that the user takes part in, when a user is given); the others fail.
    private static BatchOperateResult apply(String method, Object param, List<Long> taskIds, Long userId, Consumer<Long> change) {
        CALLS.add(new Object[] {method, param});
        BatchOperateResult result = new BatchOperateResult();
        for (Long taskId : taskIds == null ? new ArrayList<Long>() : taskIds) {
            if (TaskService.taskExists(taskId) && (userId == null || TaskService.isParticipant(taskId, userId))) {
                change.accept(taskId);
                result.getSuccessTaskIds().add(taskId);
            } else {
                result.getFailedTaskIds().add(taskId);
            }
        }
        return result;
    }
}

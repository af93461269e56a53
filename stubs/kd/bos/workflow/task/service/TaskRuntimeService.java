// Stand-in for the platform: the business-task runtime; keeps every call in CALLS, and creates tasks through the task service.
package kd.bos.workflow.task.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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

    public BatchOperateResult completeBizTask(CompleteOperationParam param) {
        return record("completeBizTask", param);
    }

    public BatchOperateResult deleteBizTask(DeleteOperationParam param) {
        return record("deleteBizTask", param);
    }

    public BatchOperateResult transferBizTask(TransferOperationParam param) {
        return record("transferBizTask", param);
    }

    public BatchOperateResult updateParticipant(UpdateParticipantParam param) {
        return record("updateParticipant", param);
    }

    public BatchOperateResult circulateBizTask(CirculateOperationParam param) {
        return record("circulateBizTask", param);
    }

    private static BatchOperateResult record(String method, Object param) {
        CALLS.add(new Object[] {method, param});
        return new BatchOperateResult();
    }
}

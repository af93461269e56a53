/*
 * Checks the task operations of MessageCenterServiceImpl: creating biz and api tasks, completing,
 * transferring, circulating, updating participants, deleting, and listing or counting tasks.
 * info() builds a TaskEntityInfo. create() passes it to createTask and returns the new id. count()
 * and parts() read t_wf_task, t_wf_participant and t_wf_hitaskinst directly to confirm the effect.
 * Biz-task operations are also checked against the last entry in TaskRuntimeService.CALLS, which
 * records an operation name and the parameter object. setUp() makes 8000001 the request user
 * before each test, and batchComplateTasks falls back to that user when it is given none.
 */
package kd.bos.workflow.message.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.engine.task.operation.*;
import kd.bos.workflow.task.service.TaskRuntimeService;

class TaskJobTest {
    private final MessageCenterServiceImpl service = new MessageCenterServiceImpl();

    @BeforeEach
    void setUp() {
        RequestContext context = new RequestContext();
        context.setUserId("8000001");
        RequestContext.set(context);
    }

    /**
     * Fills every field createTask checks, and adds one participant per user id. Passing no users
     * leaves the participant list empty.
     */
    private static TaskEntityInfo info(String billNo, long starter, Long... users) {
        TaskEntityInfo info = new TaskEntityInfo();
        info.setName(new LocaleString("review"));
        info.setSubject(new LocaleString("review " + billNo));
        info.setCategory("custom");
        info.setStarterId(starter);
        info.setEntityNumber("wf_job8");
        info.setBusinessKey(billNo);
        info.setBillNo(billNo);
        List<ParticipantInfo> participants = new ArrayList<>();
        for (Long user : users) {
            ParticipantInfo participant = new ParticipantInfo();
            participant.setUserId(user);
            participants.add(participant);
        }
        info.setParticipantInfos(participants);
        return info;
    }

    private Long create(String billNo, long starter, Long... users) {
        // The message text of the result is added to the assertion so a refusal shows its reason.
        // On success, data holds the new task id as a String.
        Map<String, Object> result = service.createTask(info(billNo, starter, users));
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        return Long.valueOf((String) result.get("data"));
    }

    private static long count(String sql, Object... params) {
        // The query must return at least one row with a column named c. Only the first row is
        // read.
        try (DataSet ds = DB.queryDataSet("TaskJobTest", DBRoute.workflow, sql, params)) {
            return ds.iterator().next().getLong("c");
        }
    }

    private static long parts(Long taskId, long user) {
        return count("select count(1) c from t_wf_participant where ftaskid = ? and fuserid = ?", taskId, user);
    }

    @Test
    void bizTasksWorkOnTheTaskTables() {
        // Both biz tasks have starter 8000010 and a single participant, 8000011.
        Long t1 = service.createBizTask(info("J8-B1", 8000010L, 8000011L)).getId();
        Long t2 = service.createBizTask(info("J8-B2", 8000010L, 8000011L)).getId();
        assertEquals(1, parts(t1, 8000011L));

        CompleteOperationParam complete = new CompleteOperationParam();
        complete.setTaskIds(List.of(t1, t2));
        complete.setUserId(8000012L);
        // 8000012 is a participant of neither task, so both tasks fail.
        BatchOperateResult none = service.completeBizTask(complete);
        // The param's variables were never set, yet after the call they hold terminal=api. The
        // service supplies this value itself.
        assertEquals("api", complete.getVariables().get("terminal"));
        assertEquals(List.of(t1, t2), none.getFailedTaskIds());
        complete.setUserId(8000011L);
        complete.setTaskIds(List.of(t1));
        assertEquals(List.of(t1), service.completeBizTask(complete).getSuccessTaskIds());
        // The completed task moves into the history table with the completing user as assignee.
        assertEquals(1, count("select count(1) c from t_wf_hitaskinst where fid = ? and fassigneeid = ?", t1, 8000011L));

        TransferOperationParam transfer = new TransferOperationParam();
        transfer.setTaskIds(List.of(t2));
        transfer.setUserId(8000011L);
        transfer.setToUserId(8000013L);
        assertEquals(List.of(t2), service.transferBizTask(transfer).getSuccessTaskIds());
        // The transfer reaches the runtime service with the same param object, not a copy.
        assertSame(transfer, lastRuntimeCall()[1]);
        CirculateOperationParam circulate = new CirculateOperationParam();
        circulate.setTaskIds(List.of(t2));
        circulate.setUserIds(List.of(8000014L));
        assertEquals(List.of(t2), service.circulateBizTask(circulate).getSuccessTaskIds());
        assertSame(circulate, lastRuntimeCall()[1]);
        UpdateParticipantParam update = new UpdateParticipantParam();
        update.setTaskIds(List.of(t1, t2));
        update.setUserIds(List.of(8000015L));
        // t1 is already completed, so only t1 fails the participant update.
        assertEquals(List.of(t1), service.updateParticipant(update).getFailedTaskIds());
        assertSame(update, lastRuntimeCall()[1]);
        DeleteOperationParam delete = new DeleteOperationParam();
        delete.setTaskIds(List.of(t2));
        assertEquals(List.of(t2), service.deleteBizTask(delete).getSuccessTaskIds());
        assertEquals("deleteBizTask", lastRuntimeCall()[0]);
    }

    private static Object[] lastRuntimeCall() {
        // Each entry is an array whose index 0 is the operation name and index 1 is the param
        // passed on.
        return TaskRuntimeService.CALLS.get(TaskRuntimeService.CALLS.size() - 1);
    }

    @Test
    void createTaskRefusesEachMissingField() {
        Long taskId = create("J8-C1", 8000020L, 8000021L, 8000022L);
        assertEquals(1, count("select count(1) c from t_wf_task where fid = ? and fbillno = 'J8-C1'", taskId));
        assertEquals(1, parts(taskId, 8000022L));

        assertEquals("taskEntityInfo is null", service.createTask(null).get("message"));
        TaskEntityInfo noSubject = info("J8-C2", 8000020L, 8000021L);
        // A subject of a single space counts as empty, and the message quotes both the name and
        // the subject.
        noSubject.setSubject(new LocaleString(" "));
        assertEquals("taskEntityInfo name[review] or subject[ ] is null",
                service.createTask(noSubject).get("message"));
        TaskEntityInfo noStarter = info("J8-C2", 8000020L, 8000021L);
        noStarter.setStarterId(null);
        Map<String, Object> refused = service.createTask(noStarter);
        assertEquals(Boolean.FALSE, refused.get("success"));
        // A missing starter yields one message that quotes all five fields checked together,
        // including the null.
        assertEquals("taskEntityInfo category[custom] or starterId[null] or entityNumber[wf_job8] or businessKey[J8-C2],"
                + " billno[J8-C2] is null", refused.get("message"));
        TaskEntityInfo nobody = info("J8-C2", 8000020L);
        assertEquals("taskEntityInfo participants is empty", service.createTask(nobody).get("message"));
        // None of the refused J8-C2 tasks left a row behind.
        assertEquals(0, count("select count(1) c from t_wf_task where fbillno = 'J8-C2'"));
    }

    @Test
    void batchCompleteUsesTheRequestUserWhenNoneGiven() {
        Long mine = create("J8-D1", 8000030L, 8000001L);
        Long other = create("J8-D2", 8000030L, 8000031L);
        Map<String, Object> variables = new HashMap<>();
        variables.put("terminal", "pc");
        // The user is null, so the request user 8000001 completes the tasks. The task assigned to
        // 8000031 fails. The caller's variables map is changed in place: its terminal goes from pc
        // to api.
        Map<String, Object> result = service.batchComplateTasks(List.of(mine, other), null, new LocaleString("ok"), variables);
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals("api", variables.get("terminal"));
        // data is a JSON string, not a map, so it is parsed before the id lists are read.
        Map<?, ?> data = JSON.parseObject((String) result.get("data"));
        assertEquals(List.of(mine), data.get("completedTaskIds"));
        assertEquals(List.of(other), data.get("failedTaskIds"));
        assertEquals(1, count("select count(1) c from t_wf_hitaskinst where fid = ? and fassigneeid = 8000001", mine));

        // Each check answers only its own message. An opinion of empty text is refused even when
        // the task ids are valid.
        assertEquals("taskIds is empty", service.batchComplateTasks(List.of(), 8000031L, new LocaleString("ok"), null).get("message"));
        assertEquals("task opinion is empty", service.batchComplateTasks(List.of(other), 8000031L, new LocaleString(""), null).get("message"));
    }

    @Test
    void updateTaskParticipantFailsOnDetails() {
        Long taskId = create("J8-E1", 8000040L, 8000041L);
        // The participants are replaced, not added to: 8000041 disappears and 8000043 is present.
        Map<String, Object> result = service.updateTaskParticipant(taskId, List.of(8000042L, 8000043L));
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        assertEquals(0, parts(taskId, 8000041L));
        assertEquals(1, parts(taskId, 8000043L));
        // The distributed lock for the task is released once the update finishes.
        assertNull(DLock.getLockInfo("wf/updateparticipant/" + taskId));

        Map<String, Object> failed = service.updateTaskParticipant(-8000040L, List.of(8000042L));
        assertEquals(Boolean.FALSE, failed.get("success"));
        // For a task that does not exist, the message repeats the task and user ids and adds the
        // engine's detail.
        assertEquals("update task [-8000040] participant [[8000042]] fail and details is task [-8000040] does not exist",
                failed.get("message"));
        assertEquals("api parameter taskId[null] or userIds[[]] is null",
                service.updateTaskParticipant(null, List.of()).get("message"));
    }

    @Test
    void batchDeleteTasksHandsOnTheEngineAnswer() {
        Long taskId = create("J8-F1", 8000050L, 8000051L);
        // One real id and one unknown id give success=false. The real task is still deleted and
        // reported under deletedTaskIds.
        Map<String, Object> result = service.batchDeleteTasks(List.of(taskId, -8000050L));
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals(List.of(taskId), ((Map<?, ?>) result.get("data")).get("deletedTaskIds"));
        assertEquals(0, count("select count(1) c from t_wf_task where fid = ?", taskId));
        assertEquals("invoke api fail for taskIds is empty", service.batchDeleteTasks(null).get("message"));
    }

    @Test
    void taskServiceNeedsWorkflowToRun() {
        // With wf.canRunWorkflow=false, getTaskService on a new instance throws this message. The
        // property is cleared in finally so other tests can run the engine.
        System.setProperty("wf.canRunWorkflow", "false");
        try {
            KDException e = assertThrows(KDException.class, () -> new MessageCenterServiceImpl().getTaskService());
            assertEquals("The workflow engine is not configured to run.", e.getMessage());
        } finally {
            System.clearProperty("wf.canRunWorkflow");
        }
        // Once the property is cleared, repeated calls return the same task service object, and
        // the process engines report that they are initialised.
        assertSame(service.getTaskService(), service.getTaskService());
        assertTrue(ProcessEngines.isInitialized());
    }

    @Test
    void taskListsAndCountsCheckTypeAndFields() {
        Long open = create("J8-G1", 8000060L, 8000061L);
        Long done = create("J8-G2", 8000060L, 8000061L);
        // Completing the second task leaves one open task and one handled task for 8000061.
        service.batchComplateTasks(List.of(done), 8000061L, new LocaleString("ok"), null);
        MessageCenterParams params = new MessageCenterParams();
        params.setUserId(8000061L);
        // The list fields limit each returned row to exactly these keys, which is why whole maps
        // with only id and billno are compared.
        params.setListFields(List.of("id", "billno"));
        List<?> toHandle = (List<?>) service.getToHandleTasks(params).get("data");
        assertEquals(List.of(Map.of("id", open, "billno", "J8-G1")), toHandle);
        assertEquals(List.of(Map.of("id", done, "billno", "J8-G2")), service.getHandledTasks(params).get("data"));
        assertEquals(1L, service.getToHandleTaskCount(params));
        assertEquals(1L, service.getHandledTaskCount(params));
        assertEquals(1L, service.getTransferTaskCount("transferToHandle", params));
        assertEquals(1, ((List<?>) service.getDelegateTasks("delegateHandled", params).get("data")).size());
        // As the starter 8000060, the open task shows up among the processes still to be applied
        // for.
        params.setUserId(8000060L);
        assertEquals(List.of(Map.of("id", open, "billno", "J8-G1")), service.getToApplyProcess(params).get("data"));
        assertEquals(1L, service.getApplyedProcessCount(params));

        params.setListFields(List.of("id", "x", "y"));
        // The list fields are checked before querying. Unknown fields x and y yield a map whose
        // only entry is a message naming them.
        assertEquals(Map.of("message", "当前查询字段存在不是列表字段：x、y、"), service.getApplyedProcess(params));
        assertEquals(1L, service.getToApplyProcessCount(params));
        // An unknown query type yields only a message entry, and an empty type yields a different
        // message.
        assertEquals(Map.of("message", "传入的查询类型不存在，请检查。"), service.getTransferTasks("nosuch", params));
        assertEquals(Map.of("message", "必传参数为空，请检查。"), service.getDelegateTasks("", params));
        // A count call with an unknown type, or with null params, answers 0 instead of a message.
        assertEquals(0L, service.getDelegateTaskCount("nosuch", params));
        assertEquals(0L, service.getToHandleTaskCount(null));
    }
}

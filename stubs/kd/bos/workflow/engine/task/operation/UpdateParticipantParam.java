// Stand-in for the platform: the parameters of a business-task operation, only passed on here.
package kd.bos.workflow.engine.task.operation;

public class UpdateParticipantParam {
}

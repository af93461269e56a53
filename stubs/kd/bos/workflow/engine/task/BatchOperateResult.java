// Stand-in for the platform: the result of a batch task operation (nothing is read from it here).
package kd.bos.workflow.engine.task;

public class BatchOperateResult {
}

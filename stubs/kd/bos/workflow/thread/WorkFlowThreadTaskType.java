// Stand-in for the platform: kinds of work run on the workflow thread pool.
package kd.bos.workflow.thread;

public enum WorkFlowThreadTaskType {
    MSG_READ_STATE
}

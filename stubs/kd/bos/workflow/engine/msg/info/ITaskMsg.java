// Stand-in for the platform: a task message, only passed on here.
package kd.bos.workflow.engine.msg.info;

public interface ITaskMsg {
}

// Stand-in for the platform: the configuration of a message service, only passed on here.
package kd.bos.workflow.engine.msg;

public class MessageServiceConfig {
}

// Stand-in for the platform: the context a workflow command runs in (nothing is read from it here).
package kd.bos.workflow.engine.impl.interceptor;

public class CommandContext {
}

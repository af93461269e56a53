// Stand-in for the platform: the command context of the current thread.
package kd.bos.workflow.engine.impl.context;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class Context {
    private static final ThreadLocal<CommandContext> CURRENT = ThreadLocal.withInitial(CommandContext::new);

    public static CommandContext getCommandContext() {
        return CURRENT.get();
    }
}

// Stand-in for the platform: the parameters of completing business tasks; its variables map starts empty.
package kd.bos.workflow.engine.task.operation;

import java.util.HashMap;
import java.util.Map;

public class CompleteOperationParam {
    private final Map<String, Object> variables = new HashMap<>();

    public Map<String, Object> getVariables() {
        return variables;
    }
}

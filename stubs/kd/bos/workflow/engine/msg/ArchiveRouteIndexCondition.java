// Stand-in for the platform: names archived data by one field and its value.
package kd.bos.workflow.engine.msg;

public class ArchiveRouteIndexCondition {
    private final String field;
    private final String value;

    public ArchiveRouteIndexCondition(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }
}

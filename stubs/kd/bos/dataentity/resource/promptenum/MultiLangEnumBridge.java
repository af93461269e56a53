// Stand-in for the platform: a text with its resource id and project, resolved later.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private final String text;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String text, String resourceId, String systemType) {
        this.text = text;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }
}

// Stand-in for the platform: the kinds of data gathered for later concurrent processing.
package kd.bos.workflow.engine.impl.concurrent;

public enum ConcurrentBizType {
    MESSAGEQUANTITYSUMMARY("messageQuantitySummary"),
    CORRECTLOGINUSERQSINFO("correctLoginUserQSInfo");

    private final String type;

    ConcurrentBizType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

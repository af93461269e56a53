// Stand-in for the platform: the workflow's error codes.
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFErrorCode {

    public static ErrorCode sendMessageLimitedError() {
        return new ErrorCode("bos.wf.sendMessageLimited", "Sending messages exceeds the traffic limit, please try again later.");
    }

    public static ErrorCode workflowEngineUnStarted() {
        return new ErrorCode("bos.wf.engineUnStarted", "The workflow engine is not started.");
    }

    public static ErrorCode workflowEngineNotConfiguration() {
        return new ErrorCode("bos.wf.engineNotConfiguration", "The workflow engine is not configured to run.");
    }

    public static ErrorCode messageServiceError() {
        return new ErrorCode("bos.wf.messageServiceError", "The message service failed: %s");
    }

    public static ErrorCode engineStartErrored() {
        return new ErrorCode("bos.wf.engineStartErrored", "The workflow engine failed to start: %s");
    }
}

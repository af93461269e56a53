// Stand-in for the platform: the unchecked exception of the message service.
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class WFMessageServiceException extends KDException {
    private static final long serialVersionUID = 1L;

    public WFMessageServiceException(Throwable cause, ErrorCode code, Object... args) {
        super(cause, code, args);
    }
}

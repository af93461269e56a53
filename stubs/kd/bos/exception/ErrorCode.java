// Stand-in for the platform: an error code with its message pattern.
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    // The code names the error for the platform's logs; only the message is read here.
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

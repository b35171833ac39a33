// Stand-in for the platform's exception; its message is the error code's message filled with the arguments.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage() : MessageFormat.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}

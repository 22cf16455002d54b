package kd.bos.exception;

import java.util.IllegalFormatException;

/**
 * Stand-in for the platform's exception: carries an {@link ErrorCode} (kept as given, callers
 * compare it by identity) and the arguments its message is formatted with.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args;
        if (cause != null) {
            initCause(cause);
        } else if (this.args.length > 0 && this.args[this.args.length - 1] instanceof Throwable) {
            initCause((Throwable) this.args[this.args.length - 1]);
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** The error code's message, formatted with the arguments when there are any. */
    @Override
    public String getMessage() {
        if (errorCode == null) {
            return getCause() == null ? null : getCause().toString();
        }
        String msg = errorCode.getMessage();
        if (msg != null && args.length > 0) {
            try {
                return String.format(msg, args);
            } catch (IllegalFormatException e) {
                return msg;
            }
        }
        return msg;
    }
}

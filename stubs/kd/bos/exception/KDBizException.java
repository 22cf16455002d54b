package kd.bos.exception;

/** Stand-in for the platform's business exception: a {@link KDException} with a plain message. */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("bos.bizException", message));
    }
}

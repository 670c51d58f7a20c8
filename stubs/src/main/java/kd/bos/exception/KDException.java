// Stand-in for the platform's KDException: a runtime exception carrying an ErrorCode, its message filled with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(ErrorCode errorCode, Object... args) {
		this(null, errorCode, args);
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args),
				cause);
	}
}

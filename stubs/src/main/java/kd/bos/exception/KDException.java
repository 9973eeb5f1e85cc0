/* Stand-in for the ERP host platform's KDException. */
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDException(String message) {
		super(message);
	}

	public KDException(Throwable cause, ErrorCode code, Object... args) {
		super(code.getMessage(), cause);
	}

	public KDException(ErrorCode code, Object... args) {
		super(code.getMessage());
	}
}

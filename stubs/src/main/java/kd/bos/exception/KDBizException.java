/* Stand-in for the ERP host platform's KDBizException: a business error shown to the user. */
package kd.bos.exception;

public class KDBizException extends KDException {
	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}

	public KDBizException(ErrorCode code, Object... args) {
		super(code, args);
	}
}

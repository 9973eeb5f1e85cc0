/* Stand-in for the ERP host platform's ErrorCode. */
package kd.bos.exception;

public class ErrorCode {
	private final String message;

	public ErrorCode(String code, String message) {
		// The code is dropped in this stub; the host's ErrorCode keeps it.
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}

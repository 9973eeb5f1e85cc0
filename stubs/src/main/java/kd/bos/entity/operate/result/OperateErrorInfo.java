/* Stand-in for the ERP host platform's OperateErrorInfo: why an operation refused a data object. */
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
	private final String message;

	public OperateErrorInfo(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return message;
	}
}

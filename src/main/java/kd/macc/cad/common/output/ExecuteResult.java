package kd.macc.cad.common.output;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The outcome of an import step: whether it went through, how many bills it made, and why not when it did
 * not (under "Error" for an error, under "False" for a tip to the user).
 */
public class ExecuteResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A result counts as a success until a caller sets otherwise.
	 */
	private boolean success = true;

	/**
	 * 生成单据数量
	 */
	private int successQty;

	/**
	 * 失败信息: "Error" or "False" to the message
	 */
	private final Map<String, String> falseInfo = new HashMap<>(2);

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getSuccessQty() {
		return successQty;
	}

	public void setSuccessQty(int successQty) {
		this.successQty = successQty;
	}

	/**
	 * The live map. A second message under the same key replaces the first.
	 */
	public Map<String, String> getFalseInfo() {
		return falseInfo;
	}
}

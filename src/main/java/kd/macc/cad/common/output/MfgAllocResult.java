package kd.macc.cad.common.output;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of allocating manufacturing fee allocation bills: how far the allocation got (an
 * {@code AllocResultEnum} result) and why the bills left out could not be allocated.
 */
public class MfgAllocResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 分配状态
	 */
	private String allocStatus;

	/**
	 * 校验信息, one message per bill left out
	 */
	private final List<String> verifyMsgs = new ArrayList<>(10);

	/**
	 * Null until a caller sets it.
	 */
	public String getAllocStatus() {
		return allocStatus;
	}

	public void setAllocStatus(String allocStatus) {
		this.allocStatus = allocStatus;
	}

	/**
	 * The live list; callers add to it directly.
	 */
	public List<String> getVerifyMsgs() {
		return verifyMsgs;
	}
}

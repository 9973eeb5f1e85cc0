package kd.macc.cad.common.output;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of one material allocation run of an accounting org: what could not be allocated, and why.
 */
public class AllocResult implements Serializable {

	/**
	 * 核算组织
	 */
	private Long orgId;

	/**
	 * 未能分配的原因, one message per material usage entry left out
	 */
	private List<String> errorMsgs = new ArrayList<>(10);

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * The live list; callers add their messages to it directly.
	 */
	public List<String> getErrorMsgs() {
		return errorMsgs;
	}
}

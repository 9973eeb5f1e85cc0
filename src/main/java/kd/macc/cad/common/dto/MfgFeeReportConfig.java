package kd.macc.cad.common.dto;

import java.io.Serializable;

/**
 * 制造费用归集范围: one range that a manufacturing fee import collected, for the collection report: the
 * cost account and account book of a collection configuration scheme, the period and the source bill.
 */
public class MfgFeeReportConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 成本账簿 */
	private Long accountOrgId;
	/** 账簿 */
	private Long accountBook;
	/** 期间 */
	private Long periodId;
	/** 源单 */
	private String srcBill;

	/**
	 * There is no equals or hashCode, so in a HashSet each instance counts as its own range even
	 * when its values match another.
	 */
	public Long getAccountOrgId() {
		return accountOrgId;
	}

	public void setAccountOrgId(Long accountOrgId) {
		this.accountOrgId = accountOrgId;
	}

	public Long getAccountBook() {
		return accountBook;
	}

	public void setAccountBook(Long accountBook) {
		this.accountBook = accountBook;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public String getSrcBill() {
		return srcBill;
	}

	public void setSrcBill(String srcBill) {
		this.srcBill = srcBill;
	}
}

package kd.macc.cad.common.dto;

import java.io.Serializable;

/**
 * 制造费用分配引入参数: which allocation bills an import makes, given as JSON by the caller
 * ({"org": 100, "costaccount": 501, "period": 302, "planscheme": 0, "appnum": "sca", "mergeBill": true}).
 */
public class MfgFeeAllocImportParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 核算组织 */
	private Long org;
	/** 成本账簿 */
	private Long costaccount;
	/** 期间 */
	private Long period;
	/** 计划方案 */
	private Long planscheme;
	/** 应用 */
	private String appnum;
	/** 合并单据 */
	private boolean mergeBill;

	/**
	 * The ids are boxed, so a field left out of the JSON stays null rather than 0.
	 */
	public Long getOrg() {
		return org;
	}

	public void setOrg(Long org) {
		this.org = org;
	}

	public Long getCostaccount() {
		return costaccount;
	}

	public void setCostaccount(Long costaccount) {
		this.costaccount = costaccount;
	}

	public Long getPeriod() {
		return period;
	}

	public void setPeriod(Long period) {
		this.period = period;
	}

	public Long getPlanscheme() {
		return planscheme;
	}

	public void setPlanscheme(Long planscheme) {
		this.planscheme = planscheme;
	}

	public String getAppnum() {
		return appnum;
	}

	public void setAppnum(String appnum) {
		this.appnum = appnum;
	}

	/**
	 * A primitive, so a JSON without mergeBill leaves it false.
	 */
	public boolean isMergeBill() {
		return mergeBill;
	}

	public void setMergeBill(boolean mergeBill) {
		this.mergeBill = mergeBill;
	}
}

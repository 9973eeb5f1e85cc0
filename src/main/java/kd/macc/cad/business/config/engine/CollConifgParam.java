/*
 * Holds what one collection run imports for; CollConfigEngine.buildEngine fills it and keeps it in
 * the shared context, where the engine and bill transfers read it. The production org and cost
 * center arrays start empty, not null; buildEngine leaves the plan scheme fields unset.
 */
package kd.macc.cad.business.config.engine;

import java.io.Serializable;

/**
 * 归集配置引入参数: what a collection run imports for: the accounting org, cost account and period, the
 * production orgs and cost centers, the target bill and the app.
 */
public class CollConifgParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 核算组织 */
	private Long calOrgId;
	/** 成本账簿 */
	private Long costAccountId;
	/** 当前期间 */
	private Long curPeriodId;
	/** 生产组织 */
	private Long[] manuOrgIds = new Long[0];
	/** 成本中心 */
	private Long[] costCenterIds = new Long[0];
	/** 目标单据 */
	private String targetEntity;
	/** 应用编码 */
	private String appnum;
	/** 计划方案 */
	private Long planSchemeId;
	private String planSchemeNumber;

	public Long getCalOrgId() {
		return calOrgId;
	}

	public void setCalOrgId(Long calOrgId) {
		this.calOrgId = calOrgId;
	}

	public Long getCostAccountId() {
		return costAccountId;
	}

	public void setCostAccountId(Long costAccountId) {
		this.costAccountId = costAccountId;
	}

	public Long getCurPeriodId() {
		return curPeriodId;
	}

	public void setCurPeriodId(Long curPeriodId) {
		this.curPeriodId = curPeriodId;
	}

	public Long[] getManuOrgIds() {
		return manuOrgIds;
	}

	/**
	 * Pass an empty array rather than null for all orgs, as the engine wraps this with
	 * Arrays.asList.
	 */
	public void setManuOrgIds(Long[] manuOrgIds) {
		this.manuOrgIds = manuOrgIds;
	}

	public Long[] getCostCenterIds() {
		return costCenterIds;
	}

	public void setCostCenterIds(Long[] costCenterIds) {
		this.costCenterIds = costCenterIds;
	}

	public String getTargetEntity() {
		return targetEntity;
	}

	public void setTargetEntity(String targetEntity) {
		this.targetEntity = targetEntity;
	}

	public String getAppnum() {
		return appnum;
	}

	public void setAppnum(String appnum) {
		this.appnum = appnum;
	}

	/**
	 * A non-null id marks a plan run: CommonBillTransfer then sets costaccount, planscheme and the
	 * period of the cost account that the bill's bizdate falls in.
	 */
	public Long getPlanSchemeId() {
		return planSchemeId;
	}

	public void setPlanSchemeId(Long planSchemeId) {
		this.planSchemeId = planSchemeId;
	}

	public String getPlanSchemeNumber() {
		return planSchemeNumber;
	}

	public void setPlanSchemeNumber(String planSchemeNumber) {
		this.planSchemeNumber = planSchemeNumber;
	}
}

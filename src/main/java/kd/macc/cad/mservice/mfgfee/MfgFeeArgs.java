/*
 * Carries the parameters of one manufacturing fee collection run. The caller sets them before the
 * actions run, and the transfer step reads them to build one collection config engine per cost
 * account. Each collection starts empty, so a caller that sets no cost account gets no engine at
 * all. The two maps have no setter and are filled through their getters.
 */
package kd.macc.cad.mservice.mfgfee;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 制造费用归集 引入参数
 */
public class MfgFeeArgs implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 核算组织
	 */
	private Long accountOrgId;

	/**
	 * 成本账簿
	 */
	private Set<Long> costAccountIds = new HashSet<>(8);

	/**
	 * 成本中心
	 */
	private List<Long> costCenterIds = new ArrayList<>(8);

	/**
	 * 应用编码
	 */
	private String appNum;

	/**
	 * 生产组织
	 */
	private List<Long> manuOrgs = new ArrayList<>(8);

	/**
	 * 成本账簿 -> 当前期间
	 */
	private final Map<Long, Long> costAccountPeriodMap = new HashMap<>(8);

	/**
	 * 成本账簿 -> 本位币
	 */
	private final Map<Long, Long> costAccountCurrencyMap = new HashMap<>(8);

	public Long getAccountOrgId() {
		return accountOrgId;
	}

	public void setAccountOrgId(Long accountOrgId) {
		this.accountOrgId = accountOrgId;
	}

	public Set<Long> getCostAccountIds() {
		return costAccountIds;
	}

	/**
	 * A set, so a cost account given twice still builds only one engine and makes only one pass.
	 */
	public void setCostAccountIds(Set<Long> costAccountIds) {
		this.costAccountIds = costAccountIds;
	}

	public List<Long> getCostCenterIds() {
		return costCenterIds;
	}

	/**
	 * Must stay non-null, because the transfer step calls toArray on it, as it does on the
	 * manufacturing orgs.
	 */
	public void setCostCenterIds(List<Long> costCenterIds) {
		this.costCenterIds = costCenterIds;
	}

	public String getAppNum() {
		return appNum;
	}

	public void setAppNum(String appNum) {
		this.appNum = appNum;
	}

	public List<Long> getManuOrgs() {
		return manuOrgs;
	}

	public void setManuOrgs(List<Long> manuOrgs) {
		this.manuOrgs = manuOrgs;
	}

	/**
	 * The live map, filled by the caller.
	 */
	public Map<Long, Long> getCostAccountPeriodMap() {
		return costAccountPeriodMap;
	}

	/**
	 * The live map, filled by the caller.
	 */
	public Map<Long, Long> getCostAccountCurrencyMap() {
		return costAccountCurrencyMap;
	}
}

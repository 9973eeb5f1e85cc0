/*
 * Carries one standard cost calculation request as a serializable bean: the caller fills it
 * through the setters, and the calculation reads it through the getters and writes the new task's
 * id back into it once that task is saved.
 */
package kd.macc.cad.algox.input;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The input of a standard cost calculation: what to calculate (the products chosen, their BOM structures
 * and the keys locked for them), under which cost type, on which date and with which price precision.
 */
public class StandCostCalcParam implements Serializable {

	/**
	 * Fixed so that a serialized request still deserializes as long as the class keeps a
	 * compatible shape.
	 */
	private static final long serialVersionUID = 1L;

	/** 计算任务（cad_calctaskrecord）id，计算时生成 */
	private Long taskId;

	/** 计算日期：取价、取结构的日期 */
	private Date calcDate;

	/** 计算用成本类型 */
	private String costTypeId;

	/** 单价精度 */
	private int priceprecision;

	/** 计算物料 */
	private List<Long> matids;

	/** 生产组织下各配置号的BOM结构（JSON） */
	private Map<Long, List<String>> manuOrgConfigBomInfoJsStrList;

	/** 计算范围类型：1 按向导选择的物料 */
	private int scopetype;

	/** 只计算本级：下级物料按已有标准成本取价 */
	private Boolean calcCurLevel;

	/** 应用 */
	private String appNum;

	/** 跟踪号卷算：结果写入跟踪号卷算结果 */
	private Boolean trackCalc;

	/** 检查类型：1 检查指定产品是否算出结果 */
	private int checkType;

	/** 取价方案 */
	private Long priceRuleScheme;

	/** 向导选择的物料：物料@辅助属性@配置号@跟踪号@工艺路线@工序@物料属性@跟踪号Keycol@Keycol */
	private List<String> wizardMatScopInfos;

	/** 须检查是否算出结果的产品Keycol */
	private List<String> checkSuccessProducts;

	/** 本次已加锁的物料配置号Keycol及其跟踪号：只计算其中的产品 */
	private Map<String, Set<Long>> matConfigCodeTrackNumMap;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public Date getCalcDate() {
		return calcDate;
	}

	public void setCalcDate(Date calcDate) {
		this.calcDate = calcDate;
	}

	/**
	 * The calculation parses this with Long.valueOf, so it must hold a decimal long; null or other
	 * text throws before any task is saved.
	 */
	public String getCostTypeId() {
		return costTypeId;
	}

	public void setCostTypeId(String costTypeId) {
		this.costTypeId = costTypeId;
	}

	/**
	 * Scale for each cost line amount, rounded half up; for example, qty 3 × price 0.335 = 1.005
	 * becomes 1.01 at precision 2.
	 */
	public int getPriceprecision() {
		return priceprecision;
	}

	public void setPriceprecision(int priceprecision) {
		this.priceprecision = priceprecision;
	}

	public void setMatids(List<Long> matids) {
		this.matids = matids;
	}

	/**
	 * Keyed by manufacturing org; each string is a JSON object with material, configuredcode and
	 * entries, and a later object with the same material and configured code replaces an earlier
	 * one.
	 */
	public Map<Long, List<String>> getManuOrgConfigBomInfoJsStrList() {
		return manuOrgConfigBomInfoJsStrList;
	}

	public void setManuOrgConfigBomInfoJsStrList(Map<Long, List<String>> manuOrgConfigBomInfoJsStrList) {
		this.manuOrgConfigBomInfoJsStrList = manuOrgConfigBomInfoJsStrList;
	}

	public void setScopetype(int scopetype) {
		this.scopetype = scopetype;
	}

	public void setCalcCurLevel(Boolean calcCurLevel) {
		this.calcCurLevel = calcCurLevel;
	}

	public String getAppNum() {
		return appNum;
	}

	public void setAppNum(String appNum) {
		this.appNum = appNum;
	}

	public void setTrackCalc(Boolean trackCalc) {
		this.trackCalc = trackCalc;
	}

	public void setCheckType(int checkType) {
		this.checkType = checkType;
	}

	public Long getPriceRuleScheme() {
		return priceRuleScheme;
	}

	public void setPriceRuleScheme(Long priceRuleScheme) {
		this.priceRuleScheme = priceRuleScheme;
	}

	/**
	 * Each entry needs at least nine "@" parts; parts 0 to 3 are parsed as longs, and a repeat of
	 * those four parts is costed once.
	 */
	public List<String> getWizardMatScopInfos() {
		return wizardMatScopInfos;
	}

	public void setWizardMatScopInfos(List<String> wizardMatScopInfos) {
		this.wizardMatScopInfos = wizardMatScopInfos;
	}

	/**
	 * Membership only decides which outcomes count toward successCount and failCount.
	 */
	public List<String> getCheckSuccessProducts() {
		return checkSuccessProducts;
	}

	public void setCheckSuccessProducts(List<String> checkSuccessProducts) {
		this.checkSuccessProducts = checkSuccessProducts;
	}

	/**
	 * A scope entry is skipped when its keycol is absent here or its track number is not in the
	 * set.
	 */
	public Map<String, Set<Long>> getMatConfigCodeTrackNumMap() {
		return matConfigCodeTrackNumMap;
	}

	public void setMatConfigCodeTrackNumMap(Map<String, Set<Long>> matConfigCodeTrackNumMap) {
		this.matConfigCodeTrackNumMap = matConfigCodeTrackNumMap;
	}
}

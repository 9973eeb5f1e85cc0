package kd.macc.cad.common.constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * State of making resource absorption bills (sca_resourceabsorb) from resource use bills: the cost
 * accounts of the accounting org with their current periods and currencies, the pricing rules, the
 * resource prices found per bill and the absorption bills made so far.
 */
public class ResourceAbsorbParam {

	private Long accountOrg;
	private Set<Long> costAccountSet = new HashSet<>(4);
	/** Cost account to its current period. */
	private Map<Long, Long> costAccountPeriodMap = new HashMap<>(4);
	/** Period to its begin date. */
	private Map<Long, Date> periodTimeMap = new HashMap<>(4);
	/** Cost account to the currency of its calculation policy. */
	private Map<Long, Long> costActCurrMap = new HashMap<>(4);
	/** Currency to its row (priceprecision, amtprecision). */
	private Map<Long, DynamicObject> curreyMap = new HashMap<>(4);
	/** The pricing rules of the resource prices, in the order they take precedence. */
	private List<Long> costRulePlan = new ArrayList<>(4);
	/** Resource use bill number to the resource price that applies to it. */
	private Map<String, DynamicObject> resourceMap = new HashMap<>(16);
	private Long costObject;
	/**
	 * Absorption bills made so far, gathered here to be saved together.
	 */
	private List<DynamicObject> saveList = new ArrayList<>(16);

	/**
	 * The period of a cost account that holds a date.
	 *
	 * @param date        日期
	 * @param costAccount 成本账簿
	 * @return 期间; null when none holds the date
	 */
	public DynamicObject getPeriodByDate(Date date, Long costAccount) {
		// Goes straight to PeriodHelper without consulting costAccountPeriodMap, so a date outside
		// the current period still finds its own period.
		return PeriodHelper.getPeriodByDate(date, costAccount);
	}

	public Long getAccountOrg() {
		return accountOrg;
	}

	public void setAccountOrg(Long accountOrg) {
		this.accountOrg = accountOrg;
	}

	/**
	 * The getters hand out the live sets, maps and lists, so callers fill them in place; there are
	 * no setters for these.
	 */
	public Set<Long> getCostAccountSet() {
		return costAccountSet;
	}

	public Map<Long, Long> getCostAccountPeriodMap() {
		return costAccountPeriodMap;
	}

	public Map<Long, Date> getPeriodTimeMap() {
		return periodTimeMap;
	}

	public Map<Long, Long> getCostActCurrMap() {
		return costActCurrMap;
	}

	public Map<Long, DynamicObject> getCurreyMap() {
		return curreyMap;
	}

	public List<Long> getCostRulePlan() {
		return costRulePlan;
	}

	/**
	 * Replaces the whole list; order matters, as an earlier rule takes precedence over a later
	 * one.
	 */
	public void setCostRulePlan(List<Long> costRulePlan) {
		this.costRulePlan = costRulePlan;
	}

	public Map<String, DynamicObject> getResourceMap() {
		return resourceMap;
	}

	public void setResourceMap(Map<String, DynamicObject> resourceMap) {
		this.resourceMap = resourceMap;
	}

	public Long getCostObject() {
		return costObject;
	}

	public void setCostObject(Long costObject) {
		this.costObject = costObject;
	}

	public List<DynamicObject> getSaveList() {
		return saveList;
	}
}

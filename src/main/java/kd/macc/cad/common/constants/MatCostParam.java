package kd.macc.cad.common.constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * State of one material cost lookup: the request (org, cost account, data type), what was derived from
 * it (cost types, dimensions, key columns, sub-elements, priority) and the rows found.
 */
public class MatCostParam {

	private Long org;
	private Long costAccount;
	/** What the caller wants: "1" material cost, "2" sub-materials, "3" material structure, "4" totals. */
	private String datatype;
	/** Whether the org costs by factory, so cost types are set per inventory org. */
	private boolean mulFactory;
	/** Whether track-number priority pricing is on for the org. */
	private boolean priority;
	/** Priorities to try, in order (values of the track-number priority system parameter). */
	private List<String> priorityList = new ArrayList<>(4);
	/**
	 * Every collection starts empty, so a getter gives null only after a setter was passed null.
	 */
	private Set<Long> invOrg = new HashSet<>(16);
	/** Materials whose dimensions are read. */
	private Set<Long> materIds = new HashSet<>(16);
	/** Materials whose cost rows are queried. */
	private Set<Long> queryMatIds = new HashSet<>(16);
	private Set<Long> costTypeIds = new HashSet<>(16);
	/** Org (calc org, or inventory org when costing by factory) to its cost type. */
	private Map<Long, Long> orgCostMap = new HashMap<>(16);
	private Set<Long> simCostTypes = new HashSet<>(16);
	/** Cost type to its simulated cost type. */
	private Map<Long, Long> costMap = new HashMap<>(16);
	/** Simulated cost type to material to its calculation dimension. */
	private Map<Long, Map<Long, DynamicObject>> matDimensionIdMap = new HashMap<>(16);
	/**
	 * Key columns the cost rows are looked up by.
	 */
	private Set<String> keyCols = new HashSet<>(16);
	/** Material to its default element and sub-element. */
	private Map<Long, Long[]> matSubElementMap = new HashMap<>(16);
	/** Ids of the material cost info rows matched. */
	private Set<Long> matIds = new HashSet<>(16);
	/** Material cost rows by costtype@material@keycol. */
	private Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
	/** Effective calculation result rows by costtype@material@keycol. */
	private Map<String, List<Map<String, Object>>> effectiveResult = new HashMap<>(16);
	/** Rows already made from a planned cost, by planned cost id. */
	private Map<Long, List<Map<String, Object>>> planCostResult = new HashMap<>(16);

	public Long getOrg() {
		return org;
	}

	public void setOrg(Long org) {
		this.org = org;
	}

	public Long getCostAccount() {
		return costAccount;
	}

	public void setCostAccount(Long costAccount) {
		this.costAccount = costAccount;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public boolean isMulFactory() {
		return mulFactory;
	}

	public void setMulFactory(boolean mulFactory) {
		this.mulFactory = mulFactory;
	}

	public boolean isPriority() {
		return priority;
	}

	public void setPriority(boolean priority) {
		this.priority = priority;
	}

	/**
	 * No setter: callers fill this list in place, as with the other collections that have only
	 * getters.
	 */
	public List<String> getPriorityList() {
		return priorityList;
	}

	public Set<Long> getInvOrg() {
		return invOrg;
	}

	/**
	 * A setter replaces the collection; one fetched earlier through the getter still refers to the
	 * old one.
	 */
	public void setInvOrg(Set<Long> invOrg) {
		this.invOrg = invOrg;
	}

	public Set<Long> getMaterIds() {
		return materIds;
	}

	public Set<Long> getQueryMatIds() {
		return queryMatIds;
	}

	public Set<Long> getCostTypeIds() {
		return costTypeIds;
	}

	public void setCostTypeIds(Set<Long> costTypeIds) {
		this.costTypeIds = costTypeIds;
	}

	public Map<Long, Long> getOrgCostMap() {
		return orgCostMap;
	}

	public void setOrgCostMap(Map<Long, Long> orgCostMap) {
		this.orgCostMap = orgCostMap;
	}

	public Set<Long> getSimCostTypes() {
		return simCostTypes;
	}

	public void setSimCostTypes(Set<Long> simCostTypes) {
		this.simCostTypes = simCostTypes;
	}

	public Map<Long, Long> getCostMap() {
		return costMap;
	}

	public void setCostMap(Map<Long, Long> costMap) {
		this.costMap = costMap;
	}

	public Map<Long, Map<Long, DynamicObject>> getMatDimensionIdMap() {
		return matDimensionIdMap;
	}

	public Set<String> getKeyCols() {
		return keyCols;
	}

	public Map<Long, Long[]> getMatSubElementMap() {
		return matSubElementMap;
	}

	public Set<Long> getMatIds() {
		return matIds;
	}

	/**
	 * Keys join cost type, material and key column with "@"; each key may hold several rows.
	 */
	public Map<String, List<Map<String, Object>>> getResult() {
		return result;
	}

	public void setResult(Map<String, List<Map<String, Object>>> result) {
		this.result = result;
	}

	public Map<String, List<Map<String, Object>>> getEffectiveResult() {
		return effectiveResult;
	}

	public void setEffectiveResult(Map<String, List<Map<String, Object>>> effectiveResult) {
		this.effectiveResult = effectiveResult;
	}

	/**
	 * Rows already made from one planned cost are kept here, so they need not be built again.
	 */
	public Map<Long, List<Map<String, Object>>> getPlanCostResult() {
		return planCostResult;
	}
}

/*
 * Holds the mutable state the completion actions share while collecting completion data: the run
 * arguments, the permitted cost centers, rules, import date ranges, work lists of bills and cost
 * objects to add, update or delete, and the counters. The getters return the live maps and lists
 * rather than copies, so actions fill them in place. For example, CompletionConditionAction puts
 * into acctOrgCostCentersMap and calls putAll on rulesMap. One action writes a collection and a
 * later action reads it, so the order the actions run in matters.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollectReportContext;

/**
 * @Title: CompletionContext
 * @Description: 归集数据获取的实体对象
 */
public class CompletionContext extends CollectReportContext{
	/**
	 * Stays null until setCompletionArgs is called, and the actions call getCompletionArgs first
	 * thing, so it has to be set before any action runs.
	 */
	private CompletionArgs completionArgs;
	/**
	 * Maps an accounting org to the cost centers the user may access; CompletionConditionAction
	 * stores only permitted ones here.
	 */
	private Map<Long, Set<Long>> acctOrgCostCentersMap = new HashMap<>(64);
	/**
	 * The counters are plain ints with setters only, so callers compute the totals and write them
	 * back.
	 */
	private int successNum = 0;
	// 归集新增的单据
	private int addNum = 0;
	// 归集更新的单据
	private int updateNum = 0;
	// 归集删除的单据
	private int delNum = 0;
	private Map<String, DynamicObject> idEntryIdCompleteMap = new HashMap<>(128);
	// 存储已经归集过的单据信息
	private Set<String> existBillNos = new HashSet<>(200);
	// 是否判断重工是否需要生成在制资源
	private boolean checkGenResourceAbsoub = false;

	// 生成的完工数据
	private List<DynamicObject> factnedBills = new ArrayList<>(200);
	// 需要更新的数据
	private List<DynamicObject> updateFactnedBills = new ArrayList<>(8);

	// 需要删除的数据
	private List<DynamicObject> delFactnedBills = new ArrayList<>(8);
	// 生成的核算对象
	private List<DynamicObject> generateCostObjectBills = new ArrayList<>(200);

	// 生成的产品组核算对象
	private List<DynamicObject> generateCostObjectBillsForProductGrop = new ArrayList<>(200);

	// 是否继续执行 true执行 false不执行
	private boolean continueExecute = true;

	// 存储归集结果的数据
	private Map<String, String> resultInfo = new HashMap<>(16);

	// 存储用到的规则
	private Map<String, DynamicObject> rulesMap = Maps.newHashMapWithExpectedSize(512);

	// 存储维度和规则的映射关系
	private Map<Long, String> dimensionAndRuleMap = Maps.newHashMap();

	// 存储成本中心和核算方法
	private Map<String, List<Long>> orgMethodCostCenters = Maps.newHashMapWithExpectedSize(32);

	// 核算组织和导入范围
	private Map<Long, List<Map<String, Date>>> orgImportScopeDate = Maps.newHashMapWithExpectedSize(32);

	// 产品组和物料的关系 key-产品组id value-物料信息
	private Map<Long, Set<DynamicObject>> productGroupAndMatMap = Maps.newHashMapWithExpectedSize(32);

	// 产品组映射 value-生成的汇总生产主产品核算对象
	private Map<Long, DynamicObject> generateCostObjectMap = Maps.newHashMapWithExpectedSize(128);

	// 核算对象分组&成本中心 判断是否执行过生成 key-核算对象分组id&成本中心id
	private Set<String> costObjCcSet = Sets.newHashSetWithExpectedSize(128);
	// 需要删除的核算对象
	private List<DynamicObject> needDelCostObjects = Lists.newArrayListWithExpectedSize(10);

	// 生产的主产品核算对象
	private List<DynamicObject> costObjects = Lists.newArrayListWithExpectedSize(16);

	// 需要更新的主产品核算对象
	private List<DynamicObject> updateCostObjects = Lists.newArrayListWithExpectedSize(16);

	// 用于保存产品组
	private List<DynamicObject> productGroups = Lists.newArrayListWithExpectedSize(16);
	// 用于保存产品组和生成主产品核算对象的映射 key-产品组&生产组织&核算组织&生产统计时间&生产开始时间&生产结束时间 value-核算对象
	Map<String, DynamicObject> pgMainMap = Maps.newHashMapWithExpectedSize(8);

	/**
	 * Declared without private, like pgMainMap, so classes in this package can reach it directly
	 * as well as through its getter.
	 */
	Map<Long, Long> groupMainObjMap = Maps.newHashMapWithExpectedSize(16);

	// 源报单 目标对象 集合
	private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newHashMap();

	// 各主表及分录对应的归集方案key-归集方案id
	private Map<Long, Map<String, String>> collConfigMappingMap = Maps.newHashMap();

	// 各主表及分录，不用根据字段取值进行特殊处理，而是按照规则执行的归集方案
	private Map<Long, Map<String, String>> collConfigRuleMappingMap = Maps.newHashMap();
	private List<DynamicObject> wwCompletions = new ArrayList<>();
	private List<DynamicObject> feeAbsorbs = new ArrayList<>();

	/**
	 * CompletionConditionAction puts the import date ranges here, keyed by accounting org.
	 */
	public Map<Long, List<Map<String, Date>>> getOrgImportScopeDate() {
		return orgImportScopeDate;
	}

	public List<DynamicObject> getCostObjects() {
		return costObjects;
	}

	public List<DynamicObject> getUpdateCostObjects() {
		return updateCostObjects;
	}

	public List<DynamicObject> getProductGroups() {
		return productGroups;
	}

	public Map<String, DynamicObject> getPgMainMap() {
		return pgMainMap;
	}

	public Map<Long, Long> getGroupMainObjMap() {
		return groupMainObjMap;
	}

	public Set<String> getCostObjCcSet() {
		return costObjCcSet;
	}

	public List<DynamicObject> getNeedDelCostObjects() {
		return needDelCostObjects;
	}

	public Map<Long, DynamicObject> getGenerateCostObjectMap() {
		return generateCostObjectMap;
	}

	/**
	 * Returns null until setCompletionArgs has been called.
	 */
	public CompletionArgs getCompletionArgs() {
		return completionArgs;
	}

	public void setCompletionArgs(CompletionArgs completionArgs) {
		this.completionArgs = completionArgs;
	}

	/**
	 * The live map is returned, so callers add to it directly.
	 */
	public Map<Long, Set<Long>> getAcctOrgCostCentersMap() {
		return acctOrgCostCentersMap;
	}

	/**
	 * Messages such as the "tip" for missing rules are put into this map through MsgUtils.
	 */
	public Map<String, String> getResultInfo() {
		return resultInfo;
	}

	/**
	 * Starts as true, so the run continues unless an action sets it to false.
	 */
	public boolean isContinueExecute() {
		return continueExecute;
	}

	public void setContinueExecute(boolean continueExecute) {
		this.continueExecute = continueExecute;
	}

	public int getSuccessNum() {
		return successNum;
	}

	public void setSuccessNum(int successNum) {
		this.successNum = successNum;
	}

	public int getAddNum() {
		return addNum;
	}

	public void setAddNum(int addNum) {
		this.addNum = addNum;
	}

	public int getUpdateNum() {
		return updateNum;
	}

	public void setUpdateNum(int updateNum) {
		this.updateNum = updateNum;
	}

	public int getDelNum() {
		return delNum;
	}

	public void setDelNum(int delNum) {
		this.delNum = delNum;
	}

	public List<DynamicObject> getFactnedBills() {
		return factnedBills;
	}

	public List<DynamicObject> getUpdateFactnedBills() {
		return updateFactnedBills;
	}

	public List<DynamicObject> getDelFactnedBills() {
		return delFactnedBills;
	}

	/**
	 * Filled by putAll, so a rule key already present is overwritten by a later lookup.
	 */
	public Map<String, DynamicObject> getRulesMap() {
		return rulesMap;
	}

	/**
	 * Holds the cost-center groupings by rule that CompletionConditionAction copies in.
	 */
	public Map<String, List<Long>> getOrgMethodCostCenters() {
		return orgMethodCostCenters;
	}

	public List<DynamicObject> getGenerateCostObjectBills() {
		return generateCostObjectBills;
	}

	public List<DynamicObject> getGenerateCostObjectBillsForProductGrop() {
		return generateCostObjectBillsForProductGrop;
	}

	public Map<Long, Set<DynamicObject>> getProductGroupAndMatMap() {
		return productGroupAndMatMap;
	}

	public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
		return configSrcAndTargetBillsMap;
	}

	/**
	 * Stays empty unless the collection config scheme is on, because only that path loads the
	 * dimension map.
	 */
	public Map<Long, String> getDimensionAndRuleMap() {
		return dimensionAndRuleMap;
	}

	public Map<Long, Map<String, String>> getCollConfigMappingMap() {
		return collConfigMappingMap;
	}

	public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
		return collConfigRuleMappingMap;
	}

	public List<DynamicObject> getWwCompletions() {
		return wwCompletions;
	}

	public List<DynamicObject> getFeeAbsorbs() {
		return feeAbsorbs;
	}

	public Map<String, DynamicObject> getIdEntryIdCompleteMap() {
		return idEntryIdCompleteMap;
	}

	public Set<String> getExistBillNos() {
		return existBillNos;
	}

	/**
	 * Starts as false until an action sets it.
	 */
	public boolean isCheckGenResourceAbsoub() {
		return checkGenResourceAbsoub;
	}

	public void setCheckGenResourceAbsoub(boolean checkGenResourceAbsoub) {
		this.checkGenResourceAbsoub = checkGenResourceAbsoub;
	}
}

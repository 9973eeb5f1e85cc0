/*
 * Mutable state shared by the cost-object pipeline steps: the input arguments, rules and
 * rule-grouped cost centers, bills to create or update, change bills, product groups,
 * cost-center-to-manufacturing-organisation links, a continue flag and response text. Most
 * collections are created eagerly and returned live, so steps fill them in place through the
 * getters instead of setters. Only the arguments, the updated-bill list, the add counter and the
 * continue flag can be replaced. The collect report and error map come from the parent class and
 * are used by the diff step.
 */
package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollectReportContext;

public class CostObjectContext extends CollectReportContext {

    /**
     * Null until set. The build-condition step dereferences it straight away, so it must be
     * assigned before any step runs.
     */
    private CostObjectArgs costObjectArgs;

    /**
     * 核算组织与确认成本对象规则sMap
     */
    private Map<String, DynamicObject> acctOrgObjRules = new HashMap<>(16);

    /**
     * 核算组织与成本中心列表Map
     */
    private Map<String, List<Long>> acctOrgCalmethodCostCenters = new HashMap<>(16);


    /**
     * 生产成本核算对象单列表
     */
    private List<DynamicObject> costObjectBills = new ArrayList<>(200);

    /**
     * 生产成本核算对象单列表,编辑
     */
    private List<DynamicObject> updateCostObjectBills = new ArrayList<>(200);

    /**
     * 生产成本核算对象分组单列表,编辑
     */
    private List<DynamicObject> updateGroupObjBills = new ArrayList<>();

    /**
     * 生产成本核算对象单变更单列表
     */
    private List<DynamicObject> costObjectCostChangeBills = new ArrayList<>(200);


    /**
     * 核算类别列表
     */
    private List<DynamicObject> productGroups = new ArrayList<>(100);


    /**
     * 成本中心和制造组织Map
     */
    private Map<Long, Long> costCenterAndManuOrgMap = new HashMap<>(128);


    /**
     * 构建条件是否继续执行
     */
    private boolean continueExecute = true;

    /**
     * Plain counter with no logic here; callers set it through the setter.
     */
    private int addNum = 0;
    /**
     * 配置对应的源单与目标单据Map
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newHashMap();
    private Map<Long, Map<String, String>> collConfigMappingMap = Maps.newHashMap();
    Map<String, DynamicObject> pgMainMap = Maps.newHashMapWithExpectedSize(8);
    /**
     * 需要更新到成本中心的生成的核算对象id
     */
    private Set<String> updateCenterObjs = new HashSet<>(16);
    /**
     * Package-private like pgMainMap, so classes in this package can reach it directly as well as
     * through its getter.
     */
    Map<Long, Long> entryIdMainObjMap = Maps.newHashMapWithExpectedSize(16);

    public int getAddNum() {
        return addNum;
    }

    public void setAddNum(int addNum) {
        this.addNum = addNum;
    }

    /**
     * Accumulates response text. The build step seeds "successQty" with "0" and adds a "tip" entry
     * when an organisation or its cost center list is empty.
     */
    private Map<String, String> responseInfo = new HashMap<>(8);

    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }


    public CostObjectArgs getCostObjectArgs() {
        return costObjectArgs;
    }

    /**
     * Must be called before any step runs, because the steps read the arguments without a null
     * check.
     */
    public void setCostObjectArgs(CostObjectArgs costObjectArgs) {
        this.costObjectArgs = costObjectArgs;
    }

    public Map<String, DynamicObject> getAcctOrgObjRules() {
        return acctOrgObjRules;
    }


    /**
     * Set to false by the build step when no organisations were requested or no cost center was
     * grouped by a rule; later steps can read it to stop.
     */
    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }

    public Map<String, List<Long>> getAcctOrgCalmethodCostCenters() {
        return acctOrgCalmethodCostCenters;
    }


    public List<DynamicObject> getCostObjectBills() {
        return costObjectBills;
    }

    public List<DynamicObject> getCostObjectCostChangeBills() {
        return costObjectCostChangeBills;
    }

    public List<DynamicObject> getProductGroups() {
        return productGroups;
    }


    public List<DynamicObject> getUpdateCostObjectBills() {
        return updateCostObjectBills;
    }

    /**
     * Replaces the list, so any reference a step took earlier still points to the old one.
     */
    public void setUpdateCostObjectBills(List<DynamicObject> updateCostObjectBills) {
        this.updateCostObjectBills = updateCostObjectBills;
    }

    public Map<Long, Long> getCostCenterAndManuOrgMap() {
        return costCenterAndManuOrgMap;
    }

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
    }

    public Map<String, DynamicObject> getPgMainMap() {
        return pgMainMap;
    }

    public Map<Long, Long> getEntryIdMainObjMap() {
        return entryIdMainObjMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    public Set<String> getUpdateCenterObjs() {
        return updateCenterObjs;
    }

    public List<DynamicObject> getUpdateGroupObjBills() {
        return updateGroupObjBills;
    }
}

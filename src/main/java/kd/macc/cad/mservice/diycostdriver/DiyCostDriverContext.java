/*
 * Shared state for one custom cost-driver collection run, extending CollectReportContext. Every
 * action receives the same instance, reads the args from it, and exchanges data through its maps
 * and lists. Getters hand out the live collections, so steps add to them directly: the condition
 * step fills acctOrgObjRules and the import step appends to diyCostDriverBills. Only the args, the
 * three counters and the continue flag have setters.
 */
package kd.macc.cad.mservice.diycostdriver;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollectReportContext;

/**
 * 自定义成本动因归集程序操作 上下文对象
 */
public class DiyCostDriverContext extends CollectReportContext {

    /**
     * 执行时传递过来的参数
     */
    private DiyCostDriverArgs diyCostDriverArgs;

    /**
     * 核算组织到成本中心的映射
     */
    private Map<Long, Set<Long>> acctOrgCostCentersMap = new HashMap<>(64);

    /**
     * Counts of added, updated and deleted records; each starts at zero and changes only through
     * its setter.
     */
    private int addNum = 0;
    private int updateNum = 0;
    private int delNum = 0;
    /**
     * Custom cost-driver bills built by the import step, one per merge group, appended after
     * merging.
     */
    private List<DynamicObject> diyCostDriverBills = new ArrayList<>(200);
    /**
     * Starts true. Setting it to false makes each later action's execute skip its work.
     */
    private boolean continueExecute = true;
    /**
     * Cost-object rules keyed by string, filled by the condition step from CostObjectHelper.
     */
    private Map<String, DynamicObject> acctOrgObjRules = new HashMap<>(16);

    public Map<String, DynamicObject> getAcctOrgObjRules() {
        return acctOrgObjRules;
    }

    /**
     * 将程序处理的结果信息，附加到本上下文对象中。
     * 以方便返回处理结果
     */
    private Map<String, String> resultInfo = new HashMap<>(16);
    private Map<String, DynamicObject> rulesMap = Maps.newHashMapWithExpectedSize(512);

    /**
     * 维护核算组织用到的成本中心
     * List<Long> 成本中心id
     */
    private Map<String, List<Long>> orgMethodCostCenters = Maps.newHashMapWithExpectedSize(32);
    private Map<Long, List<Map<String, Date>>> orgImportScopeDate = Maps.newHashMapWithExpectedSize(32);
    private Map<Long, DynamicObject> generateCostObjectMap = Maps.newHashMapWithExpectedSize(128);
    private Set<String> costObjCcSet = Sets.newHashSetWithExpectedSize(128);
    //待保存成本对象
    private List<DynamicObject> costObjects = Lists.newArrayListWithExpectedSize(16);
    private List<DynamicObject> updateCostObjects = Lists.newArrayListWithExpectedSize(16);

    public Map<Long, List<Map<String, Date>>> getOrgImportScopeDate() {
        return orgImportScopeDate;
    }

    public List<DynamicObject> getCostObjects() {
        return costObjects;
    }

    public List<DynamicObject> getUpdateCostObjects() {
        return updateCostObjects;
    }

    public Set<String> getCostObjCcSet() {
        return costObjCcSet;
    }

    public Map<Long, DynamicObject> getGenerateCostObjectMap() {
        return generateCostObjectMap;
    }

    public DiyCostDriverArgs getDiyCostDriverArgs() {
        return diyCostDriverArgs;
    }

    public void setDiyCostDriverArgs(DiyCostDriverArgs diyCostDriverArgs) {
        this.diyCostDriverArgs = diyCostDriverArgs;
    }

    public Map<Long, Set<Long>> getAcctOrgCostCentersMap() {
        return acctOrgCostCentersMap;
    }

    public Map<String, String> getResultInfo() {
        return resultInfo;
    }

    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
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

    public List<DynamicObject> getDiyCostDriverBills() {
        return diyCostDriverBills;
    }

    public Map<String, DynamicObject> getRulesMap() {
        return rulesMap;
    }

    public Map<String, List<Long>> getOrgMethodCostCenters() {
        return orgMethodCostCenters;
    }

    //收集配置 -> (源头单据 -> 生成的自定义动因单据)
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newHashMap();
    //维度对应的规则
    private Map<Long, String> dimensionAndRuleMap = Maps.newHashMap();
    //归集方案-自定义动因 字段配置
    private Map<Long, Map<String, String>> collConfigMappingMap = Maps.newHashMap();
    //维度字段-自定义动因 字段配置
    private Map<Long, Map<String, String>> collConfigRuleMappingMap = Maps.newHashMap();


    /**
     * Keyed by collect-config object; the import step reads each config's id and ismergesource.
     * Each value pairs a source bill with the custom cost-driver bill built from it.
     */
    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
    }

    public Map<Long, String> getDimensionAndRuleMap() {
        return dimensionAndRuleMap;
    }

    /**
     * The import step reads only the values. It uses each inner map's keys as field paths, such as
     * entryentity.entryqty, both to extend its query and to choose which entry fields to copy.
     */
    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    /**
     * Looked up by config id in the import step. The inner map's keys are the cost-object fields
     * used to find existing cost objects and to build the source-bill hash.
     */
    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }
}

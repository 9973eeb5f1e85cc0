/*
 * Holds the state shared by the material usage import actions: the arguments, a continue flag,
 * bill counters, lookup maps for cost centers, rules and field mappings, the source and target
 * bills, and the results per scheme. Most collections are created empty with the object and handed
 * out by reference, so actions fill them in place. Setters exist only for the arguments, the flag,
 * the add and update counters, both source entry sets, the source bills and the old bills. The two
 * source entry sets start null; everything else starts empty, zero or true.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.cad.common.base.CollectReportContext;

/**
 * @Description 材料耗用归集上下文: what the actions of one material usage import share. Each action reads
 * what an earlier one filled, so the actions must run in the order {@link IMatUseAction#initialize} gives.
 */
public class MatUseContext extends CollectReportContext {

    /**
     * 引入参数
     */
    private MatUseArgs matUseArgs;

    /**
     * 是否继续执行 true:继续执行，false:不继续执行
     */
    private boolean continueExecute = true;

    /**
     * 执行结果信息
     */
    private Map<String, String> responseInfo = new HashMap<>(16);

    /**
     * 新增、更新、删除的单据条数; the actions add their counts to them
     */
    private int addNum = 0;
    /**
     * Set outright like addNum, so a later setUpdateNum replaces the earlier count rather than
     * adding to it.
     */
    private int updateNum = 0;
    /**
     * Has no setter; it only grows through addDelNum, so deletions from several steps accumulate.
     */
    private int delNum = 0;

    /**
     * 核算组织+计算方法 -> 成本中心 (collection configuration scheme chain of sca and aca)
     */
    private Map<String, List<Long>> orgMethodCostCenters = new HashMap<>(16);

    /**
     * 核算组织+计算方法 -> 成本中心 (eca chain)
     */
    private Map<String, List<Long>> acctOrgCalmethodCostCenters = new HashMap<>(16);

    /**
     * 成本核算对象规则 (eca chain), as the collection configuration engine takes them
     */
    private Map<String, DynamicObject> acctOrgObjRules = new HashMap<>(16);

    /**
     * 成本核算对象规则 (collection configuration scheme chain)
     */
    private Map<String, DynamicObject> rulesMap = new HashMap<>(16);

    /**
     * 成本核算对象规则 (chain without collection configuration schemes)
     */
    private Map<String, DynamicObject> costObjectRuleMap = new HashMap<>(16);

    /**
     * 核算维度id -> 维度编码
     */
    private Map<Long, String> dimensionAndRuleMap = new HashMap<>(16);

    /**
     * 归集方案id -> 字段映射（目标字段 -> 源单字段）
     */
    private Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>(16);

    /**
     * 归集方案id -> 规则映射（规则字段 -> 源单字段）
     */
    private Map<Long, Map<String, String>> collConfigRuleMappingMap = new HashMap<>(16);

    /**
     * 归集方案 -> (源单行 -> 目标单据)
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = new HashMap<>(16);

    /**
     * 核算组织 -> 引入时间范围
     */
    private Map<Long, List<Map<String, Date>>> orgImportScopeDate = new HashMap<>(16);

    /**
     * "单据编号-源单id" -> 已存在的材料耗用归集单; what is left after a scheme is deleted
     */
    private Map<String, DynamicObject> idEntryIdCompleteMap = new HashMap<>(16);

    /**
     * 已存在的材料耗用归集单编号
     */
    private Set<String> existBillNos = new HashSet<>(16);

    /**
     * 本次新增或更新的材料耗用归集单
     */
    private List<DynamicObject> newBillList = new ArrayList<>(16);

    /**
     * 同一源单、计算方法的其它方案已归集的源单分录; null when the scheme shares its source with no other
     */
    private Set<Long> sourceEntryIds;

    /**
     * 采集开始日期前一个月内已归集的源单分录
     */
    private Set<Long> lastSourceEntryIds;

    /**
     * 成本变更记录, and the deleted collection bills that call for one
     */
    private List<DynamicObject> costChangedRecords = new ArrayList<>(16);

    /**
     * 源单id -> 成本影响元素变更的归集单分录
     */
    private Map<Long, Set<Long>> changeEntryIdMap = new HashMap<>(16);

    /**
     * 方案id或"计算方法@源单" -> 归集结果
     */
    private Map<String, MatUseResultArgs> matUseResultMap = new HashMap<>(16);

    /**
     * "成本核算对象@成本中心" of the collected bills, for the multi-part cost objects
     */
    private Set<String> costObjCcSet = new HashSet<>(16);

    /**
     * 生成的材料耗用分配单 (eca chain)
     */
    private List<DynamicObject> matUseBills = new ArrayList<>(16);

    /**
     * 源单标识（单据编号@行号@单据类型） -> 处理建议
     */
    private Map<String, String> billNoSuggestMap = new HashMap<>(16);

    /**
     * 计算方法 -> 成本中心 (chain without collection configuration schemes)
     */
    private Map<String, List<Long>> costCenterMap = new HashMap<>(8);

    /**
     * 成本中心 -> 业务单元
     */
    private Map<Long, List<Long>> costCenterBizUnitMap = new HashMap<>(16);

    /**
     * 工作中心 -> 成本中心
     */
    private Map<Long, Long> workCenterMap = new HashMap<>(16);

    /**
     * 源单 -> (业务设置字段 -> 不归集的id)
     */
    private Map<String, Map<String, Set<Long>>> notNeedCollectBillBizIdsMap = new HashMap<>(8);

    /**
     * 本次查询的源单
     */
    private DynamicObjectCollection sourceBills = new DynamicObjectCollection();

    /**
     * 重新引入前的材料耗用归集单
     */
    private DynamicObject[] oldMatUseCollects = new DynamicObject[0];

    /**
     * 成本核算对象匹配串 -> 成本核算对象
     */
    private Map<String, DynamicObject> existCostObjectMap = new HashMap<>(16);

    /**
     * 需要生成成本核算对象的单据
     */
    private Map<String, DynamicObject> createCostObjectBillMap = new HashMap<>(16);

    /**
     * 需要生成成本核算对象的产品
     */
    private Set<Long> createCostObjectMaterials = new HashSet<>(16);

    /**
     * 生产工单分录 -> 成本核算对象
     */
    private Map<Long, DynamicObject> mfgEntryIdToCostObjectMap = new HashMap<>(16);

    /**
     * Null until setMatUseArgs is called; no getter here checks for that.
     */
    public MatUseArgs getMatUseArgs() {
        return matUseArgs;
    }

    public void setMatUseArgs(MatUseArgs matUseArgs) {
        this.matUseArgs = matUseArgs;
    }

    /**
     * Starts true; once an action sets it false, it stays false unless set back.
     */
    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }

    /**
     * Live map with no setter, so callers put their result entries into it directly.
     */
    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }

    public int getAddNum() {
        return addNum;
    }

    /**
     * Replaces the count, so adding needs a read first; for example, getAddNum() of 3 plus 2 new
     * bills gives setAddNum(5).
     */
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

    /**
     * Adds deleted bills to the count.
     */
    public void addDelNum(int delNum) {
        // Adding 2 and then 3 leaves the count at 5.
        this.delNum += delNum;
    }

    /**
     * Like the other map getters, this returns the live map, which stays empty until an action
     * fills it.
     */
    public Map<String, List<Long>> getOrgMethodCostCenters() {
        return orgMethodCostCenters;
    }

    public Map<String, List<Long>> getAcctOrgCalmethodCostCenters() {
        return acctOrgCalmethodCostCenters;
    }

    public Map<String, DynamicObject> getAcctOrgObjRules() {
        return acctOrgObjRules;
    }

    public Map<String, DynamicObject> getRulesMap() {
        return rulesMap;
    }

    public Map<String, DynamicObject> getCostObjectRuleMap() {
        return costObjectRuleMap;
    }

    public Map<Long, String> getDimensionAndRuleMap() {
        return dimensionAndRuleMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }

    /**
     * A nested map: each scheme maps its source rows to their target bills, with one target per
     * source row.
     */
    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
    }

    /**
     * Each org holds a list of date maps, so one org can have several import ranges.
     */
    public Map<Long, List<Map<String, Date>>> getOrgImportScopeDate() {
        return orgImportScopeDate;
    }

    public Map<String, DynamicObject> getIdEntryIdCompleteMap() {
        return idEntryIdCompleteMap;
    }

    /**
     * A set, so a bill number seen twice is stored once.
     */
    public Set<String> getExistBillNos() {
        return existBillNos;
    }

    public List<DynamicObject> getNewBillList() {
        return newBillList;
    }

    /**
     * Can return null, both before any set and when no other scheme shares the source, so callers
     * must check for it.
     */
    public Set<Long> getSourceEntryIds() {
        return sourceEntryIds;
    }

    public void setSourceEntryIds(Set<Long> sourceEntryIds) {
        this.sourceEntryIds = sourceEntryIds;
    }

    /**
     * Null until set; no default set is created.
     */
    public Set<Long> getLastSourceEntryIds() {
        return lastSourceEntryIds;
    }

    public void setLastSourceEntryIds(Set<Long> lastSourceEntryIds) {
        this.lastSourceEntryIds = lastSourceEntryIds;
    }

    public List<DynamicObject> getCostChangedRecords() {
        return costChangedRecords;
    }

    public Map<Long, Set<Long>> getChangeEntryIdMap() {
        return changeEntryIdMap;
    }

    /**
     * One map holds both key kinds; a second put under the same key replaces the first result.
     */
    public Map<String, MatUseResultArgs> getMatUseResultMap() {
        return matUseResultMap;
    }

    public Set<String> getCostObjCcSet() {
        return costObjCcSet;
    }

    public List<DynamicObject> getMatUseBills() {
        return matUseBills;
    }

    public Map<String, String> getBillNoSuggestMap() {
        return billNoSuggestMap;
    }

    public Map<String, List<Long>> getCostCenterMap() {
        return costCenterMap;
    }

    /**
     * Holds a list per cost center, so one cost center can have several business units.
     */
    public Map<Long, List<Long>> getCostCenterBizUnitMap() {
        return costCenterBizUnitMap;
    }

    /**
     * Each work center maps to one cost center; a second put replaces the first.
     */
    public Map<Long, Long> getWorkCenterMap() {
        return workCenterMap;
    }

    public Map<String, Map<String, Set<Long>>> getNotNeedCollectBillBizIdsMap() {
        return notNeedCollectBillBizIdsMap;
    }

    /**
     * Starts as an empty collection rather than null.
     */
    public DynamicObjectCollection getSourceBills() {
        return sourceBills;
    }

    /**
     * Replaces the collection itself; a reference taken earlier from the getter still points at
     * the old one.
     */
    public void setSourceBills(DynamicObjectCollection sourceBills) {
        this.sourceBills = sourceBills;
    }

    /**
     * Starts as an empty array, so callers can loop over it before any set without a null check.
     */
    public DynamicObject[] getOldMatUseCollects() {
        return oldMatUseCollects;
    }

    /**
     * Replaces the array reference; the array is stored as given, not copied.
     */
    public void setOldMatUseCollects(DynamicObject[] oldMatUseCollects) {
        this.oldMatUseCollects = oldMatUseCollects;
    }

    /**
     * Keys are match strings; putting a second object under the same string replaces the first.
     */
    public Map<String, DynamicObject> getExistCostObjectMap() {
        return existCostObjectMap;
    }

    public Map<String, DynamicObject> getCreateCostObjectBillMap() {
        return createCostObjectBillMap;
    }

    /**
     * A set, so a material added twice is kept once.
     */
    public Set<Long> getCreateCostObjectMaterials() {
        return createCostObjectMaterials;
    }

    /**
     * A repeated entry id keeps only the last cost object put.
     */
    public Map<Long, DynamicObject> getMfgEntryIdToCostObjectMap() {
        return mfgEntryIdToCostObjectMap;
    }
}

/*
 * Holds the shared, mutable state of one planned-output collection run, on top of what
 * CollectReportContext already carries, such as the collect report and the error-info map. Almost
 * every collection field starts as an empty map or list and is exposed only through a getter that
 * returns the live instance, so earlier steps fill it in place and later steps read what they
 * left. Only the arguments, the continue flag, the three order counters and the two MftOrderLog
 * maps can be replaced through setters. Nothing here computes values; each entry's meaning comes
 * from the code that fills it.
 */
package kd.macc.cad.mservice.plannedoutput;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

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
import kd.macc.cad.common.dto.MftOrderLog;

/**
 * getCollectReport() and getErrorInfMap(), which the actions call on this context, are not
 * declared here, so they come from CollectReportContext.
 */
public class PlannedContext extends CollectReportContext {
    /**
     * 计算参数
     */
    private PlannedArgs plannedArgs;

    /**
     * 实体标识：规则id为entity
     */
    private Map<String, DynamicObject> acctOrgObjRules = new HashMap<>(16);

    /**
     * 实体标识：施工日历及是否支持跨年度
     */
    private Map<Long, List<Map<String, Date>>> orgImportScopeDate = Maps.newHashMapWithExpectedSize(32);

    /**
     * <账簿+组织，规则成本中心>
     */
    private Map<Long, Set<Long>> acctOrgCostCentersMap = new HashMap<>(16);

    /**
     * <账簿+组织，生产订单>account_org_entryids
     */
    private Map<Long, List<Long>> acctOrgIdMtfOrderEntryIdsMap = new HashMap<>(16);

    /**
     * <规则+计算方法,规则成本中心>
     */
    private Map<String, List<Long>> acctOrgCalmethodCostCenters = new HashMap<>(16);

    /**
     * <成本归集业务单据集合>
     */
    private Map<Long, DynamicObjectCollection> acctOrgIdSourceBillMap = new HashMap<>(16);

    /**
     * <规则+计算方法, 成本归集业务单据集合>
     */
    private Map<String, DynamicObjectCollection> acctOrgMethodSourceBillMap = new HashMap<>(16);
    /**
     * 同步配置以及来源适配器的单据，key:单据类型且从单据类型中读取来源单据字段，value：对应源单的映射目标单据
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newHashMap();
    /**
     * 维度与对应的归集规则
     */
    private Map<Long, String> dimensionAndRuleMap = Maps.newHashMap();
    /**
     * 归集方案与字段映射
     */
    private Map<Long, Map<String, String>> collConfigMappingMap = Maps.newHashMap();
    /**
     * 归集方案规则与字段映射
     */
    private Map<Long, Map<String, String>> collConfigRuleMappingMap = Maps.newHashMap();
    /**
     * 是否继续执行
     */
    private boolean continueExecute = true;
    /**
     * 新增订单数
     */
    private int addNum = 0;
    /**
     * 更新订单数
     */
    private int updateNum = 0;
    /**
     * 删除订单数
     * 
     */
    private int delNum = 0;
    /**
     * <协同工单单据id+单据分录id， order>
     */
    private Map<String, DynamicObject> idEntryIdCompleteMap = new HashMap<>(128);
    /**
     * 已经存在的订单编号
     */
    private Set<String> existBillNos = new HashSet<>(200);

    /**
     * 工单的MFT单据编号
     */
    private Map<String, List<String>> identryidMftLogMap = Maps.newHashMapWithExpectedSize(10);

    /**
     * 参数已处理（并行计划产量归集）
     */
    private List<DynamicObject> planOutPutBills = new ArrayList<>(512);
    /**
     * 参数已处理（并行计划产量归集）
     */
    private List<DynamicObject> changeRecords = new ArrayList<>(512);

    /**
     * 自动生成的成本对象
     */
    private List<DynamicObject> autoGenerateCostObjects = new ArrayList<>(512);

    /**
     * 日志与制造工单<MftEntryId-成本中心ID,MftOrderLog>
     */
    private Map<String, Set<MftOrderLog>> createPlanDataByLogMap = new HashMap<>(512);

    /**
     * The getter sits above its field's declaration, which Java allows; the field starts as an
     * empty map, so this returns non-null unless a setter stored null.
     */
    public Map<String, Set<MftOrderLog>> getCreatePlanDataDiffDateByLogMap() {
        return createPlanDataDiffDateByLogMap;
    }

    /**
     * Replaces the whole map, so code still holding the earlier reference keeps writing to the old
     * map, not to this one.
     */
    public void setCreatePlanDataDiffDateByLogMap(Map<String, Set<MftOrderLog>> createPlanDataDiffDateByLogMap) {
        this.createPlanDataDiffDateByLogMap = createPlanDataDiffDateByLogMap;
    }

    /**
     * 日志与制造工单<MftEntryId-成本中心ID_协同单号_日志ID,MftOrderLog>
     */
    private Map<String, Set<MftOrderLog>> createPlanDataDiffDateByLogMap = new HashMap<>(512);

    /**
     * Has no setter, so the one map created here lasts for the whole context and is filled through
     * getResponseInfo().
     */
    private Map<String, String> responseInfo = new HashMap<>(16);

    /**
     * 成本对象
     */
    private List<DynamicObject> costObjects = Lists.newArrayListWithExpectedSize(16);

    /**
     * 批量更新成本对象信息（如产品组）
     */
    private List<DynamicObject> updateCostObjects = Lists.newArrayListWithExpectedSize(16);

    /**
     * 需要更新的产品组信息
     */
    private List<DynamicObject> productGroups = Lists.newArrayListWithExpectedSize(16);

    /**
     * 业务单据上的产品组编号-主产品组记录<orderno, group>
     */
    Map<String, DynamicObject> pgMainMap = Maps.newHashMapWithExpectedSize(8);
    /**
     * 产品组与主成本对象关系<groupId, mainOBjId>
     */
    Map<Long, Long> groupMainObjMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Like the other collection getters, this returns the live list, not a copy, so an addition by
     * one step is seen by every later step using this context.
     */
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

    public Map<Long, List<Map<String, Date>>> getOrgImportScopeDate() {
        return orgImportScopeDate;
    }

    /**
     * Starts true and changes only through setContinueExecute.
     */
    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }

    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }

    public PlannedArgs getPlannedArgs() {
        return plannedArgs;
    }

    public void setPlannedArgs(PlannedArgs plannedArgs) {
        this.plannedArgs = plannedArgs;
    }

    public Map<Long, Set<Long>> getAcctOrgCostCentersMap() {
        return acctOrgCostCentersMap;
    }

    public Map<String, List<Long>> getAcctOrgCalmethodCostCenters() {
        return acctOrgCalmethodCostCenters;
    }

    public Map<Long, List<Long>> getAcctOrgIdMtfOrderEntryIdsMap() {
        return acctOrgIdMtfOrderEntryIdsMap;
    }

    public Map<Long, DynamicObjectCollection> getAcctOrgIdSourceBillMap() {
        return acctOrgIdSourceBillMap;
    }

    /**
     * The counters start at 0 and have plain setters with no increment, so a caller adds by
     * reading first: setAddNum(getAddNum() + 3) turns 2 into 5.
     */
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

    /**
     * Both this list and changeRecords are presized to 512, and because the getter returns the
     * live list, callers append to it directly.
     */
    public List<DynamicObject> getPlanOutPutBills() {
        return planOutPutBills;
    }

    public List<DynamicObject> getChangeRecords() {
        return changeRecords;
    }

    public Map<String, DynamicObject> getAcctOrgObjRules() {
        return acctOrgObjRules;
    }

    public Map<String, DynamicObjectCollection> getAcctOrgMethodSourceBillMap() {
        return acctOrgMethodSourceBillMap;
    }

    public List<DynamicObject> getAutoGenerateCostObjects() {
        return autoGenerateCostObjects;
    }

    /**
     * Starts at 0, like addNum and updateNum, and is accumulated the same read-then-set way.
     */
    public int getDelNum() {
        return delNum;
    }

    public void setDelNum(int delNum) {
        this.delNum = delNum;
    }

    public Map<String, Set<MftOrderLog>> getCreatePlanDataByLogMap() {
        return createPlanDataByLogMap;
    }

    /**
     * Swaps in a new map; entries already put into the old one are not carried over.
     */
    public void setCreatePlanDataByLogMap(Map<String, Set<MftOrderLog>> createPlanDataByLogMap) {
        this.createPlanDataByLogMap = createPlanDataByLogMap;
    }

    /**
     * Keys are DynamicObject instances themselves, so a lookup must use the same object, or one
     * equal to it, that was used as the key.
     */
    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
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

    public Map<String, DynamicObject> getIdEntryIdCompleteMap() {
        return idEntryIdCompleteMap;
    }

    /**
     * A set, so adding a bill number that is already present leaves a single entry.
     */
    public Set<String> getExistBillNos() {
        return existBillNos;
    }

    public Map<String, List<String>> getIdentryidMftLogMap() {
        return identryidMftLogMap;
    }
}

/*
 * Mutable state shared by the resource-use collection actions, on top of the collect report
 * inherited from CollectReportContext. The source-bill action reads ResourceUseArgs,
 * sourceBillMap, costObjectMap, sourceIds and costCenterIdSet, stores oldBillList and oldBills,
 * and appends the bills it builds to importBillList. The cost-change action saves
 * costChangedRecords, and the report action saves the collect report. Most collections are created
 * eagerly and exposed only through getters, so steps add to them in place. Only oldBillList,
 * oldBills, probillentryids, the flag, the counters and the args have setters.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.cad.common.base.CollectReportContext;
import kd.macc.cad.common.constants.ResourceAbsorbParam;

public class ResourceUseContext  extends CollectReportContext  {
    /**
     * Null until setResourceUseArgs is called; the source-bill action dereferences it without a
     * check, so it must be set before that action runs.
     */
    private ResourceUseArgs resourceUseArgs;
    /**
     * Starts true, and a step can clear it through setContinueExecute.
     */
    private boolean continueExecute = true;
    /**
     * Groups of source rows under a string key; the source-bill action takes probillentryid and id
     * from the first row of each group, so every list must hold at least one row.
     */
    private Map<String, List<DynamicObject>> sourceBillMap = new HashMap<>(64);
    private Set<Long> sourceIds = new HashSet<>(32);
    private Set<Long> costCenterIdSet = new HashSet<>(32);
    /**
     * Cost objects keyed by the source row's probillentryid; a missing key makes the source-bill
     * action skip that whole group.
     */
    private Map<Long, DynamicObject> costObjectMap = new HashMap<>(64);
    /**
     * Receives the resource-use bills built by the source-bill action through addAll, so earlier
     * contents are kept.
     */
    private List<DynamicObject> importBillList = new ArrayList<>(64);
    /**
     * Flat query rows of existing bills, with entry columns aliased as entryid, costobject,
     * workhour, facthour and factuse.
     */
    private DynamicObjectCollection oldBillList = new DynamicObjectCollection();
    /**
     * Fully loaded existing bills, matched by the same filter as oldBillList. It starts as an
     * empty array, so the key-building loop over it runs without a null check even before
     * getResourceBills has stored anything.
     */
    private DynamicObject[] oldBills = new DynamicObject[0];
    private Map<String, String> costChangeContentMap = new HashMap<>(64);
    /**
     * The counters start at zero and change only through their setters; this class never
     * increments them.
     */
    private int successNum = 0;
    private List<DynamicObject> costChangedRecords = new ArrayList<>(8);
    private int addCount = 0;
    private int delCount = 0;
    private int updateCount = 0;
    private Map<String, String> responseInfo = new HashMap<>(16);
    /**
     * Pre-sized for about 128 entries and filled through its getter, as it has no setter.
     */
    private Set<String> costObjCcSet = Sets.newHashSetWithExpectedSize(128);

    public Set<String> getCostObjCcSet() {
        return costObjCcSet;
    }

    private List<Long> probillentryids = new ArrayList<>(10);
    /**
     * Pre-sized for about 512 rules keyed by string and filled in place through getRulesMap.
     */
    private Map<String, DynamicObject> rulesMap = Maps.newHashMapWithExpectedSize(512);

    private Map<String, List<Long>> orgMethodCostCenters = Maps.newHashMapWithExpectedSize(32);

    /**
     * Keyed by DynamicObject instances, so lookups rely on how DynamicObject defines equality and
     * hashing.
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newHashMap();
    /**
     * 维度和不分摊规则的对应关系
     */
    private Map<Long, String> dimensionAndRuleMap = Maps.newHashMap();
    /** 维度与不分摊规则对应映射关系 */
    private Map<Long, Map<String, String>> collConfigMappingMap = Maps.newHashMap();
    /** 维度与不分摊规则对应映射关系 针对影响类的配置*/
    private Map<Long, Map<String, String>> collConfigRuleMappingMap = Maps.newHashMap();

    private List<DynamicObject> resourceAbsorbList = new ArrayList<>(20);

    /**
     * Created eagerly, so getResourceAbsorbParam never returns null.
     */
    private ResourceAbsorbParam resourceAbsorbParam = new ResourceAbsorbParam();

    public List<DynamicObject> getResourceAbsorbList() {
        return resourceAbsorbList;
    }

    public ResourceUseArgs getResourceUseArgs() {
        return resourceUseArgs;
    }

    public void setResourceUseArgs(ResourceUseArgs resourceUseArgs) {
        this.resourceUseArgs = resourceUseArgs;
    }

    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }

    public Map<String, List<DynamicObject>> getSourceBillMap() {
        return sourceBillMap;
    }

    public Map<Long, DynamicObject> getCostObjectMap() {
        return costObjectMap;
    }

    public Set<Long> getSourceIds() {
        return sourceIds;
    }

    public Set<Long> getCostCenterIdSet() {
        return costCenterIdSet;
    }

    public List<DynamicObject> getImportBillList() {
        return importBillList;
    }

    public DynamicObjectCollection getOldBillList() {
        return oldBillList;
    }

    public void setOldBillList(DynamicObjectCollection oldBillList) {
        this.oldBillList = oldBillList;
    }

    public List<DynamicObject> getCostChangedRecords() {
        return costChangedRecords;
    }

    public int getAddCount() {
        return addCount;
    }

    public void setAddCount(int addCount) {
        this.addCount = addCount;
    }

    public int getDelCount() {
        return delCount;
    }

    public void setDelCount(int delCount) {
        this.delCount = delCount;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }

    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }

    public DynamicObject[] getOldBills() {
        return oldBills;
    }

    public void setOldBills(DynamicObject[] oldBills) {
        this.oldBills = oldBills;
    }

    public List<Long> getProbillentryids() {
        return probillentryids;
    }

    public void setProbillentryids(List<Long> probillentryids) {
        this.probillentryids = probillentryids;
    }

    public Map<String, DynamicObject> getRulesMap() {
        return rulesMap;
    }

    public Map<String, List<Long>> getOrgMethodCostCenters() {
        return orgMethodCostCenters;
    }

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

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

    public Map<String, String> getCostChangeContentMap() {
        return costChangeContentMap;
    }

    public ResourceAbsorbParam getResourceAbsorbParam() {
        return resourceAbsorbParam;
    }

    public Map<Long, Long> getEntryIdIdMap() {
        return entryIdIdMap;
    }

    /**
     * Declared after its getter but still initialized at construction; it has no setter and is
     * filled in place.
     */
    private Map<Long, Long> entryIdIdMap = new HashMap<>(128);

    public Set<Long> getNeedDelIdSet() {
        return needDelIdSet;
    }

    /**
     * Same pattern as entryIdIdMap: eager, no setter, mutated through getNeedDelIdSet.
     */
    private Set<Long> needDelIdSet = new HashSet<>(128);
}

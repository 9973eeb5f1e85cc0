/*
 * Holds the mutable state shared by all steps of one run. It carries the input args, the continue
 * flag that AbstractWorkQtyAction checks before each step, and the add, update and delete counters
 * that WorkQtyResultBuilder turns into a message. It also carries many maps and lists that steps
 * fill and read. The collections are created when the context is built and returned by getters as
 * the same objects, so steps change them in place. Only the args, the flag and the counters have
 * setters.
 */
package kd.macc.cad.mservice.workqty;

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

public class WorkQtyContext extends CollectReportContext {

    /**
     * 入参
     */
    private WorkQtyArgs workQtyArgs;

    /**
     * 会计主体及其成本中心映射
     */
    private Map<Long, Set<Long>> acctOrgCostCentersMap = new HashMap<>(64);

    /**
     * 新增数量
     */
    private int addNum = 0;

    /**
     * 更新数量
     */
    private int updateNum = 0;

    /**
     * 删除数量
     */
    private int delNum = 0;

    /**
     * 归集生成的单据
     */
    private List<DynamicObject> workQtyCollectBills = new ArrayList<>(200);

    /**
     * 继续执行标识 按顺序执行时，若期间有错误会返回false，则后续任务不执行,默认初始为true
     */
    private boolean continueExecute = true;

    /**
     * 会计主体成本对象拆分规则
     */
    private Map<String, DynamicObject> acctOrgObjRules = new HashMap<>(16);

    /**
     * 结果信息
     */
    private Map<String, String> resultInfo = new HashMap<>(16);

    /**
     * 获得会计主体及其下拆分规则的map
     */
    public Map<String, DynamicObject> getAcctOrgObjRules() {
        // WorkQtyBuildConditionAction fills this map with the rules returned by CostObjectHelper;
        // it is a separate map from rulesMap.
        return acctOrgObjRules;
    }

    /**
     * key = 会计主体-成本中心-对象要素（成本类型|期间|对象类型|计算年月|会计政策组合）
     */
    private Map<String, DynamicObject> rulesMap = Maps.newHashMapWithExpectedSize(512);

    private Map<String, List<Long>> orgMethodCostCenters = Maps.newHashMapWithExpectedSize(32);

    /**
     * key = 会计主体，value为组织的期间或者计算年月
     */
    private Map<Long, List<Map<String, Date>>> orgImportScopeDate = Maps.newHashMapWithExpectedSize(32);

    /**
     * 会计主体+成本中心+期间    value为成本对象实体
     */
    private Map<Long, DynamicObject> generateCostObjectMap =  Maps.newHashMapWithExpectedSize(128);

    /**
     * 成本对象-成本中心Key不做重复生成成本对象
     */
    private Set<String> costObjCcSet = Sets.newHashSetWithExpectedSize(128);
    /**
     * 成本对象列表
     */
    private List<DynamicObject> costObjects = Lists.newArrayListWithExpectedSize(16);
    /**
     * 依据编码查询而来的待更新的成本对象列表
     */
    private List<DynamicObject> updateCostObjects = Lists.newArrayListWithExpectedSize(16);

    /**
     * 归集实体行配置-会计主体与来源收集实体，以及来源与目标单据的映射关系
     * key=归集配置，value-->Map<key=来源单据，value=目标单据>
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newHashMap();


    /**
     * 维度字段（通用工序、成本中心，工序路线）与自定义成本要素（成本动因）编号字段映射
     */
    private Map<Long,String> dimensionAndRuleMap = Maps.newHashMap();
    /**
     * 归集配置维度与收集表字段映射
     * key = 收集配置id
     * value.key = 归集配置维度 value = 收集表字段
     */
    private Map<Long,Map<String,String>> collConfigMappingMap = Maps.newHashMap();

    /**
     * 归集配置维度与收集表规则字段映射
     * key = 收集配置id
     * value.key = 归集配置维度 value = 收集表规则名称字段
     */
    private Map<Long,Map<String,String>> collConfigRuleMappingMap = Maps.newHashMap();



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

    /**
     * 获得当前或者新生成的主体成本中心下的成本对象实体
     */
    public Map<Long, DynamicObject> getGenerateCostObjectMap() {
        return generateCostObjectMap;
    }

    /**
     * This is null until setWorkQtyArgs is called. refreshProgress and the steps read it directly,
     * so it must be set before any step executes.
     */
    public WorkQtyArgs getWorkQtyArgs() {
        return workQtyArgs;
    }

    public void setWorkQtyArgs(WorkQtyArgs workQtyArgs) {
        this.workQtyArgs = workQtyArgs;
    }

    public Map<Long, Set<Long>> getAcctOrgCostCentersMap() {
        return acctOrgCostCentersMap;
    }

    /**
     * WorkQtyResultBuilder treats an existing "type" entry here as an outcome that is already set.
     * In that case it only adds successQty "0".
     */
    public Map<String, String> getResultInfo() {
        return resultInfo;
    }

    /**
     * The flag starts true. Once a step sets it to false, every later execute skips doExecute.
     */
    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }

    /**
     * The add, update and delete counters start at 0. WorkQtyResultBuilder sums them to get
     * successQty.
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

    public int getDelNum() {
        return delNum;
    }

    public void setDelNum(int delNum) {
        this.delNum = delNum;
    }

    /**
     * The import step appends the merged bills here once all merge keys are processed.
     */
    public List<DynamicObject> getWorkQtyCollectBills() {
        return workQtyCollectBills;
    }

    /**
     * This map is separate from acctOrgObjRules; the build-condition step fills the other one, not
     * this one.
     */
    public Map<String, DynamicObject> getRulesMap() {
        return rulesMap;
    }

    public Map<String, List<Long>> getOrgMethodCostCenters() {
        return orgMethodCostCenters;
    }

    /**
     * @return 归集报工配置与归集报工目标单据信息的map
     */
    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        // The import step iterates this map. Each key is a config object it reads for "id" and
        // "ismergesource". Each value maps a source bill to a target bill, and only the target
        // bills are used.
        return configSrcAndTargetBillsMap;
    }

    public Map<Long, String> getDimensionAndRuleMap() {
        return dimensionAndRuleMap;
    }

    /**
     * 获得归集配置与收集表字段类型的映射关系
     */
    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        // The import step uses only the inner keys, treating them as field names to add to its
        // query and to copy into entries. The inner values are not read there.
        return collConfigMappingMap;
    }

    /**
     * 获得归集配置与收集表字段规则名称映射字段
     */
    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }
}

/*
 * Holds the shared mutable state for one material-allocation run, and every action reads from and
 * writes to it. The run's arguments, a continue flag, response messages and rule and cost-center
 * maps sit here. It also holds lookup maps for collection configs, the rows waiting to be added or
 * updated, and counters for deleted, added and updated rows. Each collection is created when the
 * object is built, so its getter never returns null. Getters hand out the live instance, so
 * callers fill it in place, as the condition action does with putAll.
 */
package kd.macc.cad.mservice.matalloc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollectReportContext;

/**
 * @Desc 原料分录分配上下文
 */
public class MatAllocContext extends CollectReportContext {

    /**
     * 核算参数
     */
    private MatAllocArgs matAllocArgs;

    /**
     * 是否继续执行 true:继续执行，false:不继续执行
     */
    private boolean continueExecute = Boolean.TRUE;

    /**
     * 执行结果信息
     */
    private Map<String, String> responseInfo = new HashMap<>(16);

    /**
     * 组装组织、核算方法对应的成本中心
     */
    private Map<String, List<Long>> orgMethodCostCentersMap = new HashMap<>(16);
    /**
     * 成本导入范围
     */
    private Map<Long, List<Map<String, Date>>> orgImportData = new HashMap<>(16);

    /**
     * 成本核算对象规则
     */
    private Map<String, DynamicObject> rulesMap = new HashMap<>(16);
    /**
     * 归集标准： The Map<维度Id,规则标准> dimId:ruleId
     */
    private Map<Long, String> dimensionAndRuleMap = new HashMap<>(16);

    /**
     * 归集维度对应的字段归集配置方案
     */
    private Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>(16);
    /**
     * 归集维度对应的归集规则
     */
    private Map<Long, Map<String, String>> collConfigRuleMappingMap = new HashMap<>(16);

    /**
     * Exposed through getEntryIdAllocMap, whose name differs from this field's name.
     */
    private Map<Long, DynamicObject> entryIdAllocIdMap = new HashMap<>(16);

    /**
     * 字段归集配置方案生成的单据 key：字段归集配置方案 value：map<源单单据行，目标单单据行>
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = new HashMap<>(16);
    /**
     * 分配单据行 待新增
     */
    private List<DynamicObject> needAddList = new ArrayList<>();

    /**
     * 分配单据行 待更新
     */
    private List<DynamicObject> needUpdateList = new ArrayList<>();

    /**
     * 删除单据行条数
     */
    private int delNum = 0;
    /**
     * 新增单据行条数
     */
    private int addNum = 0;
    /**
     * 更新单据行条数
     */
    private int updateNum = 0;


    /**
     * The counters start at zero and have only plain setters, so callers must read the current
     * value and write back the new total themselves.
     */
    public int getDelNum() {
        return delNum;
    }

    public void setDelNum(int delNum) {
        this.delNum = delNum;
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

    public MatAllocArgs getMatAllocArgs() {
        return matAllocArgs;
    }

    public void setMatAllocArgs(MatAllocArgs matAllocArgs) {
        this.matAllocArgs = matAllocArgs;
    }

    /**
     * Defaults to true, so a run continues unless some step sets it to false.
     */
    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }

    /**
     * Message keys such as "tip" map to their text; the condition action writes here through
     * MsgUtils when no rule group is found.
     */
    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }

    /**
     * Keys and cost-center lists are copied from the rule grouping, so a key that appears twice in
     * a later putAll replaces the earlier list.
     */
    public Map<String, List<Long>> getOrgMethodCostCentersMap() {
        return orgMethodCostCentersMap;
    }

    public Map<Long, List<Map<String, Date>>> getOrgImportData() {
        return orgImportData;
    }

    public Map<String, DynamicObject> getRulesMap() {
        return rulesMap;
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

    public Map<Long, DynamicObject> getEntryIdAllocMap() {
        return entryIdAllocIdMap;
    }

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
    }

    /**
     * The caller adds rows to this live list directly; nothing here clears it between runs.
     */
    public List<DynamicObject> getNeedAddList() {
        return needAddList;
    }

    public List<DynamicObject> getNeedUpdateList() {
        return needUpdateList;
    }
}

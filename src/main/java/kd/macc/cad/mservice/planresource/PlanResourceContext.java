/*
 * Holds the mutable state shared by the plan-resource actions during one run: the arguments, a
 * continue flag, response messages, rule and cost-center groupings, bill collections and counters.
 * Most collection getters return the field itself, so actions fill and read the same instance, as
 * PlanResourceConditionAction does when it merges its grouping into orgMethodCostCenters and
 * rulesMap. Every field except the arguments starts non-null and empty, so a reader can iterate it
 * before any action has filled it; the arguments start as null and must be set first.
 */
package kd.macc.cad.mservice.planresource;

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

public class PlanResourceContext extends CollectReportContext {
	
    /**
     * 参数
     */
    private PlanResourceArgs planResourceArgs;
    
    /**
     * 是否继续执行
     */
    private boolean continueExecute = true;
    
    /**
     * Source bills listed under string keys; the initial capacity of 64 only sizes the table and
     * is no limit.
     */
    private Map<String, List<DynamicObject>> sourceBillMap = new HashMap(64);
    /**
     * 单据ID集合，通过单据id删除原单据
     */
    private Set<Long> sourceIds = new HashSet(32);
    
    /**
     * 可用的成本中心
     */
    private Set<Long> costCenterIdSet = new HashSet(32);
    
    /**
     * 核算对象
     */
    private Map<Long, DynamicObject> costObjectMap = new HashMap(64);
    
    /**
     * Unlike most collections here it can be replaced through setDeleteBillIds, after which anyone
     * holding the old set no longer sees the context's current one.
     */
    private Set<Long> deleteBillIds = new HashSet(512);

    public Set<Long> getDeleteBillIds() {
		return deleteBillIds;
	}

	public void setDeleteBillIds(Set<Long> deleteBillIds) {
		this.deleteBillIds = deleteBillIds;
	}

	/**
     * 需要导入单据数据包
     */
    private List<DynamicObject> importBillList = new ArrayList(64);
    
    /**
     * 系统中已经存在，并且没有锁定的单据
     */
    private DynamicObjectCollection oldBillList = new DynamicObjectCollection();
    
    /**
     * 系统中已经存在的单据
     */
    private DynamicObject[] oldBills = new DynamicObject[0];
    
    /**
     * 数据状况【核算对象+成本中心】
     */
    private Map<String, String> costChangeContentMap = new HashMap(64);
    /**
     * 导入成功数量
     */
    private int successNum = 0;
    
    /**
     * 成本变化记录
     */
    private List<DynamicObject> costChangedRecords = new ArrayList(8);
    
    /**
     * 新增数量
     */
    private int addCount = 0;
    
    /**
     * 删除数量
     */
    private int delCount = 0;
    
    /**
     * 修改数量
     */
    private int updateCount = 0;
    
    /**
     * 响应消息
     */
    private Map<String, String> responseInfo = new HashMap(16);

    /**
     * Returns the live set, so callers add combinations directly into the context.
     */
    public Set<String> getCostObjCcSet() {
		return costObjCcSet;
	}

    /**
     * 核算对象、成本中心组合的集合
     */
    private Set<String> costObjCcSet = Sets.newHashSetWithExpectedSize(128);
    
    /**
     * 成品序时簿预落定ID
     */
    private List<Long> probillentryids = new ArrayList<Long>(10);
    
    /**
     * 成本核算规则
     */
    private Map<String, DynamicObject> rulesMap = Maps.newHashMapWithExpectedSize(512);
    
    /**
     * 组织+计算方法+成本中心
     */
    private Map<String, List<Long>> orgMethodCostCenters = Maps.newHashMapWithExpectedSize(32);
    
    /**
     * 自定义关联表单配置及上游单据和目标单据集合
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newHashMap();
    
    /**
     * 成本维度及维度—业务规则的映射关系
     */
    private Map<Long, String> dimensionAndRuleMap = Maps.newHashMap();
    
    /**
     * 关联凭证配置及配置单据集合
     */
    private Map<Long, Map<String, String>> collConfigMappingMap = Maps.newHashMap();
    
    /**
     * 关联凭证配置及配置单据维度业务集合
     */
    private Map<Long, Map<String, String>> collConfigRuleMappingMap = Maps.newHashMap();
    /**
     * 原单据分录新单据分录映射关系
     */
    private Map<Long, Long> srcBillIdIdMap = new HashMap<>(128);
    
    /**
     * 待删除单据分录ID集合
     */
    private Set<Long> needDelIdSet = new HashSet<>(128);
    
    /**
     * Integer value per entry id; there is no setter, so actions fill it through the getter.
     */
    private Map<Long, Integer> entryIdAndSeqMap = new HashMap<>(16);
    
	public Map<Long, Integer> getEntryIdAndSeqMap() {
		return entryIdAndSeqMap;
	}

	public PlanResourceArgs getPlanResourceArgs() {
        return planResourceArgs;
    }
    
    /**
     * Must be called before any action reads the arguments, because the field starts null and the
     * getter does not create it.
     */
    public void setPlanResourceArgs(final PlanResourceArgs planResourceArgs) {
        this.planResourceArgs = planResourceArgs;
    }
    
    /**
     * Actions write tips here, e.g. PlanResourceConditionAction through MsgUtils.putMsg2Map when
     * no cost center is configured or no rule group is found.
     */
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
    
    /**
     * Replaces the collection; the default is an empty DynamicObjectCollection, so readers need no
     * null check unless a caller sets null.
     */
    public void setOldBillList(final DynamicObjectCollection oldBillList) {
        this.oldBillList = oldBillList;
    }
    
    public List<DynamicObject> getCostChangedRecords() {
        return costChangedRecords;
    }
    
    /**
     * The add, delete and update counters start at zero and only have plain setters, so a caller
     * accumulates by reading, adding and setting back.
     */
    public int getAddCount() {
        return addCount;
    }
    
    public void setAddCount(final int addCount) {
        this.addCount = addCount;
    }
    
    public int getDelCount() {
        return delCount;
    }
    
    public void setDelCount(final int delCount) {
        this.delCount = delCount;
    }
    
    public int getUpdateCount() {
        return updateCount;
    }
    
    public void setUpdateCount(final int updateCount) {
        this.updateCount = updateCount;
    }
    
    /**
     * Starts true; PlanResourceConditionAction sets it to false when no cost center is configured.
     */
    public boolean isContinueExecute() {
        return continueExecute;
    }
    
    public void setContinueExecute(final boolean continueExecute) {
        this.continueExecute = continueExecute;
    }
    
    /**
     * Defaults to an empty array rather than null, so a loop over it runs zero times before
     * setOldBills is called.
     */
    public DynamicObject[] getOldBills() {
        return oldBills;
    }
    
    public void setOldBills(final DynamicObject[] oldBills) {
        this.oldBills = oldBills;
    }
    
	public List<Long> getProbillentryids() {
		return probillentryids;
	}

	/**
	 * Stores the caller's own list, so later changes the caller makes to it show up here.
	 */
	public void setProbillentryids(List<Long> probillentryids) {
		this.probillentryids = probillentryids;
	}

	public Map<String, DynamicObject> getRulesMap() {
		return rulesMap;
	}

	/**
	 * When the scheme is on, PlanResourceConditionAction fills this with keys made of the account
	 * org id followed by a business-type value.
	 */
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

	/**
	 * Set only through setSuccessNum; nothing here increments it.
	 */
	public int getSuccessNum() {
		return successNum;
	}

	public void setSuccessNum(int successNum) {
		this.successNum = successNum;
	}

	public Map<String, String> getCostChangeContentMap() {
		return costChangeContentMap;
	}

	public Map<Long, Long> getSrcBillIdIdMap() {
		return srcBillIdIdMap;
	}

	public Set<Long> getNeedDelIdSet() {
		return needDelIdSet;
	}
    
}

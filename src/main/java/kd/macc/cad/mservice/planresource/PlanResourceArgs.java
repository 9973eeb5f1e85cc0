/*
 * Serializable bean of a run's filter parameters: accounting org, cost account, cost centers,
 * production orgs, order entry ids, app number, progress id and plan scheme. It also holds two
 * open maps, one for extra parameters and one for production org to material pairs. Getters return
 * the stored objects themselves, so callers can change the args through them.
 */
package kd.macc.cad.mservice.planresource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 筛选条件默认参数（界面传递的筛选参数，所有筛选参数，再上下文中都需要存在）
 */
public class PlanResourceArgs implements Serializable {

    public String getPlanSchemeNumber() {
        return planSchemeNumber;
    }

    public void setPlanSchemeNumber(String planSchemeNumber) {
        this.planSchemeNumber = planSchemeNumber;
    }

    private Long acctOrgId;
    private Long costAccountId;
    private List<Long> costCenterIds;
    private List<Long> manuOrgs;
    private List<Long> mftOrderEntryIds;
    private String appNum;
    /**
     * Key of the cache entry that refreshProgress updates and getProgress reads.
     */
    private String progressId;
    private Long planSchemeId;
    private String planSchemeNumber;

    /**
     * 需要传递的其他参数
     */
    Map<String, Object> collectParamMap = new HashMap<>(16);

    /**
     * 获取生产组织与物料的对应关系
     */
    public Map<Long, Long> getManuToMaterialMap() {
        // There is no setter, so pairs are added through the returned map. Each key holds one
        // value, and a second put for the same key replaces the first.
        return manuToMaterialMap;
    }

    /**
     * 生产组织与物料的对应关系
     * Long  生产组织
     * Long  物料
     */
    private Map<Long, Long> manuToMaterialMap = new HashMap<>(128);

    public Map<String, Object> getCollectParamMap() {
        return collectParamMap;
    }

    public void setCollectParamMap(Map<String, Object> collectParamMap) {
        this.collectParamMap = collectParamMap;
    }

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public List<Long> getMftOrderEntryIds() {
        return mftOrderEntryIds;
    }

    public void setMftOrderEntryIds(List<Long> mftOrderEntryIds) {
        this.mftOrderEntryIds = mftOrderEntryIds;
    }

    public List<Long> getManuOrgs() {
        return manuOrgs;
    }

    public void setManuOrgs(List<Long> manuOrgs) {
        this.manuOrgs = manuOrgs;
    }

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }

    public Long getPlanSchemeId() {
        return planSchemeId;
    }

    public void setPlanSchemeId(Long planSchemeId) {
        this.planSchemeId = planSchemeId;
    }
}

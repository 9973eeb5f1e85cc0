/*
 * Serializable set of inputs for one cost-object collection run: accounting organisations with
 * their cost centers, the application code, a progress id, a multi-factory flag, manufacturing
 * order entry ids, free-form collect parameters and manufacturing organisations. The
 * build-condition step reads the application code and the organisation map to decide which cost
 * centers to process. The diff step checks the entry ids and collect parameters to decide whether
 * to write a difference report. Every member is a plain getter and setter pair, and the setters
 * replace collections rather than copying them.
 */
package kd.macc.cad.mservice.costobject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CostObjectArgs implements Serializable {

    /**
     * Keys are accounting organisation ids and values are the cost center ids requested for them.
     * An entry with an empty key or an empty list is skipped with a tip message rather than
     * failing the run.
     */
    private Map<Long, List<Long>> acctOrgCostCentersMap = new HashMap<>(128);

    /**
     * 应用编码
     */
    private String appNum;

    /**
     * 进度条ID
     */
    private String progressId;

    /**
     * 是否启用多工厂
     */
    private Boolean isEnableMultiFactory = false;
    /**
     * 制造订单分录Id
     */
    private List<Long> mftOrderEntryIds = null;

    /**
     * When this map is non-empty, the diff step skips building and saving the collect report.
     */
    Map<String, Object> collectParamMap = new HashMap<>(16);
    /**
     * 制造组织Ids
     */
    List<Long> manuOrgs;

    public Map<String, Object> getCollectParamMap() {
        return collectParamMap;
    }

    public void setCollectParamMap(Map<String, Object> collectParamMap) {
        this.collectParamMap = collectParamMap;
    }

    public Map<Long, List<Long>> getAcctOrgCostCentersMap() {
        return acctOrgCostCentersMap;
    }

    public void setAcctOrgCostCentersMap(Map<Long, List<Long>> acctOrgCostCentersMap) {
        this.acctOrgCostCentersMap = acctOrgCostCentersMap;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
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

    public void setEnableMultiFactory(Boolean enableMultiFactory) {
        isEnableMultiFactory = enableMultiFactory;
    }

    public Boolean getEnableMultiFactory() {
        return isEnableMultiFactory;
    }

    /**
     * Null by default. The diff step writes its report only when this is null or empty, so setting
     * ids limits the run to those order entries.
     */
    public List<Long> getMftOrderEntryIds() {
        return mftOrderEntryIds;
    }

    public void setMftOrderEntryIds(List<Long> mftOrderEntryIds) {
        this.mftOrderEntryIds = mftOrderEntryIds;
    }
}

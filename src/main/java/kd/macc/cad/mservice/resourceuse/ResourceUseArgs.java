/*
 * Serializable holder for the inputs of a resource-use collection run: the accounting org, the
 * cost center, manufacturing org and order-entry id filters, the app number and a progress id,
 * plus two mutable maps. ResourceUseSourceBillAction reads the accounting org, manufacturing orgs,
 * order-entry ids and app number from it through ResourceUseContext. Getters hand back the stored
 * references, so a caller that changes a returned list or map changes this object's state.
 */
package kd.macc.cad.mservice.resourceuse;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceUseArgs implements Serializable {

    private Long acctOrgId;
    private List<Long> costCenterIds;
    private List<Long> manuOrgs;
    private List<Long> mftOrderEntryIds;
    private String appNum;
    private String progressId;
    /**
     * Package-private and created eagerly, so its getter returns a usable map unless a caller
     * passes null to setCollectParamMap.
     */
    Map<String, Object> collectParamMap = new HashMap<>(16);

    public Map<Long, Long> getManuToMaterialMap() {
        return manuToMaterialMap;
    }

    /**
     * Has no setter, so callers fill it in place through getManuToMaterialMap; it is initialized
     * at construction even though it is declared after its getter.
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

}

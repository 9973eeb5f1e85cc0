/*
 * Serializable holder for the parameters of one completion collection run, which the actions read
 * through CompletionContext.getCompletionArgs. The lists start empty with capacity 8 and the
 * parameter map with capacity 16, so each getter returns a non-null value until a setter replaces
 * it.
 */
package kd.macc.cad.mservice.factedoutput;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 完工归集参数
 *
 */
public class CompletionArgs implements Serializable {

    private Long acctOrgId;

    private List<Long> costCenterIds = new ArrayList<>(8);

    private String appNum;

    private String progressId;

    private List<Long> manuOrgs = new ArrayList<>(8);

    private List<Long> mftOrderEntryIds = new ArrayList<>(8);

    /**
     * Package-private, so classes in this package can reach the map directly as well as through
     * the accessors.
     */
    Map<String, Object> collectParamMap = new HashMap<>(16);
    
    public Map<String, Object> getCollectParamMap() {
        return collectParamMap;
    }

    public void setCollectParamMap(Map<String, Object> collectParamMap) {
        this.collectParamMap = collectParamMap;
    }

    /**
     * Starts true and is cleared by setMftOrderEntryIds when a non-empty entry list is given; no
     * setter shown turns it back on.
     */
    private boolean sysImport = true;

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

    public List<Long> getManuOrgs() {
        return manuOrgs;
    }

    public void setManuOrgs(List<Long> manuOrgs) {
        // A null or empty argument is ignored and the previous list kept, so a null value from the
        // caller is never stored.
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            this.manuOrgs = manuOrgs;
        }
    }

    public List<Long> getMftOrderEntryIds() {
        return mftOrderEntryIds;
    }

    public void setMftOrderEntryIds(List<Long> mftOrderEntryIds) {
        // The list is stored even when null or empty, but only a non-empty list sets sysImport to
        // false.
        this.mftOrderEntryIds = mftOrderEntryIds;
        if (CollectionUtils.isNotEmpty(mftOrderEntryIds)) {
            this.sysImport = false;
        }
    }

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }
}

/*
 * Holds the serializable input of one run: accounting org, cost centers, app code, progress id and
 * manufacturing orgs. It also holds a set of collection config ids that the import step fills
 * while it works. The list and set fields start empty.
 */
package kd.macc.cad.mservice.workqty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.macc.cad.common.utils.CadEmptyUtils;

public class WorkQtyArgs implements Serializable {
    /**
     * 会计主体ID
     */
    private Long acctOrgId;
    /**
     * 成本中心ID列表
     */
    private List<Long> costCenterIds = new ArrayList<>(8);
    /**
     * 归集配置Set
     */
    private Set<Long> collectConfigIds = new HashSet<>(16);
    /**
     * 应用编码
     */
    private String appNum;
    /**
     * 进度ID
     */
    private String progressId;

    /**
     * 制造组织
     */
    private List<Long> manuOrgs= new ArrayList<>(8);

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    /**
     * Unlike setManuOrgs, this stores whatever it is given, null included.
     */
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
        // A null or empty list is ignored, so manuOrgs keeps its previous value, which starts as
        // an empty list.
        if (!CadEmptyUtils.isEmpty(manuOrgs)){
            this.manuOrgs = manuOrgs;
        }
    }

    /**
     * There is no setter. The import step adds each config id it processes through this getter.
     */
    public Set<Long> getCollectConfigIds() {
        return collectConfigIds;
    }

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }
}

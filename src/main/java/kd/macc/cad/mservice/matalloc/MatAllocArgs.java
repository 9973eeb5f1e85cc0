/*
 * Serializable holder for the inputs of one collection run. These inputs are the accounting org,
 * cost account, progress bar id, collecting cost centers, application code and owning entity. It
 * has only plain accessors with no validation or defaults, so each field stays null until set. The
 * actions read the progress id from it when updating the progress bar.
 */
package kd.macc.cad.mservice.matalloc;

import java.io.Serializable;
import java.util.List;

/**
 * 参数
 */
public class MatAllocArgs implements Serializable {
    /**
     * 核算组织Id
     */
    private Long acctOrgId;
    /**
     * 成本账簿Id
     */
    private Long costAccountId;
    /**
     * 进度条Id
     */
    private String progressId;
    /**
     * 归集的成本中心Id集合
     */
    private List<Long> costCenterIds;
    /**
     * 应用编码
     */
    private String appNum;
    /**
     * 材料成本采集所属实体
     */
    private String entityId;

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list are seen through this
     * object.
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

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

}

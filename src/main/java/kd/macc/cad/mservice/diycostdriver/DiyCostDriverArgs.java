/*
 * Holds the parameters of one collection run: accounting org, cost account type, cost centers, app
 * number, progress id, manufacturing orgs and the ids of the collect configs handled. Getters
 * return the live collections. collectConfigIds has no setter, so callers fill it by adding to the
 * set its getter returns.
 */
package kd.macc.cad.mservice.diycostdriver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 自定义动因 方案信息
 */
public class DiyCostDriverArgs implements Serializable {

    /**
     * 核算组织
     */
    private Long acctOrgId;

    /**
     * 成本核算类别
     */
    private Long costAccountId;

    /**
     * 成本中心
     */
    private List<Long> costCenterIds = new ArrayList<>(8);

    /**
     * 方案明细配置主键id集合
     */
    private Set<Long> collectConfigIds = new HashSet<>(16);

    /**
     * 应用id
     */
    private String appNum;

    /**
     * 数据进度条id
     */
    private String progressId;

    /**
     * 获取成本中心对应的生产组织主键ID
     */
    private List<Long> manuOrgs = new ArrayList<>(8);

    /**
     * 核算组织
     *
     * @return
     */
    public Long getAcctOrgId() {
        return acctOrgId;
    }

    /**
     * Must be set before the import step runs, because that step unboxes the id to a primitive
     * long.
     */
    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    /**
     * 成本核算类别
     *
     * @return
     */
    public Long getCostAccountId() {
        return costAccountId;
    }

    /**
     * Also unboxed to long by the import step, so it must not be null there.
     */
    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    /**
     * 成本中心
     *
     * @return
     */
    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    /**
     * These ids feed an "in" filter on costcenter when existing bills are queried.
     */
    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    /**
     * 应用id
     *
     * @return
     */
    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    /**
     * 生产组织
     *
     * @return
     */
    public List<Long> getManuOrgs() {
        return manuOrgs;
    }

    /**
     * A null or empty list is ignored, so the current list is kept; by default that is an empty
     * list.
     */
    public void setManuOrgs(List<Long> manuOrgs) {
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            this.manuOrgs = manuOrgs;
        }
    }

    /**
     * 获取方案明细配置主键id
     *
     * @return
     */
    public Set<Long> getCollectConfigIds() {
        return collectConfigIds;
    }

    public String getProgressId() {
        return progressId;
    }

    /**
     * Id under which refreshProgress reads and stores progress. When no record is stored for it,
     * progress updates are skipped.
     */
    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }
}

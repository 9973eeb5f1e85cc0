/*
 * Serializable holder of one collection run's scope: account org, cost centers, production order
 * entry ids, manufacturing orgs, app code, progress id and a free-form parameter map. fromSys
 * starts true and is switched to false when a non-empty order-entry list is set, so it shows
 * whether specific entries were requested. Manufacturing orgs can be set directly or parsed from a
 * JSON string.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class PlannedArgs implements Serializable {

    // 会计组织
    private Long accountOrgId;
    // 成本中心
    private List<Long> costCenterIds;
    // 生产订单分录id
    private List<Long> mftOrderEntryIds;

    // 生产组织
    private List<Long> manuOrgs;

    // 应用编码
    private String appNum;

    // 任务id
    private String progressId;

    // 是否系统调用
    private boolean fromSys = true;

    /**
     * Package-private and non-null by default, but the setter can replace it with null.
     */
    Map<String, Object> collectParamMap = new HashMap<>(16);


    public Map<String, Object> getCollectParamMap() {
        return collectParamMap;
    }

    public void setCollectParamMap(Map<String, Object> collectParamMap) {
        this.collectParamMap = collectParamMap;
    }

    public Long getAccountOrgId() {
        return accountOrgId;
    }

    public void setAccountOrgId(Long accountOrgId) {
        this.accountOrgId = accountOrgId;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public List<Long> getMftOrderEntryIds() {
        return mftOrderEntryIds;
    }

    public void setMftOrderEntryIds(List<Long> mftOrderEntryIds) {
        this.mftOrderEntryIds = mftOrderEntryIds;
        // The flag only ever flips to false here; setting an empty or null list later does not
        // turn it back to true, which needs setFromSys.
        if (CollectionUtils.isNotEmpty(mftOrderEntryIds)) {
            fromSys = false;
        }
    }

    public List<Long> getManuOrgs() {
        return manuOrgs;
    }

    public void setManuOrgs(List<Long> manuOrgs) {
        this.manuOrgs = manuOrgs;
    }

    public void setManuOrgs(String manuOrgStr) {
        // A blank string keeps the previous value; otherwise the JSON is read as a raw List with
        // no element type check here.
        if (StringUtils.isNotBlank(manuOrgStr)) {
            this.manuOrgs = SerializationUtils.fromJsonString(manuOrgStr, List.class);
        }
    }


    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public boolean isFromSys() {
        return fromSys;
    }

    public void setFromSys(boolean fromSys) {
        this.fromSys = fromSys;
    }

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }
}

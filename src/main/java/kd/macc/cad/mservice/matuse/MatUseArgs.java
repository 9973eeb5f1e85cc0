/*
 * Serializable holder for the parameters shared by one material-use import run. Actions read
 * values such as the app number and accounting org id from it through the context.
 */
package kd.macc.cad.mservice.matuse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 材料耗用引入公共参数类（只存公共的参数） 个别的需要获取请在数据提供方法中查询
 */
public class MatUseArgs implements Serializable {
	// 核算组织
	private Long acctOrgId;
	// 核算成本账户
	private Long costAccountId;
	// 核算成本账户期间
	private Map<Long, Long> costAccountPeriodMap = new HashMap<>(2);
	// 核算成本账户本位币
	private Map<Long, Long> costAccountCurrencyMap = new HashMap<>(2);
	// 成本中心
	private List<Long> costCenterIds;
	// 核算组织-成本中心
	private Map<Long, List<Long>> acctOrgCostCentersMap = new HashMap<>(128);
	// 生产组织-核算成本账户
	private List<Map<String, Object>> orgCostAccountList = new ArrayList<>(128);
	// 核算成本账户appnum
	private String appNum;
	// 生产组织
	private List<Long> manuOrgs;
	// 工单id
	private List<Long> mftOrderEntryIds;
	// 是否导入定时任务
	private boolean sysImport = true;
	// 实体标识
	private String entityId = "";
	// 进度条id
	private String progressId;
	// 引入类型
	private String importType = "sysimportcover";
	// 额外引入参数
	Map<String, Object> collectParamMap = new HashMap<>(16);

	/**
	 * Fields start with defaults: empty maps and list, sysImport true, entityId empty and
	 * importType sysimportcover. The other ids and lists stay null until set.
	 */
	public MatUseArgs() {
	}

	public Map<String, Object> getCollectParamMap() {
		return this.collectParamMap;
	}

	/**
	 * Setters replace the whole collection reference, so the caller's map itself is held and a
	 * null can be stored.
	 */
	public void setCollectParamMap(Map<String, Object> collectParamMap) {
		this.collectParamMap = collectParamMap;
	}

	public Long getAcctOrgId() {
		return this.acctOrgId;
	}

	public void setAcctOrgId(Long acctOrgId) {
		this.acctOrgId = acctOrgId;
	}

	public Long getCostAccountId() {
		return this.costAccountId;
	}

	public void setCostAccountId(Long costAccountId) {
		this.costAccountId = costAccountId;
	}

	public void setCostAccountPeriodMap(Map<Long, Long> costAccountPeriodMap) {
		this.costAccountPeriodMap = costAccountPeriodMap;
	}

	public Map<Long, Long> getCostAccountPeriodMap() {
		return this.costAccountPeriodMap;
	}

	public void setCostAccountCurrencyMap(Map<Long, Long> costAccountCurrencyMap) {
		this.costAccountCurrencyMap = costAccountCurrencyMap;
	}

	public Map<Long, Long> getCostAccountCurrencyMap() {
		return this.costAccountCurrencyMap;
	}

	public List<Long> getCostCenterIds() {
		return this.costCenterIds;
	}

	public void setCostCenterIds(List<Long> costCenterIds) {
		this.costCenterIds = costCenterIds;
	}

	public Map<Long, List<Long>> getAcctOrgCostCentersMap() {
		return this.acctOrgCostCentersMap;
	}

	public void setAcctOrgCostCentersMap(Map<Long, List<Long>> acctOrgCostCentersMap) {
		this.acctOrgCostCentersMap = acctOrgCostCentersMap;
	}

	public void setOrgCostAccountList(List<Map<String, Object>> orgCostAccountList) {
		this.orgCostAccountList = orgCostAccountList;
	}

	public List<Map<String, Object>> getOrgCostAccountList() {
		return this.orgCostAccountList;
	}

	public String getAppNum() {
		return this.appNum;
	}

	public void setAppNum(String appNum) {
		this.appNum = appNum;
	}

	public List<Long> getManuOrgs() {
		return this.manuOrgs;
	}

	public void setManuOrgs(List<Long> manuOrgs) {
		this.manuOrgs = manuOrgs;
	}

	public List<Long> getMftOrderEntryIds() {
		return mftOrderEntryIds;
	}

	/**
	 * A non-empty work-order entry list switches sysImport to false. Nothing in this class sets it
	 * back to true, and a null or empty list leaves it unchanged.
	 */
	public void setMftOrderEntryIds(List<Long> mftOrderEntryIds) {
		this.mftOrderEntryIds = mftOrderEntryIds;
		if(CollectionUtils.isNotEmpty(mftOrderEntryIds)){
			sysImport =false;
		}
	}

	/**
	 * True unless setMftOrderEntryIds has received a non-empty list.
	 */
	public boolean isSysImport() {
		return this.sysImport;
	}

	/**
	 * No setter exists, so this always returns sysimportcover.
	 */
	public String getImportType() {
		return importType;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getProgressId() {
		return this.progressId;
	}

	public void setProgressId(String progressId) {
		this.progressId = progressId;
	}

}

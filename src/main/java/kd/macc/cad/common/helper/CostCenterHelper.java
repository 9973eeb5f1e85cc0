package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectReport;

/**
 * 成本中心来源: the source data that cost centers take their bills from. A cost center source mapping
 * (bos_costcentersourcemap) names a cost center, the dates it is effective in (effectdate to expdate) and, in
 * its entries, work centers (mpdm_workcentre), departments (bos_adminorg) and business orgs (bos_org).
 */
public class CostCenterHelper {

	private static final String WORK_CENTER = "mpdm_workcentre";
	private static final String ADMIN_ORG = "bos_adminorg";
	private static final String BOS_ORG = "bos_org";

	/**
	 * The condition that a cost center source mapping is effective within the import time scope.
	 *
	 * @param importScopeDate 引入时间范围 ("start", "end")
	 * @return 生效日期条件
	 */
	public static QFilter getImportScopeDateFilter(List<Map<String, Date>> importScopeDate) {
		QFilter dateFilter = null;
		for (Map<String, Date> scope : importScopeDate) {
			// A mapping counts when its effective range overlaps the scope; both ends are strict,
			// so a mapping effective from exactly the scope's end is left out.
			QFilter scopeFilter = new QFilter("effectdate", "<", scope.get("end")).and("expdate", ">", scope.get("start"));
			dateFilter = dateFilter == null ? scopeFilter : dateFilter.or(scopeFilter);
		}
		// null when no scope is given.
		return dateFilter;
	}

	/** 成本中心的工作中心 */
	public static List<Long> getWorkCenter(Collection<Long> costCenterIds, List<Map<String, Date>> importScopeDate) {
		// Each source data appears once; the order of the list is that of a HashMap and not fixed.
		return new ArrayList<>(getSourceDataMap(costCenterIds, importScopeDate, WORK_CENTER).keySet());
	}

	/** 成本中心的工作中心, noted on the collect report */
	public static List<Long> getWorkCenter(Collection<Long> costCenterIds, List<Map<String, Date>> importScopeDate, CollectReport collectReport) {
		return logged(getWorkCenter(costCenterIds, importScopeDate), ResManager.loadKDString("成本中心对应的工作中心：%s", "CostCenterHelper_0",
				"macc-cad-common"), collectReport);
	}

	/** 成本中心的部门 */
	public static List<Long> getAdminOrg(Collection<Long> costCenterIds, List<Map<String, Date>> importScopeDate) {
		return new ArrayList<>(getSourceDataMap(costCenterIds, importScopeDate, ADMIN_ORG).keySet());
	}

	/** 成本中心的部门, noted on the collect report */
	public static List<Long> getAdminOrg(Collection<Long> costCenterIds, List<Map<String, Date>> importScopeDate, CollectReport collectReport) {
		return logged(getAdminOrg(costCenterIds, importScopeDate), ResManager.loadKDString("成本中心对应的部门：%s", "CostCenterHelper_1",
				"macc-cad-common"), collectReport);
	}

	/** 成本中心的业务组织 */
	public static List<Long> getBosOrgs(Collection<Long> costCenterIds, List<Map<String, Date>> importScopeDate) {
		return new ArrayList<>(getSourceDataMap(costCenterIds, importScopeDate, BOS_ORG).keySet());
	}

	/** 成本中心的业务组织, noted on the collect report */
	public static List<Long> getBosOrgs(Collection<Long> costCenterIds, List<Map<String, Date>> importScopeDate, CollectReport collectReport) {
		return logged(getBosOrgs(costCenterIds, importScopeDate), ResManager.loadKDString("成本中心对应的业务组织：%s", "CostCenterHelper_2",
				"macc-cad-common"), collectReport);
	}

	/**
	 * 工作中心 -> 成本中心
	 *
	 * @param costCenterIds   成本中心
	 * @param importScopeDate 引入时间范围
	 * @return the cost center of each work center that the cost centers take bills from
	 */
	public static Map<Long, Long> getWorkCenterAndCostCenter(Collection<Long> costCenterIds, List<Map<String, Date>> importScopeDate) {
		return getSourceDataMap(costCenterIds, importScopeDate, WORK_CENTER);
	}

	/**
	 * The production order entries whose audited operation plan has a valid operation at one of the work
	 * centers (sfc_manftech).
	 *
	 * @param workCenterIds 工作中心
	 * @return 工单分录
	 */
	public static List<Long> getOrderEntryIds(List<Long> workCenterIds) {
		// The work center map is filled and thrown away; all work centers' entries are wanted.
		return getOrderEntryIds(workCenterIds, "sfc_manftech", new HashMap<>(16), null);
	}

	/**
	 * The order entries whose audited operation plan has a valid operation at one of the work centers.
	 *
	 * @param workCenterIds        工作中心
	 * @param manftechEntity       工序计划 (sfc_manftech or om_mfttechnics)
	 * @param entryIdWorkCenterMap filled with 工单分录 -> 工作中心
	 * @param mftOrderEntryIds     only these order entries, when given
	 * @return 工单分录
	 */
	public static List<Long> getOrderEntryIds(List<Long> workCenterIds, String manftechEntity, Map<Long, Long> entryIdWorkCenterMap,
			List<Long> mftOrderEntryIds) {
		// Keeps each order entry once, in the order the query returns them.
		Set<Long> entryIds = new LinkedHashSet<>(16);
		// Without work centers no query is run and the list is empty.
		if (workCenterIds == null || workCenterIds.isEmpty()) {
			return new ArrayList<>(entryIds);
		}
		// Only audited plans (billstatus "C") and operations not marked invalid count.
		QFilter filter = new QFilter("oprentryentity.oprworkcenter", "in", workCenterIds).and("billstatus", "=", "C")
				.and("oprentryentity.oprinvalid", "=", Boolean.FALSE);
		if (mftOrderEntryIds != null && !mftOrderEntryIds.isEmpty()) {
			filter.and("mftentryseq.id", "in", mftOrderEntryIds);
		}
		for (DynamicObject opr : QueryServiceHelper.query(manftechEntity, "mftentryseq.id entryid,oprentryentity.oprworkcenter workcenter",
				filter.toArray())) {
			entryIds.add(opr.getLong("entryid"));
			// An entry with operations at several work centers keeps the first one returned.
			entryIdWorkCenterMap.putIfAbsent(opr.getLong("entryid"), opr.getLong("workcenter"));
		}
		return new ArrayList<>(entryIds);
	}

	/**
	 * The cost center of each source bill row of an accounting org: the cost center of the org whose source
	 * data holds the row's work center, else its department (adminorg), else its business org (manuorg); the
	 * first row of a bill decides.
	 *
	 * @param acctOrgId   核算组织
	 * @param sourceBills 源单行 (id, workcenter, adminorg, manuorg)
	 * @param appNum      应用编码
	 * @return 源单id -> 成本中心; a bill whose source data no cost center takes is not in it
	 */
	public static Map<Long, Long> getCostCenterBySource(Long acctOrgId, List<DynamicObject> sourceBills, String appNum) {
		// All cost centers of the org are searched, not only those of a run.
		List<Long> costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);
		List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(acctOrgId, appNum);
		Map<Long, Long> workCenters = getSourceDataMap(costCenterIds, importScopeDate, WORK_CENTER);
		Map<Long, Long> adminOrgs = getSourceDataMap(costCenterIds, importScopeDate, ADMIN_ORG);
		Map<Long, Long> bosOrgs = getSourceDataMap(costCenterIds, importScopeDate, BOS_ORG);
		Map<Long, Long> idCostCenterMap = new HashMap<>(16);
		for (DynamicObject sourceBill : sourceBills) {
			// A work center match wins over the department, and the department over the business
			// org.
			Long costCenterId = workCenters.get(sourceBill.getLong("workcenter"));
			if (costCenterId == null) {
				costCenterId = adminOrgs.get(sourceBill.getLong("adminorg"));
			}
			if (costCenterId == null) {
				costCenterId = bosOrgs.get(sourceBill.getLong("manuorg"));
			}
			if (costCenterId != null) {
				// putIfAbsent: for a bill with several rows the first row that finds a cost center
				// decides.
				idCostCenterMap.putIfAbsent(sourceBill.getLong("id"), costCenterId);
			}
		}
		return idCostCenterMap;
	}

	/** source data of one type -> its cost center, from the mappings effective in the import time scope */
	private static Map<Long, Long> getSourceDataMap(Collection<Long> costCenterIds, List<Map<String, Date>> importScopeDate, String sourceType) {
		Map<Long, Long> sourceDataMap = new HashMap<>(16);
		// Without cost centers no query is run and the map is empty.
		if (costCenterIds == null || costCenterIds.isEmpty()) {
			return sourceDataMap;
		}
		QFilter filter = new QFilter("costcenter", "in", costCenterIds).and("entryentity.sourcetype", "=", sourceType);
		for (DynamicObject row : QueryServiceHelper.query("bos_costcentersourcemap", "costcenter,entryentity.sourcedata sourcedata",
				new QFilter[]{filter, getImportScopeDateFilter(importScopeDate)})) {
			// Source data mapped to several cost centers goes to the one of the first row
			// returned.
			sourceDataMap.putIfAbsent(row.getLong("sourcedata"), row.getLong("costcenter"));
		}
		return sourceDataMap;
	}

	private static List<Long> logged(List<Long> ids, String format, CollectReport collectReport) {
		if (collectReport != null) {
			// The ids are printed as the list's text, e.g. "[1, 2]".
			collectReport.logCheckDesc(String.format(format, ids));
		}
		return ids;
	}
}

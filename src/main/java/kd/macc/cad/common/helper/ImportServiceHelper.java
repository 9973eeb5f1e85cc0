package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.business.config.costcenter.CostCenterRelationService;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The scope of an import: which production orgs and cost centers of an accounting org it covers.
 */
public class ImportServiceHelper {

	/**
	 * The production orgs that the accounting org costs for: the orgs whose business relation (view
	 * "10") leads to it as their accounting org (view "01"), and the org itself when it has the
	 * production view "10".
	 *
	 * @param accOrgId 核算组织
	 * @param entity   引入的单据
	 * @param appNum   应用编码
	 * @return 生产组织
	 */
	public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entity, String appNum) {
		// The relation runs from the production view to the accounting view and is read at the
		// target end, so the result lists the orgs whose accounting org is accOrgId. Including
		// self adds accOrgId when it has the production view.
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(accOrgId);
		param.setFromViewType("10");
		param.setToViewType("01");
		param.setDirectViewType("toorg");
		param.setIncludeSelf(true);
		return OrgUnitServiceHelper.getBizRelationOrgIds(param);
	}

	/**
	 * The cost centers, of those given, that the user may import for: those of
	 * {@link #getDyDataRuleCostCenter}.
	 *
	 * @param userId        用户
	 * @param orgIds        核算组织
	 * @param costCenterIds 成本中心
	 * @param entity        引入的单据
	 * @param appNum        应用编码
	 * @return 有权的成本中心
	 */
	public static List<Long> getCostCenterByDataRule(Long userId, List<Long> orgIds, Set<Long> costCenterIds, String entity,
			String appNum) {
		List<Long> ids = new ArrayList<>(16);
		// A null or empty set returns an empty, modifiable list without querying.
		if (CadEmptyUtils.isEmpty(costCenterIds)) {
			return ids;
		}
		// The ids are copied first so the caller's set is not changed. retainAll then keeps only
		// the ids that the data rule lets through.
		ids.addAll(costCenterIds);
		ids.retainAll(getDyDataRuleCostCenter(userId, appNum, entity, null, orgIds));
		return ids;
	}

	/**
	 * Whether collection runs go by collection configuration schemes: whether any enabled scheme
	 * (cad_collconfig) exists.
	 *
	 * @return 是否启用归集配置方案
	 */
	public static Boolean isStartCollConfigScheme() {
		return QueryServiceHelper.exists("cad_collconfig", new QFilter("enable", "=", Boolean.TRUE).toArray());
	}

	/**
	 * Whether the bill ranges of the system parameters still limit which source bills a scheme collects
	 * (an earlier user's setting): the background parameter "isOldUserForSysParamBizRange" set to "true".
	 *
	 * @return 是否按系统参数的单据范围归集
	 */
	public static boolean isOldUserForSysParamBizRange() {
		return "true".equalsIgnoreCase(CadBgParamUtils.getCadBgParamForString("isOldUserForSysParamBizRange", "false"));
	}

	/**
	 * The bill ranges of the cost centers as a range field of their system parameters (cad_sysparam)
	 * gives them: a cost center's own row, else the org's row (cost center 0). The range of each cost
	 * center is recorded on the report.
	 *
	 * @param accountOrg    核算组织
	 * @param costCenters   成本中心
	 * @param rangeField    范围字段, e.g. "billrange"; its value lists the ranges comma separated
	 * @param appNum        应用编码
	 * @param collectReport 归集报告
	 * @return 单据范围 -> 成本中心
	 */
	public static Map<String, List<Long>> getInnerSys(Long accountOrg, List<Long> costCenters, String rangeField, String appNum,
			CollectReport collectReport) {
		// Rows are keyed by cost center, and cost center 0 is the org-wide default. When two rows
		// share a cost center, the last one read wins.
		Map<Long, String> ccRangeMap = new HashMap<>(16);
		QFilter filter = new QFilter("accountorg", "=", accountOrg).and("appnum", "=", appNum);
		for (DynamicObject sysParam : QueryServiceHelper.query("cad_sysparam", "costcenter," + rangeField, filter.toArray())) {
			ccRangeMap.put(sysParam.getLong("costcenter"), sysParam.getString(rangeField));
		}
		Map<String, List<Long>> billCostCentersMap = new HashMap<>(8);
		for (Long costCenter : costCenters) {
			String range = ccRangeMap.containsKey(costCenter) ? ccRangeMap.get(costCenter) : ccRangeMap.get(0L);
			// A cost center with neither its own row nor an org default is left out of both the
			// report and the result. containsKey is used so that a row whose range is null still
			// counts.
			if (!ccRangeMap.containsKey(costCenter) && !ccRangeMap.containsKey(0L)) {
				continue;
			}
			collectReport.getCcRangeMap().put(costCenter, range);
			// A null range becomes one null key, so such cost centers are grouped under null
			// rather than dropped. For example, "a,b" for cost center 5 adds 5 under "a" and under
			// "b". Items are not trimmed.
			for (String item : range == null ? new String[]{null} : range.split(",")) {
				billCostCentersMap.computeIfAbsent(item, k -> new ArrayList<>(8)).add(costCenter);
			}
		}
		return billCostCentersMap;
	}

	/**
	 * The enabled schemes of the accounting org that collect into the target bill for the app, one of the
	 * calculation methods and one of the cost object dimensions; their ids are added to collConfigIds.
	 *
	 * @param orgId            核算组织
	 * @param costAccountId    成本账簿; null for any
	 * @param calMethodTypes   计算方法
	 * @param calcDimensionIds 核算维度
	 * @param targetEntity     目标单据
	 * @param appNum           应用编码
	 * @param collConfigIds    方案id, added to
	 * @return 归集方案
	 */
	public static List<DynamicObject> getCollConfigs(Long orgId, Long costAccountId, Set<String> calMethodTypes, Set<Long> calcDimensionIds,
			String targetEntity, String appNum, Set<Long> collConfigIds) {
		List<DynamicObject> configs = new ArrayList<>(8);
		for (DynamicObject config : CommonCollConfigService.getCollConfigs(orgId, costAccountId, calcDimensionIds, targetEntity, appNum)) {
			// Account, dimension and target filtering happen in the service; only the calculation
			// method is checked here. collConfigIds grows even when the caller ignores the
			// returned list.
			if (calMethodTypes.contains(config.getString("calmethod"))) {
				configs.add(config);
				collConfigIds.add(config.getLong("id"));
			}
		}
		return configs;
	}

	/**
	 * The conditions on the source bills of a scheme: the scheme's own filters; the given production order
	 * entries through the entry field of the source bill; the run's cost centers through the source fields
	 * mapped to "costcenter" (unless the scheme names the cost center by hand, select value "2"): a cost
	 * center field directly, any other field through the work centers, departments or orgs that the cost
	 * centers take their source data from, and production orders also through the entries routed to those
	 * work centers (kept per scheme in configProEntryIdWorkCenterMap); the production orgs through the field
	 * mapped to "manuorg"; and, but for plan resources, which their action dates by the plan scheme's
	 * periods, the dates through the field mapped to "bizdate" for planned output and for a scheme that maps
	 * no "bookdate", else to "bookdate": those of the run's period when given, else the import time scope,
	 * narrowed to the collect window ("startDate", "endDate") when given. A scheme without a cost center
	 * field, or given entries that its source bill has none of, gets a condition that no bill meets.
	 *
	 * @param calOrgId                      核算组织
	 * @param costCenterIds                 成本中心
	 * @param manuOrgIds                    生产组织; empty for all
	 * @param config                        归集方案
	 * @param collConfigFilterMap           归集方案 -> 过滤条件
	 * @param fieldMappingMap               目标字段 -> 源单字段
	 * @param selectValueMappingMap         目标字段 -> 选择值
	 * @param costCentersourceTypeDataMap   来源类型 -> 成本中心的来源数据
	 * @param mftOrderEntryIds              生产工单分录
	 * @param collectParamMap               归集参数
	 * @param costAccountId                 成本账簿
	 * @param curPeriodId                   当前期间
	 * @param appNum                        应用编码
	 * @param configProEntryIdWorkCenterMap 归集方案 -> (工单分录 -> 工作中心)
	 * @param collectReport                 归集报告
	 * @return 源单过滤条件
	 */
	public static List<QFilter> getSrcQFilters(Long calOrgId, List<Long> costCenterIds, List<Long> manuOrgIds, DynamicObject config,
			Map<Long, List<QFilter>> collConfigFilterMap, Map<String, String> fieldMappingMap, Map<String, String> selectValueMappingMap,
			Map<String, Set<Long>> costCentersourceTypeDataMap, List<Long> mftOrderEntryIds, Map<String, Object> collectParamMap,
			Long costAccountId, Long curPeriodId, String appNum, Map<DynamicObject, Map<Long, Long>> configProEntryIdWorkCenterMap,
			CollectReport collectReport) {
		// The scheme's filters are copied so that adding conditions does not change the lists held
		// in collConfigFilterMap.
		List<QFilter> filters = new ArrayList<>(collConfigFilterMap.getOrDefault(config.getLong("id"), new ArrayList<>(0)));
		// No row meets this condition. It stands in wherever a required part cannot be built, so
		// the query returns nothing instead of every bill.
		QFilter noneFilter = new QFilter("1", "!=", 1);
		String sourceEntity = config.getString("sourcebill.id");
		if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
			QFilter entryFilter = getOrderEntryFilter(mftOrderEntryIds, sourceEntity);
			// Entries were asked for, so a source whose bills carry no production order entry
			// field must match nothing.
			filters.add(entryFilter == null ? noneFilter : entryFilter);
		}
		String costCenterFields = fieldMappingMap.get("costcenter");
		// Select value "2" skips every cost center condition, including the work center entries,
		// and configProEntryIdWorkCenterMap is left untouched.
		if (!"2".equals(selectValueMappingMap.get("costcenter"))) {
			if (CadEmptyUtils.isEmpty(costCenterFields)) {
				filters.add(noneFilter);
				return filters;
			}
			QFilter costCenterFilter = null;
			// Each mapped field is trimmed, and the conditions of several fields are joined by or,
			// so a bill matches if any field does. A field whose condition comes back null adds
			// nothing.
			for (String field : costCenterFields.split(",")) {
				field = field.trim();
				QFilter filter = field.contains("costcenter") ? new QFilter(field, "in", costCenterIds)
						: new CostCenterRelationService().getWcOrOrgOrAoQFByWay(costCentersourceTypeDataMap.get("mpdm_workcentre"),
								costCentersourceTypeDataMap.get("bos_adminorg"), costCentersourceTypeDataMap.get("bos_org"), field, sourceEntity);
				if (filter != null) {
					costCenterFilter = costCenterFilter == null ? filter : costCenterFilter.or(filter);
				}
			}
			Set<Long> workCenterIds = costCentersourceTypeDataMap.get("mpdm_workcentre");
			// Only production order sources are matched through routed entries, and the routing
			// entity differs between the two.
			if (!CadEmptyUtils.isEmpty(workCenterIds) && ("pom_mftorder".equals(sourceEntity) || "om_mftorder".equals(sourceEntity))) {
				Map<Long, Long> entryIdWorkCenterMap = new HashMap<>(16);
				List<Long> entryIds = CostCenterHelper.getOrderEntryIds(new ArrayList<>(workCenterIds),
						"pom_mftorder".equals(sourceEntity) ? "sfc_manftech" : "om_mfttechnics", entryIdWorkCenterMap, mftOrderEntryIds);
				// When entries are given, they already constrain the bills, so no work center
				// condition is added. The entry to work center map is still recorded.
				if (CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
					// The ids are split into batches of 20000 so that no single in list grows too
					// large. For aca, child entries are also matched through pid.
					QFilter wcFilter = InFilterHelper.getQFilterByBachSize("treeentryentity.id", entryIds, "in", 20000);
					if ("aca".equals(appNum)) {
						wcFilter.or(InFilterHelper.getQFilterByBachSize("treeentryentity.pid", entryIds, "in", 20000));
					}
					costCenterFilter = costCenterFilter == null ? wcFilter : costCenterFilter.or(wcFilter);
				}
				// Calls for the same scheme merge their maps, and a later work center for the same
				// entry replaces an earlier one.
				configProEntryIdWorkCenterMap.computeIfAbsent(config, p -> new HashMap<>(16)).putAll(entryIdWorkCenterMap);
			}
			filters.add(costCenterFilter == null ? noneFilter : costCenterFilter);
		}
		String manuOrgField = fieldMappingMap.get("manuorg");
		if (!CadEmptyUtils.isEmpty(manuOrgIds) && !CadEmptyUtils.isEmpty(manuOrgField)) {
			// Only the first mapped field is used for the production org.
			filters.add(new QFilter(manuOrgField.split(",")[0].trim(), "in", manuOrgIds));
		}
		String costBill = config.getString("costbill.id");
		// Planned output bills, and schemes that map no bookdate, filter by bizdate; all others
		// filter by bookdate. Only the first mapped field is used.
		String dateField = fieldMappingMap.get("cad_plannedoutputbill".equals(costBill) || !fieldMappingMap.containsKey("bookdate") ? "bizdate" : "bookdate");
		if (!CadEmptyUtils.isEmpty(dateField) && !"cad_planresource".equals(costBill)) {
			dateField = dateField.split(",")[0].trim();
			QFilter timeFilter = null;
			if (curPeriodId != null) {
				// Both period bounds are inclusive. A period that yields no dates adds no date
				// condition.
				Map<String, Date> periodDates = PeriodHelper.getDateByPeriod(Collections.singleton(curPeriodId));
				if (!CadEmptyUtils.isEmpty(periodDates)) {
					timeFilter = new QFilter(dateField, ">=", periodDates.get("begindate")).and(dateField, "<=", periodDates.get("enddate"));
				}
			} else {
				timeFilter = SysParamHelper.getImportTimeScope(calOrgId, dateField, appNum, collectReport);
			}
			if (timeFilter != null) {
				// The collect window only narrows an existing condition. Without a period or
				// import scope condition, startDate and endDate are ignored.
				if (!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate") != null && collectParamMap.get("endDate") != null) {
					timeFilter.and(new QFilter(dateField, ">=", collectParamMap.get("startDate"))).and(new QFilter(dateField, "<=", collectParamMap.get("endDate")));
				}
				filters.add(timeFilter);
			}
		}
		return filters;
	}

	/** The condition that a source bill row belongs to one of the production order entries; null for a source without them. */
	private static QFilter getOrderEntryFilter(List<Long> mftOrderEntryIds, String sourceEntity) {
		switch (sourceEntity) {
			case "pom_mftorder":
			case "om_mftorder":
				return new QFilter("treeentryentity.id", "in", mftOrderEntryIds);
			case "im_mdc_mftmanuinbill":
			case "im_mdc_omcmplinbill":
			case "im_mdc_mftreturnbill":
			case "im_mdc_mftproorder":
			case "im_mdc_mftreturnorder":
			case "im_mdc_mftfeedorder":
			case "im_mdc_omoutbill":
			case "im_mdc_omreturnbill":
			case "im_mdc_omfeedbill":
				return new QFilter("billentry.manuentryid", "in", mftOrderEntryIds);
			case "pom_mftorderreport":
				// This bill stores the entry id as text, so the ids are compared as strings.
				List<String> entryStrIds = new ArrayList<>(mftOrderEntryIds.size());
				mftOrderEntryIds.forEach(id -> entryStrIds.add(String.valueOf(id)));
				return new QFilter("sumentry.mftentryid", "in", entryStrIds);
			case "sfc_processreportbill":
			case "sfc_reportresource_adjust":
			case "om_processreport":
				return new QFilter("sumentry.manufactureentryid", "in", mftOrderEntryIds);
			// Any other source gets null, which the caller turns into a condition that matches
			// nothing.
			default:
				return null;
		}
	}

	/**
	 * The cost centers that the user's data rule on the entity lets the user see: the cost centers that
	 * belong to one of the accounting orgs.
	 *
	 * @param userId     用户
	 * @param appId      应用编码
	 * @param entity     单据
	 * @param permItemId 权限项
	 * @param orgIds     核算组织
	 * @return 数据规则内的成本中心
	 */
	public static Set<Long> getDyDataRuleCostCenter(long userId, String appId, String entity, String permItemId, List<Long> orgIds) {
		Set<Long> ids = new HashSet<>(16);
		QFilter filter = new QFilter("accountorg", "in", orgIds);
		QueryServiceHelper.queryPrimaryKeys("bos_costcenter", filter.toArray(), null, -1).forEach(id -> ids.add((Long) id));
		return ids;
	}
}

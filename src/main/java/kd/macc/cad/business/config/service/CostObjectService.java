package kd.macc.cad.business.config.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Cost objects as the collection runs need them: the cost calculation dimensions that their rules and the
 * collection configuration schemes share, and the automatic generation of cost objects by the cost object
 * import (the service CostObjectService of the app) before a run collects bills for them.
 */
public class CostObjectService {

	/**
	 * The cost calculation dimensions (cad_costcalcdimension), id to number.
	 *
	 * @return 成本核算维度 -> 编码
	 */
	public static Map<Long, String> getDimensionAndRuleMap() {
		Map<Long, String> dimensionAndRuleMap = new HashMap<>(8);
		// With no filter, every dimension is returned.
		QueryServiceHelper.query("cad_costcalcdimension", "id,number", null).forEach(d -> dimensionAndRuleMap.put(d.getLong("id"), d.getString("number")));
		return dimensionAndRuleMap;
	}

	/**
	 * Whether cost centers of the org are grouped under a calculation method other than the order method
	 * (工单法), whose cost objects come with the manufacturing orders.
	 *
	 * @param accountOrgId      核算组织
	 * @param costCenterByRules 核算组织+计算方法 -> 成本中心
	 * @return 是否有非工单法的规则
	 */
	public static boolean containNotOrderTypeRule(Long accountOrgId, Map<String, List<Long>> costCenterByRules) {
		// The key of this org's order method rule: the org id followed by the order method value,
		// as the map's keys are built.
		String orderKey = String.valueOf(accountOrgId).concat(CostObjectEnum.BIZTYPE_RO.getValue());
		// Any other key counts, as long as its list holds a cost center. An empty list does not
		// count.
		return costCenterByRules.entrySet().stream().anyMatch(e -> !orderKey.equals(e.getKey()) && !CadEmptyUtils.isEmpty(e.getValue()));
	}

	/**
	 * Generates the cost objects of the cost centers by the cost object import, and writes what it did
	 * into the run's report.
	 *
	 * @param accountOrgId     核算组织
	 * @param costCenterIds    成本中心
	 * @param manuOrgs         生产组织
	 * @param mftOrderEntryIds 生产工单分录; null for all
	 * @param appNum           应用编码
	 * @param collectReport    归集报告
	 */
	public static void generateCostObject(Long accountOrgId, List<Long> costCenterIds, List<Long> manuOrgs, List<Long> mftOrderEntryIds,
			String appNum, CollectReport collectReport) {
		// The heading goes into the report before the import runs, so it is logged even when the
		// import returns nothing.
		collectReport.logReportDetail(ResManager.loadKDString("自动生成成本核算对象", "CostObjectService_0", "macc-cad-business"));
		@SuppressWarnings("unchecked")
		Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "CostObjectService", "importCostObject",
				new HashMap<String, Object>(0), mftOrderEntryIds, accountOrgId, costCenterIds, manuOrgs, appNum, null);
		// With no result the description is empty. A result without "msg" logs "null".
		collectReport.logCheckDesc(result == null ? "" : String.valueOf(result.get("msg")));
	}

	/**
	 * Generates the cost objects of the manufacturing order entries that a run's source bills name and
	 * that have no cost object of the org yet.
	 *
	 * @param accountOrgId  核算组织
	 * @param costCenterIds 成本中心
	 * @param manuOrgs      生产组织
	 * @param collectReport 归集报告
	 * @param appNum        应用编码
	 * @param manuEntryIds  生产工单分录
	 */
	public static void autoGenerateCostobject(Long accountOrgId, List<Long> costCenterIds, List<Long> manuOrgs, CollectReport collectReport,
			String appNum, Set<Long> manuEntryIds) {
		// This works on a copy, so the caller's set is left as it is.
		Set<Long> newEntryIds = new HashSet<>(manuEntryIds);
		// Id 0 names no order entry. E.g. {0, 7} leaves only {7}.
		newEntryIds.remove(0L);
		if (newEntryIds.isEmpty()) {
			return;
		}
		QFilter filter = new QFilter("org", "=", accountOrgId).and("probill", "in", newEntryIds);
		// Entries that already have a cost object of the org need none, so they are dropped.
		for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "probill", filter.toArray())) {
			newEntryIds.remove(costObject.getLong("probill"));
		}
		if (!newEntryIds.isEmpty()) {
			// The list passed is never null, because null would make the import work on every
			// order entry.
			generateCostObject(accountOrgId, costCenterIds, manuOrgs, new ArrayList<>(newEntryIds), appNum, collectReport);
		}
	}
}

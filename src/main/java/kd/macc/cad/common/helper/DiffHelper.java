package kd.macc.cad.common.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectReport;

/**
 * What the difference checks of the collection runs compare the collected bills against: the import time
 * scope, the cost centers and their calculation methods, and the business settings that keep source bills
 * out of a collection.
 */
public class DiffHelper {

	/**
	 * The condition that a date field of the source bills lies in the org's import time scope, recorded on
	 * the report as its date range.
	 *
	 * @param orgId         核算组织
	 * @param dateField     日期字段
	 * @param appNum        应用编码
	 * @param collectReport 归集报告
	 * @return 时间范围条件
	 */
	public static QFilter getCollectTimeRange(Long orgId, String dateField, String appNum, CollectReport collectReport) {
		return SysParamHelper.getImportTimeScope(orgId, dateField, appNum, collectReport);
	}

	/**
	 * The enabled cost centers of the org that the current user may collect the target bill for.
	 *
	 * @param orgId        核算组织
	 * @param targetEntity 目标单据
	 * @param appNum       应用编码
	 * @return 成本中心
	 */
	public static List<Long> getEnableCostCenters(Long orgId, String targetEntity, String appNum) {
		// The org's cost centers go in as a set, so duplicates drop; the current user's data rule
		// then narrows them.
		return ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(), Collections.singletonList(orgId),
				new HashSet<>(OrgHelper.getCostCentersByOrg(orgId)), targetEntity, appNum);
	}

	/**
	 * The cost centers of {@link #getEnableCostCenters} grouped by the calculation method of the cost object
	 * rules that apply to them.
	 *
	 * @return 核算组织id + 计算方法 -> 成本中心
	 */
	public static Map<String, List<Long>> getCalMethodCostCenters(Long orgId, String targetEntity, String appNum) {
		List<Long> costCenters = getEnableCostCenters(orgId, targetEntity, appNum);
		return CostObjectHelper.groupCostCenterByRules(costCenters, CostObjectHelper.getCostObjectRulesMap(orgId, costCenters));
	}

	/**
	 * The names of the cost centers.
	 *
	 * @param costCenterIds 成本中心
	 * @return 成本中心 -> 名称
	 */
	public static Map<Long, String> getCostCenterNameMap(List<Long> costCenterIds) {
		Map<Long, String> nameMap = new HashMap<>(16);
		QFilter filter = new QFilter("id", "in", costCenterIds);
		// An id without a cost center row gets no entry, so callers must allow for a missing name.
		QueryServiceHelper.query("bos_costcenter", "id,name", filter.toArray()).forEach(c -> nameMap.put(c.getLong("id"), c.getString("name")));
		return nameMap;
	}

	/**
	 * The business types that the org's system parameters keep out of the target bill's collection.
	 *
	 * @return 源单 -> 不归集的业务类型
	 */
	public static Map<String, Set<Long>> getUnNeedBillBizTypesMap(Long orgId, String targetEntity, String appNum) {
		return getUnNeedBillMap(orgId, targetEntity, appNum, "bizsettingentry.biztype.fbasedataid.id");
	}

	/**
	 * The inventory schemes that the org's system parameters keep out of the target bill's collection.
	 *
	 * @return 源单 -> 不归集的库存事务
	 */
	public static Map<String, Set<Long>> getUnNeedBillInvSchemesMap(Long orgId, String targetEntity, String appNum) {
		return getUnNeedBillMap(orgId, targetEntity, appNum, "bizsettingentry.invscheme.fbasedataid.id");
	}

	/**
	 * The transaction types that the org's system parameters keep out of the target bill's collection.
	 *
	 * @return 源单 -> 不归集的事务类型
	 */
	public static Map<String, Set<Long>> getUnNeedBillTransactionsMap(Long orgId, String targetEntity, String appNum) {
		return getUnNeedBillMap(orgId, targetEntity, appNum, "bizsettingentry.transactiontype.fbasedataid.id");
	}

	/**
	 * The bill range of each cost center as a range field of the system parameters gives it: the cost
	 * center's own row, else the org's row (cost center 0).
	 *
	 * @param orgId         核算组织
	 * @param costCenterIds 成本中心
	 * @param rangeField    范围字段, e.g. "plancollectrange"
	 * @param appNum        应用编码
	 * @return 成本中心 -> 单据范围 (comma separated)
	 */
	public static Map<Long, String> getCostCenterRangeBillMap(Long orgId, List<Long> costCenterIds, String rangeField, String appNum) {
		Map<Long, String> rowRanges = new HashMap<>(16);
		QFilter filter = new QFilter("accountorg", "=", orgId).and("appnum", "=", appNum);
		QueryServiceHelper.query("cad_sysparam", "costcenter," + rangeField, filter.toArray())
				.forEach(row -> rowRanges.put(row.getLong("costcenter"), row.getString(rangeField)));
		Map<Long, String> rangeMap = new HashMap<>(16);
		for (Long costCenterId : costCenterIds) {
			// A cost center's own row takes precedence even when its range is null; only a cost
			// center with no row falls back to the org row. For example, rows {0: "A,B", 101: "C"}
			// and cost centers [101, 102] give {101: "C", 102: "A,B"}. With no org row, 102 would
			// be left out.
			String range = rowRanges.containsKey(costCenterId) ? rowRanges.get(costCenterId) : rowRanges.get(0L);
			if (range != null) {
				rangeMap.put(costCenterId, range);
			}
		}
		return rangeMap;
	}

	/**
	 * Shared by the three getUnNeedBill… methods. Field is the multi-base path whose ids are
	 * collected per source bill.
	 */
	private static Map<String, Set<Long>> getUnNeedBillMap(Long orgId, String targetEntity, String appNum, String field) {
		Map<String, Set<Long>> billMap = new HashMap<>(8);
		// The filter and select reach into bizsettingentry, so each setting entry and each of its
		// values comes back as its own row.
		QFilter filter = new QFilter("accountorg", "=", orgId).and("appnum", "=", appNum).and("bizsettingentry.costbill", "=", targetEntity);
		for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "bizsettingentry.sourcebill sourcebill," + field + " bizid",
				filter.toArray())) {
			// A row with no value (id 0) adds nothing, so a source bill with no values set gets no
			// key at all.
			if (row.getLong("bizid") != 0L) {
				billMap.computeIfAbsent(row.getString("sourcebill"), k -> new HashSet<>(8)).add(row.getLong("bizid"));
			}
		}
		return billMap;
	}
}

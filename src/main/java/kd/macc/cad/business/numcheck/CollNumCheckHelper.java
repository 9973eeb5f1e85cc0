package kd.macc.cad.business.numcheck;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Checks of a collection run at the level of its cost centers, written as differences of the collection
 * report.
 */
public class CollNumCheckHelper {

	/**
	 * Adds a difference for each cost center of the run that has no source mapping
	 * (bos_costcentersourcemap), so that no source bill can be collected for it.
	 *
	 * @param type          归集对象类型 (C 完工产量, B 计划产量, D 资源耗用, ...), the bill type of the difference
	 * @param dateRange     归集时间范围, as the report shows it; null when it has none
	 * @param accountOrgId  核算组织
	 * @param appNum        应用编码
	 * @param costCenterIds 成本中心
	 * @param diffs         差异, added to
	 * @param planSchemeId  计划方案 of a plan run; not used by this check
	 */
	public static void getCostCenterDiff(String type, String dateRange, Long accountOrgId, String appNum, List<Long> costCenterIds,
			List<CollectDiff> diffs, Object planSchemeId) {
		// Null or empty list: no query runs and no difference is added.
		if (CadEmptyUtils.isEmpty(costCenterIds)) {
			return;
		}
		// Any mapping row for a center counts, whatever source it names.
		Set<Long> mapped = QueryServiceHelper.query("bos_costcentersourcemap", "costcenter",
				new QFilter("costcenter", "in", costCenterIds).toArray()).stream().map(r -> r.getLong("costcenter")).collect(Collectors.toSet());
		// Only centers of this accounting org are reported; an unmapped id of another org gives no
		// difference.
		QFilter filter = new QFilter("id", "in", costCenterIds).and("accountorg", "=", accountOrgId);
		// Sorted by number, so the differences come in cost center number order.
		for (DynamicObject costCenter : QueryServiceHelper.query("bos_costcenter", "id,number", filter.toArray(), "number")) {
			if (!mapped.contains(costCenter.getLong("id"))) {
				String reason = String.format(ResManager.loadKDString("成本中心“%s”未维护成本中心与来源的对应关系。", "CollNumCheckHelper_0", "macc-cad-business"),
						costCenter.getString("number"));
				// With a date range the reason reads "<range> <reason>"; without one, the reason
				// alone.
				diffs.add(new CollectDiff(costCenter.getString("number"), type, dateRange == null ? reason : dateRange + " " + reason));
			}
		}
	}
}

package kd.macc.cad.common.helper;

import java.util.ArrayList;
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

/**
 * Org settings of cost accounting.
 */
public class OrgHelper {

	/**
	 * Whether the accounting org costs by factory (multi-factory costing), as its cost parameters
	 * (cal_sysctrlentity) say. An org without such a flag costs as one.
	 */
	public static boolean isOrgEnableMultiFactory(Long orgId) {
		QFilter filter = new QFilter("org", "=", orgId);
		// Only a parameter row with the flag set counts. An org with no row at all, or with the
		// flag off, is costed as one.
		filter.and("enablemultifactory", "=", Boolean.TRUE);
		return QueryServiceHelper.exists("cal_sysctrlentity", filter.toArray());
	}

	/**
	 * The enabled cost centers (bos_costcenter, org duty 4) of the accounting org.
	 */
	public static List<Long> getCostCentersByOrg(Long orgId) {
		// Only enabled cost centers of org duty 4 that are booked to this accounting org are kept.
		QFilter filter = new QFilter("accountorg", "=", orgId).and("orgduty", "=", 4L).and("enable", "=", Boolean.TRUE);
		List<Long> ids = new ArrayList<>(16);
		// The cast assumes Long primary keys. A key of another type throws ClassCastException
		// here.
		QueryServiceHelper.queryPrimaryKeys("bos_costcenter", filter.toArray(), null, -1).forEach(id -> ids.add((Long) id));
		return ids;
	}

	/**
	 * The enabled cost centers of the accounting org that belong to one of the production orgs (the
	 * cost center's manuorg).
	 */
	public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuOrgIds, String appNum) {
		QFilter filter = new QFilter("accountorg", "=", orgId).and("orgduty", "=", 4L).and("enable", "=", Boolean.TRUE)
				.and("manuorg", "in", manuOrgIds);
		Set<Long> ids = new HashSet<>(16);
		QueryServiceHelper.queryPrimaryKeys("bos_costcenter", filter.toArray(), null, -1).forEach(id -> ids.add((Long) id));
		return ids;
	}

	/**
	 * The production org (manuorg) of each of the cost centers that has one.
	 *
	 * @param costCenterIds 成本中心
	 * @param appNum        应用编码
	 * @return 成本中心 -> 制造组织
	 */
	public static Map<Long, Long> getCostCenterAndManuOrgMap(List<Long> costCenterIds, String appNum) {
		Map<Long, Long> map = new HashMap<>(16);
		QFilter filter = new QFilter("id", "in", costCenterIds);
		for (DynamicObject costCenter : QueryServiceHelper.query("bos_costcenter", "id,manuorg", filter.toArray())) {
			// An empty manuorg reads as 0. Such cost centers are left out, so map.get gives null
			// for them.
			if (costCenter.getLong("manuorg") != 0L) {
				map.put(costCenter.getLong("id"), costCenter.getLong("manuorg"));
			}
		}
		return map;
	}

	/**
	 * The inventory orgs that the accounting org costs for: the orgs whose business relation (view "05")
	 * leads to it as their accounting org (view "01").
	 *
	 * @param accOrgId 核算组织
	 * @param entity   引入的单据
	 * @param appNum   应用编码
	 * @return 库存组织
	 */
	public static List<Long> getUserHasPermStoreOrgsByAccOrg(Long accOrgId, String entity, String appNum) {
		OrgRelationParam param = new OrgRelationParam();
		// The accounting org is the target of the relation ("toorg"). The result lists the orgs on
		// the view "05" side that lead to it.
		param.setOrgId(accOrgId);
		param.setFromViewType("05");
		param.setToViewType("01");
		param.setDirectViewType("toorg");
		return OrgUnitServiceHelper.getBizRelationOrgIds(param);
	}
}

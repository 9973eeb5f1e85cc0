package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost type (cad_costtype) lookups.
 */
public class CostTypeHelper {

	/**
	 * Whether the cost type keeps its standard costs by material version (usematversion); false for an
	 * unknown cost type.
	 */
	public static boolean isUseMatVersion(Long costTypeId) {
		DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "usematversion",
				new QFilter("id", "=", costTypeId).toArray());
		// An unknown cost type gives false rather than failing.
		return costType != null && costType.getBoolean("usematversion");
	}

	/**
	 * The cost type that cost accounting (cal_bd_costtypeorg, enabled) gives the cost account of the
	 * accounting org; with a production org and costing by factory, the cost type of that factory.
	 *
	 * @param costAccountId 成本账簿
	 * @param acctOrgId     核算组织
	 * @param manuOrgId     生产组织; null for the accounting org
	 * @return 成本类型id，没有时为null
	 */
	public static Long getCostTypeIdByManuOrgIdFromCal(Long costAccountId, Long acctOrgId, Long manuOrgId) {
		// Only enabled assignments (bizstatus 1) are considered.
		QFilter filter = new QFilter("costaccount", "=", costAccountId).and("calorg", "=", acctOrgId).and("bizstatus", "=", "1");
		// The factory condition applies only when a production org is given and the accounting org
		// costs by factory; otherwise manuOrgId has no effect.
		if (manuOrgId != null && OrgHelper.isOrgEnableMultiFactory(acctOrgId)) {
			filter.and("storageorgunit", "=", manuOrgId);
		}
		DynamicObject costTypeOrg = QueryServiceHelper.queryOne("cal_bd_costtypeorg", "costtype", filter.toArray());
		return costTypeOrg == null ? null : costTypeOrg.getLong("costtype");
	}
}

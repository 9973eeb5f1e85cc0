package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Lookups of the standard cost update.
 */
public class CostUpdateHelper {

	/**
	 * The cost account that uses a cost type: the first enabled cost-type assignment (cal_bd_costtypeorg)
	 * of the cost type.
	 *
	 * @param costTypeId 成本类型
	 * @return 成本账簿id，没有时为0
	 */
	public static Long getCostAccountByCostType(Long costTypeId) {
		QFilter filter = new QFilter("costtype", "=", costTypeId);
		filter.and("bizstatus", "=", "1");
		DynamicObject costTypeOrg = QueryServiceHelper.queryOne("cal_bd_costtypeorg", "costaccount", new QFilter[]{filter});
		// Returns 0, not null, when no enabled assignment exists, so callers test against 0.
		return costTypeOrg == null ? 0L : costTypeOrg.getLong("costaccount");
	}
}

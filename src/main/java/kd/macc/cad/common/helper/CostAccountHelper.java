package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost account (cal_bd_costaccount) lookups.
 */
public class CostAccountHelper {

	/**
	 * Whether the accounting org of the cost account costs by factory; false for an unknown account.
	 */
	public static boolean isEnableMulFactory(Long costAccountId) {
		DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
				new QFilter("id", "=", costAccountId).toArray());
		return costAccount != null && OrgHelper.isOrgEnableMultiFactory(costAccount.getLong("calorg"));
	}
}

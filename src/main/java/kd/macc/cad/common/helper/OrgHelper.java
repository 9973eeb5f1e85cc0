package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
		filter.and("enablemultifactory", "=", Boolean.TRUE);
		return QueryServiceHelper.exists("cal_sysctrlentity", filter.toArray());
	}
}

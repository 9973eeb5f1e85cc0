package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The cost accounts whose costing has been started (sca_startstdcost).
 */
public class StartCostHelper {

	/**
	 * The filter on cost accounts (cal_bd_costaccount) that keeps those enabled for the app in the
	 * start-cost settings of one of the accounting orgs.
	 *
	 * @param orgIds 核算组织
	 * @param appNum 应用编码
	 * @return "id in" the enabled cost accounts
	 */
	public static QFilter getEnabledCostAccountIdsFilter(List<Long> orgIds, String appNum) {
		// Only entries enabled for the app count, and there is one row per such entry.
		QFilter filter = new QFilter("org", "in", orgIds);
		filter.and("appnum", "=", appNum);
		filter.and("entryentity.isenabled", "=", Boolean.TRUE);
		Set<Long> costAccountIds = new HashSet<>(16);
		for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount",
				filter.toArray())) {
			costAccountIds.add(row.getLong("costaccount"));
		}
		// When no account is started, the id set is empty.
		return new QFilter("id", "in", costAccountIds);
	}
}

package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

	/**
	 * The enabled cost centers (bos_costcenter, org duty 4) of the accounting org.
	 */
	public static List<Long> getCostCentersByOrg(Long orgId) {
		QFilter filter = new QFilter("accountorg", "=", orgId).and("orgduty", "=", 4L).and("enable", "=", Boolean.TRUE);
		List<Long> ids = new ArrayList<>(16);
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
}

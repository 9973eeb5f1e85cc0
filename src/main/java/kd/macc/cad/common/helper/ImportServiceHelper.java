package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The scope of an import: which production orgs and cost centers of an accounting org it covers.
 */
public class ImportServiceHelper {

	/**
	 * The production orgs that the accounting org costs for: the orgs whose business relation (view
	 * "10") leads to it as their accounting org (view "01").
	 *
	 * @param accOrgId 核算组织
	 * @param entity   引入的单据
	 * @param appNum   应用编码
	 * @return 生产组织
	 */
	public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entity, String appNum) {
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(accOrgId);
		param.setFromViewType("10");
		param.setToViewType("01");
		param.setDirectViewType("toorg");
		return OrgUnitServiceHelper.getBizRelationOrgIds(param);
	}

	/**
	 * The cost centers, of those given, that the user may import for: the cost centers that belong to
	 * one of the accounting orgs.
	 *
	 * @param userId        用户
	 * @param orgIds        核算组织
	 * @param costCenterIds 成本中心
	 * @param entity        引入的单据
	 * @param appNum        应用编码
	 * @return 有权的成本中心
	 */
	public static List<Long> getCostCenterByDataRule(Long userId, List<Long> orgIds, Set<Long> costCenterIds, String entity,
			String appNum) {
		List<Long> ids = new ArrayList<>(16);
		if (CadEmptyUtils.isEmpty(costCenterIds)) {
			return ids;
		}
		QFilter filter = new QFilter("id", "in", costCenterIds).and("accountorg", "in", orgIds);
		QueryServiceHelper.queryPrimaryKeys("bos_costcenter", filter.toArray(), null, -1).forEach(id -> ids.add((Long) id));
		return ids;
	}
}

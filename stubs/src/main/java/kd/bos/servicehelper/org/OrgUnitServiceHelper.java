/*
 * Stand-in for the ERP host platform's OrgUnitServiceHelper, answering from the store: the business
 * relations between orgs are rows of "bos_org_biz" (fromorg, fromviewtype, toorg, toviewtype), and an org
 * belongs to the view types listed in its "bos_org" row's "views" field (e.g. "10,01"). With includeSelf the
 * org itself counts when it has the view type of the orgs looked up.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
	public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
		boolean fromOrg = !"toorg".equals(param.getDirectViewType());
		String self = fromOrg ? "fromorg" : "toorg";
		String other = fromOrg ? "toorg" : "fromorg";
		List<Long> ids = new ArrayList<>();
		DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id, views", new QFilter[]{new QFilter("id", "=", param.getOrgId())});
		if (param.isIncludeSelf() && org != null && org.getString("views") != null
				&& Arrays.asList(org.getString("views").split("\\s*,\\s*")).contains(fromOrg ? param.getToViewType() : param.getFromViewType())) {
			ids.add(param.getOrgId());
		}
		QFilter filter = new QFilter(self, "=", param.getOrgId())
				.and("fromviewtype", "=", param.getFromViewType())
				.and("toviewtype", "=", param.getToViewType());
		for (DynamicObject row : QueryServiceHelper.query("bos_org_biz", other, new QFilter[]{filter})) {
			if (!ids.contains(row.getLong(other))) {
				ids.add(row.getLong(other));
			}
		}
		return ids;
	}
}

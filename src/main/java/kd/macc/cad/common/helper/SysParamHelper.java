package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * The cost-accounting system parameters of an accounting org (cad_sysparam: one row per accounting org,
 * app and cost center, cost center 0 for the whole org) and what follows from them for collection runs.
 */
public class SysParamHelper {

	/**
	 * 引入时间范围: the date ranges whose source bills a collection run of the org imports, each a map
	 * with the keys "start" and "end". It is the month of the current date, from its first to its last
	 * second.
	 *
	 * @param orgId  核算组织
	 * @param appNum 应用编码
	 * @return 时间范围
	 */
	public static List<Map<String, Date>> getImportScopeDate(Long orgId, String appNum) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(TimeServiceHelper.now());
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Map<String, Date> scope = new HashMap<>(2);
		scope.put("start", cal.getTime());
		cal.add(Calendar.MONTH, 1);
		cal.add(Calendar.SECOND, -1);
		scope.put("end", cal.getTime());
		List<Map<String, Date>> scopes = new ArrayList<>(1);
		scopes.add(scope);
		return scopes;
	}

	/**
	 * The condition that a date field of the bills lies in the org's import time scope.
	 *
	 * @param orgId     核算组织
	 * @param dateField 日期字段, e.g. "bookdate"
	 * @param appNum    应用编码
	 * @return 时间范围条件
	 */
	public static QFilter getImportTimeScope(Long orgId, String dateField, String appNum) {
		QFilter filter = null;
		for (Map<String, Date> scope : getImportScopeDate(orgId, appNum)) {
			QFilter range = new QFilter(dateField, ">=", scope.get("start")).and(dateField, "<=", scope.get("end"));
			filter = filter == null ? range : filter.or(range);
		}
		return filter;
	}

	/**
	 * Whether imported bills of the org take effect by date (the parameter "enableeffect" on a row of
	 * the org for the app), so that a new import keeps the bills imported before. Off when no row of the
	 * org says so.
	 *
	 * @param orgId  核算组织
	 * @param appNum 应用编码
	 * @param entity 引入的单据, e.g. "sca_diycostdriver"
	 * @return 是否启用生效
	 */
	public static boolean getEnableEffectByOrg(Long orgId, String appNum, String entity) {
		QFilter filter = new QFilter("accountorg", "=", orgId).and("appnum", "=", appNum).and("enableeffect", "=", Boolean.TRUE);
		return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
	}
}

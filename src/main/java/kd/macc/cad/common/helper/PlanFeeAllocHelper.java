package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * The plan schemes (cad_planscheme) that planned fees are collected and allocated in. A scheme lists its
 * periods in its entries (entryentity.period), each enabled (entryentity.enable) and closed
 * (entryentity.isclose) on its own; a plan run works in the enabled periods that are not closed.
 */
public class PlanFeeAllocHelper {

	/**
	 * The enabled, unclosed periods of a plan scheme, in the order of its entries.
	 *
	 * @param planSchemeId 计划方案
	 * @return 期间
	 */
	public static List<Long> getPlanSchemeEnableUnclosePeriods(Long planSchemeId) {
		QFilter filter = new QFilter("id", "=", planSchemeId);
		filter.and("entryentity.enable", "=", Boolean.TRUE);
		filter.and("entryentity.isclose", "=", Boolean.FALSE);
		List<Long> periodIds = new ArrayList<>(12);
		// Rows are ordered by entry seq, so the list follows the scheme's entries.
		QueryServiceHelper.query("cad_planscheme", "entryentity.period period", filter.toArray(), "entryentity.seq")
				.forEach(row -> periodIds.add(row.getLong("period")));
		return periodIds;
	}

	/**
	 * 引入时间范围 of a plan scheme: from the first second of the first begin date to the last second of
	 * the last end date of its enabled, unclosed periods, as one map with the keys "start" and "end"; none
	 * when it has no such period.
	 *
	 * @param planSchemeId 计划方案
	 * @return 时间范围
	 */
	public static List<Map<String, Date>> getImportScopeDate(Long planSchemeId) {
		List<Map<String, Date>> scopes = new ArrayList<>(1);
		// The set drops order and duplicates. Only the span of the periods matters here.
		Map<String, Date> dates = PeriodHelper.getDateByPeriod(new HashSet<>(getPlanSchemeEnableUnclosePeriods(planSchemeId)));
		if (!dates.isEmpty()) {
			Map<String, Date> scope = new HashMap<>(2);
			scope.put("start", DateUtils.getDayStartTime(dates.get("begindate")));
			// Adding 86,400,000 ms (one day) and taking off 1,000 ms gives 23:59:59 of the last
			// end day. The end stays inclusive to the second.
			scope.put("end", new Date(DateUtils.getDayStartTime(dates.get("enddate")).getTime() + 24L * 3600 * 1000 - 1000));
			scopes.add(scope);
		}
		return scopes;
	}

	/**
	 * The import time scope of a plan scheme as the collection report shows it ("yyyy-MM-dd~yyyy-MM-dd");
	 * empty when it has none.
	 *
	 * @param planSchemeId 计划方案
	 * @return 时间范围
	 */
	public static String getPeriodDateRange(Long planSchemeId) {
		// The list holds at most one scope, so the first one is the answer.
		for (Map<String, Date> scope : getImportScopeDate(planSchemeId)) {
			return DateUtils.formatDate(scope.get("start"), DateUtils.SHORT_DATE_PATTERN) + "~"
					+ DateUtils.formatDate(scope.get("end"), DateUtils.SHORT_DATE_PATTERN);
		}
		return "";
	}
}

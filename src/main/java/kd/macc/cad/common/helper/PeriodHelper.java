package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Accounting periods (bd_period) of cost accounts: a cost account counts in the periods of the period
 * type that its calculation policy names.
 */
public class PeriodHelper {

	/**
	 * The period of a cost account that holds a date (begin and end dates both count as inside).
	 *
	 * @param date          日期
	 * @param costAccountId 成本账簿
	 * @return 期间（id,number,begindate,enddate），没有时为null
	 */
	public static DynamicObject getPeriodByDate(Date date, Long costAccountId) {
		// When there is no such account, the period type stays null and is passed on as it is.
		DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype periodtype", new QFilter[]{new QFilter("id", "=", costAccountId)});
		QFilter filter = new QFilter("periodtype", "=", account == null ? null : account.get("periodtype"));
		filter.and("begindate", "<=", date);
		// The end date is compared with the day start of the date, so a time of day does not push
		// the date out of its last day. For example, 15:00 on the last day of a period whose
		// enddate is that day at 00:00 still falls inside. The begin side needs no such step,
		// because a time on the first day is never before its begin date.
		filter.and("enddate", ">=", DateUtils.getDayStartTime(date));
		return QueryServiceHelper.queryOne("bd_period", "id,number,begindate,enddate", new QFilter[]{filter});
	}

	/**
	 * The current period of each cost account, as its cost parameters (cal_sysctrlentity) keep it.
	 *
	 * @param costAccountIds 成本账簿
	 * @return 成本账簿 -> 当前期间；没有参数的账簿不在其中
	 */
	public static Map<Long, Long> getAccountCurrentPeriod(Set<Long> costAccountIds) {
		Map<Long, Long> currentPeriods = new HashMap<>(8);
		// There is one row per parameter entry. If an account appears in several entries, the row
		// read last wins.
		QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount costaccount,entry.currentperiod currentperiod",
				new QFilter[]{new QFilter("entry.costaccount", "in", costAccountIds)})
				.forEach(row -> currentPeriods.put(row.getLong("costaccount"), row.getLong("currentperiod")));
		return currentPeriods;
	}

	/**
	 * The current period of a cost account, as its org's cost parameters (cal_sysctrlentity) hold it.
	 *
	 * @param costAccountId 成本账簿
	 * @return 期间（id,number,begindate,enddate），没有时为null
	 */
	public static DynamicObject getCurrentPeriod(Long costAccountId) {
		DynamicObject ctrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
				new QFilter[]{new QFilter("entry.costaccount", "=", costAccountId)});
		// A current period that reads 0 means the parameters set none.
		if (ctrl == null || ctrl.getLong("currentperiod") == 0L) {
			return null;
		}
		return QueryServiceHelper.queryOne("bd_period", "id,number,begindate,enddate",
				new QFilter[]{new QFilter("id", "=", ctrl.getLong("currentperiod"))});
	}

	/**
	 * The dates that the periods span: "begindate" the first begin date, "enddate" the last end date;
	 * empty when none of the periods exists.
	 *
	 * @param periodIds 期间
	 * @return begindate, enddate
	 */
	public static Map<String, Date> getDateByPeriod(Set<Long> periodIds) {
		Map<String, Date> dates = new HashMap<>(2);
		for (DynamicObject period : QueryServiceHelper.query("bd_period", "begindate,enddate",
				new QFilter[]{new QFilter("id", "in", periodIds)})) {
			// These track the earliest begin date and the latest end date. Gaps between the
			// periods do not narrow the span, and the map stays empty when no period row comes
			// back.
			if (!dates.containsKey("begindate") || period.getDate("begindate").before(dates.get("begindate"))) {
				dates.put("begindate", period.getDate("begindate"));
			}
			if (!dates.containsKey("enddate") || period.getDate("enddate").after(dates.get("enddate"))) {
				dates.put("enddate", period.getDate("enddate"));
			}
		}
		return dates;
	}
}

package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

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
		// An unknown cost account gives false without asking the org.
		return costAccount != null && OrgHelper.isOrgEnableMultiFactory(costAccount.getLong("calorg"));
	}

	/**
	 * 引入时间范围 of a cost account: its current period, from the first second of the begin date to the
	 * last of the end date, as one map with the keys "start" and "end"; none without a current period.
	 *
	 * @param costAccountId 成本账簿
	 * @param appNum        应用编码
	 * @return 时间范围
	 */
	public static List<Map<String, Date>> getImportScopeDate(Long costAccountId, String appNum) {
		// There is at most one scope: the current period.
		List<Map<String, Date>> scopes = new ArrayList<>(1);
		DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
		if (period != null) {
			Map<String, Date> scope = new HashMap<>(2);
			scope.put("start", DateUtils.getDayStartTime(period.getDate("begindate")));
			// Start of the end date plus a day less one second: an enddate of 31 March gives 31
			// March 23:59:59.
			scope.put("end", new Date(DateUtils.getDayStartTime(period.getDate("enddate")).getTime() + 24L * 3600 * 1000 - 1000));
			scopes.add(scope);
		}
		return scopes;
	}

	/**
	 * The condition that a date field of the bills lies in the cost account's import time scope; one that
	 * no bill meets when the account has no current period.
	 *
	 * @param costAccountId 成本账簿
	 * @param dateField     日期字段, e.g. "bizdate"
	 * @param appNum        应用编码
	 * @return 时间范围条件
	 */
	public static QFilter getImportScopeDateQf(Long costAccountId, String dateField, String appNum) {
		// A condition no row meets; it stands when the account has no current period.
		QFilter filter = new QFilter(dateField, "is null").and(new QFilter(dateField, "is not null"));
		for (Map<String, Date> scope : getImportScopeDate(costAccountId, appNum)) {
			// Each scope replaces the condition instead of adding to it; with one scope at most
			// that is the scope.
			filter = new QFilter(dateField, ">=", scope.get("start")).and(dateField, "<=", scope.get("end"));
		}
		return filter;
	}

	/**
	 * The cost account, if its costing is started for the app (sca_startstdcost): "id", its number
	 * "canumber", the currency of its calculation policy "currency" and its current period
	 * "currentperiod" (0 for none).
	 *
	 * @param costAccountId 成本账簿
	 * @param appNum        应用编码
	 * @return 成本账簿信息，没有或未启用时为null
	 */
	public static DynamicObject getCostAccountInfo(Long costAccountId, String appNum) {
		// id is read a second time under the alias currentperiod, so that the row has a
		// currentperiod field to set below.
		DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,number canumber,calorg,calpolicy.currency currency,id currentperiod",
				new QFilter("id", "=", costAccountId).toArray());
		// The account is given back only if it is among the accounts whose costing is started for
		// its org and the app.
		if (costAccount == null || !QueryServiceHelper.exists("cal_bd_costaccount", new QFilter[]{new QFilter("id", "=", costAccountId),
				StartCostHelper.getEnabledCostAccountIdsFilter(Collections.singletonList(costAccount.getLong("calorg")), appNum)})) {
			return null;
		}
		DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
		// 0, not null, marks an account without a current period.
		costAccount.set("currentperiod", period == null ? 0L : period.getLong("id"));
		return costAccount;
	}
}

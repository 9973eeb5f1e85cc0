package kd.macc.cad.common.helper;

import java.util.Date;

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
		DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype periodtype", new QFilter[]{new QFilter("id", "=", costAccountId)});
		QFilter filter = new QFilter("periodtype", "=", account == null ? null : account.get("periodtype"));
		filter.and("begindate", "<=", date);
		filter.and("enddate", ">=", DateUtils.getDayStartTime(date));
		return QueryServiceHelper.queryOne("bd_period", "id,number,begindate,enddate", new QFilter[]{filter});
	}
}

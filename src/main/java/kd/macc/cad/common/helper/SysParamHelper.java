package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.utils.DateUtils;

/**
 * The cost-accounting system parameters of an accounting org (cad_sysparam: one row per accounting org,
 * app and cost center, cost center 0 for the whole org) and what follows from them for collection runs.
 */
public class SysParamHelper {

	/**
	 * 引入时间范围: the date ranges whose source bills a collection run of the org imports, each a map
	 * with the keys "start" and "end": the current period of each cost account of the org enabled for the
	 * app ({@link CostAccountHelper#getImportScopeDate}); none without such an account.
	 *
	 * @param orgId  核算组织
	 * @param appNum 应用编码
	 * @return 时间范围
	 */
	public static List<Map<String, Date>> getImportScopeDate(Long orgId, String appNum) {
		// One range per enabled cost account of the org. An org without such an account gets an
		// empty list here.
		List<Map<String, Date>> scopes = new ArrayList<>(2);
		QFilter enabledQf = StartCostHelper.getEnabledCostAccountIdsFilter(Collections.singletonList(orgId), appNum);
		// Only accounts of this org that also pass the app's enabled filter are read.
		for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id",
				new QFilter[]{new QFilter("calorg", "=", orgId), enabledQf})) {
			// Ranges are appended as they come and are never merged or deduplicated. Two accounts
			// on the same period add the same range twice.
			scopes.addAll(CostAccountHelper.getImportScopeDate(account.getLong("id"), appNum));
		}
		return scopes;
	}

	/**
	 * The condition that a date field of the bills lies in the org's import time scope; one that no bill
	 * meets when the scope is empty.
	 *
	 * @param orgId     核算组织
	 * @param dateField 日期字段, e.g. "bookdate"
	 * @param appNum    应用编码
	 * @return 时间范围条件
	 */
	public static QFilter getImportTimeScope(Long orgId, String dateField, String appNum) {
		// Stays null until the first range is seen; the ranges are then ORed. Ranges [s1,e1] and
		// [s2,e2] give (d >= s1 and d <= e1) or (d >= s2 and d <= e2).
		QFilter filter = null;
		for (Map<String, Date> scope : getImportScopeDate(orgId, appNum)) {
			// Both ends are inclusive.
			QFilter range = new QFilter(dateField, ">=", scope.get("start")).and(dateField, "<=", scope.get("end"));
			filter = filter == null ? range : filter.or(range);
		}
		// A field cannot be both null and not null, so an empty scope gives a condition that
		// selects no bill. Returning null would leave callers with no condition at all.
		return filter == null ? new QFilter(dateField, "is null").and(new QFilter(dateField, "is not null")) : filter;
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
		// Any row of the org for the app counts, including the rows of single cost centers, not
		// only the org row of cost center 0.
		QFilter filter = new QFilter("accountorg", "=", orgId).and("appnum", "=", appNum).and("enableeffect", "=", Boolean.TRUE);
		return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
	}

	/**
	 * As {@link #getImportTimeScope(Long, String, String)}, also recording the scope on the report as its
	 * date range ("yyyy-MM-dd~yyyy-MM-dd", several joined by ";").
	 *
	 * @param orgId         核算组织
	 * @param dateField     日期字段
	 * @param appNum        应用编码
	 * @param collectReport 归集报告
	 * @return 时间范围条件
	 */
	public static QFilter getImportTimeScope(Long orgId, String dateField, String appNum, CollectReport collectReport) {
		StringJoiner dateRange = new StringJoiner(";");
		for (Map<String, Date> scope : getImportScopeDate(orgId, appNum)) {
			// Each range becomes "start~end" in the short date pattern. An empty scope leaves the
			// report's range empty.
			dateRange.add(DateUtils.formatDate(scope.get("start"), DateUtils.SHORT_DATE_PATTERN) + "~"
					+ DateUtils.formatDate(scope.get("end"), DateUtils.SHORT_DATE_PATTERN));
		}
		collectReport.setDateRange(dateRange.toString());
		// The filter is built by the two-argument overload, so both variants select the same
		// bills.
		return getImportTimeScope(orgId, dateField, appNum);
	}

	/**
	 * As {@link #getImportTimeScope(Long, String, String)}, for callers that hold the org's parameter row.
	 *
	 * @param dateField 日期字段
	 * @param sysParam  核算组织的系统参数（{@link #getSysParamDynamicObject}）
	 * @param orgId     核算组织
	 * @param appNum    应用编码
	 * @return 时间范围条件
	 */
	public static QFilter getImportTimeScope(String dateField, DynamicObject sysParam, long orgId, String appNum) {
		// The argument order differs from the overloads that take orgId first.
		return getImportTimeScope(orgId, dateField, appNum);
	}

	/**
	 * As {@link #getImportTimeScope(Long, String, String, CollectReport)}, for callers that hold the org's
	 * parameter row.
	 */
	public static QFilter getImportTimeScope(String dateField, DynamicObject sysParam, CollectReport collectReport, long orgId, String appNum) {
		return getImportTimeScope(orgId, dateField, appNum, collectReport);
	}

	/**
	 * The org's own system parameter row for the app (the row of cost center 0).
	 *
	 * @param orgId  核算组织
	 * @param appNum 应用编码
	 * @return 系统参数; null when the org has none
	 */
	public static DynamicObject getSysParamDynamicObject(Long orgId, String appNum) {
		// Cost center 0 marks the org's own row, not that of any cost center.
		QFilter filter = new QFilter("accountorg", "=", orgId).and("appnum", "=", appNum).and("costcenter", "=", 0L);
		// Only the id is loaded, so callers that need other fields of the row must load them
		// themselves.
		return BusinessDataServiceHelper.loadSingle("cad_sysparam", "id", filter.toArray());
	}

	/**
	 * The business settings (bizsettingentry) of the org's system parameters that keep bills of a source
	 * out of a target bill's collection: per requested field (e.g.
	 * "bizsettingentry.biztype.fbasedataid.id", "bizsettingentry.invscheme.fbasedataid.id") the ids that
	 * the settings of that target (costbill) and source (sourcebill) list.
	 *
	 * @param orgId        核算组织
	 * @param targetEntity 目标单据
	 * @param srcEntity    源单
	 * @param fields       comma separated setting fields
	 * @param appNum       应用编码
	 * @return 字段 -> 不归集的id
	 */
	public static Map<String, Set<Long>> getNotNeedCollectBillBizIdsMap(Long orgId, String targetEntity, String srcEntity, String fields,
			String appNum) {
		Map<String, Set<Long>> bizIdsMap = new HashMap<>(4);
		// All four conditions are on the same setting entry, so only settings that pair this
		// target with this source count.
		QFilter filter = new QFilter("accountorg", "=", orgId).and("appnum", "=", appNum)
				.and("bizsettingentry.costbill", "=", targetEntity).and("bizsettingentry.sourcebill", "=", srcEntity);
		// Each field runs a query of its own, so n fields cost n queries. The trimmed name is both
		// the query field and the map key, so "a, b" gives the keys "a" and "b".
		for (String field : fields.split(",")) {
			Set<Long> ids = new HashSet<>(8);
			QueryServiceHelper.query("cad_sysparam", field.trim() + " bizid", filter.toArray()).forEach(row -> ids.add(row.getLong("bizid")));
			// Settings without a value come back as id 0, and 0 is dropped so that it is never
			// taken as a real id.
			ids.remove(0L);
			bizIdsMap.put(field.trim(), ids);
		}
		return bizIdsMap;
	}

	/**
	 * As {@link #getNotNeedCollectBillBizIdsMap}, for one setting field.
	 *
	 * @return 不归集的id
	 */
	public static Set<Long> getNotNeedCollectBillBizIds(Long orgId, String targetEntity, String srcEntity, String field, String appNum) {
		// For a single field name the map holds that key, so the result is a set, possibly empty,
		// never null.
		return getNotNeedCollectBillBizIdsMap(orgId, targetEntity, srcEntity, field, appNum).get(field.trim());
	}

	/**
	 * The business settings of the org's system parameters that keep bills out of a target bill's
	 * collection, for every source: per source bill (sourcebill) the business types ("biztype") and
	 * inventory schemes ("invscheme") that its settings list.
	 *
	 * @param orgId        核算组织
	 * @param targetEntity 目标单据
	 * @param appNum       应用编码
	 * @return 源单 -> ("biztype"/"invscheme" -> 不归集的id)
	 */
	public static Map<String, Map<String, Set<Long>>> getNotNeedCollectBillBizIdsMap(Long orgId, String targetEntity, String appNum) {
		Map<String, Map<String, Set<Long>>> billBizIdsMap = new HashMap<>(8);
		QFilter filter = new QFilter("accountorg", "=", orgId).and("appnum", "=", appNum).and("bizsettingentry.costbill", "=", targetEntity);
		// The query returns one row per combination of biztype and invscheme of a setting, so the
		// sets collect ids across rows.
		for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "bizsettingentry.sourcebill sourcebill,"
				+ "bizsettingentry.biztype.fbasedataid.id biztype,bizsettingentry.invscheme.fbasedataid.id invscheme", filter.toArray())) {
			// Every source seen gets an entry, and both keys are added below even when they stay
			// empty.
			Map<String, Set<Long>> bizIdsMap = billBizIdsMap.computeIfAbsent(row.getString("sourcebill"), k -> new HashMap<>(2));
			for (String field : new String[]{"biztype", "invscheme"}) {
				Set<Long> ids = bizIdsMap.computeIfAbsent(field, k -> new HashSet<>(8));
				// A setting without a value reads as 0 and is left out.
				if (row.getLong(field) != 0L) {
					ids.add(row.getLong(field));
				}
			}
		}
		return billBizIdsMap;
	}

	/**
	 * The cost centers whose own system parameters of the org set a field to a value, e.g. the resource
	 * usage collection type ("resourceusetype") to internal import.
	 *
	 * @param orgId  核算组织
	 * @param field  参数字段
	 * @param value  参数值
	 * @param appNum 应用编码
	 * @return 成本中心
	 */
	public static List<Object> getSysParamCostCenter(String orgId, String field, String value, String appNum) {
		// orgId must be numeric, because Long.valueOf throws otherwise. Cost center 0 is excluded,
		// so the org's own row never counts.
		QFilter filter = new QFilter("accountorg", "=", Long.valueOf(orgId)).and("appnum", "=", appNum).and("costcenter", "!=", 0L)
				.and(field, "=", value);
		List<Object> costCenterIds = new ArrayList<>(16);
		QueryServiceHelper.query("cad_sysparam", "costcenter", filter.toArray()).forEach(row -> costCenterIds.add(row.getLong("costcenter")));
		return costCenterIds;
	}
}

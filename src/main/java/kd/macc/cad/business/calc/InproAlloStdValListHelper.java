package kd.macc.cad.business.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * Custom standard values for allocating cost between completed output and work in process: for every
 * unsettled cost object of an accounting org, the standard value per unit of its product by element and
 * sub-element, taken from the source the caller names, is listed for a cost account and period
 * (cad_inproallostdvallist). A new calculation replaces the list of that org, cost account and period.
 */
public final class InproAlloStdValListHelper {

	/** Source: the standard cost of the product (cad_matcostinfo), in effect at the end of the period. */
	public static final String SOURCE_STDCOST = "1";

	/** Source: the plan cost of the cost object's production order entry (sca_plancostcalcresult). */
	public static final String SOURCE_PLANCOST = "2";

	private static final Log logger = LogFactory.getLog(InproAlloStdValListHelper.class);

	private InproAlloStdValListHelper() {
	}

	/**
	 * Calculates and stores the standard values.
	 *
	 * @param orgId         accounting org
	 * @param costAccountId cost account; its cost type (cal_bd_costtypeorg) is the one whose costs are read
	 * @param period        period (bd_period)
	 * @param sourcetype    {@link #SOURCE_STDCOST} or {@link #SOURCE_PLANCOST}
	 * @return what was done, or why nothing was
	 */
	public static String inproCal(Long orgId, Long costAccountId, Long period, String sourcetype) {
		// An unknown source returns a message before anything is read or deleted.
		if (!SOURCE_STDCOST.equals(sourcetype) && !SOURCE_PLANCOST.equals(sourcetype)) {
			return String.format(ResManager.loadKDString("不支持的标准值来源“%s”。", "InproAlloStdValListHelper_0", "macc-cad-business"),
					sourcetype);
		}
		QFilter costTypeFilter = new QFilter("calorg", "=", orgId);
		costTypeFilter.and("costaccount", "=", costAccountId);
		DynamicObject costTypeOrg = QueryServiceHelper.queryOne("cal_bd_costtypeorg", "costtype", new QFilter[]{costTypeFilter});
		// Without a cost type nothing is deleted, so the stored lists stay.
		if (costTypeOrg == null) {
			return ResManager.loadKDString("核算组织与成本账簿没有对应的成本类型。", "InproAlloStdValListHelper_1", "macc-cad-business");
		}
		long costType = costTypeOrg.getLong("costtype");
		QFilter costObjectFilter = new QFilter("org", "=", orgId);
		// Cost objects of business status B are left out.
		costObjectFilter.and("bizstatus", "!=", "B");
		// Ordered by id, so lists are built and saved in cost object order.
		DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", "id,material,auxpty,probill",
				new QFilter[]{costObjectFilter}, "id");
		// Standard costs are read as in effect on the last day of the period.
		Date periodEnd = BusinessDataServiceHelper.loadSingle(period, "bd_period").getDate("enddate");
		List<DynamicObject> lists = new ArrayList<>(costObjects.size());
		for (DynamicObject costObject : costObjects) {
			Map<String, BigDecimal> values = SOURCE_STDCOST.equals(sourcetype)
					? getStdCostValues(costType, costObject, periodEnd)
					: getPlanCostValues(costType, costObject.getLong("probill"));
			// A cost object without values gets no list but counts toward the "without" number in
			// the message.
			if (values.isEmpty()) {
				logger.info("成本核算对象==>{},没有标准值", costObject.getLong("id"));
				continue;
			}
			DynamicObject list = BusinessDataServiceHelper.newDynamicObject("cad_inproallostdvallist");
			list.set("org", orgId);
			list.set("costaccount", costAccountId);
			list.set("period", period);
			list.set("sourcetype", sourcetype);
			list.set("costtype", costType);
			list.set("costobject", costObject.getLong("id"));
			list.set("material", costObject.getLong("material"));
			DynamicObjectCollection entries = list.getDynamicObjectCollection("entryentity");
			for (Map.Entry<String, BigDecimal> value : values.entrySet()) {
				String[] elements = value.getKey().split("@");
				DynamicObject entry = entries.addNew();
				entry.set("element", Long.valueOf(elements[0]));
				entry.set("subelement", Long.valueOf(elements[1]));
				entry.set("stdvalue", value.getValue());
			}
			lists.add(list);
		}
		// Old lists are deleted only after every new one has been built. A failure while building
		// leaves the stored lists in place.
		QFilter oldFilter = new QFilter("org", "=", orgId);
		oldFilter.and("costaccount", "=", costAccountId);
		oldFilter.and("period", "=", period);
		// The delete covers both source types for this org, cost account and period.
		DeleteServiceHelper.delete("cad_inproallostdvallist", new QFilter[]{oldFilter});
		SaveServiceHelper.save(lists.toArray(new DynamicObject[0]));
		return String.format(ResManager.loadKDString("在产品分配标准计算完成：%1$s个成本核算对象生成标准值，%2$s个没有标准值。",
				"InproAlloStdValListHelper_2", "macc-cad-business"), lists.size(), costObjects.size() - lists.size());
	}

	/**
	 * Standard cost per unit of the cost object's product (material and auxiliary property), by "element@subelement";
	 * none when the product has no key registered.
	 */
	private static Map<String, BigDecimal> getStdCostValues(long costType, DynamicObject costObject, Date date) {
		Map<String, Object> keyValues = new HashMap<>(4);
		keyValues.put("material", costObject.getLong("material"));
		keyValues.put("auxproperty", costObject.getLong("auxpty"));
		String keycol = CalcKeyHelper.getCalcKey(keyValues, new ArrayList<>(), false).getKeycol();
		// Without a registered key there is nothing to look up.
		if (keycol.isEmpty()) {
			return new LinkedHashMap<>(0);
		}
		QFilter filter = new QFilter("costtype", "=", costType);
		filter.and("keycol", "=", keycol);
		filter.and("effectdate", "<=", date);
		filter.and("expdate", ">", date);
		DynamicObjectCollection rows = QueryServiceHelper.query("cad_matcostinfo", "entryentity.element element,"
				+ "entryentity.subelement subelement,entryentity.standardcost standardcost", new QFilter[]{filter});
		Map<String, BigDecimal> values = new LinkedHashMap<>(rows.size());
		for (DynamicObject row : rows) {
			// Rows with the same element and sub-element are summed across all matching records,
			// for example 1.20 + 0.30 gives 1.50.
			values.merge(row.getLong("element") + "@" + row.getLong("subelement"), row.getBigDecimal("standardcost"), BigDecimal::add);
		}
		return values;
	}

	/**
	 * Plan cost per unit of the production order entry (needed amount over planned quantity, at scale
	 * 10), by "element@subelement"; the element of a sub-element is the one cad_elementdetail gives.
	 */
	private static Map<String, BigDecimal> getPlanCostValues(long costType, long orderEntryId) {
		QFilter filter = new QFilter("costtype", "=", costType);
		filter.and("orderentryid", "=", orderEntryId);
		DynamicObjectCollection rows = QueryServiceHelper.query("sca_plancostcalcresult", "planqty,"
				+ "entryentity.subelement subelement,entryentity.needamount needamount", new QFilter[]{filter});
		Set<Long> subElements = new HashSet<>(rows.size());
		rows.forEach(row -> subElements.add(row.getLong("subelement")));
		Map<Long, Long> elementMap = new HashMap<>(subElements.size());
		for (DynamicObject detail : QueryServiceHelper.query("cad_elementdetail", "subelement,element",
				new QFilter[]{new QFilter("subelement", "in", subElements)})) {
			elementMap.put(detail.getLong("subelement"), detail.getLong("element"));
		}
		Map<String, BigDecimal> values = new LinkedHashMap<>(rows.size());
		for (DynamicObject row : rows) {
			// needamount / planqty at scale 10, rounded half-up; for example 100 / 3 gives
			// 33.3333333333. A zero planned quantity throws ArithmeticException.
			BigDecimal unitValue = row.getBigDecimal("needamount").divide(row.getBigDecimal("planqty"), 10, RoundingMode.HALF_UP);
			values.merge(elementMap.get(row.getLong("subelement")) + "@" + row.getLong("subelement"), unitValue, BigDecimal::add);
		}
		return values;
	}
}

package kd.macc.cad.algox;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * Standard cost calculation by structure: rolls the standard cost of each chosen product up from one level
 * of its structure, the materials of its BOM priced at their standard cost (cad_matcostinfo of the
 * material) or else at their purchase price (cad_purprices), and the resources of its route
 * (cad_routersetting of type A, cad_router) priced at their resource rates (cad_resourcerate), all of the
 * calculation cost type and valid on the calculation date.
 * <p>
 * Each run is a calculation task (cad_calctaskrecord): status 1 while it runs, 3 when done, 2 when it broke
 * off; nextpagepara counts the checked products that came out (successCount) and those that did not
 * (failCount), and its entries say why a product did not. Each product that comes out gets a track
 * calculation result (cad_trackstdcalcresult), which replaces the earlier result of the same cost type and
 * product; its entries are the cost lines, datatype 3 for a material of the BOM (submaterial) and datatype
 * 2 for a resource of the route (resource), each with its element and sub-element, quantity per product,
 * unit price and amount (stdprice, at the price precision), and standardcost is their sum.
 */
public class StandCostCalculateService {

	private static final Log logger = LogFactory.getLog(StandCostCalculateService.class);

	private static final String RESULT = "cad_trackstdcalcresult";

	/**
	 * Calculates the products of the wizard scope (material@auxiliary property@configured code@track
	 * number@route@process@material attribute@track keycol@keycol) whose keycol and track number this run
	 * has locked (matConfigCodeTrackNumMap), from the BOM structures given for their configured codes.
	 *
	 * @param param 计算参数，计算任务id由此带回
	 */
	public void calculateForStruct(StandCostCalcParam param) {
		// A cost type id that is not a number throws here, before any task record is saved.
		Long costTypeId = Long.valueOf(param.getCostTypeId());
		DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cad_calctaskrecord");
		task.set("costtype", costTypeId);
		task.set("appnum", param.getAppNum());
		task.set("pricescheme", param.getPriceRuleScheme());
		task.set("calcdate", param.getCalcDate());
		task.set("starttime", TimeServiceHelper.now());
		task.set("status", "1");
		// The task is saved before calculating so that its id can be handed back through the param
		// and stamped on each result.
		SaveServiceHelper.save(new DynamicObject[]{task});
		param.setTaskId(task.getLong("id"));
		try {
			int[] counts = new int[2];
			// counts is an out-parameter: slot 0 holds the checked products with a result and slot
			// 1 those without one.
			List<DynamicObject> results = calculate(param, costTypeId, task.getDynamicObjectCollection("entryentity"), counts);
			// Each new result replaces the stored one with the same cost type, material, auxiliary
			// property, configured code and track number. A product that fails has no result here,
			// so its earlier result stays.
			for (DynamicObject result : results) {
				QFilter filter = new QFilter("costtype", "=", costTypeId);
				filter.and("material", "=", result.get("material"));
				filter.and("auxproperty", "=", result.get("auxproperty"));
				filter.and("configuredcode", "=", result.get("configuredcode"));
				filter.and("tracknumber", "=", result.get("tracknumber"));
				DeleteServiceHelper.delete(RESULT, new QFilter[]{filter});
			}
			// All deletes run before this single save of the new results.
			SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
			JSONObject nextPagePara = new JSONObject();
			nextPagePara.put("successCount", counts[0]);
			nextPagePara.put("failCount", counts[1]);
			task.set("nextpagepara", nextPagePara.toJSONString());
			task.set("status", "3");
		} catch (RuntimeException e) {
			task.set("status", "2");
			task.set("msg", e.getMessage());
			throw e;
		} finally {
			// Reached on both paths, so the end time and final status are saved whether or not the
			// calculation threw.
			task.set("endtime", TimeServiceHelper.now());
			SaveServiceHelper.save(new DynamicObject[]{task});
		}
	}

	/**
	 * The results of the locked products; why the others have none goes into the task's entries, and
	 * counts[0] / counts[1] count the checked products with and without a result.
	 */
	private List<DynamicObject> calculate(StandCostCalcParam param, Long costTypeId, DynamicObjectCollection errors, int[] counts) {
		// Keyed by material@configuredcode. A later BOM with the same key replaces an earlier one,
		// even one under another manufacturing org.
		Map<String, JSONObject> boms = new HashMap<>(16);
		Set<Long> subMaterials = new HashSet<>(16);
		for (Map.Entry<Long, List<String>> manuOrgBoms : param.getManuOrgConfigBomInfoJsStrList().entrySet()) {
			for (String bomInfo : manuOrgBoms.getValue()) {
				JSONObject bom = JSON.parseObject(bomInfo);
				// Remembers which org the structure came from, so the result can carry it.
				bom.put("manuorg", manuOrgBoms.getKey());
				boms.put(bom.getLong("material") + "@" + bom.getLong("configuredcode"), bom);
				// Sub-materials of every BOM are gathered so that their prices are queried once
				// for the whole run.
				bom.getJSONArray("entries").forEach(entry -> subMaterials.add(((JSONObject) entry).getLong("material")));
			}
		}
		Date calcDate = param.getCalcDate();
		Map<Long, List<DynamicObject>> materialPrices = getMaterialPrices(costTypeId, calcDate, subMaterials);
		List<DynamicObject> results = new ArrayList<>(16);
		// Holds material@auxiliary property@configured code@track number, so each product is
		// calculated only once.
		Set<String> calculated = new HashSet<>(16);
		for (String scope : param.getWizardMatScopInfos()) {
			// For example, "11@0@22@33@r@p@a@tk@k" gives material 11, auxiliary property 0,
			// configured code 22, track number 33 and keycol k. Fewer than nine parts, or a
			// non-numeric id, throws.
			String[] info = scope.split("@");
			long material = Long.parseLong(info[0]);
			long configuredCode = Long.parseLong(info[2]);
			long trackNumber = Long.parseLong(info[3]);
			Set<Long> lockedTrackNumbers = param.getMatConfigCodeTrackNumMap().get(info[8]);
			// The product is marked as calculated only after both lock checks pass, so an unlocked
			// entry does not block a later locked one.
			if (lockedTrackNumbers == null || !lockedTrackNumbers.contains(trackNumber) || !calculated.add(String.join("@", info[0], info[1], info[2], info[3]))) {
				continue;
			}
			DynamicObject result = BusinessDataServiceHelper.newDynamicObject(RESULT);
			result.set("task", param.getTaskId());
			result.set("costtype", costTypeId);
			result.set("material", material);
			result.set("auxproperty", Long.parseLong(info[1]));
			result.set("configuredcode", configuredCode);
			result.set("tracknumber", trackNumber);
			result.set("calcdate", calcDate);
			// The BOM is found by material and configured code only; the auxiliary property plays
			// no part.
			String error = addCostLines(result, boms.get(material + "@" + configuredCode), materialPrices, costTypeId, calcDate, param.getPriceprecision());
			// Only products listed for checking are counted. Unlisted products still get a result
			// or an error entry.
			boolean checked = param.getCheckSuccessProducts().contains(info[8]);
			if (error == null) {
				results.add(result);
				counts[0] += checked ? 1 : 0;
				continue;
			}
			// A product that fails gets no result; its first unpriceable line decides the message.
			logger.info("产品{}（配置号{}，跟踪号{}）标准成本计算失败：{}", material, configuredCode, trackNumber, error);
			counts[1] += checked ? 1 : 0;
			DynamicObject errorEntry = errors.addNew();
			errorEntry.set("material", material);
			errorEntry.set("configuredcode", configuredCode);
			errorEntry.set("tracknumber", trackNumber);
			errorEntry.set("msg", error);
		}
		return results;
	}

	/**
	 * Fills the cost lines and the standard cost of a result from the product's BOM and route; the reason
	 * when the product cannot be costed, null when it can.
	 */
	private String addCostLines(DynamicObject result, JSONObject bom, Map<Long, List<DynamicObject>> materialPrices, Long costTypeId, Date calcDate, int precision) {
		// Without a structure no lines are added and the product fails.
		if (bom == null) {
			return ResManager.loadKDString("没有BOM结构。", "StandCostCalculateService_0", "macc-cad-algox");
		}
		result.set("manuorg", bom.getLong("manuorg"));
		DynamicObjectCollection lines = result.getDynamicObjectCollection("entryentity");
		BigDecimal total = BigDecimal.ZERO;
		// Each BOM entry adds one line per priced sub-element of its material.
		for (Object item : bom.getJSONArray("entries")) {
			JSONObject entry = (JSONObject) item;
			long subMaterial = entry.getLongValue("material");
			List<DynamicObject> prices = materialPrices.get(subMaterial);
			// The product fails at the first material without a price. Lines already added are
			// dropped along with the unsaved result.
			if (prices == null) {
				return String.format(ResManager.loadKDString("物料%s没有标准成本或采购价格。", "StandCostCalculateService_1", "macc-cad-algox"), subMaterial);
			}
			for (DynamicObject price : prices) {
				total = total.add(addLine(lines, "3", subMaterial, 0L, price, entry.getBigDecimal("qty"), precision));
			}
		}
		// The route is found by the product's material alone. A product without a route is costed
		// from its materials only.
		List<DynamicObject> activities = getActivities(costTypeId, result.getLong("material"));
		Map<Long, List<DynamicObject>> rates = getResourceRates(costTypeId, calcDate, activities);
		for (DynamicObject activity : activities) {
			long resource = activity.getLong("resource");
			List<DynamicObject> resourceRates = rates.get(resource);
			if (resourceRates == null) {
				return String.format(ResManager.loadKDString("资源%s没有资源费率。", "StandCostCalculateService_2", "macc-cad-algox"), resource);
			}
			for (DynamicObject rate : resourceRates) {
				total = total.add(addLine(lines, "2", 0L, resource, rate, activity.getBigDecimal("qty"), precision));
			}
		}
		// This is the sum of the already rounded line amounts, not a rounding of the exact sum.
		result.set("standardcost", total);
		return null;
	}

	private BigDecimal addLine(DynamicObjectCollection lines, String datatype, long subMaterial, long resource, DynamicObject price, BigDecimal qty, int precision) {
		// amount = qty × unit price, rounded half-up to the price precision. For example, 2.5 ×
		// 1.333 = 3.3325 gives 3.33 at precision 2.
		BigDecimal amount = qty.multiply(price.getBigDecimal("price")).setScale(precision, RoundingMode.HALF_UP);
		DynamicObject line = lines.addNew();
		line.set("datatype", datatype);
		line.set("submaterial", subMaterial);
		line.set("resource", resource);
		line.set("element", price.getLong("element"));
		line.set("subelement", price.getLong("subelement"));
		line.set("qty", qty);
		line.set("price", price.getBigDecimal("price"));
		// stdprice holds the line amount; the unit price is kept in price.
		line.set("stdprice", amount);
		return amount;
	}

	/**
	 * The unit prices of materials by sub-element (element, subelement, price): the valid standard cost of
	 * the cost type under the material's own key, for a material without one the valid purchase price of the
	 * cost type; the first record found counts.
	 */
	private Map<Long, List<DynamicObject>> getMaterialPrices(Long costTypeId, Date calcDate, Set<Long> materials) {
		Map<Long, String> keycols = new HashMap<>(16);
		for (Long material : materials) {
			// Each material's own key is built from the material alone, so standard costs kept
			// under wider keys are not matched.
			keycols.put(material, CalcKeyHelper.getCalcKey(Collections.singletonMap("material", material), new ArrayList<>(), false).getKeycol());
		}
		QFilter filter = validFilter(costTypeId, calcDate);
		filter.and("keycol", "in", keycols.values());
		filter.and("status", "=", "C");
		filter.and("enable", "=", Boolean.TRUE);
		Map<Long, List<DynamicObject>> prices = new HashMap<>(16);
		DynamicObjectCollection records = QueryServiceHelper.query("cad_matcostinfo",
				"id,material,keycol,entryentity.element element,entryentity.subelement subelement,entryentity.standardcost price", new QFilter[]{filter});
		// The keycol filter is shared by all materials, so rows stored under another material's
		// key are dropped here.
		records.removeIf(row -> !Objects.equals(keycols.get(row.getLong("material")), row.getString("keycol")));
		addFirstRecordRows(prices, records);
		// Materials without a usable standard cost fall back to the purchase price.
		Set<Long> unpriced = new HashSet<>(materials);
		unpriced.removeAll(prices.keySet());
		filter = validFilter(costTypeId, calcDate);
		filter.and("material", "in", unpriced);
		addFirstRecordRows(prices, QueryServiceHelper.query("cad_purprices",
				"id,material,entryentity.element element,entryentity.subelement subelement,entryentity.price price", new QFilter[]{filter}));
		return prices;
	}

	/**
	 * The query yields one row per entry. Per material, only the rows of the first record id seen
	 * are kept, in query order, so several entries of that record are all kept.
	 */
	private void addFirstRecordRows(Map<Long, List<DynamicObject>> prices, DynamicObjectCollection rows) {
		Map<Long, Long> firstIds = new HashMap<>(16);
		for (DynamicObject row : rows) {
			long material = row.getLong("material");
			if (firstIds.computeIfAbsent(material, m -> row.getLong("id")) == row.getLong("id")) {
				prices.computeIfAbsent(material, m -> new ArrayList<>()).add(row);
			}
		}
	}

	/** The activities of the product's route for the cost type (resource, qty per product). */
	private List<DynamicObject> getActivities(Long costTypeId, long material) {
		QFilter filter = new QFilter("costtype", "=", costTypeId);
		filter.and("routertype", "=", "A");
		filter.and("materialentry.material", "=", material);
		DynamicObject setting = QueryServiceHelper.queryOne("cad_routersetting", "router", new QFilter[]{filter});
		List<DynamicObject> activities = new ArrayList<>(16);
		// With no type A route setting, the product gets no resource lines.
		if (setting == null) {
			return activities;
		}
		for (DynamicObject activity : QueryServiceHelper.query("cad_router", "processentry.actentryentity.actresource resource,processentry.actentryentity.actqty qty",
				new QFilter[]{new QFilter("id", "=", setting.getLong("router"))})) {
			// Activity rows without a resource carry nothing to price.
			if (activity.getLong("resource") != 0L) {
				activities.add(activity);
			}
		}
		return activities;
	}

	/**
	 * The valid rates of the cost type for the activities' resources (element, subelement, price per resource
	 * unit): one a resource and sub-element, the first record found counts.
	 */
	private Map<Long, List<DynamicObject>> getResourceRates(Long costTypeId, Date calcDate, List<DynamicObject> activities) {
		Map<Long, List<DynamicObject>> rates = new HashMap<>(16);
		// Avoids a query with an empty resource set.
		if (activities.isEmpty()) {
			return rates;
		}
		Set<Long> resources = new HashSet<>(16);
		activities.forEach(activity -> resources.add(activity.getLong("resource")));
		QFilter filter = validFilter(costTypeId, calcDate);
		filter.and("resource", "in", resources);
		Set<String> rated = new HashSet<>(16);
		for (DynamicObject rate : QueryServiceHelper.query("cad_resourcerate", "resource,element,subelement,amount price", new QFilter[]{filter})) {
			// Only the first rate in query order counts for each resource and sub-element.
			if (rated.add(rate.getLong("resource") + "@" + rate.getLong("subelement"))) {
				rates.computeIfAbsent(rate.getLong("resource"), r -> new ArrayList<>()).add(rate);
			}
		}
		return rates;
	}

	private QFilter validFilter(Long costTypeId, Date calcDate) {
		QFilter filter = new QFilter("costtype", "=", costTypeId);
		// The effective date is inclusive and the expiry date exclusive, so a record expiring on
		// the calculation date is already out.
		filter.and("effectdate", "<=", calcDate);
		filter.and("expdate", ">", calcDate);
		return filter;
	}
}

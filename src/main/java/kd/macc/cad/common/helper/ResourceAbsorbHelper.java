package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.ResourceAbsorbParam;

/**
 * Resource absorption bills (sca_resourceabsorb): the fees that a collected bill (a completed output or
 * resource use bill, its sourcebill) makes its cost object absorb.
 */
public class ResourceAbsorbHelper {

	/**
	 * The bills, of those given, that no resource absorption bill has been made from yet.
	 *
	 * @param billIds 归集单据id
	 * @return 未生成资源吸收单的单据id
	 */
	public static Set<Long> getUnAbsorbResource(List<Long> billIds) {
		// Start from all given bills and strike those that have an absorption bill. Duplicate ids
		// collapse.
		Set<Long> unAbsorbIds = new HashSet<>(billIds);
		QFilter filter = new QFilter("sourcebill", "in", billIds);
		QueryServiceHelper.query("sca_resourceabsorb", "sourcebill", filter.toArray()).forEach(a -> unAbsorbIds.remove(a.getLong("sourcebill")));
		return unAbsorbIds;
	}

	/**
	 * Removes collected bills whose source is gone. In standard costing (sca) a bill of which a cost
	 * object of its entries is settled stays, with its quantities set to 0, so that the settled cost
	 * object sees the change; every other bill is deleted together with the resource absorption bills
	 * made from it.
	 *
	 * @param billIds         归集单据id
	 * @param entity          归集单据
	 * @param appNum          应用编码
	 * @param headQtyFields   单头数量字段（冲回时置0）
	 * @param entryQtyFields  分录数量字段（冲回时置0）
	 * @return 删除的单据id
	 */
	public static Set<Long> delOrRevertEntity(Set<Long> billIds, String entity, String appNum, Set<String> headQtyFields,
			Set<String> entryQtyFields) {
		Set<Long> delIds = new HashSet<>(billIds.size());
		List<DynamicObject> revertBills = new ArrayList<>(4);
		// Ids that load no bill end up neither deleted nor reverted, and they are not in the
		// returned set.
		for (DynamicObject bill : BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType(entity))) {
			// Only standard costing keeps settled bills. In every other app each loaded bill is
			// deleted.
			boolean settled = "sca".equals(appNum) && bill.getDynamicObjectCollection("entryentity").stream()
					.anyMatch(entry -> CostObjectHelper.isSettlement(entry.getLong("costobject.id")));
			if (!settled) {
				delIds.add(bill.getLong("id"));
				continue;
			}
			// Every listed quantity field is zeroed, on the head and on each entry.
			headQtyFields.forEach(field -> bill.set(field, BigDecimal.ZERO));
			bill.getDynamicObjectCollection("entryentity").forEach(entry -> entryQtyFields.forEach(field -> entry.set(field, BigDecimal.ZERO)));
			revertBills.add(bill);
		}
		if (!delIds.isEmpty()) {
			// Absorption bills go before their source bills. If the second delete fails, the
			// remaining bills show again as not absorbed in getUnAbsorbResource.
			DeleteServiceHelper.delete("sca_resourceabsorb", new QFilter("sourcebill", "in", delIds).toArray());
			DeleteServiceHelper.delete(entity, new QFilter("id", "in", delIds).toArray());
		}
		if (!revertBills.isEmpty()) {
			// Reverted bills keep their absorption bills. Only the zeroed quantities are saved.
			SaveServiceHelper.save(revertBills.toArray(new DynamicObject[0]));
		}
		// Reverted bills are not in the returned set.
		return delIds;
	}

	/** The resource price lists: in-house resources (rates) and outsourced resources. */
	private static final String[] RESOURCE_PRICE_ENTITIES = {"cad_resourcerate", "cad_resourceout"};
	/** The fields that a resource price may be limited to; a price that leaves one empty fits every bill. */
	private static final String[] RESOURCE_PRICE_DIMENSIONS = {"workcenter", "manuorg", "route", "processseq", "operationno"};

	/**
	 * Fills in the cost accounts of the accounting org that standard costing (sca) is started for, with
	 * their current periods and the begin dates of those, the currencies of their calculation policies and
	 * the precisions of those currencies.
	 *
	 * @param acctOrgId 核算组织
	 * @param param     资源吸收参数, filled
	 */
	public static void buildCostAndPeriod(Long acctOrgId, ResourceAbsorbParam param) {
		param.setAccountOrg(acctOrgId);
		QFilter filter = new QFilter("calorg", "=", acctOrgId);
		// This keeps only the accounts whose standard costing is enabled in the start-cost
		// settings of this org.
		QFilter enabledQf = StartCostHelper.getEnabledCostAccountIdsFilter(Collections.singletonList(acctOrgId), "sca");
		for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id,calpolicy.currency currency",
				new QFilter[]{filter, enabledQf})) {
			param.getCostAccountSet().add(account.getLong("id"));
			param.getCostActCurrMap().put(account.getLong("id"), account.getLong("currency"));
		}
		// Accounts without cost parameters stay in the account set but get no current period here.
		param.getCostAccountPeriodMap().putAll(PeriodHelper.getAccountCurrentPeriod(param.getCostAccountSet()));
		// Begin dates are keyed by period. Accounts sharing a period share one entry.
		QueryServiceHelper.query("bd_period", "id,begindate", new QFilter("id", "in", param.getCostAccountPeriodMap().values()).toArray())
				.forEach(period -> param.getPeriodTimeMap().put(period.getLong("id"), period.getDate("begindate")));
		// The whole currency row is kept, so both priceprecision and amtprecision can be read from
		// it.
		QueryServiceHelper.query("bd_currency", "id,priceprecision,amtprecision", new QFilter("id", "in", param.getCostActCurrMap().values()).toArray())
				.forEach(currency -> param.getCurreyMap().put(currency.getLong("id"), currency));
	}

	/**
	 * The cost type that standard costing takes the resource prices of a production org from: the enabled
	 * cost type of the accounting org (cal_bd_costtypeorg), with costing by factory the one of that factory.
	 *
	 * @param orgId   核算组织
	 * @param manuOrg 生产组织
	 * @return "costType" and its "name"; null when there is none
	 */
	public static DynamicObject getCostTypeByOrg(Long orgId, Long manuOrg) {
		QFilter filter = new QFilter("calorg", "=", orgId).and("bizstatus", "=", "1");
		// Without costing by factory, manuOrg plays no part, and the org's cost type serves every
		// factory.
		if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
			filter.and("storageorgunit", "=", manuOrg);
		}
		return QueryServiceHelper.queryOne("cal_bd_costtypeorg", "costtype costType,costtype.name name", filter.toArray());
	}

	/**
	 * The pricing rules (cad_pricerule) that wrote the resource prices of the cost types, in the order of
	 * their numbers, which is the order in which their prices take precedence.
	 *
	 * @param costTypes 成本类型
	 * @return 取价规则
	 */
	public static List<Long> getRulePlanByCostTypes(Set<Long> costTypes) {
		// The set merges rules that show up in both price lists, or in many prices.
		Set<Long> ruleIds = new HashSet<>(8);
		for (String entity : RESOURCE_PRICE_ENTITIES) {
			QueryServiceHelper.query(entity, "pricerule", new QFilter("costtype", "in", costTypes).toArray())
					.forEach(price -> ruleIds.add(price.getLong("pricerule")));
		}
		List<Long> rulePlan = new ArrayList<>(ruleIds.size());
		// Ordering by number gives the plan its precedence. Rule ids with no cad_pricerule row
		// drop out.
		QueryServiceHelper.queryPrimaryKeys("cad_pricerule", new QFilter("id", "in", ruleIds).toArray(), "number", -1)
				.forEach(id -> rulePlan.add((Long) id));
		return rulePlan;
	}

	/**
	 * The audited resource prices of the cost types for the resources, in-house and outsourced.
	 *
	 * @param costTypes 成本类型
	 * @param resources 资源
	 * @param date      the day the prices must be in effect on; null for prices of any time
	 * @return "成本类型id@资源id" -> 资源价目
	 */
	public static Map<String, List<DynamicObject>> getResourceMap(Set<Long> costTypes, Set<Long> resources, Date date) {
		Map<String, List<DynamicObject>> resourceMap = new HashMap<>(16);
		QFilter filter = new QFilter("costtype", "in", costTypes).and("resource", "in", resources).and("billstatus", "=", "C");
		if (date != null) {
			// A price is in effect when effectdate <= date < expdate. The expiry day itself is
			// out. getResourceByPriceRule applies the same window.
			filter.and("effectdate", "<=", date).and("expdate", ">", date);
		}
		for (String entity : RESOURCE_PRICE_ENTITIES) {
			// Keys are queried first, then whole prices are loaded, because the match reads the
			// dimension fields of each price.
			Object[] priceIds = QueryServiceHelper.queryPrimaryKeys(entity, filter.toArray(), null, -1).toArray();
			for (DynamicObject price : BusinessDataServiceHelper.load(priceIds, EntityMetadataCache.getDataEntityType(entity))) {
				// The key "costtype@resource" must match the lookup in getResourceByPriceRule.
				resourceMap.computeIfAbsent(price.getLong("costtype.id") + "@" + price.getLong("resource.id"), k -> new ArrayList<>(4)).add(price);
			}
		}
		return resourceMap;
	}

	/**
	 * The resource price that applies to a resource use bill under a cost type: of the prices of its
	 * resource in effect on its price date (its book date without one) and limited to none but its own work
	 * center, production org, route and operation, the one entered by hand, else the one of the first
	 * pricing rule of the rule plan.
	 *
	 * @param costType    成本类型
	 * @param resourceUse 资源耗用量归集单
	 * @param resourceMap {@link #getResourceMap}
	 * @param param       资源吸收参数 (its rule plan)
	 * @return 资源价目; null when none applies
	 */
	public static DynamicObject getResourceByPriceRule(Long costType, DynamicObject resourceUse, Map<String, List<DynamicObject>> resourceMap,
			ResourceAbsorbParam param) {
		List<DynamicObject> prices = resourceMap.get(costType + "@" + resourceUse.getLong("resource.id"));
		if (prices == null) {
			return null;
		}
		// When neither a price date nor a book date is set, there is no date check at all.
		Date priceDate = resourceUse.get("pricedate") == null ? resourceUse.getDate("bookdate") : resourceUse.getDate("pricedate");
		DynamicObject found = null;
		int foundRank = 0;
		for (DynamicObject price : prices) {
			// A price is skipped when it starts after the day or expires on or before it.
			if (priceDate != null && (priceDate.before(price.getDate("effectdate")) || !priceDate.before(price.getDate("expdate")))) {
				continue;
			}
			boolean fits = true;
			// An empty dimension on the price fits any bill, while a filled one must equal the
			// bill's. For example, a price with no work center and manuorg 100 fits every bill of
			// manuorg 100.
			for (String field : RESOURCE_PRICE_DIMENSIONS) {
				String value = idOrValue(price, field);
				fits &= value.isEmpty() || value.equals(idOrValue(resourceUse, field));
			}
			// A price whose rule is not in the plan, such as one entered by hand, gets rank -1,
			// which beats every ruled price.
			int rank = param.getCostRulePlan().indexOf(price.getLong("pricerule.id"));
			// The comparison is strict, so on equal rank the price met first is kept.
			if (fits && (found == null || rank < foundRank)) {
				found = price;
				foundRank = rank;
			}
		}
		return found;
	}

	/**
	 * Reference fields compare by primary key. Null and "0" both count as empty, and values are
	 * trimmed.
	 */
	private static String idOrValue(DynamicObject row, String field) {
		Object value = row.get(field);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value == null || "0".equals(value.toString()) ? "" : value.toString().trim();
	}
}

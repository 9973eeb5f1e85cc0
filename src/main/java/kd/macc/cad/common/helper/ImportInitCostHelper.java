package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The initial material cost of imported bills: the cost records (cal_costrecord_subentity) that cost
 * accounting keeps of the source bill entries, and the cost rows (entrycost) that a completed output bill
 * takes from the standard material cost (cad_matcostinfo) those records name, one row per cost account and
 * (sub-)element.
 */
public class ImportInitCostHelper {

	/**
	 * The aliases let rows be read as costaccount, currency and amtprecision. Because the fields
	 * come from entry, there is one row per cost account.
	 */
	private static final String ACCOUNT_FIELDS = "entry.costaccount costaccount,entry.calpolicy.currency currency,"
			+ "entry.calpolicy.currency.amtprecision amtprecision";

	/**
	 * The audited cost records of the source rows, by source entry. Each source row names its entry by
	 * its field "entryId"; a row without one has no records.
	 *
	 * @param srcBills 源单行
	 * @return 源单分录id -> 核算成本记录（caldimension, noupdatecalfields, costaccount, period, matcostid, ...）
	 */
	public static Map<Long, List<DynamicObject>> getCostRecordMap(DynamicObject[] srcBills) {
		Set<Long> entryIds = new HashSet<>(16);
		for (DynamicObject srcBill : srcBills) {
			// Rows whose entryId is 0 are left out of the query.
			long entryId = srcBill.getLong("entryId");
			if (entryId != 0L) {
				entryIds.add(entryId);
			}
		}
		return getCostRecordMap(entryIds);
	}

	/**
	 * The audited cost records of the entries (billentry) of loaded source bills, by source entry.
	 *
	 * @param srcBills 源单
	 * @return 源单分录id -> 核算成本记录
	 */
	public static Map<Long, List<DynamicObject>> getEntryCostRecordMap(DynamicObject[] srcBills) {
		Set<Long> entryIds = new HashSet<>(16);
		for (DynamicObject srcBill : srcBills) {
			srcBill.getDynamicObjectCollection("billentry").forEach(entry -> entryIds.add(entry.getLong("id")));
		}
		return getCostRecordMap(entryIds);
	}

	private static Map<Long, List<DynamicObject>> getCostRecordMap(Set<Long> entryIds) {
		Map<Long, List<DynamicObject>> costRecordMap = new HashMap<>(16);
		// With no entry ids, no query is run and the map is empty.
		if (entryIds.isEmpty()) {
			return costRecordMap;
		}
		// Only audited cost records (billstatus C) are returned.
		QFilter filter = new QFilter("entry.bizbillentryid", "in", entryIds).and("billstatus", "=", "C");
		DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord_subentity",
				"id,calorg,costaccount,period,caldimension,noupdatecalfields,entry.bizbillentryid bizbillentryid,entry.matcostid matcostid",
				filter.toArray());
		for (DynamicObject costRecord : costRecords) {
			// One source entry can have several records, for example one per cost account.
			costRecordMap.computeIfAbsent(costRecord.getLong("bizbillentryid"), k -> new ArrayList<>(4)).add(costRecord);
		}
		return costRecordMap;
	}

	/**
	 * Adds to the bill's cost rows the standard material cost that its cost records name, for each cost
	 * record of a cost account of the bill's org. For an out-source product the sub-elements that its
	 * out-source price gives (comma separated sub-element ids) are left out: they come with the resource
	 * absorption.
	 *
	 * @param targetBill           完工产量归集单
	 * @param costRecords          源单分录的核算成本记录
	 * @param outSourcePrice       产品 -> 委外价格的子要素; null for none
	 * @param outSourceMaterialMap 产品 -> 是否委外
	 * @param orgCostaccountMap    核算组织 -> 成本账簿（filled here on first use of an org）
	 */
	public static void createEntryCost(DynamicObject targetBill, List<DynamicObject> costRecords, Map<Long, String> outSourcePrice,
			Map<Long, Boolean> outSourceMaterialMap, Map<Long, List<DynamicObject>> orgCostaccountMap) {
		long org = targetBill.getLong("org");
		// The caller's map caches the accounts per org across bills, so each org is queried only
		// once.
		List<DynamicObject> accounts = orgCostaccountMap.computeIfAbsent(org,
				k -> QueryServiceHelper.query("cal_sysctrlentity", ACCOUNT_FIELDS, new QFilter("org", "=", k).toArray()));
		Map<Long, Tuple2<Long, Integer>> accountCurrencyMap = new HashMap<>(4);
		// Account -> (currency, amount precision). If an account appears twice, the later row
		// wins.
		accounts.forEach(a -> accountCurrencyMap.put(a.getLong("costaccount"), new Tuple2<>(a.getLong("currency"), a.getInt("amtprecision"))));
		Set<Long> matCostIds = new HashSet<>(4);
		costRecords.forEach(r -> matCostIds.add(r.getLong("matcostid")));
		Map<Long, List<Map<String, Object>>> matCostMap = new HashMap<>(4);
		// Selecting entryentity fields returns one row per element line, so an id repeats. The
		// loop below groups the rows by id.
		DynamicObjectCollection matCosts = QueryServiceHelper.query("cad_matcostinfo",
				"id,keycol,keycolid,costtype,entryentity.element element,entryentity.subelement subelement,entryentity.standardcost standardcost",
				new QFilter("id", "in", matCostIds).toArray());
		long material = targetBill.getLong("material");
		// Out-source sub-elements apply only when a price map is given and the material is marked
		// TRUE; a missing or null flag counts as not out-sourced.
		String outSubElements = outSourcePrice == null || !Boolean.TRUE.equals(outSourceMaterialMap.get(material)) ? null : outSourcePrice.get(material);
		for (DynamicObject matCost : matCosts) {
			// Wrapping both sides in commas matches whole ids only. For example, ",112,5,"
			// contains ",5," but not ",12,".
			if (outSubElements != null && ("," + outSubElements + ",").contains("," + matCost.getLong("subelement") + ",")) {
				continue;
			}
			Map<String, Object> costInfo = new HashMap<>(8);
			for (String field : new String[]{"costtype", "keycolid", "element", "subelement"}) {
				costInfo.put(field, matCost.getLong(field));
			}
			costInfo.put("keycol", matCost.getString("keycol"));
			costInfo.put("standardcost", matCost.getBigDecimal("standardcost"));
			matCostMap.computeIfAbsent(matCost.getLong("id"), k -> new ArrayList<>(8)).add(costInfo);
		}
		List<Map<String, Object>> costInfos = new ArrayList<>(costRecords.size());
		for (DynamicObject costRecord : costRecords) {
			List<Map<String, Object>> matCostInfo = matCostMap.get(costRecord.getLong("matcostid"));
			// A record is skipped if its account is not one of the org's accounts, or if its
			// material cost was not found or had every element excluded.
			if (matCostInfo != null && accountCurrencyMap.containsKey(costRecord.getLong("costaccount"))) {
				Map<String, Object> costInfo = new HashMap<>(4);
				costInfo.put("costaccount", costRecord.getLong("costaccount"));
				costInfo.put("period", costRecord.getLong("period"));
				costInfo.put("matcostinfo", matCostInfo);
				costInfos.add(costInfo);
			}
		}
		// On this path the map already holds every account in costInfos, so initEntryCost makes no
		// further lookup.
		initEntryCost(targetBill, costInfos, accountCurrencyMap);
	}

	/**
	 * Adds a cost row to the bill for each element of the material cost of each cost account: the
	 * standard cost as price, and price times the completed quantity, rounded to the account currency's
	 * amount precision, as amount.
	 *
	 * @param targetBill         完工产量归集单
	 * @param costInfos          per cost account: costaccount, period, matcostinfo (costtype, keycol,
	 *                           keycolid, element, subelement, standardcost)
	 * @param accountCurrencyMap 成本账簿 -> (币别, 金额精度), filled here on first use of an account
	 */
	@SuppressWarnings("unchecked")
	public static void initEntryCost(DynamicObject targetBill, List<Map<String, Object>> costInfos,
			Map<Long, Tuple2<Long, Integer>> accountCurrencyMap) {
		BigDecimal qty = targetBill.getBigDecimal("completeqty");
		DynamicObjectCollection entryCost = targetBill.getDynamicObjectCollection("entrycost");
		for (Map<String, Object> costInfo : costInfos) {
			Long costAccount = (Long) costInfo.get("costaccount");
			// This is reached only for accounts not already in the map. With no account row,
			// currency 0 and precision 2 are used.
			Tuple2<Long, Integer> currency = accountCurrencyMap.computeIfAbsent(costAccount, k -> {
				DynamicObject account = QueryServiceHelper.queryOne("cal_sysctrlentity", ACCOUNT_FIELDS,
						new QFilter("entry.costaccount", "=", k).toArray());
				return account == null ? new Tuple2<>(0L, 2) : new Tuple2<>(account.getLong("currency"), account.getInt("amtprecision"));
			});
			List<Map<String, Object>> matCostInfo = (List<Map<String, Object>>) costInfo.get("matcostinfo");
			for (Map<String, Object> element : matCostInfo) {
				// A missing standard cost is priced as zero.
				BigDecimal price = element.get("standardcost") == null ? BigDecimal.ZERO : (BigDecimal) element.get("standardcost");
				// Rows are appended and existing rows are kept, so calling this twice for the same
				// costInfos adds duplicate rows.
				DynamicObject row = entryCost.addNew();
				row.set("costaccount", costAccount);
				row.set("period", costInfo.get("period"));
				row.set("costtype", element.get("costtype"));
				row.set("element", element.get("element"));
				row.set("subelement", element.get("subelement"));
				row.set("currency", currency.t1);
				row.set("stdprice", price);
				// Example: price 3.333 × quantity 3 = 9.999, which at precision 2 rounds half-up
				// to 10.00.
				row.set("amount", price.multiply(qty).setScale(currency.t2, RoundingMode.HALF_UP));
				row.set("entrykeycol", element.get("keycol"));
				row.set("entrykeycolid", element.get("keycolid"));
			}
		}
	}
}

package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.AllocResult;

/**
 * Allocation of collected material usage (材料耗用归集) to the cost objects it was used for, at standard
 * cost.
 */
public class MatAllocImportHelper {

	/**
	 * Allocates, per cost account, the material usage entries given to it: each entry that the account
	 * has not allocated yet becomes one confirmed direct-use allocation bill of its cost object, valued
	 * at the standard cost of its material under the account's cost type (one row per element and
	 * sub-element, amounts rounded to the account's precision). An entry whose material has no standard
	 * cost in effect on the booking date is left out and reported in the result.
	 *
	 * @param costAccountList 各账簿的分配参数: costaccountId, costaccountnum, org, currencyId,
	 *                        amtprecision, costtypeId, useMatVer, currentperiodId, matUseBillIds (the
	 *                        usage entry ids)
	 * @param billList        receives the new allocation bills, unsaved
	 * @param appNum          应用编码
	 * @return the entries left out, and why
	 */
	@SuppressWarnings("unchecked")
	public static AllocResult toAlloc(List<Map<String, Object>> costAccountList, List<DynamicObject> billList, String appNum) {
		AllocResult result = new AllocResult();
		String allocEntity = "sca".equals(appNum) ? "sca_matalloc" : "aca_matalloc";
		String useEntity = "sca".equals(appNum) ? "sca_matusecollect" : "aca_matusecollect";
		long userId = RequestContext.get().getCurrUserId();
		Date now = TimeServiceHelper.now();
		for (Map<String, Object> param : costAccountList) {
			Long costAccountId = (Long) param.get("costaccountId");
			// The set is copied so that removing allocated entries does not change the caller's
			// set.
			Set<Long> entryIds = new HashSet<>((Set<Long>) param.get("matUseBillIds"));
			// 已分配的耗用分录不再分配
			QFilter allocFilter = new QFilter("matcollect", "in", entryIds);
			allocFilter.and("costaccount", "=", costAccountId);
			allocFilter.and("appnum", "=", appNum);
			// Only entries this account already allocated for the app are dropped; another account
			// may still allocate the same entry.
			QueryServiceHelper.query(allocEntity, "matcollect", allocFilter.toArray()).forEach(row -> entryIds.remove(row.getLong("matcollect")));
			// When nothing is left, the usage query for this account is skipped.
			if (entryIds.isEmpty()) {
				continue;
			}
			// There is one row per usage entry, with the header fields repeated on each.
			DynamicObjectCollection uses = QueryServiceHelper.query(useEntity, "id,billno,org,manuorg,costcenter,bizdate,bookdate,"
					+ "entryentity.id entryid,entryentity.seq seq,entryentity.material material,entryentity.matversion matversion,"
					+ "entryentity.auxpty auxpty,entryentity.qty qty,entryentity.costobject costobject",
					new QFilter[]{new QFilter("entryentity.id", "in", entryIds)});
			boolean useMatVer = Boolean.TRUE.equals(param.get("useMatVer"));
			Map<String, List<DynamicObject>> stdCosts = getStdCosts((Long) param.get("costtypeId"), uses);
			int amtPrecision = ((Number) param.get("amtprecision")).intValue();
			for (DynamicObject use : uses) {
				Date bookDate = use.getDate("bookdate");
				// Without material versions, every lookup uses version 0, which matches the keys
				// getStdCosts builds for rows without a version.
				long matVersion = useMatVer ? use.getLong("matversion") : 0L;
				List<DynamicObject> costRows = new ArrayList<>(4);
				for (DynamicObject row : stdCosts.getOrDefault(use.getLong("material") + "@" + matVersion, new ArrayList<>())) {
					// A standard cost is in effect from its effect date, inclusive, up to its
					// expiry date, exclusive.
					if (row.getDate("effectdate").compareTo(bookDate) <= 0 && row.getDate("expdate").compareTo(bookDate) > 0) {
						costRows.add(row);
					}
				}
				// The entry is reported rather than thrown, so the other entries still get bills.
				if (costRows.isEmpty()) {
					result.getErrorMsgs().add(String.format(ResManager.loadKDString("材料耗用归集单“%1$s”分录行号“%2$s”的物料没有生效的标准成本。",
							"MatAllocImportHelper_0", "macc-cad-common"), use.getString("billno"), use.getString("seq")));
					continue;
				}
				DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(allocEntity);
				// The bill number is the account number, the usage bill number and the entry seq,
				// e.g. "CA01-MU001-3".
				bill.set("billno", param.get("costaccountnum") + "-" + use.getString("billno") + "-" + use.getString("seq"));
				bill.set("org", param.get("org"));
				bill.set("costaccount", costAccountId);
				bill.set("currency", param.get("currencyId"));
				bill.set("period", param.get("currentperiodId"));
				bill.set("appnum", appNum);
				bill.set("manuorg", use.getLong("manuorg"));
				bill.set("costcenter", use.getLong("costcenter"));
				bill.set("bizdate", use.getDate("bizdate"));
				bill.set("bookdate", bookDate);
				bill.set("material", use.getLong("material"));
				// The bill keeps the entry's own version even when the cost lookup used 0.
				bill.set("matversion", use.getLong("matversion"));
				bill.set("auxpty", use.getLong("auxpty"));
				bill.set("costobject", use.getLong("costobject"));
				bill.set("matcollect", use.getLong("entryid"));
				bill.set("useqty", use.getBigDecimal("qty"));
				BigDecimal useAmount = BigDecimal.ZERO;
				DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
				for (DynamicObject costRow : costRows) {
					DynamicObject entry = entryentity.addNew();
					entry.set("costobejctentry", use.getLong("costobject"));
					entry.set("elemententry", costRow.getLong("element"));
					entry.set("subelemententry", costRow.getLong("subelement"));
					entry.set("qty", use.getBigDecimal("qty"));
					entry.set("price", costRow.getBigDecimal("standardcost"));
					// Each row is rounded before summing, so useamount is the sum of the rounded
					// amounts. For example, qty 3 at 0.335 with precision 2 gives 1.005, which
					// rounds to 1.01.
					BigDecimal amount = use.getBigDecimal("qty").multiply(costRow.getBigDecimal("standardcost")).setScale(amtPrecision, RoundingMode.HALF_UP);
					entry.set("amount", amount);
					useAmount = useAmount.add(amount);
				}
				bill.set("useamount", useAmount);
				bill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
				bill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
				// Bills are built already confirmed with billstatus "C". Nothing is saved here;
				// the caller handles billList.
				bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
				bill.set("billstatus", "C");
				bill.set("creator", userId);
				bill.set("createtime", now);
				bill.set("alloctor", userId);
				bill.set("allocatedate", now);
				billList.add(bill);
			}
		}
		return result;
	}

	/**
	 * The standard cost rows (cad_matcostinfo) of the cost type for the used materials, by
	 * "material@matversion" (0 for none): one row per element and sub-element, with its validity.
	 */
	private static Map<String, List<DynamicObject>> getStdCosts(Long costTypeId, DynamicObjectCollection uses) {
		Set<Long> materialIds = new HashSet<>(16);
		uses.forEach(use -> materialIds.add(use.getLong("material")));
		QFilter filter = new QFilter("costtype", "=", costTypeId);
		filter.and("material", "in", materialIds);
		Map<String, List<DynamicObject>> stdCosts = new HashMap<>(16);
		for (DynamicObject row : QueryServiceHelper.query("cad_matcostinfo", "material,matversion,effectdate,expdate,"
				+ "entryentity.element element,entryentity.subelement subelement,entryentity.standardcost standardcost", filter.toArray())) {
			// The key uses the row's stored version, and toAlloc must build its lookup key the
			// same way.
			stdCosts.computeIfAbsent(row.getLong("material") + "@" + row.getLong("matversion"), k -> new ArrayList<>()).add(row);
		}
		return stdCosts;
	}
}

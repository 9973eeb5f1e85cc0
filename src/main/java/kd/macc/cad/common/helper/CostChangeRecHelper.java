package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本变更记录 (sca_costchangerecord): what changed the costs of a cost object after its costs were
 * calculated. A record of business status "B" has been settled; the others are still open.
 */
public class CostChangeRecHelper {

	/**
	 * Records the deletion of material allocation bills (sca_matalloc). The open records of the bills are
	 * dropped; a bill whose changes were already settled gets a record for each cost object it allocated
	 * to (its own and those of its entries) and each effective cost account of that cost object.
	 *
	 * @param allocBillIds 删除的分配单
	 */
	public static void writeCostChangeRecForAllocDel(Set<Long> allocBillIds) {
		// Null or empty input changes nothing.
		if (allocBillIds == null || allocBillIds.isEmpty()) {
			return;
		}
		// Open records are deleted first, so only records already settled are left to look at
		// below.
		DeleteServiceHelper.delete("sca_costchangerecord", new QFilter("sourcebill", "in", allocBillIds).and("bizstatus", "!=", "B").toArray());
		Set<Long> settledBillIds = new HashSet<>(16);
		QFilter settledFilter = new QFilter("sourcebill", "in", allocBillIds).and("bizstatus", "=", "B");
		// Only bills with a settled record get new records; the others are left with none.
		QueryServiceHelper.query("sca_costchangerecord", "sourcebill", settledFilter.toArray()).forEach(r -> settledBillIds.add(r.getLong("sourcebill")));
		if (settledBillIds.isEmpty()) {
			return;
		}
		DynamicObject[] allocBills = BusinessDataServiceHelper.load("sca_matalloc", "id,org,costcenter,costobject,bizdate,billno,entryentity.costobejctentry", new QFilter("id", "in", settledBillIds).toArray());
		Map<DynamicObject, Set<Long>> billCostObjects = new HashMap<>(16);
		Set<Long> costObjectIds = new HashSet<>(16);
		for (DynamicObject allocBill : allocBills) {
			// Keyed by the loaded bill object, one set per bill.
			Set<Long> ids = billCostObjects.computeIfAbsent(allocBill, k -> new HashSet<>(4));
			ids.add(allocBill.getLong("costobject.id"));
			allocBill.getDynamicObjectCollection("entryentity").forEach(entry -> ids.add(entry.getLong("costobejctentry.id")));
			// A bill or entry without a cost object reads 0, which must not become a record.
			ids.remove(0L);
			costObjectIds.addAll(ids);
		}
		Map<Long, Set<Long>> costObjectAccounts = new HashMap<>(16);
		// Only cost accounts with business status "B" on the cost object get a record.
		QFilter accountFilter = new QFilter("costobject", "in", costObjectIds).and("bizstatus", "=", "B");
		QueryServiceHelper.query("cad_costobjectaccount", "costobject,costaccount", accountFilter.toArray())
				.forEach(a -> costObjectAccounts.computeIfAbsent(a.getLong("costobject"), k -> new HashSet<>(2)).add(a.getLong("costaccount")));
		List<DynamicObject> records = new ArrayList<>(16);
		billCostObjects.forEach((allocBill, ids) -> {
			for (Long costObjectId : ids) {
				// A cost object with no such account gets no record.
				for (Long costAccountId : costObjectAccounts.getOrDefault(costObjectId, new HashSet<>(0))) {
					DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
					record.set("org", allocBill.getLong("org.id"));
					record.set("costcenter", allocBill.getLong("costcenter.id"));
					record.set("costobject", costObjectId);
					record.set("costaccount", costAccountId);
					record.set("businessbill", "sca_matalloc");
					record.set("sourcebill", allocBill.getLong("id"));
					record.set("sourcebiztime", allocBill.getDate("bizdate"));
					record.set("changecontext", allocBill.getString("billno") + "||");
					record.set("creator", RequestContext.get().getCurrUserId());
					record.set("createtime", TimeServiceHelper.now());
					records.add(record);
				}
			}
		});
		// Nothing is saved when no record was made.
		if (!records.isEmpty()) {
			SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
		}
	}
}

package kd.macc.cad.business.feealloc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/**
 * 辅助生产分配: spreads what the auxiliary production cost centers hold (their own fees and what the
 * confirmed non-production bills gave them) over the cost centers they serve, by their allocation standards
 * by cost center. What one auxiliary production cost center gives another reaches the other's bill when
 * the giving bill is confirmed; see {@link #doSelectConfirm}.
 */
public class MfgFeeAuxProdAllocService extends MfgFeeAllocBase {

	/**
	 * 删除辅助生产分配单及相关分配单
	 *
	 * @param importParam     引入参数
	 * @param isDelDownstream true: also the basic production and cost center inner bills, which were made
	 *                        from what these bills gave
	 */
	public void deleteAuxProdAndRelaBills(MfgFeeAllocImportParam importParam, boolean isDelDownstream) {
		// The downstream bills are built from confirmed auxiliary bills, so they are deleted with
		// them to keep the line consistent.
		deleteBills(importParam, isDelDownstream ? new String[]{AUXPROD_ALLOC, BASIC_ALLOC, INNER_ALLOC} : new String[]{AUXPROD_ALLOC});
	}

	/**
	 * 辅助生产分配引入: a bill for each auxiliary production cost center with fees in the period or with
	 * what the non-production bills gave it; a tip while those are not all confirmed.
	 *
	 * @param importParam 引入参数
	 * @param progressId  进度, null for none
	 * @return the number of bills made
	 */
	public ExecuteResult feeAllocAuxProdImport(MfgFeeAllocImportParam importParam, String progressId) {
		ProgressHelper.refreshProgress(ResManager.loadKDString("辅助生产分配单引入。", "MfgFeeAuxProdAllocService_0", "macc-cad-business"),
				1, 0, true, progressId);
		// If there are no non-production bills at all, this passes and the import goes ahead.
		if (isHasNotConfirmBill(importParam, NONPROD_ALLOC)) {
			ExecuteResult result = new ExecuteResult();
			result.setSuccess(false);
			result.getFalseInfo().put(FALSE_INFO, ResManager.loadKDString("对应的非生产分配单未全部确认，请进行处理。",
					"MfgFeeAuxProdAllocService_1", "macc-cad-business"));
			return result;
		}
		List<DynamicObject> fees = getFees(importParam, MOLD_AUXPROD);
		// A cost center's own fees and what it was given end up in one bill, since createBills
		// groups by cost center.
		fees.addAll(getAllocatedFees(importParam, NONPROD_ALLOC, MOLD_AUXPROD));
		return createBills(importParam, AUXPROD_ALLOC, fees);
	}

	/**
	 * 辅助生产分配
	 *
	 * @param billIds    分配单
	 * @param appNum     应用
	 * @param progressId 进度, null for none
	 * @param isReAlloc  whether bills already allocated are allocated again
	 * @return how far the allocation got
	 */
	public MfgAllocResult doSelectAlloc(List<Long> billIds, String appNum, String progressId, boolean isReAlloc) {
		ProgressHelper.refreshProgress(ResManager.loadKDString("辅助生产分配单分配。", "MfgFeeAuxProdAllocService_2", "macc-cad-business"),
				1, 0, true, progressId);
		// The allocation runs by cost center, and the current user is recorded as the allocator.
		return allocate(AUXPROD_ALLOC, billIds, appNum, CLASS_COSTCENTER, isReAlloc, 0L);
	}

	/**
	 * 辅助生产分配单确认, in id order. What a bill gives another auxiliary production cost center goes into
	 * that cost center's bill of the period (a new one when it has none), which then has to be allocated
	 * again: it goes back to not allocated. A cost center whose bill is confirmed takes nothing more; the
	 * bill that gives to it stays unconfirmed, with a message.
	 *
	 * @param billIds    分配单
	 * @param appNum     应用
	 * @param entityName 分配单实体
	 * @return the messages of the bills left unconfirmed
	 */
	public List<String> doSelectConfirm(List<Long> billIds, String appNum, String entityName) {
		List<String> msgs = new ArrayList<>(2);
		List<Long> ids = new ArrayList<>(billIds);
		// Sorting a copy leaves the caller's list alone. Id order decides which bill confirms
		// first and so which targets it sends back.
		Collections.sort(ids);
		for (Long billId : ids) {
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityName);
			// a bill sent back by one confirmed before it waits for the next allocation
			if (!ALLOC.equals(bill.getString("allocstatus"))) {
				continue;
			}
			// Bills not allocated are skipped without a message.
			DynamicObjectCollection rows = bill.getDynamicObjectCollection("allocentryentity");
			Set<Long> costCenterIds = new HashSet<>(8);
			rows.forEach(row -> costCenterIds.add(row.getLong("benefcostcenter")));
			Map<Long, DynamicObject> costCenters = getCostCenters(costCenterIds);
			Map<Long, DynamicObject> targets = new LinkedHashMap<>(4);
			boolean refused = false;
			for (DynamicObject row : rows) {
				long costCenter = row.getLong("benefcostcenter");
				// what a cost center gives itself stays with it
				if (costCenter == bill.getLong("costcenter") || !MOLD_AUXPROD.equals(costCenters.get(costCenter).getString("allocmold"))) {
					continue;
				}
				// Each target bill is loaded once, so several rows to one center gather in the
				// same object.
				DynamicObject target = targets.computeIfAbsent(costCenter, k -> getBill(bill, k, appNum, entityName));
				// A refused bill saves nothing, so entries already added to other targets in
				// memory are dropped with it.
				if (CONFIRM.equals(target.getString("allocstatus"))) {
					msgs.add(String.format(ResManager.loadKDString("辅助生产成本中心【%1$s】的分配单已确认，不能再接受成本中心【%2$s】分配的费用。",
							"MfgFeeAuxProdAllocService_3", "macc-cad-business"), target.getString("costcenter.number"),
							bill.getString("costcenter.number")));
					refused = true;
					break;
				}
				addEntry(target, row.get("expenseitem"), row.getBigDecimal("allocamount"), null, entityName, billId);
			}
			if (refused) {
				continue;
			}
			// Each target has to be allocated again with the new entries. Its old result is
			// cleared and it goes back to not allocated.
			for (DynamicObject target : targets.values()) {
				target.getDynamicObjectCollection("allocentryentity").clear();
				target.set("allocstatus", UNALLOC);
			}
			bill.set("allocstatus", CONFIRM);
			List<DynamicObject> saveBills = new ArrayList<>(targets.values());
			saveBills.add(bill);
			// The targets and the confirmed bill are saved in one call.
			SaveServiceHelper.save(saveBills.toArray(new DynamicObject[0]));
		}
		return msgs;
	}

	/** The bill of the cost center in the org, cost account, period and plan scheme of the given bill; a new one when it has none. */
	private static DynamicObject getBill(DynamicObject bill, long costCenter, String appNum, String entityName) {
		QFilter filter = new QFilter("org", "=", bill.getLong("org"));
		filter.and("costaccount", "=", bill.getLong("costaccount"));
		filter.and("period", "=", bill.getLong("period"));
		filter.and("planscheme", "=", bill.get("planscheme"));
		filter.and("costcenter", "=", costCenter);
		// The query only finds the bill's id, and the full bill is then loaded. A new bill takes
		// the giving bill's currency.
		DynamicObject target = BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter[]{filter});
		return target != null ? BusinessDataServiceHelper.loadSingle(target.getPkValue(), entityName) : newBill(entityName, bill.getLong("org"), bill.getLong("costaccount"), bill.getLong("period"),
				bill.get("planscheme"), appNum, bill.get("currency"), costCenter);
	}
}

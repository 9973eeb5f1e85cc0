package kd.macc.cad.business.feealloc;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/**
 * 成本中心内分配: spreads what each basic production cost center that serves no other holds (its own fees
 * and what the confirmed non-production, auxiliary and basic production bills gave it) over its cost
 * objects, by its allocation standard by cost object; a fee collected for a cost object goes to it whole,
 * whichever basic production cost center it was collected on. The last bill of the line; see
 * {@link MfgFeeAllocBase}.
 */
public class MfgFeeInnerCostcenterAllocService extends MfgFeeAllocBase {

	/**
	 * 删除成本中心内分配单
	 *
	 * @param importParam 引入参数
	 */
	public void deleteInnerCostcenterBills(MfgFeeAllocImportParam importParam) {
		deleteBills(importParam, INNER_ALLOC);
	}

	/**
	 * 成本中心内分配引入: a bill for each basic production cost center that holds fees to spread over cost
	 * objects.
	 *
	 * @param importParam 引入参数
	 * @param progressId  进度, null for none
	 * @return the number of bills made
	 */
	public ExecuteResult feeAllocInnerCostcenterImport(MfgFeeAllocImportParam importParam, String progressId) {
		ProgressHelper.refreshProgress(ResManager.loadKDString("成本中心内分配单引入。", "MfgFeeInnerCostcenterAllocService_0",
				"macc-cad-business"), 1, 0, true, progressId);
		Set<Long> serving = getServingBasicCenters(importParam);
		List<DynamicObject> fees = new ArrayList<>(16);
		for (DynamicObject fee : getFees(importParam, MOLD_BASIC)) {
			// Exact complement of the basic import's filter: fees for a cost object on any center,
			// plus every fee of a non-serving center.
			if (fee.getLong("costobject") != 0L || !serving.contains(fee.getLong("costcenter"))) {
				fees.add(fee);
			}
		}
		// What the earlier bills gave to serving centers is left out, as the basic bill spreads
		// that on.
		for (String upstream : new String[]{NONPROD_ALLOC, AUXPROD_ALLOC, BASIC_ALLOC}) {
			for (DynamicObject fee : getAllocatedFees(importParam, upstream, MOLD_BASIC)) {
				if (!serving.contains(fee.getLong("costcenter"))) {
					fees.add(fee);
				}
			}
		}
		return createBills(importParam, INNER_ALLOC, fees);
	}

	/**
	 * 成本中心内分配
	 *
	 * @param billIds    分配单
	 * @param appNum     应用
	 * @param progressId 进度, null for none
	 * @return how far the allocation got
	 */
	public MfgAllocResult doAlloc(List<Long> billIds, String appNum, String progressId) {
		ProgressHelper.refreshProgress(ResManager.loadKDString("成本中心内分配单分配。", "MfgFeeInnerCostcenterAllocService_1",
				"macc-cad-business"), 1, 0, true, progressId);
		// Always spread by cost object, never re-allocating bills already allocated, and with
		// allocator 0.
		return allocate(INNER_ALLOC, billIds, appNum, CLASS_COSTOBJECT, false, 0L);
	}
}

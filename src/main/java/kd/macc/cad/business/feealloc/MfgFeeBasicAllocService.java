package kd.macc.cad.business.feealloc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/**
 * 基本生产分配: spreads what the basic production cost centers that serve others hold (their own fees not
 * given to a cost object and what the confirmed non-production and auxiliary bills gave them) over the
 * basic production cost centers they serve, by their allocation standards by cost center. See
 * {@link MfgFeeAllocBase}.
 */
public class MfgFeeBasicAllocService extends MfgFeeAllocBase {

	/**
	 * 辅助生产分配单未全部确认
	 *
	 * @param importParam 引入参数
	 * @return true while the auxiliary bills of the import are not all confirmed
	 */
	public boolean hasUnconfirmedAuxProdBill(MfgFeeAllocImportParam importParam) {
		// True stops the basic import from taking what the auxiliary bills gave, since only
		// confirmed bills count as given.
		return isHasNotConfirmBill(importParam, AUXPROD_ALLOC);
	}

	/**
	 * 校验基本生产分配标准: the allocation standard of each basic production cost center that serves others
	 * must give a quantity, and only to basic production cost centers that do not serve others themselves.
	 *
	 * @param importParam 引入参数
	 * @param errorInfo   gets a message for each fault
	 * @return the messages, blank when none
	 */
	public String validateAllocStand(MfgFeeAllocImportParam importParam, Set<String> errorInfo) {
		Map<Long, AllocStandard> standards = getAllocStandards(importParam.getOrg(), importParam.getCostaccount(), importParam.getPeriod(), null,
				CLASS_COSTCENTER);
		// Ids of both the serving centers and every target their standards name, so a single
		// lookup gives the numbers and allocation molds of both.
		Set<Long> costCenterIds = new HashSet<>(standards.keySet());
		standards.values().forEach(standard -> costCenterIds.addAll(standard.qtys.keySet()));
		Map<Long, DynamicObject> costCenters = getCostCenters(costCenterIds);
		// Only serving centers are checked; a standard held by a center that serves no other is
		// not looked at here.
		Set<Long> serving = getServingBasicCenters(importParam);
		List<String> errors = new ArrayList<>(4);
		for (Long costCenter : serving) {
			AllocStandard standard = standards.get(costCenter);
			String number = costCenters.get(costCenter).getString("number");
			// signum() <= 0 also catches totals that net out, as quantities 5 and -5 summing to 0,
			// and negative totals.
			if (standard.getTotalQty().signum() <= 0) {
				errors.add(String.format(ResManager.loadKDString("基本生产成本中心【%s】的分配标准没有数值。", "MfgFeeBasicAllocService_0",
						"macc-cad-business"), number));
			}
			for (Long target : standard.qtys.keySet()) {
				DynamicObject targetCenter = costCenters.get(target);
				// A target must end the basic step: a center that itself serves others, or one
				// whose mold is not basic production, is refused.
				if (serving.contains(target) || !MOLD_BASIC.equals(targetCenter.getString("allocmold"))) {
					errors.add(String.format(ResManager.loadKDString("基本生产成本中心【%1$s】的分配标准不能分配给成本中心【%2$s】。",
							"MfgFeeBasicAllocService_1", "macc-cad-business"), number, targetCenter.getString("number")));
				}
			}
		}
		// Each message goes into errorInfo and into the returned string, joined by one space; with
		// no fault the result is blank.
		errorInfo.addAll(errors);
		return String.join(" ", errors);
	}

	/**
	 * 删除基本生产分配单及相关分配单
	 *
	 * @param importParam     引入参数
	 * @param isDelDownstream true: also the cost center inner bills, which were made from what these bills gave
	 */
	public void delRelateBills(MfgFeeAllocImportParam importParam, boolean isDelDownstream) {
		// With downstream the inner bills go too; the non-production and auxiliary bills before
		// this step are kept either way.
		deleteBills(importParam, isDelDownstream ? new String[]{BASIC_ALLOC, INNER_ALLOC} : new String[]{BASIC_ALLOC});
	}

	/**
	 * 基本生产分配引入: a bill for each basic production cost center that serves others and holds fees (its own
	 * fees not given to a cost object, and what the non-production and auxiliary bills gave it).
	 *
	 * @param importParam 引入参数
	 * @param progressId  进度, null for none
	 * @return the number of bills made
	 */
	public ExecuteResult pooBillAndNonProdAndAuxImport(MfgFeeAllocImportParam importParam, String progressId) {
		ProgressHelper.refreshProgress(ResManager.loadKDString("基本生产分配单引入。", "MfgFeeBasicAllocService_2", "macc-cad-business"),
				1, 0, true, progressId);
		Set<Long> serving = getServingBasicCenters(importParam);
		List<DynamicObject> fees = new ArrayList<>(16);
		for (DynamicObject fee : getFees(importParam, MOLD_BASIC)) {
			// Only fees with no cost object held by serving centers; the inner import takes the
			// exact complement, so each basic fee lands on one bill kind only.
			if (fee.getLong("costobject") == 0L && serving.contains(fee.getLong("costcenter"))) {
				fees.add(fee);
			}
		}
		// Given amounts come from the two earlier bill kinds only, never from other basic bills.
		for (String upstream : new String[]{NONPROD_ALLOC, AUXPROD_ALLOC}) {
			for (DynamicObject fee : getAllocatedFees(importParam, upstream, MOLD_BASIC)) {
				if (serving.contains(fee.getLong("costcenter"))) {
					fees.add(fee);
				}
			}
		}
		return createBills(importParam, BASIC_ALLOC, fees);
	}

	/**
	 * 基本生产分配
	 *
	 * @param billIds    分配单
	 * @param appNum     应用
	 * @param progressId 进度, null for none
	 * @param isReAlloc  whether bills already allocated are allocated again
	 * @param alloctor   分配人, 0 for the current user
	 * @return how far the allocation got
	 */
	public MfgAllocResult doAlloc(List<Long> billIds, String appNum, String progressId, boolean isReAlloc, long alloctor) {
		ProgressHelper.refreshProgress(ResManager.loadKDString("基本生产分配单分配。", "MfgFeeBasicAllocService_3", "macc-cad-business"),
				1, 0, true, progressId);
		return allocate(BASIC_ALLOC, billIds, appNum, CLASS_COSTCENTER, isReAlloc, alloctor);
	}
}

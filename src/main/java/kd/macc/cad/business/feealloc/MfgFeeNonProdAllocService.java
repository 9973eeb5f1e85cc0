package kd.macc.cad.business.feealloc;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/**
 * 非生产分配: spreads the fees of the non-production cost centers over the cost centers they serve, by
 * their allocation standards by cost center. The first bill of the line; see {@link MfgFeeAllocBase}.
 */
public class MfgFeeNonProdAllocService extends MfgFeeAllocBase {

	/**
	 * 删除非生产分配单及相关分配单
	 *
	 * @param importParam     引入参数
	 * @param isDelDownstream true: also the auxiliary, basic production and cost center inner bills, which
	 *                        were made from what these bills gave
	 */
	public void deleteNonProdAndRelaBills(MfgFeeAllocImportParam importParam, boolean isDelDownstream) {
		// Downstream means every later bill of the line, as each is built from what the bills
		// before it gave.
		deleteBills(importParam, isDelDownstream ? new String[]{NONPROD_ALLOC, AUXPROD_ALLOC, BASIC_ALLOC, INNER_ALLOC}
				: new String[]{NONPROD_ALLOC});
	}

	/**
	 * 非生产分配引入: a bill for each non-production cost center with fees in the period.
	 *
	 * @param importParam 引入参数
	 * @param progressId  进度, null for none
	 * @return the number of bills made
	 */
	public ExecuteResult feeAllocNonProdImport(MfgFeeAllocImportParam importParam, String progressId) {
		ProgressHelper.refreshProgress(ResManager.loadKDString("非生产分配单引入。", "MfgFeeNonProdAllocService_0", "macc-cad-business"),
				1, 0, true, progressId);
		// Every non-production fee goes in, with no split by cost object or by serving set as in
		// the later steps.
		return createBills(importParam, NONPROD_ALLOC, getFees(importParam, MOLD_NONPROD));
	}

	/**
	 * 非生产分配
	 *
	 * @param billIds    分配单
	 * @param appNum     应用
	 * @param progressId 进度, null for none
	 * @param isReAlloc  whether bills already allocated are allocated again
	 * @param alloctor   分配人, 0 for the current user
	 * @return how far the allocation got
	 */
	public MfgAllocResult doAlloc(List<Long> billIds, String appNum, String progressId, boolean isReAlloc, long alloctor) {
		ProgressHelper.refreshProgress(ResManager.loadKDString("非生产分配单分配。", "MfgFeeNonProdAllocService_1", "macc-cad-business"),
				1, 0, true, progressId);
		return allocate(NONPROD_ALLOC, billIds, appNum, CLASS_COSTCENTER, isReAlloc, alloctor);
	}
}

package kd.macc.cad.servicehelper;

import java.util.HashMap;
import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls the cost object import service (CostObjectService) for the other collection runs.
 */
public class CostObjectServiceHelper {

	/**
	 * Generates the cost objects of an accounting org's cost centers by the cost object rules, with no
	 * collection parameters.
	 *
	 * @param mftOrderEntryIds 制造订单分录Id; null or empty for all
	 * @param acctOrgId        核算组织
	 * @param costCenterIds    成本中心
	 * @param manuOrgIds       制造组织
	 * @param appNum           应用编码
	 * @param progressId       进度条ID
	 * @return the service's result map (Map&lt;String, String&gt;)
	 */
	public static Object importCostObject(List<Long> mftOrderEntryIds, Long acctOrgId, List<Long> costCenterIds,
			List<Long> manuOrgIds, String appNum, String progressId) {
		// An empty parameter map goes first. The arguments are positional, so their order must
		// match importCostObject of CostObjectService. The caller has to cast the result.
		return DispatchServiceHelper.invokeBizService("macc", "cad", "CostObjectService", "importCostObject",
				new HashMap<String, Object>(0), mftOrderEntryIds, acctOrgId, costCenterIds, manuOrgIds, appNum, progressId);
	}
}

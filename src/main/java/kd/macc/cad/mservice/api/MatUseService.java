/*
 * Contract with two overloads of one import: one scoped by org and its cost account list, the
 * other by manufacturing order entries.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * Imports material usage.
 */
public interface MatUseService {

	Map<String, String> importMatUse(Long orgId, List<Map<String, Object>> orgCostAccountList, String progressId,
			String appnum, String entityId);

	Map<String, String> importMatUse(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds,
			Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appnum, String entityId,
			String progressId);
}

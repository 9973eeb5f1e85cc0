/*
 * Contract with one import call shaped like the cost object and resource use imports, returning a
 * string-to-string map.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * Imports completed output.
 */
public interface FactnedOutputService {

	Map<String, String> importCompletion(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds,
			Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId);
}

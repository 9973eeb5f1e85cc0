/*
 * Contract with one import call shaped like the cost object, completion and resource use imports,
 * returning a string map.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * Imports planned output.
 */
public interface PlannedOutputService {

	Map<String, String> importPlannedOutput(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds,
			Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId);
}

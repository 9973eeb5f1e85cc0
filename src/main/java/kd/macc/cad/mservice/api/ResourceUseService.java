/*
 * Contract with one import call over manufacturing order entries, cost centers and manufacturing
 * orgs, returning a string map.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * Imports resource usage.
 */
public interface ResourceUseService {

	Map<String, String> importResourceUse(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds,
			Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId);
}

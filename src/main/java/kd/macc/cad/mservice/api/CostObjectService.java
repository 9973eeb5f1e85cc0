/*
 * Contract with one import call that takes the collection parameters and id lists, and returns a
 * string-to-string map.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * Imports cost objects from manufacturing orders.
 */
public interface CostObjectService {

	Map<String, String> importCostObject(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds,
			Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId);
}

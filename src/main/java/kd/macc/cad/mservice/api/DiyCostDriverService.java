/*
 * Contract with one import call scoped by org, cost account, cost centers and manufacturing orgs,
 * returning a string map.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * Imports custom cost driver data.
 */
public interface DiyCostDriverService {

	Map<String, String> importDiyCostDriver(Long orgId, Long costAccountId, List<Long> costCenters,
			List<Long> manuOrgIds, String appNum, String progressId, String entityType);
}

/*
 * Contract with one import call scoped by org, cost centers and manufacturing orgs.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * Imports work quantity data.
 */
public interface WorkQtyService {

	Map<String, String> importWorkQty(Long orgId, List<Long> costCenters, List<Long> manuOrgIds, String appNum, String progressId);
}

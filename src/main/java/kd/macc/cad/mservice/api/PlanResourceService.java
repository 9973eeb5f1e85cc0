/*
 * Contract with one import call scoped by org, cost account, plan scheme, cost centers and
 * manufacturing orgs.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * Imports planned resource usage.
 */
public interface PlanResourceService {

	Map<String, String> importPlanResource(Long acctOrgId, Long costAccountId, Long planSchemeId, List<Long> costCenterIds,
			List<Long> manuOrgIds, String appNum, String progressId);
}

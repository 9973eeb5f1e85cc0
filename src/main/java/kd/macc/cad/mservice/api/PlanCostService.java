package kd.macc.cad.mservice.api;

import java.util.Map;
import java.util.Set;

/**
 * Calculates plan costs, automatically by org or for selected records.
 */
public interface PlanCostService {

	/**
	 * Takes org ids, whereas selCalc takes the ids of selected records.
	 */
	Map<String, Object> autoCalc(Set<Long> orgs);

	Map<String, Object> selCalc(Set<Long> ids);
}

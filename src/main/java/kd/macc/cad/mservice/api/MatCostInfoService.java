/*
 * One lookup: a set of parameter maps goes in, and lists of maps keyed by string come out.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Looks up material costs.
 */
public interface MatCostInfoService {

	Map<String, List<Map<String, Object>>> getMatCost(Set<Map<String, Object>> params, boolean isfetchPrice);
}

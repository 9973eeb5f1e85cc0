package kd.macc.cad.mservice.api;

import java.util.Map;

/**
 * Imports material allocation by the collection configuration.
 */
public interface MatAllocConfigService {

	/**
	 * Runs for one accounting org and cost account; it takes no cost center list.
	 */
	Map<String, String> importMatAlloc(Long acctOrgId, Long costAccountId, String appNum, String entityId,
			String progressId);
}

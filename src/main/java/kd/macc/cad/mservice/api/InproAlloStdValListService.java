package kd.macc.cad.mservice.api;

/**
 * Calculates the standard values used for work-in-process allocation.
 */
public interface InproAlloStdValListService {

	/**
	 * Runs for one org, cost account and period, and returns a single string.
	 */
	String inproCal(Long orgId, Long costAccountId, Long period, String sourcetype);
}

package kd.macc.cad.mservice.api;

import java.util.Map;

/**
 * Imports manufacturing fee allocation.
 */
public interface MfgAllocService {

	/**
	 * The import input arrives as a single string, not as a map.
	 */
	Map<String, String> doImportMfgAlloc(String importDto, String entityName);
}

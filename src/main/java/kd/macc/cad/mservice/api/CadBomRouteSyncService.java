package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * Synchronises BOMs and routes into the cost BOM and cost route.
 */
public interface CadBomRouteSyncService {

	/**
	 * BOM and route sync take the same arguments and both return a String-to-String map.
	 */
	Map<String, String> doSyncBom(Long useOrgId, List<Long> manuOrgIds, String progressId);

	Map<String, String> doSyncRoute(Long useOrgId, List<Long> manuOrgIds, String progressId);
}

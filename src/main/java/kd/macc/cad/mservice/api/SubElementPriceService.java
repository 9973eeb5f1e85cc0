package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * Gives the sub-element prices of a material.
 */
public interface SubElementPriceService {

	/**
	 * Returns one map per row for a material, version and auxiliary property under a cost type.
	 */
	List<Map<String, Object>> getSubElementPrice(Long costTypeId, Long matId, Long matVersion, Long auxpty);
}

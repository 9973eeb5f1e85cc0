package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * Looks up material costs by org and cost account, material dimensions and the main cost account.
 */
public interface MatCostInfoPriceService {

	/**
	 * The result groups lists of rows under string keys, for one org and cost account.
	 */
	Map<String, List<Map<String, Object>>> getMatCost(List<Map<String, Object>> params, Long org,
			Long costAccount, String datatype, String appId);

	/**
	 * Maps each given material id to a string under the cost type.
	 */
	Map<Long, String> getMaterialDimension(Long costType, List<Long> materialIds);

	Long getCostAccountByCalOrg(Long org);
}

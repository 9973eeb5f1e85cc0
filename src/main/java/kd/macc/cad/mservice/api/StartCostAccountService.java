package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * Gives the start-cost-account information of orgs.
 */
public interface StartCostAccountService {

	/**
	 * Returns one map per row for the given org ids under the given view type.
	 */
	List<Map<String, Object>> queryStartCostAccountInfoList(List<Long> orgIdList, String orgViewType);
}

package kd.macc.cad.common.price;

import java.util.List;

/**
 * A pricing plug-in: the class that a pricing rule (cad_pricerule) names, which works out the prices the
 * automatic pricing turns into standard price bills.
 */
public interface IPricingPlugin {

	/**
	 * The prices of one rule.
	 *
	 * @param ruleId      pricing rule id
	 * @param costType    cost type the prices are for
	 * @param orgList     accounting orgs
	 * @param accountList cost accounts
	 * @param appNum      application number
	 * @return the prices found; an empty list for none
	 */
	List<PricePluginPojo> getPrices(long ruleId, Long costType, List<Long> orgList, List<Long> accountList, String appNum);
}

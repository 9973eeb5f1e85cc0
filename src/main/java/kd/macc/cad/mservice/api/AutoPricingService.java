package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.price.PricePluginPojo;

/**
 * Automatic pricing: runs the pricing plug-ins and turns their results into price bills.
 */
public interface AutoPricingService {

	Map<String, Object> execute(String entityName, List<Long> orgList, List<Long> accountList, Long createId,
			Long costType, String appNum, String progressId);

	/**
	 * ruleId is a primitive long, so unlike the other ids it can never be null.
	 */
	int purPriceTransform(Long costType, long ruleId, Long createId, List<PricePluginPojo> results);
}

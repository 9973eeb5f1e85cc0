/*
 * Checks the material cost detail lookup on the j23 job. Each material's effective result is taken
 * first, and the purchase price is used when a material has none. A second call returns the price
 * rows of the cost info itself. Result keys are '#'-joined parts that end with the cost type.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MatCostInfoServiceImpTest {
	@SuppressWarnings("unchecked")
	private static Map<String, List<Map<String, Object>>> matCost(String call) {
		return (Map<String, List<Map<String, Object>>>) Jobs.run("j23", call);
	}

	/**
	 * Picks the first key that starts with the fixed leading parts, then the material, then '#'.
	 * The trailing '#' makes the match exact, so "1001" does not match a key for material "10011".
	 * It throws when no key matches.
	 */
	private static List<Map<String, Object>> of(Map<String, List<Map<String, Object>>> result, String material) {
		return result.entrySet().stream().filter(e -> e.getKey().startsWith("100#110#502#" + material + "#"))
				.findFirst().orElseThrow().getValue();
	}

	@Test
	void effectiveResultFirstThenPurchasePriceOrTheCostInfoItself() {
		Map<String, List<Map<String, Object>>> detail = matCost("call-info");
		assertEquals(2, detail.size());
		// Every key must end with "#601", the cost type given in the call.
		assertTrue(detail.keySet().stream().allMatch(k -> k.endsWith("#601")), "keyed with the cost type");
		assertEquals(3001L, of(detail, "1001").get(0).get("id"), "effective result of cost info 2001");
		Map<String, Object> pur = of(detail, "1002").get(0);
		assertEquals(4002L, pur.get("id"), "no effective result: the purchase price");
		assertEquals(0, new BigDecimal("7.25").compareTo((BigDecimal) pur.get("stdprice")));
		assertEquals(1, of(detail, "1001").size(), "no empty purchase-price entry beside the effective result");

		// In the price call, material 1001 has two rows, and the second row's standardcost is 5.5
		// when compared by compareTo.
		Map<String, List<Map<String, Object>>> prices = matCost("call-info-price");
		assertEquals(2, of(prices, "1001").size());
		assertEquals(0, new BigDecimal("5.5").compareTo((BigDecimal) of(prices, "1001").get(1).get("standardcost")));
	}
}

/*
 * Checks the planned-cost price lists that the j2 job returns for several call variants. The
 * variants cover two rows from the newest audited version, zero-amount rows from material rules,
 * one default sub-element row, and an empty list when no material is given.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SubElementPriceServiceImplTest {
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> price(String call) {
		return (List<Map<String, Object>>) Jobs.run("j2", call);
	}

	@Test
	void newestAuditedVersionGivesItsPlannedCosts() {
		List<Map<String, Object>> prices = price("call");
		assertEquals(2, prices.size());
		// compareTo is used so that amounts differing only in scale, such as 6.5 and 6.50, still
		// match.
		assertEquals(0, new BigDecimal("6.50").compareTo((BigDecimal) prices.get(0).get("amount")));
		assertEquals(30L, prices.get(0).get("element"));
		assertEquals(41L, prices.get(1).get("subelement"));
	}

	@Test
	void withoutCostInfoTheMaterialRulesThenTheDefaultSubElementApply() {
		List<Map<String, Object>> rules = price("call-rules");
		assertEquals(2, rules.size());
		assertTrue(rules.stream().allMatch(m -> BigDecimal.ZERO.equals(m.get("amount"))));
		List<Map<String, Object>> fallback = price("call-default");
		assertEquals(1, fallback.size());
		assertEquals(40L, fallback.get(0).get("subelement"));
		assertTrue(price("call-bad").isEmpty(), "no material, no prices");
	}
}

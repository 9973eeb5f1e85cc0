/*
 * Checks the material cost price service on the j23 job. Price lookups are keyed by request (u1,
 * t1 and so on), and for a track number the configured code's cost record is copied. The copy is
 * linked to its effective result and to its cad_keycol row. Further calls cover totals, dimension
 * text and the main cost account. Each test runs one call file and reads the returned map or the
 * stored rows.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class MatCostInfoPriceServiceImplTest {
	/**
	 * The keycol of the track-number copy: material, configured code and track number as
	 * name=value pairs joined by semicolons.
	 */
	private static final String TRACK_KEY = "material=1003;configuredcode=801;tracknumber=901";

	@SuppressWarnings("unchecked")
	private static Map<String, List<Map<String, Object>>> matCost(String call) {
		return (Map<String, List<Map<String, Object>>>) Jobs.run("j23", call);
	}

	/**
	 * Finds the first row of the entity with that keycol. assertTrue names the entity and key, so
	 * a lookup that finds nothing fails with a readable message instead of NoSuchElementException.
	 */
	private static DynamicObject byKeycol(String entity, String keycol) {
		Optional<DynamicObject> row = Jobs.rows(entity).stream().filter(r -> keycol.equals(r.getString("keycol"))).findFirst();
		assertTrue(row.isPresent(), entity + " " + keycol);
		return row.get();
	}

	@Test
	void pricesByDimensionKeyAndCopiesTheConfiguredCodePriceForATrackNumber() {
		Map<String, List<Map<String, Object>>> result = matCost("call");
		List<Map<String, Object>> u1 = result.get("u1");
		assertEquals(1, u1.size(), "SE001 keeps the material's default sub-element only");
		// compareTo is used so the scale of the stored price does not matter.
		assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) u1.get(0).get("standardcost")));
		assertEquals(2002L, result.get("u2").get(0).get("matcostinfoid"), "keyed by configured code; unaudited 2004 left out");
		assertEquals(2003L, result.get("u3").get(0).get("matcostinfoid"), "found under material + configured code");
		DynamicObject copy = byKeycol("cad_matcostinfo", TRACK_KEY);
		assertEquals("syscopy", copy.getString("datasource"));
		assertEquals(901L, copy.getLong("tracknumber"));
		assertEquals(1L, copy.getLong("modifier"), "the source's creator");
		// The three rows hang together by id: the effective result's matcostid is the copy's id,
		// and the copy's keycolid is the cad_keycol row with the same key.
		DynamicObject effCopy = byKeycol("cad_calceffectiveresult", TRACK_KEY);
		assertEquals(copy.getLong("id"), effCopy.getLong("matcostid"));
		assertEquals(byKeycol("cad_keycol", TRACK_KEY).getLong("id"), copy.getLong("keycolid"));
	}

	@Test
	void aPlanCostWithoutAnyAmountIsNotCopied() {
		// Configured code 802 with track number 902 has a plan cost with no amount, so the request
		// returns no row. Neither a cost record nor an effective result may be written under its
		// key.
		assertTrue(matCost("call-plan").get("u4").isEmpty());
		String planKey = "material=1003;configuredcode=802;tracknumber=902";
		assertTrue(Jobs.rows("cad_matcostinfo").stream().noneMatch(r -> planKey.equals(r.getString("keycol"))), "no empty cost record");
		assertTrue(Jobs.rows("cad_calceffectiveresult").stream().noneMatch(r -> planKey.equals(r.getString("keycol"))), "no total-only result");
	}

	@Test
	void totalsSumTheRowsOfOneCostInfoAndMissingInputsGiveNothing() {
		Map<String, List<Map<String, Object>>> result = matCost("call-total");
		// The total of t1's rows must be 15.50 under cost type 601, compared by compareTo so scale
		// is ignored.
		assertEquals(0, new BigDecimal("15.50").compareTo((BigDecimal) result.get("t1").get(0).get("totalprice")));
		assertEquals(601L, result.get("t1").get(0).get("costtype"));
		assertTrue(result.get("t2").isEmpty(), "the configured-code dimension has no value");
		assertTrue(result.get("t3").isEmpty(), "dated before every row, yet t1 of another date keeps its row");
		assertTrue(matCost("call-bad").isEmpty(), "no app id");
	}

	@Test
	void dimensionTextAndMainCostAccount() {
		@SuppressWarnings("unchecked")
		Map<Long, String> dims = (Map<Long, String>) Jobs.run("j23", "call-dimension");
		assertEquals("material", dims.get(1001L));
		assertEquals("configuredcode,tracknumber,material", dims.get(1003L));
		// Called directly with cost type 602, the service returns null instead of an empty map.
		assertNull(kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("macc", "cad", "MatCostInfoPriceService",
				"getMaterialDimension", 602L, List.of(1001L)), "no simulated cost type");
		// The account call returns the id of the main cost account, 502.
		assertEquals(502L, Jobs.run("j23", "call-account"), "the main account, not the first");
	}
}

/*
 * Exercises standard cost calculation and update for sales order calculation logs. Each test loads
 * job j19 through Jobs, sometimes with alternate data, a background parameter or a deleted
 * purchase price, then calls doCalc, doCalcForManu or doUpdateForManu and reads back logs, results
 * and cost records. Results are found by track number through the result helper at the end; costs
 * are compared with BigDecimal.equals, so scale matters.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

class StdCostServiceImplTest {

	@Test
	void calculationRollsUpBomRouteAndPrices() {
		// The call returns the ids of the logs it calculated.
		assertEquals(List.of(9001L), Jobs.run("j19"));
		DynamicObject result = result(4001L);
		// 2 x 10.5 (standard cost) + 0.5 x 8 (purchase price) + 1.5 x 20 (resource rate)
		assertEquals(new BigDecimal("55.00"), result.getBigDecimal("standardcost"));
		assertEquals(3, result.getDynamicObjectCollection("entryentity").size());
		DynamicObject log = Jobs.row("sca_salorderstdcalclog", 9001L);
		assertEquals("02", log.getString("status"));
		// The log and the result must refer to the same calculation task.
		assertEquals(result.getLong("task"), log.getLong("calctask"));
	}

	@Test
	void aMaterialIsPricedOnlyFromTheRecordsUnderItsOwnKey() {
		Jobs.run("j19", "data-keyless", "call-keyless");
		// HOUSING 2 x (12.34 + 1.1) under its key, not the keyless 5; SEAL 4 x 0.85 (purchase price); resources 30 + 11.10
		assertEquals(new BigDecimal("71.38"), result(3401L).getBigDecimal("standardcost"));
	}

	@Test
	void updateWritesTheResultIntoTheCostRecordAndExpiresTheOldOne() {
		assertEquals(Collections.emptyMap(), Jobs.run("j19", "call-update"));
		// Cost type 32 minus the old record 1202 leaves the record the update wrote.
		DynamicObject costInfo = Jobs.rows("cad_matcostinfo").stream().filter(r -> r.getLong("costtype") == 32L && r.getLong("id") != 1202L)
				.findFirst().orElseThrow();
		Map<Long, BigDecimal> costs = costInfo.getDynamicObjectCollection("entryentity").stream()
				.collect(Collectors.toMap(e -> e.getLong("subelement"), e -> e.getBigDecimal("standardcost")));
		// equals compares scale, so the stored costs must be 20 and 30 with no decimals.
		assertEquals(Map.of(22L, new BigDecimal("20"), 24L, new BigDecimal("30")), costs);
		assertEquals("material=2001;configuredcode=3001;tracknumber=4002", costInfo.getString("keycol"));
		assertEquals("2026-01-20", DateUtils.formatDate(Jobs.row("cad_matcostinfo", 1202L).getDate("expdate"), null));
		DynamicObject log = Jobs.row("sca_salorderstdcalclog", 9002L);
		assertEquals("S", log.getString("updatestatu"));
		assertEquals("2", log.getString("operationtype"));
	}

	@Test
	void logsOutsideTheTrackRulesAndProductsWithoutPricesFail() {
		Jobs.run("j19", "call-bad");
		// Status 05 on the log outside the track rules; the update then marks it F.
		assertEquals("05", Jobs.row("sca_salorderstdcalclog", 9003L).getString("status"));
		DispatchServiceHelper.invokeBizService("macc", "cad", "StdCostService", "doUpdateForManu", List.of(9003L));
		assertEquals("F", Jobs.row("sca_salorderstdcalclog", 9003L).getString("updatestatu"));

		// Removing purchase price 1301 leaves the product unpriced, so recalculating log 9001 sets
		// status 04 and writes no result for track 4001.
		DeleteServiceHelper.delete("cad_purprices", new QFilter[]{new QFilter("id", "=", 1301L)});
		DispatchServiceHelper.invokeBizService("macc", "cad", "StdCostService", "doCalcForManu", List.of(9001L), null);
		assertEquals("04", Jobs.row("sca_salorderstdcalclog", 9001L).getString("status"));
		assertTrue(Jobs.rows("cad_trackstdcalcresult").stream().noneMatch(r -> r.getLong("tracknumber") == 4001L));
	}

	@Test
	void singleExecutionCalculatesLikeTheBatchedPath() {
		Jobs.run("j19", "call-bad");
		// Saved after the load so doCalc reads it and takes the single execution path.
		Jobs.param("saleOrderSingleExe", "1");
		DispatchServiceHelper.invokeBizService("macc", "cad", "StdCostService", "doCalc", Collections.singleton(100L), Collections.emptySet());
		assertEquals("02", Jobs.row("sca_salorderstdcalclog", 9001L).getString("status"));
		assertEquals(new BigDecimal("55.00"), result(4001L).getBigDecimal("standardcost"));
	}

	@Test
	void aBatchClosesOnceItHoldsMoreThanTheConfiguredNumberOfConfiguredCodes() {
		Jobs.run("j19", "call-bad");
		// With the limit set to 1, logs 9001 and 9004 still share one calculation task.
		Jobs.param("stdCalcBatch_configCode", "1");
		DispatchServiceHelper.invokeBizService("macc", "cad", "StdCostService", "doCalcForManu", List.of(9001L, 9004L), null);
		assertEquals("02", Jobs.row("sca_salorderstdcalclog", 9004L).getString("status"));
		assertEquals(Jobs.row("sca_salorderstdcalclog", 9001L).getLong("calctask"),
				Jobs.row("sca_salorderstdcalclog", 9004L).getLong("calctask"),
				"with the setting 1 a batch takes configured codes 3001 and 3002 before it closes");
	}

	@Test
	void aResourceTakesOneRatePerSubElement() {
		assertEquals(List.of(9001L), Jobs.run("j19", "data-rates", "call"));
		// 2 x 10.5 + 0.5 x 8 + 1.5 x 20 (the first of two valid rates of sub-element 24) + 1.5 x 4 (sub-element 25)
		assertEquals(new BigDecimal("61.00"), result(4001L).getBigDecimal("standardcost"));
		assertEquals(4, result(4001L).getDynamicObjectCollection("entryentity").size());
	}

	/**
	 * The first result row for the track number; orElseThrow fails the test when none exists.
	 */
	private static DynamicObject result(long trackNumber) {
		return Jobs.rows("cad_trackstdcalcresult").stream().filter(r -> r.getLong("tracknumber") == trackNumber).findFirst().orElseThrow();
	}
}

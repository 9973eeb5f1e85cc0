/*
 * Checks the work-quantity import that writes sca_workqtycollec bills, reading the job's result
 * map (successQty, type, msg) and the saved bill rows. The first test expects quantities merged
 * per benefiting cost center. It also expects the cost driver to come from the work activity, and
 * a cost center to be found through a work center. The other tests cover the bizdate filter for
 * the current period and two failures in which nothing is saved or deleted.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class WorkQtyServiceImplTest {
	@SuppressWarnings("unchecked")
	@Test
	void mergesByBenefitingCostCenterWithTheActivitysCostDriverAndFindsCostCentersThroughWorkCenters() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j8");
		// successQty counts added bills and deleted earlier imports together, so 2 + 1 gives 3.
		assertEquals("3", result.get("successQty"), "2 bills added, 1 earlier import deleted");
		List<DynamicObject> bills = Jobs.rows("sca_workqtycollec");
		assertEquals(2, bills.size());
		DynamicObject bill = bills.get(0);
		assertEquals(511L, bill.getLong("costdriver"), "the enabled cost driver of the work activity");
		assertEquals(0, new BigDecimal(11).compareTo(bill.getBigDecimal("qty")));
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
		assertEquals(202L, entries.get(0).getLong("benefcostcenter"));
		// Two rows of 6 and 4 for cost center 202 merge into one entry of 10. The bill's qty of 11
		// is that entry plus the second entry's 1.
		assertEquals(0, new BigDecimal(10).compareTo(entries.get(0).getBigDecimal("entryqty")), "6 + 4");
		assertEquals(0, BigDecimal.ONE.compareTo(entries.get(1).getBigDecimal("entryqty")));
		assertEquals("C", bill.getString("billstatus"));
		assertEquals(202L, bills.get(1).getLong("costcenter"), "WR-3 names only its work center, whose cost center is 202");
	}

	@Test
	void aSchemeWithoutBookdateTakesTheRowsOfTheCurrentPeriodByTheirBizdate() {
		Jobs.run("j8", "data-period", "call-period");
		// Picks the bill built from source bill 761. Its qty of 10.5 must not include the March
		// row.
		DynamicObject bill = Jobs.rows("sca_workqtycollec").stream().filter(b -> b.getLong("sourcebillid") == 761L).findFirst().orElseThrow();
		assertEquals(0, new BigDecimal("10.5").compareTo(bill.getBigDecimal("qty")), "the March row WK-5 stays out");
	}

	@SuppressWarnings("unchecked")
	@Test
	void aBillWithoutCostDriverStopsTheImport() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j8", "call-bad");
		assertEquals("error", result.get("type"));
		assertEquals("0", result.get("successQty"));
		// Bill 951 is still the first stored row, so the failed import left the earlier data in
		// place.
		assertEquals(951L, Jobs.rows("sca_workqtycollec").get(0).getLong("id"), "nothing saved or deleted");
	}

	@SuppressWarnings("unchecked")
	@Test
	void anActivityWithoutACostDriverStopsTheImportAsABillWithoutCostDriver() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j8", "call-nodriver");
		assertEquals("error", result.get("type"));
		assertEquals("引入失败，存在成本动因为空的单据", result.get("msg"), "WR-5's activity WA2 has no cost driver");
		assertEquals(1, Jobs.rows("sca_workqtycollec").size(), "nothing saved or deleted");
	}
}

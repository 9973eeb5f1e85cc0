/*
 * Checks the WIP-based material allocation into sca_matalloc, first by the j16 job and then by
 * direct importByWIP calls on ids 5001 and 5002. The OperateOption passed with each call can
 * narrow the ledgers through its "accounts" variable. The repeated calls show that a second
 * identical import adds nothing.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

class MatAllocImportServiceImplTest {
	@SuppressWarnings("unchecked")
	private static Map<String, String> importByWIP(OperateOption option) {
		return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "MatAllocImportService", "importByWIP",
				Arrays.asList(5001L, 5002L), option);
	}

	@Test
	void currentPeriodUsageOfTheOrdersIsAllocatedAtStandardCost() {
		assertEquals("2", ((Map<?, ?>) Jobs.run("j16")).get("successQty"));
		List<DynamicObject> bills = Jobs.rows("sca_matalloc");
		assertEquals(2, bills.size(), "December usage and the material without a standard cost in effect are left out");
		DynamicObject bill = bills.get(0);
		assertEquals(8011L, bill.getLong("matcollect"));
		assertEquals(1201L, bill.getLong("period"));
		// 5.5 + 1.25 = 6.75, and 10 x 6.75 = 67.50. assertEquals on BigDecimal also compares
		// scale, so the amount must be stored with 2 places.
		assertEquals(new BigDecimal("67.50"), bill.getBigDecimal("useamount"), "10 x (5.5 + 1.25), one row per element");
		assertEquals(2, bill.getDynamicObjectCollection("entryentity").size());
		// 3 x 3.3333 = 9.9999, which rounds to 10.00 at 2 places.
		assertEquals(new BigDecimal("10.00"), bills.get(1).getBigDecimal("useamount"), "3 x 3.3333 at the currency's 2 places");
	}

	@Test
	void nothingIsAllocatedTwiceNorWithoutAnEnabledLedger() {
		assertEquals("0", ((Map<?, ?>) Jobs.run("j16", "call-bad")).get("successQty"), "org 200 has no enabled ledger");
		OperateOption other = OperateOption.create();
		// A list holding only ledger 999 matches none of the orders' ledgers, so nothing is
		// allocated.
		other.setVariableValue("accounts", "[999]");
		assertEquals("0", importByWIP(other).get("successQty"), "only the listed ledgers");
		// An option without "accounts" takes every enabled ledger. The same call repeated then
		// finds both orders already allocated, and the bill count stays at 2.
		assertEquals("2", importByWIP(OperateOption.create()).get("successQty"));
		assertEquals("0", importByWIP(OperateOption.create()).get("successQty"), "already allocated in the ledger");
		assertEquals(2, Jobs.rows("sca_matalloc").size());
	}
}

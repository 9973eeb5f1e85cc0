/*
 * Checks the import of voucher entries into cad_mfgfeebill. It covers the period a run takes,
 * deleting stale config bills, making one bill per cost account, skipping entries already imported
 * and reporting a cost center of another org. Bills made by the import have sourcetype "CONFIG". A
 * bill entered by hand must survive every run.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

class MfgFeeServiceImplTest {
	/**
	 * Indexes the CONFIG bills by cost center. Collectors.toMap throws IllegalStateException on a
	 * duplicate key, so two config bills on one cost center would fail the test here.
	 */
	private static Map<Long, DynamicObject> configBills() {
		return Jobs.rows("cad_mfgfeebill").stream().filter(b -> "CONFIG".equals(b.getString("sourcetype")))
				.collect(Collectors.toMap(b -> b.getLong("costcenter"), b -> b));
	}

	@SuppressWarnings("unchecked")
	@Test
	void voucherEntriesOfThePeriodBecomeFeeBillsAndStaleOnesGo() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j17");
		assertEquals("success", result.get("type"), result.get("msg"));
		// successQty counts additions and deletions together: 3 + 1 = 4.
		assertEquals("4", result.get("successQty"), "3 added, 1 deleted: January's vouchers, the run's period, though run in February");
		Map<Long, DynamicObject> bills = configBills();
		assertEquals(3, bills.size(), "the December voucher and the bill of a voucher gone are not there");
		assertEquals("A", bills.get(201L).getString("allocmold"));
		assertEquals("B", bills.get(202L).getString("allocmold"));
		assertEquals("C", bills.get(205L).getString("allocmold"));
		assertEquals(new BigDecimal("800.00"), bills.get(205L).getBigDecimal("totalamount"));
		assertEquals(302L, bills.get(205L).getLong("period"));
		assertEquals(11L, bills.get(205L).getLong("currency"));
		// The 3 config bills plus the hand-entered one give 4 rows.
		assertEquals(4, Jobs.rows("cad_mfgfeebill").size(), "the bill entered by hand stays");
	}

	@SuppressWarnings("unchecked")
	@Test
	void aVoucherEntryBecomesABillInEachCostAccount() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j17", "call-accounts");
		// The message reads "Import succeeded. Added 6. Deleted 1."
		assertEquals("引入成功。新增6条。删除1条。", result.get("msg"));
		List<DynamicObject> bills = Jobs.rows("cad_mfgfeebill").stream().filter(b -> b.getLong("srcbillentryid") == 7011L)
				.collect(Collectors.toList());
		// The cost accounts are sorted before comparing, so the stored row order does not matter.
		assertEquals(Arrays.asList(501L, 502L), bills.stream().map(b -> b.getLong("costaccount")).sorted().collect(Collectors.toList()));
		assertNotEquals(bills.get(0).getString("billno"), bills.get(1).getString("billno"), "numbered apart");
	}

	@SuppressWarnings("unchecked")
	@Test
	void importedVoucherEntriesAreNotImportedAgain() {
		Jobs.run("j17");
		// The service reads the period and currency of each cost account by keys built from its
		// id, "501" and "currency501", next to the app number.
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("appnum", "sca");
		paramMap.put("501", 302L);
		paramMap.put("currency501", 11L);
		Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "MfgfeeService",
				"importMfgBills", 100L, Collections.singleton(501L), Arrays.asList(201L, 202L, 205L), "cad_mfgfeebill", paramMap);
		assertEquals("success", result.get("type"));
		// The job already imported these entries, so this second call adds and deletes nothing and
		// the config bill count stays at 3.
		assertEquals("0", result.get("successQty"));
		assertEquals(3, configBills().size());
	}

	@SuppressWarnings("unchecked")
	@Test
	void aCostCenterOfAnotherOrgIsReportedAndLeftOut() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j17", "call-bad");
		assertEquals("tip", result.get("type"));
		// The tip message must carry this voucher reference text. It is also used as the assertion
		// message so a failure shows the whole text.
		assertTrue(result.get("msg").contains("V-2@1@gl_voucher"), result.get("msg"));
		// Only the three cost centers of the org get config bills, sorted here for the comparison.
		List<Long> costCenters = configBills().keySet().stream().sorted().collect(Collectors.toList());
		assertEquals(Arrays.asList(201L, 202L, 205L), costCenters);
	}
}

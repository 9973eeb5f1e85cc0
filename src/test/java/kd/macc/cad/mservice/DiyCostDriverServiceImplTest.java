/*
 * Tests the diy cost driver import run through job j7. Source rows are merged per cost center and
 * replace the earlier import. A save refused part way rolls back both the deletion and the bills
 * saved before it. A cost center of another org, or an org whose import mutex is held, changes
 * nothing.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.helper.SimpleMutexHelper;

class DiyCostDriverServiceImplTest {
	@SuppressWarnings("unchecked")
	@Test
	void mergesSourceRowsPerCostCenterAndReplacesTheEarlierImport() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j7");
		assertEquals("success", result.get("type"));
		// successQty counts added plus deleted bills: 2 + 1 = 3.
		assertEquals("3", result.get("successQty"), "2 bills added, 1 earlier import deleted");
		List<DynamicObject> bills = Jobs.rows("sca_diycostdriver");
		assertEquals(2, bills.size());
		DynamicObject entry = bills.get(0).getDynamicObjectCollection("entryentity").get(0);
		assertEquals(201L, bills.get(0).getLong("costcenter"));
		// compareTo ignores scale, so 8 and 8.00 both pass.
		assertEquals(0, new BigDecimal(8).compareTo(entry.getBigDecimal("entryqty")), "5 + 3; not the unaudited bill nor December's");
		assertEquals(601L, entry.getLong("costobject"), "matched by the production order entry");
		assertEquals("E", bills.get(0).getString("effectstatus"));
		assertEquals(602L, bills.get(1).getDynamicObjectCollection("entryentity").get(0).getLong("costobject"));
	}

	@SuppressWarnings("unchecked")
	@Test
	void aRefusedSaveRollsBackTheDeleteAndTheBillsSavedBeforeIt() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j7", "data-dup", "call");
		assertTrue(result.get("msg").contains("PR-2 "), result.get("msg"));
		List<Long> ids = Jobs.rows("sca_diycostdriver").stream().map(b -> b.getLong("id")).collect(Collectors.toList());
		// Ids 901 and 902 are the earlier import, back after the rollback.
		assertEquals(List.of(901L, 902L), ids, "the earlier import is back and the bill of PR-1 is gone");
	}

	@SuppressWarnings("unchecked")
	@Test
	void costCenterOfAnotherOrgCollectsNothingAndABusyOrgIsRefused() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j7", "call-bad");
		assertEquals("0", result.get("successQty"));
		assertEquals(901L, Jobs.rows("sca_diycostdriver").get(0).getLong("id"), "nothing saved or deleted");
		// Holds the exclusive mutex on the import key for org 100 so the next run is refused. The
		// finally block releases it even when an assertion fails, so later runs are not blocked.
		SimpleMutexHelper.checkAndRequireXMutex("diycostdriver-import", "100");
		try {
			assertEquals("error", ((Map<String, String>) Jobs.run("j7")).get("type"));
			assertEquals(1, Jobs.rows("sca_diycostdriver").size());
		} finally {
			SimpleMutexHelper.releaseXMutex("diycostdriver-import", "100");
		}
	}
}

/*
 * Checks the planned output import into cad_plannedoutputbill. New entries are added, changed
 * quantities updated, change-log differences added as bills of their own and orphans deleted.
 * Plans of settled cost objects are reopened. The j10 data without a scheme covers production and
 * outsourced orders. An entry with no audited cost object is reported, and a run is refused while
 * the org's "plan-import" mutex is held. The message text of each result gives the added, modified
 * and deleted counts.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.helper.SimpleMutexHelper;

class PlannedOutputServiceImplTest {
	@SuppressWarnings("unchecked")
	@Test
	void addsNewEntriesUpdatesChangedOnesAddsChangeLogDifferencesAndDeletesOrphans() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j10");
		assertEquals("success", result.get("type"));
		// The message reads "Import succeeded. Added 2. Modified 1. Deleted 1."
		assertEquals("引入成功。新增2条。修改1条。删除1条。", result.get("msg"));
		List<DynamicObject> bills = Jobs.rows("cad_plannedoutputbill");
		assertEquals(3, bills.size(), "MO-9-1 has no source any more");
		assertEquals("MO-1-1", bills.get(0).getString("billno"));
		assertEquals(20L, bills.get(0).getLong("qty"), "the order's new quantity, was 15");
		assertEquals("MO-1-1-bg-XG-1", bills.get(1).getString("billno"));
		// The change log takes 20 to 25, so its bill holds 25 - 20 = 5.
		assertEquals(5L, bills.get(1).getLong("qty"), "the change log 20->25");
		assertEquals(2101L, bills.get(1).getLong("fromlogid"));
		assertEquals(602L, bills.get(2).getLong("costobject"));
	}

	@SuppressWarnings("unchecked")
	@Test
	void reopenedPlansOfSettledCostObjectsUnconfirmOnlyWhereAConfirmationExists() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j10", "data-reopen", "call");
		// The message reads "Import succeeded. Modified 2."
		assertEquals("引入成功。修改2条。", result.get("msg"), "CO-1 is settled but has no confirmation");
		assertEquals("false", Jobs.row("cad_plannedoutputbill", 2901L).getString("closestatu"));
		// Bill 2901 must be reopened with closestatu "false", and no sca_costconfirm row may
		// remain.
		assertEquals(0, Jobs.rows("sca_costconfirm").size(), "the confirmation of CO-2 is cancelled");
	}

	@SuppressWarnings("unchecked")
	@Test
	void withoutSchemeOrdersUpdateAddAndDeletePlansAndAnOutsourcedSplitLogGivesAPlanOfItsOwnType() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j10", "data-aca", "call-aca");
		// The message reads "Import succeeded. Added 3. Modified 1. Deleted 1."
		assertEquals("引入成功。新增3条。修改1条。删除1条。", result.get("msg"));
		// Bills are indexed by billno, and a later bill with the same number would replace an
		// earlier one in the map.
		Map<String, DynamicObject> bills = new HashMap<>();
		Jobs.rows("cad_plannedoutputbill").forEach(b -> bills.put(b.getString("billno"), b));
		assertEquals(Set.of("MO-1-1", "MO-1-2", "WW-1-1", "WW-1-1-cf-3101"), bills.keySet(), "MO-9-1 has no source any more");
		assertEquals(2901L, bills.get("MO-1-1").getLong("id"));
		assertEquals(30L, bills.get("MO-1-1").getLong("qty"), "the order's new quantity, was 25");
		assertEquals("pom_mftorder", bills.get("MO-1-2").getString("srcbilltype"), "a production order, not an outsourced one");
		assertEquals("om_mftorder", bills.get("WW-1-1").getString("srcbilltype"));
		DynamicObject split = bills.get("WW-1-1-cf-3101");
		assertEquals("om_mftorder_splitog", split.getString("srcbilltype"), "log source 9");
		// The split takes 20 to 14, so the bill holds 14 - 20 = -6.
		assertEquals(-6L, split.getLong("qty"), "split 20 -> 14");
	}

	@SuppressWarnings("unchecked")
	@Test
	void entryWithoutAuditedCostObjectIsReportedAndABusyOrgIsRefused() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j10", "call-bad");
		assertEquals("confirm", result.get("type"));
		assertEquals("0", result.get("successQty"));
		DynamicObject report = Jobs.rows("cad_colreport").get(0);
		// The reason reads that for source bill "MO-2", line "1", no cost accounting object was
		// found that is audited and not settled.
		assertEquals("源单“MO-2”行号“1”没有找到已审核且未结算的成本核算对象。",
				report.getDynamicObjectCollection("diffentry").get(0).getString("reason"));
		// The test takes the exclusive "plan-import" mutex for org "100" itself, so the run finds
		// it held and answers "mutex". The finally block releases it so later runs are not
		// blocked.
		SimpleMutexHelper.checkAndRequireXMutex("plan-import", "100");
		try {
			assertEquals("mutex", ((Map<String, String>) Jobs.run("j10")).get("type"));
			assertEquals(2, Jobs.rows("cad_plannedoutputbill").size(), "nothing imported");
		} finally {
			SimpleMutexHelper.releaseXMutex("plan-import", "100");
		}
	}
}

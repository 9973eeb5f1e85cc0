package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.helper.SimpleMutexHelper;

class PlannedOutputServiceImplTest {
	@SuppressWarnings("unchecked")
	@Test
	void addsNewEntriesUpdatesChangedOnesAddsChangeLogDifferencesAndDeletesOrphans() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j10");
		assertEquals("success", result.get("type"));
		assertEquals("引入成功。新增2条。修改1条。删除1条。", result.get("msg"));
		List<DynamicObject> bills = Jobs.rows("cad_plannedoutputbill");
		assertEquals(3, bills.size(), "MO-9-1 has no source any more");
		assertEquals("MO-1-1", bills.get(0).getString("billno"));
		assertEquals(20L, bills.get(0).getLong("qty"), "the order's new quantity, was 15");
		assertEquals("MO-1-1-bg-XG-1", bills.get(1).getString("billno"));
		assertEquals(5L, bills.get(1).getLong("qty"), "the change log 20->25");
		assertEquals(2101L, bills.get(1).getLong("fromlogid"));
		assertEquals(602L, bills.get(2).getLong("costobject"));
	}

	@Test
	void withoutSchemeAnOutsourcedOrderSplitLogGivesAPlanOfItsOwnType() {
		Jobs.run("j10", "data-aca", "call-aca");
		DynamicObject split = Jobs.rows("cad_plannedoutputbill").get(0);
		assertEquals("WW-1-1-cf-3101", split.getString("billno"));
		assertEquals("om_mftorder_splitog", split.getString("srcbilltype"), "log source 9");
		assertEquals(-6L, split.getLong("qty"), "split 20 -> 14");
	}

	@SuppressWarnings("unchecked")
	@Test
	void entryWithoutAuditedCostObjectIsReportedAndABusyOrgIsRefused() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j10", "call-bad");
		assertEquals("confirm", result.get("type"));
		assertEquals("0", result.get("successQty"));
		DynamicObject report = Jobs.rows("cad_colreport").get(0);
		assertEquals("源单“MO-2”行号“1”没有找到已审核且未结算的成本核算对象。",
				report.getDynamicObjectCollection("diffentry").get(0).getString("reason"));
		SimpleMutexHelper.checkAndRequireXMutex("plan-import", "100");
		try {
			assertEquals("mutex", ((Map<String, String>) Jobs.run("j10")).get("type"));
			assertEquals(2, Jobs.rows("cad_plannedoutputbill").size(), "nothing imported");
		} finally {
			SimpleMutexHelper.releaseXMutex("plan-import", "100");
		}
	}
}

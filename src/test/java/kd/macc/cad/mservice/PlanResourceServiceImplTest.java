/*
 * Checks the import of plan resources into cad_planresource by the j9 job. An unchanged plan keeps
 * its bill, a changed plan is deleted and rebuilt in the plan scheme's open period, and a bill
 * without a source is deleted. Run in batches, a plan left unchanged in a later batch must still
 * be kept. A cost center of another org saves or deletes nothing.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class PlanResourceServiceImplTest {
	@SuppressWarnings("unchecked")
	@Test
	void keepsUnchangedPlansAndRebuildsTheOthersInTheOpenPeriod() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j9");
		assertEquals("success", result.get("type"));
		// successQty counts only the additions, while the message also counts the 2 deletions.
		assertEquals("2", result.get("successQty"), "2 added; 1 changed and 1 sourceless bill deleted");
		// The message reads "Import succeeded. Added 2. Deleted 2."
		assertEquals("引入成功。新增2条。删除2条。", result.get("msg"));
		List<DynamicObject> bills = Jobs.rows("cad_planresource");
		assertEquals(3, bills.size());
		assertEquals(1801L, bills.get(0).getLong("id"), "the unchanged plan stays");
		DynamicObject changed = bills.get(1);
		// The rebuilt bill's number is MO-1-2- followed by five uppercase hexadecimal digits, as
		// in MO-1-2-0A3F9.
		assertTrue(changed.getString("billno").matches("MO-1-2-[0-9A-F]{5}"), changed.getString("billno"));
		assertEquals(0, new BigDecimal(5).compareTo(changed.getBigDecimal("qty")));
		assertEquals(901L, changed.getLong("planscheme"));
		assertEquals(1532L, changed.getLong("period"), "the open period of the plan scheme");
		assertEquals(202L, bills.get(2).getLong("costcenter"));
	}

	@SuppressWarnings("unchecked")
	@Test
	void anUnchangedPlanOfALaterBatchIsNeitherDeletedNorLost() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j9", "data-batch", "call");
		// The message reads that every bill within the collection config's scope has already been
		// collected normally.
		assertEquals("归集配置范围内所有单据已正常归集。", result.get("msg"), "batches of one entry, nothing changed since the last run");
		List<DynamicObject> bills = Jobs.rows("cad_planresource");
		assertEquals(2, bills.size());
		assertEquals(1802L, bills.get(1).getLong("id"), "MO-1-2 of the second batch stays");
	}

	@SuppressWarnings("unchecked")
	@Test
	void costCenterOfAnotherOrgHasNoRule() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j9", "call-bad");
		assertEquals("tip", result.get("type"));
		assertEquals(3, Jobs.rows("cad_planresource").size(), "nothing saved or deleted");
	}
}

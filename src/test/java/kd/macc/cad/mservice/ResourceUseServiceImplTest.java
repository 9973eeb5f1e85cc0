/*
 * Checks the resource use import into sca_resourceuse and the absorb bills built from it in
 * sca_resourceabsorb. Each sub entry of an audited report becomes a bill, and its fee is absorbed
 * at the resource's price. A resource with no price for its work center is reported as a
 * difference. An import whose source is gone is deleted.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class ResourceUseServiceImplTest {
	@SuppressWarnings("unchecked")
	@Test
	void collectsEachSubEntryAndAbsorbsItsFeeByTheResourcePrice() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j14");
		// successQty is a string, and it counts the 3 sub entries collected.
		assertEquals("3", result.get("successQty"), "the sub entries of the audited report");
		assertEquals("confirm", result.get("type"), "a resource without a price for its work center is a difference");
		List<DynamicObject> bills = Jobs.rows("sca_resourceuse");
		assertEquals(3, bills.size(), "the earlier import whose source is gone is deleted");
		// The third stored bill is compared with PR-1-2-1 on cost center 202 and cost object 602,
		// so this check rests on the stored row order.
		assertEquals("PR-1-2-1", bills.get(2).getString("billno"));
		assertEquals(202L, bills.get(2).getLong("costcenter"));
		assertEquals(602L, bills.get(2).getDynamicObjectCollection("entryentity").get(0).getLong("costobject"));
		List<DynamicObject> absorbs = Jobs.rows("sca_resourceabsorb");
		assertEquals(2, absorbs.size(), "none for the deleted import nor for the unpriced resource");
		DynamicObjectCollection hourly = absorbs.get(0).getDynamicObjectCollection("entryentity");
		// 2 hours x 20 = 40.
		assertEquals(0, new BigDecimal(40).compareTo(hourly.get(0).getBigDecimal("amount")), "2 hours at 20");
		// The attached cost is 2 hours x 5 = 10.
		assertEquals(0, BigDecimal.TEN.compareTo(hourly.get(1).getBigDecimal("amount")), "the attached cost at 5 an hour");
		// 10 completed x 3 = 30.
		assertEquals(0, new BigDecimal(30).compareTo(absorbs.get(1).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("amount")),
				"the completed 10 at 3");
	}

	@Test
	void anAbsorbOfABillWithSeveralEntriesDoesNotTakeTheCostObjectOfTheBillBefore() {
		Jobs.run("j14", "data-absorb", "call");
		List<DynamicObject> absorbs = Jobs.rows("sca_resourceabsorb");
		assertEquals(1, absorbs.size(), "only RR-2 prices a resource");
		assertEquals(1706L, absorbs.get(0).getLong("sourcebill"));
		// An absorb bill whose source has several entries must keep costobject 0, and must not
		// take the cost object of the bill read before it.
		assertEquals(0L, absorbs.get(0).getLong("costobject"), "PR-1-1-2 has two entries, not CO-1 of PR-1-1-1");
	}

	@SuppressWarnings("unchecked")
	@Test
	void countsTheDeletesOfAnOldSchemeAndOfTheSchemeTogether() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j14", "call-cc1");
		// The message reads "Import succeeded. Added 2. Deleted 2." The 2 deletions come from the
		// old scheme and the current one counted together.
		assertEquals("引入成功。新增2条。删除2条。", result.get("msg"), "PR-0-2-1 of scheme 802 and PR-0-1-1 whose source is gone");
	}

	@SuppressWarnings("unchecked")
	@Test
	void costCenterOfAnotherOrgCollectsNothing() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j14", "call-bad");
		assertEquals("tip", result.get("type"));
		// The first stored bill is still 1701 after the refused run.
		assertEquals(1701L, Jobs.rows("sca_resourceuse").get(0).getLong("id"), "nothing saved or deleted");
	}
}

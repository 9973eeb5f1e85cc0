/*
 * Tests the in-process allocation standard value list, run through job j21 and by a direct service
 * call. The standard cost in effect at period end replaces the earlier list, and a product without
 * a registered key gets no values. Plan cost gives the amount per planned unit. An unknown source,
 * or a cost account without a cost type, leaves the list unchanged.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

class InproAlloStdValListServiceImplTest {

	/**
	 * Returns stdvalue of the first entry with the given subelement; get() fails the test when the
	 * list has none.
	 */
	private static BigDecimal value(DynamicObject list, long subElement) {
		return list.getDynamicObjectCollection("entryentity").stream().filter(e -> e.getLong("subelement") == subElement)
				.findFirst().get().getBigDecimal("stdvalue");
	}

	@Test
	void standardCostInEffectAtPeriodEndReplacesTheList() {
		String msg = (String) Jobs.run("j21");
		assertTrue(msg.contains("1个成本核算对象生成标准值，1个没有标准值"), msg);
		List<DynamicObject> lists = Jobs.rows("cad_inproallostdvallist");
		assertEquals(1, lists.size(), "the earlier list is gone; settled and other-org cost objects are skipped");
		assertEquals(801L, lists.get(0).getLong("costobject"));
		assertEquals(0, new BigDecimal("30").compareTo(value(lists.get(0), 41L)));
		assertEquals(0, new BigDecimal("12").compareTo(value(lists.get(0), 42L)));
	}

	@Test
	void aProductWithoutARegisteredKeyGetsNoValues() {
		String msg = (String) Jobs.run("j21", "data-nokey", "call");
		assertTrue(msg.contains("1个成本核算对象生成标准值，1个没有标准值"), msg);
		List<DynamicObject> lists = Jobs.rows("cad_inproallostdvallist");
		assertEquals(1, lists.size(), "cost object 805 does not take the cost of another material's record without a key");
		assertEquals(801L, lists.get(0).getLong("costobject"));
	}

	@Test
	void planCostGivesNeededAmountPerPlannedUnit() {
		Jobs.run("j21", "call-plan");
		List<DynamicObject> lists = Jobs.rows("cad_inproallostdvallist");
		assertEquals(2, lists.size());
		DynamicObject first = lists.stream().filter(l -> l.getLong("costobject") == 801L).findFirst().get();
		// 125 needed over 10 planned gives 12.5; compareTo ignores scale.
		assertEquals(0, new BigDecimal("12.5").compareTo(value(first, 42L)), "125 over 10 planned");
		assertEquals(32L, first.getDynamicObjectCollection("entryentity").stream().filter(e -> e.getLong("subelement") == 42L)
				.findFirst().get().getLong("element"));
	}

	@Test
	void unknownSourceOrCostAccountWithoutCostTypeChangesNothing() {
		assertTrue(((String) Jobs.run("j21", "call-bad")).contains("“9”"));
		// Calls the service directly rather than through the job; its message must name the
		// missing cost type.
		String msg = (String) DispatchServiceHelper.invokeBizService("macc", "cad", "InproAlloStdValListService", "inproCal",
				100L, 12L, 303L, "1");
		assertTrue(msg.contains("成本类型"), msg);
		// 990 is the list that was there before, still the first row, so nothing was replaced.
		assertEquals(990L, Jobs.rows("cad_inproallostdvallist").get(0).getLong("id"));
	}
}

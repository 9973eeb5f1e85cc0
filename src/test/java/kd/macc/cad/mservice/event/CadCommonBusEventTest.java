/*
 * Checks the settle-task bus event. Cost objects closed inside the period move to bizstatus B,
 * their accounts are updated or added with cost account 801, and the task ends with status C. An
 * unknown task still answers with event id 9001 and touches no store.
 */
package kd.macc.cad.mservice.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.Store;
import kd.macc.cad.mservice.Jobs;

class CadCommonBusEventTest {
	@Test
	void settleTaskSettlesCostObjectsClosedWithinThePeriod() {
		assertEquals(9001L, Jobs.run("j5"));
		List<Long> settled = Jobs.rows("cad_costobject").stream().filter(r -> "B".equals(r.getString("bizstatus")))
				.map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
		assertEquals(List.of(501L, 502L, 503L), settled, "504 is open, 505 closed after the period end");
		List<DynamicObject> accounts = Jobs.rows("cad_costobjectaccount");
		assertEquals(2, accounts.size(), "501's account is updated, 502's is added");
		assertTrue(accounts.stream().allMatch(r -> "B".equals(r.getString("bizstatus")) && r.getLong("costaccount") == 801L));
		DynamicObject task = Jobs.rows("cad_calcsettletask").get(0);
		assertEquals("C", task.getString("status"));
		// The settle count of 2 matches the two account rows, not the three settled cost objects.
		assertEquals(2, task.getInt("settlecount"));
	}

	@Test
	void unknownTaskIsLoggedAndTheEventStillAnswers() {
		assertEquals(9001L, Jobs.run("j5", "call-bad"));
		assertTrue(Store.get().touched().isEmpty());
	}
}

/*
 * Checks the org-change event that re-roots the cost structure. The returned OrgChangeCheckReport
 * carries the event and change-record ids. Config plans and bos_costcenter rows are re-pointed at
 * root 500, with parent, long number, full name, level and account org rebuilt. Without the
 * view-ten entry the report still comes back, but nothing changes.
 */
package kd.macc.cad.mservice.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgChangeCheckReport;
import kd.bos.store.SqlStore;
import kd.macc.cad.mservice.Jobs;

class CadResertRootsTest {
	/**
	 * Indexes every cost center row by id, so single rows can be checked directly.
	 */
	private static Map<Long, DynamicObject> costCenters() {
		return Jobs.rows("bos_costcenter").stream().collect(Collectors.toMap(c -> c.getLong("id"), Function.identity()));
	}

	@Test
	void repointsConfigurationAndTreeAtTheNewRoot() {
		OrgChangeCheckReport report = (OrgChangeCheckReport) Jobs.run("j6");
		assertEquals(9001L, report.getEventId());
		assertEquals(7001L, report.getChangeRecordId());

		List<Map<String, Object>> plans = SqlStore.rows("t_cad_costconfigplan");
		// Plans come back in stored order: the first two now point at org 500 and the third keeps
		// 100.
		assertEquals(List.of(500L, 500L, 100L), plans.stream().map(p -> p.get("forgid")).collect(Collectors.toList()));

		Map<Long, DynamicObject> cc = costCenters();
		assertEquals(6, cc.size());
		DynamicObject root = cc.get(500L);
		assertEquals("G01", root.getString("longnumber"));
		assertEquals(0L, root.getLong("parent"));
		assertEquals(1, root.getInt("level"));
		assertEquals(4L, root.getLong("orgduty"));
		assertEquals(500L, cc.get(100L).getLong("parent"));
		assertEquals(500L, cc.get(110L).getLong("accountorg"));
		assertEquals(100L, cc.get(101L).getLong("parent"));
		// 102 sits four levels down, so its long number chains root G01 with three ancestor
		// numbers and its level is 4.
		assertEquals("G01-Z01-Z0101-Z010101", cc.get(102L).getString("longnumber"));
		assertEquals("集团-研发中心-实验室", cc.get(111L).getString("fullname"));
		assertEquals(4, cc.get(102L).getInt("level"));
	}

	@Test
	void withoutTheViewTenEntryNothingChangesButTheReportComesBack() {
		OrgChangeCheckReport report = (OrgChangeCheckReport) Jobs.run("j6", "call-bad");
		assertEquals(7002L, report.getChangeRecordId());
		assertTrue(SqlStore.rows("t_cad_costconfigplan").stream().allMatch(p -> !Long.valueOf(500L).equals(p.get("forgid"))));
		Map<Long, DynamicObject> cc = costCenters();
		// With five rows, no root 500 was added, and 101's long number still lacks the G01 prefix.
		assertEquals(5, cc.size());
		assertEquals(0L, cc.get(100L).getLong("parent"));
		assertEquals("Z01-Z0101", cc.get(101L).getString("longnumber"));
	}
}

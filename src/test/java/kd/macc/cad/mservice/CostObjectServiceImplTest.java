/*
 * Exercises the cost object import service end to end: each test loads a job's data and call files
 * through Jobs, then reads the stored rows back to see what the import added, updated, linked or
 * refused. The service answers with a string map whose type, successQty and msg keys carry the
 * outcome. Tests that need a background or progress parameter first run a job so its data is
 * loaded, then set the parameter and invoke the service directly through DispatchServiceHelper.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;

class CostObjectServiceImplTest {
	@SuppressWarnings("unchecked")
	@Test
	void generatesOrderCostObjectsInProductGroupsAndUpdatesChangedOnes() {
		// successQty counts additions and updates together: 2 new cost objects + 1 updated = 3.
		Map<String, String> result = (Map<String, String>) Jobs.run("j11");
		assertEquals("success", result.get("type"));
		assertEquals("3", result.get("successQty"), "2 added, 1 updated");
		Map<Long, DynamicObject> byEntry = new HashMap<>();
		// Keyed by the order entry each cost object came from, so entries 5011, 5012 and 5013
		// below pick out the main product, the joint product and the changed row.
		Jobs.rows("cad_costobject").forEach(c -> byEntry.put(c.getLong("probill"), c));
		assertEquals(3, byEntry.size(), "the third order row already had its cost object");
		DynamicObject main = byEntry.get(5011L);
		DynamicObject joint = byEntry.get(5012L);
		assertEquals("CC01-MO-001-1-M701", main.getString("billno"));
		assertEquals(main.getLong("id"), joint.getLong("mainproobj"));
		// compareTo rather than equals, because BigDecimal.equals also compares scale and would
		// reject a stored 0.40 against 0.4.
		assertEquals(0, new BigDecimal("0.4").compareTo(joint.getBigDecimal("weight")), "weight from the main product's BOM");
		List<DynamicObject> groups = Jobs.rows("cad_productintogroup");
		assertEquals(1, groups.size(), "the lone shaft needs no group");
		assertEquals(groups.get(0).getLong("id"), joint.getLong("productgroup"));
		assertEquals(groups.get(0).getLong("id"), main.getLong("productgroup"));
		DynamicObject changed = byEntry.get(5013L);
		// The existing id 1001 shows the changed cost object was updated in place rather than
		// replaced by a new row.
		assertEquals(1001L, changed.getLong("id"));
		assertEquals(703L, changed.getLong("material"), "the order row's material replaced the old one");
		assertEquals("CC01-MO-001-3-M703", changed.getString("billno"), "CR_CPBM appends the material number, as for a new cost object");
	}

	@Test
	void anExistingJointProductCostObjectIsLinkedToItsMainProduct() {
		// Same job with another data file and the default call file.
		Jobs.run("j11", "data-mainlink", "call");
		assertEquals(1001L, Jobs.row("cad_costobject", 1002L).getLong("mainproobj"), "the main product's cost object of its group");
	}

	@Test
	void aJointProductMovedToAnotherMainProductIsLinkedToItsNewMainProduct() {
		Jobs.run("j11", "data-reparent", "call");
		DynamicObject moved = Jobs.row("cad_costobject", 1002L);
		assertEquals(Jobs.row("cad_costobject", 1004L).getLong("productgroup"), moved.getLong("productgroup"), "the new main product's group");
		assertEquals(1004L, moved.getLong("mainproobj"), "the main product's cost object of its new group");
	}

	@Test
	void eachChangedSettledCostObjectGetsOneChangeRecordWhenTwoOrderConfigsRun() {
		Jobs.run("j11", "data-configs", "call");
		// Sorting removes any dependence on stored row order; a second record for the same cost
		// object would lengthen the list and fail the check.
		List<Long> changed = Jobs.rows("sca_costchangerecord").stream().map(r -> r.getLong("costobject")).sorted().collect(Collectors.toList());
		assertEquals(List.of(1001L, 1003L), changed, "not written again by the config that runs next");
	}

	@SuppressWarnings("unchecked")
	@Test
	void buildsCostObjectsFromOtherSourceBills() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j11", "call-other");
		assertEquals("2", result.get("successQty"), "the process report entry's two sub-entry rows make one cost object");
		Map<Long, DynamicObject> byCenter = new HashMap<>();
		// Keyed by cost center, so 203 picks the cost object built for that center.
		Jobs.rows("cad_costobject").forEach(c -> byCenter.put(c.getLong("costcenter"), c));
		assertEquals("Packing-Gearbox", byCenter.get(203L).getString("name"), "a CU rule naming by the material field takes its name, not its number");
	}

	@SuppressWarnings("unchecked")
	@Test
	void withCollectReportsOffTheProgressUpdateDoesNotAbortTheImport() {
		// Run only to load the job's data; its result is ignored.
		Jobs.run("j11", "call-bad");
		// Saved after the load so the direct call below reads it.
		Jobs.param("disableCollectReport", "true");
		// Registered under the same key passed as the call's last argument, and cleared in finally
		// so later tests don't see it.
		ProgressHelper.setProgressParam("p11", new ProgressParamDto());
		try {
			Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "CostObjectService",
					"importCostObject", new HashMap<>(), List.of(), 100L, List.of(201L), List.of(), "sca", "p11");
			assertEquals("success", result.get("type"), "no report row, so no duration to write");
		} finally {
			ProgressHelper.clearProgressParam("p11");
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	void costCenterOutsideTheOrgAndABusyOrgMakeNothing() {
		// The tip type with a count of 0 means the call ran but built nothing.
		Map<String, String> result = (Map<String, String>) Jobs.run("j11", "call-bad");
		assertEquals("tip", result.get("type"));
		assertEquals("0", result.get("successQty"));
		// The one row already in the job's data.
		assertEquals(1, Jobs.rows("cad_costobject").size());
		// Holding the exclusive lock for key costobject-import and org 100 makes the next import
		// answer with type mutex; it is released in finally so a failed assertion leaves the org
		// unlocked.
		SimpleMutexHelper.checkAndRequireXMutex("costobject-import", "100");
		try {
			assertEquals("mutex", ((Map<String, String>) Jobs.run("j11")).get("type"));
			assertEquals(1, Jobs.rows("cad_costobject").size());
		} finally {
			SimpleMutexHelper.releaseXMutex("costobject-import", "100");
		}
	}
}

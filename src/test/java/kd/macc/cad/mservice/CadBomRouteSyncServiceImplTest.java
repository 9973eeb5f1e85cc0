/*
 * Tests BOM and route syncing run through job j25, whose result map holds the success flag and
 * counts as strings. BOMs of the given orgs are added or updated, and a route is copied with its
 * activity resources. A run without a manufacturing org fails without writing anything.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.store.Store;

class CadBomRouteSyncServiceImplTest {
	@SuppressWarnings("unchecked")
	@Test
	void bomsOfTheGivenOrgsAreAddedOrUpdated() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j25");
		assertEquals("true", result.get("success"));
		assertEquals("1", result.get("addcount"));
		assertEquals("1", result.get("updatecount"));
		List<DynamicObject> boms = Jobs.rows("cad_bom");
		assertEquals(2, boms.size(), "BOM-3 of org 130 is not synced");
		// Relies on Jobs.rows returning the updated BOM first.
		DynamicObject updated = boms.get(0);
		assertEquals("BOM-1", updated.getString("number"));
		assertEquals(401L, updated.getLong("version"));
		// List.of equality checks order as well, so the entries must be exactly 202 then 203, with
		// the old rows gone.
		assertEquals(List.of(202L, 203L), updated.getDynamicObjectCollection("entryentity").stream()
				.map(e -> e.getLong("material")).collect(Collectors.toList()), "the old entry rows are replaced");
	}

	@SuppressWarnings("unchecked")
	@Test
	void routeIsCopiedWithItsActivityResources() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j25", "call-route");
		assertEquals("1", result.get("addcount"));
		// The nested path yields one row per activity resource of org 100's routes.
		List<Long> resources = QueryServiceHelper.query("cad_router", "processentry.actentryentity.actresource as resource",
				new QFilter[]{new QFilter("org", "=", 100L)}).stream().map(r -> r.getLong("resource")).collect(Collectors.toList());
		assertEquals(List.of(701L, 702L, 703L), resources);
	}

	@SuppressWarnings("unchecked")
	@Test
	void noManufacturingOrgSyncsNothing() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j25", "call-bad");
		assertEquals("false", result.get("success"));
		assertTrue(Store.get().touched().isEmpty());
	}
}

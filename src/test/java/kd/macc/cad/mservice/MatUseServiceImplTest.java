/*
 * Exercises the material usage import, which turns issue entries into usage bills of their cost
 * objects and keeps the allocation rows hanging off those bills in step. Each test loads a job's
 * data through Jobs; many then save old bills and allocations of their own, or delete all
 * collection schemes, and invoke importMatUse directly so the run starts from that prepared state.
 * Assertions read back the saved bills by number or id, the surviving allocations by the bill row
 * they point to, and any collection report or cost change record the run wrote.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.store.Values;

class MatUseServiceImplTest {
	/** Bill number -> cost object of the first row, of the saved material usage bills. */
	private static Map<String, Long> costObjects(String entity) {
		return Jobs.rows(entity).stream().collect(Collectors.toMap(b -> b.getString("billno"),
				b -> b.getDynamicObjectCollection("entryentity").get(0).getLong("costobject")));
	}

	@SuppressWarnings("unchecked")
	@Test
	void issueEntriesBecomeUsageBillsOfTheirCostObjectsByTheScheme() {
		// Default data and call files.
		Map<String, String> result = (Map<String, String>) Jobs.run("j13");
		assertEquals("confirm", result.get("type"), "an entry without an audited cost object is reported");
		Map<String, Long> bills = costObjects("sca_matusecollect");
		// The map's contents are the failure text, so a wrong set of bills shows up in the report.
		assertEquals(4, bills.size(), "the bill of a source gone is deleted: " + bills);
		assertEquals(3001L, bills.get("PI-1-1"));
		assertEquals(3002L, bills.get("PI-1-2"));
		assertEquals(3002L, bills.get("PI-2-1"));
		// Allocations of the deleted bill are removed with it.
		assertTrue(Jobs.rows("sca_matalloc").isEmpty(), "the allocation of the deleted bill goes too");
		DynamicObject report = Jobs.rows("cad_colreport").get(0);
		// The result's colReportId ties the returned map to the stored report row.
		assertEquals(result.get("colReportId"), report.getString("id"));
		assertEquals("PI-2", report.getDynamicObjectCollection("diffentry").get(0).getString("billno"));
	}

	@Test
	void aChangedSourceRowUpdatesItsBillInPlaceAndKeepsItsAllocation() {
		// Alternate data and call files for the update case.
		Jobs.run("j13", "data-update", "call-update");
		DynamicObject bill = Jobs.row("sca_matusecollect", 7603L);
		assertEquals("PO-72-1", bill.getString("billno"));
		// The row quantity was updated to 8 on the same bill id 7603.
		assertEquals(0, new BigDecimal(8).compareTo(bill.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty")));
		assertTrue(costObjects("sca_matusecollect").containsKey("PO-71-2"), "a new row is numbered billno-entryseq");
		assertTrue(Jobs.rows("sca_matalloc").stream().anyMatch(a -> a.getLong("id") == 7652L), "AL-72 is kept");
	}

	@SuppressWarnings("unchecked")
	@Test
	void costRecordsOfServiceOrdersAreAllocatedAndCarriedForward() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j13", "call-eca");
		assertEquals("success", result.get("type"), result.get("msg"));
		assertEquals("3", result.get("successQty"));
		Map<Long, DynamicObject> allocs = Jobs.rows("aca_matalloc").stream()
				.collect(Collectors.toMap(b -> b.getLong("matusesrcbillentryid"), b -> b));
		assertEquals(3101L, allocs.get(80011L).getLong("costobject"));
		assertEquals("2", allocs.get(80011L).getString("allocstatus"));
		// assertEquals uses BigDecimal.equals, so the price must be stored with exactly ten
		// decimals.
		assertEquals(new BigDecimal("15.0000000000"), allocs.get(80012L).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("price"));
		assertEquals(82L, allocs.get(80013L).getLong("costdriver"), "the shared material takes the driver of its standard");
		List<DynamicObject> carried = Jobs.rows("eca_costcarrybill");
		// Two carry-forward bills, one per confirmed allocation.
		assertEquals(2, carried.size(), "only the confirmed allocations are pushed");
	}

	@SuppressWarnings("unchecked")
	@Test
	void withoutSchemesEachIssueEntryIsCollectedAndAnOrgWithoutCostCentersGetsATip() {
		// The tip type: nothing is collected for the org in this call.
		Map<String, String> result = (Map<String, String>) Jobs.run("j13", "call-bad");
		assertEquals("tip", result.get("type"));
		assertEquals(1, Jobs.rows("sca_matusecollect").size(), "nothing is collected");
		// A null filter deletes every collection scheme, so the next import runs without one.
		DeleteServiceHelper.delete("cad_collconfig", null);
		// Arguments match the other direct calls: org 100, empty id lists, app sca, target entity
		// sca_matusecollect and progress key p.
		result = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "MatUseService", "importMatUse",
				new HashMap<String, Object>(), Collections.emptyList(), 100L, Collections.emptyList(), Collections.emptyList(), "sca",
				"sca_matusecollect", "p");
		assertEquals("引入成功。新增4条。", result.get("msg"));
		Map<String, Long> bills = costObjects("sca_matusecollect");
		assertEquals(3001L, bills.get("PI-1-3"));
		// The bill already in the data plus the 4 new ones makes 5.
		assertEquals(5, bills.size(), "the entry without an audited cost object is left out, the old bill stays");
	}

	@Test
	void reimportingAnOldBillDeletesOnlyTheAllocationsOfItsChangedRows() {
		Jobs.run("j13", "call-bad");
		DeleteServiceHelper.delete("cad_collconfig", null);
		// a three-row bill numbered after the first entry of PI-1, collected before the source was audited again;
		// the run makes it the bill of that entry alone and collects the other entries into bills of their own
		DynamicObject old = BusinessDataServiceHelper.newDynamicObject("sca_matusecollect");
		// Fixed ids let the assertions find this bill and its rows afterwards.
		old.set("id", 7002L);
		old.set("billno", "PI-1-1");
		old.set("org", 100L);
		old.set("costcenter", 201L);
		old.set("appnum", "sca");
		old.set("sourcebillid", 6001L);
		old.set("bizdate", Values.toDate("2026-01-10"));
		old.set("nsrcauditdate", Values.toDate("2026-01-09"));
		DynamicObjectCollection rows = old.getDynamicObjectCollection("entryentity");
		for (long seq = 1; seq <= 3; seq++) {
			DynamicObject row = rows.addNew();
			// Rows get ids 70021 to 70023 with sequences 1 to 3.
			row.set("id", 70020L + seq);
			row.set("seq", seq);
		}
		DynamicObject[] allocs = new DynamicObject[2];
		for (int i = 0; i < 2; i++) {
			allocs[i] = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
			allocs[i].set("appnum", "sca");
			// Allocations sit on the first and third rows only, so both rows the run replaces or
			// drops carry one.
			allocs[i].set("matcollect", i == 0 ? 70021L : 70023L);
		}
		SaveServiceHelper.save(new DynamicObject[]{old});
		SaveServiceHelper.save(allocs);
		DispatchServiceHelper.invokeBizService("macc", "cad", "MatUseService", "importMatUse", new HashMap<String, Object>(),
				Collections.emptyList(), 100L, Collections.emptyList(), Collections.emptyList(), "sca", "sca_matusecollect", "p");
		Set<Long> left = Jobs.rows("sca_matalloc").stream().map(a -> a.getLong("matcollect")).collect(Collectors.toSet());
		// 70011 comes from the job's data; both allocations saved in this test are gone.
		assertEquals(Set.of(70011L), left, "the replaced first row and the dropped third row lose their allocations");
		// Bill 7002 keeps a single row, for the first entry of PI-1.
		assertEquals(1, Jobs.row("sca_matusecollect", 7002L).getDynamicObjectCollection("entryentity").size());
		assertTrue(costObjects("sca_matusecollect").keySet().containsAll(Set.of("PI-1-2", "PI-1-3")));
	}

	@Test
	void reimportingASourceUpdatesTheBillOfEachEntryAndDeletesTheirAllocations() {
		Jobs.run("j13", "call-bad");
		DeleteServiceHelper.delete("cad_collconfig", null);
		// PI-1 collected entry by entry before it was audited again, PI-2 (entry 1) since its last audit
		List<DynamicObject> olds = new ArrayList<>();
		List<DynamicObject> allocs = new ArrayList<>();
		for (long seq = 1; seq <= 4; seq++) {
			DynamicObject old = BusinessDataServiceHelper.newDynamicObject("sca_matusecollect");
			// Bill ids 7011 to 7014; the fourth becomes PI-2-1 of source 6002 with row sequence 1.
			old.set("id", 7010L + seq);
			old.set("billno", seq < 4 ? "PI-1-" + seq : "PI-2-1");
			old.set("org", 100L);
			old.set("costcenter", 201L);
			old.set("appnum", "sca");
			old.set("sourcebillid", seq < 4 ? 6001L : 6002L);
			// PI-2-1 gets a later source audit date than the three PI-1 bills.
			old.set("nsrcauditdate", Values.toDate(seq < 4 ? "2026-01-09" : "2026-01-21"));
			DynamicObject row = old.getDynamicObjectCollection("entryentity").addNew();
			row.set("id", 70100L + seq);
			row.set("seq", seq < 4 ? seq : 1L);
			olds.add(old);
			DynamicObject alloc = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
			alloc.set("appnum", "sca");
			// Each allocation points at its bill's single row, 70101 to 70104.
			alloc.set("matcollect", 70100L + seq);
			allocs.add(alloc);
		}
		SaveServiceHelper.save(olds.toArray(new DynamicObject[0]));
		SaveServiceHelper.save(allocs.toArray(new DynamicObject[0]));
		DispatchServiceHelper.invokeBizService("macc", "cad", "MatUseService", "importMatUse", new HashMap<String, Object>(),
				Collections.emptyList(), 100L, Collections.emptyList(), Collections.emptyList(), "sca", "sca_matusecollect", "p");
		for (long seq = 1; seq <= 3; seq++) {
			DynamicObjectCollection rows = Jobs.row("sca_matusecollect", 7010L + seq).getDynamicObjectCollection("entryentity");
			assertEquals(1, rows.size(), "PI-1-" + seq);
			// Row seq n of PI-1 now points at source entry 60010 + n.
			assertEquals(60010L + seq, rows.get(0).getLong("sourcebillentryid"), "PI-1-" + seq);
		}
		Set<Long> left = Jobs.rows("sca_matalloc").stream().map(a -> a.getLong("matcollect")).collect(Collectors.toSet());
		// 70011 comes from the job's data; of the four saved here only PI-2-1's 70104 survives.
		assertEquals(Set.of(70011L, 70104L), left, "the replaced rows of PI-1 lose their allocations, unchanged PI-2-1 keeps its");
	}

	@Test
	void aBillWhoseSourceIsNoLongerAuditedGoesWithItsAllocation() {
		Jobs.run("j13", "call-bad");
		DeleteServiceHelper.delete("cad_collconfig", null);
		DynamicObject old = Jobs.row("sca_matusecollect", 7001L);
		// A changed business date on bill 7001, saved before the direct import.
		old.set("bizdate", Values.toDate("2026-01-05"));
		SaveServiceHelper.save(new DynamicObject[]{old});
		DispatchServiceHelper.invokeBizService("macc", "cad", "MatUseService", "importMatUse", new HashMap<String, Object>(),
				Collections.emptyList(), 100L, Collections.emptyList(), Collections.emptyList(), "sca", "sca_matusecollect", "p");
		assertTrue(Jobs.rows("sca_matusecollect").stream().noneMatch(b -> b.getLong("id") == 7001L), "PI-0 is gone");
		assertTrue(Jobs.rows("sca_matalloc").isEmpty(), "MA-0 of its row goes too");
	}

	@SuppressWarnings("unchecked")
	@Test
	void aSchemeThatMapsOnlyHeaderFieldsCollectsItsSourceBills() {
		Jobs.run("j13", "call-bad");
		DynamicObject config = BusinessDataServiceHelper.loadSingle(501L, "cad_collconfig");
		// Mappings whose source field contains a dot are removed, leaving header-field mappings
		// only.
		config.getDynamicObjectCollection("mappingentry").removeIf(m -> m.getString("srcfield").contains("."));
		// With the rules cleared too, the scheme keeps header mappings alone.
		config.getDynamicObjectCollection("ruleentry").clear();
		SaveServiceHelper.save(new DynamicObject[]{config});
		Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "MatUseService", "importMatUse",
				new HashMap<String, Object>(), Collections.emptyList(), 100L, Collections.emptyList(), Collections.emptyList(), "sca",
				"sca_matusecollect", "p");
		// The service message is the failure text.
		assertEquals("success", result.get("type"), result.get("msg"));
	}

	@SuppressWarnings("unchecked")
	@Test
	void anEntryLeftOutForWantOfACostObjectIsNotCounted() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j13", "data-update", "call-update");
		// successQty counts the addition and the update, 1 + 1 = 2; the left-out entry adds
		// nothing.
		assertEquals("2", result.get("successQty"), "PO-71-2 added, PO-72-1 updated, PO-72-2 left out");
	}

	@Test
	void aLaterEntrysNewBillIsRecordedAsAnAdditionNotAgainstAnotherEntrysBill() {
		Jobs.run("j13", "data-addentry", "call");
		List<DynamicObject> recs = Jobs.rows("sca_costchangerecord");
		assertEquals(1, recs.size(), "one record, of PI-1-3, whose cost object alone has a cost account");
		// The limit -1 keeps trailing empty strings, so an empty second side still gives sides[1]
		// as "".
		String[] sides = recs.get(0).getString("changecontext").split("\\|\\|", -1);
		assertTrue(sides[0].startsWith("PI-1-3@"), sides[0]);
		assertEquals("", sides[1], "PI-1-1, the first old bill of source PI-1, is another entry's");
	}
}

/*
 * Checks the material-allocation import that the j15 job drives, by way of the saved aca_matalloc
 * bills, the success count and result type, and the difference entries of the "matalloc"
 * collection report. Each test loads a data file and makes a call through Jobs, then reads the
 * stored rows back. The later tests edit config 71, rule 62 or requisition 6001 in the store. They
 * then call importMatAlloc again through DispatchServiceHelper with the same org, account, app,
 * entity and scheme arguments.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.store.Values;

class MatAllocConfigServiceImplTest {
	/**
	 * Takes the first cad_colreport row whose colobj is "matalloc", and throws
	 * NoSuchElementException when there is none, so a run that stored no report fails the test
	 * instead of yielding null.
	 */
	private static DynamicObject matAllocReport() {
		return Jobs.rows("cad_colreport").stream().filter(r -> "matalloc".equals(r.getString("colobj"))).findFirst().orElseThrow();
	}

	@Test
	void requisitionEntriesBecomeDirectOrSharedAllocationsAndMissingCostRecordsAreReported() {
		// The job's result is a map whose counts are strings, so successQty is compared with "2"
		// and not with the number 2.
		Map<?, ?> result = (Map<?, ?>) Jobs.run("j15");
		assertEquals("2", result.get("successQty"));
		assertEquals("confirm", result.get("type"), "one entry has no cost record");
		List<DynamicObject> bills = Jobs.rows("aca_matalloc");
		assertEquals(2, bills.size());
		// The list order of the stored rows is relied on here: the first bill is the direct one
		// and the second is the shared one.
		DynamicObject direct = bills.get(0);
		assertEquals("CA01-MR-1", direct.getString("billno"));
		assertEquals(1201L, direct.getLong("period"));
		assertEquals(3001L, direct.getLong("costobject"), "found by its order entry");
		DynamicObject row = direct.getDynamicObjectCollection("entryentity").get(0);
		assertEquals(41L, row.getLong("subelemententry"), "the sub-element mapping of the material");
		assertEquals(31L, row.getLong("elemententry"));
		// compareTo ignores scale, so a stored 55.50 passes as well as 55.5, where equals would
		// fail.
		assertEquals(0, new BigDecimal("55.5").compareTo(row.getBigDecimal("amount")));
		DynamicObject shared = bills.get(1);
		// The shared bill carries a cost driver in place of entry rows, so its entry collection
		// must be empty.
		assertEquals("2", shared.getString("usetype"));
		assertEquals(82L, shared.getLong("costdriver"), "the allocation standard of the cost center's material");
		assertTrue(shared.getDynamicObjectCollection("entryentity").isEmpty());
		// The one difference entry is the requisition entry that made the result type "confirm".
		assertEquals(1, matAllocReport().getDynamicObjectCollection("diffentry").size());
	}

	@Test
	void withMultiFactoryADemandOrgWithTheProductionViewCountsAsItsOwnProductionOrg() {
		assertEquals("2", ((Map<?, ?>) Jobs.run("j15", "data-multifactory", "call")).get("successQty"));
		List<DynamicObject> bills = Jobs.rows("aca_matalloc");
		assertEquals(2, bills.size());
		assertEquals(101L, bills.get(0).getLong("manuorg"));
	}

	@Test
	void aCostAccountNotStartedSavesNothing() {
		// The call-bad call is expected to stop before any bill is written, yet it still leaves a
		// report with status "2".
		assertEquals("0", ((Map<?, ?>) Jobs.run("j15", "call-bad")).get("successQty"));
		assertTrue(Jobs.rows("aca_matalloc").isEmpty());
		assertEquals("2", matAllocReport().getString("status"), "failed");
	}

	@Test
	void aFullReimportAfterAConfigChangeKeepsTheBillsOfUnchangedEntries() {
		// The first run makes the bills, and each reimport that follows must return the very same
		// id set, so no bill is deleted and recreated. The work-order change runs first and the
		// variety change second, each at a later clock.
		Jobs.run("j15");
		Set<Long> ids = billIds();
		assertEquals(ids, reimportAfterConfigChange("2026-02-01", "RO"), "work order method");
		assertEquals(ids, reimportAfterConfigChange("2026-02-02", "PZ"), "variety method");
	}

	@Test
	void aSchemeWhoseCostCenterIsSetByHandReadsSourceRowsWhateverTheirCostCenter() {
		// call-bad saves no bill but leaves a failed report, so this test starts from the job's
		// data with one report already stored.
		Jobs.run("j15", "call-bad");
		DynamicObject config = BusinessDataServiceHelper.loadSingle(71L, "cad_collconfig");
		config.getDynamicObjectCollection("mappingentry").stream().filter(m -> "costcenter".equals(m.getString("targetfield")))
				.forEach(m -> m.set("selectvalue", "2"));
		DynamicObject requisition = BusinessDataServiceHelper.loadSingle(6001L, "im_materialreqoutbill");
		requisition.set("costcenter", 0L);
		SaveServiceHelper.save(new DynamicObject[]{config, requisition});
		DispatchServiceHelper.invokeBizService("macc", "cad", "MatAllocConfigService", "importMatAlloc", 100L, 401L, "aca", "aca_matalloc", "p1");
		// reduce keeps the last matching report, which is the one written by the direct
		// importMatAlloc call and not the one from the earlier failed run.
		DynamicObject report = Jobs.rows("cad_colreport").stream().filter(r -> "matalloc".equals(r.getString("colobj")))
				.reduce((first, last) -> last).orElseThrow();
		assertEquals(3, report.getDynamicObjectCollection("diffentry").size(), "each entry of MR-1 is read and reported");
	}

	/**
	 * Moves the service clock, writes the same method into rule 62's biztype and config 71's
	 * calmethod, and stamps the config's modifytime with the new clock. It saves both in one call
	 * and then reimports with the arguments the job uses.
	 */
	private static Set<Long> reimportAfterConfigChange(String now, String calmethod) {
		TimeServiceHelper.setNow(Values.toDate(now));
		DynamicObject rule = BusinessDataServiceHelper.loadSingle(62L, "cad_costobjectrule");
		rule.set("biztype", calmethod);
		DynamicObject config = BusinessDataServiceHelper.loadSingle(71L, "cad_collconfig");
		config.set("calmethod", calmethod);
		config.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(new DynamicObject[]{rule, config});
		DispatchServiceHelper.invokeBizService("macc", "cad", "MatAllocConfigService", "importMatAlloc", 100L, 401L, "aca", "aca_matalloc", "p1");
		return billIds();
	}

	/**
	 * A set of ids, so the comparison ignores row order and duplicates.
	 */
	private static Set<Long> billIds() {
		return Jobs.rows("aca_matalloc").stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
	}
}

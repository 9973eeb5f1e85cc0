/*
 * Exercises the completion (factned output) import: each test loads a job's data and call files
 * through Jobs and then checks the saved cad_factnedoutputbill rows, their plan and cost entries,
 * and any collection report, plan or change record the run touched. The service returns a string
 * map with type, msg and successQty. Deletions are counted in successQty too, so a run that adds 3
 * bills and deletes 1 reports 4. Messages are compared verbatim, so their wording is part of what
 * these tests hold fixed.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;

class FactnedOutPutServiceImplTest {
	@SuppressWarnings("unchecked")
	@Test
	void collectsEachAuditedEntryWithItsStandardCostAndDropsBillsOfAnOldScheme() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j12");
		assertEquals("success", result.get("type"));
		assertEquals("4", result.get("successQty"), "3 bills added, the old scheme's bill deleted");
		List<DynamicObject> bills = Jobs.rows("cad_factnedoutputbill");
		assertEquals(3, bills.size(), "OLD-1 deleted, WG-4 not audited, WG-3 of another cost center");
		DynamicObject first = bills.get(0);
		// The bill number is the source number and entry sequence followed by five hex digits; the
		// number itself is the failure text.
		assertTrue(first.getString("billno").matches("WG-1-1-[0-9A-F]{5}"), first.getString("billno"));
		assertEquals(601L, first.getDynamicObjectCollection("entryentity").get(0).getLong("costobject"), "by the order entry");
		DynamicObjectCollection cost = first.getDynamicObjectCollection("entrycost");
		// The cost entry is built per element per enabled cost account: 2 accounts × 2 elements =
		// 4 rows.
		assertEquals(4, cost.size(), "2 elements in each of the 2 enabled cost accounts");
		assertEquals(0, new BigDecimal("25.00").compareTo(cost.get(0).getBigDecimal("amount")), "2.5 x 10");
		// Index 2 relies on the stored order of the three bills; WG-2 is expected last.
		DynamicObjectCollection fallback = bills.get(2).getDynamicObjectCollection("entrycost");
		assertEquals(1, fallback.size(), "WG-2 has a cost record in one account only: costed from its records");
		assertEquals(0, new BigDecimal("32.00").compareTo(fallback.get(0).getBigDecimal("amount")));
		// A non-zero calckeycol shows the import also wrote back to the cost object.
		assertTrue(Jobs.rows("cad_costobject").get(0).getLong("calckeycol") != 0L, "the cost object got its calculation key");
	}

	@SuppressWarnings("unchecked")
	@Test
	void billsSavedWithoutTheValidatingSaveCountToo() {
		// Run only to load the job's data.
		Jobs.run("j12", "call-bad");
		// Saved after the load so the direct call reads it; the call lists both cost centers 201
		// and 202.
		Jobs.param("factImportSaveValid", "0");
		Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "FactnedOutputService",
				"importCompletion", new HashMap<>(), List.of(), 100L, List.of(201L, 202L), List.of(), "sca", "p12");
		assertEquals("4", result.get("successQty"), "3 bills added in a plain save, the old scheme's bill deleted");
	}

	@SuppressWarnings("unchecked")
	@Test
	void givenOrderEntriesCollectOnlyTheRowsOfThoseEntries() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j12", "call-entry");
		assertEquals("引入成功。新增1条。", result.get("msg"));
		// A List comparison, so both the sourcebillentry values and their stored order must match.
		assertEquals(List.of(9991L, 10021L), Jobs.rows("cad_factnedoutputbill").stream().map(b -> b.getLong("sourcebillentry"))
				.collect(Collectors.toList()), "WG-2 of entry 9002, not WG-1 of entry 9001; OLD-1 is of no given entry");
	}

	@SuppressWarnings("unchecked")
	@Test
	void withoutSchemeCollectsOrderAndBatchCompletionsAndDropsBillsOfVanishedSources() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j12", "data-nocfg", "call");
		assertEquals("引入成功。新增2条。删除1条。", result.get("msg"), "WG-2 has no cost record; OLD-1's source is gone");
		// The two saves' counts are summed with the deletion: 2 added + 1 deleted = 3.
		assertEquals("3", result.get("successQty"), "the order bill and the batch bill are saved in two calls: their counts add up");
		List<DynamicObject> bills = Jobs.rows("cad_factnedoutputbill");
		assertEquals(2, bills.size());
		DynamicObject order = bills.get(0);
		assertEquals("WGRK-SCA-WG-1-1", order.getString("billno"));
		DynamicObjectCollection plans = order.getDynamicObjectCollection("entryentity");
		// The plan rows must add up to the 10 completed: 4 + 6.
		assertEquals(0, new BigDecimal(4).compareTo(plans.get(0).getBigDecimal("qty")), "plans of 6 and 6 for 10 done: the first trimmed");
		assertEquals(0, new BigDecimal(6).compareTo(plans.get(1).getBigDecimal("qty")));
		assertEquals(0, new BigDecimal("25.00").compareTo(order.getDynamicObjectCollection("entrycost").get(0).getBigDecimal("amount")));
		DynamicObject batch = bills.get(1);
		assertEquals("SCRK-SCA-SC-1-1", batch.getString("billno"));
		assertEquals(202L, batch.getLong("costcenter"), "the batch cost object's cost center");
		assertEquals(0, new BigDecimal(5).compareTo(batch.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty")));
		assertEquals(0, new BigDecimal("20.00").compareTo(batch.getDynamicObjectCollection("entrycost").get(0).getBigDecimal("amount")));
		DynamicObject plan = Jobs.rows("cad_plannedoutputbill").get(0);
		// Deleting OLD-1 takes its 3 off the plan's completed 3, leaving 0.
		assertEquals(0, BigDecimal.ZERO.compareTo(plan.getBigDecimal("totalinqty")), "OLD-1's 3 taken off the plan's completed 3");
		assertEquals(0, new BigDecimal(6).compareTo(plan.getBigDecimal("wipqty")));
		// The whole change context string is compared, so its parts joined by @ must stay in this
		// layout.
		assertEquals("SCRK-SCA-SC-1-1@702@5", Jobs.rows("sca_costchangerecord").get(0).getString("changecontext"), "cost object 602 is settled");
	}

	@SuppressWarnings("unchecked")
	@Test
	void eachEntryOfABatchBillIsCollectedWithItsOwnCostRecord() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j12", "data-nocfg", "call-fp");
		assertEquals("引入成功。新增2条。", result.get("msg"), "SC-2 has two entries and no entry id on its header");
		// Filtered to source bill 1007 so bills of other sources in the same run don't count.
		List<DynamicObject> bills = Jobs.rows("cad_factnedoutputbill").stream().filter(b -> b.getLong("sourcebill") == 1007L)
				.collect(Collectors.toList());
		assertEquals(List.of(10071L, 10072L), bills.stream().map(b -> b.getLong("sourcebillentry")).collect(Collectors.toList()));
		// Each entry is costed from its own record: the same unit cost of 4 times quantities 3 and
		// 4.
		assertEquals(0, new BigDecimal("12.00").compareTo(bills.get(0).getDynamicObjectCollection("entrycost").get(0).getBigDecimal("amount")), "4 x 3");
		assertEquals(0, new BigDecimal("16.00").compareTo(bills.get(1).getDynamicObjectCollection("entrycost").get(0).getBigDecimal("amount")), "4 x 4");
	}

	@SuppressWarnings("unchecked")
	@Test
	void anOutsourcedBillOfTwoRequestingOrgsIsCollectedOncePerEntry() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j12", "data-nocfg", "call-aca");
		assertEquals("success", result.get("type"));
		// Entries of source bill 1006 only; each entry yields one bill even though the bill is
		// read for two requesting orgs.
		assertEquals(List.of(10061L, 10062L), Jobs.rows("cad_factnedoutputbill").stream().filter(b -> b.getLong("sourcebill") == 1006L)
				.map(b -> b.getLong("sourcebillentry")).collect(Collectors.toList()), "WW-1 is read once for org 110 and once for org 112");
	}

	@SuppressWarnings("unchecked")
	@Test
	void withCollectReportsOffTheProgressUpdateDoesNotAbortTheImport() {
		// Set before the run because Jobs.run both loads the data and makes the call; cleared in
		// finally.
		ProgressHelper.setProgressParam("p12", new ProgressParamDto());
		try {
			Map<String, String> result = (Map<String, String>) Jobs.run("j12", "data-wip", "call-wip");
			assertEquals("引入成功。删除1条。", result.get("msg"), "no report row, so no duration to write");
		} finally {
			ProgressHelper.clearProgressParam("p12");
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	void forOrderEntriesTheBillOfAnUnauditedSourceIsDeleted() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j12", "data-wip", "call-wip");
		assertEquals("引入成功。删除1条。", result.get("msg"));
		// The one deleted bill was the only bill left, so none remain.
		assertTrue(Jobs.rows("cad_factnedoutputbill").isEmpty(), "WG-3 of order entry 9001 is not audited");
	}

	@SuppressWarnings("unchecked")
	@Test
	void entryWithoutCostRecordIsReportedAndABusyOrgIsRefused() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j12", "call-bad");
		// A confirm type with a count of 0 means nothing was imported and a collection report was
		// written instead.
		assertEquals("confirm", result.get("type"));
		assertEquals("0", result.get("successQty"));
		DynamicObject report = Jobs.rows("cad_colreport").get(0);
		assertEquals("源单“WG-3”行号“1”没有生成核算成本记录。", report.getDynamicObjectCollection("diffentry").get(0).getString("reason"));
		// Holding the exclusive lock for key fact-import and org 100 makes the next run answer
		// with type mutex; the finally releases it for the other tests.
		SimpleMutexHelper.checkAndRequireXMutex("fact-import", "100");
		try {
			assertEquals("mutex", ((Map<String, String>) Jobs.run("j12")).get("type"));
			// Only the row from the job's data remains.
			assertEquals(1, Jobs.rows("cad_factnedoutputbill").size(), "nothing imported");
		} finally {
			SimpleMutexHelper.releaseXMutex("fact-import", "100");
		}
	}
}

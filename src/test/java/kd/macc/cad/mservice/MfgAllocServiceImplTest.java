/*
 * Checks the manufacturing fee allocations for period 302. The j18 job imports, allocates and
 * confirms the non-production bills. The later steps call doImportMfgAlloc for the auxiliary,
 * basic and cost-object entities in that order. Each step's bills are read back from the store and
 * summed by allocamount. A last test shows that reimporting over confirmed bills is refused.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

class MfgAllocServiceImplTest {
	/**
	 * JSON handed as-is to doImportMfgAlloc: org 100, cost account 501, period 302, plan scheme 0
	 * and app "sca".
	 */
	private static final String PARAM = "{\"org\": 100, \"costaccount\": 501, \"period\": 302, \"planscheme\": 0, \"appnum\": \"sca\"}";

	@SuppressWarnings("unchecked")
	private static Map<String, String> importAlloc(String entity) {
		return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "MfgAllocService", "doImportMfgAlloc", PARAM, entity);
	}

	/**
	 * Keeps only the bills of period 302, the period in PARAM.
	 */
	private static List<DynamicObject> bills(String entity) {
		return Jobs.rows(entity).stream().filter(b -> b.getLong("period") == 302L).collect(Collectors.toList());
	}

	/**
	 * Adds up allocamount over every allocentryentity row of the bills whose field equals target.
	 * A target of 0 takes every row, and no rows give BigDecimal.ZERO with scale 0.
	 */
	private static BigDecimal allocated(List<DynamicObject> bills, String field, long target) {
		return bills.stream().flatMap(b -> b.getDynamicObjectCollection("allocentryentity").stream())
				.filter(r -> target == 0L || r.getLong(field) == target).map(r -> r.getBigDecimal("allocamount"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	@SuppressWarnings("unchecked")
	@Test
	void nonProductionFeesAreImportedAllocatedByTheirDriversAndConfirmed() {
		Map<String, String> result = (Map<String, String>) Jobs.run("j18");
		assertEquals("success", result.get("type"), result.get("msg"));
		List<DynamicObject> bills = bills("cad_nonprodalloc");
		assertEquals(2, bills.size(), "one bill a non-production cost center");
		// allocstatus "2" on each bill is what the test name calls confirmed.
		bills.forEach(b -> assertEquals("2", b.getString("allocstatus")));
		// 1500 x 2/4 = 750 and 120 / 2 = 60, so 750 + 60 = 810.00. assertEquals also checks the
		// scale of 2.
		assertEquals(new BigDecimal("810.00"), allocated(bills, "benefcostcenter", 205L), "1500 * 2/4 + 120 / 2");
		assertEquals(new BigDecimal("1620.00"), allocated(bills, "benefcostcenter", 0L));
	}

	@Test
	void everyFeeEndsOnACostObjectDownTheLine() {
		Jobs.run("j18");
		assertEquals("success", importAlloc("cad_auxprodalloc").get("type"));
		List<DynamicObject> aux = bills("cad_auxprodalloc");
		// Two auxiliary bills are expected after this import, and each must end with allocstatus
		// "2".
		assertEquals(2, aux.size(), "the power center gets a bill from what the repair center gives it on confirm");
		aux.forEach(b -> assertEquals("2", b.getString("allocstatus"), "the second pass allocates and confirms it"));
		assertEquals("success", importAlloc("cad_basicalloc").get("type"));
		assertEquals(new BigDecimal("400.00"), allocated(bills("cad_basicalloc"), "benefcostcenter", 0L), "only the serving workshop office");
		assertEquals("success", importAlloc("cad_mfgfeeallocco").get("type"));
		List<DynamicObject> inner = bills("cad_mfgfeeallocco");
		// The cost-object step must place 3320.00 in all, summed across every cost object.
		assertEquals(new BigDecimal("3320.00"), allocated(inner, "costobject", 0L), "all fees of the period");
		// Rows with no stdqty are the ones not shared out by quantity, and they must add up to
		// 200.00.
		assertEquals(new BigDecimal("200.00"), inner.stream().flatMap(b -> b.getDynamicObjectCollection("allocentryentity").stream())
				.filter(r -> r.get("stdqty") == null).map(r -> r.getBigDecimal("allocamount")).reduce(BigDecimal.ZERO, BigDecimal::add),
				"the fee collected for a cost object goes to it whole");
	}

	@Test
	void reimportOfConfirmedBillsIsRefused() {
		Map<?, ?> result = (Map<?, ?>) Jobs.run("j18", "call-bad");
		assertEquals("error", result.get("type"));
		// The message reads that the import failed because every current allocation bill must be
		// unconfirmed before the data can be imported again.
		assertEquals("导入数据失败，当前分配单需要全部反确认，才能重新导入数据。", result.get("msg"));
		assertEquals(1, Jobs.rows("cad_nonprodalloc").size(), "the confirmed bill stays");
	}
}

/*
 * Exercises SubElementAndMatService, directly through DispatchServiceHelper.invokeBizService and
 * through the j24 job, checking which element and sub-element pair each material id resolves to.
 * The first test asserts the order of lookup: a material rule first, then a rule for the
 * material's group, then the default pair. It also asserts that a result computed for org 200
 * after its rules are deleted stays cached until the call-clear run. The other tests cover a query
 * date earlier than every rule and the getAcaSubElementByOrg forms, whose result keys join the ids
 * and a date's epoch milliseconds with @.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.store.Store;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.utils.DateUtils;

class SubElementAndMatServiceImplTest {
	/**
	 * The element id that the assertions expect for material-rule results and for default results.
	 */
	private static final Long MAT = ElementConstant.MATERIAL_ID;
	/**
	 * The sub-element id that the assertions expect when no rule applies to a material.
	 */
	private static final Long DEF_SUB = 773175233367685120L;

	/**
	 * Calls a SubElementAndMatService method by name with the given arguments and returns its raw
	 * result, which the tests cast or ignore.
	 */
	private static Object call(String method, Object... args) {
		return DispatchServiceHelper.invokeBizService("macc", "cad", "SubElementAndMatService", method, args);
	}

	@SuppressWarnings("unchecked")
	@Test
	void materialRuleThenNearestGroupThenDefaultAndTheOrgCacheHoldsTillCleared() {
		Jobs.run("j24", "call-clear");
		Map<Long, Long[]> map = (Map<Long, Long[]>) Jobs.run("j24");
		// 1101 resolves through its own material rule. 1102 resolves through the rule for group
		// 01.02, so both ids come from that rule. 1103's group 0103 falls outside rule 01, so it
		// gets MAT with DEF_SUB.
		assertArrayEquals(new Long[]{MAT, 1411L}, map.get(1101L));
		assertArrayEquals(new Long[]{1402L, 1412L}, map.get(1102L), "group 01.02 under rule 01");
		assertArrayEquals(new Long[]{MAT, DEF_SUB}, map.get(1103L), "group 0103 is not under 01");

		// The rules are deleted, then the cache is cleared and org 200 is queried. That fills the
		// org cache with an empty rule set, so the next j24 run sees the default pair for 1101.
		Store.get().delete("aca_subelementandmat", Set.of(1501L, 1502L, 1503L));
		call("clearSubElementConfigCache", 200L);
		call("getSubElementByOrg", 200L, Set.of(1101L), new Date());
		map = (Map<Long, Long[]>) Jobs.run("j24");
		assertArrayEquals(new Long[]{MAT, DEF_SUB}, map.get(1101L), "cached: the org had no rules");
		// 1101 resolves to its rule again only after the call-clear run.
		Jobs.run("j24", "call-clear");
		map = (Map<Long, Long[]>) Jobs.run("j24");
		assertArrayEquals(new Long[]{MAT, 1411L}, map.get(1101L), "cleared: the rules are read again");
	}

	@SuppressWarnings("unchecked")
	@Test
	void aDateBeforeEveryRuleDoesNotHideTheRulesFromLaterCalls() {
		Jobs.run("j24", "call-clear");
		// This query uses a date before the org's rules. The following j24 run must still find
		// 1101's rule, so an empty lookup for one date must not count as the org having no rules.
		call("getSubElementByOrg", 200L, Set.of(1101L), DateUtils.parseShortDate("2024-06-01"));
		Map<Long, Long[]> map = (Map<Long, Long[]>) Jobs.run("j24");
		assertArrayEquals(new Long[]{MAT, 1411L}, map.get(1101L), "the org has rules, only none on 2024-06-01");
	}

	@SuppressWarnings("unchecked")
	@Test
	void acaFormsResolveEachDateAndFailWhereNothingResolves() {
		// Keys read material@0@0@0@epochMillis, so one material queried on two dates gives two
		// entries. Here that is 1101 twice plus 1102 and 1103, which makes 4.
		Map<String, Pair<Long, Long>> pairs = (Map<String, Pair<Long, Long>>) Jobs.run("j24", "call-aca");
		assertEquals(4, pairs.size());
		long jan15 = DateUtils.parseShortDate("2026-01-15").getTime();
		// 1101 gives 1411 on Jan 15 and 1412 on Jan 25, so each date picks the rule valid on that
		// date.
		assertEquals(1411L, pairs.get("1101@0@0@0@" + jan15).getValue1());
		assertEquals(1412L, pairs.get("1101@0@0@0@" + DateUtils.parseShortDate("2026-01-25").getTime()).getValue1(),
				"the rule from Jan 21 on");
		assertEquals(new Pair<>(1402L, 1412L), pairs.get("1102@0@0@0@" + jan15), "group rule");
		assertEquals(DEF_SUB, pairs.get("1103@0@0@0@" + jan15).getValue1());

		// The keyed form returns element and sub-element joined by @ under the key 200@1102@5@0@0.
		Map<String, String> keyed = (Map<String, String>) Jobs.run("j24", "call-aca-key");
		assertEquals("1402@1412", keyed.get("200@1102@5@0@0"));
		// A call without an org gives an empty map, not an exception.
		assertTrue(((Map<?, ?>) Jobs.run("j24", "call-bad")).isEmpty(), "no org");

		// Once cad_elementdetail row 1421 is deleted, material 1103 has nothing to resolve to, and
		// the call must throw KDBizException.
		Store.get().delete("cad_elementdetail", Set.of(1421L));
		Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>> noRule = Set.of(new Tuple<>(new FourTuple<>(1103L, 0L, 0L, 0L), new Date()));
		assertThrows(KDBizException.class, () -> call("getAcaSubElementByOrg", 200L, noRule, "0"));
	}
}

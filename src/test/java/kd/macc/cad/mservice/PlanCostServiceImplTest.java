/*
 * Checks the plan cost calculation driven by sca_plancostcalclog rows. Each selected log's entry
 * gets a result in sca_plancostcalcresult, with the rollup scaled to the planned quantity. The
 * log's status and try count are updated, and an error is recorded for a failing entry. autoCalc
 * then picks which logs to retry by sync date, try count, status and org.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

class PlanCostServiceImplTest {

	/**
	 * Indexes the log rows by id. toMap throws if two rows share an id.
	 */
	private static Map<Long, DynamicObject> logs() {
		return Jobs.rows("sca_plancostcalclog").stream().collect(Collectors.toMap(r -> r.getLong("id"), r -> r));
	}

	@SuppressWarnings("unchecked")
	@Test
	void selectedRecordsGetTheRollupScaledToThePlannedQuantity() {
		Map<String, Object> result = (Map<String, Object>) Jobs.run("j20");
		assertEquals(Boolean.TRUE, result.get("status"));
		// count is compared with the Integer 3 through equals, so a count held as a Long would not
		// match.
		assertEquals(3, result.get("count"));
		List<DynamicObject> results = Jobs.rows("sca_plancostcalcresult");
		assertEquals(2, results.size());
		DynamicObject replaced = results.stream().filter(r -> r.getLong("id") == 950L).findFirst().get();
		assertEquals("PC-OLD", replaced.getString("billno"), "an earlier result of the entry is replaced in place");
		// The replaced result keeps id 950 and billno PC-OLD, and its outamount becomes 36.
		assertEquals(0, new BigDecimal("36").compareTo(replaced.getBigDecimal("outamount")));
		DynamicObject added = results.stream().filter(r -> r.getLong("orderentryid") == 7011L).findFirst().get();
		// 10 x 30 = 300 and 10 x 12 = 120, so 300 + 120 = 420.
		assertEquals(0, new BigDecimal("420").compareTo(added.getBigDecimal("outamount")), "material 10 x 30 + resource 10 x 12");
		assertEquals("material=2001", added.getString("keycol"));
		assertEquals(2, added.getDynamicObjectCollection("entryentity").size(), "summary and total rows are left out");
		Map<Long, DynamicObject> logs = logs();
		// Log 601 ends with status "02" after 2 tries. Log 603 ends with status "03" after 3
		// tries, and its error names entry 7099.
		assertEquals("02", logs.get(601L).getString("status"));
		assertEquals(2, logs.get(601L).getInt("trytimes"));
		assertEquals("03", logs.get(603L).getString("status"));
		assertEquals(3, logs.get(603L).getInt("trytimes"));
		assertTrue(logs.get(603L).getString("errmsg").contains("7099"));
	}

	@SuppressWarnings("unchecked")
	@Test
	void autoCalcRetriesRecentUnfinishedRecordsWithFewerThanFiveTries() {
		Jobs.run("j20", "call-bad");
		// Every log's syncdate is set to now, then log 602 is moved 3 x 24 x 3600 x 1000 =
		// 259,200,000 ms (three days) back, so that age alone sets it apart.
		Date now = new Date();
		logs().values().forEach(r -> r.set("syncdate", now));
		logs().get(602L).set("syncdate", new Date(now.getTime() - 3L * 24 * 3600 * 1000));
		Map<String, Object> byOrg = (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc", "cad", "PlanCostService",
				"autoCalc", Collections.singleton(100L));
		// With org 100, autoCalc retries 2 logs. The message gives the reason each other log is
		// skipped.
		assertEquals(2, byOrg.get("count"), "601 and 603; 602 is too old, 604 is done, 605 has 5 tries, 606 is another org");
		Map<String, Object> all = (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc", "cad", "PlanCostService",
				"autoCalc", Collections.emptySet());
		// An empty org set means every org. After this call log 606 must have status "02".
		assertEquals(2, all.get("count"), "no org given means every org: 603 (fourth try) and 606");
		assertEquals("02", logs().get(606L).getString("status"));
	}
}

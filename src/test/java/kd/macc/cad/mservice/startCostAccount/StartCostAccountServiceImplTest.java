/*
 * Checks queryStartCostAccountInfoList, which returns per org the earliest enabled period's begin
 * date and a status. The first test expects three orgs, sorted here by orgId. The second expects
 * an empty list for the call-bad variant, and a list cut to ORG_LIST_MAX_SIZE when 600 org ids are
 * passed.
 */
package kd.macc.cad.mservice.startCostAccount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.mservice.Jobs;

class StartCostAccountServiceImplTest {
	@SuppressWarnings("unchecked")
	@Test
	void earliestEnabledPeriodAndStatusPerOrg() {
		List<Map<String, Object>> result = (List<Map<String, Object>>) Jobs.run("j1");
		// The service's output order is not relied on; sorting by orgId fixes which org each index
		// checks.
		result.sort(Comparator.comparing(m -> (Long) m.get("orgId")));
		assertEquals(3, result.size(), "org id 0 is skipped");
		assertEquals("2025-12-01", DateUtils.formatDate((java.util.Date) result.get(0).get("earliestBeginDate"), null));
		assertEquals(1, result.get(0).get("status"), "enabled, not initialised");
		assertEquals("2025-12-01", DateUtils.formatDate((java.util.Date) result.get(1).get("earliestBeginDate"), null));
		assertEquals(0, result.get(1).get("status"), "one related account org has finished initialisation");
		assertEquals("2026-01-01", DateUtils.formatDate((java.util.Date) result.get(2).get("earliestBeginDate"), null));
	}

	@SuppressWarnings("unchecked")
	@Test
	void blankViewTypeGivesNothingAndLongListsAreCutAtTheCap() {
		assertTrue(((List<?>) Jobs.run("j1", "call-bad")).isEmpty());
		List<Long> orgIds = new ArrayList<>();
		// The result size must equal ORG_LIST_MAX_SIZE, so 600 ids has to exceed that cap.
		for (long id = 1; id <= 600; id++) {
			orgIds.add(id);
		}
		List<Map<String, Object>> result = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("macc", "cad",
				"StartCostAccountService", "queryStartCostAccountInfoList", orgIds, "01");
		assertEquals(StartCostAccountServiceImpl.ORG_LIST_MAX_SIZE, result.size());
		// The first capped entry carries no status value.
		assertNull(result.get(0).get("status"));
	}
}

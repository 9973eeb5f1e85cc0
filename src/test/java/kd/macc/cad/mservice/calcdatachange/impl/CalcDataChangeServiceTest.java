/*
 * Checks the rows the calc-data-change service writes to cad_calcchangeddata for BOM settings,
 * router settings and resource rates. Each test compares the count returned by the job with the
 * stored rows. The failure case expects KDBizException and an untouched store.
 */
package kd.macc.cad.mservice.calcdatachange.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.store.Store;
import kd.macc.cad.mservice.Jobs;

class CalcDataChangeServiceTest {
	private static final String RECORDS = "cad_calcchangeddata";

	@Test
	void bomSettingGivesOneRecordPerSettingKeyedByMaterialMaster() {
		assertEquals(2, Jobs.run("j4"));
		List<DynamicObject> rows = Jobs.rows(RECORDS);
		assertEquals(2, rows.size());
		DynamicObject first = rows.get(0);
		assertEquals(201L, first.getLong("material"));
		assertEquals(401L, first.getLong("matvers"));
		assertEquals("BS-1", first.getString("srcbillno"));
		assertEquals("audit", first.getString("opkey"));
		assertEquals(7L, first.getLong("changeuser"));
		assertEquals(0L, rows.get(1).getLong("matvers"), "an empty BOM version is written as 0");
	}

	@Test
	void routerAndResourceRateRecordsFollowRouteTypeAAndMaterialsWithoutAuxProps() {
		assertEquals(3, Jobs.run("j4", "call-router"), "one record per material row of the type A setting only");
		// All three router records come from setting 311, the one with route type A.
		assertTrue(Jobs.rows(RECORDS).stream().allMatch(r -> r.getLong("srcbillid") == 311L));

		assertEquals(4, Jobs.run("j4", "call-resrate"));
		List<String> keys = Jobs.rows(RECORDS).stream()
				.map(r -> r.getString("srcbillno") + "@" + r.getLong("material")).sorted().collect(Collectors.toList());
		// Sorting the srcbillno@material keys makes the check independent of write order. RR-2 and
		// material 203 must give no record.
		assertEquals(List.of("RR-1@201", "RR-1@202", "RR-3@201", "RR-3@202"), keys,
				"RR-2's router has no setting, material 203 uses auxiliary properties");
	}

	@Test
	void operationOutsideTheScopeRecordsNothing() {
		assertThrows(KDBizException.class, () -> Jobs.run("j4", "call-bad"));
		// An empty touched() set means the rejected operation wrote nothing before throwing.
		assertTrue(Store.get().touched().isEmpty());
	}
}

/*
 * Tests the upgrade that gives cost drivers of allocation class COSTOBJECT a default element when
 * they have none, while set elements and other classes stay as they are.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CostDriverUpdateServiceTest {
	/**
	 * Compared as a raw id with what the upgrade writes.
	 */
	private static final long ELEMENT = 773173188837423104L;

	@Test
	void unsetCostObjectDriversGetTheDefaultElement() {
		UpgradeResult result = (UpgradeResult) Jobs.run("j3");
		assertTrue(result.isSuccess());
		List<DynamicObject> drivers = Jobs.rows("cad_costdriver");
		assertEquals(ELEMENT, drivers.get(0).getLong("element"));
		assertEquals(ELEMENT, drivers.get(1).getLong("element"));
		assertEquals(30L, drivers.get(2).getLong("element"), "a set element stays");
		assertEquals(0L, drivers.get(3).getLong("element"), "other allocation classes stay");
	}

	@Test
	void everyPageIsUpdated() {
		Jobs.run("j3");
		List<DynamicObject> more = new ArrayList<>();
		// Adds 5003 extra drivers without an element, so the update must reach rows past a first
		// page; calling the service directly runs it over them.
		for (int i = 0; i < 5003; i++) {
			DynamicObject driver = BusinessDataServiceHelper.newDynamicObject("cad_costdriver");
			driver.set("allocclass", "COSTOBJECT");
			more.add(driver);
		}
		SaveServiceHelper.save(more.toArray(new DynamicObject[0]));
		new CostDriverUpdateService().afterExecuteSqlWithResult("1.0", "1", "macc", "upgrade.sql");
		// Any COSTOBJECT driver still at element 0, wherever it falls in the order, fails the
		// check.
		assertTrue(Jobs.rows("cad_costdriver").stream().filter(d -> "COSTOBJECT".equals(d.getString("allocclass")))
				.allMatch(d -> d.getLong("element") != 0L));
	}
}

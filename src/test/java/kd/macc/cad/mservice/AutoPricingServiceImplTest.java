/*
 * Tests automatic purchase pricing run through job j22. The first test checks that a changed price
 * expires the bill in effect at today and adds a new one, while an unchanged price and supplier
 * list keep the old bill. The second checks the status, count and errMsg of the execute call,
 * including a refusal while the org's pricing lock is held.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.price.CostInfoDetail;
import kd.macc.cad.common.price.IPricingPlugin;
import kd.macc.cad.common.price.PricePluginPojo;
import kd.macc.cad.common.price.Supplier;
import kd.macc.cad.common.utils.DateUtils;

class AutoPricingServiceImplTest {

	/** The plug-in of the test rule: one purchase price per row of test_pluginprice. */
	public static class StorePricePlugin implements IPricingPlugin {
		/**
		 * Ignores all of its arguments and queries test_pluginprice with no filters, so every rule
		 * gets one price per table row, each with one cost detail and one supplier.
		 */
		@Override
		public List<PricePluginPojo> getPrices(long ruleId, Long costType, List<Long> orgList, List<Long> accountList, String appNum) {
			List<PricePluginPojo> results = new ArrayList<>();
			for (DynamicObject row : QueryServiceHelper.query("test_pluginprice", "material,currency,element,subelement,price,"
					+ "supplier,quotaratio,unitprice", null)) {
				PricePluginPojo pojo = new PricePluginPojo();
				pojo.setMaterialId(row.getLong("material"));
				pojo.setCurrency(row.getLong("currency"));
				CostInfoDetail detail = new CostInfoDetail();
				detail.setElement(row.getLong("element"));
				detail.setSubElement(row.getLong("subelement"));
				detail.setPrice(row.getBigDecimal("price"));
				pojo.getCostInfoDetailList().add(detail);
				Supplier supplier = new Supplier();
				supplier.setSupplierId(row.getLong("supplier"));
				supplier.setQuoaratio(row.getBigDecimal("quotaratio"));
				supplier.setUnitPrice(row.getBigDecimal("unitprice"));
				pojo.getSuppliers().add(supplier);
				results.add(pojo);
			}
			return results;
		}
	}

	/**
	 * Finds a material's first bill whose expdate lies after now when current is true, or not
	 * after now when it is false; get() fails the test if none matches.
	 */
	private static DynamicObject bill(long material, boolean current) {
		Date now = new Date();
		return Jobs.rows("cad_purprices").stream().filter(b -> b.getLong("material") == material
				&& b.getDate("expdate").after(now) == current).findFirst().get();
	}

	@Test
	void changedPricesVoidTheBillInEffectAndAppendANewOne() {
		assertEquals(3, Jobs.run("j22"));
		Date today = DateUtils.getDayStartTime(new Date());
		// Six bills remain after the run, the expired ones included, and the lookups below tell
		// them apart by expdate.
		assertEquals(6, Jobs.rows("cad_purprices").size());
		assertEquals(1301L, bill(2001L, true).getLong("id"), "unchanged price and suppliers keep the bill");
		assertEquals(today, bill(2002L, false).getDate("expdate"));
		DynamicObject changed = bill(2002L, true);
		assertEquals(today, changed.getDate("effectdate"));
		// compareTo ignores scale, so 23.10 and 23.1 both pass; 22 times 1.05 is 23.1.
		assertEquals(0, new BigDecimal("23.1").compareTo(changed.getBigDecimal("amount")), "22 plus the 5% standard rate");
		assertEquals(today, bill(3001L, true).getDate("effectdate"), "an expired bill exists: effective from today");
		assertEquals(DateUtils.getDefaultEffectDate(), bill(3002L, true).getDate("effectdate"), "never priced: default date");
	}

	@SuppressWarnings("unchecked")
	@Test
	void executeRunsEnabledRulesAndReportsFailuresAsStatusFalse() {
		Map<String, Object> result = (Map<String, Object>) Jobs.run("j22", "call-execute");
		assertEquals(Boolean.TRUE, result.get("status"), String.valueOf(result.get("errMsg")));
		assertEquals(3, result.get("count"), "the disabled rule with no plug-in class is not run");
		result = (Map<String, Object>) Jobs.run("j22", "call-bad");
		assertEquals(Boolean.FALSE, result.get("status"));
		assertTrue(((String) result.get("errMsg")).contains("cad_purprice"));
		// Holding the lock named by entity and org 100 in try-with-resources makes the run inside
		// the block meet a busy org. The lock is released when the block ends, before the checks.
		try (DLock lock = DLock.create("AutoPricing_cad_purprices_100")) {
			assertTrue(lock.tryLock());
			result = (Map<String, Object>) Jobs.run("j22", "call-execute");
		}
		assertEquals(Boolean.FALSE, result.get("status"));
		assertTrue(((String) result.get("errMsg")).contains("Factory 1"));
		assertEquals(3, Jobs.rows("cad_purprices").size(), "nothing written while the org is locked");
	}
}

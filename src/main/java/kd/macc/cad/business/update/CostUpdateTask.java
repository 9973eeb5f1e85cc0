package kd.macc.cad.business.update;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.StdCalculateHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Runs cost update bills (cad_costupdatenew) in the background: for each entry of a bill, the track
 * calculation result (cad_trackstdcalcresult) of the source cost type for the entry's material, configured
 * code and track number becomes the material's standard cost record (cad_matcostinfo) under the bill's
 * target cost type and its additional target cost types: a new record valid from now on, keyed by the
 * result's dimensions, whose entries sum the result's amounts by sub-element; the record of the same key
 * that was valid until now expires now.
 * <p>
 * The sales order calculation log of each entry (salcalclogid) gets the update status S or F, and the bill
 * its update status (updatestatus) S when every entry was updated, F otherwise.
 */
public class CostUpdateTask implements Runnable {

	private static final Log logger = LogFactory.getLog(CostUpdateTask.class);

	private static final String COST_INFO = "cad_matcostinfo";

	private final UpdateParam param;

	public CostUpdateTask(UpdateParam param) {
		this.param = param;
	}

	@Override
	public void run() {
		// Entries are loaded with their bills, as every entry of each bill is updated.
		DynamicObject[] bills = BusinessDataServiceHelper.load("cad_costupdatenew", "id,billno,targetcosttype,attachtargetcosttype,updatestatus,entryentity",
				new QFilter[]{new QFilter("id", "in", param.getUpdatBillIds())});
		for (DynamicObject bill : bills) {
			boolean allUpdated = true;
			for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
				String error = updateEntry(bill, entry);
				// One failing entry marks the bill F, but the loop goes on so every entry is tried
				// and its log updated.
				allUpdated &= error == null;
				// When no log matches the entry's salcalclogid, its outcome shows only in the
				// bill's status.
				DynamicObject log = QueryServiceHelper.queryOne("sca_salorderstdcalclog", "salorderentryid", new QFilter[]{new QFilter("id", "=", entry.getLong("salcalclogid"))});
				if (log != null) {
					List<Long> salOrderEntryIds = new ArrayList<>(1);
					salOrderEntryIds.add(log.getLong("salorderentryid"));
					StdCalculateHelper.updateLogStatusInfo(salOrderEntryIds, error == null ? "S" : "F",
							error == null ? String.format(ResManager.loadKDString("已由成本更新单%s更新。", "CostUpdateTask_0", "macc-cad-business"), bill.getString("billno")) : error, false);
				}
			}
			bill.set("updatestatus", allUpdated ? "S" : "F");
		}
		// Bill statuses are saved once, after all entries; the cost records were already saved
		// entry by entry in updateEntry.
		SaveServiceHelper.save(bills);
	}

	/**
	 * Writes the entry's calculation result into the cost records of the target cost types; the reason when
	 * it cannot, null when it did.
	 */
	private String updateEntry(DynamicObject bill, DynamicObject entry) {
		QFilter filter = new QFilter("costtype", "=", param.getSrcCostTypeId());
		filter.and("material", "=", entry.getLong("material"));
		filter.and("configuredcode", "=", entry.getLong("configuredcode"));
		filter.and("tracknumber", "=", entry.getLong("tracknumber"));
		DynamicObject[] results = BusinessDataServiceHelper.load("cad_trackstdcalcresult", "id,material,auxproperty,configuredcode,tracknumber,entryentity",
				new QFilter[]{filter}, "calcdate desc");
		// No result: nothing is written under any target cost type and the entry counts as failed.
		if (results.length == 0) {
			logger.info("成本更新单{}：物料{}没有卷算结果。", bill.getString("billno"), entry.getLong("material"));
			return String.format(ResManager.loadKDString("物料%s没有可更新的卷算结果。", "CostUpdateTask_1", "macc-cad-business"), entry.getLong("material"));
		}
		DynamicObject result = results[0];
		Map<String, Object> values = new LinkedHashMap<>(8);
		values.put("material", result.getLong("material"));
		values.put("auxproperty", result.getLong("auxproperty"));
		values.put("configuredcode", result.getLong("configuredcode"));
		values.put("tracknumber", result.getLong("tracknumber"));
		Keycol keycol = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true);
		// Target cost type first; an additional type equal to it or to another is kept once, so
		// each cost type gets one new record.
		Set<Long> targetCostTypes = new LinkedHashSet<>(4);
		targetCostTypes.add(bill.getLong("targetcosttype"));
		for (DynamicObject attach : bill.getDynamicObjectCollection("attachtargetcosttype")) {
			targetCostTypes.add(attach.getLong("fbasedataid"));
		}
		// One instant for all records: the old ones expire exactly when the new ones take effect,
		// so validity has neither gap nor overlap.
		Date now = TimeServiceHelper.now();
		List<DynamicObject> costInfos = new ArrayList<>(targetCostTypes.size() * 2);
		for (Long costType : targetCostTypes) {
			QFilter validFilter = new QFilter("costtype", "=", costType);
			validFilter.and("keycol", "=", keycol.getKeycol());
			// Valid now means effectdate <= now < expdate; records that start later or have
			// already expired are left as they are.
			validFilter.and("effectdate", "<=", now);
			validFilter.and("expdate", ">", now);
			for (DynamicObject old : BusinessDataServiceHelper.load(COST_INFO, "id,expdate", new QFilter[]{validFilter})) {
				old.set("expdate", now);
				costInfos.add(old);
			}
			costInfos.add(newCostInfo(result, costType, keycol, now));
		}
		// Expired and new records are saved together, one save per entry.
		SaveServiceHelper.save(costInfos.toArray(new DynamicObject[0]));
		return null;
	}

	private DynamicObject newCostInfo(DynamicObject result, Long costType, Keycol keycol, Date now) {
		DynamicObject costInfo = BusinessDataServiceHelper.newDynamicObject(COST_INFO);
		DynamicObject costTypeInfo = QueryServiceHelper.queryOne("cad_costtype", "currency", new QFilter[]{new QFilter("id", "=", costType)});
		costInfo.set("costtype", costType);
		// A cost type that is not found gives currency 0.
		costInfo.set("currency", costTypeInfo == null ? 0L : costTypeInfo.getLong("currency"));
		costInfo.set("material", result.getLong("material"));
		costInfo.set("auxpty", result.getLong("auxproperty"));
		costInfo.set("configuredcode", result.getLong("configuredcode"));
		costInfo.set("tracknumber", result.getLong("tracknumber"));
		costInfo.set("keycol", keycol.getKeycol());
		costInfo.set("keycolid", keycol.getId());
		costInfo.set("effectdate", now);
		costInfo.set("expdate", DateUtils.getDeFaultExpDate());
		costInfo.set("enable", "1");
		costInfo.set("status", "C");
		long userId = param.getRc().getCurrUserId();
		// Created as already audited: the same user and instant stand as creator and auditor.
		costInfo.set("creator", userId);
		costInfo.set("createtime", now);
		costInfo.set("auditor", userId);
		costInfo.set("audittime", now);
		Map<Long, DynamicObject> subElementLines = new LinkedHashMap<>(16);
		DynamicObjectCollection costEntries = costInfo.getDynamicObjectCollection("entryentity");
		for (DynamicObject line : result.getDynamicObjectCollection("entryentity")) {
			// Lines with the same sub-element share one entry, whose element comes from the first
			// such line; stdprice 3.50 and 1.25 give one entry of 4.75.
			DynamicObject costEntry = subElementLines.computeIfAbsent(line.getLong("subelement"), subElement -> {
				DynamicObject newEntry = costEntries.addNew();
				newEntry.set("element", line.getLong("element"));
				newEntry.set("subelement", subElement);
				newEntry.set("standardcost", BigDecimal.ZERO);
				return newEntry;
			});
			costEntry.set("standardcost", costEntry.getBigDecimal("standardcost").add(line.getBigDecimal("stdprice")));
		}
		return costInfo;
	}
}

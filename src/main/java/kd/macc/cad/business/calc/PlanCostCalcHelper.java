package kd.macc.cad.business.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Plan cost of production order entries. Each calculation log record (sca_plancostcalclog) names an
 * order entry, the accounting cost type and the plan cost type. The entry's plan cost is the roll-up
 * result of its material (cad_calceffectiveresult of the plan cost type, in effect on the release date)
 * scaled to the entry's planned quantity; it is stored as the entry's plan cost result
 * (sca_plancostcalcresult) under the accounting cost type, replacing an earlier one.
 * <p>
 * Log status: 01 calculating, 02 done, 03 failed (with the reason in errmsg); every attempt adds one to
 * trytimes.
 */
public final class PlanCostCalcHelper {

	private static final Log logger = LogFactory.getLog(PlanCostCalcHelper.class);

	private PlanCostCalcHelper() {
	}

	/**
	 * Calculates the plan cost of the order entries that the log records name.
	 *
	 * @param entityNum      order entity of the records (pom_mftorder, om_mftorder)
	 * @param logs           records with id, org, accountcosttype, plancosttype, orderentryid, releasedate
	 * @param throwException true: the first failure is thrown once its record is marked failed; false:
	 *                       failures are only recorded on their records
	 */
	public static void planCostCalc(String entityNum, List<DynamicObject> logs, boolean throwException) {
		// Sets, so a repeated log is loaded once but still processed once per appearance, adding
		// to trytimes each time.
		Set<Long> logIds = new HashSet<>(logs.size());
		Set<Long> entryIds = new HashSet<>(logs.size());
		for (DynamicObject log : logs) {
			logIds.add(log.getLong("id"));
			entryIds.add(log.getLong("orderentryid"));
		}
		DynamicObject[] records = BusinessDataServiceHelper.load("sca_plancostcalclog", "id,status,trytimes,errmsg",
				new QFilter[]{new QFilter("id", "in", logIds)});
		Map<Long, DynamicObject> recordMap = new HashMap<>(records.length);
		for (DynamicObject record : records) {
			// Every record is stored as calculating before any calculation starts.
			record.set("status", "01");
			recordMap.put(record.getLong("id"), record);
		}
		SaveServiceHelper.update(records);
		DynamicObjectCollection entries = QueryServiceHelper.query(entityNum, "billno,treeentryentity.id entryid,"
				+ "treeentryentity.material.masterid material,treeentryentity.configuredcode configuredcode,"
				+ "treeentryentity.tracknumber tracknumber,treeentryentity.planbaseqty planqty",
				new QFilter[]{new QFilter("treeentryentity.id", "in", entryIds)});
		Map<Long, DynamicObject> entryMap = new HashMap<>(entries.size());
		for (DynamicObject entry : entries) {
			entryMap.put(entry.getLong("entryid"), entry);
		}
		for (DynamicObject log : logs) {
			DynamicObject record = recordMap.get(log.getLong("id"));
			// Counted before the attempt, so failed attempts are counted too.
			record.set("trytimes", record.getInt("trytimes") + 1);
			try {
				DynamicObject entry = entryMap.get(log.getLong("orderentryid"));
				if (entry == null) {
					throw new KDBizException(String.format(ResManager.loadKDString("工单分录“%s”不存在。", "PlanCostCalcHelper_0",
							"macc-cad-business"), log.getLong("orderentryid")));
				}
				// Each entry's result is saved on its own, so results saved before a later failure
				// stay saved.
				SaveServiceHelper.save(new DynamicObject[]{buildResult(log, entry)});
				record.set("status", "02");
				record.set("errmsg", null);
			} catch (RuntimeException e) {
				logger.error("计划成本计算失败,计算记录==>{}", log.getLong("id"), e);
				record.set("status", "03");
				record.set("errmsg", e.getMessage());
				// The failed record is saved before rethrowing. Records not yet reached stay at
				// status 01 with their trytimes unchanged.
				if (throwException) {
					SaveServiceHelper.update(record);
					throw e;
				}
			}
			SaveServiceHelper.update(record);
		}
	}

	/** The plan cost result of one order entry, built from the roll-up result of its material. */
	private static DynamicObject buildResult(DynamicObject log, DynamicObject entry) {
		// The material's master id is used, matching the roll-up results.
		long material = entry.getLong("material");
		Date releaseDate = log.getDate("releasedate");
		QFilter filter = new QFilter("costtype", "=", log.getLong("plancosttype"));
		filter.and("material", "=", material);
		filter.and("configuredcode", "=", entry.getLong("configuredcode"));
		filter.and("effectdate", "<=", releaseDate);
		filter.and("expdate", ">", releaseDate);
		DynamicObject[] effects = BusinessDataServiceHelper.load("cad_calceffectiveresult", "id,entryentity.datatype,"
				+ "entryentity.calcbasis,entryentity.resource,entryentity.submaterial,entryentity.subelement,entryentity.qty,"
				+ "entryentity.stdprice", new QFilter[]{filter}, "effectdate desc", 1);
		if (effects.length == 0) {
			throw new KDBizException(String.format(ResManager.loadKDString("物料“%s”在计划成本类型下没有下达日期生效的卷算结果。",
					"PlanCostCalcHelper_1", "macc-cad-business"), material));
		}
		long costType = log.getLong("accountcosttype");
		long orderEntryId = log.getLong("orderentryid");
		BigDecimal planQty = entry.getBigDecimal("planqty");
		DynamicObject result = BusinessDataServiceHelper.newDynamicObject("sca_plancostcalcresult");
		QFilter existFilter = new QFilter("orderentryid", "=", orderEntryId);
		existFilter.and("costtype", "=", costType);
		DynamicObject exist = QueryServiceHelper.queryOne("sca_plancostcalcresult", "id,billno", new QFilter[]{existFilter});
		// Reusing the existing id and bill number makes the save overwrite the earlier result of
		// this entry and cost type.
		if (exist != null) {
			result.set("id", exist.getLong("id"));
			result.set("billno", exist.getString("billno"));
		} else {
			// A new result takes the next number of the org's code rule.
			result.set("billno", CodeRuleServiceHelper.getBatchNumber("sca_plancostcalcresult", result, log.getLong("org"), 1)[0]);
		}
		result.set("org", log.getLong("org"));
		result.set("orderentryid", orderEntryId);
		result.set("costtype", costType);
		result.set("material", material);
		result.set("configuredcode", entry.getLong("configuredcode"));
		result.set("tracknumber", entry.getLong("tracknumber"));
		result.set("planqty", planQty);
		Map<String, Object> keyValues = new HashMap<>(4);
		keyValues.put("material", material);
		keyValues.put("configuredcode", entry.getLong("configuredcode"));
		keyValues.put("tracknumber", entry.getLong("tracknumber"));
		Keycol keycol = CalcKeyHelper.getCalcKey(keyValues, new ArrayList<>(), true);
		result.set("keycol", keycol.getKeycol());
		result.set("keycolid", keycol.getId());
		result.set("effectdate", releaseDate);
		result.set("expdate", DateUtils.getDeFaultExpDate());
		result.set("calcdate", TimeServiceHelper.now());
		// Resource rows (datatype 2) and sub-material detail rows (datatype 3) carry the per-unit quantity
		// and standard cost; summary (4) and total (1) rows repeat them and are left out.
		BigDecimal outAmount = BigDecimal.ZERO;
		DynamicObjectCollection resultEntries = result.getDynamicObjectCollection("entryentity");
		for (DynamicObject effEntry : effects[0].getDynamicObjectCollection("entryentity")) {
			String dataType = effEntry.getString("datatype");
			if (!"2".equals(dataType) && !"3".equals(dataType)) {
				continue;
			}
			DynamicObject row = resultEntries.addNew();
			if ("2".equals(dataType)) {
				// Resources are marked calcbasis 0 and keep their own calculation basis in
				// caltype; sub-materials are marked 1.
				row.set("calcbasis", "0");
				row.set("caltype", effEntry.getString("calcbasis"));
				row.set("resource", effEntry.getLong("resource"));
			} else {
				row.set("calcbasis", "1");
				row.set("submaterial", effEntry.getLong("submaterial"));
			}
			row.set("subelement", effEntry.getLong("subelement"));
			// Quantities and amounts are scaled without rounding. For example, 0.5 per unit × 40
			// planned gives 20, and a unit cost of 3 × 40 gives 120.
			row.set("needqty", effEntry.getBigDecimal("qty").multiply(planQty));
			BigDecimal needAmount = effEntry.getBigDecimal("stdprice").multiply(planQty);
			row.set("needamount", needAmount);
			outAmount = outAmount.add(needAmount);
		}
		// outamount is the sum of the row amounts, with no rounding.
		result.set("outamount", outAmount);
		return result;
	}
}

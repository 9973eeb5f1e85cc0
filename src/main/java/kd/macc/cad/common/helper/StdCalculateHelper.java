package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The standard cost calculation logs of sales orders (sca_salorderstdcalclog) and the data their
 * calculation starts from.
 * <p>
 * A log goes through two stages, told by operationtype: "1" calculation, "2" update. The calculation
 * status (status) is 00 new, 01 calculating, 02 calculated, 03 no BOM structure came back, 04 calculation
 * failed, 05 outside the track number rules, with its message in calcmsg and the calculation task in
 * calctask; the update status (updatestatu) is S updated or F failed, with its message in updatemsg. Each
 * calculation or update attempt counts in trytimes. The helpers address logs by their sales order entry
 * (salorderentryid).
 */
public class StdCalculateHelper {

	private static final String LOG = "sca_salorderstdcalclog";

	/**
	 * Stamps the transmit time (now) on the logs of the orgs that wait for calculation (00, 03, 04).
	 *
	 * @param logIds 日志id，为null时不限
	 * @param orgIds 业务单元
	 */
	public static void updateSalOrderLogTime(List<Long> logIds, List<Long> orgIds) {
		QFilter filter = new QFilter("org", "in", orgIds);
		filter.and("status", "in", new String[]{"00", "03", "04"});
		if (logIds != null) {
			filter.and("id", "in", logIds);
		}
		DynamicObject[] logs = BusinessDataServiceHelper.load(LOG, "transmittime", new QFilter[]{filter});
		Date now = TimeServiceHelper.now();
		for (DynamicObject log : logs) {
			log.set("transmittime", now);
		}
		SaveServiceHelper.save(logs);
	}

	/**
	 * Logs still marked calculating (01) belong to a run that did not finish: they are set to failed (04)
	 * so that a later run takes them again.
	 */
	public static void updateDataStatus() {
		// Every log in 01 is taken as left over. This must only run when no calculation is under
		// way, or running logs are marked failed.
		DynamicObject[] logs = BusinessDataServiceHelper.load(LOG, "status,calcmsg", new QFilter[]{new QFilter("status", "=", "01")});
		String msg = ResManager.loadKDString("卷算未正常结束。", "StdCalculateHelper_0", "macc-cad-common");
		for (DynamicObject log : logs) {
			// The calculation message is set, and moving to 04 counts no attempt.
			setStatus(log, "04", msg, true);
		}
		SaveServiceHelper.save(logs);
	}

	/**
	 * Sets the status of the logs of the given sales order entries. With an empty status each log gets
	 * the outcome of a calculation: calculated (02) when its key (material@auxpty@configuredcode@
	 * tracknumber) is among those that have a result, failed (04) otherwise. Starting a calculation (01)
	 * counts an attempt.
	 *
	 * @param salOrderEntryIds 销售订单分录id
	 * @param existResultKcs   有卷算结果的物料@辅助属性@配置号@跟踪号
	 * @param status           状态，为空时按卷算结果
	 * @param isCalc           卷算状态（true）或更新状态（false）
	 * @param msg              信息
	 * @param taskId           卷算任务，为0时不变
	 */
	public static void updateSalOrderLogs(List<Long> salOrderEntryIds, List<String> existResultKcs, String status, boolean isCalc, String msg, Long taskId) {
		DynamicObject[] logs = loadLogs(salOrderEntryIds);
		for (DynamicObject log : logs) {
			String logStatus = status;
			if (CadEmptyUtils.isEmpty(status)) {
				// The key must match the format of existResultKcs. Empty references read as "0",
				// for example material 100 with only a configured code 7 gives "100@0@7@0".
				String key = String.join("@", log.getString("material.id"), String.valueOf(log.getLong("auxpty.id")),
						String.valueOf(log.getLong("configuredcode.id")), String.valueOf(log.getLong("tracknumber.id")));
				// With a null list, every log is marked failed.
				logStatus = existResultKcs != null && existResultKcs.contains(key) ? "02" : "04";
			}
			setStatus(log, logStatus, msg, isCalc);
			// A task id of 0 leaves calctask as it was.
			if (!CadEmptyUtils.isEmpty(taskId)) {
				log.set("calctask", taskId);
			}
		}
		SaveServiceHelper.save(logs);
	}

	/**
	 * Sets the calculation or update status and message of the logs of the given sales order entries.
	 * An update status ends the calculation stage (operationtype 2) and counts an attempt.
	 *
	 * @param salOrderEntryIds 销售订单分录id
	 * @param status           状态
	 * @param msg              信息
	 * @param isCalc           卷算状态（true）或更新状态（false）
	 */
	public static void updateLogStatusInfo(List<Long> salOrderEntryIds, String status, String msg, boolean isCalc) {
		DynamicObject[] logs = loadLogs(salOrderEntryIds);
		for (DynamicObject log : logs) {
			setStatus(log, status, msg, isCalc);
		}
		SaveServiceHelper.save(logs);
	}

	/**
	 * The BOM structures of configured products, as the configuration side gives them: for each
	 * configured code, the cost BOM (cad_bom) of the production org for the code's material, as JSON
	 * {"bom", "material", "configuredcode", "entries": [{"material", "qty"}]}. The cost BOM keeps one
	 * current structure per material, so every calculation date gets that one.
	 *
	 * @param manuOrg           生产组织
	 * @param configCodeIds     配置号
	 * @param calcDate          计算日期
	 * @param allOrNone         有配置号取不到BOM时是否一个都不返回
	 * @param noBomConfigCodeIds 取不到BOM的配置号（输出）
	 * @return BOM结构
	 */
	public static List<String> getConfigBomInfoJsStrNew(Long manuOrg, List<Long> configCodeIds, Date calcDate, boolean allOrNone, Set<Long> noBomConfigCodeIds) {
		Map<Long, Long> codeMaterials = new HashMap<>(16);
		// Codes with no row are missing from the map. Their lookup below gives null, and they
		// count as having no BOM.
		for (DynamicObject code : QueryServiceHelper.query("bd_configuredcode", "id,material", new QFilter[]{new QFilter("id", "in", configCodeIds)})) {
			codeMaterials.put(code.getLong("id"), code.getLong("material"));
		}
		QFilter filter = new QFilter("manuorg", "=", manuOrg);
		// Codes of the same material share one BOM lookup.
		filter.and("material", "in", new LinkedHashSet<>(codeMaterials.values()));
		Map<Long, DynamicObject> materialBoms = new HashMap<>(16);
		for (DynamicObject bom : BusinessDataServiceHelper.load("cad_bom", "id,material,entryentity.material,entryentity.qty", new QFilter[]{filter})) {
			// The first BOM loaded for a material is kept, and later ones are ignored.
			materialBoms.putIfAbsent(bom.getLong("material"), bom);
		}
		List<String> bomInfos = new ArrayList<>(configCodeIds.size());
		// The output follows the order of configCodeIds. A repeated code is written again.
		for (Long configCodeId : configCodeIds) {
			DynamicObject bom = materialBoms.get(codeMaterials.get(configCodeId));
			if (bom == null) {
				// The caller's set must be mutable. It is not cleared first, so ids already in it
				// also take part in the allOrNone check.
				noBomConfigCodeIds.add(configCodeId);
				continue;
			}
			JSONObject bomInfo = new JSONObject();
			bomInfo.put("bom", bom.getLong("id"));
			bomInfo.put("material", bom.getLong("material"));
			// This is the code asked for, not anything read from the BOM.
			bomInfo.put("configuredcode", configCodeId);
			JSONArray entries = new JSONArray();
			for (DynamicObject entry : bom.getDynamicObjectCollection("entryentity")) {
				JSONObject bomEntry = new JSONObject();
				bomEntry.put("material", entry.getLong("material"));
				bomEntry.put("qty", entry.getBigDecimal("qty"));
				entries.add(bomEntry);
			}
			bomInfo.put("entries", entries);
			bomInfos.add(bomInfo.toJSONString());
		}
		// With allOrNone, one code without a BOM empties the whole result, but noBomConfigCodeIds
		// still lists the failures.
		return allOrNone && !noBomConfigCodeIds.isEmpty() ? new ArrayList<>() : bomInfos;
	}

	/**
	 * The pricing scheme that a cost type names for itself (pricescheme); 0 when it names none.
	 *
	 * @param costTypeId 成本类型
	 * @return 取价方案id
	 */
	public static Long getPriceSchemeId(Long costTypeId) {
		DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "pricescheme", new QFilter[]{new QFilter("id", "=", costTypeId)});
		// A missing cost type and an empty pricescheme both give 0.
		return costType == null ? 0L : costType.getLong("pricescheme");
	}

	private static DynamicObject[] loadLogs(List<Long> salOrderEntryIds) {
		// Every field that the key or setStatus reads or writes must be listed here, or it is
		// neither available nor saved.
		return BusinessDataServiceHelper.load(LOG, "material,auxpty,configuredcode,tracknumber,status,updatestatu,operationtype,trytimes,calcmsg,updatemsg,calctask",
				new QFilter[]{new QFilter("salorderentryid", "in", salOrderEntryIds)});
	}

	private static void setStatus(DynamicObject log, String status, String msg, boolean isCalc) {
		if (isCalc) {
			log.set("status", status);
			log.set("calcmsg", msg);
			// Only the start of a calculation counts an attempt. Outcomes like 02 or 04 do not.
			if ("01".equals(status)) {
				log.set("trytimes", log.getInt("trytimes") + 1);
			}
		} else {
			log.set("updatestatu", status);
			log.set("updatemsg", msg);
			// Every update, S or F, ends the calculation stage and counts an attempt.
			log.set("operationtype", "2");
			log.set("trytimes", log.getInt("trytimes") + 1);
		}
	}
}

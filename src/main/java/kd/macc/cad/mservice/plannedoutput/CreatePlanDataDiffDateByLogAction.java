/*
 * Builds extra planned-output collection bills for production order entries that the shared
 * PlannedContext has flagged from business logs. doExecute parses the context's "billId-entryId"
 * keys and loads saved bills with bill status C for those entries in the current account org, cost
 * centers and app. It then splits them into bills already made from a log and template bills with
 * no log id. Each still-pending log gets a clone of its entry's template from
 * createDiffDatePlanBill. The clones go onto the context's bill list and are added to its add
 * count.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.dto.MftOrderLog;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 根据业务日志为跨期的变更/拆分单据生成计划产量归集单
 */
public class CreatePlanDataDiffDateByLogAction extends AbstractPlannedAction {

	private static final Log logger = LogFactory.getLog(CreatePlanDataDiffDateByLogAction.class);

	/**
	 * 以 单据ID-分录ID-日志ID 为键的归集数据，已由日志生成的会从中移除
	 */
	private Map<String, DynamicObject> idEntryIdCompleteMap;

	/**
	 * Stores the caller's map reference, so the removals made in doExecute are seen by whoever
	 * passed the map in.
	 */
	public CreatePlanDataDiffDateByLogAction(Map<String, DynamicObject> idEntryIdCompleteMap) {
		this.idEntryIdCompleteMap = idEntryIdCompleteMap;
	}

	@Override
	protected void doExecute() {
		/**
		 * 根据业务日志，获取 logId
		 *
		 * 去除该条件下已经生成的 fromlogid
		 * 以没有 fromlogid 的归集单为模板，构建待生成的计划产量归集数据
		 * 1. 相同的字段直接赋值
		 * 2. 业务日期取 log.bizTime
		 * 3. 在制数量 = 登记数量-汇报数量
		 */
		getPlannedContext().getCollectReport()
				.logReportDetail(ResManager.loadKDString("处理跨期的变更/拆分单据", "CreatePlanDataDiffDateByLogAction_0", "macc-cad-mservice", new Object[0]));

		// 范围信息
		PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();

		// 本次业务日志分析出的需要生成计划产量归集单数据的 生产订单ID分录ID
		Map<String, Set<MftOrderLog>> createPlanDataDiffDateByLogMap = getPlannedContext().getCreatePlanDataDiffDateByLogMap();

		// With nothing flagged, the step only reports and logs; the context's bill list and add
		// count stay untouched.
		if (CadEmptyUtils.isEmpty(createPlanDataDiffDateByLogMap)) {
			getPlannedContext().getCollectReport().logCheckDesc(ResManager.loadKDString("不存在日志需要跨期生成计划产量归集单。", "CreatePlanDataDiffDateByLogAction_1", "macc-cad-mservice", new Object[0]));
			logger.info("不存在日志需要跨期生成 计划产量归集单");
			return;
		}

		Long accountOrgId = plannedArgs.getAccountOrgId();
		List<Long> costCenterIds = plannedArgs.getCostCenterIds();
		String appNum = plannedArgs.getAppNum();

		// idSet holds source bill ids for the query and is later cleared and reused for template
		// bill ids.
		HashSet<Long> idSet = new HashSet<>(createPlanDataDiffDateByLogMap.size());
		HashSet<Long> entryIdtSet = new HashSet<>(createPlanDataDiffDateByLogMap.size());
		HashSet<Long> formLogIdtSet = new HashSet<>(createPlanDataDiffDateByLogMap.size());

		for (Map.Entry<String, Set<MftOrderLog>> entry : createPlanDataDiffDateByLogMap.entrySet()) {
			String idAndEntryIdKey = entry.getKey();
			// A key such as "100-200" gives bill id 100 and entry id 200; Long.parseLong throws
			// NumberFormatException on a non-numeric part.
			String[] splitStr = idAndEntryIdKey.split("-");
			if (splitStr.length == 2) {
				idSet.add(Long.parseLong(splitStr[0]));
				entryIdtSet.add(Long.parseLong(splitStr[1]));
			} else {
				// A key with the wrong number of parts adds no ids, but its log ids are still
				// collected below.
				logger.error("key值格式不正确 {}", idAndEntryIdKey);
			}
			Set<Long> collect = entry.getValue().stream().map(o -> o.getLogId()).collect(Collectors.toSet());
			formLogIdtSet.addAll(collect);
		}

		QFilter accountOrgQf = new QFilter("accountorg", "=", accountOrgId);
		QFilter costCenterQf = new QFilter("costcenter", "in", costCenterIds);
		QFilter appnumQf = new QFilter("appnum", "=", appNum);
		QFilter billStatusQf = new QFilter("billstatus", "=", "C");
		// Bill ids and entry ids are matched as two separate sets, so results are checked again by
		// the combined key when logs are looked up.
		QFilter sourceBillQf = new QFilter("sourcebill", "in", idSet);
		QFilter sourceEntryIdtQf = new QFilter("sourcebillentry", "in", entryIdtSet);

		QFilter[] qFilters = new QFilter[]{sourceBillQf, sourceEntryIdtQf, accountOrgQf, costCenterQf, appnumQf, billStatusQf};

		// 查询源单已生成的已审核计划产量归集单
		DynamicObject[] existDiffDatePlanData = BusinessDataServiceHelper.load("cad_plannedoutputbill", "id,fromlogid,sourcebill,sourcebillentry", qFilters);
		// From here idSet collects only template bill ids.
		idSet.clear();
		for (DynamicObject existDiffDatePlanDatum : existDiffDatePlanData) {
			Long sourcebill = existDiffDatePlanDatum.getLong("sourcebill");
			Long sourcebillentry = existDiffDatePlanDatum.getLong("sourcebillentry");
			Long fromlogid = existDiffDatePlanDatum.getLong("fromlogid");
			// Three-part key, e.g. "100-200-9", the same form as the keys of idEntryIdCompleteMap.
			String key = sourcebill + "-" + sourcebillentry + "-" + fromlogid;
			// Set.remove returns true only the first time a log id is met, so a log that already
			// has a saved bill drops out of the pending set.
			if (formLogIdtSet.remove(fromlogid)) { // 如果待生成归集单的fromlogid已经存在对应数据则不再生成
				logger.info("单据 fromlogid {} 已经生成 id{} 的计划产量归集数据", fromlogid, existDiffDatePlanDatum.getLong("id"));
				idEntryIdCompleteMap.remove(key); // 去掉fromlogid存在的根据单据、分录数据
			} else if (CadEmptyUtils.isEmpty(fromlogid)) { // 没有fromlogid的数据作为生成的模板
				idSet.add(existDiffDatePlanDatum.getLong("id"));
			}
		}
		// Both a template and at least one pending log are needed; when every flagged log already
		// has a bill, the "source bill has no collection bill" message is also reported.
		if (idSet.size() >= 1 && formLogIdtSet.size() >= 1) {
			List<DynamicObject> saveDiffDatePlanDataByLog = new ArrayList<>(idSet.size() * 2);
			// 本次归集准备生成的归集单数据
			List<DynamicObject> planOutPutBills = getPlannedContext().getPlanOutPutBills();
			// 本次待保存的单据编号
			Set<String> willSavePlanBillNoSet = planOutPutBills.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());

			// 没有fromlogid的已有单据
			DynamicObject[] existDiffDatePlanDataNoByLogs = BusinessDataServiceHelper.load(idSet.toArray(), EntityMetadataCache.getDataEntityType("cad_plannedoutputbill"));
			for (DynamicObject existDiffDatePlanDataNoByLog : existDiffDatePlanDataNoByLogs) {
				Long sourcebill = existDiffDatePlanDataNoByLog.getLong("sourcebill");
				Long sourcebillentry = existDiffDatePlanDataNoByLog.getLong("sourcebillentry");
				// The two-part key finds the logs flagged for this template's bill and entry.
				String key = sourcebill + "-" + sourcebillentry;
				// 单据下存在多条
				Set<MftOrderLog> mftOrderLogs = createPlanDataDiffDateByLogMap.get(key);
				if (CadEmptyUtils.isEmpty(mftOrderLogs)) {
					logger.error("未找到对应的日志生成数据 {}", key);
				} else {
					for (MftOrderLog mftOrderLog : mftOrderLogs) {
						// Only logs whose id is still in the pending set produce a bill.
						if (formLogIdtSet.contains(mftOrderLog.getLogId())) { // 日志尚未生成计划产量归集单
							DynamicObject plan = createDiffDatePlanBill(existDiffDatePlanDataNoByLog, mftOrderLog, willSavePlanBillNoSet);
							if (plan != null) {
								saveDiffDatePlanDataByLog.add(plan);
							}
						}
					}
				}
			}
			// If every candidate was skipped for a duplicate bill number, the context is left
			// unchanged.
			if (saveDiffDatePlanDataByLog.size() < 1) {
				getPlannedContext().getCollectReport().logCheckDesc(ResManager.loadKDString("跨期变更/拆分单共生成0条计划产量归集单。", "CreatePlanDataDiffDateByLogAction_3", "macc-cad-mservice", new Object[0]));
				logger.info("本次日志未生成跨期 计划产量归集单");
				return;
			}
			getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("跨期变更/拆分单共生成%s条计划产量归集单。", "CreatePlanDataDiffDateByLogAction_4", "macc-cad-mservice", new Object[0]), saveDiffDatePlanDataByLog.size()));
			// Appends to the same list whose bill numbers were read above, and raises the add
			// count by the number added, e.g. 3 + 2 gives 5.
			getPlannedContext().getPlanOutPutBills().addAll(saveDiffDatePlanDataByLog);
			getPlannedContext().setAddNum(getPlannedContext().getAddNum() + saveDiffDatePlanDataByLog.size());
		} else {
			getPlannedContext().getCollectReport().logCheckDesc(ResManager.loadKDString("跨期变更/拆分单源单未生成计划产量归集单。", "CreatePlanDataDiffDateByLogAction_2", "macc-cad-mservice", new Object[0]));
		}
	}

	/**
	 * Returns a deep-cloned copy of the template with bill number, business date, quantities, log
	 * id and source taken from the log, or null when the derived bill number is already in
	 * willSavePlanBillNoSet.
	 */
	private DynamicObject createDiffDatePlanBill(DynamicObject existDiffDatePlanDataNoByLog, MftOrderLog mftOrderLog, Set<String> willSavePlanBillNoSet) {

		DynamicObject logPlanBillData = (DynamicObject) OrmUtils.clone(existDiffDatePlanDataNoByLog, existDiffDatePlanDataNoByLog.getDataEntityType(), true, true);

		String billNo = existDiffDatePlanDataNoByLog.getString("billno"); // 单据编号取原单据编号+日志单据编号
		// E.g. "PB001" and log bill number "MO9" give "PB001-MO9"; a null log bill number becomes
		// the text "null".
		billNo = billNo.concat("-").concat(String.valueOf(mftOrderLog.getBillNo()));
		// Longer numbers are cut to their first 255 characters, which could make two different
		// logs yield the same number.
		if (billNo.length() > 255) {
			billNo = billNo.substring(0, 255);
		}
		if (willSavePlanBillNoSet.contains(billNo)) {
			logger.info("跨期差异单单据编号{}已存在同批次其他成本中心计划产量归集差异单据，该单引入结束！", billNo);
			return null;
		}
		logPlanBillData.set("billno", billNo);

		logPlanBillData.set("bizdate", mftOrderLog.getBizTime());
		logPlanBillData.set("qty", mftOrderLog.getChangeQty());
		BigDecimal totalinQty = logPlanBillData.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO : logPlanBillData.getBigDecimal("totalinqty"); // 总汇报量
		// Work-in-process is the log's change quantity minus the template's total reported
		// quantity, clamped at zero: change 10 and reported 4 give 6, change 3 and reported 5 give
		// 0.
		totalinQty = mftOrderLog.getChangeQty().subtract(totalinQty);
		totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;
		logPlanBillData.set("wipqty", totalinQty);
		// Stamping the log id lets a later run find this bill and skip the log.
		logPlanBillData.set("fromlogid", mftOrderLog.getLogId());
		logPlanBillData.set("source", mftOrderLog.getSource());
		return logPlanBillData;
	}
}

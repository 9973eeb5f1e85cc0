/*
 * Builds planned-output collection bills (`cad_plannedoutputbill`) for the cost centers that the
 * log texts place under the product-variety costing method (`BIZTYPE_PZ`). The work is done one
 * accounting organization at a time, using data held in the shared planned context. For production
 * orders and outsourced orders, `getPlannedBill` finds each order line's cost center through
 * time-bounded mappings, matches an audited cost object and then creates a new bill or reuses an
 * existing one for update. Completion-collection bills go instead to the inherited
 * `collectImportByFactnedBills`. Each pass appends its bills to the context's `planOutPutBills`
 * list and adds to its add/update counters, so later passes in the same run see the bill numbers
 * already queued.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.dto.MftOrderLog;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Every step reads and writes state held by `getPlannedContext()`, so one instance assumes that
 * context was filled beforehand by the surrounding collection run.
 */
@Deprecated
public class AcaPlannedImportDataForPZAction extends BaseImportDataAction {
    private static final Log logger = LogFactory.getLog(AcaPlannedImportDataForPZAction.class);
    /**
     * The array fixes the processing order: production orders, then outsourced orders, then
     * completion bills. Any other range key returned by `getInnerSys` is ignored. Order matters
     * because `getPlannedBill` skips bill numbers already queued by an earlier range.
     */
    private static final String[] RANGES = {"SCGD", "WWGD", "WGRK"}; // 生产工单、委外工单、完工产量归集单

    @Override
    protected void doExecute() {
        // Each entry pairs an accounting organization with its cost centers; only the organization
        // id is used, and the cost-center list is re-read by method key below.
        Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
        String appNum = plannedArgs.getAppNum();
        List<Long> manuOrgs = plannedArgs.getManuOrgs();
        List<Long> mftOrderEntryIds = plannedArgs.getMftOrderEntryIds();
        Map<String, Object> collectParamMap = plannedArgs.getCollectParamMap();
        // Inside this lambda, `return` only ends the current organization and moves on to the next
        // one.
        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
            // The lookup key is the organization id concatenated directly with the enum value, so
            // it must be built the same way the context built its calculation-method map.
            String key = accountOrgId + CostObjectEnum.BIZTYPE_PZ.getValue();
            // Unchecked cast: the context map stores the cost-center list for each org-plus-method
            // key as a plain object.
            List<Long> acctOrgPZCostCenters = (List<Long>) getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            if (CadEmptyUtils.isEmpty(acctOrgPZCostCenters)) {
                logger.info("核算组织:{},没有品种法下的成本中心，计划产量归集结束！", accountOrgId);
                return;
            }
            getPlannedContext().getCollectReport().logReportDetail(
                    ResManager.loadKDString("获取品种法成本中心", "AcaPlannedImportDataForPZAction_0", "macc-cad-mservice", new Object[0]));
            getPlannedContext().getCollectReport().logCheckDesc(
                    String.format(ResManager.loadKDString("获取到品种法成本中心%s个。", "AcaPlannedImportDataForPZAction_30", "macc-cad-mservice", new Object[0]), acctOrgPZCostCenters.size()));
            getPlannedContext().getCollectReport().setPzCostCenters(acctOrgPZCostCenters);
            // 按单据范围分组的成本中心
            Map<String, List<Long>> rangeCostCentersMap = getInnerSys(accountOrgId, acctOrgPZCostCenters, appNum);
            // 处理范围为空时直接返回
            if (rangeCostCentersMap == null || rangeCostCentersMap.size() == 0) {
                // 归集范围为空时，记录一条提醒
                getPlannedContext().getCollectReport().logStatusChange(CollectStatus.REMIND,
                        ResManager.loadKDString("未获取到计划产量归集单据范围，品种法计划产量归集结束。",
                                "AcaPlannedImportDataForPZAction_3", "macc-cad-mservice", new Object[0]));
                logger.info("核算组织{}，成本中心{}，未设置成本归集参数计划产量归集范围", accountOrgId, acctOrgPZCostCenters);
                return;
            }
            logger.info("品种法-计划产量归集开始。");
            // A cost center can appear under several ranges, so one organization can produce bills
            // from several sources in the same pass.
            for (String range : RANGES) {
                List<Long> planCostCenters = rangeCostCentersMap.get(range);
                if (planCostCenters == null || planCostCenters.isEmpty()) {
                    continue;
                }
                switch (range) {
                    case "SCGD": //生产工单
                        getPlannedContext().getCollectReport().logReportDetail(
                                ResManager.loadKDString("品种法-获取生产工单", "AcaPlannedImportDataForPZAction_6", "macc-cad-mservice", new Object[0]));
                        // Production orders are filtered by the optional order-entry ids and the
                        // collect parameters from the planned arguments; the completion-bill
                        // branch does not pass these.
                        DynamicObjectCollection manuBills = getAllManuBill(accountOrgId, planCostCenters, manuOrgs, appNum, mftOrderEntryIds, collectParamMap);
                        getPlannedContext().getCollectReport().logCheckDesc(
                                String.format(ResManager.loadKDString("品种法：获取生产工单%s条。", "AcaPlannedImportDataForPZAction_31", "macc-cad-mservice", new Object[0]), manuBills.size()));
                        // Maps an order entry id to its work center. `getPlannedBill` uses it for
                        // process-routed lines, whose work center is not on the line itself.
                        Map<Long, Long> manuEntryIdAndWorkCenterMap = CostObjectHelper.getManuEntryIdAndWorkCenterMap(manuBills);
                        // 成本中心范围中包含当前成本中心的，归集
                        getPlannedContext().getCollectReport().logReportDetail(
                                ResManager.loadKDString("品种法-根据生产工单生成计划产量归集", "AcaPlannedImportDataForPZAction_8", "macc-cad-mservice", new Object[0]));
                        // The list is copied into a set, so duplicate cost-center ids collapse
                        // before filtering and querying.
                        int mftCount = collectImportByPage(accountOrgId, new HashSet<>(planCostCenters), manuOrgs, manuBills, manuEntryIdAndWorkCenterMap, appNum);
                        getPlannedContext().getCollectReport().logCheckDesc(
                                String.format(ResManager.loadKDString("品种法：根据生产工单生成计划产量归集%s条。", "AcaPlannedImportDataForPZAction_32", "macc-cad-mservice", new Object[0]), mftCount));
                        break;
                    case "WWGD":
                        getPlannedContext().getCollectReport().logReportDetail(
                                ResManager.loadKDString("品种法-获取委外工单", "AcaPlannedImportDataForPZAction_12", "macc-cad-mservice", new Object[0]));
                        DynamicObjectCollection outSourceManuBills = getAllOutSourceManuBill(accountOrgId, planCostCenters, manuOrgs, appNum, mftOrderEntryIds, collectParamMap);
                        getPlannedContext().getCollectReport().logCheckDesc(
                                String.format(ResManager.loadKDString("品种法：获取委外工单%s条。", "AcaPlannedImportDataForPZAction_33", "macc-cad-mservice", new Object[0]), outSourceManuBills.size()));
                        // The variable is reused for outsourced orders; values from the
                        // production-order branch are not carried over, because the map is rebuilt
                        // here.
                        manuEntryIdAndWorkCenterMap = CostObjectHelper.getManuEntryIdAndWorkCenterMap(outSourceManuBills);
                        // 成本中心范围中包含当前成本中心的，归集
                        getPlannedContext().getCollectReport().logReportDetail(
                                ResManager.loadKDString("品种法-根据委外工单生成计划产量归集", "AcaPlannedImportDataForPZAction_14", "macc-cad-mservice", new Object[0]));
                        int outCount = collectImportByPage(accountOrgId, new HashSet<>(planCostCenters), manuOrgs, outSourceManuBills, manuEntryIdAndWorkCenterMap, appNum);
                        getPlannedContext().getCollectReport().logCheckDesc(
                                String.format(ResManager.loadKDString("品种法：根据委外工单生成计划产量归集%s条。", "AcaPlannedImportDataForPZAction_34", "macc-cad-mservice", new Object[0]), outCount));
                        break;
                    case "WGRK":
                        getPlannedContext().getCollectReport().logReportDetail(
                                ResManager.loadKDString("品种法-获取完工产量归集单", "AcaPlannedImportDataForPZAction_18", "macc-cad-mservice", new Object[0]));
                        // Completion bills need no work-center map, because
                        // `collectImportByFactnedBills` receives only the bills and the
                        // cost-center set.
                        DynamicObjectCollection factnedOutPutBills = getAllFactnedOutPutBill(accountOrgId, planCostCenters, manuOrgs, appNum);
                        getPlannedContext().getCollectReport().logCheckDesc(
                                String.format(ResManager.loadKDString("品种法：获取完工产量归集单%s条。", "AcaPlannedImportDataForPZAction_35", "macc-cad-mservice", new Object[0]), factnedOutPutBills.size()));
                        Set<Long> costCenterIdSet = new HashSet<>(planCostCenters);
                        getPlannedContext().getCollectReport().logReportDetail(
                                ResManager.loadKDString("品种法-根据完工产量归集生成计划产量归集", "AcaPlannedImportDataForPZAction_20", "macc-cad-mservice", new Object[0]));
                        // 成本中心范围中包含当前成本中心的，归集
                        int wgCount = collectImportByFactnedBills(accountOrgId, costCenterIdSet, manuOrgs, factnedOutPutBills, appNum);
                        getPlannedContext().getCollectReport().logCheckDesc(
                                String.format(ResManager.loadKDString("品种法：根据委外工单生成计划产量归集%s条。", "AcaPlannedImportDataForPZAction_34", "macc-cad-mservice", new Object[0]), wgCount));
                        break;
                    default:
                        break;
                }
            }
            logger.info("品种法-计划产量归集结束。");
        });
    }

    private int collectImportByPage(Long accountOrg, Set<Long> costCenters, List<Long> manuOrgs, DynamicObjectCollection manuBills,
                                     Map<Long, Long> manuEntryIdAndWorkCenterMap, String appNum) {
        // Logs the bill numbers of every fetched line before any filtering, and tolerates a null
        // collection.
        logger.info("计划产量归集获取到生产工单:{}", manuBills == null ? null : manuBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.toList()));
        // A null or empty collection yields a count of 0 and leaves the context untouched.
        if (manuBills == null || CadEmptyUtils.isEmpty(manuBills)) {
            return 0;
        }
        //查询计算周期日程范围
        List<Map<String, Date>> importScopeDate = (List<Map<String, Date>>)getPlannedContext().getOrgImportScopeDate().get(accountOrg);
        //获取生产工单对应的成本中心
        Map<String, List<DynamicObject>> costInfo = CostObjectHelper.getCenterByManuBill(manuBills.toArray(new DynamicObject[0]), new ArrayList<>(costCenters), manuEntryIdAndWorkCenterMap, importScopeDate);
        //成本核算对象
        Map<String, DynamicObject> matCost = getCostObjectMapByManuBillMaterial(accountOrg, costCenters, manuBills);
        // 构造计划产量归集单据
        List<DynamicObject> plannedBill = getPlannedBill(accountOrg, costCenters, manuOrgs, manuBills, costInfo, matCost, manuEntryIdAndWorkCenterMap, appNum);
        if (plannedBill == null || plannedBill.isEmpty()) {
            logger.info("核算组织:{},品种法下的成本中心没有生成计划产量归集单，计划产量归集结束！", accountOrg);
            return 0;
        }
        // 清空保存的计划产量归集单据和工单的关系
        getPlannedContext().getCreatePlanDataByLogMap().clear();
        // Appending to the shared list feeds `willSavePlanBillNoSet` on the next call, which
        // blocks duplicate bill numbers across ranges and organizations.
        getPlannedContext().getPlanOutPutBills().addAll(plannedBill);
        return plannedBill.size();
    }

    /**
     * 生产工单构造计划产量归集单
     */
    private List<DynamicObject> getPlannedBill(Long acctOrg, Set<Long> costCenters, List<Long> manuOrgs, List<DynamicObject> manuBill, Map<String, List<DynamicObject>> costInfo, Map<String, DynamicObject> matCost, Map<Long, Long> manuEntryIdAndWorkCenterMap, String appNum) {
        // Filled by `dealExistsManu` with existing bills whose data changed; keys are `id-entryid`
        // for order-line bills and `id-entryid-logId` for change-log bills.
        Map<String, DynamicObject> changePlannedMap = new HashMap<>(16);
        // Filled by `dealExistsManu` with existing bills whose only change is open/close status,
        // keyed by `id-entryid`.
        Map<String, DynamicObject> changeStatusMap = new HashMap<>(16);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // The same user and timestamp are stamped on every bill built in this call.
        Date date = TimeServiceHelper.now();
        List<DynamicObject> plannedBill = new ArrayList<>(10);
        List<String> existBillNos = new ArrayList<>(10);
        //获取已经保存的计划产量归集单使用计划产量归集的字段匹配
        Set<String> existsManu = dealExistsManu(acctOrg, costCenters, manuOrgs, manuBill, changePlannedMap, changeStatusMap, existBillNos, appNum);
        logger.info("已经存在的计划产量归集单:{}", existsManu);
        //获取即将保存的计划产量归集单使用计划产量归集的字段匹配
        List<DynamicObject> planOutPutBills = getPlannedContext().getPlanOutPutBills();
        // A snapshot of bill numbers queued earlier in this run; bills added during this call are
        // not in it.
        final Set<String> willSavePlanBillNoSet = planOutPutBills.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
        //获取生产工单和日志关系
        Map<String, Set<MftOrderLog>> createPlanDataByLogMap = getPlannedContext().getCreatePlanDataByLogMap();
        //校验材料是否启用核算维度
        Set<Long> materialIds = new HashSet<>(10);
        for (DynamicObject manu : manuBill) {
            materialIds.add(manu.getLong("matmasterid"));
        }
        Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, acctOrg);
        int updNum = 0;
        int addNum = 0;
        for (DynamicObject manu : manuBill) {
            // The transmit time decides which mapping row is in effect; a null value means no
            // mapping can match.
            final Date bizDate = manu.getDate("transmittime");
            // Lines with `sotype` `WPB` are handled as outsourced: they skip the work-center
            // lookup and are sourced as `om_mftorder`.
            boolean isOutSource = "WPB".equals(manu.getString("sotype"));
            // The resolution order is manufacturing org first, then work center (for
            // non-outsourced lines only), then producing department. The first hit wins.
            DynamicObject centerInfo = getCostCenterBySrcBillDate(bizDate, costInfo.get(manu.getLong("org") + "@bos_org"));
            boolean isprocedure = manu.getBoolean("isprocedure");
            // 找不到工厂和成本中心的对应关系,找工作中心和成本中心映射关系
            if (centerInfo == null && !isOutSource) {
                // Process-routed lines take their work center from the entry map built out of the
                // bill collection; other lines read the `workcenter` field directly.
                if (isprocedure) {
                    centerInfo = getCostCenterBySrcBillDate(bizDate, costInfo.get(manuEntryIdAndWorkCenterMap.get(manu.getLong("entryId")) + "@mpdm_workcentre"));
                } else {
                    centerInfo = getCostCenterBySrcBillDate(bizDate, costInfo.get(manu.getLong("workcenter") + "@mpdm_workcentre"));
                }
            }
            // 找不到工作中心和成本中心的对应关系,找生产部门和成本中心映射关系
            if (centerInfo == null) {
                centerInfo = getCostCenterBySrcBillDate(bizDate, costInfo.get(manu.getLong("producedept") + "@bos_adminorg"));
            }
            // 找不到生产部门和成本中心的对应关系
            if (centerInfo == null) {
                // Errors are keyed as `billno@seq`, so each order line has its own error slot in
                // the context.
                getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                        String.format(ResManager.loadKDString("工单%1$s行号%2$s找不到对应的成本中心，该单导入结束。",
                                "AcaPlannedImportDataForPZAction_43", "macc-cad-mservice", new Object[0]), manu.getString("billno"), manu.getString("seq")));
                logger.info("工单{}行号{}找不到对应的成本中心，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }
            // 生产工单所对应的成本核算对象
            DynamicObject curCostObject = getCostObjectInfo(acctOrg, centerInfo.getLong("costcenter"), manu, matCost, materialMap);
            if (curCostObject == null) {
                getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                        String.format(ResManager.loadKDString("工单“%1$s”行号%2$s没有对应的成本核算对象，该单导入结束。",
                                "AcaPlannedImportDataForPZAction_44", "macc-cad-mservice", new Object[0]), manu.getString("billno"), manu.getString("seq")));
                logger.info("工单{}行号{}没有对应的成本核算对象，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }
            // For example, order id 10 with entry id 20 gives the key `10-20`, which is matched
            // against the existing-bill maps.
            String idAndEntryId = manu.getString("id") + "-" + manu.getString("entryid");
            // 表示需要更新的计划单
            boolean isNeedChangeData = changePlannedMap.containsKey(idAndEntryId);
            // 表示需要更新关闭状态的计划单
            boolean isStatusChangeData = changeStatusMap.containsKey(idAndEntryId);
            // 未开工的工单不引入
            DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cad_plannedoutputbill");
            // The not-started check comes after cost-center and cost-object resolution, so those
            // errors take precedence for a not-started line.
            if ("A".equals(manu.getString("taskstatus"))) {
                getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                        String.format(ResManager.loadKDString("工单“%1$s”行号%2$s任务状态为未开工状态，该单导入结束。",
                                "AcaPlannedImportDataForPZAction_45", "macc-cad-mservice", new Object[0]), manu.getString("billno"), manu.getString("seq")));
                logger.info("工单{}行号{}的任务状态为未开工状态，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }
            // Each change log linked to this line produces its own bill, separate from the bill
            // for the line itself.
            Set<MftOrderLog> mftOrderLogs = createPlanDataByLogMap.get(idAndEntryId);
            if (mftOrderLogs != null) {
                for (MftOrderLog mftOrderLog : mftOrderLogs) {
                    String logKey = idAndEntryId + "-" + mftOrderLog.getLogId();
                    String billNo = manu.getString("billno").concat("-").concat(manu.getString("seq")).concat("-").concat(mftOrderLog.getBillNo());
                    if (billNo.length() > 255) {
                        billNo = billNo.substring(0, 255);
                    }
                    // 同批次同步的日志已经创建过计划产量归集单则不需要再去保存
                    if (willSavePlanBillNoSet.contains(billNo)) {
                        getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                                String.format(ResManager.loadKDString("工单“%1$s”行号%2$s日志id“%3$s”已存在同批次其他成本中心计划产量归集差异单据，该单导入结束。",
                                        "AcaPlannedImportDataForPZAction_46", "macc-cad-mservice", new Object[0]), manu.getString("billno"), manu.getString("seq"), mftOrderLog.getLogId()));
                        logger.info("工单{}行号{}日志id{}已存在同批次其他成本中心计划产量归集差异单据，该单引入结束！", manu.getString("billno"), manu.getString("seq"), mftOrderLog.getLogId());
                        continue;
                    }
                    // A log bill is updated only when `existsManu` holds its `id-entryid-logId`
                    // key and the line as a whole is flagged as changed.
                    boolean existsLogKey = existsManu.contains(logKey);
                    // 已经存在并且没有更新计划单据的日志
                    if (existsLogKey && !isNeedChangeData && !isStatusChangeData) {
                        getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                                String.format(ResManager.loadKDString("工单“%1$s”行号%2$s日志id“%3$s”已存在计划产量归集差异单据，且没有数据变化，该单导入结束。",
                                        "AcaPlannedImportDataForPZAction_47", "macc-cad-mservice", new Object[0]), manu.getString("billno"), manu.getString("seq"), mftOrderLog.getLogId()));
                        logger.info("工单{}行号{}日志id{}已存在计划产量归集差异单据，且没有数据变化，该单引入结束！", manu.getString("billno"), manu.getString("seq"), mftOrderLog.getLogId());
                        continue;
                    }
                    DynamicObject logPlan = BusinessDataServiceHelper.newDynamicObject("cad_plannedoutputbill");
                    if (!existsLogKey) {
                        addNum++;
                        logPlan.set("id", 0L); // 新增
                    } else {
                        updNum++;
                        // The existing bill is looked up by the log key; the fresh object created
                        // above is discarded.
                        logPlan = changePlannedMap.get(logKey);
                    }
                    // The shared setter runs first and writes the line's number and quantity; the
                    // next lines then overwrite those with log-specific values. Reversing the
                    // order would lose them.
                    setValuePlanData(appNum, userId, date, manu, isOutSource, curCostObject, logPlan);
                    logPlan.set("billno", billNo);
                    logPlan.set("qty", mftOrderLog.getChangeQty());
                    //在制品数量
                    BigDecimal totalinQty = logPlan.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO : logPlan.getBigDecimal("totalinqty");
                    // The work-in-process quantity is the log's change quantity minus the
                    // transferred quantity, floored at zero. For example, a change of 30 with 50
                    // already transferred gives −20, which is stored as 0.
                    totalinQty = mftOrderLog.getChangeQty().subtract(totalinQty);
                    totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;
                    logPlan.set("wipqty", totalinQty);
                    logPlan.set("fromlogid", mftOrderLog.getLogId());
                    logPlan.set("source", mftOrderLog.getSource());
                    // Sources 6 to 9 pick the log entity; any other source leaves the source bill
                    // type empty.
                    String billtype = "";
                    if ("6".equals(mftOrderLog.getSource())) {
                        billtype = "pom_xmftorderlog";
                    } else if ("7".equals(mftOrderLog.getSource())) {
                        billtype = "om_xmftorderlog";
                    } else if ("8".equals(mftOrderLog.getSource())) {
                        billtype = "pom_mftorder_splitlog";
                    } else if ("9".equals(mftOrderLog.getSource())) {
                        billtype = "om_mftorder_splitog";
                    }
                    logPlan.set("srcbilltype", billtype);
                    // Replaces the transmit time set by `setValuePlanData` with the log's own
                    // business time.
                    logPlan.set("bizdate", mftOrderLog.getBizTime());
                    plannedBill.add(logPlan);
                }
            }
            // 已存在计划单 看计划单有没有变化
            if (existsManu.contains(idAndEntryId) && !isNeedChangeData && !isStatusChangeData) {
                logger.info("工单{}行号{}已存在计划产量归集单据，且没有数据变化，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                logger.info("工单{}行号{}已存在计划产量归集单据，且没有数据变化，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }
            // 计划单编号
            String billNo = manu.getString("billno") + "-" + manu.getString("seq");
            // 新增
            if (!existsManu.contains(idAndEntryId) && existBillNos.contains(billNo)) {
                getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                        String.format(ResManager.loadKDString("工单“%1$s”行号%2$s已存在相同编号的计划产量归集单，该单导入结束。",
                                "AcaPlannedImportDataForPZAction_48", "macc-cad-mservice", new Object[0]), manu.getString("billno"), manu.getString("seq")));
                logger.info("工单{}行号{}的已存在相同编号的计划产量归集单，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }
            if (willSavePlanBillNoSet.contains(billNo)) {
                getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")),
                        String.format(ResManager.loadKDString("工单“%1$s”行号%2$s已存在同批次其他成本中心计划产量归集差异单据，该单导入结束。",
                                "AcaPlannedImportDataForPZAction_49", "macc-cad-mservice", new Object[0]), manu.getString("billno"), manu.getString("seq")));
                logger.info("工单{}行号{}已存在同批次其他成本中心计划产量归集差异单据，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }
            // When both a data change and a status change are flagged, the data-change branch wins
            // and `checkPlanStatus` is not consulted.
            if (!isNeedChangeData && !isStatusChangeData) {
                addNum++;
                plan.set("id", 0L); // 新增
            } else if (isNeedChangeData) {
                updNum++;
                plan = changePlannedMap.get(idAndEntryId);
            } else {
                plan = changeStatusMap.get(idAndEntryId);
                // A status-only update that `checkPlanStatus` rejects is neither added nor
                // counted.
                if (checkPlanStatus(manu, curCostObject, plan)) {
                    continue;
                }
                updNum++;
            }
            setValuePlanData(appNum, userId, date, manu, isOutSource, curCostObject, plan);
            plannedBill.add(plan);
        }
        // Counters are added to the context totals, so they accumulate across ranges and
        // organizations in one run.
        getPlannedContext().setAddNum(getPlannedContext().getAddNum() + addNum);
        getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum() + updNum);
        logger.info("新增的计划产量归集单:{}", plannedBill.size());
        return plannedBill;
    }

    /**
     * Returns the first mapping row whose interval contains the date: `effectdate` is inclusive
     * and `expdate` exclusive. With effect time t and expiry t+10, a date of exactly t+10 does not
     * match. A null date or an empty list returns null.
     */
    private static DynamicObject getCostCenterBySrcBillDate(Date bizDate, List<DynamicObject> costCenterSourceList) {
        if (bizDate == null || CadEmptyUtils.isEmpty(costCenterSourceList)) {
            return null;
        }
        for (DynamicObject costCenterSource : costCenterSourceList) {
            if (costCenterSource.getDate("effectdate").getTime() <= bizDate.getTime()
                    && costCenterSource.getDate("expdate").getTime() > bizDate.getTime()) {
                return costCenterSource;
            }
        }
        return null;
    }

    private void setValuePlanData(String appNum, Long userId, Date date, DynamicObject manu, boolean isOutSource, DynamicObject curCostObject, DynamicObject plan) {
        // The bill number is `billno-seq`, for example `MO1-3`. Change-log bills overwrite it
        // afterwards.
        plan.set("billno", manu.getString("billno").concat("-").concat(manu.getString("seq")));
        Date transmittime = manu.getDate("transmittime");
        plan.set("bizdate", transmittime);
        plan.set("srctransmittime", transmittime);
        plan.set("planneddate", manu.getDate("planendtime"));
        plan.set("appnum", appNum);
        // 组织，成本中心
        plan.set("accountorg_id", curCostObject.getLong("org"));
        plan.set("costcenter_id", curCostObject.getLong("costcenter"));
        plan.set("manuorg_id", manu.getLong("org"));
        // 创建人，创建日期
        plan.set("creator", userId);
        plan.set("createtime", date);
        // 单据状态
        plan.set("billstatus", "C");
        // 审核人日期
        plan.set("auditor", userId);
        plan.set("auditdate", date);
        // 生产工单关闭状态，生产工单转入状态
        if (plan.getBoolean("closestatu") && "C".equals(manu.getString("bizstatus"))) {
            plan.set("closedatetime", manu.getDate("closetime"));
        } else if ("C".equals(manu.getString("planstatus")) && "C".equals(manu.getString("bizstatus"))) {
            plan.set("closeuser", userId);
            plan.set("closedatetime", manu.getDate("closetime"));
            plan.set("closestyle", "0");
            plan.set("closestatu", "1");
        } else if ("C".equals(manu.getString("planstatus")) && !"C".equals(manu.getString("bizstatus"))
        ) {
            plan.set("closeuser", 0L);
            plan.set("closedatetime", null);
            plan.set("closestyle", " ");
            plan.set("closestatu", "0");
        }
        // 来源
        plan.set("source", isOutSource ? "4" : "3");
        plan.set("srcbilltype", !isOutSource ? "pom_mftorder" : "om_mftorder");
        plan.set("sourcebill", manu.getLong("id"));
        plan.set("sourcebillentry", manu.getLong("entryid"));
        plan.set("sourcebiztime", manu.getDate("transmittime"));
        // 成本核算对象，产品，计量单位,辅助属性
        plan.set("costobject_id", curCostObject.getLong("id"));
        plan.set("material_id", manu.getLong("matmasterid"));
        plan.set("baseunit", manu.getLong("unit"));
        plan.set("auxpty", curCostObject.getLong("auxpty"));
        // A null order quantity is stored as zero, so the work-in-process subtraction below never
        // sees null.
        plan.set("qty", manu.getBigDecimal("qty") == null ? new BigDecimal(0) : manu.getBigDecimal("qty"));//计划产量
        //在制品数量（计划产量-累计转入数量）
        BigDecimal totalinQty = plan.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO : plan.getBigDecimal("totalinqty");
        // For example, a planned quantity of 100 with 40 already transferred gives 60; a
        // transferred amount above the plan gives 0.
        totalinQty = plan.getBigDecimal("qty").subtract(totalinQty);
        totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;
        plan.set("wipqty", totalinQty);
    }

    /**
     * Both conditions require a closed bill and a settled cost object and differ only in the
     * order's business status, so the method returns true whenever a closed bill's cost object is
     * settled.
     */
    @Override
    public boolean checkPlanStatus(DynamicObject manu, DynamicObject curCostObject, DynamicObject plan) {
        if (plan.get("closestatu") != null && plan.getBoolean("closestatu") && !"C".equals(manu.getString("bizstatus")) && CostObjectHelper.isSettlement(curCostObject.getLong("id"))) {
            logger.info("工单{}行号{}的对应的计划产量归集单已关闭,但工单未关，核算对象已结算不再引入，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
            return true;
        }
        if (plan.get("closestatu") != null && plan.getBoolean("closestatu") && "C".equals(manu.getString("bizstatus")) && CostObjectHelper.isSettlement(curCostObject.getLong("id"))) {
            logger.info("工单{}行号{}的对应的计划产量归集单已关闭,工单关闭，核算对象已结算不再引入，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
            return true;
        }
        return false;
    }

    /**
     * 获取生产工单对应关系成本中心的核算对象（key: org + "@" + costCenter + "@" + materialId + "@" + version + "@" + auxpty）
     */
    protected DynamicObject getCostObjectInfo(Long org, Long costCenter, DynamicObject manu, Map<String, DynamicObject> costObjects, Map<Long, Boolean> materialMap) {
        if (CadEmptyUtils.isEmpty(costObjects)) {
            return null;
        }
        String materialId = manu.getString("matmasterid");
        // The version stays 0 unless the order line enables material versions; then the BOM
        // version is used, so it must match the cost object's stored `bomversion`.
        Long version = 0L;
        // 生产订单
        String billtype = manu.getString("billtype");
        // The auxiliary property is resolved from the material record, the order line's auxiliary
        // value and the per-material flags in `materialMap` under the `BIZTYPE_PZ` value.
        Long auxpty = CostObjectHelper.getEffectCostAuxptyNew(CostObjectHelper.getMaterialById(Long.parseLong(materialId)), CostObjectHelper.getAuxptyByManuBill(billtype, manu.getLong("entryId")), materialMap, CostObjectEnum.BIZTYPE_PZ.getValue());
        boolean isenablematerialversion = manu.getBoolean("isenablematerialversion");
        if (isenablematerialversion) {
            version = manu.getLong("bomversion");
        }
        String key = org + "@" + costCenter + "@" + materialId + "@" + version + "@" + auxpty;
        return costObjects.get(key);
    }

    /**
     * 根据生产工单的物料，从成本核算对象表中获取核算组织、成本中心下已审核的核算对象（key: org + "@" + costcenter + "@" + material + "@" + bomversion + "@" + auxpty）
     */
    private Map<String, DynamicObject> getCostObjectMapByManuBillMaterial(Long accountOrg, Set<Long> costCenters, List<DynamicObject> manuBill) {
        Map<String, DynamicObject> costObjectMap = new HashMap<>();
        // 物料ID集
        Set<Long> materialId = new HashSet<>(1000);
        for (DynamicObject manu : manuBill) {
            materialId.add(manu.getLong("matmasterid"));
        }
        if (CadEmptyUtils.isEmpty(materialId)) {
            return costObjectMap;
        }
        // 条件设置
        QFilter qfMat = new QFilter("material", "in", materialId.toArray());
        QFilter qfOrg = new QFilter("org", "=", accountOrg);
        QFilter qfCostenters = new QFilter("costcenter", "in", costCenters);
        // Only audited cost objects of this organization and these cost centers are loaded. Lines
        // whose cost object is not audited therefore end with the no-cost-object error.
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C"); // 审核过的
        // 查询
        DynamicObjectCollection dyCostObject = QueryServiceHelper.query("cad_costobject",
                "id,srcbillnumber,srcbillrow,org,costcenter,material,bomversion,auxpty",
                new QFilter[]{qfMat, qfOrg, qfCostenters, qfBillStatus});
        // 存储数据
        for (DynamicObject cost : dyCostObject) {
            // Rows sharing the same key overwrite each other, so the last row returned for that
            // key is kept.
            String key = cost.getLong("org") + "@" + cost.getLong("costcenter") + "@" + cost.getLong("material") + "@" + cost.getLong("bomversion") + "@" + cost.getLong("auxpty");
            costObjectMap.put(key, cost);
        }
        return costObjectMap;
    }

}

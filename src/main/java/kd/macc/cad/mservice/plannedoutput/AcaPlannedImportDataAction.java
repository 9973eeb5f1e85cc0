/*
 * Gathers planned-output bills for the work-order costing method and adds them to the shared
 * planned context, which also holds the collect report, the error log, the add/update counters,
 * the work-order log map and the output bill list. doExecute walks each accounting org, finds its
 * cost centers under this costing method and the collection ranges for them, then loads production
 * or outsourced work-order lines per range. collectImportByPage resolves each line's cost center
 * and audited cost object, then hands off to getPlannedBill. getPlannedBill builds new bills or
 * reuses existing ones, fills them through setValuePlanData, and skips lines checkPlanStatus
 * rejects. The cost-object key built in getCostObjectMapByMaterial must line up with the one
 * getCostObjectInfo looks up, or every line fails with "no cost object".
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
 * Description：工单法的计划产量归集数据收集
 *
 */
@Deprecated
public class AcaPlannedImportDataAction extends BaseImportDataAction {
    private static final Log logger = LogFactory.getLog(AcaPlannedImportDataAction.class);

    @Override
    protected void doExecute() {
        // All inputs come from the planned context and its PlannedArgs; the work-order entry ids
        // and collect parameters are passed on unchanged to the bill queries.
        Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
        String appNum = plannedArgs.getAppNum();
        List<Long> manuOrgs = plannedArgs.getManuOrgs();// 生产组织
        List<Long> mftOrderEntryIds = plannedArgs.getMftOrderEntryIds();// 生产工单分录id
        Map<String, Object> collectParamMap = plannedArgs.getCollectParamMap();

        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
            // The lookup key is the org id with the enum's value appended as text, so org 100
            // gives "100" followed by that value; the context map must use the same concatenation.
            String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
            List<Long> reProduceCostCenters = getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
                logger.info("核算组织:{},没有工单成本下的成本中心，计划产量归集结束！", accountOrgId);
                // A return inside the forEach lambda only ends this org, and the loop moves on to
                // the next accounting org.
                return;
            }
            getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取工单成本法成本中心", "AcaPlannedImportDataAction_0",
                    "macc-cad-mservice", new Object[0]));
            getPlannedContext().getCollectReport().logCheckDesc(String.format(
                    ResManager.loadKDString("获取到工单成本法成本中心%s个。", "AcaPlannedImportDataAction_37", "macc-cad-mservice", new Object[0]),
                    reProduceCostCenters.size()));
            getPlannedContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
            Map<String, List<Long>> rangeCostCentersMap = getInnerSys(accountOrgId,
                    reProduceCostCenters, appNum);
            // When no range is configured, the report is marked REMIND and this org is skipped;
            // the cost-center count logged above still stands.
            if (rangeCostCentersMap == null || rangeCostCentersMap.size() == 0) {
                getPlannedContext().getCollectReport().logStatusChange(CollectStatus.REMIND,
                        ResManager.loadKDString("未获取到计划产量归集单据范围，工单法计划产量归集结束。",
                                "AcaPlannedImportDataAction_3", "macc-cad-mservice", new Object[0]));
                logger.info("核算组织{}，成本中心{}，未设置成本归集参数计划产量归集范围", accountOrgId, reProduceCostCenters);
                return;
            }
            // 根据不同参数分别查询
            String[] ranges = {"SCGD", "WWGD"};
            for (String range : ranges) {
                // The variable now holds only the cost centers configured for this range, not the
                // full list logged above.
                reProduceCostCenters = rangeCostCentersMap.get(range);
                if (reProduceCostCenters == null || reProduceCostCenters.isEmpty()) {
                    continue;
                }
                switch (range) {
                    case "SCGD":
                        getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("工单法-获取生产工单", "AcaPlannedImportDataAction_6",
                                "macc-cad-mservice", new Object[0]));
                        // 生产工单
                        DynamicObjectCollection manuBills = getAllManuBill(accountOrgId, reProduceCostCenters, manuOrgs,
                                appNum, mftOrderEntryIds, collectParamMap);
                        getPlannedContext().getCollectReport().logCheckDesc(String.format(
                                ResManager.loadKDString("工单法：获取到生产工单%s条。", "AcaPlannedImportDataAction_38",
                                        "macc-cad-mservice", new Object[0]),
                                manuBills.size()));
                        Map<Long, Long> manuEntryIdAndWorkCenterMap = CostObjectHelper
                                .getManuEntryIdAndWorkCenterMap(manuBills);
                        getPlannedContext().getCollectReport().logReportDetail(
                                ResManager.loadKDString("工单法-生产工单生成计划产量归集单", "AcaPlannedImportDataAction_8",
                                        "macc-cad-mservice", new Object[0]));
                        // Wrapping in a HashSet drops duplicate cost-center ids before they reach
                        // the cost-object query filter.
                        int mftCount = collectImportByPage(accountOrgId, new HashSet<>(reProduceCostCenters), manuOrgs,
                                manuBills, manuEntryIdAndWorkCenterMap, appNum);
                        getPlannedContext().getCollectReport()
                                .logCheckDesc(String.format(
                                        ResManager.loadKDString("工单法：生成计划产量归集单%s条。", "AcaPlannedImportDataAction_39",
                                                "macc-cad-mservice", new Object[0]),
                                        mftCount));
                        break;
                    case "WWGD":
                        getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("工单法-获取委外工单",
                                "AcaPlannedImportDataAction_12", "macc-cad-mservice", new Object[0]));
                        // 委外工单
                        DynamicObjectCollection outSourceManuBills = getAllOutSourceManuBill(accountOrgId,
                                reProduceCostCenters, manuOrgs, appNum, mftOrderEntryIds, collectParamMap);
                        getPlannedContext().getCollectReport().logCheckDesc(String.format(
                                ResManager.loadKDString("工单法：获取到委外工单%s条。", "AcaPlannedImportDataAction_40",
                                        "macc-cad-mservice", new Object[0]),
                                outSourceManuBills.size()));
                        Map<Long, Long> outSourceEntryIdAndWorkCenterMap = CostObjectHelper
                                .getManuEntryIdAndWorkCenterMap(outSourceManuBills);
                        getPlannedContext().getCollectReport().logReportDetail(
                                ResManager.loadKDString("工单法-委外工单生成计划产量归集单", "AcaPlannedImportDataAction_14",
                                        "macc-cad-mservice", new Object[0]));
                        int outCount = collectImportByPage(accountOrgId, new HashSet<>(reProduceCostCenters), manuOrgs,
                                outSourceManuBills, outSourceEntryIdAndWorkCenterMap, appNum);
                        getPlannedContext().getCollectReport()
                                .logCheckDesc(String.format(
                                        ResManager.loadKDString("工单法：生成计划产量归集%s条。", "AcaPlannedImportDataAction_41",
                                                "macc-cad-mservice", new Object[0]),
                                        outCount));
                        break;
                }
            }
            // Progress is refreshed once per accounting org, after both ranges, even if a range
            // produced nothing.
            refreshProgress(ResManager.loadKDString("工单成本法的数据处理已完成。", "AcaPlannedImportDataAction_20",
                            "macc-cad-mservice", new Object[0]),
                    7, 0, false);
        });
    }

    /**
     * 执行收集导入数据，返回生成的计划产量归集单数量
     *
     * @param accountOrg 核算组织
     * @param costCenters 成本中心List
     * @param manuOrgs 生产组织List
     * @param manuBills 生产工单或委外工单
     * @param manuEntryIdAndWorkCenterMap 生产工单分录id与关联的工作中心map
     * @param appNum 应用编码
     */
    private int collectImportByPage(Long accountOrg, Set<Long> costCenters, List<Long> manuOrgs,
                                    DynamicObjectCollection manuBills, Map<Long, Long> manuEntryIdAndWorkCenterMap, String appNum) {
        // Only the bill numbers are logged, mapped row by row, so a null collection logs as null
        // rather than failing.
        logger.info("计划产量归集获取到生产工单:{}", manuBills == null ? null
                : manuBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.toList()));
        if (manuBills == null || CadEmptyUtils.isEmpty(manuBills)) {
            return 0;
        }

        // Import-scope date windows for this org let getCenterByManuBill pick the cost center
        // valid at the work order's date; the result is grouped by a key that getCostCenter later
        // reads.
        List<Map<String, Date>> importScopeDate =
                getPlannedContext().getOrgImportScopeDate().get(accountOrg);

        // 根据生产工单，重新归组获取成本中心
        Map<String, List<DynamicObject>> costInfo = CostObjectHelper.getCenterByManuBill(
                manuBills.toArray(new DynamicObject[0]),
                new ArrayList<>(costCenters), manuEntryIdAndWorkCenterMap, importScopeDate);

        // 根据生产物料，重新归组获取已审核的成本对象
        Map<String, DynamicObject> matCost = getCostObjectMapByMaterial(costCenters, manuBills);

        // 生成计划产量归集单
        List<DynamicObject> plannedBill =
                getPlannedBill(accountOrg, costCenters, manuOrgs, manuBills, matCost, costInfo, manuEntryIdAndWorkCenterMap, appNum);

        // A null or empty result from getPlannedBill ends this range with 0, and nothing is added
        // to the context list.
        if (plannedBill == null || plannedBill.isEmpty()) {
            logger.info("核算组织:{},工单成本下的成本中心没有生成计划产量归集单，计划产量归集结束！", accountOrg);
            return 0;
        }
        // The returned count is the number of bills built here, both new and updated and including
        // log-based ones, matching what was appended to the context.
        getPlannedContext().getPlanOutPutBills().addAll(plannedBill);
        return plannedBill.size();
    }

    /**
     * 根据生产工单生成计划产量归集单（新增+修改）
     *
     * @param acctOrg 核算组织
     * @param costCenters 成本中心
     * @param manuOrgs 生产组织
     * @param matCost 物料成本对象字段
     */
    private List<DynamicObject> getPlannedBill(Long acctOrg, Set<Long> costCenters,
                                               List<Long> manuOrgs, List<DynamicObject> manuBill, Map<String, DynamicObject> matCost,
                                               Map<String, List<DynamicObject>> costInfo,
                                               Map<Long, Long> manuEntryIdAndWorkCenterMap, String appNum) {
        // The two maps and the bill-number list start empty and are passed to dealExistsManu.
        // Afterwards the loop treats a key in changePlannedMap as "existing bill with data
        // changes" and a key in changeStatusMap as "existing bill whose close state changed".
        Map<String, DynamicObject> changePlannedMap = new HashMap<>(16);
        Map<String, DynamicObject> changeStatusMap = new HashMap<>(16);
        // One user id and one timestamp are taken up front, so every bill built in this call
        // shares the same creator, auditor and times.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date date = TimeServiceHelper.now();
        List<DynamicObject> plannedBill = new ArrayList<>(10);
        List<String> existBillNos = new ArrayList<>(10);
        // 处理已存在的计划产量归集单，有修改日期修改标识
        Set<String> existsManu = dealExistsManu(acctOrg, costCenters, manuOrgs, manuBill, changePlannedMap, changeStatusMap, existBillNos, appNum);
        logger.info("已经存在的计划产量归集单:{}", existsManu);

        Map<String, Set<MftOrderLog>> createPlanDataByLogMap = getPlannedContext().getCreatePlanDataByLogMap();
        int updNum = 0;
        int addNum = 0;
        // Each line is checked in order: cost center, then audited cost object, then task status.
        // Only after those pass are log-based bills and the main bill for the line built, so the
        // first failed check logs under the "billno@seq" key and skips the rest.
        for (DynamicObject manu : manuBill) {
            // 按活动-工作中心获取成本中心，根据日期获取
            DynamicObject costCenter =
                    CostObjectHelper.getCostCenter(manu, costInfo, manuEntryIdAndWorkCenterMap);
            if (costCenter == null) {
                getPlannedContext().logErrorMsg(
                        manu.getString("billno").concat("@").concat(manu.getString("seq")),
                        String.format(ResManager.loadKDString("工单%1$s行号%2$s找不到对应的成本中心，该单导入结束。",
                                "AcaPlannedImportDataAction_49", "macc-cad-mservice", new Object[0]),
                                manu.getString("billno"), manu.getString("seq")));
                logger.info("工单{}行号{}找不到对应的成本中心，该单引入结束！", manu.getString("billno"),
                        manu.getString("seq"));
                continue;
            }
            // 根据工单+行号+成本中心+物料查找唯一已审核的成本对象,如果没有则跳过
            DynamicObject curCostObject =
                    getCostObjectInfo(acctOrg, costCenter.getLong("costcenter"), manu, matCost);
            if (curCostObject == null) {
                getPlannedContext().logErrorMsg(
                        manu.getString("billno").concat("@").concat(manu.getString("seq")),
                        ResManager.loadKDString("未找到已审核的成本核算对象。", "AcaPlannedImportDataAction_17",
                                "macc-cad-mservice", new Object[0]));
                logger.info("工单{}行号{}没有对应的成本核算对象，该单引入结束！", manu.getString("billno"),
                        manu.getString("seq"));
                continue;
            }
            // 判断是否存在的计划产量归集单且需要修改
            String idAndEntryId = manu.getString("id") + "-" + manu.getString("entryid");
            boolean isNeedChangeData = changePlannedMap.containsKey(idAndEntryId);
            boolean isStatusChangeData = changeStatusMap.containsKey(idAndEntryId);
            // 任务状态为未开工的工单跳过
            if ("A".equals(manu.getString("taskstatus"))) {
                getPlannedContext().logErrorMsg(
                        manu.getString("billno").concat("@").concat(manu.getString("seq")),
                        String.format(ResManager.loadKDString("工单“%1$s”行号%2$s的任务状态为未开工，该单导入结束。",
                                "AcaPlannedImportDataAction_50", "macc-cad-mservice", new Object[0]),
                                manu.getString("billno"), manu.getString("seq")));
                logger.info("工单{}行号{}的任务状态为未开工，该单引入结束！", manu.getString("billno"),
                        manu.getString("seq"));
                continue;
            }
            // 处理日志生成计划产量归集单
            Set<MftOrderLog> mftOrderLogs = createPlanDataByLogMap.get(idAndEntryId);
            if (mftOrderLogs != null) {
                for (MftOrderLog mftOrderLog : mftOrderLogs) {
                    String logKey = idAndEntryId + "-" + mftOrderLog.getLogId();
                    boolean existsLogKey = existsManu.contains(logKey);
                    // 日志已生成过单据且没有数据变化则跳过
                    if (existsLogKey && !isNeedChangeData) {
                        getPlannedContext().logErrorMsg(
                                manu.getString("billno").concat("@").concat(manu.getString("seq")),
                                String.format(ResManager.loadKDString(
                                        "工单“%1$s”行号%2$s日志id“%3$s”已存在计划产量归集差异单据，且没有数据变化，该单导入结束。",
                                        "AcaPlannedImportDataAction_51", "macc-cad-mservice",
                                        new Object[0]),
                                        manu.getString("billno"), manu.getString("seq"),
                                        mftOrderLog.getLogId()));
                        logger.info("工单{}行号{}日志id{}已存在计划产量归集差异单据，且没有数据变化，该单引入结束！",
                                manu.getString("billno"), manu.getString("seq"), mftOrderLog.getLogId());
                        continue;
                    }
                    DynamicObject logPlan = BusinessDataServiceHelper.newDynamicObject("cad_plannedoutputbill");
                    if (!existsLogKey) {
                        addNum++;
                        logPlan.set("id", 0L);
                    } else {
                        updNum++;
                        // The update path drops the fresh object and edits the existing bill
                        // stored under the log key, so its stored fields such as totalinqty stay
                        // in place.
                        logPlan = changePlannedMap.get(logKey);
                    }
                    logPlan.set("bizdate", manu.getDate("transmittime")); // 业务时间取工单传递时间
                    // setValuePlanData runs first and sets the plain "billno-seq" number, the line
                    // quantity and bizdate is later set again; the lines after it overwrite
                    // billno, qty, wipqty, source, srcbilltype and bizdate with the log's values,
                    // so this order must be kept.
                    setValuePlanData(appNum, userId, date, manu, curCostObject, logPlan);
                    // The log's bill number is appended, for example billno "MO001", seq "2" and
                    // log bill number 5 give "MO001-2-5".
                    String billNo = manu.getString("billno").concat("-").concat(manu.getString("seq"))
                            .concat("-").concat(String.valueOf(mftOrderLog.getBillNo()));
                    if (billNo.length() > 255) {
                        // The number is cut to its first 255 characters.
                        billNo = billNo.substring(0, 255);
                    }
                    logPlan.set("billno", billNo);
                    logPlan.set("qty", mftOrderLog.getChangeQty());
                    // Example: change quantity 10 with 4 already stored gives wipqty 6; with 12
                    // stored the result is -2, which is raised to 0.
                    BigDecimal totalinQty =
                            logPlan.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO
                                    : logPlan.getBigDecimal("totalinqty");
                    totalinQty = mftOrderLog.getChangeQty().subtract(totalinQty);// 变更数量减去已归集入库数量
                    totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;// 在制数量不小于0
                    logPlan.set("wipqty", totalinQty);
                    logPlan.set("fromlogid", mftOrderLog.getLogId());
                    logPlan.set("source", mftOrderLog.getSource());
                    String billtype = "";
                    // The log's source code picks the source bill type; any other source leaves it
                    // as the empty string.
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
                    // This replaces the transmit time set above, so a log bill's business date is
                    // the log's business time.
                    logPlan.set("bizdate", mftOrderLog.getBizTime());
                    plannedBill.add(logPlan);
                }
            }
            DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cad_plannedoutputbill");
            // The line's own bill already exists and neither map flags a change, so nothing is
            // rebuilt for it.
            if (existsManu.contains(idAndEntryId) && !isNeedChangeData && !isStatusChangeData) {
                getPlannedContext().logErrorMsg(
                        manu.getString("billno").concat("@").concat(manu.getString("seq")),
                        String.format(ResManager.loadKDString("工单“%1$s”行号%2$s已存在计划产量归集单据，且没有数据变化，该单导入结束。",
                                "AcaPlannedImportDataAction_52", "macc-cad-mservice", new Object[0]),
                                manu.getString("billno"), manu.getString("seq")));
                logger.info("工单{}行号{}已存在计划产量归集单据，且没有数据变化，该单引入结束！", manu.getString("billno"),
                        manu.getString("seq"));
                continue;
            }
            // The line proceeds if its own bill exists, or if no other bill already uses
            // "billno-seq". For example, "MO001-2" held by a different source line stops this
            // line, to avoid a second bill with the same number.
            if (existsManu.contains(idAndEntryId) || !existBillNos.contains(
                    manu.getString("billno") + "-" + manu.getString("seq"))) {
                // 没有相同编号的其他计划产量归集单，继续处理
            } else {
                getPlannedContext().logErrorMsg(
                        manu.getString("billno").concat("@").concat(manu.getString("seq")),
                        String.format(ResManager.loadKDString("工单“%1$s”行号%2$s已存在相同编号的计划产量归集单，该单导入结束。",
                                "AcaPlannedImportDataAction_53", "macc-cad-mservice", new Object[0]),
                                manu.getString("billno"), manu.getString("seq")));
                logger.info("工单{}行号{}的已存在相同编号的计划产量归集单，该单引入结束！", manu.getString("billno"),
                        manu.getString("seq"));
                continue;
            }
            // New bills get id 0 and the transmit time as business date; updates keep the business
            // date if it was edited by hand.
            if (!isNeedChangeData && !isStatusChangeData) {// 新增数据
                addNum++;
                plan.set("bizdate", manu.getDate("transmittime")); // 业务时间取工单传递时间
                plan.set("id", 0L);
            } else if (isNeedChangeData) {// 修改数据
                updNum++;
                plan = changePlannedMap.get(idAndEntryId);
                Boolean ismodifybizdate = plan.getBoolean("ismodifybizdate"); // 业务日期已手改不更新
                if (!ismodifybizdate) {
                    plan.set("bizdate", manu.getDate("transmittime")); // 业务时间取工单传递时间
                }
            } else {// 关闭与未关闭状态改变的
                plan = changeStatusMap.get(idAndEntryId);
                if (checkPlanStatus(manu, curCostObject, plan)) {
                    continue;
                }
                Boolean ismodifybizdate = plan.getBoolean("ismodifybizdate"); // 业务日期已手改不更新
                if (!ismodifybizdate) {
                    plan.set("bizdate", manu.getDate("transmittime")); // 业务时间取工单传递时间
                }
                updNum++;
            }
            setValuePlanData(appNum, userId, date, manu, curCostObject, plan);
            plannedBill.add(plan);

        }


        // Counts are added to the context totals rather than replacing them, so they build up
        // across ranges and accounting orgs; updates include log-based ones.
        getPlannedContext().setAddNum(getPlannedContext().getAddNum() + addNum);
        getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum() + updNum);
        logger.info("新增的计划产量归集单:{}", plannedBill.size());
        // Clearing the log map after the loop keeps this call's logs from being handled again by a
        // later range or org, as long as the context hands back the same map.
        getPlannedContext().getCreatePlanDataByLogMap().clear(); // 删除
        return plannedBill;// 新增+修改
    }

    /**
     * 判断已关闭的计划产量归集单在核算对象已结算时是否跳过导入
     *
     * @param manu 工单
     * @param curCostObject 核算对象
     * @param plan 计划产量归集单
     * @return true 表示该单不再导入
     */
    @Override
    public boolean checkPlanStatus(DynamicObject manu, DynamicObject curCostObject,
                                   DynamicObject plan) {
        // Both branches need a closed bill and a settled cost object, and differ only in whether
        // the work order's bizstatus is "C", which picks the logged message. The result is true
        // whenever the bill is closed and the cost object settled. isSettlement is evaluated last,
        // so it is only queried when the cheaper checks pass; the null check keeps getBoolean off
        // an unset close status.
        if (plan.get("closestatu") != null && plan.getBoolean("closestatu")
                && !"C".equals(manu.getString("bizstatus"))
                && CostObjectHelper.isSettlement(curCostObject.getLong("id"))) { // 归集单已关闭、工单未关，核算对象已结算
            // 该单导入结束
            getPlannedContext().logErrorMsg(
                    manu.getString("billno").concat("@").concat(manu.getString("seq")),
                    String.format(ResManager.loadKDString(
                            "工单“%1$s”行号%2$s对应的计划产量归集单已关闭,但工单未关，核算对象已结算不再导入，该单导入结束。",
                            "AcaPlannedImportDataAction_54", "macc-cad-mservice", new Object[0]),
                            manu.getString("billno"), manu.getString("seq")));
            logger.info("工单{}行号{}的对应的计划产量归集单已关闭,但工单未关，核算对象已结算不再引入，该单引入结束！",
                    manu.getString("billno"), manu.getString("seq"));
            return true;
        } else if (plan.get("closestatu") != null && plan.getBoolean("closestatu")
                && "C".equals(manu.getString("bizstatus"))
                && CostObjectHelper.isSettlement(curCostObject.getLong("id"))) { // 都关不管
            getPlannedContext().logErrorMsg(
                    manu.getString("billno").concat("@").concat(manu.getString("seq")),
                    String.format(ResManager.loadKDString(
                            "工单“%1$s”行号%2$s对应的计划产量归集单已关闭，工单关闭，核算对象已结算不再导入，该单导入结束。",
                            "AcaPlannedImportDataAction_55", "macc-cad-mservice", new Object[0]),
                            manu.getString("billno"), manu.getString("seq")));
            logger.info("工单{}行号{}的对应的计划产量归集单已关闭,工单关闭，核算对象已结算不再引入，该单引入结束！", manu.getString("billno"),
                    manu.getString("seq"));
            return true;
        }
        return false;
    }

    /**
     * 设置计划产量归集单字段值
     *
     * @param appNum 采集应用
     * @param userId 用户id
     * @param date 日期
     * @param manu 生产工单
     * @param curCostObject 核算对象
     * @param plan 计划产量归集单
     */
    private void setValuePlanData(String appNum, Long userId, Date date, DynamicObject manu,
                                  DynamicObject curCostObject, DynamicObject plan) {
        // The number is set here as "billno-seq"; callers building log bills overwrite it
        // afterward.
        plan.set("billno", manu.getString("billno").concat("-").concat(manu.getString("seq"))); // 工单+行号
        Date transmittime = manu.getDate("transmittime"); // 工单的传递时间
        plan.set("srctransmittime", transmittime); // 来源单据传递时间
        plan.set("planneddate", manu.getDate("planendtime")); // 计划完工时间
        plan.set("appnum", appNum);
        // Org and cost center come from the cost object, not the work order, so the bill follows
        // the cost object's own org.
        plan.set("accountorg_id", curCostObject.getLong("org"));
        plan.set("costcenter_id", curCostObject.getLong("costcenter"));
        plan.set("manuorg_id", manu.getLong("org"));
        plan.set("creator", userId);
        plan.set("createtime", date);
        // Every bill is written already in status "C" with the same user as creator and auditor,
        // including existing bills being updated.
        plan.set("billstatus", "C");
        plan.set("auditor", userId);
        plan.set("auditdate", date);

        // The branches are tried in order. A bill already closed whose order bizstatus is "C" only
        // gets a new close time. Planned and business close both "C" mark it closed by this user.
        // Planned "C" with business not "C" clears all close fields. Any other planned status
        // leaves them untouched.
        if (plan.getBoolean("closestatu") && "C".equals(manu.getString("bizstatus"))) {// 已关闭的只更新关闭时间
            plan.set("closedatetime", manu.getDate("closetime"));// 关闭时间
        } else if ("C".equals(manu.getString("planstatus"))
                && "C".equals(manu.getString("bizstatus"))) { // 计划关闭、业务关闭
            plan.set("closeuser", userId);// 关闭人
            plan.set("closedatetime", manu.getDate("closetime"));// 关闭时间
            plan.set("closestyle", "0");// 关闭方式
            plan.set("closestatu", "1");// 关闭状态为：已关闭 status
        } else if ("C".equals(manu.getString("planstatus"))
                && !"C".equals(manu.getString("bizstatus"))) {// 计划关闭（业务日期无、关闭用户、关闭日期、关闭状态、关闭方式为空）
            plan.set("closeuser", 0L);// 关闭人
            plan.set("closedatetime", null);// 关闭时间
            plan.set("closestyle", " ");// 关闭方式
            plan.set("closestatu", "0");// 关闭状态为：未关闭 status
        } // 计划未关不管
        plan.set("source", "PB".equals(manu.getString("sotype")) ? "3" : "4");// 来源单据类型3是生产工单，4委外工单
        plan.set("srcbilltype", "PB".equals(manu.getString("sotype")) ? "pom_mftorder"
                : "om_mftorder");// 来源单据类型
        plan.set("sourcebill", manu.getLong("id"));// 来源单据id
        plan.set("sourcebillentry", manu.getLong("entryid"));// 来源单据分录id
        plan.set("sourcebiztime", manu.getDate("transmittime"));// 来源单据业务时间
        // 设置核算对象等字段
        plan.set("costobject_id", curCostObject.getLong("id"));
        plan.set("material_id", manu.getLong("matmasterid"));
        plan.set("baseunit", manu.getLong("unit"));
        plan.set("auxpty", curCostObject.getLong("auxpty"));
        // A missing quantity becomes zero so the wipqty subtraction below never sees null.
        plan.set("qty", manu.getBigDecimal("qty") == null ? new BigDecimal(0) : manu.getBigDecimal("qty"));
        BigDecimal totalinQty =
                plan.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO : plan.getBigDecimal("totalinqty");
        // Example: qty 8 with 3 already stored gives wipqty 5; stored 10 gives -2, which is raised
        // to 0.
        totalinQty = plan.getBigDecimal("qty").subtract(totalinQty);// 变更数量减去已归集入库数量
        totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;// 在制数量不小于0
        plan.set("wipqty", totalinQty);
    }

    /**
     * 根据核算组织+成本中心+工单+分录+物料查找唯一已审核的成本对象
     *
     * @param org 核算组织id
     * @param costCenter 成本中心id
     * @param manu 生产工单
     * @param costObjects 成本对象
     */
    private DynamicObject getCostObjectInfo(Long org, Long costCenter, DynamicObject manu, Map<String, DynamicObject> costObjects) {
        // An empty map gives null, which getPlannedBill reports as no audited cost object for the
        // line.
        if (CadEmptyUtils.isEmpty(costObjects)) {
            return null;
        }
        StringBuilder coKey = new StringBuilder();
        // Example key: org 100, cost center 200, bill "MO001", entry 300, material 400 give
        // "100@200@MO001@300@400". Positions and separators must match the key built in
        // getCostObjectMapByMaterial, whose fourth part comes from the cost object's probill.
        coKey.append(org).append("@").append(costCenter).append("@").append(manu.getString("billno"))
                .append("@").append(manu.getString("entryid")).append("@")
                .append(manu.getString("matmasterid"));
        String key = coKey.toString();
        return costObjects.get(key);
    }

    /**
     * 根据物料获取成本对象Map
     *
     * @param costCenters 成本中心
     * @param manuBill 生产工单
     * @return 以核算组织@成本中心@工单号@分录@物料为键的已审核成本对象，无物料时为null
     */
    private Map<String, DynamicObject> getCostObjectMapByMaterial(Set<Long> costCenters, List<DynamicObject> manuBill) {
        Map<String, DynamicObject> costObjectMap = new HashMap<>();
        // Each line adds one material and one bill number, so the sets are empty only when
        // manuBill is empty; the sets also remove repeats before they go into the in-filters.
        Set<Long> materialId = new HashSet<>(16);
        Set<String> billno = new HashSet<>(16);
        for (DynamicObject manu : manuBill) {
            materialId.add(manu.getLong("matmasterid"));
            billno.add(manu.getString("billno"));
        }
        if (CadEmptyUtils.isEmpty(materialId)) {
            return null;
        }
        // Four filters are combined: source bill number, material, cost center, and billstatus
        // "C", the audited state in the method's doc. The query also selects fields that the map
        // key does not use.
        QFilter qfBillNo = new QFilter("srcbillnumber", "in", billno.toArray());
        QFilter qfMat = new QFilter("material", "in", materialId.toArray());
        QFilter qfCostenters = new QFilter("costcenter", "in", costCenters);
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
        DynamicObjectCollection dyCostObject = QueryServiceHelper.query("cad_costobject",
                "srcbillnumber,srcbillrow,probill,org.id org,costcenter.id costcenter,material.id matid,id,material.isenablematerialversion isenablematerialversion,bomversion,auxpty",
                new QFilter[]{qfBillNo, qfMat, qfCostenters, qfBillStatus});
        dyCostObject.forEach(cost -> {
            // HashMap.put keeps the last row for a repeated key and the displaced value is
            // ignored, so when several cost objects share a key, the row returned latest by the
            // query wins.
            DynamicObject object = costObjectMap.put(
                    cost.getString("org") + "@" + cost.getString("costcenter") + "@"
                            + cost.getString("srcbillnumber") + "@" + cost.getString("probill") + "@"
                            + cost.getString("matid"),
                    cost);
        });

        return costObjectMap;
    }

}

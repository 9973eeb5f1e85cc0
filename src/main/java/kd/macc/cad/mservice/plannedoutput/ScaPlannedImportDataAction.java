/*
 * Builds planned-output collection bills (cad_plannedoutputbill) from production and outsourced
 * manufacturing orders for cost centers that use the work-order costing method, one accounting
 * organization at a time. doExecute gathers the orders and hands them to collectImportByPage. That
 * method resolves each order's cost center and audited cost object, then getPlannedBill compares
 * the orders with existing bills through dealExistsManu. Each order line, and each change or split
 * log tied to it, then becomes a new, updated or reopened bill. The bills and the add, update and
 * delete counts go into the shared planned context, which is also where the log map and change
 * records come from.
 */
package kd.macc.cad.mservice.plannedoutput;

import com.alibaba.fastjson.JSON;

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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.dto.MftOrderLog;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/* ******************************
 *   计划产量引入实现类（SCA用）  *
 * ******************************
 */
@Deprecated
public class ScaPlannedImportDataAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(ScaPlannedImportDataAction.class);

    @Override
    protected void doExecute() {

        // Only the keys of this map are used below; the cost centers actually processed come from
        // the calculation-method map looked up per organization.
        Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
        String appNum = plannedArgs.getAppNum();
        List<Long> manuOrgs = plannedArgs.getManuOrgs();
        List<Long> mftOrderEntryIds = plannedArgs.getMftOrderEntryIds();
        Map<String, Object> collectParamMap = plannedArgs.getCollectParamMap();
        //遍历每个核算组织下的维护的成本中心
        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
            // The lookup key is the organization id with the work-order business type value
            // appended, so only cost centers of that method are collected here.
            String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
            List<Long> reProduceCostCenters = getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            // An organization with no work-order cost centers is skipped without touching its
            // existing bills; returning from the lambda moves on to the next organization.
            if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
                logger.info("核算组织:{},没有工单成本下的成本中心，计划产量归集结束！", accountOrgId);
                return;
            }
            getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取工单成本法成本中心", "ScaPlannedImportDataAction_0", "macc-cad-mservice"));
            getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到工单成本法成本中心“%s”个。", "ScaPlannedImportDataAction_15", "macc-cad-mservice"), reProduceCostCenters.size()));
            getPlannedContext().getCollectReport().setReProCostCenters(reProduceCostCenters);

            //获取工单成本法成本中心下的生产、委外工单
            getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("工单法成本中心获取生产工单数据", "ScaPlannedImportDataAction_3", "macc-cad-mservice"));
            DynamicObjectCollection manuBills = getAllManuBill(accountOrgId, reProduceCostCenters, manuOrgs, appNum, mftOrderEntryIds, collectParamMap);
            getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("工单法成本中心获取到生产工单数据%s条。", "ScaPlannedImportDataAction_16", "macc-cad-mservice"), manuBills.size()));

            getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("工单法成本中心获取委外工单数据", "ScaPlannedImportDataAction_5", "macc-cad-mservice"));
            // Outsourced orders are fetched separately and appended to the production orders
            // below, so one pass generates bills for both kinds.
            DynamicObjectCollection outSourceManuBills = getAllOutSourceManuBill(accountOrgId, reProduceCostCenters, manuOrgs, appNum, mftOrderEntryIds, collectParamMap);
            getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("工单法成本中心获取到委外产工单数据%s条。", "ScaPlannedImportDataAction_17", "macc-cad-mservice"), outSourceManuBills.size()));
            // 合并数据
            manuBills.addAll(outSourceManuBills);
            //按成本中心生成计划产量归集
            Set<Long> costCenterIdSet = new HashSet<>(reProduceCostCenters);
            getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("生产/委外工单及非跨期变更/拆分单生成计划产量归集", "ScaPlannedImportDataAction_8", "macc-cad-mservice"));
            // The returned count covers new, updated and log-based bills together, since all of
            // them are added to the result list.
            int generateCount = collectImportByPage(accountOrgId, costCenterIdSet, manuOrgs, manuBills, appNum, mftOrderEntryIds);
            String checkDesc = ResManager.loadKDString("工单成本法归集到计划产量%s个。", "ScaPlannedImportDataAction_9", "macc-cad-mservice");
            getPlannedContext().getCollectReport().logCheckDesc(String.format(checkDesc, generateCount));
        });

    }

    /**
     * @Description 生成计划产量归集单（新增和变更），返回生成数量
     **/
    private int collectImportByPage(Long accountOrg, Set<Long> costCenters, List<Long> manuOrgs, DynamicObjectCollection manuBills, String appNum, List<Long> mftOrderEntryIds) {

        //生成计划产量归集单
        logger.info("计划产量归集获取到生产工单:{}",
            manuBills == null ? null : manuBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.toList()));
        // An empty or null order list yields zero and skips the existing-bill comparison, so no
        // deletions happen on this path.
        if (manuBills == null || CadEmptyUtils.isEmpty(manuBills)) {
            return 0;
        }
        // The work-center map and the organization's import date ranges are used to decide which
        // cost center each order line belongs to.
        Map<Long, Long> manuEntryIdAndWorkCenterMap = CostObjectHelper.getManuEntryIdAndWorkCenterMap(manuBills);
        List<Map<String, Date>> importScopeDate = getPlannedContext().getOrgImportScopeDate().get(accountOrg);
        Map<String, List<DynamicObject>> costInfo = CostObjectHelper.getCenterByManuBill(manuBills.toArray(new DynamicObject[0])
            , new ArrayList<>(costCenters), manuEntryIdAndWorkCenterMap, importScopeDate);
        // Cost objects are keyed by org@costcenter@billno@row@material so getCostObjectInfo can
        // pair each order line with exactly one audited cost object.
        Map<String, DynamicObject> matCost = getCostObjectMapByMaterial(costCenters, manuBills);
        List<DynamicObject> plannedBill = getPlannedBill(accountOrg, costCenters, manuOrgs, manuBills, matCost, costInfo, manuEntryIdAndWorkCenterMap, appNum, mftOrderEntryIds);
        if (plannedBill == null || plannedBill.isEmpty()) {
            logger.info("核算组织:{},工单成本下的成本中心没有生成计划产量归集单，计划产量归集结束！", accountOrg);
            return 0;
        }
        // The bills are only collected in the context here; saving them is left to whatever reads
        // getPlanOutPutBills afterwards.
        getPlannedContext().getPlanOutPutBills().addAll(plannedBill);
        return plannedBill.size();
    }

    /**
     * @Description 根据生产订单生成计划产量对象
     **/
    private List<DynamicObject> getPlannedBill(Long acctOrg, Set<Long> costCenters, List<Long> manuOrgs,
        List<DynamicObject> manuBill, Map<String, DynamicObject> matCost, Map<String, List<DynamicObject>> costInfo, Map<Long, Long> manuEntryIdAndWorkCenterMap, String appNum, List<Long> mftOrderEntryIds) {
        // Filled by dealExistsManu: bills whose order data changed go to changePlannedMap, bills
        // where only the status changed go to changeStatusMap, both keyed id-entryid or
        // id-entryid-logid.
        Map<String, DynamicObject> changePlannedMap = new HashMap<>(16);
        Map<String, DynamicObject> changeStatusMap = new HashMap<>(16);
        //获取当前用户id
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        //获取当前时间
        Date date = TimeServiceHelper.now();
        //待生成的计划产量归集单
        List<DynamicObject> plannedBill = new ArrayList<>(10);
        List<String> existBillNos = new ArrayList<>(10);
        // The returned set holds the keys of bills that already exist and are kept, in the same
        // key format as the two change maps.
        Set<String> existsManu = dealExistsManu(acctOrg, costCenters, manuOrgs, manuBill, changePlannedMap, changeStatusMap, existBillNos, appNum, mftOrderEntryIds);
        logger.info("已经存在的计划产量归集单:{}", existsManu);
        Map<String, Set<MftOrderLog>> createPlanDataByLogMap = getPlannedContext().getCreatePlanDataByLogMap();
        int updNum = 0, addNum = 0;
        for (DynamicObject manu : manuBill) {
            // Lines with no resolvable cost center or no audited cost object are skipped before
            // any counter changes; the second case is also logged as an error keyed billno@seq.
            DynamicObject costCenter = CostObjectHelper.getCostCenter(manu, costInfo, manuEntryIdAndWorkCenterMap);
            if (costCenter == null) {
                logger.info("工单{}行号{}找不到对应的成本中心，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }
            DynamicObject curCostObject = getCostObjectInfo(acctOrg, costCenter.getLong("costcenter"), manu, matCost);
            if (curCostObject == null) {
                getPlannedContext().logErrorMsg(manu.getString("billno").concat("@").concat(manu.getString("seq")), ResManager
                    .loadKDString("未找到已审核的成本核算对象。", "ScaPlannedImportDataAction_11", "macc-cad-mservice"));
                logger.info("工单{}行号{}没有对应的成本核算对象，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }
            String idAndEntryId = manu.getString("id") + "-" + manu.getString("entryid");
            boolean isNeedChangeData = changePlannedMap.containsKey(idAndEntryId);//是否需要更新变更
            boolean isStatusChangeData = changeStatusMap.containsKey(idAndEntryId);
            DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cad_plannedoutputbill");
            // Lines whose task status is "A" (not started) produce no bill at all, including no
            // log-based bills.
            if ("A".equals(manu.getString("taskstatus"))) {
                logger.info("工单{}行号{}的任务状态是未开工状态，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }
            //读取日志关联单据的数量进行新增
            Set<MftOrderLog> mftOrderLogs = createPlanDataByLogMap.get(idAndEntryId);
            // Each change or split log tied to this order line becomes its own bill, keyed with
            // the log id so it can live beside the line's main bill.
            if (mftOrderLogs != null) {
                for (MftOrderLog mftOrderLog : mftOrderLogs) {
                    String logKey = idAndEntryId + "-" + mftOrderLog.getLogId();
                    // A log bill that already exists is rebuilt only when the order line itself
                    // was flagged as changed in either change map.
                    if (existsManu.contains(logKey) && !isNeedChangeData && !isStatusChangeData) {
                        logger.info("工单{}行号{}日志id{}已存在计划产量归集差异单据，且没有数据变化，该单引入结束！", manu.getString("billno"), manu.getString("seq"), mftOrderLog.getLogId());
                        continue;
                    }
                    DynamicObject logPlan =
                        BusinessDataServiceHelper.newDynamicObject("cad_plannedoutputbill");
                    // A new log bill gets id 0 so it is inserted; an existing one is taken from
                    // changePlannedMap under the log key so the save updates that row.
                    if (!existsManu.contains(logKey)) {
                        addNum++;
                        logPlan.set("id", 0L);
                    } else {
                        updNum++;
                        logPlan = changePlannedMap.get(logKey);
                    }
                    // setValuePlanData runs first because it fills billno, qty, wipqty, source,
                    // srcbilltype and bizdate from the order; the lines after it overwrite those
                    // fields with the log's values.
                    setValuePlanData(appNum, userId, date, manu, curCostObject, logPlan);
                    // Log bill numbers are order billno-seq-logbillno; anything beyond 255
                    // characters is cut, so a 260-character result keeps its first 255.
                    String billNo = manu.getString("billno").concat("-").concat(manu.getString("seq")).concat("-").concat(String.valueOf(mftOrderLog.getBillNo()));
                    if (billNo.length() > 255) {
                        billNo = billNo.substring(0, 255);
                    }
                    logPlan.set("billno", billNo);
                    logPlan.set("qty", mftOrderLog.getChangeQty());
                    BigDecimal totalinQty = logPlan.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO : logPlan.getBigDecimal("totalinqty");
                    // Work-in-progress is the log's changed quantity minus what is already stocked
                    // in, floored at zero: change 100 with 30 stocked in gives 70, with 120
                    // stocked in gives 0.
                    totalinQty = mftOrderLog.getChangeQty().subtract(totalinQty);
                    totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;
                    logPlan.set("wipqty", totalinQty);
                    logPlan.set("fromlogid", mftOrderLog.getLogId());
                    logPlan.set("source", mftOrderLog.getSource());
                    // Log sources 6 and 7 are production and outsourcing change logs, 8 and 9 are
                    // production and outsourcing split logs; any other source leaves the type
                    // empty.
                    String billtype = "";
                    // 生产变更日志
                    if ("6".equals(mftOrderLog.getSource())) {
                        billtype = "pom_xmftorderlog";
                        // 委外变更日志
                    } else if ("7".equals(mftOrderLog.getSource())) {
                        billtype = "om_xmftorderlog";
                        // 生产拆分日志
                    } else if ("8".equals(mftOrderLog.getSource())) {
                        billtype = "pom_mftorder_splitlog";
                        // 委外拆分日志
                    } else if ("9".equals(mftOrderLog.getSource())) {
                        billtype = "om_mftorder_splitog";
                    }
                    logPlan.set("srcbilltype", billtype);
                    logPlan.set("bizdate", mftOrderLog.getBizTime());
                    plannedBill.add(logPlan);
                }
            }
            // The main bill for the line is handled after its log bills, so a line whose main bill
            // is unchanged can still emit log bills above.
            if (existsManu.contains(idAndEntryId) && !isNeedChangeData && !isStatusChangeData) {
                logger.info("工单{}行号{}已存在计划产量归集单据，且没有数据变化，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }
            // 去除日志id情况下，已经存在旧数据且billno也相同的，不再引入
            if (!existsManu.contains(idAndEntryId) && existBillNos.contains(manu.getString("billno") + "-" + manu.getString("seq"))) {
                logger.info("工单{}行号{}的已存在相同编号的计划产量归集单，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                continue;
            }
            // Three outcomes: no change flag means a new bill with id 0; a data change reuses the
            // stored bill; a status-only change reuses it but may still be skipped by
            // checkPlanStatus.
            if (!isNeedChangeData && !isStatusChangeData) {
                addNum++;
                plan.set("id", 0L);
            } else if (isNeedChangeData) {
                updNum++;
                plan = changePlannedMap.get(idAndEntryId);
            } else {
                plan = changeStatusMap.get(idAndEntryId);
                if (checkPlanStatus(manu, curCostObject, plan)) {
                    continue;
                }
                updNum++;
            }
            setValuePlanData(appNum, userId, date, manu, curCostObject, plan);
            plannedBill.add(plan);
        }
        // Counts are added to the context's running totals because this method runs once per
        // accounting organization.
        getPlannedContext().setAddNum(getPlannedContext().getAddNum() + addNum);
        getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum() + updNum);
        logger.info("新增的计划产量归集单:{}", plannedBill.size());
        // Clearing the log map means its entries are used by this call only; a later call sees
        // only logs added after this point.
        getPlannedContext().getCreatePlanDataByLogMap().clear();
        return plannedBill;
    }

    /**
     * 归集,变更数据赋值
     */
    private void setValuePlanData(String appNum, Long userId, Date date, DynamicObject manu, DynamicObject curCostObject, DynamicObject plan) {
        // The bill number is the order's billno and row seq joined by "-", which is also what
        // dealExistsManu collects as srcBillno for matching.
        plan.set("billno", manu.getString("billno").concat("-").concat(manu.getString("seq")));
        Date transmittime = manu.getDate("transmittime");
        plan.set("bizdate", transmittime);
        plan.set("srctransmittime", transmittime);
        plan.set("planneddate", manu.getDate("planendtime"));
        plan.set("appnum", appNum);
        plan.set("accountorg_id", curCostObject.getLong("org"));
        plan.set("costcenter_id", curCostObject.getLong("costcenter"));
        plan.set("manuorg_id", manu.getLong("org"));
        plan.set("creator", userId);
        plan.set("createtime", date);
        // Bills are written already audited: status "C" with the current user and time as both
        // creator and auditor.
        plan.set("billstatus", "C");
        plan.set("auditor", userId);
        plan.set("auditdate", date);
        // Sales order type "PB" marks a production order (source 3, pom_mftorder); every other
        // value is treated as outsourced (source 4, om_mftorder).
        plan.set("source", "PB".equals(manu.getString("sotype")) ? "3" : "4");
        plan.set("srcbilltype", "PB".equals(manu.getString("sotype")) ? "pom_mftorder" : "om_mftorder");
        plan.set("sourcebill", manu.getLong("id"));
        plan.set("sourcebillentry", manu.getLong("entryid"));
        plan.set("sourcebiztime", manu.getDate("transmittime"));
        plan.set("costobject_id", curCostObject.getLong("id"));
        plan.set("material_id", manu.getLong("matmasterid"));
        plan.set("baseunit", manu.getLong("unit"));
        plan.set("auxpty", curCostObject.getLong("auxpty"));
        // A missing order quantity becomes zero so the subtraction below cannot fail.
        plan.set("qty", manu.getBigDecimal("qty") == null ? new BigDecimal(0) : manu.getBigDecimal("qty"));
        // For an existing bill, stocked-in quantity is kept and wipqty is qty minus it, floored at
        // zero: qty 50 with 20 stocked in gives 30.
        BigDecimal totalinQty = plan.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO : plan.getBigDecimal("totalinqty");
        totalinQty = plan.getBigDecimal("qty").subtract(totalinQty);
        totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;
        plan.set("wipqty", totalinQty);
        // Close handling: a bill already closed whose order business status is "C" only refreshes
        // its close date; plan status "C" with business status "C" closes the bill with zero
        // work-in-progress; plan status "C" without business status "C" reopens it.
        if (plan.getBoolean("closestatu") && "C".equals(manu.getString("bizstatus"))) {
            plan.set("closedatetime", manu.getDate("closebookdate"));
        } else if ("C".equals(manu.getString("planstatus")) && "C".equals(manu.getString("bizstatus"))) {
            plan.set("closeuser", userId);
            plan.set("closedatetime", manu.getDate("closebookdate"));
            plan.set("closestyle", "0");
            plan.set("closestatu", "1");
            // A closed bill carries no work in progress, overriding the value computed above.
            plan.set("wipqty", BigDecimal.ZERO);
        } else if ("C".equals(manu.getString("planstatus")) && !"C".equals(manu.getString("bizstatus"))) {
            plan.set("closeuser", 0L);
            plan.set("closedatetime", null);
            plan.set("closestyle", " ");
            plan.set("closestatu", "0");
        }
    }

    /**
     * 是否需要跳过处理
     *
     * @param manu  生产工单内容
     * @param curCostObject 对应成本核算对象
     * @param plan  计划产量
     * @return boolean
     */
    @Override
    public boolean checkPlanStatus(DynamicObject manu, DynamicObject curCostObject, DynamicObject plan) {
        // The two checks together skip any bill that is closed while its cost object is settled,
        // whatever the order's business status; only the log message differs.
        if (plan.get("closestatu") != null && plan.getBoolean("closestatu") && !"C".equals(manu.getString("bizstatus"))) {
            if (CostObjectHelper.isSettlement(curCostObject.getLong("id"))) {
                logger.info("工单{}行号{}的对应的计划产量归集单已关闭,但工单未关，核算对象已结算不再引入，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                return true;
            }
        }
        if (plan.get("closestatu") != null && plan.getBoolean("closestatu") && "C".equals(manu.getString("bizstatus"))) {
            if (CostObjectHelper.isSettlement(curCostObject.getLong("id"))) {
                logger.info("工单{}行号{}的对应的计划产量归集单已关闭,工单关闭，核算对象已结算不再引入，该单引入结束！", manu.getString("billno"), manu.getString("seq"));
                return true;
            }
        }
        // Bills that are open, or closed with an unsettled cost object, go on to be updated.
        return false;
    }


    /**
     * @Description 处理已经导入的计划产量归集单
     **/
    private Set<String> dealExistsManu(Long acctOrg, Set<Long> costCenters, List<Long> manuOrgs, List<DynamicObject> manuBill, Map<String, DynamicObject> changePlanned,
        Map<String, DynamicObject> changeStatusMap, List<String> existBillNos, String appNum, List<Long> mftOrderEntryIds) {
        //需要返回的单据
        Set<String> needReturnInfo = new HashSet<>(16);
        // Keys for order lines and bills use "-" between id, entry id and log id; "@" separates
        // fields in the joined comparison strings.
        String sign = "-";
        String join = "@";
        String comp = "||";
        Set<Long> ids = new HashSet<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        Set<String> srcBillno = new HashSet<>(16);
        Map<String, String> newManuInfo = new HashMap<>(16);
        Map<String, String> newManuInfoByStatus = new HashMap<>(16);
        //先记录现有要处理的id与工单信息
        for (DynamicObject manu : manuBill) {
            ids.add(manu.getLong("id"));
            entryIds.add(manu.getLong("entryid"));
            // Only orders with plan status "C" are recorded as current data; other orders still
            // add their ids to the filters, but their existing bills fall into the delete branch
            // below.
            if ("C".equals(manu.getString("planstatus"))) {
                //key 为 生产工单id-分录id
                newManuInfo.put(manu.getString("id") + sign + manu.getString("entryid"), getJoinManuInfo(manu, join, true));
                newManuInfoByStatus.put(manu.getString("id") + sign + manu.getString("entryid"), getJoinManuInfoByStatus(manu, true));
                srcBillno.add(manu.getString("billno") + "-" + manu.getString("seq"));
            }
        }
        // With no order ids and no specific entries requested, every bill of the organization's
        // cost centers for the listed source types is deleted and nothing counts as existing.
        if ((ids.size() == 0 || entryIds.size() == 0) && CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            this.deleteAll(acctOrg, costCenters, appNum, new String[] {"pom_mftorder", "pom_xmftorderlog", "pom_mftorder_splitlog", "om_mftorder", "om_xmftorderlog", "om_mftorder_splitog", "om_mftorder_splitog"});
            return needReturnInfo;
        }
        QFilter qfSourceBill = new QFilter("sourcebill", "in", ids);
        qfSourceBill.and(new QFilter("sourcebillentry", "in", entryIds));
        QFilter qfBillNo = new QFilter("billno", "in", srcBillno);
        // Existing bills match either by source order and entry together or by billno-seq, and
        // always by application number.
        qfSourceBill = qfSourceBill.or(qfBillNo);
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        DynamicObjectCollection existPlans =
            QueryServiceHelper.query("cad_plannedoutputbill", "id,sourcebill,sourcebillentry,fromlogid",
                new QFilter[] {qfSourceBill, qfAppNum});
        // Bills created from a log carry a fromlogid and get a three-part key; others get the
        // two-part order key, matching what getPlannedBill looks up.
        existPlans.forEach(p -> {
            Long fromlogid = p.getLong("fromlogid");
            if (CadEmptyUtils.isEmpty(fromlogid)) {
                needReturnInfo.add(p.getString("sourcebill") + sign + p.getString("sourcebillentry"));
            } else {
                needReturnInfo.add(p.getString("sourcebill") + sign + p.getString("sourcebillentry") + sign + fromlogid);
            }
        });
        QFilter qfOrgAndCostCenter = new QFilter("accountorg", "=", -1L);
        if (!CadEmptyUtils.isEmpty(acctOrg)) {
            qfOrgAndCostCenter = new QFilter("accountorg", "in", acctOrg);
        }
        if (!CadEmptyUtils.isEmpty(costCenters)) {
            qfOrgAndCostCenter = qfOrgAndCostCenter.and(
                new QFilter("costcenter", "in", costCenters));
        }
        QFilter manuOrgQf = new QFilter("manuorg", ">=", 0L);
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            manuOrgQf = new QFilter("manuorg", "in", manuOrgs);
        }

        // Without specific entries, the scope is the import time window widened to bills of the
        // current orders; with specific entries, it is only those entries.
        QFilter qfbizTime = SysParamHelper.getImportTimeScope(acctOrg, "bizdate", appNum);
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            qfbizTime = qfbizTime.or(qfSourceBill);
        } else {
            qfbizTime = new QFilter("sourcebillentry", "in", mftOrderEntryIds);
        }

        QFilter[] qFilters = new QFilter[] {qfOrgAndCostCenter, qfbizTime, qfAppNum, manuOrgQf};
        // Plan fields are aliased to the field names read from orders (transmittime, planendtime,
        // matmasterid, unit, auxproperty) so the same join helpers can build old values from them.
        DynamicObjectCollection plannedBill =
            QueryServiceHelper.query("cad_plannedoutputbill",
                "id,accountorg,accountorg accountorg_id,costobject,costobject costobject_id,"
                    + "costcenter,costcenter costcenter_id,billno,billno Seq,bizdate transmittime,sourcebiztime,planneddate planendtime,material matmasterid,baseunit unit,auxpty auxproperty,qty,sourcebill,sourcebillentry,closestatu,fromlogid", qFilters);
        // Every bill number in scope is recorded so getPlannedBill can refuse to create a second
        // bill with the same number.
        plannedBill.forEach(p -> existBillNos.add(p.getString("billno")));
        logger.info("计划产量归集-处理源单-已存在的计划产量归集单：{}", existBillNos);
        // 如果查询出来为0，则表示没有以前的计划产量归集单，不用再进行以下操作
        if (plannedBill.size() == 0) {
            return needReturnInfo;
        }
        Map<Long, DynamicObject> plannedMap = getPlannedMap(plannedBill);
        Set<Long> needDeleteIds = new HashSet<>(16);
        Set<Long> needDeleteSrcIds = new HashSet<>(16);
        List<DynamicObject> costChangeRecords = new ArrayList<>(16);
        for (DynamicObject planned : plannedBill) {
            String key = planned.getString("sourcebill") + sign + planned.getString("sourcebillentry");
            String newVal = newManuInfo.get(key);
            String newStatus = newManuInfoByStatus.get(key);
            // For log bills the key gets the log id appended, while the new values are still
            // looked up by the plain order key.
            Long fromLogId = planned.getLong("fromlogid");
            if (!CadEmptyUtils.isEmpty(fromLogId)) {
                key = key + sign + fromLogId;
            }
            // A bill whose order line is absent from this run or lacks plan status "C" is deleted
            // when it has a source bill, and its key is dropped so it is not treated as existing.
            if (CadEmptyUtils.isEmpty(newVal)) {
                if (!CadEmptyUtils.isEmpty(planned.getLong("sourcebill"))) {
                    needDeleteIds.add(planned.getLong("id"));
                    needDeleteSrcIds.add(planned.getLong("sourcebill"));
                    needReturnInfo.remove(key);
                }
                // Bills on settled cost objects are also recorded as change records, whether or
                // not they are deleted.
                if (CostObjectHelper.isSettlement(planned.getLong("costobject"))) {
                    costChangeRecords.add(planned);
                }
            } else {
                needReturnInfo.add(key);
                String oldVal = getJoinManuInfo(planned, join, false);
                String oldStatus = getJoinManuInfoByStatus(planned, false);
                //日志数据或数据有变化时需更新，否则只判断状态是否变化
                if (!CadEmptyUtils.isEmpty(fromLogId) || !newVal.equals(oldVal)) {
                    changePlanned.put(key, plannedMap.get(planned.getLong("id")));
                } else if (!newStatus.equals(oldStatus)) {
                    changeStatusMap.put(key, plannedMap.get(planned.getLong("id")));
                }
            }
        }
        logger.info("计划产量归集-处理源单-需要删除的计划产量归集单:{}", needDeleteIds);
        // Deletion happens only in a full run; when specific entries are requested, bills to
        // delete are left in place.
        if (needDeleteIds.size() > 0 && needDeleteSrcIds.size() > 0 && CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            logger.info("需要删除的计划产量归集单:{}", JSON.toJSONString(needDeleteIds));
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cad_plannedoutputbill"), needDeleteIds.toArray(new Long[0]));
            //删除已有的变更记录，若有的话
            delChangeRecord(needDeleteSrcIds);
            getPlannedContext().setDelNum(getPlannedContext().getDelNum() + needDeleteIds.size());
        }
        logger.info("计划产量归集-处理源单-需要填写变更记录的条数:{}", costChangeRecords.size());
        if (costChangeRecords.size() > 0) {
            getPlannedContext().getChangeRecords().addAll(costChangeRecords);
        }
        return needReturnInfo;
    }





    /**
     * @Description 根据组织成本中心，单据，行，物料查找核算对象
     **/
    private DynamicObject getCostObjectInfo(Long org, Long costCenter, DynamicObject manu, Map<String, DynamicObject> costObjects) {
        // A null or empty map returns null, which makes getPlannedBill log every order line as
        // lacking an audited cost object.
        if (CadEmptyUtils.isEmpty(costObjects)) {
            return null;
        }
        StringBuilder coKey = new StringBuilder();
        // The key must match getCostObjectMapByMaterial's: the order's entry id here lines up with
        // the cost object's probill field there.
        coKey.append(org).append("@").append(costCenter).append("@").append(manu.getString("billno")).append("@").append(manu.getString("entryid")).append("@").append(manu.getString("matmasterid"));
        String key = coKey.toString();
        return costObjects.get(key);
    }

    /**
     * @Description 根据组织成本中心，单据，行，物料组装核算对象
     **/
    private Map<String, DynamicObject> getCostObjectMapByMaterial(Set<Long> costCenters, List<DynamicObject> manuBill) {
        Map<String, DynamicObject> costObjectMap = new HashMap<>();
        Set<Long> materialId = new HashSet<>(16);
        Set<String> billno = new HashSet<>(16);
        for (DynamicObject manu : manuBill) {
            materialId.add(manu.getLong("matmasterid"));
            billno.add(manu.getString("billno"));
        }
        // Materials are collected from every order, so this is empty, and null is returned, only
        // when the order list is empty.
        if (CadEmptyUtils.isEmpty(materialId)) {
            return null;
        }
        QFilter qfBillNo = new QFilter("srcbillnumber", "in", billno.toArray());
        QFilter qfMat = new QFilter("material", "in", materialId.toArray());
        QFilter qfCostenters = new QFilter("costcenter", "in", costCenters);
        // Only audited cost objects ("C") whose source bill number, material and cost center match
        // the current orders are loaded.
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
        DynamicObjectCollection dyCostObject = QueryServiceHelper.query("cad_costobject", "srcbillnumber,srcbillrow,probill," +
            "org.id org,costcenter.id costcenter,material.id matid,id,material.isenablematerialversion isenablematerialversion,bomversion,auxpty", new QFilter[] {qfBillNo, qfMat, qfCostenters, qfBillStatus});
        dyCostObject.forEach(cost -> {
            // If two cost objects produce the same key, the one read later replaces the earlier
            // one.
            DynamicObject object = costObjectMap.put(
                cost.getString("org") + "@" + cost.getString("costcenter") + "@" + cost.getString("srcbillnumber") +
                    "@" + cost.getString("probill") + "@" + cost.getString("matid"), cost);
        });
        return costObjectMap;
    }

}

/*
 * Gathers planned-output bills for the PZ costing method, merging them into state shared through
 * the planned context. For each accounting org that has cost centers under PZ, it walks the
 * collection configs whose calmethod is PZ. For each such config it resolves the cost-object rule
 * fields and the cost objects that already exist, then turns the source rows into bills.
 * Manufacturing-order sources go through getPlannedBill, which sorts each row into new,
 * data-changed, status-changed or skipped. Results feed the shared bill list, the add and update
 * counters, and the id-entryId map of existing bills, and CompletionSaveAction later saves that
 * bill list.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.dto.MftOrderLog;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class AcaPlannedImportDataForPZConfigAction extends BaseImportDataAction {

    private Log logger = LogFactory.getLog(AcaPlannedImportDataForPZConfigAction.class);

    @Override
    protected void doExecute() {
        Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getPlannedContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getPlannedContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getPlannedContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getPlannedContext().getCollConfigRuleMappingMap();
        // The cost centers worked on come from the list keyed by org id plus the PZ method value,
        // so only centers costed by PZ are processed for each org.
        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> { //循环核算组织
            // Plain string join, e.g. org 1001 gives "1001" directly followed by the PZ method
            // value.
            String key = accountOrgId + CostObjectEnum.BIZTYPE_PZ.getValue();
            List<Long> acctOrgPZCostCenters = getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            // Returning from the lambda ends only this org's pass; the remaining orgs are still
            // processed.
            if (CadEmptyUtils.isEmpty(acctOrgPZCostCenters)) {
                logger.info("核算组织:{},没有品种法下的成本中心，计划产量归集结束！", accountOrgId);
                return;
            }
            // The report's PZ cost center list is overwritten for each org, so after the loop it
            // holds the list of the last org that had one.
            getPlannedContext().getCollectReport().setPzCostCenters(acctOrgPZCostCenters);
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {

                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourceBill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                //成本核算类型为品种法的配置  获取到数据后的处理逻辑
                if (!CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod"))) {
                    // Configs costed by other methods are skipped here.
                    continue;
                }
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "AcaPlannedImportDataForPZConfigAction_41", "macc-cad-mservice"), sourcebillName));
                getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "AcaPlannedImportDataForPZConfigAction_42", "macc-cad-mservice"), sourcebillName, srcBills.size()));
                List<DynamicObject> plannedBillBySrcBill = new ArrayList<>(200);
                long costcalcdimension = config.getLong("costcalcdimension.id");
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                // A config whose dimension id has no rule entry is reported and skipped before any
                // cost-object query is made.
                if (CadEmptyUtils.isEmpty(dimension)) {
                    getPlannedContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AcaPlannedImportDataForPZConfigAction_4", "macc-cad-mservice"), String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "AcaPlannedImportDataForPZConfigAction_21", "macc-cad-mservice"), config.getString("number")));
                    continue;
                }
                // A TreeMap gives the rule field names a fixed sorted order, both for the
                // comma-joined field list below and for the map handed to getPlannedBill.
                TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
                if (collConfigRuleMappingMap.get(config.getLong("id")) != null) {
                    configRuleMappingMap.putAll(collConfigRuleMappingMap.get(config.getLong("id")));
                }
                Map<String, Map<String, DynamicObject>> existCostObjectMap = new HashMap<>(16);
                // Existing cost objects are loaded only when the config has rule fields; otherwise
                // the map stays empty and any row whose target bill carries no cost object finds
                // none.
                if (!CadEmptyUtils.isEmpty(configRuleMappingMap)) {
                    String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                    existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, acctOrgPZCostCenters, costObjectFields, plannedArgs.getAppNum());
                }
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”，处理源单。", "AcaPlannedImportDataForPZConfigAction_25", "macc-cad-mservice"), config.getString("number")));
                // Only the two manufacturing-order sources also get identryidMftLogMap; every
                // other source type goes to getPlannedBillBySrcBill.
                if ("pom_mftorder".equals(sourceBill) || "om_mftorder".equals(sourceBill)) {
                    plannedBillBySrcBill = getPlannedBill(accountOrgId, acctOrgPZCostCenters, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, getPlannedContext().getIdEntryIdCompleteMap(), getPlannedContext().getIdentryidMftLogMap(), getPlannedContext().getExistBillNos(), sourceBill, plannedArgs.getAppNum());
                } else {
                    plannedBillBySrcBill = getPlannedBillBySrcBill(accountOrgId, acctOrgPZCostCenters, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, getPlannedContext().getIdEntryIdCompleteMap(), getPlannedContext().getExistBillNos(), sourceBill, plannedArgs.getAppNum());
                }
                // The returned list is used here only for its size in the report.
                getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。", "AcaPlannedImportDataForPZConfigAction_26", "macc-cad-mservice"), plannedBillBySrcBill.size()));
            }
        });
    }



    /**
     * 根据源单关系得到计划产量归集单
     */
    private List<DynamicObject> getPlannedBill(Long acctOrg, List<Long> costCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                               Map<String, Map<String, DynamicObject>> existCostObjectMap,
                                               TreeMap<String, String> collConfigRuleMappingMap, Map<String, String> configMappingMap,
                                               Map<String, DynamicObject> idEntryIdCompleteMap, Map<String, List<String>> identryidMftLogMap, Set<String> existBillNos, String sourcebill, String appNum) {
        List<DynamicObject> plannedBill = new ArrayList<>(10);
        // An empty input returns before the context counters are updated and before the log map is
        // cleared.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap))
            return plannedBill;
        Map<String, DynamicObject> changePlannedMap = new HashMap<>(16);
        Map<String, DynamicObject> changeStatusMap = new HashMap<>(16);
        // dealExitsData fills the two change maps keyed by "id-entryId", given the config's mapped
        // field names as a fresh set.
        dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changePlannedMap, changeStatusMap, new HashSet<>(configMappingMap.keySet()), appNum, null);
        logger.info("已经存在的计划产量归集单:{}", existBillNos);
        Map<String, Set<MftOrderLog>> createPlanDataByLogMap = getPlannedContext().getCreatePlanDataByLogMap();
        int updNum = 0;
        int addNum = 0;
        PlannedContext context = getPlannedContext();
        List<DynamicObject> planOutPutList = getPlannedContext().getPlanOutPutBills();
        // Built once before the loop, so it holds bills gathered by earlier configs or orgs, not
        // those added during this call.
        Set<String> willSaveBillNoSet = planOutPutList.stream()
                .map(o -> o.getString("billno"))
                .collect(Collectors.toSet());
        // keySet is a live view, so removing entries from idEntryIdCompleteMap below also removes
        // them from existsIds.
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBills.getKey();
            DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
            // The map can hold rows of several source types; only rows of the requested type are
            // handled in this call.
            if (!sourcebill.equals(srcBill.getString("billtype"))) { //区分不同源单加工
                continue;
            }
            if (targetBill == null) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的计划产量归集单据。",
                                "AcaPlannedImportDataForPZConfigAction_44", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // For example, id 5 and entryId 7 give "5-7", the key form used by
            // idEntryIdCompleteMap and both change maps.
            String idAndEntryId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
            boolean isNeedChangeData = changePlannedMap.containsKey(idAndEntryId);
            boolean isStatusChangeData = changeStatusMap.containsKey(idAndEntryId);
            //已经存在的计划产量归集单不需要再导入-有数据修改的除外
            if (existsIds.contains(idAndEntryId) && !isNeedChangeData && !isStatusChangeData) {
                context.getCollectReport()
                        .logTip(ResManager.loadKDString("提示", "AcaPlannedImportDataForPZConfigAction_4", "macc-cad-mservice")
                                , String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在计划产量归集单据，且没有数据变化，该单导入结束。",
                                        "AcaPlannedImportDataForPZConfigAction_45", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在计划产量归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                // The row's existing bill is dropped from the shared map. For order sources, the
                // keys listed for it in identryidMftLogMap are dropped too, or those found by
                // removeExistMftOrderLog when that map is null.
                idEntryIdCompleteMap.remove(idAndEntryId);
                if ("pom_mftorder".equals(sourcebill) || "om_mftorder".equals(sourcebill)) {
                    if (identryidMftLogMap != null) {
                        List<String> keys = identryidMftLogMap.get(idAndEntryId);
                        if (keys != null) {
                            for (String key : keys) {
                                idEntryIdCompleteMap.remove(key);
                            }
                        }
                    } else {
                        removeExistMftOrderLog(idAndEntryId, idEntryIdCompleteMap);
                    }
                }
                continue;
            } else if (willSaveBillNoSet.contains(srcBill.getString("billno") + "-" + srcBill.getString("entryseq"))) {
                context.getCollectReport()
                        .logTip(ResManager.loadKDString("提示", "AcaPlannedImportDataForPZConfigAction_4", "macc-cad-mservice")
                                , String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已导入，该单导入结束。",
                                        "AcaPlannedImportDataForPZConfigAction_46", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            } else if (!existsIds.contains(idAndEntryId) && existBillNos.contains(srcBill.getString("billno") + "-" + srcBill.getString("entryseq"))) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "AcaPlannedImportDataForPZConfigAction_4", "macc-cad-mservice")
                        , String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在相同编号的计划产量归集单，该单导入结束。",
                                "AcaPlannedImportDataForPZConfigAction_47", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在相同编号的计划产量归集单，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                continue;
            }

            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。",
                                "AcaPlannedImportDataForPZConfigAction_48", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // Rows whose cost center lies outside this org's PZ list are skipped without any error
            // or tip.
            if (!costCenters.contains(costCenterId)) {
                continue;
            }

            DynamicObject costObject = null;
            // The target bill's own cost object is preferred. Otherwise the row's rule-field hash
            // is looked up under org id and center id joined without a separator, e.g. org 100 and
            // center 200 give "100200".
            if (targetBill.containsProperty("costobject") && targetBill.getDynamicObject("costobject") != null) {
                costObject = targetBill.getDynamicObject("costobject");
            } else {
                String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, collConfigRuleMappingMap);
                //这里需要根据该核算组织-该成本中心过滤一遍
                Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));
                costObject = matInfoList == null ? null : matInfoList.get(srcStr);
            }

            if (costObject == null) {
                // For the sca app the message also requires the cost object to be unsettled.
                if ("sca".equals(appNum)) {
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核且未结算的成本核算对象。",
                                    "AcaPlannedImportDataForPZConfigAction_49", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));
                } else {
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象。",
                                    "AcaPlannedImportDataForPZConfigAction_50", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));
                }
                continue;
            }


            //创建和修改日志
            generateMftOrderLogs(acctOrg, costCenterId, costObject, createPlanDataByLogMap, srcBill, targetBill, existsIds, changePlannedMap, plannedBill, configMappingMap, idEntryIdCompleteMap);

            // A row counts as new only when neither change map has its key; if both have it, the
            // data-change branch wins.
            if (!isNeedChangeData && !isStatusChangeData) { //新增
                addNum++;
                targetBill.set("costcenter_id", costCenterId);
                targetBill.set("costobject_id", costObject.getLong("id"));
                targetBill.set("auxpty", costObject.getLong("auxpty"));
                // Work in progress is qty minus total inbound qty, floored at zero and with a null
                // inbound treated as zero. For example, qty 10 and inbound 4 give 6, while qty 10
                // and inbound 12 give 0.
                BigDecimal totalinQty = targetBill.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO : targetBill.getBigDecimal("totalinqty");
                totalinQty = targetBill.getBigDecimal("qty").subtract(totalinQty);
                totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;
                targetBill.set("wipqty", totalinQty);
                // On a new bill the current user is stamped as both creator and auditor, with the
                // current time for both dates.
                targetBill.set("creator", RequestContext.get().getCurrUserId());
                targetBill.set("createtime", TimeServiceHelper.now());
                targetBill.set("auditor", RequestContext.get().getCurrUserId());
                targetBill.set("auditdate", TimeServiceHelper.now());
            } else if (isNeedChangeData) { //修改数据
                // The existing bill is taken out of the shared map and becomes the object placed
                // in the output list, so the changes land on it rather than on the converted
                // target.
                DynamicObject plan = idEntryIdCompleteMap.remove(idAndEntryId);
                // 前端是否允许修改汇报日期
                Boolean ismodifybizdate = plan.getBoolean("ismodifybizdate");
                //不允许修改时再覆盖业务日期
                if (!ismodifybizdate) {
                    plan.set("bizdate", targetBill.getDate("bizdate"));
                }
                // Only the fields named in the config mapping are copied over, plus the three
                // close fields below.
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String cost = configMapping.getKey();
                    plan.set(cost, targetBill.get(cost));
                }
                plan.set("closestatu", targetBill.get("closestatu"));
                plan.set("closestyle", targetBill.get("closestyle"));
                plan.set("closeuser", targetBill.get("closeuser"));
                targetBill = plan;
                updNum++;
            } else { //修改状态
                DynamicObject plan = idEntryIdCompleteMap.remove(idAndEntryId);
                // If checkPlanStatus returns true the row is dropped. Its existing bill has
                // already been removed from the shared map, and neither counter changes.
                if (checkPlanStatus(srcBill, costObject, plan)) {
                    continue;
                }
                // 前端是否允许修改汇报日期
                Boolean ismodifybizdate = plan.getBoolean("ismodifybizdate");
                //不允许修改时再覆盖业务日期
                if (!ismodifybizdate) {
                    plan.set("bizdate", targetBill.getDate("bizdate"));
                }
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String cost = configMapping.getKey();
                    plan.set(cost, targetBill.get(cost));
                }
                plan.set("closestatu", targetBill.get("closestatu"));
                plan.set("closestyle", targetBill.get("closestyle"));
                plan.set("closeuser", targetBill.get("closeuser"));
                targetBill = plan;
                updNum++;
            }
            plannedBill.add(targetBill);
        }
        //更新上下文的新增数和修改数
        getPlannedContext().setAddNum(getPlannedContext().getAddNum() + addNum);
        getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum() + updNum);
        //更新上下文的计划产量归集单
        getPlannedContext().getPlanOutPutBills().addAll(plannedBill);
        logger.info("新增的计划产量归集单:{}", plannedBill.size());
        // The per-run log map is emptied after each call, so the next config starts with none.
        getPlannedContext().getCreatePlanDataByLogMap().clear();
        return plannedBill;
    }

}

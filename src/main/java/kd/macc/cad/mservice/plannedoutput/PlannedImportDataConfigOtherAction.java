/*
 * Builds planned-output collection records from collection configuration schemes whose cost
 * calculation method is the work-order type and whose source bill is neither a production nor an
 * outsourced work order. doExecute runs every such scheme against each accounting org that has
 * work-order-method cost centers, and passes the scheme's converted source and target pairs to
 * getPlannedBill. getPlannedBill filters each pair, matches a cost object, and then either updates
 * an existing record or fills in a new target. All shared state lives in the planned context: the
 * preloaded maps, the collect report, the add and update counters, and the growing list of bills
 * to save. Later calls read that list to skip rows that are already queued.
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
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 导入归集配置方案关联的其它入库
 */
public class PlannedImportDataConfigOtherAction extends BaseImportDataAction {
    private Log logger = LogFactory.getLog(PlannedImportDataConfigOtherAction.class);

    /**
     * Reads the scheme maps from the context, then loops over orgs and schemes. It does nothing
     * when specific work-order entry ids were passed in the arguments.
     */
    @Override
    protected void doExecute() {
        Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
        PlannedArgs plannedArgs = this.getPlannedContext().getPlannedArgs();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getPlannedContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getPlannedContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getPlannedContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getPlannedContext().getCollConfigRuleMappingMap();
        //传递参数了，直接返回
        if(!CadEmptyUtils.isEmpty(plannedArgs.getMftOrderEntryIds())){
            return;
        }

        // The key is the org id text followed by the work-order biz type value. It is used to look
        // up that org's work-order-method cost centers. The lambda's own cost-center set is not
        // used for filtering.
        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
            String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
            List<Long> reProduceCostCenters = (List<Long>) getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            // Returning inside the lambda only skips this org; the remaining orgs are still
            // processed.
            if(CadEmptyUtils.isEmpty(reProduceCostCenters)){
                logger.info("核算组织:{},没有工单成本下的成本中心，计划产量归集结束！",accountOrgId);
                return;
            }
            // The report's cost centers are replaced for each org, so they always reflect the org
            // currently being processed.
            getPlannedContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourceBill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                if(!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod")) || "pom_mftorder".equals(sourceBill) || "om_mftorder".equals(sourceBill)){
                    //只处理成本核算方式为工单且源单不是生产工单、委外工单的配置方案
                    continue;
                }
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // This list is only used to report how many source rows the scheme returned.
                List<DynamicObject> srcBills = new ArrayList<DynamicObject>(srcAndTargetBillsMap.keySet());

                getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s","PlannedImportDataConfigOtherAction_41","macc-cad-mservice"),sourcebillName));
                getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。","PlannedImportDataConfigOtherAction_42","macc-cad-mservice"),
                        sourcebillName,srcBills.size()));
                // A scheme whose dimension id has no entry in dimensionAndRuleMap is reported as a
                // tip and skipped, and no records are built for it.
                long costcalcdimension = config.getLong("costcalcdimension.id");
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                if (CadEmptyUtils.isEmpty(dimension)) {
                    getPlannedContext().getCollectReport().logTip(ResManager.loadKDString("提示","PlannedImportDataConfigOtherAction_4","macc-cad-mservice"),
                            String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。","PlannedImportDataConfigOtherAction_21","macc-cad-mservice"),config.getString("number")));
                    continue;
                }
                // The rule mapping is copied into a fresh TreeMap so that a scheme without rules
                // gets an empty map instead of null. getPlannedBill tests it for emptiness before
                // reading the "probill" rule.
                TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
                if(collConfigRuleMappingMap.get(config.getLong("id"))!=null){
                    configRuleMappingMap.putAll(collConfigRuleMappingMap.get(config.getLong("id")));
                }
                String costObjectFields = "probill";
                // The outer key is the org id concatenated with the cost center id, and the inner
                // key is a source field value. The entry-id argument is always empty here because
                // of the early return above.
                Map<String, Map<String, DynamicObject>> existCostObjectMap =
                        CostObjectHelper.getExistCostObjectMap(accountOrgId, reProduceCostCenters, costObjectFields,plannedArgs.getAppNum(),plannedArgs.getMftOrderEntryIds());


                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                getPlannedContext().getCollectReport().logReportDetail(
                        String.format(ResManager.loadKDString("归集配置方案“%s”,处理源单。","PlannedImportDataConfigOtherAction_25","macc-cad-mservice"),
                                config.getString("number")));
                // The returned list is used only for the count in the report. The same bills are
                // also appended to the context's save list inside the call.
                List<DynamicObject> plannedBills = getPlannedBill(accountOrgId, reProduceCostCenters, srcAndTargetBillsMap,  existCostObjectMap, configRuleMappingMap, configMappingMap, getPlannedContext().getIdEntryIdCompleteMap(),getPlannedContext().getExistBillNos(),sourceBill,plannedArgs.getAppNum());
                getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据“%s”条。","PlannedImportDataConfigOtherAction_26","macc-cad-mservice"),plannedBills.size()));
            }
        });

    }


    /**
     * 获取对应的计划产量
     *
     * @param acctOrg            核算组织id
     * @param costCenters        成本中心
     * @param srcAndTargetBillsMap 源单与转换后的计划产量归集单
     * @param existCostObjectMap 现有的成本核算对象。外层key：核算组织id+成本中心id；   内层key：源单字段值
     * @param collConfigRuleMappingMap 匹配成本核算对象的字段映射
     * @param configMappingMap 归集配置的字段映射
     * @param idEntryIdCompleteMap 已存在的计划产量归集单，key：源单id-分录id
     * @param existBillNos 已存在的计划产量归集单编号
     * @param sourceBill 源单类型
     * @param appNum 应用编码
     * @return 新增或更新的计划产量归集单
     */
    private List<DynamicObject> getPlannedBill(Long acctOrg, List<Long> costCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                               Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> collConfigRuleMappingMap, Map<String, String> configMappingMap
            , Map<String, DynamicObject> idEntryIdCompleteMap,Set<String> existBillNos, String sourceBill, String appNum) {
        // Collects the records to save from this call: updated existing records and newly filled
        // targets.
        List<DynamicObject> plannedBill = new ArrayList<>(10);
        // With no pairs, the method returns at once and leaves the counters and the save list
        // untouched.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return plannedBill;
        }
        Map<String, DynamicObject> changePlannedMap=new HashMap<>(16);
        // dealExitsData receives the mapped field names and fills changePlannedMap. Its keys are
        // then read below as "sourceId-entryId" keys whose existing record must be updated.
        dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changePlannedMap,null, new HashSet<>(configMappingMap.keySet()),appNum,null);

        logger.info("已经存在的计划产量归集单:{}",existBillNos);
        int updNum=0;
        int addNum=0;
        PlannedContext context = getPlannedContext();
        List<DynamicObject> planOutPutList = getPlannedContext().getPlanOutPutBills();
        // This is a snapshot of the bill numbers already queued by earlier schemes or orgs in this
        // run. It is compared with "source billno-entryseq" to avoid importing the same row twice.
        Set<String> willSaveBillNoSet = planOutPutList.stream().map(planBill -> planBill.getString("billno"))
                .collect(Collectors.toSet());
        // This is a live view of the map's keys. The removals further down shrink it, so a handled
        // key no longer counts as existing for later pairs or later calls.
        Set<String> existsIds=idEntryIdCompleteMap.keySet();
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill=srcAndTargetBills.getKey();
            DynamicObject targetBill=srcAndTargetBillsMap.get(srcBill);

            // Only pairs whose source bill type equals the scheme's source bill are processed; the
            // rest are skipped silently.
            if (!sourceBill.equals(srcBill.getString("billtype"))){
                continue;
            }
            if(targetBill==null){
                // Errors are keyed as billno@entryseq@billtype. For example, bill SO1, row 2, type
                // X gives "SO1@2@X".
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                .concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的计划产量归集单据。", "PlannedImportDataConfigOtherAction_44", "macc-cad-mservice"),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }

            // This key matches the keys of idEntryIdCompleteMap. For example, source id 123 with
            // entry id 456 gives "123-456".
            String idAndEntryId=srcBill.getString("id")+"-"+srcBill.getString("entryId");
            boolean isNeedChangeData=changePlannedMap.containsKey(idAndEntryId);
            // The row already has a record and needs no change. Its entry is removed so it is
            // treated as handled, and nothing is saved for it.
            if(existsIds.contains(idAndEntryId)&& !isNeedChangeData){
                context.getCollectReport().logTip(ResManager.loadKDString("提示","PlannedImportDataConfigOtherAction_4","macc-cad-mservice"),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在计划产量归集单据，且没有数据变化，该单导入结束。", "PlannedImportDataConfigOtherAction_45", "macc-cad-mservice"),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在计划产量归集单据，且没有数据变化，该单引入结束！",srcBill.getString("billno"), srcBill.getString("entryseq"));

                idEntryIdCompleteMap.remove(idAndEntryId);
                continue;
            }
            if(willSaveBillNoSet.contains(srcBill.getString("billno")+"-"+srcBill.getString("entryseq"))){
                context.getCollectReport().logTip(ResManager.loadKDString("提示","PlannedImportDataConfigOtherAction_4","macc-cad-mservice"),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已导入，该单导入结束。", "PlannedImportDataConfigOtherAction_46", "macc-cad-mservice"),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // The row has no linked record, but its billno-entryseq number is already used by
            // another record, so creating one would duplicate that number.
            if(!existsIds.contains(idAndEntryId)&&existBillNos.contains(srcBill.getString("billno")+"-"+srcBill.getString("entryseq"))){
                context.getCollectReport().logTip(ResManager.loadKDString("提示","PlannedImportDataConfigOtherAction_4","macc-cad-mservice"),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在相同编号的计划产量归集单，该单导入结束。", "PlannedImportDataConfigOtherAction_47", "macc-cad-mservice"),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}行号{}的已存在相同编号的计划产量归集单，该单引入结束！",srcBill.getString("billno"), srcBill.getString("entryseq"));
                continue;
            }

            // The cost center comes from the converted target. An empty cost center is logged as
            // an error; a center outside this org's work-order list is skipped without a message.
            Long costCenterId = targetBill.getLong("costcenter.id");
            if(CadEmptyUtils.isEmpty(costCenterId)){
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                .concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "PlannedImportDataConfigOtherAction_48", "macc-cad-mservice"),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            if(!costCenters.contains(costCenterId)){
                continue;
            }
            DynamicObject costObject=null;
            // A cost object already set on the target wins. Otherwise the "probill" rule names the
            // source field whose value is the inner lookup key.
            if(targetBill.containsProperty("costobject") && targetBill.getDynamicObject("costobject")!=null){
                costObject=targetBill.getDynamicObject("costobject");
            }else if(!CadEmptyUtils.isEmpty(collConfigRuleMappingMap)){
                String srcBillField = collConfigRuleMappingMap.get("probill");
                if (srcBillField == null) {
                    context.getCollectReport().logTip(ResManager.loadKDString("提示", "PlannedImportDataConfigOtherAction_4", "macc-cad-mservice"),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”，归集配置方案中的匹配成本核算对象信息未维护源单分录ID字段映射关系，归集结束。", "PlannedImportDataConfigOtherAction_49", "macc-cad-mservice"),
                                    srcBill.getString("billno"), srcBill.getString("entryseq")));
                    continue;
                }
                String srcStr = srcBill.getString(srcBillField);
                // The key has no separator between the two ids. For example, org 12 and center 345
                // give "12345".
                Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));
                costObject = matInfoList == null ? null : matInfoList.get(srcStr);
               // If the mapped field value finds nothing, the lookup is retried with the source
               // entry id as the inner key.
               if (costObject == null && srcBill.getString("entryId") != null) {
                   srcStr = srcBill.getString("entryId");
                   logger.info("计划产量归集，查找成本核算对象，源单分录id值：{}。核算组织：{}，成本中心：{}", srcStr, acctOrg, costCenterId);
                   matInfoList = existCostObjectMap.get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));
                   costObject = matInfoList == null ? null : matInfoList.get(srcStr);
               }
            }
            if(costObject==null){
                // For app "sca", the message also says the cost object must be unsettled;
                // otherwise it only says audited.
                if("sca".equals(appNum)){
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                    .concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核且未结算的成本核算对象。", "PlannedImportDataConfigOtherAction_50", "macc-cad-mservice"),
                                    srcBill.getString("billno"), srcBill.getString("entryseq")));
                }else{
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                    .concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象。", "PlannedImportDataConfigOtherAction_51", "macc-cad-mservice"),
                                    srcBill.getString("billno"), srcBill.getString("entryseq")));
                }

                continue;
            }

            // Update path: the existing record is taken out of the map so it counts as handled.
            // bizdate is refreshed only when the record was not marked as having a manually
            // modified business date. Every mapped field and the three close fields are copied
            // from the target. The existing record then replaces the target in the output.
            if (isNeedChangeData) {//存在则更新单据
                DynamicObject plan = idEntryIdCompleteMap.remove(idAndEntryId);
                Boolean ismodifybizdate = plan.getBoolean("ismodifybizdate");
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
                targetBill=plan;
                updNum++;
            }else{
                // New path: the target is stamped with the cost center, the cost object id, and
                // the cost object's auxiliary property.
                targetBill.set("costcenter_id", costCenterId);
                targetBill.set("costobject_id",  costObject.getLong("id"));
                // auxpty on the cost object may be a loaded object or a bare id, so the id is read
                // either way.
                if(costObject.get("auxpty") instanceof  DynamicObject){
                    targetBill.set("auxpty",  costObject.getLong("auxpty.id"));
                }else{
                    targetBill.set("auxpty",  costObject.getLong("auxpty"));
                }

                // The WIP quantity is qty minus totalinqty, with null treated as zero and negative
                // results floored at zero. For example, qty 100 and totalinqty 30 give 70;
                // totalinqty 120 gives 0; a null totalinqty gives 100.
                BigDecimal totalinQty=  targetBill.getBigDecimal("totalinqty")==null? BigDecimal.ZERO:targetBill.getBigDecimal("totalinqty");
                totalinQty =targetBill.getBigDecimal("qty").subtract(totalinQty);
                totalinQty=   totalinQty.compareTo(BigDecimal.ZERO)<0?BigDecimal.ZERO :totalinQty;
                targetBill.set("wipqty", totalinQty);
                // Creator and auditor are both set to the current user, and both timestamps to the
                // server's current time, so new records enter in an audited state.
                targetBill.set("creator", RequestContext.get().getCurrUserId());
                targetBill.set("createtime",  TimeServiceHelper.now());
                targetBill.set("auditor", RequestContext.get().getCurrUserId());
                targetBill.set("auditdate",  TimeServiceHelper.now());
                addNum++;

            }

            plannedBill.add(targetBill);
        }
        // The counters accumulate across every org and scheme of the run rather than being reset
        // on each call.
        getPlannedContext().setAddNum(getPlannedContext().getAddNum()+addNum);
        getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum()+updNum);
        // Appending here makes these bill numbers visible to the snapshot taken at the start of
        // later calls in the same run.
        this.getPlannedContext().getPlanOutPutBills().addAll(plannedBill);
        logger.info("新增的计划产量归集单:{}", plannedBill.size());
        return plannedBill;
    }
}

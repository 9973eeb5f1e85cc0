/*
 * Creates and refreshes cost-accounting objects from work-order source bills ("pom_mftorder" or
 * "om_mftorder") whose collection configuration uses the BIZTYPE_RO calculation method. doExecute
 * walks each accounting organization's cost centers and every configuration. It finds which
 * work-order entries already have cost objects and reloads and rewrites those whose fields differ
 * from the mapped target bill through updateCostObjectBill. It then passes all source bills to the
 * inherited generateObjAndGroup. Results build up in shared lists on the cost-object context, and
 * progress and counts go to the collect report.
 */
package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.CostObjectProductGroupHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ScaCostObjectImportDataAction extends BaseImportDataAction {
    private Log logger = LogFactory.getLog(ScaCostObjectImportDataAction.class);

    @Override
    protected void doExecute() {
        super.doExecute();
        CostObjectArgs collectionArgs = this.getCostObjectContext().getCostObjectArgs();
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getCostObjectContext().getConfigSrcAndTargetBillsMap();
        // Entry ids of work orders that already have cost objects. The set is created once outside
        // the lambda, so it keeps ids found for earlier organizations and configurations, and
        // later membership checks and queries include them.
        Set<Long> createdBIllEntryIds = new HashSet<>(200);
        acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
            Map<String, DynamicObject> objRules = this.getCostObjectContext().getAcctOrgObjRules();
            // The key is the organization id with the BIZTYPE_RO value appended as a string. An
            // empty or missing list makes the lambda return, which skips only this organization;
            // the remaining organizations still run.
            List<Long> reProduceCostCenters = (List<Long>) this.getCostObjectContext().getAcctOrgCalmethodCostCenters().get(acctOrgId + CostObjectEnum.BIZTYPE_RO.getValue());
            if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
                logger.info("核算组织:{},没有工单成本下的成本中心，成本核算对象引入结束！", acctOrgId);
                return;
            }
            // The report holds one list at a time, so each organization replaces the cost centers
            // set by the previous one.
            this.getCostObjectContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill
                    : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // Only configurations with the BIZTYPE_RO calculation method are handled here, and
                // the next check keeps only the two work-order source entities.
                if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }
                if (!"pom_mftorder".equals(sourcebill) && !"om_mftorder".equals(sourcebill)) {
                    continue;
                }
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // The map's keys are source rows, each carrying an "entryId". Each value is the
                // target row mapped from that source row, and updateCostObjectBill later looks up
                // that target row by the same key object.
                List<DynamicObject> proBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                this.getCostObjectContext().getCollectReport()
                        .logReportDetail(String.format(ResManager.loadKDString("查询%s", "ScaCostObjectImportDataAction_13", "macc-cad-mservice", new Object[0]), sourcebillName));
                // The count is written before the empty check, so a configuration with no source
                // rows still shows zero in the report.
                this.getCostObjectContext().getCollectReport()
                        .logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "ScaCostObjectImportDataAction_14", "macc-cad-mservice", new Object[0]), sourcebillName, proBills.size()));
                if (CadEmptyUtils.isEmpty(proBills)) {
                    logger.info("核算组织:{},归集配置方案:{},未获取到源单，成本核算对象引入结束!", acctOrgId, config.getString("number"));
                    continue;
                }
                logger.info("核算组织:{},归集配置方案:{},获取到的源单条数:{}", acctOrgId, config.getString("number"), proBills.size());
                this.getCostObjectContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”生成成本核算对象。", "ScaCostObjectImportDataAction_4", "macc-cad-mservice", new Object[0]), config.getString("number")));
                List<Long> probillIds = new ArrayList<>(10);
                List<Object> entryIds = new ArrayList<>(proBills.size());
                // Both lists hold the same entry ids, one typed as Long and one as Object, because
                // the two helper calls below take different list types.
                for (DynamicObject proBill : proBills) {
                    probillIds.add(proBill.getLong("entryId"));
                    entryIds.add(proBill.getLong("entryId"));
                }
                // 获取存在的工单分录:核算对象map
                Map<Long, Long> existEntryIdMainObjMap = CostObjectProductGroupHelper.getExistEntryIdMainObjMap(acctOrgId, costCenters, entryIds);
                // 获取存在的生产订单分录id
                Map<String, Set<Long>> existCostObjectManuEntryIdsMap = CostObjectHelper.getExistCostObjectManuEntryIdsMap(acctOrgId, costCenters, probillIds);

                // Every set in the map is merged into the shared set, whatever key it is stored
                // under.
                existCostObjectManuEntryIdsMap.forEach((key, value) -> createdBIllEntryIds.addAll(value));
                // 存在的生产订单单据
                DynamicObjectCollection existCostObjectProBills = new DynamicObjectCollection();
                // 找出已生成核算对象的生产订单
                for (DynamicObject proBill : proBills) {
                    // A source row counts as existing when its entry id is in the shared set,
                    // which can include ids added by earlier configurations.
                    if (!createdBIllEntryIds.isEmpty() && createdBIllEntryIds.contains(proBill.getLong("entryId"))) {
                        existCostObjectProBills.add(proBill);
                    }
                }
                // 更新生产订单变更的核算对象
                if (!CadEmptyUtils.isEmpty(existCostObjectProBills)) {
                    // This queries cost objects of this organization whose probill is any id in
                    // the shared set, not only this configuration's rows.
                    DynamicObjectCollection allCostObjectBills = this.getAllCostObjectBills(String.valueOf(acctOrgId), createdBIllEntryIds);
                    List<DynamicObject> costObjectList = this.updateCostObjectBill(acctOrgId, objRules,
                            existCostObjectProBills, allCostObjectBills, config, srcAndTargetBillsMap);
                    if (!CadEmptyUtils.isEmpty(costObjectList)) {
                        // Updated cost objects go into both the update list and the cost-change
                        // list on the context.
                        this.getCostObjectContext().getUpdateCostObjectBills().addAll(costObjectList);
                        this.getCostObjectContext().getCostObjectCostChangeBills().addAll(costObjectList);
                    }
                }
                // 生成核算对象
                generateObjAndGroup(String.valueOf(acctOrgId), reProduceCostCenters, srcAndTargetBillsMap, proBills, config,
                        objRules, this.getCostObjectContext().getCostObjectBills(), this.getCostObjectContext().getUpdateGroupObjBills(), this.getCostObjectContext().getProductGroups(),
                        this.getCostObjectContext().getPgMainMap(), this.getCostObjectContext().getEntryIdMainObjMap(), existEntryIdMainObjMap, existCostObjectManuEntryIdsMap, this.getCostObjectContext(), null);
                // The reported number is the current size of the context's shared cost object list
                // after generation, not a count kept for this call alone.
                this.getCostObjectContext().getCollectReport()
                        .logCheckDesc(String.format(ResManager.loadKDString("归集配置方案“%1$s”,生成成本核算对象%2$s个。", "ScaCostObjectImportDataAction_15", "macc-cad-mservice", new Object[0]), config.getString("number"), this.getCostObjectContext().getCostObjectBills().size()));
                // When that list is empty, no new objects are added to the change records and the
                // loop moves to the next configuration.
                if (CadEmptyUtils.isEmpty(this.getCostObjectContext().getCostObjectBills().size())) {
                    logger.info("核算组织:{},配置方案:{}未生成成本核算对象，成本核算对象引入结束!", acctOrgId, config.getString("number"));
                    continue;
                }
                // Newly generated cost objects are also recorded as cost changes, after any
                // updated ones added above.
                this.getCostObjectContext().getCostObjectCostChangeBills().addAll(this.getCostObjectContext().getCostObjectBills());
                String checkDesc = String.format(ResManager.loadKDString("归集配置方案“%1$s”生成成本核算对象%2$s个，成本变更记录个数%3$s个。", "ScaCostObjectImportDataAction_16", "macc-cad-mservice", new Object[0]), config.getString("number"), this.getCostObjectContext().getCostObjectBills().size(), this.getCostObjectContext().getCostObjectCostChangeBills().size());
                this.getCostObjectContext().getCollectReport().logCheckDesc(checkDesc);
            }
        });
    }

    /**
     * 取所有核算对象单据
     */
    private DynamicObjectCollection getAllCostObjectBills(String acctOrgId, Set<Long> ids) {
        // The organization id arrives as a string and is parsed back to a long, so it must be
        // numeric.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(acctOrgId));
        // The helper builds the IN filter on probill in batches of 20000 ids. probill on a cost
        // object holds the work-order entry id.
        QFilter proFilter = InFilterHelper.getQFilterByBachSize("probill", new ArrayList<>(ids), "in", 20000);

        // Returns read-only rows with aliased columns, newest first by createtime. Editing happens
        // later on objects loaded separately by id.
        return QueryServiceHelper.query("cad_costobject",
                "id,billno,name,costcenter,costcenter.number costcenternumber,costcenter.name costcentername,probill,material,material.number materialNumber,material.name materialName,material.modelnum materialModelnum,srcbillrow,producttype,configuredcode,tracknumber", new QFilter[]{orgFilter, proFilter}, "createtime desc");
    }

    /**
     * 比对修改的核算对象
     */
    private List<DynamicObject> updateCostObjectBill(Long acctOrgId, Map<String, DynamicObject> objRules, DynamicObjectCollection existCostObjectProBills, DynamicObjectCollection costObjectBills, DynamicObject config, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap) {
        // Returns cost objects rewritten from their source and target bills. Nothing is saved
        // here; the caller only adds the result to context lists.
        List<DynamicObject> costObjectList = new ArrayList<>(10);
        // Indexes source rows by entry id; if an entry id repeats, the later row wins.
        Map<Long, DynamicObject> existProBillMap = new HashMap<>(16);
        for (DynamicObject existProBill : existCostObjectProBills) {
            existProBillMap.put(existProBill.getLong("entryId"), existProBill);
        }
        List<Long> changedCostObjectIds = new ArrayList<>(10);
        // 比较
        for (DynamicObject costObjectBill : costObjectBills) {
            // Cost objects whose probill matches no source row of this configuration are ignored.
            DynamicObject existProBill = existProBillMap.get(costObjectBill.getLong("probill"));
            if (existProBill == null) {
                continue;
            }
            DynamicObject targetBill = srcAndTargetBillsMap.get(existProBill);
            if (targetBill == null) {
                continue;
            }
            try {
                // Any differing field marks the object as changed. srcbillrow and material use the
                // null-aware equals below; cost center, probill, configured code and track number
                // are compared as longs; producttype is compared against the source row, not the
                // target. For example, a target material id of 5 against a stored material of 6
                // marks the object.
                if(!equals(targetBill.get("srcbillrow")  , costObjectBill.get("srcbillrow")) ||
                        !equals(targetBill.get("material.id")  , costObjectBill.get("material")) ||
                        targetBill.getLong("costcenter.id") != costObjectBill.getLong("costcenter") ||
                        targetBill.getLong("probill") != costObjectBill.getLong("probill") ||
                        targetBill.getLong("configuredcode") != costObjectBill.getLong("configuredcode") ||
                        targetBill.getLong("tracknumber") != costObjectBill.getLong("tracknumber") ||
                        !existProBill.getString("producttype").equals(costObjectBill.getString("producttype"))
                ) {
                    changedCostObjectIds.add(costObjectBill.getLong("id"));
                }else {
                    continue;
                }

            } catch (Exception ex) {
                // A failure while reading a value is logged, the object is not marked, and the
                // loop goes on with the next one.
                logger.error("获取参数值发生错误", ex);
            }

        } // end for
        // Ids are loaded in chunks of at most 20000; 45000 changed ids give loads of 20000, 20000
        // and 5000.
        List<List<Long>> partArrIds = Lists.partition(new ArrayList<>(changedCostObjectIds), 20000);

        for (List<Long> changedCostObjectIdList : partArrIds) {
            // A full load by id, unlike the earlier query, gives objects whose fields can be set
            // and returned for saving.
            DynamicObject[] costObjects = BusinessDataServiceHelper.load(changedCostObjectIdList.toArray(),
                    EntityMetadataCache.getDataEntityType("cad_costobject"));
            for (DynamicObject costObject : costObjects) {
                Long costCenterId = costObject.getLong("costcenter.id");
                // The rule key is organization@costcenter@calmethod@costcalcdimension, for example
                // "100@200@" followed by the method value and "@300". If no rule exists for that
                // key, the next step retries without the cost center.
                String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId)).concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                DynamicObject rule = objRules.get(key);
                if (rule == null) {
                    key = String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                    rule = objRules.get(key);
                }

                // When neither key has a rule, the object is left unchanged and is not returned,
                // even though it was found to differ.
                if (rule != null) {
                    // 拓展字段
                    String[] ruleNumberExt = rule.getString("rulenumberext").split(",");
                    String[] ruleNameExt = rule.getString("rulenameext").split(",");

                    // The source row is found again by probill, because the loaded object is a new
                    // instance separate from the queried row.
                    DynamicObject existProBill = existProBillMap.get(costObject.getLong("probill"));
                    DynamicObject targetBill = srcAndTargetBillsMap.get(existProBill);
                    if (targetBill == null) {
                        logger.info("根据源单:{}未找到目标单，跳过!", SerializationUtils.toJsonString(existProBill));
                        continue;
                    }
                    // 单据编号默认为 成本中心编码-单据编号-行号，再按生成规则拓展字段追加(CR_CPBM-物料编码，CR_GGXH-规格型号)
                    String proBillNo = existProBill.getString("billno");
                    String proBillSeq = existProBill.getString("entryseq");
                    // For example cost center "CC01", work order "MO001" and row 2 give
                    // "CC01-MO001-2", and with CR_CPBM set a material number "M9" gives
                    // "CC01-MO001-2-M9".
                    String newBillno = costObject.getString("costcenter.number") + "-" + proBillNo + "-" + proBillSeq;

                    // Number suffixes are appended in a fixed order, material number before model
                    // number, whatever order the rule lists them in.
                    if (Arrays.asList(ruleNumberExt).contains("CR_CPBM")) {
                        newBillno += "-" + targetBill.getString("material.number");
                    }

                    if (Arrays.asList(ruleNumberExt).contains("CR_GGXH")) {
                        newBillno += "-" + targetBill.getString("material.modelnum");
                    }

                    //单据名称默认为 成本中心名称-单据编号-行号，再按生成规则拓展字段追加(CRN_CPMC-物料名称,CRN_GGXH-规格型号)
                    String newName = costObject.getString("costcenter.name") + "-" + proBillNo + "-" + proBillSeq;

                    // The name follows the same pattern as the number, using the cost center name
                    // and the CRN_ codes.
                    if (Arrays.asList(ruleNameExt).contains("CRN_CPMC")) {
                        newName += "-" + targetBill.getString("material.name");
                    }

                    if (Arrays.asList(ruleNameExt).contains("CRN_GGXH")) {
                        newName += "-" + targetBill.getString("material.modelnum");
                    }
                    costObject.set("billno", newBillno);
                    costObject.set("name", newName);
                    // The source row's entry sequence becomes the new srcbillrow, so the next
                    // comparison against the target matches only if the target holds the same
                    // value.
                    costObject.set("srcbillrow", proBillSeq);
                    // The material comes from the source row, while the comparison above used the
                    // target's material id.
                    costObject.set("material", existProBill.getLong("material"));

                    // Configured code and track number come from the target bill, which is the
                    // same side the change check compared them against.
                    costObject.set("configuredcode", targetBill.getLong("configuredcode"));
                    costObject.set("tracknumber", targetBill.getLong("tracknumber"));
                    costObject.set("producttype", existProBill.getString("producttype"));

                    costObjectList.add(costObject);
                }
            }
        }

        return costObjectList;
    }
    /**
     * Null-aware equality: two nulls are equal, a null and a non-null are not, and otherwise
     * o1.equals decides. A Long 5 against an Integer 5 is therefore unequal, because Long.equals
     * also checks the type.
     */
    private boolean equals(Object o1, Object o2){
        if (o1 == null){
            if (o2 == null){
                return true;
            }

            return false;
        }

        return o1.equals(o2);
    }
}

/*
 * Generates cost-accounting objects for the classification costing method from collection
 * configurations. For each accounting org that has cost centers under this method, it walks the
 * configurations whose calmethod matches. Each source-bill row is checked for a converted target
 * bill, a cost center, a material, an existing object and a rule before an object is generated
 * from it. Errors and tips go to the shared context and its collect report. A per-org map of
 * material keys grows as objects are made, so repeated rows are skipped, and all generated objects
 * are appended to the context's cost object bills at the end.
 */
package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @desc: 成本核算对象引入（分类法）
 */
public class AcaCostObjectImportForFLAction extends BaseImportDataAction {

    /**
     * Used only for info messages, when an org is skipped or when generation returns null.
     */
    private Log logger = LogFactory.getLog(AcaCostObjectImportForFLAction.class);

    /**
     * Everything is read from the cost object context, so args, the config-to-bill map, org rules
     * and per-method cost centers must already be set there before this runs.
     */
    @Override
    protected void doExecute() {
        CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
        // Each key is an accounting org id, and the lambda below handles one org per call.
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        // Maps each collection configuration to its source-bill rows and the target bill each row
        // was converted into; a null target means the row had no conversion.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext().getConfigSrcAndTargetBillsMap();

        // Shared by every org and configuration, and handed to the context only after all loops
        // finish.
        List<DynamicObject> costObjectItems = new ArrayList<>(1000);

        acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
            Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();
            // The key is the org id joined directly to the method value, e.g. org 100 gives "100"
            // followed by the classification value, so only cost centers under this method are
            // returned.
            List<Long> acctOrgFLCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters().get(acctOrgId + CostObjectEnum.BIZTYPE_FL.getValue());
            if (CadEmptyUtils.isEmpty(acctOrgFLCostCenters)) {
                logger.info("核算组织:{},没有分类法下的成本中心，成本核算对象引入结束！", acctOrgId);
                // The return leaves only this lambda call, so the next accounting org is still
                // processed.
                return;
            }

            getCostObjectContext().getCollectReport().setFlCostCenters(acctOrgFLCostCenters);
            // Keys join org id and cost center id with no separator, e.g. org 100 and center 7
            // give "1007". Values are "material@bomversion@auxpty" strings for objects that
            // already exist.
            Map<String, List<String>> existCostObjectMaterialIdsMap = CostObjectHelper.getExistCostObjectMaterialMap(acctOrgId, acctOrgFLCostCenters, false);

            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                // Used only to choose the wording of the missing-material error.
                String sourcebill = config.getString("sourcebill.id");

                // A configuration for any other costing method is skipped, so only rows of
                // classification configs are processed.
                if (!CostObjectEnum.BIZTYPE_FL.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }

                getCostObjectContext().getCollectReport().logReportDetail(
                        String.format(ResManager.loadKDString("归集配置方案“%s”生成成本核算对象。", "AcaCostObjectImportForFLAction_1",
                                "macc-cad-mservice", new Object[0])
                        , config.getString("number")));

                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

                // Counts the objects generated for this configuration alone, for the summary after
                // the loop.
                int count = 0;

                // First pass gathers the materials of rows that have a material but an empty
                // auxiliary property, so the price-affecting lookup runs once per configuration
                // instead of once per row.
                Set<Long> allMatIds = new HashSet<>();
                for (DynamicObject srcBill : srcBills) {
                    DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
                    if (targetBillColl != null) {
                        long material = targetBillColl.getLong("material.id");
                        long auxpty = targetBillColl.get("auxpty") == null ? 0L : targetBillColl.getLong("auxpty");
                        if (!CadEmptyUtils.isEmpty(material) && CadEmptyUtils.isEmpty(auxpty)) {
                            allMatIds.add(targetBillColl.getLong("material.id"));
                        }
                    }

                }
                // Only materials gathered above can appear here, and the result is checked after
                // generation to flag objects whose auxiliary property affects cost while the row
                // left it empty.
                Set<Long> auxptyAffectPriceIds = CostObjectHelper.getAffectPriceDs(allMatIds);
                // Second pass checks each row in turn for target bill, cost center, method scope,
                // material, existing object and rule; the first failed check skips the row.
                for (DynamicObject srcBill : srcBills) {
                    DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
                    if (targetBillColl == null) {
                        // The error key is billno@entryseq@billtype, identifying the source row.
                        getCostObjectContext().logErrorMsg(
                                srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。",
                                        "AcaCostObjectImportForFLAction_19", "macc-cad-mservice", new Object[0])
                                , srcBill.getString("billno"),
                                srcBill.getString("entryseq")));
                        continue;
                    }

                    Long costCenterId = targetBillColl.getLong("costcenter.id");
                    if (CadEmptyUtils.isEmpty(costCenterId)) {
                        getCostObjectContext().logErrorMsg(
                                srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。",
                                        "AcaCostObjectImportForFLAction_20", "macc-cad-mservice", new Object[0])
                                , srcBill.getString("billno"),
                                srcBill.getString("entryseq")));
                        continue;
                    }

                    // A cost center outside this org's classification set is skipped silently,
                    // with no error or tip.
                    if (!acctOrgFLCostCenters.contains(costCenterId)) {
                        continue;
                    }

                    long material = targetBillColl.getLong("material.id");
                    if (CadEmptyUtils.isEmpty(material)) {
                        // Rows from im_materialreqoutbill report a missing product and every other
                        // source bill reports a missing material; in both cases the row is
                        // skipped.
                        if ("im_materialreqoutbill".equals(sourcebill)) {
                            getCostObjectContext().logErrorMsg(
                                    srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                    String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有维护产品。",
                                            "AcaCostObjectImportForFLAction_21", "macc-cad-mservice", new Object[0])
                                    , srcBill.getString("billno"),
                                    srcBill.getString("entryseq")));

                        } else {
                            getCostObjectContext().logErrorMsg(
                                    srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                    String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有维护物料。",
                                            "AcaCostObjectImportForFLAction_22", "macc-cad-mservice", new Object[0])
                                    , srcBill.getString("billno"),
                                    srcBill.getString("entryseq")));

                        }
                        continue;
                    }
                    // A null bomversion or auxpty becomes 0, so the key below always has three
                    // numeric parts, e.g. material 55 with neither gives "55@0@0".
                    long bomversion = targetBillColl.get("bomversion") == null ? 0L : targetBillColl.getLong("bomversion");
                    long auxpty = targetBillColl.get("auxpty") == null ? 0L : targetBillColl.getLong("auxpty");

                    String mat = String.valueOf(material).concat("@").concat(String.valueOf(bomversion)).concat("@").concat(String.valueOf(auxpty));
                    // The lookup key uses the same unseparated org and cost center format as the
                    // map.
                    List<String> matInfoList = existCostObjectMaterialIdsMap.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
                    // An object that already exists only adds a tip, not an error.
                    if (matInfoList != null && matInfoList.contains(mat)) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AcaCostObjectImportForFLAction_5", "macc-cad-mservice", new Object[0]),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在成本核算对象。",
                                        "AcaCostObjectImportForFLAction_23", "macc-cad-mservice", new Object[0])
                                , srcBill.getString("billno"),
                                srcBill.getString("entryseq")));
                        continue;
                    }

                    // 先按成本中心查找规则，找不到再按核算组织查找
                    String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId)).concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                    // With org 100 and center 7, the first key is "100@7@calmethod@dimension id"
                    // and the fallback drops the center to give "100@calmethod@dimension id".
                    DynamicObject rule = objRules.get(key);
                    if (rule == null) {
                        key = String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                        rule = objRules.get(key);
                    }
                    if (rule == null) {
                        getCostObjectContext().logErrorMsg(
                                srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。",
                                        "AcaCostObjectImportForFLAction_24", "macc-cad-mservice", new Object[0])
                                , srcBill.getString("billno"),
                                srcBill.getString("entryseq")));
                        continue;
                    }

                    // A null result means no object was produced; it is reported as a tip and
                    // logged, and it is not counted.
                    DynamicObject costObject = generateMeterialCostObjectBySrcBill(acctOrgId, targetBillColl, rule);

                    if (costObject == null) {
                        getCostObjectContext().getCollectReport().logTip(
                                ResManager.loadKDString("提示", "AcaCostObjectImportForFLAction_5", "macc-cad-mservice", new Object[0]),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”生成成本核算对象失败。",
                                        "AcaCostObjectImportForFLAction_25", "macc-cad-mservice", new Object[0])
                                ,
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                        logger.info("核算组织:{},成本中心:{},物料:{}，规则:{}未生成成本核算对象,根据物料生成成本核算对象结束!", acctOrgId, costCenterId, material, rule.getLong("id"));
                        continue;
                    }

                    count = count + 1;

                    // Adding the key at once makes later rows with the same material, BOM version
                    // and auxpty for this org and cost center fail the existing check. This
                    // includes rows of later configurations, since the map is shared by all
                    // configurations of the org.
                    existCostObjectMaterialIdsMap.computeIfAbsent(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)), k -> new ArrayList<>()).add(mat);
                    costObjectItems.add(costObject);
                    //启用辅助属性且影响价格
                    if (auxptyAffectPriceIds.contains(material) && CadEmptyUtils.isEmpty(auxpty)) {
                        // The object is still kept and counted, but it is set to status "A", which
                        // the logged message calls temporary storage, because the product's
                        // auxiliary property affects cost and the row has none.
                        costObject.set("billstatus", "A");

                        getCostObjectContext().logErrorMsg(
                                srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】产品启用辅助属性并影响成本，辅助属性为空，成本核算对象状态为暂存。",
                                        "AcaCostObjectImportForFLAction_28", "macc-cad-mservice", new Object[0])
                                , srcBill.getString("billno"), srcBill.getString("entryseq")));


                    }
                }

                // The summary is logged for every processed configuration, even when its count is
                // zero.
                getCostObjectContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集配置方案“%1$s”生成成本核算对象%2$s个。",
                        "AcaCostObjectImportForFLAction_26", "macc-cad-mservice", new Object[0]),
                        config.getString("number"), count));
            }

        });

        // Bills are appended only here, after every org and configuration has been processed.
        getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
    }

}

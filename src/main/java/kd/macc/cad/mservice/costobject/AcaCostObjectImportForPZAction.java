/*
 * Builds new cost objects for each accounting organization's cost centers that use the BIZTYPE_PZ
 * calculation method, from the converted source-to-target entries held in the shared context. For
 * each organization it loads the existing material@bomversion@auxpty keys per cost center. It then
 * makes two passes over each matching collection config's entries: the first batches materials
 * whose auxiliary property is empty, the second validates each entry, picks a rule and calls
 * generateMeterialCostObjectBySrcBill. Rejected rows are reported through the context's error log
 * or the collect report. Generated objects are handed to the context's cost object bills in one
 * step at the end.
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
 * @Desc: 品种法成本核算对象生成
 */
public class AcaCostObjectImportForPZAction extends BaseImportDataAction {

    /**
     * Per-instance logger; it only records informational messages when an organization has no
     * BIZTYPE_PZ centers or when generation returns null.
     */
    private Log logger = LogFactory.getLog(AcaCostObjectImportForPZAction.class);

    @Override
    protected void doExecute() {
        CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
        // Only the keys of this map drive the outer loop; the cost center list in each value is
        // not read below.
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext().getConfigSrcAndTargetBillsMap();


        // Collects results across every organization and config; the context sees none of them
        // until the addAll after the loop.
        List<DynamicObject> costObjectItems = new ArrayList<>(1000);
        acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {

            // 核算组织下所有成本核算对象规则
            Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();
            // The lookup key is the organization id followed directly by the BIZTYPE_PZ value,
            // with no separator.
            List<Long> acctOrgPZCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters().get(acctOrgId + CostObjectEnum.BIZTYPE_PZ.getValue());

            // A null or empty list ends only this organization's lambda call, so the return acts
            // like a continue over organizations.
            if(CadEmptyUtils.isEmpty(acctOrgPZCostCenters)) {
                logger.info("核算组织:{},没有品种法下的成本中心，成本核算对象引入结束！", acctOrgId);
                return;
            }
            // Called once for each organization that has BIZTYPE_PZ cost centers.
            getCostObjectContext().getCollectReport().setPzCostCenters(acctOrgPZCostCenters);

            // 核算组织 + 成本中心 下所有已经存在的成本核算对象物料，用于判断是否重复
            Map<String, List<String>> existCostObjectMaterialIdsMap = CostObjectHelper.getExistCostObjectMaterialMap(acctOrgId, acctOrgPZCostCenters, false);

            // 循环归集配置方案
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                // Read before the method filter; it is used only to choose between the "no
                // product" and "no material" messages.
                String sourcebill = config.getString("sourcebill.id");
                // 只生成" 计算方式 "为 "品种法" 的数据
                if (!CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod"))) {
                    // Configs whose calmethod differs from BIZTYPE_PZ produce nothing and write no
                    // report line.
                    continue;
                }
                // One detail line is written for each config that passes the method filter, even
                // if it later generates zero objects.
                getCostObjectContext().getCollectReport().logReportDetail(
                        String.format(ResManager.loadKDString("归集配置方案“%s”生成成本核算对象。",
                                "AcaCostObjectImportForPZAction_1", "macc-cad-mservice"),
                                config.getString("number")));
                // 过滤后的 【源单ID+分录ID、目标单分录】
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // Copying the keys fixes one list that both passes iterate.
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                // 循环源单分录
                int count = 0;
                // First pass: gathers materials with no auxiliary property, so that
                // getAffectPriceDs is queried once per config instead of once per row.
                Set<Long> allMatIds = new HashSet<>();
                for (DynamicObject srcBill : srcBills) {
                    DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
                    if (targetBillColl != null) {
                        long material = targetBillColl.getLong("material.id");
                        // A null auxpty is read as 0, the same value used for "empty" in the key
                        // built below.
                        long auxpty = targetBillColl.get("auxpty") == null ? 0 : targetBillColl.getLong("auxpty");
                        if (!CadEmptyUtils.isEmpty(material) && CadEmptyUtils.isEmpty(auxpty)) {
                            allMatIds.add(targetBillColl.getLong("material.id"));
                        }
                    }
                }
                // 物料 + 无辅助属性 + 启用辅助属性影响核算
                Set<Long> auxptyAffectPriceIds = CostObjectHelper.getAffectPriceDs(allMatIds);
                // Second pass: each entry is skipped on the first failed check, in this order: no
                // target, no cost center, center outside the organization's set, no material,
                // duplicate key, no rule, generation returned null.
                for (DynamicObject srcBill : srcBills) {

                    DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
                    // 转换可能为空
                    if (targetBillColl == null) {
                        // Error entries are keyed billno@entryseq@billtype, so several problems on
                        // one source row share a key.
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。",
                                        "AcaCostObjectImportForPZAction_12", "macc-cad-mservice"),
                                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // 本次执行归集的成本中心
                    Long costCenterId = targetBillColl.getLong("costcenter.id");
                    if (CadEmptyUtils.isEmpty(costCenterId)) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。",
                                        "AcaCostObjectImportForPZAction_13", "macc-cad-mservice"),
                                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // 不属于核算组织品种法下的成本中心则跳过
                    if(!acctOrgPZCostCenters.contains(costCenterId)) {
                        // Rows for cost centers outside this organization's BIZTYPE_PZ set are
                        // dropped without any message.
                        continue;
                    }

                    // 物料
                    long material = targetBillColl.getLong("material.id");
                    // 物料判空
                    if (CadEmptyUtils.isEmpty(material)) {

                        // 领料出库单提示没有维护产品
                        if ("im_materialreqoutbill".equals(sourcebill)) {
                            // Rows from the materials requisition outbound bill get the "no
                            // product" wording; all other sources get "no material".
                            getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                    String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有维护产品。",
                                            "AcaCostObjectImportForPZAction_14", "macc-cad-mservice"),
                                            srcBill.getString("billno"), srcBill.getString("entryseq")));

                        } else {
                            getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                    String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有维护物料。",
                                            "AcaCostObjectImportForPZAction_15", "macc-cad-mservice"),
                                            srcBill.getString("billno"), srcBill.getString("entryseq")));
                        }
                        continue;
                    }
                    // BOM版本
                    long bomversion = targetBillColl.get("bomversion") == null ? 0 : targetBillColl.getLong("bomversion");
                    // 辅助属性
                    long auxpty = targetBillColl.get("auxpty") == null ? 0 : targetBillColl.getLong("auxpty");
                    // Duplicate key material@bomversion@auxpty; for example material 5 with no BOM
                    // version and no auxiliary property gives "5@0@0".
                    String mat = String.valueOf(material).concat("@")
                            .concat(String.valueOf(bomversion)).concat("@")
                            .concat(String.valueOf(auxpty));
                    // 已存在的成本核算对象物料
                    List<String> matInfoList = existCostObjectMaterialIdsMap.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
                    // A duplicate is reported as a tip rather than an error.
                    if (matInfoList != null && matInfoList.contains(mat)) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AcaCostObjectImportForPZAction_5", "macc-cad-mservice"),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在成本核算对象。",
                                        "AcaCostObjectImportForPZAction_16", "macc-cad-mservice"),
                                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // Rule lookup tries the cost-center-specific key
                    // org@center@calmethod@dimension first.
                    String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId)).concat("@")
                            .concat(config.getString("calmethod")).concat("@")
                            .concat(config.getString("costcalcdimension.id"));
                    DynamicObject rule = objRules.get(key);
                    if (rule == null) {
                        // Fallback to the organization-wide rule without a cost center.
                        key = String.valueOf(acctOrgId).concat("@")
                                .concat(config.getString("calmethod")).concat("@")
                                .concat(config.getString("costcalcdimension.id"));
                        rule = objRules.get(key);
                    }
                    // With neither rule present the row is logged as an error.
                    if (rule == null) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。",
                                        "AcaCostObjectImportForPZAction_17", "macc-cad-mservice"),
                                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }

                    // 生成成本核算对象
                    DynamicObject costObject = generateMeterialCostObjectBySrcBill(acctOrgId, targetBillColl, rule);
                    // A null result is reported as a tip, not as an error.
                    if (costObject == null) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AcaCostObjectImportForPZAction_5", "macc-cad-mservice"),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”生成成本核算对象失败。",
                                        "AcaCostObjectImportForPZAction_18", "macc-cad-mservice"),
                                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                        logger.info("核算组织:{},成本中心:{},物料:{}，规则:{}未生成成本核算对象,根据物料生成成本核算对象结束!",
                                acctOrgId, costCenterId, material, rule.getLong("id"));
                        continue;
                    }

                    // Counts only objects actually generated, for the per-config summary.
                    count++;

                    // Recording the key at once makes later rows in this run with the same
                    // organization, center and key count as duplicates, including rows from other
                    // configs.
                    existCostObjectMaterialIdsMap.computeIfAbsent(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)), k -> new ArrayList<>()).add(mat);
                    costObjectItems.add(costObject);
                    // 辅助属性影响成本但为空，成本核算对象单据状态为“暂存”
                    if (auxptyAffectPriceIds.contains(material) && CadEmptyUtils.isEmpty(auxpty)) {
                        // The object is already in costObjectItems, so setting status A here still
                        // reaches the saved list; the row is kept and also logged as an error.
                        costObject.set("billstatus", "A");
                        getCostObjectContext().logErrorMsg(
                                srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】产品启用辅助属性并影响成本，辅助属性为空，成本核算对象状态为暂存。",
                                        "AcaCostObjectImportForPZAction_21", "macc-cad-mservice"),
                                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                    }
                }
                // Writes the per-config count once the second pass ends.
                getCostObjectContext().getCollectReport().logCheckDesc(
                        String.format(ResManager.loadKDString("归集配置方案“%1$s”生成成本核算对象“%2$s”个。",
                                "AcaCostObjectImportForPZAction_19", "macc-cad-mservice"),
                                config.getString("number"), count));

            }
        });
        // This is the only point at which generated objects reach the shared context.
        getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
    }

}

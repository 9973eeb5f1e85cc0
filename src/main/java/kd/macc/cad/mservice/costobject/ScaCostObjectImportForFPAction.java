/*
 * Builds cost objects for the batch costing method from imported bills. For each accounting org in
 * the import arguments it takes that org's batch-method cost centers and loads the material keys
 * those centers already have cost objects for. It then walks every collection config whose
 * calmethod equals the BIZTYPE_SO value, and each source row mapped to a converted bill. A row is
 * dropped, with an error, a tip or no message, when its converted bill, cost center, material,
 * production number or object rule is missing, when its cost center is not batch-method, or when
 * its material key already exists. Cost objects built from the remaining rows are added to the
 * context's cost object bills once every org is done.
 */
package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 分批法-引入规则
 * 遍历引入的核算组织，找到其分批法下的成本中心
 * 遍历归集配置(仅处理分批法)生成对象数据
 *
 */
public class ScaCostObjectImportForFPAction extends BaseImportDataAction {
    private Log logger = LogFactory.getLog(ScaCostObjectImportForFPAction.class);

    @Override
    protected void doExecute() {
        // The org-to-cost-center map from the arguments drives the outer loop, and the
        // config-to-bills map is shared by all orgs, so every config is scanned once per org.
        CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
        // 引入的 核算组织和成本中心
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        // 引入单据的 源单和转换后的单据信息
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext().getConfigSrcAndTargetBillsMap();
        // 成本核算对象集合
        List<DynamicObject> costObjectItems = new ArrayList<>(1000);
        acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
            // 获取所有对象规则
            Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();
            // 获取简单分批核算组织的简单分批核算成本中心
            List<Long> acctOrgSimpleCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters().get(acctOrgId + CostObjectEnum.BIZTYPE_SO.getValue());
            if (CadEmptyUtils.isEmpty(acctOrgSimpleCostCenters)) {
                logger.info("核算组织:{},没有分批法下的成本中心，分批法成本核算对象引入结束！", acctOrgId);
                // This return only leaves the lambda, so the loop moves on to the next org and no
                // objects are built for this one.
                return;
            }
            //写入简单分批的成本中心
            getCostObjectContext().getCollectReport().setFpCostCenters(acctOrgSimpleCostCenters);
            // 判断简单分批的成本中心已生成的成本核算对象的物料
            Map<String, List<String>> existCostObjectUnSettleMaterialMap =
                    CostObjectHelper.getExistCostObjectMaterialMapForFP(acctOrgId, acctOrgSimpleCostCenters, collectionArgs.getAppNum());

            // Each config's count starts again at zero, and only the count for the current org is
            // reported at the end of the config.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                // The source bill id is read only to choose the wording of the missing-material
                // message further down.
                String sourcebill = config.getString("sourcebill.id");
                // 过滤非简单分批单据
                if (!CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))) continue;
                // 收集模块输出
                getCostObjectContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”生成成本核算对象。", "ScaCostObjectImportForFPAction_1", "macc-cad-mservice", new Object[0]), config.getString("number")));
                // 配置的源单和目标单据的映射关系
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                int count = 0;
                for (DynamicObject srcBill : srcBills) {
                    // 对应的转换后的单据
                    DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
                    if (targetBillColl == null) {
                        // Error entries are keyed as billno@entryseq@billtype so each source row
                        // can be identified in the report.
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。", "ScaCostObjectImportForFPAction_13", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    //源单成本中心
                    Long costCenterId = targetBillColl.getLong("costcenter.id");
                    //生产成本中心为空直接跳过
                    if (CadEmptyUtils.isEmpty(costCenterId)) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "ScaCostObjectImportForFPAction_14", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    //非分批法下的成本中心不用生成
                    if (!acctOrgSimpleCostCenters.contains(costCenterId)) continue;
                    //分录行物料
                    long material = targetBillColl.getLong("material.id");
                    if (CadEmptyUtils.isEmpty(material)) {
                        // For material requisition out bills the message speaks of a missing
                        // product; for every other source bill it speaks of a missing material.
                        if ("im_materialreqoutbill".equals(sourcebill)) {
                            getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                    String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有维护产品。", "ScaCostObjectImportForFPAction_15", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                            continue;
                        } else {
                            getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                    String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有维护物料。", "ScaCostObjectImportForFPAction_16", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                            continue;
                        }
                    }
                    String produceNum = targetBillColl.getString("producenum");
                    if (CadEmptyUtils.isEmpty(produceNum)) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有维护生产编号。", "ScaCostObjectImportForFPAction_17", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // A missing BOM version or auxiliary property becomes 0, so the duplicate key
                    // always has four parts.
                    long bomversion = targetBillColl.get("bomversion") == null ? 0L : targetBillColl.getLong("bomversion");
                    long auxpty = targetBillColl.get("auxpty") == null ? 0L : targetBillColl.getLong("auxpty");
                    String mat = "";
                    // The fourth part of the key is the period when the app number is "sca" and
                    // the production number otherwise; for example material 11, no BOM version,
                    // auxpty 5 and production number "P1" give "11@0@5@P1".
                    if ("sca".equals(collectionArgs.getAppNum())) {
                        mat = String.valueOf(material).concat("@").concat(String.valueOf(bomversion)).concat("@").concat(String.valueOf(auxpty)).concat("@").concat(targetBillColl.getString("period"));
                    } else {
                        mat = String.valueOf(material).concat("@").concat(String.valueOf(bomversion)).concat("@").concat(String.valueOf(auxpty)).concat("@").concat(targetBillColl.getString("producenum"));
                    }
                    // Existing keys are grouped by org id and cost center id joined with no
                    // separator, so org 12 and center 34 give "1234"; the same form is used when
                    // recording new keys below.
                    List<String> matInfoList = existCostObjectUnSettleMaterialMap.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
                    if (matInfoList != null && matInfoList.contains(mat)) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "ScaCostObjectImportForFPAction_5", "macc-cad-mservice", new Object[0]),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在成本核算对象。", "ScaCostObjectImportForFPAction_18", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // The rule is looked up first per cost center, for example
                    // "12@34@<calmethod>@<dimension id>", and then at org level without the center
                    // part; if both lookups miss, the row is rejected.
                    String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId)).concat("@")
                            .concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                    DynamicObject rule = objRules.get(key);
                    if (rule == null) {
                        key = String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                        rule = objRules.get(key);
                    }
                    if (rule == null) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。", "ScaCostObjectImportForFPAction_19", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    DynamicObject costObject = generateMeterialCostObjectBySrcBill(acctOrgId, targetBillColl, rule);
                    // A null result from the base class builder produces a tip and a log line; the
                    // row is neither counted nor recorded as existing.
                    if (costObject == null) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "ScaCostObjectImportForFPAction_5", "macc-cad-mservice", new Object[0]),
                                String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”生成成本核算对象失败。", "ScaCostObjectImportForFPAction_20", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        logger.info("核算组织:{},成本中心:{},物料:{}，规则:{}未生成成本核算对象,根据物料生成成本核算对象结束!", acctOrgId, costCenterId, material, rule.getLong("id"));
                        continue;
                    }
                    count += 1;
                    // The key is recorded right away so a later row with the same key, in this
                    // config or another, is treated as already existing.
                    existCostObjectUnSettleMaterialMap.computeIfAbsent(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)), p -> new ArrayList<>()).add(mat);
                    costObjectItems.add(costObject);
                }
                getCostObjectContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集配置方案“%1$s”生成成本核算对象%2$s个。", "ScaCostObjectImportForFPAction_21", "macc-cad-mservice", new Object[0]), config.getString("number"), count));
            }
        });
        // Objects reach the context only after all orgs have been processed, so later actions see
        // the whole batch at once.
        getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
    }
}

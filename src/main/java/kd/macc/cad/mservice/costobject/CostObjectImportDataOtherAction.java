/*
 * Creates cost accounting objects from the source bill rows of collection schemes that use the
 * work-order cost method. For each accounting organization, the rows are taken from the context's
 * map of each scheme to its source bills and the converted target bills. Each row is checked in
 * turn: a converted bill must exist, its cost center must be set and must use the work-order
 * method, the entry must not already have a cost object, and a rule must be found.
 * generateCostObjectBySrcBill then fills the converted bill in place. Results and messages go to
 * the shared cost object context and its collect report, after super.doExecute() has run.
 */
package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Overrides the base import action's doExecute and generateCostObjectBySrcBill so that cost
 * objects are built from converted bills rather than from the source rows directly.
 */
public class CostObjectImportDataOtherAction extends BaseImportDataAction {
    private Log logger = LogFactory.getLog(AcaCostObjectImportDataAction.class);

    @Override
    protected void doExecute() {
        // The parent step runs first; the org-to-cost-center map, rules and source-to-target bill
        // maps read below are all taken from the context afterwards.
        super.doExecute();
        CostObjectArgs collectionArgs = super.getCostObjectContext().getCostObjectArgs();
        // 获取所有核算组织匹配的成本中心
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        // 获取配置式归集配置方案与关联业务的单据的映射关系
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext().getConfigSrcAndTargetBillsMap();

        // Inside this lambda a return only skips the current organization; the other organizations
        // are still processed.
        acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
            // 获取所有的成本对象规则
            Map<String, DynamicObject> objRules = super.getCostObjectContext().getAcctOrgObjRules();

            // 过滤得到工单成本的成本中心列表
            List<Long> reProduceCostCenters = super.getCostObjectContext().getAcctOrgCalmethodCostCenters().get(acctOrgId + CostObjectEnum.BIZTYPE_RO.getValue());
            if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
                logger.info("核算组织:{},没有工单成本下的成本中心，成本核算对象引入结束！" , acctOrgId);
                return;
            }

            // 循环配置的归集方案，取对应的源单
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // 非工单成本方案及工单的关联单据不需要生成成本核算对象
                if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod")) || "pom_mftorder".equals(sourcebill)
                    || "om_mftorder".equals(sourcebill)) {
                    continue;
                }

                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // The source rows are the keys of the source-to-target map, so each key is one
                // bill row whose converted bill is its value.
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                super.getCostObjectContext().getCollectReport().logReportDetail(String.format(
                    ResManager.loadKDString("查询%s", "CostObjectImportDataOtherAction_13", "macc-cad-mservice"),
                    sourcebillName));

                // The count is logged before the empty check, so a scheme with zero rows still
                // reports "0" in the check description.
                super.getCostObjectContext().getCollectReport().logCheckDesc(String.format(
                    ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "CostObjectImportDataOtherAction_14",
                        "macc-cad-mservice"), sourcebillName, srcBills.size()));
                if (CadEmptyUtils.isEmpty(srcBills)) {
                    logger.info("核算组织:{},归集配置方案:{},未获取到源单，成本核算对象引入结束!" , acctOrgId, config.getString("number"));
                    continue;
                }

                logger.info("核算组织:{},归集配置方案:{},获取到的源单条数:{}" , new Object[] {acctOrgId, config.getString("number"), srcBills.size()});

                super.getCostObjectContext().getCollectReport().logReportDetail(String.format(
                    ResManager.loadKDString("归集配置方案“%s”生成成本核算对象。", "CostObjectImportDataOtherAction_4", "macc-cad-mservice"),
                    config.getString("number")));

                // 收集源单行标识
                List<Long> probillIds = new ArrayList<>(10);
                // Entry ids of every row are gathered so that existing cost objects are found with
                // one helper query per scheme, not one per row.
                for (DynamicObject srcBill : srcBills) {
                    probillIds.add(srcBill.getLong("entryId"));
                }

                // 查询已有成本对象的源单行标识
                Map<String, Set<Long>> existCostObjectManuEntryIdsMap =
                    CostObjectHelper.getExistCostObjectManuEntryIdsMap(acctOrgId, costCenters, probillIds);
                // 生成的核算对象
                List<DynamicObject> costObjectItems = new ArrayList<>(10);
                // Counts only the rows that actually produced a cost object; it feeds the summary
                // logged after the loop.
                int count = 0;

                // 循环处理源单
                for (DynamicObject srcBill : srcBills) {
                    // 获取源单对应转换的成本核算对象单据
                    DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
                    // Rows are identified in the error log as billno@entryseq@billtype, for
                    // example "MO001@2@T1".
                    if (targetBill == null) {
                        super.getCostObjectContext().logErrorMsg(
                            srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                .concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。",
                                "CostObjectImportDataOtherAction_15", "macc-cad-mservice"), srcBill.getString("billno"),
                                srcBill.getString("entryseq")));
                        continue;
                    }
                    Long costCenterId = targetBill.getLong("costcenter.id");
                    // A converted bill without a cost center cannot be matched to any rule, so the
                    // row is reported as an error and skipped.
                    if (CadEmptyUtils.isEmpty(costCenterId)) {
                        super.getCostObjectContext().logErrorMsg(
                            srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                .concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。",
                                "CostObjectImportDataOtherAction_16", "macc-cad-mservice"), srcBill.getString("billno"),
                                srcBill.getString("entryseq")));
                        continue;
                    }

                    // 过滤得到工单成本的成本中心
                    if (!reProduceCostCenters.contains(costCenterId)) {
                        continue;
                    }

                    // 如果已存在对应的成本核算对象，则提示不再生成
                    Set<Long> existCostObjectManuEntryIds = existCostObjectManuEntryIdsMap.get(String.valueOf(acctOrgId));
                    if (!CadEmptyUtils.isEmpty(existCostObjectManuEntryIds) && existCostObjectManuEntryIds.contains(srcBill.getLong("entryId"))) {
                        super.getCostObjectContext().getCollectReport().logTip(
                            ResManager.loadKDString("提示", "CostObjectImportDataOtherAction_7", "macc-cad-mservice"),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在成本核算对象。",
                                "CostObjectImportDataOtherAction_17", "macc-cad-mservice"), srcBill.getString("billno"),
                                srcBill.getString("entryseq")));
                        continue;
                    }

                    // 找到对应的成本核算对象规则，优先使用成本中心级的规则，否则使用核算组织级的规则
                    String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId))
                        .concat("@").concat(config.getString("calmethod")).concat("@")
                        .concat(config.getString("costcalcdimension.id"));
                    DynamicObject rule = objRules.get(key);
                    if (rule == null) {
                        key = String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod"))
                            .concat("@").concat(config.getString("costcalcdimension.id"));
                        rule = objRules.get(key);
                    }

                    // If neither key matches, the row is logged as an error, while a failed
                    // generation below is logged only as a tip.
                    if (rule == null) {
                        super.getCostObjectContext().logErrorMsg(
                            srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                .concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。",
                                "CostObjectImportDataOtherAction_18", "macc-cad-mservice"), srcBill.getString("billno"),
                                srcBill.getString("entryseq")));
                        continue;
                    }

                    // 生成归集对象
                    DynamicObject costObject = generateCostObjectBySrcBill(acctOrgId, srcBill, targetBill, rule);
                    if (null == costObject) {
                        super.getCostObjectContext().getCollectReport().logTip(
                            ResManager.loadKDString("提示", "CostObjectImportDataOtherAction_7", "macc-cad-mservice"),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”生成成本核算对象失败。",
                                "CostObjectImportDataOtherAction_19", "macc-cad-mservice"), srcBill.getString("billno"),
                                srcBill.getString("entryseq")));
                        continue;
                    }
                    // Records the new probill under the plain organization id, where the check above
                    // looks, so a later row of the same entry is not generated again.
                    count += 1;
                    // 记录生成了核算对象的源单行标识
                    existCostObjectManuEntryIdsMap
                        .computeIfAbsent(String.valueOf(acctOrgId), p -> new HashSet<>(10))
                        .add(costObject.getLong("probill"));
                    costObjectItems.add(costObject);
                }

                // 记录生成的成本核算对象
                super.getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
                super.getCostObjectContext().getCollectReport().logCheckDesc(String.format(
                    ResManager.loadKDString("归集配置方案“%1$s”,生成成本核算对象%2$s个。", "CostObjectImportDataOtherAction_20",
                        "macc-cad-mservice"), config.getString("number"), count));

            }
        });

    }

    /**
     * 根据源单生成归集对象
     *
     * @param acctOrgId 核算组织Id
     * @param srcBill   源单
     * @param costObject   转换的成本核算对象单据
     * @param rule      对象规则
     * @return 生成的成本核算对象，单据或规则为空时返回null
     */
    @Override
    public DynamicObject generateCostObjectBySrcBill(Long acctOrgId, DynamicObject srcBill,
            DynamicObject costObject, DynamicObject rule) {
        // Either input missing yields null, which the caller reports as a failed generation.
        if (costObject == null || rule == null) {
            return null;
        }

        // The converted bill must carry its cost center and material as loaded objects, since
        // their number and name are read from them.
        DynamicObject costCenter = costObject.getDynamicObject("costcenter");

        String ruleAss = rule.getString("objruleass");
        String ccNumber = costCenter.getString("number") + "-";
        // The cost center number is appended to the rule prefix. With prefix "R1" and center
        // "CC01" this gives "R1-CC01-", and with an empty prefix just "CC01-".
        ruleAss = StringUtils.isEmpty(ruleAss) ? ccNumber : ruleAss + "-" + ccNumber;

        String ruleNameAss = rule.getString("objrulenameass");
        String ccName = costCenter.getLocaleString("name").getLocaleValue() + "-";
        ruleNameAss = StringUtils.isEmpty(ruleNameAss) ? ccName : ruleNameAss + "-" + ccName;

        // The extension settings are comma-separated lists of codes, and each code is checked by
        // exact match below.
        String[] ruleNumberExt = rule.getString("rulenumberext").split(",");
        String[] ruleNameExt = rule.getString("rulenameext").split(",");
        String srcNum = srcBill.getString("billno");
        String srcRow = srcBill.getString("entryseq");

        // 生成成本核算对象的基础资料，成本核算对象编码，成本核算对象名称
        DynamicObject material = costObject.getDynamicObject("material");
        // The field is overwritten with the id, but the local variable still holds the loaded
        // material, so its number, name and model are read from it afterwards.
        costObject.set("material", material.getLong("id"));
        String materialNumber = material.getString("number");
        String materialName = material.getString("name");
        String materialModelnum = material.getString("modelnum");

        // Continuing the example, source bill "MO001" row "2" gives "R1-CC01-MO001-2". With
        // CR_CPBM and material number "M9" it becomes "R1-CC01-MO001-2-M9", and CR_GGXH then
        // appends the model number if one is set.
        String billNo = ruleAss + srcNum + "-" + srcRow;
        if (Arrays.asList(ruleNumberExt).contains("CR_CPBM") && !CadEmptyUtils.isEmpty(materialNumber)) {
            billNo = billNo + "-" + materialNumber;
        }
        if (Arrays.asList(ruleNumberExt).contains("CR_GGXH") && !CadEmptyUtils.isEmpty(materialModelnum)) {
            billNo = billNo + "-" + materialModelnum;
        }
        costObject.set("costobjectrule", rule.get("id"));
        costObject.set("org", acctOrgId);
        // New objects always start unsettled, are marked as coming from a configuration, and get a
        // weight of 1.
        costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
        costObject.set("sotype", rule.getString("sotype"));
        costObject.set("rule", rule.getString("rule"));
        costObject.set("originype", CostObjectEnum.ORIGINYPE_CONFIG.getValue());
        costObject.set("biztype", rule.getString("biztype"));
        costObject.set("weight", 1);
        // 成本核算对象编码生成
        if (billNo.length() > 255) {
            billNo = billNo.substring(0, 255);
        }
        costObject.set("billno", billNo);

        // The name follows the same pattern as the code, but uses the localized names and the name
        // extension codes CRN_CPMC and CRN_GGXH.
        String billName = ruleNameAss + srcNum + "-" + srcRow;
        if (Arrays.asList(ruleNameExt).contains("CRN_CPMC") && !CadEmptyUtils.isEmpty(materialName)) {
            billName = billName + "-" + materialName;
        }
        if (Arrays.asList(ruleNameExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(materialModelnum)) {
            billName = billName + "-" + materialModelnum;
        }
        // 成本核算对象名称生成
        if (billName.length() > 255) {
            billName = billName.substring(0, 255);
        }
        costObject.set("name", billName);
        // The creator and create time are the current request user and the current time.
        costObject.set("creator", RequestContext.get().getUserId());
        costObject.set("createtime", new Date());
        // 审核状态生成为已审核时，设置审核人信息
        if ("C".equals(costObject.getString("billstatus"))) {
            costObject.set("auditor", RequestContext.get().getUserId());
            costObject.set("auditdate", new Date());
        }

        return costObject;
    }
}

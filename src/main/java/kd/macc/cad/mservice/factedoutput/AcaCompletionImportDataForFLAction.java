/*
 * Gathers completion output for cost centers that use the classification method (分类法). For each
 * accounting org, it picks out that org's classification cost centers and loads the existing
 * product-completion and completion-return records. It then pulls production in and return bills
 * for the cost centers configured for the PRODUCTCOMPELETE range and generates completion data
 * from them. Progress and counts are written to the collect report in the shared completion
 * context. The org's product-group entries, keyed by material, are also published to that context.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 分类法-完工入库
 */

@Deprecated
public class AcaCompletionImportDataForFLAction extends AbstractCompletionAction {

    private Log logger = LogFactory.getLog(AcaCompletionImportDataForFLAction.class);

    @Override
    protected void doExecute() {

        Map<Long, Set<Long>> acctOrgCostCentersMap = getCompletionContext().getAcctOrgCostCentersMap();
        Map<String, List<Long>> orgMethodCostCenters = getCompletionContext().getOrgMethodCostCenters();
        List<Long> manuOrgs = getCompletionContext().getCompletionArgs().getManuOrgs();
        String appNum = getCompletionContext().getCompletionArgs().getAppNum();
        acctOrgCostCentersMap.forEach((org, costCenters) -> {

            // The lookup key is the org id as text followed by the FL business type value, which
            // selects only this org's classification-method cost centers.
            List<Long> classifyCostCenters = orgMethodCostCenters
                .get(String.valueOf(org).concat(CostObjectEnum.BIZTYPE_FL.getValue()));
            if (CadEmptyUtils.isEmpty(classifyCostCenters)) {
                logger.info("核算组织:{},成本中心大小:{},未找到分类法成本中心", org, costCenters.size());
                return;
            }
            getCompletionContext().getCollectReport()
                .logReportDetail(ResManager.loadKDString("获取分类法成本中心", "AcaCompletionImportDataForFLAction_0",
                    "macc-cad-mservice", new Object[0]));

            getCompletionContext().getCollectReport().setFlCostCenters(classifyCostCenters);

            getCompletionContext().getCollectReport().logCheckDesc(
                String.format(ResManager.loadKDString("获取到分类法成本中心%s个。",
                    "AcaCompletionImportDataForFLAction_9", "macc-cad-mservice", new Object[0]),
                    classifyCostCenters.size()));
            // Existing completions of both the complete and the return type are loaded and grouped
            // by type, so that newly fetched source bills can be matched against them.
            List<Long> existsCompletionIds = getExistsCompletion(org, classifyCostCenters, manuOrgs,
                new String[] {"PRODUCTCOMPELETE", "PRODUCTCOMPELETEBACK"}, appNum);
            Map<String, List<DynamicObject>> typeSourceBillsMap = getTypeSourceBillsCompletionMap(existsCompletionIds);
            getClassifySourceBills(org, classifyCostCenters, manuOrgs, typeSourceBillsMap, appNum);
        });

    }

    /**
     * 分类法-完工入库
     */
    private void getClassifySourceBills(Long org, List<Long> classifyCostCenters, List<Long> manuOrgs,
        Map<String, List<DynamicObject>> typeSourceBillsMap, String appNum) {

        // Maps each collection range to the cost centers configured for it. A null or empty map
        // stops the classification collection for this org with a REMIND status.
        Map<String, List<Long>> rangeCcsMap = getInnerSys(org, classifyCostCenters, appNum);

        Map<Long, Set<DynamicObject>> productGroupAndMatMap = getProductGroupAndMatMap(org);
        // The product groups are copied into the context before the range check, so they are
        // available even when collection stops right after.
        getCompletionContext().getProductGroupAndMatMap().putAll(productGroupAndMatMap);
        if (rangeCcsMap == null || rangeCcsMap.size() == 0) {
            getCompletionContext().getCollectReport().logStatusChange(CollectStatus.REMIND,
                ResManager.loadKDString("未获取到完工产量归集单据范围，分类法完工产量归集结束。",
                    "AcaCompletionImportDataForFLAction_3", "macc-cad-mservice", new Object[0]));

            logger.info("核算组织{}，成本中心{}，未设置成本归集参数", org, classifyCostCenters);
            return;
        }
        // The only range processed is PRODUCTCOMPELETE. The continue inside the switch moves to
        // the next range, not out of the switch.
        String[] ranges = new String[] {"PRODUCTCOMPELETE"};
        for (String range : ranges) {
            switch (range) {
                case "PRODUCTCOMPELETE":
                    DynamicObject[] scrkSourceBills;
                    // From here on the parameter holds only the cost centers configured for this
                    // range, not the full classification list.
                    classifyCostCenters = rangeCcsMap.get(range);
                    if (classifyCostCenters == null || classifyCostCenters.isEmpty()) {
                        continue;
                    }
                    // 完工产量归集
                    logger.info("分类法-完工产量归集开始。");
                    // Existing completion and return records are combined into one map, so that
                    // inbound and return bills are matched against a single set.
                    Map<String, DynamicObject> idEntryIdCompleteMap =
                        groupEntryIdCompleteMap(typeSourceBillsMap, Arrays.asList("PRODUCTCOMPELETE", "PRODUCTCOMPELETEBACK"));
                    getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString(
                        "分类法-获取生产入/退库单", "AcaCompletionImportDataForFLAction_6", "macc-cad-mservice", new Object[0]));
                    scrkSourceBills = getScrkSourceBill(org, classifyCostCenters, manuOrgs, appNum);
                    getCompletionContext().getCollectReport().logCheckDesc(
                        String.format(
                            ResManager.loadKDString("分类法：获取到生产入/退库单%s条。",
                                "AcaCompletionImportDataForFLAction_10", "macc-cad-mservice", new Object[0]),
                            (scrkSourceBills == null ? 0 : scrkSourceBills.length)));
                    // Generation runs before deleteFactnedBillForNoSrource, and both receive the
                    // same idEntryIdCompleteMap. The source bill count above is reported as 0 when
                    // the fetch returns null.
                    generateScrkCompletion(org, classifyCostCenters, scrkSourceBills, idEntryIdCompleteMap, appNum, false);
                    deleteFactnedBillForNoSrource(idEntryIdCompleteMap);
                    logger.info("分类法-完工产量归集结束。");
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 获取产品分组下物料和产品组
     */
    private Map<Long,Set<DynamicObject>> getProductGroupAndMatMap(Long org) {
        // Each row is one entry line of an audited (status C) product group for the org. Rows are
        // grouped by their material id, so a material listed in several groups maps to all of
        // those rows.
        Map<Long,Set<DynamicObject>> productGroupMap = new HashMap<>(16);
        QFilter orgFilter = new QFilter("calorg", "=", org);
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObjectCollection proGroupObjs = QueryServiceHelper.query("cad_productintogroup",
            "id,entryentity.material material,entryentity.producttype producttype,entryentity.alloctype alloctype,entryentity.weight weight",
            new QFilter[] {orgFilter,statusFilter});
        for (DynamicObject proGroupObj : proGroupObjs) {
            productGroupMap.computeIfAbsent(proGroupObj.getLong("material"),p->new HashSet<>()).add(proGroupObj);
        }
        return productGroupMap;
    }


}

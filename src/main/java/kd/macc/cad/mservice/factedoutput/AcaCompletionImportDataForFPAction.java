/*
 * Collects completed-output data from production receipt and return bills for accounting
 * organizations whose cost centers are registered under the BIZTYPE_SO method. For each
 * organization, doExecute finds those cost centers, reads the ids of completion records already
 * stored for the PRODUCTCOMPELETE and PRODUCTCOMPELETEBACK types, groups them by type and passes
 * the grouping to getBatchSourceBills. That method narrows the cost centers to the range from the
 * collection parameters and builds the existing-entry map. It then generates completion data
 * through inherited helpers and finally calls the deletion helper. Results and status changes go
 * to the shared collect report.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 分批法-完工产量归集作业
 *
 */
@Deprecated
public class AcaCompletionImportDataForFPAction extends AbstractCompletionAction {

    private Log logger = LogFactory.getLog(AcaCompletionImportDataForFPAction.class);

    @Override
    protected void  doExecute() {
        Map<Long, Set<Long>> acctOrgCostCentersMap = this.getCompletionContext().getAcctOrgCostCentersMap();
        Map<String, List<Long>> orgMethodCostCenters = this.getCompletionContext().getOrgMethodCostCenters();
        List<Long> manuOrgs = this.getCompletionContext().getCompletionArgs().getManuOrgs();
        String appNum = this.getCompletionContext().getCompletionArgs().getAppNum();
        acctOrgCostCentersMap.forEach((org, costCenters) -> {

            // The key is the organization id as text followed by the BIZTYPE_SO value; a missing
            // or empty list makes the return below skip this organization.
            List<Long> batchCostCenters = orgMethodCostCenters.get(String.valueOf(org).concat(CostObjectEnum.BIZTYPE_SO.getValue()));

            if (CadEmptyUtils.isEmpty(batchCostCenters)) {
                logger.info("核算组织:{},成本中心大小:{},未找到分批法成本中心", org, costCenters.size());
                return;
            }

            this.getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取分批法成本中心", "AcaCompletionImportDataForFPAction_0", "macc-cad-mservice", new Object[0]));
            this.getCompletionContext().getCollectReport().setFpCostCenters(batchCostCenters);
            this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到分批法成本中心%s个。", "AcaCompletionImportDataForFPAction_9", "macc-cad-mservice", new Object[0]), batchCostCenters.size()));

            // 查询已存在的完工产量归集单
            List<Long> existsCompletionIds = getExistsCompletion(org, batchCostCenters, manuOrgs, 
                    new String[] {"PRODUCTCOMPELETE", "PRODUCTCOMPELETEBACK"}, appNum);
            // 按类型分组已存在的完工单据
            Map<String, List<DynamicObject>> typeSourceBillsMap = getTypeSourceBillsCompletionMap(existsCompletionIds);
            // Runs once per organization, after that organization's existing records have been
            // grouped by type.
            getBatchSourceBills(org, batchCostCenters, manuOrgs, typeSourceBillsMap, appNum);
            
        });
    }

    /**
     * 分批法获取生入/退库单并生成完工产量归集数据
     * @param accountOrg
     * @param costCenters
     * @param manuOrgs
     * @param typeSourceBillsMap
     * @param appNum
     */
    private void getBatchSourceBills(Long accountOrg, List<Long> costCenters,
            List<Long> manuOrgs, Map<String, List<DynamicObject>> typeSourceBillsMap, String appNum) {
        // 获取参数范围对应的成本中心
        Map<String, List<Long>> rangeCcsMap = getInnerSys(accountOrg, costCenters, appNum);
        // A null or empty range map ends collection for this organization with a REMIND status;
        // the caller's loop still moves on to the other organizations.
        if(rangeCcsMap == null || rangeCcsMap.size() == 0) {
            this.getCompletionContext().getCollectReport().logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("未获取到完工产量归集单据范围，分批法完工产量归集结束。", "AcaCompletionImportDataForFPAction_3", "macc-cad-mservice", new Object[0]));
            logger.info("核算组织{}，成本中心{}，未设置成本归集参数", accountOrg, costCenters);
            return;
        }
        // Only PRODUCTCOMPELETE is listed, so the loop body runs once and the default branch is
        // not reached.
        String[] ranges = new String[] { "PRODUCTCOMPELETE" };
        for (String range : ranges) {
            switch (range) {
            case "PRODUCTCOMPELETE":
                // Replaces the parameter with the cost centers configured for this range; when
                // there are none, break leaves the switch and nothing is generated.
                costCenters = rangeCcsMap.get(range);
                if (costCenters == null || costCenters.isEmpty()) {
                    break;
                }
                logger.info("分批法-完工产量归集开始。");
                // Built from the grouped existing records of both the receipt and return types, so
                // generation and deletion below share one combined map.
                Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(typeSourceBillsMap,
                        Arrays.asList("PRODUCTCOMPELETE", "PRODUCTCOMPELETEBACK"));
                // 生入/退库单
                this.getCompletionContext().getCollectReport()
                        .logReportDetail(ResManager.loadKDString("分批法-获取生入/退库单", "AcaCompletionImportDataForFPAction_6", "macc-cad-mservice", new Object[0]));
                DynamicObject[] scrkSourceBills = getScrkSourceBill(accountOrg, costCenters, manuOrgs, appNum);
                // A null bill array is reported as zero bills.
                this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("分批法：获取到生入/退库单%s条。", "AcaCompletionImportDataForFPAction_10", "macc-cad-mservice", new Object[0]), scrkSourceBills == null ? 0 : scrkSourceBills.length));
                generateScrkCompletion(accountOrg, costCenters, scrkSourceBills, idEntryIdCompleteMap, appNum, true);
                // Receives the same map instance after generateScrkCompletion has been given it,
                // so the deletion works on the map's state after generation.
                deleteFactnedBillForNoSrource(idEntryIdCompleteMap);
                logger.info("分批法-完工产量归集结束。");
                break;
            default:
                break;
            }
        }
    }

}

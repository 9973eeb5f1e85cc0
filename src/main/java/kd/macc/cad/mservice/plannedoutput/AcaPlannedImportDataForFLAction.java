/*
 * Collects planned output for classification-method (FL) cost centers from completion output
 * collection bills. For each accounting org in the context it takes that org's FL cost centers,
 * records them on the collect report and asks getInnerSys which document ranges each one is
 * configured for. Only the WGRK range is handled: it reads the completion output bills for those
 * cost centers and generates planned-output records from them, logging the counts to the report.
 * An org with no FL cost centers or no configured range is skipped.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 分类法-计划产量归集
 */
@Deprecated
public class AcaPlannedImportDataForFLAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(AcaPlannedImportDataForFLAction.class);

    // 计算执行逻辑
    @Override
    protected void doExecute() {
        Map<Long, Set<Long>> acctOrgCostCentersMap = this.getPlannedContext().getAcctOrgCostCentersMap();
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();

        String appNum = plannedArgs.getAppNum();

        List<Long> manuOrgs = plannedArgs.getManuOrgs();
        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
            // The calculation-method map is keyed by the org id joined to the method value, e.g.
            // org 100 and value V give "100V".
            String key = accountOrgId + CostObjectEnum.BIZTYPE_FL.getValue();
            List<Long> acctOrgFLCostCenters = (List<Long>) this.getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            if (CadEmptyUtils.isEmpty(acctOrgFLCostCenters)) {
                logger.info("核算组织:{},没有分类法下的成本中心，计划产量归集结束！", accountOrgId);
                // The return only ends this lambda call, so the loop moves on to the next org.
                return;
            }
            this.getPlannedContext().getCollectReport()
                .logReportDetail(ResManager.loadKDString("获取分类法成本中心", "AcaPlannedImportDataForFLAction_0", "macc-cad-mservice"));
            this.getPlannedContext().getCollectReport()
                .logCheckDesc(String.format(ResManager.loadKDString("获取到分类法成本中心%s个。", "AcaPlannedImportDataForFLAction_11", "macc-cad-mservice"), acctOrgFLCostCenters.size()));

            this.getPlannedContext().getCollectReport().setFlCostCenters(acctOrgFLCostCenters);
            // 获取成本中心的计划产量归集范围，key为归集范围
            Map<String, List<Long>> rangeCostCentersMap =
                getInnerSys(accountOrgId, acctOrgFLCostCenters, appNum);
            // An empty map means neither cost-center nor org-level parameters gave a range; the
            // REMIND status is logged and this org is skipped.
            if (rangeCostCentersMap == null || rangeCostCentersMap.size() == 0) {
                this.getPlannedContext().getCollectReport()
                    .logStatusChange(CollectStatus.REMIND,ResManager.loadKDString("未获取到计划产量归集单据范围，分类法计划产量归集结束。", "AcaPlannedImportDataForFLAction_3", "macc-cad-mservice"));
                logger.info("核算组织{}，成本中心{}，未设置成本归集参数计划产量归集范围", accountOrgId, acctOrgFLCostCenters);
                return;
            }
            // Only WGRK is handled; cost centers filed under other range keys by getInnerSys are
            // ignored here.
            String[] ranges = {"WGRK"};
            for (String range : ranges) {
                // Narrows the list to the FL cost centers configured for this range; the same cost
                // center may also appear under other keys.
                acctOrgFLCostCenters = rangeCostCentersMap.get(range);
                if (acctOrgFLCostCenters == null || acctOrgFLCostCenters.isEmpty()) {
                    continue;
                }
                switch (range) {
                    // 计划产量归集-完工产量归集单
                    case "WGRK":
                        logger.info("分类法-计划产量归集开始。");
                        this.getPlannedContext().getCollectReport()
                            .logReportDetail(ResManager.loadKDString("获取完工产量归集单", "AcaPlannedImportDataForFLAction_6", "macc-cad-mservice"));
                        DynamicObjectCollection factnedOutPutBills =
                            getAllFactnedOutPutBill(accountOrgId, acctOrgFLCostCenters, manuOrgs, appNum);
                        this.getPlannedContext().getCollectReport()
                            .logCheckDesc(String.format(ResManager.loadKDString("获取完工产量归集单%s条。", "AcaPlannedImportDataForFLAction_12", "macc-cad-mservice"), factnedOutPutBills.size()));

                        // Turned into a set, which drops any repeated cost center before
                        // generation.
                        Set<Long> costCenterIdSet = new HashSet<>(acctOrgFLCostCenters);
                        this.getPlannedContext().getCollectReport()
                            .logReportDetail(ResManager.loadKDString("根据完工产量归集单生成计划产量归集", "AcaPlannedImportDataForFLAction_8", "macc-cad-mservice"));
                        // Returns the number of planned-output records generated, which is used
                        // only for the log.
                        int generateCount = collectImportByFactnedBills(accountOrgId, costCenterIdSet, manuOrgs,
                            factnedOutPutBills,appNum);
                        this.getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("根据完工产量归集单生成计划产量归集“%s”条。", "AcaPlannedImportDataForFLAction_13", "macc-cad-mservice"), generateCount));
                        logger.info("分类法-计划产量归集结束。");
                        break;
                    default:
                        break;
                }
            }
        });
    }
}

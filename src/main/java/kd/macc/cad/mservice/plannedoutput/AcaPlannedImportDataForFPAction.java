/*
 * Collects planned output for each accounting organisation's cost centers that fall under the
 * batch costing method, working from the shared planned context. Each organisation's cost-center
 * list is looked up, narrowed by the range map from getInnerSys, and then used to fetch output
 * bills through getAllFactnedOutPutBill. Those bills go to collectImportByFactnedBills, which
 * generates the collection records. Progress and counts are written to the context's collect
 * report at each step.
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
 * description: 计划产量归集-分批法
 *
 */
@Deprecated
public class AcaPlannedImportDataForFPAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(AcaPlannedImportDataForFPAction.class);

    @Override
    protected void doExecute() {
        // Each entry of this map is one accounting organisation with its cost centers; only the
        // key is used below, because the batch cost centers are looked up again by a composite
        // key.
        Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
        String appNum = plannedArgs.getAppNum();
        List<Long> manuOrgs = plannedArgs.getManuOrgs();
        acctOrgCostCentersMap.forEach((accountOrgId,costCenters) -> {
            //获取分批法成本中心
            String key = accountOrgId + CostObjectEnum.BIZTYPE_SO.getValue();
            List<Long> acctOrgFPCostCenters = getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            if (CadEmptyUtils.isEmpty(acctOrgFPCostCenters)) {
                logger.info("核算组织:{},没有分批法下的成本中心，计划产量归集结束！", accountOrgId);
                // Inside forEach this return only skips the current organisation; the remaining
                // organisations are still processed.
                return;
            }
            //1、获取核算组织下对应的计划产量归集内部单据类型范围参数值
            getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取分批法成本中心", "AcaPlannedImportDataForFPAction_0", "macc-cad-mservice", new Object[0]));
            getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到分批法成本中心“%s”个。", "AcaPlannedImportDataForFPAction_11", "macc-cad-mservice", new Object[0]), acctOrgFPCostCenters.size()));
            getPlannedContext().getCollectReport().setFpCostCenters(acctOrgFPCostCenters);
            // The returned map is keyed by range code, and each value is the subset of the given
            // cost centers configured for that range.
            Map<String,List<Long>> rangeCostCentersMap = getInnerSys(accountOrgId,acctOrgFPCostCenters,appNum);
            // A REMIND status is recorded on the shared report, and only this organisation stops
            // here.
            if (rangeCostCentersMap == null || rangeCostCentersMap.size() == 0){
                getPlannedContext().getCollectReport().logStatusChange(CollectStatus.REMIND,ResManager.loadKDString("未获取到计划产量归集单据范围，分批法计划产量归集结束。", "AcaPlannedImportDataForFPAction_3", "macc-cad-mservice", new Object[0]));
                logger.info("核算组织{}，成本中心{}，未设置成本归集参数计划产量归集范围",accountOrgId,acctOrgFPCostCenters);
                return;
            }
            // Only the WGRK range is handled, so any other keys in the range map are ignored.
            String[] ranges = new String[]{"WGRK"};
            for (String range:ranges){
                // The lambda-local list is replaced by this range's subset, so the bill query
                // below covers only cost centers configured for WGRK.
                acctOrgFPCostCenters = rangeCostCentersMap.get(range);
                if (acctOrgFPCostCenters == null || acctOrgFPCostCenters.isEmpty())
                    continue;
                switch (range){
                    case "WGRK":
                        //2.1	完工入库单(BOS)
                        logger.info("分批法-计划产量归集开始。");
                        getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("分批法-获取完工产量归集单", "AcaPlannedImportDataForFPAction_6", "macc-cad-mservice", new Object[0]));
                        DynamicObjectCollection factnedOutPutBills = getAllFactnedOutPutBill(accountOrgId,acctOrgFPCostCenters,manuOrgs,appNum);
                        getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("分批法：获取完工产量归集单%s条。", "AcaPlannedImportDataForFPAction_12", "macc-cad-mservice", new Object[0]), factnedOutPutBills.size()));
                        // Converting to a set removes duplicate cost-center ids before record
                        // generation.
                        Set<Long> costCenterIdSet = new HashSet<>(acctOrgFPCostCenters);
                        getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("分批法-根据完工产量归集单生成计划产量归集", "AcaPlannedImportDataForFPAction_8", "macc-cad-mservice", new Object[0]));
                        int generateCount = collectImportByFactnedBills(accountOrgId, costCenterIdSet, manuOrgs, factnedOutPutBills, appNum);
                        getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("分批法：根据完工产量归集单生成计划产量归集%s条。", "AcaPlannedImportDataForFPAction_13", "macc-cad-mservice", new Object[0]), generateCount));
                        logger.info("分批法-计划产量归集结束。");
                        // Once WGRK is processed, this ends work for the current organisation.
                        return;
                }
            }
        });
    }


}

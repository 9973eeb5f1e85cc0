/*
 * Collects planned output for classification-method (FL) cost centers through configured
 * collection schemes. For each accounting org that has FL cost centers, it goes through every
 * scheme in the context's source-to-target bill map whose calmethod is FL, looks up the scheme's
 * cost-object dimension rule and field mappings, and loads existing cost objects when the scheme
 * has rule mappings. It then hands the source bills to getPlannedBillBySrcBill and logs counts on
 * the collect report. The same context id-entry completion map and existing bill numbers are
 * passed into every such call, across schemes and orgs.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class AcaPlannedImportDataForFLConfigAction extends BaseImportDataAction {

    private Log logger = LogFactory.getLog(AcaPlannedImportDataForFLConfigAction.class);

    // 计算执行逻辑
    @Override
    protected void doExecute() {
        Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
        // Each key is a scheme record whose value maps source bills to target bills; here only the
        // source bills in the key set are counted.
        Map<DynamicObject, Map<DynamicObject,DynamicObject>> configSrcAndTargetBillsMap = getPlannedContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getPlannedContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getPlannedContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getPlannedContext().getCollConfigRuleMappingMap();
        // The scheme loop sits inside the org loop, so each FL scheme runs once per org with that
        // org's cost centers.
        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
            String key = accountOrgId + CostObjectEnum.BIZTYPE_FL.getValue();
            List<Long> acctOrgFLCostCenters = (List<Long>) getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            if (CadEmptyUtils.isEmpty(acctOrgFLCostCenters)) {
                logger.info("核算组织:{},没有分类法下的成本中心，计划产量归集结束！",accountOrgId);
                return;
            }
            getPlannedContext().getCollectReport().setFlCostCenters(acctOrgFLCostCenters);

            for (Map.Entry<DynamicObject,Map<DynamicObject,DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourceBill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // Schemes for any other calculation method are skipped.
                if(!CostObjectEnum.BIZTYPE_FL.getValue().equals(config.getString("calmethod"))){
                    continue;
                }
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "AcaPlannedImportDataForFLConfigAction_25", "macc-cad-mservice"),sourcebillName));
                getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "AcaPlannedImportDataForFLConfigAction_26", "macc-cad-mservice"),sourcebillName,srcBills.size()));

                long costcalcdimension = config.getLong("costcalcdimension.id");
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                // A scheme with no dimension rule is logged as a tip and skipped, and the
                // remaining schemes still run.
                if (CadEmptyUtils.isEmpty(dimension)) {
                    getPlannedContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AcaPlannedImportDataForFLConfigAction_4", "macc-cad-mservice"),String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "AcaPlannedImportDataForFLConfigAction_14", "macc-cad-mservice"),config.getString("number")));
                    continue;
                }
                // Copied into a TreeMap so the keys are sorted and the comma-joined field list
                // below comes out in a fixed order; with no mapping it stays empty.
                TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
                if (collConfigRuleMappingMap.get(config.getLong("id")) != null){
                    configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
                }
                Map<String, Map<String, DynamicObject>> existCostObjectMap = new HashMap<String, Map<String, DynamicObject>>(
                    16);
                // Without rule mappings no existing cost objects are queried, and an empty map is
                // passed on.
                if(!CadEmptyUtils.isEmpty(configRuleMappingMap)){
                    String costObjectFields = String.join(",",configRuleMappingMap.keySet());
                    existCostObjectMap =
                        CostObjectHelper.getExistCostObjectMap(accountOrgId, acctOrgFLCostCenters, costObjectFields,plannedArgs.getAppNum());
                }
                // Null when the scheme id has no field-mapping entry.
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”,处理源单。", "AcaPlannedImportDataForFLConfigAction_18", "macc-cad-mservice"),config.getString("number")));
                List<DynamicObject> plannedBillBySrcBill = getPlannedBillBySrcBill(accountOrgId, acctOrgFLCostCenters,
                    srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap,
                    getPlannedContext().getIdEntryIdCompleteMap(),getPlannedContext().getExistBillNos(),
                    sourceBill,plannedArgs.getAppNum());
                // Only the number of built bills is used here, for the log.
                getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据“%s”条。", "AcaPlannedImportDataForFLConfigAction_19", "macc-cad-mservice"),plannedBillBySrcBill.size()));

            }
        });
    }
}

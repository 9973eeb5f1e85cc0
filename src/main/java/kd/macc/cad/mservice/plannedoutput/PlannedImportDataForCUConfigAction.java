/*
 * Imports planned output for the custom (CU) calculation method, driven by collection
 * configuration schemes. For each accounting organization in the context, it looks up the cost
 * centers registered under the CU method and records them on the collect report. It then walks
 * every configuration whose calmethod is CU, logs how many source bills it holds, and builds a
 * cost-object dimension string. When the configuration has rule mappings it also loads existing
 * cost objects, and it hands everything to getPlannedBillBySrcBill. All inputs are read from the
 * shared planned context, which earlier actions must already have filled.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 按归集配置方案引入自定义核算方式的计划产量
 *
 */
public class PlannedImportDataForCUConfigAction extends BaseImportDataAction {

    private Log logger = LogFactory.getLog(PlannedImportDataForCUConfigAction.class);

    @Override
    protected void doExecute() {
        Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getPlannedContext()
                .getConfigSrcAndTargetBillsMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getPlannedContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getPlannedContext().getCollConfigRuleMappingMap();
        // The return inside this lambda only ends the current organization; the loop continues
        // with the next accounting organization.
        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
            // 获取自定义核算方式下的成本中心
            String key = accountOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
            // The lookup key is the organization id followed directly by the CU method value as
            // one string. The value is read as a list of cost center ids, and a missing or empty
            // list ends processing for this organization.
            List<Long> acctOrgCuCostCenters = (List<Long>) getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            if (CadEmptyUtils.isEmpty(acctOrgCuCostCenters)) {
                logger.info("核算组织:{},没有自定义下的成本中心，计划产量归集结束！", accountOrgId);
                return;
            }
            // 设置自定义核算方式下的成本中心
            getPlannedContext().getCollectReport().setCuCostCenters(acctOrgCuCostCenters);
            // Each entry pairs a configuration with its source-to-target bill map; configurations
            // of any other calculation method are skipped below.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
                    .entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }
                String sourceBill = config.getString("sourcebill.id");
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // Copied into a list only to count source bills for the report; the map itself is
                // passed on unchanged.
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager
                        .loadKDString("查询%s", "PlannedImportDataForCUConfigAction_19", "macc-cad-mservice"), sourcebillName));
                getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager
                                .loadKDString("获取到“%1$s”%2$s条数据。", "PlannedImportDataForCUConfigAction_20", "macc-cad-mservice"),
                        sourcebillName, srcBills.size()));

                DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
                // The dimension starts with the calcrule text, and each entry field is appended
                // with a trailing comma, e.g. rule R with fields a and b gives Ra,b, so the
                // emptiness check below only triggers when the rule is empty and there are no
                // entries.
                String dimension = costCalcDimension.getString("calcrule");
                DynamicObjectCollection entryentity = costCalcDimension.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    dimension = dimension.concat(entry.getString("field")).concat(",");
                }

                if (CadEmptyUtils.isEmpty(dimension)) {
                    getPlannedContext().getCollectReport()
                            .logTip(ResManager.loadKDString("提示", "PlannedImportDataForCUConfigAction_4", "macc-cad-mservice"),
                                    String.format(ResManager
                                            .loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。",
                                                    "PlannedImportDataForCUConfigAction_11", "macc-cad-mservice"),
                                            config.getString("number")));
                    continue;
                }

                // A TreeMap keeps the rule mapping keys sorted, so the joined field list has a
                // fixed order, e.g. keys b and a give a,b.
                TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
                if (collConfigRuleMappingMap.get(config.getLong("id")) != null) {
                    configRuleMappingMap.putAll(collConfigRuleMappingMap.get(config.getLong("id")));
                }
                // Stays an empty map when the configuration has no rule mappings, so no existing
                // cost objects are queried.
                Map<String, Map<String, DynamicObject>> existCostObjectMap = new HashMap<>(16);
                if (!CadEmptyUtils.isEmpty(configRuleMappingMap)) {
                    String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                    existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, acctOrgCuCostCenters,
                            costObjectFields, plannedArgs.getAppNum());
                }
                // 归集配置映射字段
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                // 根据来源单据生成计划产量单据
                getPlannedBillBySrcBill(accountOrgId, acctOrgCuCostCenters, srcAndTargetBillsMap, existCostObjectMap,
                        configRuleMappingMap, configMappingMap, getPlannedContext().getIdEntryIdCompleteMap(),
                        getPlannedContext().getExistBillNos(), sourceBill, plannedArgs.getAppNum());
            }
        });
    }

}

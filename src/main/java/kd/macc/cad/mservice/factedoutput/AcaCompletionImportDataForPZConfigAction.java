/*
 * Collects completed-output data for accounting organizations whose cost centers are registered
 * under the BIZTYPE_PZ method, reading its inputs from the shared CompletionContext. doExecute
 * loops over accounting organizations, resolves their BIZTYPE_PZ cost centers and fetches the
 * outsource prices once per organization. Inside, it scans all collection configs and keeps those
 * whose calmethod is BIZTYPE_PZ and whose cost-calculation dimension has a rule. For each, it
 * builds a sorted field list, loads existing cost objects and calls the inherited
 * generateMaterialCompletion with the config's source-to-target bill map. Counts and tips go to
 * the shared collect report.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.ArrayList;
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

/**
 * 品种法-完工产量归集作业
 *
 */
public class AcaCompletionImportDataForPZConfigAction extends AbstractCompletionAction {

    private Log logger = LogFactory.getLog(AcaCompletionImportDataForPZConfigAction.class);

    @Override
    protected void  doExecute() {
        CompletionContext completionContext = this.getCompletionContext();
        CompletionArgs completionArgs = completionContext.getCompletionArgs();
        completionArgs.getCollectParamMap();
        Map<Long, Set<Long>> acctOrgCostCentersMap = this.getCompletionContext().getAcctOrgCostCentersMap();
        // The lookup key is the organization id as text with the method value appended, for
        // example "1001" followed by the BIZTYPE_PZ value.
        Map<String, List<Long>> orgMethodCostCenters = this.getCompletionContext().getOrgMethodCostCenters();

        // Maps each collection config to its source bills (keys) and their target bills (values).
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = completionContext.getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = completionContext.getDimensionAndRuleMap();
        Map<Long, Map<String, String>>  collConfigMappingMap = completionContext.getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = completionContext.getCollConfigRuleMappingMap();
        // Here return only ends the current organization's lambda call; the remaining
        // organizations are still processed.
        acctOrgCostCentersMap.forEach((org, costCenters) -> {

            List<Long> batchCostCenters = orgMethodCostCenters.get(String.valueOf(org).concat(CostObjectEnum.BIZTYPE_PZ.getValue()));

            if (CadEmptyUtils.isEmpty(batchCostCenters)) {
                logger.info("核算组织:{},成本中心大小:{},未找到品种法成本中心", org, costCenters.size());
                return;
            }

            // Outsource prices are loaded per organization, not per config, and shared by every
            // config below.
            Map<Long, String> outSourcePrice = getOutSourcePrice(org, completionArgs.getAppNum());
            this.getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取品种法成本中心", "AcaCompletionImportDataForPZConfigAction_0", "macc-cad-mservice", new Object[0]));
            this.getCompletionContext().getCollectReport().setPzCostCenters(batchCostCenters);
            this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到品种法成本中心%s个。", "AcaCompletionImportDataForPZConfigAction_18", "macc-cad-mservice", new Object[0]), batchCostCenters.size()));
            this.getCompletionContext().getCollectReport().setPzCostCenters(batchCostCenters);
            // Every config is visited for every organization; the calmethod check keeps only
            // BIZTYPE_PZ ones.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // 品种法
                if (!CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }
                // 获取源单
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // Used only to report how many source bills the config has.
                List<DynamicObject> sourceBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

                this.getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "AcaCompletionImportDataForPZConfigAction_29", "macc-cad-mservice", new Object[0]), sourcebillName));
                this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "AcaCompletionImportDataForPZConfigAction_30", "macc-cad-mservice", new Object[0]), sourcebillName, sourceBills.size()));
                // 获取成本计算方案dim的key
                long costcalcdimension = config.getLong("costcalcdimension.id");
                // 获取成本计算方案的维度
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                // 成本计算方案的维度为空
                if (CadEmptyUtils.isEmpty(dimension)) {
                    // Skips just this config when its dimension id has no rule or maps to an empty
                    // value.
                    this.getCompletionContext().getCollectReport()
                            .logTip(ResManager.loadKDString("提示", "AcaCompletionImportDataForPZConfigAction_7", "macc-cad-mservice", new Object[0]),
                                    String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "AcaCompletionImportDataForPZConfigAction_17", "macc-cad-mservice", new Object[0]),
                                            config.getString("number")));
                    continue;
                }
                // 配置对应的维度的规则 字段有序的
                TreeMap<String, String> configRuleMappingMap = new TreeMap<String, String>(
                        collConfigRuleMappingMap.get(Long.valueOf(config.getLong("id"))));

                // Because the rule map is copied into a TreeMap, the field names join in sorted
                // order, for example auxpty and material give "auxpty,material". The config id
                // must have a rule map, since a null map makes the TreeMap constructor throw
                // NullPointerException.
                String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                // Searches existing cost objects only within the BIZTYPE_PZ cost centers of this
                // organization.
                Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(org, batchCostCenters, costObjectFields, completionArgs.getAppNum());
                // 归集配置的字段映射
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                // 生成完工
                this.getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”，处理源单。", "AcaCompletionImportDataForPZConfigAction_22", "macc-cad-mservice", new Object[0]), config.getString("number")));
                // Shares the context's id-entry map and existing bill numbers with every other
                // config and organization in the run; only the size of the result is used
                // afterwards.
                List<DynamicObject> factnedBills = generateMaterialCompletion(org, batchCostCenters, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, completionContext.getIdEntryIdCompleteMap(), outSourcePrice, completionContext.getExistBillNos(), sourcebill, completionArgs.getAppNum());
                this.getCompletionContext().getCollectReport().logCheckDesc(String.format(String.format( ResManager.loadKDString("归集数据%s条。", "AcaCompletionImportDataForPZConfigAction_23", "macc-cad-mservice", new Object[0]), factnedBills.size()), config.getString("number"), factnedBills.size()));
            }
        });

    }
}

/*
 * For each accounting org, finds its batch-method cost centers and turns the source bills of every
 * collection config scheme set to the batch method into completion bills through
 * generateMaterialCompletion. The shared maps read from CompletionContext at the start supply the
 * bills, dimensions and field mappings for each config. Progress and counts go to the context's
 * collect report. When the app number is "sca", a cost-change config action runs on the same
 * context after each processed config.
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

public class CompletionImportDataForFPConfigAction extends AbstractCompletionAction {
    private Log logger = LogFactory.getLog(CompletionImportDataForFPConfigAction.class);

    @Override
    protected void doExecute() {
        CompletionContext completionContext = this.getCompletionContext();
        CompletionArgs completionArgs = completionContext.getCompletionArgs();
        Map<Long, Set<Long>> acctOrgCostCentersMap = this.getCompletionContext().getAcctOrgCostCentersMap();
        Map<String, List<Long>> orgMethodCostCenters = this.getCompletionContext().getOrgMethodCostCenters();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = completionContext.getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = completionContext.getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = completionContext.getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = completionContext.getCollConfigRuleMappingMap();
        this.getCompletionContext().getCompletionArgs().getCollectParamMap();

        // Each org is handled on its own. The return below, inside this lambda, skips only the
        // current org when it has no batch-method cost centers, and the remaining orgs still run.
        acctOrgCostCentersMap.forEach((org, costCenters) -> {
            // The lookup key is the org id as text followed by the batch-method value, so org 1001
            // is looked up as "1001" plus that value.
            List<Long> batchCostCenters = orgMethodCostCenters.get(String.valueOf(org).concat(CostObjectEnum.BIZTYPE_SO.getValue()));
            if (CadEmptyUtils.isEmpty(batchCostCenters)) {
                logger.info("核算组织:{},成本中心大小:{},未找到分批法成本中心", org, costCenters.size());
                return;
            }

            // Outsourcing prices are fetched once per org, before the config loop, and every
            // config of that org uses the same map.
            Map<Long, String> outSourcePrice = getOutSourcePrice(org, completionArgs.getAppNum());

            // 分批法成本中心
            getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取分批法成本中心", "CompletionImportDataForFPConfigAction_0", "macc-cad-mservice", new Object[0]));
            getCompletionContext().getCollectReport().setFpCostCenters(batchCostCenters);
            getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到分批法成本中心“%s”个。", "CompletionImportDataForFPConfigAction_18", "macc-cad-mservice", new Object[0]), batchCostCenters.size()));
            getCompletionContext().getCollectReport().setFpCostCenters(batchCostCenters);

            // Each entry pairs a config scheme with its own map of source bills to target bills.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // Only configs whose calmethod equals the batch-method value are processed here,
                // and any other config is passed over.
                if (!CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }

                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                List<DynamicObject> sourceBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "CompletionImportDataForFPConfigAction_29", "macc-cad-mservice", new Object[0]), sourcebillName));
                getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "CompletionImportDataForFPConfigAction_30", "macc-cad-mservice", new Object[0]), sourcebillName, sourceBills.size()));

                // 成本计算
                long costcalcdimension = config.getLong("costcalcdimension.id");
                // 配置方案的成本核算维度和规则
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                // A config with no cost-object dimension logs a tip and is skipped. The other
                // configs and orgs still run.
                if (CadEmptyUtils.isEmpty(dimension)) {
                    getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CompletionImportDataForFPConfigAction_7", "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "CompletionImportDataForFPConfigAction_17", "macc-cad-mservice", new Object[0]),
                                    config.getString("number")));
                    continue;
                }
                // The TreeMap sorts the rule field names, so the joined field list always comes
                // out in ascending order. For example, keys {"b", "a"} give "a,b".
                TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
                String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                // Existing cost objects are looked up for this org's batch cost centers using that
                // ordered field list. The result is handed to the completion generation below.
                Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(org, batchCostCenters,
                        costObjectFields, completionArgs.getAppNum());
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

                // 处理源单
                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单", "CompletionImportDataForFPConfigAction_22",
                        "macc-cad-mservice", new Object[0]), config.getString("number")));

                // Source bills are built into completion bills from the rule and field mappings,
                // the existing cost objects and the org's outsourcing prices. The context's
                // id-entry map and existing bill numbers are also passed in.
                List<DynamicObject> factnedBills = generateMaterialCompletion(org, batchCostCenters, srcAndTargetBillsMap, existCostObjectMap,
                        configRuleMappingMap, configMappingMap, completionContext.getIdEntryIdCompleteMap(),
                        outSourcePrice, completionContext.getExistBillNos(), sourcebill, completionArgs.getAppNum());

                getCompletionContext().getCollectReport().logCheckDesc(String.format(String.format(ResManager.loadKDString("归集数据“%s”条。", "CompletionImportDataForFPConfigAction_23", "macc-cad-mservice", new Object[0]),
                        factnedBills.size()), config.getString("number"), factnedBills.size()));

                // 归集分摊成本
                if ("sca".equals(this.getCompletionContext().getCompletionArgs().getAppNum())) {
                    ScaCompletionWriteCostChangeConfigAction completionWriteCostChangeConfigAction = new ScaCompletionWriteCostChangeConfigAction();
                    completionWriteCostChangeConfigAction.setContext(this.getCompletionContext());
                    completionWriteCostChangeConfigAction.doExecute();
                }
            }
        });
    }
}

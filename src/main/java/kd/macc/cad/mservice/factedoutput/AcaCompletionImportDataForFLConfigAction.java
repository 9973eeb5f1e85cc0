/*
 * Collects completed-output data for accounting organizations whose cost centers are registered
 * under the BIZTYPE_FL method, working only from state already held in the shared
 * CompletionContext. doExecute walks each accounting organization and picks its BIZTYPE_FL cost
 * centers. It then walks every collection config, keeping configs whose calmethod matches and
 * whose cost-calculation dimension resolves to a rule. For each kept config it sorts the rule
 * fields, loads existing cost objects for those fields and hands the config's source-to-target
 * bill map to the inherited generateMaterialCompletion, reporting each step to the shared collect
 * report. The context's maps must be filled before doExecute runs.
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
 * 分类法-完工产量归集作业
 */
public class AcaCompletionImportDataForFLConfigAction extends AbstractCompletionAction {

    private Log logger = LogFactory.getLog(AcaCompletionImportDataForFLConfigAction.class);

    @Override
    protected void doExecute() {
        CompletionContext completionContext = this.getCompletionContext();
        CompletionArgs completionArgs = completionContext.getCompletionArgs();
        completionArgs.getCollectParamMap();
        // Keys are accounting organization ids; each value is the cost-center set, used here only
        // for its size in the skip log.
        Map<Long, Set<Long>> acctOrgCostCentersMap = this.getCompletionContext().getAcctOrgCostCentersMap();
        // Keyed by the organization id as text followed by a calculation-method value, so org 1001
        // with BIZTYPE_FL is looked up as "1001" plus that value's text.
        Map<String, List<Long>> orgMethodCostCenters = this.getCompletionContext().getOrgMethodCostCenters();

        // Each key is a collection config; its value maps source bills (keys) to target bills.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = completionContext.getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = completionContext.getDimensionAndRuleMap();
        Map<Long, Map<String, String>>  collConfigMappingMap = completionContext.getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = completionContext.getCollConfigRuleMappingMap();
        // A return inside this lambda acts as continue, so an organization without BIZTYPE_FL cost
        // centers is skipped and the next one still runs.
        acctOrgCostCentersMap.forEach((org, costCenters) -> {

            List<Long> classifyCostCenters = orgMethodCostCenters.get(String.valueOf(org).concat(CostObjectEnum.BIZTYPE_FL.getValue()));

            if (CadEmptyUtils.isEmpty(classifyCostCenters)) {
                logger.info("核算组织:{},成本中心大小:{},未找到分类法成本中心", org, costCenters.size());
                return;
            }

            // Fetched once per organization and reused by every matching config in the inner loop.
            Map<Long, String> outSourcePrice = getOutSourcePrice(org, completionArgs.getAppNum());
            this.getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取分类法成本中心", "AcaCompletionImportDataForFLConfigAction_0", "macc-cad-mservice", new Object[0]));
            this.getCompletionContext().getCollectReport().setFlCostCenters(classifyCostCenters);
            this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到分类法成本中心%s个。", "AcaCompletionImportDataForFLConfigAction_18", "macc-cad-mservice", new Object[0]), classifyCostCenters.size()));
            this.getCompletionContext().getCollectReport().setFlCostCenters(classifyCostCenters);

            // The whole config map is scanned again for each organization, so configs of other
            // methods are filtered out on every pass.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // 分类法
                if (!CostObjectEnum.BIZTYPE_FL.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }
                // 获取源单
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // The source bills are copied only to report their count; generation below
                // receives the original map.
                List<DynamicObject> sourceBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

                this.getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "AcaCompletionImportDataForFLConfigAction_30", "macc-cad-mservice", new Object[0]), sourcebillName));
                this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "AcaCompletionImportDataForFLConfigAction_31", "macc-cad-mservice", new Object[0]), sourcebillName, sourceBills.size()));
                // 获取成本计算方案dim的key
                long costcalcdimension = config.getLong("costcalcdimension.id");
                // 获取成本计算方案的维度
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                // 成本计算方案的维度为空
                if (CadEmptyUtils.isEmpty(dimension)) {
                    // An empty or unmapped dimension skips only this config; the remaining configs
                    // for the same organization are still processed.
                    this.getCompletionContext().getCollectReport()
                            .logTip(ResManager.loadKDString("提示", "AcaCompletionImportDataForFLConfigAction_22", "macc-cad-mservice", new Object[0]),
                                    String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "AcaCompletionImportDataForFLConfigAction_17", "macc-cad-mservice", new Object[0]),
                                            config.getString("number")));
                    continue;
                }
                // 配置对应的维度的规则 字段有序的
                TreeMap<String, String> configRuleMappingMap = new TreeMap<String, String>(
                        collConfigRuleMappingMap.get(Long.valueOf(config.getLong("id"))));

                // The TreeMap copy sorts the rule fields, so the joined list does not depend on
                // the source map's order: keys material and auxpty join as "auxpty,material". A
                // rule map must exist for the config id, because copying a null map throws
                // NullPointerException.
                String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                // Existing cost objects are looked up only within this organization's BIZTYPE_FL
                // cost centers, using the sorted field list.
                Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(org, classifyCostCenters, costObjectFields, completionArgs.getAppNum());
                // 归集配置的字段映射
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                // 生成完工
                this.getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”,处理源单。", "AcaCompletionImportDataForFLConfigAction_23", "macc-cad-mservice", new Object[0]), config.getString("number")));
                // The id-entry map and existing bill numbers come from the context and are shared
                // by every config and organization in this run; the returned list is used only for
                // its count.
                List<DynamicObject> factnedBills = generateMaterialCompletion(org, classifyCostCenters, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, completionContext.getIdEntryIdCompleteMap(), outSourcePrice, completionContext.getExistBillNos(), sourcebill, completionArgs.getAppNum());
                this.getCompletionContext().getCollectReport().logCheckDesc(String.format(String.format( ResManager.loadKDString("归集数据%s条。", "AcaCompletionImportDataForFLConfigAction_24", "macc-cad-mservice", new Object[0]), factnedBills.size()), config.getString("number"), factnedBills.size()));
            }
        });

    }
}

/*
 * Runs the same material-usage import as the other method actions, but only for schemes whose
 * calmethod equals the BIZTYPE_SO value. doExecute first finds the accounting organization's cost
 * centers for that type and returns with an info log if the list is missing or empty. Otherwise it
 * records them on the collect report and loops over the shared scheme map. Each matching scheme is
 * logged, checked for a cost calculation dimension, turned into a sorted rule field list and an
 * existing cost object lookup, and then handed to getMaterialUseBill. A closing progress message
 * is sent after the loop whether or not any scheme matched.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 处理多个分批法配置方案数据
 */
public class MaterialImportDataForFPConfigAction extends BaseImportDataAction {

    private Log logger = LogFactory.getLog(MaterialImportDataForFPConfigAction.class);

    /**
     * All data is read from the shared context; the method takes no arguments.
     */
    @Override
    protected void doExecute() {
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        Long accountOrgId = matUseArgs.getAcctOrgId();

        // Each entry pairs a configuration scheme with its own source-bill to target-bill map.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatUseContext().getConfigSrcAndTargetBillsMap();

        // The dimension rules are keyed by dimension id, and both mapping maps are keyed by scheme
        // id.
        Map<Long, String> dimensionAndRuleMap = getMatUseContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getMatUseContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getMatUseContext().getCollConfigRuleMappingMap();

        // The organization id and enum value are concatenated with no separator to form the lookup
        // key.
        String key = accountOrgId + CostObjectEnum.BIZTYPE_SO.getValue();
        List<Long> fpCostCenters = getMatUseContext().getOrgMethodCostCenters().get(key);
        // A null or empty list returns at once, with no report entries and no progress messages.
        if (CadEmptyUtils.isEmpty(fpCostCenters)) {
            logger.info("核算组织:{},没有分批法下的成本中心，材料耗用归集引入结束！", accountOrgId);
            return;
        }
        // This is set before the loop, so it is kept even if every scheme is filtered out.
        getMatUseContext().getCollectReport().setFpCostCenters(fpCostCenters);
        // 遍历配置方案
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // Schemes of other calculation methods share this map and are left to their own
            // actions.
            if (!CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))) {
                continue;
            }
            refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。", "MaterialImportDataForFPConfigAction_14", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。", "MaterialImportDataForFPConfigAction_15", "macc-cad-mservice", new Object[0]), config.getString("number")), 3, 0, false);
            // 源单与对应的目标单
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // The copy exists only to get the count used in the report message.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            // 记录归集报告明细 start
            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "MaterialImportDataForFPConfigAction_12", "macc-cad-mservice",new Object[0]), sourcebillName));
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "MaterialImportDataForFPConfigAction_13", "macc-cad-mservice",new Object[0]), sourcebillName, srcBills.size()));
            // 记录归集报告明细 end

            long costcalcdimension = config.getLong("costcalcdimension.id");
            // A missing or empty rule for the scheme's dimension id logs a tip and moves on to the
            // next scheme.
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            if (CadEmptyUtils.isEmpty(dimension)) {
                getMatUseContext().getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataForFPConfigAction_2", "macc-cad-mservice",new Object[0]), String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "MaterialImportDataForFPConfigAction_8", "macc-cad-mservice",new Object[0]), config.getString("number")));
                continue;
            }
            // 规则匹配，有序
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
            // The rules are copied into a TreeMap so their field names are sorted. This fixes the
            // order of the joined list and keeps the shared map separate from this local copy.
            // When the scheme id has no rules, the map stays empty.
            if (collConfigRuleMappingMap.containsKey(config.getLong("id"))) {
                configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            }
            // Sorted keys such as qty and material join to "material,qty".
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());
            // 查询已存在的
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, fpCostCenters, costObjectFields, matUseArgs.getAppNum());

            // This is null if the scheme id is absent from the mapping map, and it goes to
            // getMaterialUseBill as is. That call also receives the context's id/entry map and
            // existing bill numbers, and its result count is logged as the collected rows.
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

            // 记录归集报告明细 start
            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”，处理源单。", "MaterialImportDataForFPConfigAction_10", "macc-cad-mservice",new Object[0]), config.getString("number")));
            // 记录归集报告明细 end

            List<DynamicObject> materialBills = getMaterialUseBill(accountOrgId, fpCostCenters, config, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, getMatUseContext().getIdEntryIdCompleteMap(), getMatUseContext().getExistBillNos(), sourcebill, matUseArgs.getAppNum());
            // 记录归集报告明细 start
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。", "MaterialImportDataForFPConfigAction_11", "macc-cad-mservice",new Object[0]), materialBills.size()));
            // 记录归集报告明细 end
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。", "MaterialImportDataForFPConfigAction_16", "macc-cad-mservice", new Object[0]), config.getString("number")), 5, 0, true);
        }
        // 进度条提示
        refreshProgress(ResManager.loadKDString("分批法的数据处理完成。", "MaterialImportDataForFPConfigAction_17", "macc-cad-mservice", new Object[0]), 9, 0, false);
    }
}

/*
 * Collects material-usage data into cost objects for schemes whose calmethod equals the BIZTYPE_PZ
 * value, within one accounting organization. doExecute takes the organization from the run
 * arguments and fetches its cost centers for that type, ending with an info log if there are none.
 * The cost centers go to the collect report before the scheme loop starts. Each matching scheme is
 * reported, must have a dimension rule, gets a sorted rule field list used to load existing cost
 * objects, and is then processed by getMaterialUseBill. A final progress message follows the loop,
 * even if no scheme matched.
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
 * 处理多个品种法配置方案数据
 */
public class MaterialImportDataForPZConfigAction extends BaseImportDataAction {

    private Log logger = LogFactory.getLog(MaterialImportDataForPZConfigAction.class);

    /**
     * This method depends only on the shared context for its inputs.
     */
    @Override
    protected void doExecute() {
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        Long accountOrgId = matUseArgs.getAcctOrgId();
        // Each scheme maps to its source bills, and each source bill maps to its target bill.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatUseContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getMatUseContext().getDimensionAndRuleMap();
        // Both the mapping map and the rule mapping map are looked up by scheme id.
        Map<Long, Map<String, String>> collConfigMappingMap = getMatUseContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getMatUseContext().getCollConfigRuleMappingMap();

        // The organization id's digits are followed directly by the enum value to form the key.
        String key = accountOrgId + CostObjectEnum.BIZTYPE_PZ.getValue();
        List<Long> pzCostCenters = getMatUseContext().getOrgMethodCostCenters().get(key);
        // With no cost centers the action ends early and nothing is written to the collect report.
        if (CadEmptyUtils.isEmpty(pzCostCenters)) {
            logger.info("核算组织:{},没有品种法下的成本中心，材料耗用归集引入结束！", accountOrgId);
            return;
        }
        // Because this is recorded before filtering, the report shows the cost centers even if no
        // scheme matches.
        getMatUseContext().getCollectReport().setPzCostCenters(pzCostCenters);
        // 遍历配置方案
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {

            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // Only schemes of this calculation method are handled; the rest belong to the other
            // actions.
            if (!CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod"))) {
                continue;
            }
            refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。", "MaterialImportDataForPZConfigAction_14", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。", "MaterialImportDataForPZConfigAction_15", "macc-cad-mservice", new Object[0]), config.getString("number")), 3, 0, false);
            // 源单与对应的目标单
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // The list is built only to report how many source bills the scheme has.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

            // 记录归集报告明细 start
            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "MaterialImportDataForPZConfigAction_12", "macc-cad-mservice",new Object[0]), sourcebillName));
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "MaterialImportDataForPZConfigAction_13", "macc-cad-mservice",new Object[0]), sourcebillName, srcBills.size()));
            // 记录归集报告明细 end

            long costcalcdimension = config.getLong("costcalcdimension.id");
            // Without a non-empty dimension rule, the scheme is reported as a tip and skipped. Its
            // source count is already logged.
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            if (CadEmptyUtils.isEmpty(dimension)) {
                getMatUseContext().getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataForPZConfigAction_2", "macc-cad-mservice",new Object[0]), String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "MaterialImportDataForPZConfigAction_8", "macc-cad-mservice",new Object[0]), config.getString("number")));
                continue;
            }
            // 规则匹配，有序
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
            // The copy into a TreeMap gives sorted field names, and so a stable joined string, and
            // it leaves the shared context map unchanged. A scheme with no rules keeps the empty
            // map.
            if (collConfigRuleMappingMap.containsKey(config.getLong("id"))) {
                configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            }

            // For example, keys qty and material give "material,qty".
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());
            // 查询已存在的
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, pzCostCenters, costObjectFields, matUseArgs.getAppNum());

            // This can be null for a scheme id with no mapping entry and is passed on unchanged.
            // getMaterialUseBill gets it together with the context's id/entry map and existing
            // bill numbers, and the number of rows it returns is logged.
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

            // 记录归集报告明细 start
            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”,处理源单。", "MaterialImportDataForPZConfigAction_10", "macc-cad-mservice",new Object[0]), config.getString("number")));
            // 记录归集报告明细 end

            List<DynamicObject> materialBills = getMaterialUseBill(accountOrgId, pzCostCenters, config, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, getMatUseContext().getIdEntryIdCompleteMap(), getMatUseContext().getExistBillNos(), sourcebill, matUseArgs.getAppNum());

            // 记录归集报告明细 start
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。", "MaterialImportDataForPZConfigAction_11", "macc-cad-mservice",new Object[0]), materialBills.size()));
            // 记录归集报告明细 end
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。", "MaterialImportDataForPZConfigAction_16", "macc-cad-mservice", new Object[0]), config.getString("number")), 5, 0, true);
        }
        // 进度条提示
        refreshProgress(ResManager.loadKDString("品种法的数据处理完成。", "MaterialImportDataForPZConfigAction_17", "macc-cad-mservice", new Object[0]), 11, 0, false);

    }


}

/*
 * Imports material-usage collection data for one accounting organization, for the configuration
 * schemes whose calmethod equals the BIZTYPE_FL value. doExecute reads the run arguments and the
 * shared maps held in the context, then looks up the organization's cost centers for that business
 * type. If there are none, it stops with only an info log. For each matching scheme it writes
 * counts and tips to the shared collect report, builds a sorted list of rule fields, loads
 * existing cost objects for those fields, and passes all of it to the inherited
 * getMaterialUseBill. Progress messages surround each scheme, and one more follows the loop.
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
 * 处理多个分类法配置方案数据
 */
public class MaterialImportDataForFLConfigAction extends BaseImportDataAction {

    private Log logger = LogFactory.getLog(MaterialImportDataForFLConfigAction.class);


    /**
     * Every input comes from the shared context; nothing is passed in.
     */
    @Override
    protected void doExecute() {
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        Long accountOrgId = matUseArgs.getAcctOrgId();
        // Keys are configuration schemes; each value maps a source bill to its target bill.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatUseContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getMatUseContext().getDimensionAndRuleMap();
        // The mapping map and the rule mapping map are both keyed by scheme id, and the dimension
        // map is keyed by cost calculation dimension id.
        Map<Long, Map<String, String>> collConfigMappingMap = getMatUseContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getMatUseContext().getCollConfigRuleMappingMap();

        //查询分类法的成本中心
        String key = accountOrgId + CostObjectEnum.BIZTYPE_FL.getValue();
        // The key is the organization id's decimal text followed directly by the enum value, with
        // no separator, so whatever fills this map must build its keys the same way.
        List<Long> flCostCenters = getMatUseContext().getOrgMethodCostCenters().get(key);
        // A null or empty list ends the action before the collect report is touched, so no scheme
        // of this method is processed.
        if (CadEmptyUtils.isEmpty(flCostCenters)) {
            logger.info("核算组织:{},没有分类法下的成本中心，材料耗用归集引入结束！", accountOrgId);
            return;
        }
        // This is stored before the loop, so the report carries these cost centers even when no
        // scheme passes the calmethod filter.
        getMatUseContext().getCollectReport().setFlCostCenters(flCostCenters);
        // 遍历配置方案
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // The context map holds schemes of every calculation method, and each method's action
            // skips the ones that are not its own.
            if (!CostObjectEnum.BIZTYPE_FL.getValue().equals(config.getString("calmethod"))) {
                continue;
            }
            refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。", "MaterialImportDataForFLConfigAction_14", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。", "MaterialImportDataForFLConfigAction_15", "macc-cad-mservice", new Object[0]), config.getString("number")), 3, 0, false);
            // 源单与对应的目标单
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // The list is copied only so the source bills can be counted for the report line
            // below.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            // 记录归集报告明细 start
            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "MaterialImportDataForFLConfigAction_12", "macc-cad-mservice",new Object[0]), sourcebillName));
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "MaterialImportDataForFLConfigAction_13", "macc-cad-mservice",new Object[0]), sourcebillName, srcBills.size()));
            // 记录归集报告明细 end

            long costcalcdimension = config.getLong("costcalcdimension.id");
            // A scheme whose dimension id has no non-empty rule entry gets a tip and is skipped.
            // Its source-bill count has already been logged by then.
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            if (CadEmptyUtils.isEmpty(dimension)) {
                getMatUseContext().getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataForFLConfigAction_2", "macc-cad-mservice",new Object[0]), String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "MaterialImportDataForFLConfigAction_8", "macc-cad-mservice",new Object[0]), config.getString("number")));
                continue;
            }
            // 规则匹配，有序
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
            // The TreeMap sorts the rule field names, so the joined list always has the same
            // order. Copying the map means the shared context map is not changed through this
            // local one. A scheme with no rule entry keeps the empty map.
            if (collConfigRuleMappingMap.containsKey(config.getLong("id"))) {
                configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            }

            // For example, rule keys qty and material become "material,qty".
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());
            // 查询已存在的
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, flCostCenters, costObjectFields, matUseArgs.getAppNum());

            // This may be null when the scheme id has no mapping entry, and it is passed on
            // unchanged. The id/entry map and the existing bill numbers are read again from the
            // context on each pass, not cached in locals. The size of the returned list is what
            // the report records as collected rows.
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

            // 记录归集报告明细 start
            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”,处理源单。", "MaterialImportDataForFLConfigAction_10", "macc-cad-mservice",new Object[0]), config.getString("number")));
            // 记录归集报告明细 end

            List<DynamicObject> materialBills = getMaterialUseBill(accountOrgId, flCostCenters, config, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, getMatUseContext().getIdEntryIdCompleteMap(), getMatUseContext().getExistBillNos(), sourcebill, matUseArgs.getAppNum());
            // 记录归集报告明细 start
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。", "MaterialImportDataForFLConfigAction_11", "macc-cad-mservice",new Object[0]), materialBills.size()));
            // 记录归集报告明细 end
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。", "MaterialImportDataForFLConfigAction_16", "macc-cad-mservice", new Object[0]), config.getString("number")), 5, 0, true);
        }
        // This is reported once after the loop, even when every scheme was skipped.
        refreshProgress(ResManager.loadKDString("分类法的数据处理完成。", "MaterialImportDataForFLConfigAction_17", "macc-cad-mservice", new Object[0]), 13, 0, false);
    }
}

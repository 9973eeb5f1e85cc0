/*
 * Collects planned output for batch-method cost centers by following the collection configurations
 * prepared in the planned context. For each accounting organisation, every configuration whose
 * calmethod is not BIZTYPE_SO is skipped. The rest are checked for a cost calculation dimension,
 * and their rule fields are used to load the existing cost objects. The configuration's source
 * bills, rule map and field mapping then go to getPlannedBillBySrcBill, and the number of
 * generated records is logged. The configuration maps come from the context and are not filtered
 * by organisation, so every organisation walks the same set of configurations.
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

/**
 * description: 计划产量归集-分批法-归集配置
 **/
public class AcaPlannedImportDataForFPConfigAction extends BaseImportDataAction {
    private Log logger = LogFactory.getLog(AcaPlannedImportDataForFPConfigAction.class);

    @Override
    protected void doExecute() {
        // 处理配置方案范围单据：核算组织、成本中心、单据类型、业务参数
        Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
        // 获取配置方案，并筛选，获取配置方案对应源单据和目标单据
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getPlannedContext().getConfigSrcAndTargetBillsMap();
        // These three maps are keyed by configuration or dimension id. They are read once and then
        // shared by every organisation in the loop below.
        Map<Long, String> dimensionAndRuleMap = getPlannedContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getPlannedContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getPlannedContext().getCollConfigRuleMappingMap();

        // The cost-center set in each entry is unused, because the batch cost centers are looked
        // up again by the organisation id joined with BIZTYPE_SO.
        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
            // 0、获取核算组织下的分批法配置方案成本中心
            //获取分批法成本中心map
            String key = accountOrgId + CostObjectEnum.BIZTYPE_SO.getValue();
            //获取分批法成本中心
            List<Long> acctOrgFPCostCenters = getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            if (CadEmptyUtils.isEmpty(acctOrgFPCostCenters)) {
                logger.info("核算组织:{},没有分批法下的成本中心，计划产量归集结束！", accountOrgId);
                // This return skips only the current organisation inside forEach.
                return;
            }
            getPlannedContext().getCollectReport().setFpCostCenters(acctOrgFPCostCenters);

            // 查询源单据，根据规则查询单据列表
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourceBill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // The configuration's calmethod must equal the batch value exactly; a null or
                // different value skips the configuration.
                if (!CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))) {
                    // 非分批，跳过
                    continue;
                }
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "AcaPlannedImportDataForFPConfigAction_25", "macc-cad-mservice", new Object[0]),sourcebillName));
                // The logged count is the number of source bills attached to the configuration,
                // before any per-organisation filtering inside getPlannedBillBySrcBill.
                getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "AcaPlannedImportDataForFPConfigAction_26", "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));
                long costcalcdimension = config.getLong("costcalcdimension.id");
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                // A configuration whose dimension id has no rule in dimensionAndRuleMap produces a
                // tip on the report and is skipped, while the other configurations continue.
                if (CadEmptyUtils.isEmpty(dimension)){
                    getPlannedContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AcaPlannedImportDataForFPConfigAction_4", "macc-cad-mservice", new Object[0]),String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "AcaPlannedImportDataForFPConfigAction_14", "macc-cad-mservice", new Object[0]),config.getString("number")));
                    continue;
                }

                // 获取配置规则
                TreeMap<String,String> configRuleMappingMap = new TreeMap<>();
                if (collConfigRuleMappingMap.get(config.getLong("id")) != null) {
                    // Copying into a TreeMap sorts the rule fields. For example, rule keys
                    // material and auxpty are joined below as "auxpty,material", giving the
                    // cost-object key a fixed field order.
                    configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
                }
                // 获取核算对象map（key字段 = "key1 , key2 , key3", key = 字段concat, value = 核算对象）
                Map<String,Map<String, DynamicObject>> existCostObjectMap = new HashMap<>(16);
                // With no rule fields, existCostObjectMap stays an empty map rather than null, so
                // the call below still gets a usable map.
                if (!CadEmptyUtils.isEmpty(configRuleMappingMap)) {
                    // 获取核算对象
                    String costObjectFields = String.join(",",configRuleMappingMap.keySet());
                    // The result is keyed first by the joined field string and then by the
                    // concatenated field values, each mapping to an existing cost object of this
                    // organisation's batch cost centers.
                    existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, acctOrgFPCostCenters, costObjectFields,plannedArgs.getAppNum());
                }

                // This may be null when the configuration has no mapping entry; the value is
                // passed on unchanged.
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

                // 处理当前配置方案下的源单据
                getPlannedContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”,处理源单。", "AcaPlannedImportDataForFPConfigAction_18", "macc-cad-mservice", new Object[0]), config.getString("number")));
                // Completion data from getIdEntryIdCompleteMap and the existing bill numbers from
                // getExistBillNos are shared context state, so every configuration and
                // organisation in this run sees the same collections.
                List<DynamicObject> plannedBillBySrcBill = getPlannedBillBySrcBill(accountOrgId, acctOrgFPCostCenters, srcAndTargetBillsMap, existCostObjectMap,
                        configRuleMappingMap, configMappingMap, getPlannedContext().getIdEntryIdCompleteMap(), getPlannedContext().getExistBillNos(), sourceBill, plannedArgs.getAppNum());
                // 记录当前源单生成的归集数据条数
                getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。", "AcaPlannedImportDataForFPConfigAction_19", "macc-cad-mservice", new Object[0]), plannedBillBySrcBill.size()));
            }
        });


    }
}

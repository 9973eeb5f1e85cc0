/*
 * For each accounting org, finds the cost centers set up for the service work order (SW)
 * calculation method. It then runs every collection config whose calmethod is SW. For each such
 * config it resolves the cost object dimension rule, loads the cost objects that already exist for
 * those cost centers, and turns the config's source bills into material use bills with the
 * inherited getMatUseBillBySrcBill. The new bills are appended to the shared context list. All
 * input maps come from the shared MatUseContext and must be filled before this action runs.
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
 * @Description 服务工单材料耗用引入
 */
public class EcaMatUseImportForSWAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(EcaMatUseImportForSWAction.class);

    @Override
    protected void doExecute() {
        refreshProgress(ResManager.loadKDString("服务工单开始。",
                "EcaMatUseImportForSWAction_0", "macc-cad-mservice", new Object[0]), 3, 10, true);

        MatUseArgs matUseArgs = this.getMatUseContext().getMatUseArgs();
        // 核算组织下的总成本中心
        Map<Long, List<Long>> acctOrgCostCentersMap  = matUseArgs.getAcctOrgCostCentersMap();
        // 归集方案entity及源-目标单据map
        Map<DynamicObject,  Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getMatUseContext().getConfigSrcAndTargetBillsMap();
        // dimensionId.rule
        Map<Long, String> dimensionAndRuleMap = this.getMatUseContext().getDimensionAndRuleMap() ;
        // configId -> 字段映射
        Map<Long, Map<String, String>> collConfigMappingMap = this.getMatUseContext().getCollConfigMappingMap();
        // Each accounting org is handled on its own; a return inside this lambda skips only the
        // current org, not the whole action.
        acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
            // 核算组织下配置服务工单计算方法的成本中心
            List<Long> orgSwCostCenters = this.getMatUseContext().getAcctOrgCalmethodCostCenters()
                    .get(acctOrgId + CostObjectEnum.BIZTYPE_SW.getValue());
            // The lookup key is the org id string-concatenated with the SW biz-type value. A null
            // or empty list means the org has no SW cost centers, so it is logged and skipped.
            if (CadEmptyUtils.isEmpty(orgSwCostCenters)) {
                logger.info("核算组织:{},没有服务工单下的成本中心，材料耗用分配引入结束！", acctOrgId);
                return;
            }

            // The report's SW cost centers are overwritten for each org, so they always hold the
            // list of the org currently being processed.
            this.getMatUseContext().getCollectReport().setSwCostCenters(orgSwCostCenters);
            // Every config is visited again for each org; configs whose calmethod is not SW are
            // skipped.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebillName = config.getString("sourcebill.name");
                if (!CostObjectEnum.BIZTYPE_SW.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }

                this.refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。",
                        "EcaMatUseImportForSWAction_1", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
                this.refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。",
                        "EcaMatUseImportForSWAction_2", "macc-cad-mservice", new Object[0]), config.getString("number")), 3, 0, false);

                // 源单、对应目标单据
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // The source bills are copied into a list only to count them for the report entry
                // below.
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                this.getMatUseContext().getCollectReport().logReportDetail(String.format(
                        ResManager.loadKDString("查询%s", "EcaMatUseImportForSWAction_10", "macc-cad-mservice", new Object[0]), sourcebillName));
                this.getMatUseContext().getCollectReport().logCheckDesc(String.format(
                        ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "EcaMatUseImportForSWAction_11", "macc-cad-mservice", new Object[0]),
                        sourcebillName, srcBills.size()));

                // 成本核算对象维度
                long costcalcdimension = config.getLong("costcalcdimension.id");
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                // If no rule is registered for the config's dimension id, a tip is logged and the
                // config produces no bills; the loop moves on to the next config.
                if (CadEmptyUtils.isEmpty(dimension)) {
                    this.getMatUseContext().getCollectReport().logTip(
                            ResManager.loadKDString("提示", "EcaMatUseImportForSWAction_5", "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。",
                                    "EcaMatUseImportForSWAction_6", "macc-cad-mservice", new Object[0]), config.getString("number")));
                    continue;
                }
                Map<String, String> srcTargetConfigMap = CostObjectHelper.getCollConfigRuleMappingMap(config, false);
                // Copying into a TreeMap sorts the mapping by key, so the joined field list has a
                // stable order whatever the source map's order; for example, keys b and a give
                // "a,b".
                TreeMap<String, String> collConfigRuleMappingMap = new TreeMap<>(srcTargetConfigMap);
                logger.info("已经存在的成本核算对象：{}", collConfigRuleMappingMap);
                String costObjectFields = String.join(",", collConfigRuleMappingMap.keySet());
                // 获取已经存在的成本核算对象
                Map<String, Map<String, DynamicObject>> existCostObjectMap =
                        CostObjectHelper.getEcaExistCostObjectMap(acctOrgId, orgSwCostCenters, costObjectFields, CostObjectEnum.BIZTYPE_SW.getValue());
                // This can be null when no mapping was registered for the config id; it is passed
                // on unchanged.
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                // 源单据生成材料耗用单据
                List<DynamicObject> matUseBillBySrcBills = getMatUseBillBySrcBill(acctOrgId, orgSwCostCenters, srcAndTargetBillsMap, existCostObjectMap,
                        collConfigRuleMappingMap, configMappingMap, "SW", matUseArgs.getAppNum(), CostObjectEnum.BIZTYPE_SW.getValue());

                logger.info("服务工单生成材料耗用单据{}条数据", matUseBillBySrcBills.size());
                // Bills from every org and config accumulate in this shared list, which
                // EcaMatUseToCarryAction reads later in the eca chain.
                this.getMatUseContext().getMatUseBills().addAll(matUseBillBySrcBills);
                this.getMatUseContext().getCollectReport().logCheckDesc(
                        String.format(ResManager.loadKDString("归集配置方案“%1$s”归集数据%2$s条。",
                                "EcaMatUseImportForSWAction_12", "macc-cad-mservice", new Object[0]), config.getString("number"), matUseBillBySrcBills.size()));

                this.refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。",
                        "EcaMatUseImportForSWAction_8", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
            }
        });

        // This progress update is sent once, after all orgs are done, including when every org was
        // skipped.
        this.refreshProgress(ResManager.loadKDString("服务工单的数据处理完成。",
                "EcaMatUseImportForSWAction_9", "macc-cad-mservice", new Object[0]), 19, 0, false);
    }
}

/*
 * Builds material-use bills for the service-project (SP) calculation method and adds them to the
 * shared mat-use context. For each account organization it looks up the org's SP cost centers,
 * skipping the org when there are none. For each collection configuration whose calmethod is SP
 * and that has a cost-calculation dimension rule, it loads the existing SP cost objects. It then
 * calls the inherited getMatUseBillBySrcBill with the "SP" marker. Its flow matches the CU action,
 * except that the existing cost objects are queried without a cost-center filter.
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

public class EcaMatUseImportForSPAction extends BaseImportDataAction {
    private Log logger = LogFactory.getLog(EcaMatUseImportForSPAction.class);

    /**
     * Reads its inputs from the shared mat-use context and appends the generated bills to the
     * context's bill list, so that list must be ready before this runs.
     */
    @Override
    protected void doExecute() {
        refreshProgress(ResManager.loadKDString("\u670d\u52a1\u9879\u76ee\u5f00\u59cb\u3002", "EcaMatUseImportForSPAction_0", "macc-cad-mservice", new Object[0]), 4, 10, true);
        // 传入参数
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        // Only the account org ids in this map's keys are iterated, one lambda call per org.
        Map<Long, List<Long>> acctOrgCostCentersMap = matUseArgs.getAcctOrgCostCentersMap();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatUseContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getMatUseContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getMatUseContext().getCollConfigMappingMap();
        //核算组织下,服务项目计算方法方案
        acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
            //查询该核算组织，在该核算组织的计算方法下是否有对应的成本中心
            List<Long> orgSwCostCenters = getMatUseContext().getAcctOrgCalmethodCostCenters().get(acctOrgId + CostObjectEnum.BIZTYPE_SP.getValue());
            // The key is the org id followed by the SP type value as text; an empty result makes
            // the return skip just this org.
            if (CadEmptyUtils.isEmpty(orgSwCostCenters)) {
                logger.info("\u6838\u7b97\u7ec4\u7ec7:{},\u6ca1\u6709\u670d\u52a1\u9879\u76ee\u4e0b\u7684\u6210\u672c\u4e2d\u5fc3\uff0c\u6750\u6599\u8017\u7528\u5206\u914d\u5f15\u5165\u7ed3\u675f\uff01", acctOrgId);
                return;
            }
            // The collect report keeps only the latest org's SP cost centers, since each org
            // overwrites them.
            getMatUseContext().getCollectReport().setSpCostCenters(orgSwCostCenters);
            // Every org walks the full configuration map, and configurations with another
            // calmethod are skipped just below.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                //归集方案
                DynamicObject config = configSrcAndTargetBill.getKey();
                // Used only in report messages; it is read even for configurations that the
                // calmethod check then skips.
                String sourcebillName = config.getString("sourcebill.name");
                // 非服务项目类型，跳过
                if (!CostObjectEnum.BIZTYPE_SP.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }
                //刷新进度
                refreshProgress(String.format(ResManager.loadKDString("\u6b63\u5728\u5904\u7406\u5f52\u96c6\u914d\u7f6e\u65b9\u6848\u201c%s\u201d\u7684\u6570\u636e\uff0c\u8bf7\u7a0d\u5019\u3002", "EcaMatUseImportForSPAction_1", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
                //显示进度
                refreshProgress(String.format(ResManager.loadKDString("\u5f52\u96c6\u914d\u7f6e\u65b9\u6848\u201c%s\u201d\u7684\u6570\u636e\u5904\u7406\u4e2d\uff0c\u8bf7\u7a0d\u5019\u3002", "EcaMatUseImportForSPAction_2", "macc-cad-mservice", new Object[0]), config.getString("number")), 3, 0, false);
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // The list copy serves only to report how many source bills this configuration
                // has.
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("\u67e5\u8be2%s", "EcaMatUseImportForSPAction_10", "macc-cad-mservice", new Object[0]), sourcebillName));
                getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("\u83b7\u53d6\u5230\u201c%1$s\u201d%2$s\u6761\u6570\u636e\u3002", "EcaMatUseImportForSPAction_11", "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));


                long costcalcdimension = config.getLong("costcalcdimension.id");
                // The dimension string is only checked for emptiness; an empty value logs a tip
                // and moves on to the next configuration.
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                if (CadEmptyUtils.isEmpty(dimension)) {
                    getMatUseContext().getCollectReport().logTip(
                            ResManager.loadKDString("\u63d0\u793a", "EcaMatUseImportForSPAction_5", "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString("\u5f52\u96c6\u914d\u7f6e\u65b9\u6848\u201c%s\u201d\u6ca1\u6709\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u7ef4\u5ea6\uff0c\u5f52\u96c6\u7ed3\u675f\u3002", "EcaMatUseImportForSPAction_6", "macc-cad-mservice", new Object[0]), config.getString("number")));
                    // 无归集规则，跳过本次循环。
                    continue;
                }

                Map<String, String> collConfigRuleMappingMap = CostObjectHelper.getCollConfigRuleMappingMap(config, Boolean.FALSE);
                // Sorting by key fixes the comma-joined field order, so keys "b" and "a" give
                // "a,b".
                TreeMap<String, String> collConfigMapTree = new TreeMap<>(collConfigRuleMappingMap);
                logger.info("\u5df2\u7ecf\u5b58\u5728\u7684\u6210\u672c\u6838\u7b97\u5bf9\u8c61\uff1a{}", collConfigMapTree);

                String costObjectFields = String.join(",", collConfigMapTree.keySet());

                // Unlike the CU action, null is passed instead of the org's cost centers, so only
                // the org, fields and SP type are passed to select existing cost objects.
                Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getEcaExistCostObjectMap(
                        acctOrgId, null, costObjectFields, CostObjectEnum.BIZTYPE_SP.getValue());
                //归集自定义编码和归集配置方案的映射
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

                // configMappingMap can be null when the configuration id is absent from
                // collConfigMappingMap. "SP" is the seventh argument here, where the CU action
                // passes null.
                List<DynamicObject> matUseBillBySrcBills = this.getMatUseBillBySrcBill(acctOrgId,
                        orgSwCostCenters,
                        srcAndTargetBillsMap,
                        existCostObjectMap,
                        collConfigMapTree,
                        configMappingMap,
                        "SP",
                        matUseArgs.getAppNum(),
                        CostObjectEnum.BIZTYPE_SP.getValue());

                //生成单据数据
                logger.info("\u670d\u52a1\u9879\u76ee\u751f\u6210\u6750\u6599\u8017\u7528\u5355\u636e{}\u6761\u6570\u636e", matUseBillBySrcBills.size());
                // The generated bills are appended to the shared list, so totals grow across orgs,
                // configurations and any earlier actions.
                getMatUseContext().getMatUseBills().addAll(matUseBillBySrcBills);
                getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("\u5f52\u96c6\u914d\u7f6e\u65b9\u6848\u201c%1$s\u201d\u5f52\u96c6\u6570\u636e%2$s\u6761\u3002", "EcaMatUseImportForSPAction_12", "macc-cad-mservice", new Object[0]),
                        config.getString("number"), matUseBillBySrcBills.size()));
                //刷新进度
                refreshProgress(String.format(ResManager.loadKDString("\u5f52\u96c6\u914d\u7f6e\u65b9\u6848\u201c%s\u201d\u7684\u6570\u636e\u5904\u7406\u5b8c\u6210\u3002", "EcaMatUseImportForSPAction_8", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
            }
        });
        //刷新进度
        refreshProgress(ResManager.loadKDString("\u670d\u52a1\u9879\u76ee\u7684\u6570\u636e\u5904\u7406\u5b8c\u6210\u3002", "EcaMatUseImportForSPAction_9", "macc-cad-mservice", new Object[0]), 19, 0, false);
    }
}

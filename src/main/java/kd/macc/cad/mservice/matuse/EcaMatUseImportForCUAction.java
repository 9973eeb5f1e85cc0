/*
 * Builds material-use bills for every account organization whose "custom" (CU) calculation method
 * has cost centers, and adds them to the shared mat-use context. For each organization it checks
 * that the org has cost centers under the CU method. It then walks every collection configuration
 * whose calmethod is CU and skips any configuration without a cost-calculation dimension rule. It
 * loads the existing CU cost objects for the configuration's rule fields and hands the
 * source/target bill pairs to the inherited getMatUseBillBySrcBill. Progress and collect-report
 * messages bracket each configuration.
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

public class EcaMatUseImportForCUAction extends BaseImportDataAction {

    private Log logger = LogFactory.getLog(EcaMatUseImportForCUAction.class);

    /**
     * All inputs come from the shared mat-use context, and the results are written back into its
     * bill list, so this action must run after the context has been filled.
     */
    @Override
    protected void doExecute() {
        // 开始显示进度
        refreshProgress(ResManager.loadKDString("\u81ea\u5b9a\u4e49\u8ba1\u7b97\u65b9\u6cd5\u7684\u6750\u6599\u8017\u7528\uff0c\u5f00\u59cb", "EcaMatUseImportForCUAction_0", "macc-cad-mservice", new Object[0]), 4, 10, true);
        // 传入参数
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        // Only the keys of this map drive the loop below, and each account organization is
        // processed on its own.
        Map<Long, List<Long>> acctOrgCostCentersMap = matUseArgs.getAcctOrgCostCentersMap();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatUseContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getMatUseContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getMatUseContext().getCollConfigMappingMap();

        // The cost-center lookup key is the org id followed by the CU type value as text, because
        // Long plus String concatenates in Java.
        acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
            //查出该核算组织，在该核算组织的计算方法下，是否有对应的成本中心
            List<Long> orgCuCostCenters = getMatUseContext().getAcctOrgCalmethodCostCenters().get(acctOrgId + CostObjectEnum.BIZTYPE_CU.getValue());
            // The return leaves only this lambda call, so an org without CU cost centers is logged
            // and the next org is still processed.
            if (CadEmptyUtils.isEmpty(orgCuCostCenters)) {
                logger.info("\u6838\u7b97\u7ec4\u7ec7:{},\u6ca1\u6709\u201c\u81ea\u5b9a\u4e49\u201d\u8ba1\u7b97\u65b9\u6cd5\u4e0b\u7684\u6210\u672c\u4e2d\u5fc3\uff0c\u6750\u6599\u8017\u7528\u5206\u914d\u5f15\u5165\u7ed3\u675f\uff01", acctOrgId);
                return;
            }
            //取当下组织成本中心的集合
            getMatUseContext().getCollectReport().setCuCostCenters(orgCuCostCenters);
            // The same configuration map is walked again for every organization, so one
            // configuration can yield bills once per org. The collect report's CU cost centers set
            // just above are replaced on each org.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                //归集方案
                DynamicObject config = configSrcAndTargetBill.getKey();
                // The source bill name is read before the calmethod filter, but it is only used in
                // report messages.
                String sourcebillName = config.getString("sourcebill.name");
                // 非自定义的计算方法，跳过
                if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }
                //刷新进度
                refreshProgress(String.format(ResManager.loadKDString("\u6b63\u5728\u5904\u7406\u5f52\u96c6\u914d\u7f6e\u65b9\u6848\u201c%s\u201d\u7684\u6570\u636e\uff0c\u8bf7\u7a0d\u5019\u3002", "EcaMatUseImportForCUAction_1", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
                //显示进度
                refreshProgress(String.format(ResManager.loadKDString("\u5f52\u96c6\u914d\u7f6e\u65b9\u6848\u201c%s\u201d\u7684\u6570\u636e\u5904\u7406\u4e2d\uff0c\u8bf7\u7a0d\u5019\u3002", "EcaMatUseImportForCUAction_2", "macc-cad-mservice", new Object[0]), config.getString("number")), 3, 0, false);
                // Keys are the source bills and values their target bills, and the whole map goes
                // to getMatUseBillBySrcBill.
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // This copy of the source bills is used only for the count in the report message
                // below.
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("\u67e5\u8be2%s", "EcaMatUseImportForCUAction_10", "macc-cad-mservice", new Object[0]), sourcebillName));
                getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("\u83b7\u53d6\u5230\u201c%1$s\u201d%2$s\u6761\u6570\u636e\u3002", "EcaMatUseImportForCUAction_11", "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));

                // The dimension id maps to a rule string, and a missing or empty entry means no
                // rule for this configuration.
                long costcalcdimension = config.getLong("costcalcdimension.id");
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                // The dimension value only acts as a gate here: without it a tip is logged and
                // this configuration is skipped.
                if (CadEmptyUtils.isEmpty(dimension)) {
                    getMatUseContext().getCollectReport().logTip(
                            ResManager.loadKDString("\u63d0\u793a", "EcaMatUseImportForCUAction_5", "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString("\u5f52\u96c6\u914d\u7f6e\u65b9\u6848\u201c%s\u201d\u6ca1\u6709\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u7ef4\u5ea6\uff0c\u5f52\u96c6\u7ed3\u675f\u3002", "EcaMatUseImportForCUAction_6", "macc-cad-mservice", new Object[0]),
                                    config.getString("number")));
                    // 无归集规则，跳过本次循环。
                    continue;
                }

                Map<String, String> collConfigRuleMappingMap = CostObjectHelper.getCollConfigRuleMappingMap(config, Boolean.FALSE);
                // The TreeMap sorts the rule keys, so the field list sent to the query has a fixed
                // order; keys "b" and "a" become "a,b".
                TreeMap<String, String> collConfigRuleTreeMap = new TreeMap<>(collConfigRuleMappingMap);
                logger.info("\u5df2\u7ecf\u5b58\u5728\u7684\u6210\u672c\u6838\u7b97\u5bf9\u8c61\uff1a{}", collConfigRuleTreeMap);
                String costObjectFields = String.join(",", collConfigRuleTreeMap.keySet());
                // Existing cost objects are looked up by org, the org's CU cost centers, the
                // sorted fields and the CU type.
                Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getEcaExistCostObjectMap(
                        acctOrgId, orgCuCostCenters, costObjectFields, CostObjectEnum.BIZTYPE_CU.getValue());

                //归集自定义编码和归集配置方案的映射
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                // configMappingMap is the result of a plain Map.get, so it is null when the
                // configuration id has no entry, and it is passed on unchanged. The seventh
                // argument is null here, while the SP action passes "SP".
                List<DynamicObject> matUseBillBySrcBills = this.getMatUseBillBySrcBill(acctOrgId
                        , orgCuCostCenters
                        , srcAndTargetBillsMap
                        , existCostObjectMap
                        , collConfigRuleTreeMap
                        , configMappingMap
                        , null
                        , matUseArgs.getAppNum()
                        , CostObjectEnum.BIZTYPE_CU.getValue());

                // This count covers only this configuration and org, not the running total.
                logger.info("\u81ea\u5b9a\u4e49\u8ba1\u7b97\u65b9\u6cd5\u751f\u6210\u6750\u6599\u8017\u7528\u5355\u636e{}\u6761\u6570\u636e", matUseBillBySrcBills.size());
                // Bills accumulate in the shared context list across all orgs and configurations,
                // and nothing here clears it.
                getMatUseContext().getMatUseBills().addAll(matUseBillBySrcBills);
                getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("\u5f52\u96c6\u914d\u7f6e\u65b9\u6848\u201c%1$s\u201d\u5f52\u96c6\u6570\u636e%2$s\u6761\u3002", "EcaMatUseImportForCUAction_12", "macc-cad-mservice", new Object[0]),
                        config.getString("number"), matUseBillBySrcBills.size()));
                //刷新进度
                refreshProgress(String.format(ResManager.loadKDString("\u5f52\u96c6\u914d\u7f6e\u65b9\u6848\u201c%s\u201d\u7684\u6570\u636e\u5904\u7406\u5b8c\u6210\u3002", "EcaMatUseImportForCUAction_8", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
            }
        });
        //刷新进度
        refreshProgress(ResManager.loadKDString("\u81ea\u5b9a\u4e49\u8ba1\u7b97\u65b9\u6cd5\u7684\u6750\u6599\u8017\u7528\u6570\u636e\u5904\u7406\u5b8c\u6210\u3002", "EcaMatUseImportForCUAction_9", "macc-cad-mservice", new Object[0]), 19, 0, false);

    }
}

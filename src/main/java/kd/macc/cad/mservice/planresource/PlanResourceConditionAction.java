/*
 * Prepares the cost-center and costing-rule conditions that later plan-resource actions read from
 * the shared PlanResourceContext. doExecute takes the organization, app number and configured cost
 * centers from the context arguments and stops the run early when none are configured. It then
 * narrows the list by the current user's data rule and groups what remains by costing-object rule.
 * When the collection configuration scheme is on, it also fills the collect report with
 * work-center, organization and per-business-type cost-center data. The grouping, rules and
 * dimension mapping are merged into the context only when at least one group was found.
 */
package kd.macc.cad.mservice.planresource;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

public class PlanResourceConditionAction extends AbstractPlanResourceAction {

    private static final Log logger = LogFactory.getLog(PlanResourceConditionAction.class);

    /**
     * Steps run in a fixed order: argument check, data-rule filtering, rule grouping, then merging
     * into the context; the merges come last so that an empty grouping leaves the context maps
     * unchanged.
     */
    @Override
    protected void doExecute() {

        refreshProgress(ResManager.loadKDString("构建条件，归集开始。", "PlanResourceConditionAction_0", "macc-cad-mservice",
            new Object[0]), 1, 7, false);

        PlanResourceArgs resourceUseArgs = getPlanResourceContext().getPlanResourceArgs();
        String appNum = resourceUseArgs.getAppNum();
        Long accountOrgId = resourceUseArgs.getAcctOrgId();
        List<Long> costCenterIds = resourceUseArgs.getCostCenterIds();
        Map<String, String> responseInfo = getPlanResourceContext().getResponseInfo();
        // This is the context's own map as returned by its getter, so the putAll at the end is
        // what makes the grouping visible to later actions.
        Map<String, List<Long>> acctOrgCalmethodCostCentersMap = getPlanResourceContext().getOrgMethodCostCenters();
        // With no configured cost centers nothing can be collected, so the run puts a tip into the
        // response map and clears the continue flag before returning.
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            logger.info("没有在成本参数中配置需要内部系统引入的成本中心。");
            refreshProgress(ResManager.loadKDString("没有在成本参数中配置需要内部系统引入的成本中心。",
                "PlanResourceConditionAction_1", "macc-cad-mservice", new Object[0]), -1, 8,
                false);
            MsgUtils.putMsg2Map("tip",
                ResManager.loadKDString("没有在成本参数中配置需要内部系统引入的成本中心。", "PlanResourceConditionAction_1",
                    "macc-cad-mservice", new Object[0]),
                responseInfo);
            // Later actions can read isContinueExecute to skip their work; this branch is the only
            // place in this action that sets it to false.
            getPlanResourceContext().setContinueExecute(false);
            return;
        }

        // 根据数据规则查询出符合条件的成本中心
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()), Collections.singletonList(accountOrgId),
                Sets.newHashSet(costCenterIds), "cad_planresource", appNum);

        // 根据成本中心获取对应的核算对象规则
        // 分组汇总按照【业务类型】分组
        Map<String, DynamicObject> rulesMap = null;
        Map<String, List<Long>> costCenterByRules = null;
        // Only assigned in the scheme branch; otherwise it stays null and the final merge is
        // skipped by the emptiness check.
        Map<Long, String> dimensionAndRuleMap = null;
        // The branches use different helpers: the scheme branch loads rules with
        // getCostObjectRulesMap and groups without the org id, while the other uses getRulesMap
        // and passes the org id to the grouping.
        boolean bIsStartCollConfigScheme = ImportServiceHelper.isStartCollConfigScheme();
        if (bIsStartCollConfigScheme) {
            dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();
            rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId, enableCostCenters);
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(enableCostCenters, rulesMap);

            List<Map<String, Date>> dateRanges =
                PlanFeeAllocHelper.getImportScopeDate(resourceUseArgs.getPlanSchemeId());
            // Each of these lookups is given the configured cost centers, the scheme's date ranges
            // and the collect report, and its return value is not used.
            CostCenterHelper.getWorkCenter(costCenterIds, dateRanges, getPlanResourceContext().getCollectReport());
            CostCenterHelper.getAdminOrg(costCenterIds, dateRanges, getPlanResourceContext().getCollectReport());
            CostCenterHelper.getBosOrgs(costCenterIds, dateRanges, getPlanResourceContext().getCollectReport());
            String key;
            // Keys are the account org id concatenated with a business-type value, e.g. org 100
            // gives "100" followed by the BIZTYPE_RO value; a type with no group or an empty list
            // leaves that report field unset.
            key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
            List<Long> reProduceCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(reProduceCostCenters)) {
                getPlanResourceContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_SO.getValue();
            List<Long> fpCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(fpCostCenters)) {
                getPlanResourceContext().getCollectReport().setFpCostCenters(fpCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_PZ.getValue();
            List<Long> pzCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(pzCostCenters)) {
                getPlanResourceContext().getCollectReport().setPzCostCenters(pzCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_FL.getValue();
            List<Long> flCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(flCostCenters)) {
                getPlanResourceContext().getCollectReport().setFlCostCenters(flCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
            List<Long> cuCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(cuCostCenters)) {
                getPlanResourceContext().getCollectReport().setCuCostCenters(cuCostCenters);
            }

        } else {
            rulesMap = CostObjectHelper.getRulesMap(accountOrgId, enableCostCenters);
            costCenterByRules =
                CostObjectHelper.groupCostCenterByRules(accountOrgId, enableCostCenters, rulesMap);
        }
        // No rule group means no costing object can be built, so the tip is reported and the
        // method returns before any context map is changed, leaving the continue flag as it was.
        if (CadEmptyUtils.isEmpty(costCenterByRules)) {
            refreshProgress(ResManager.loadKDString("没有可用的成本核算对象规则。", "PlanResourceConditionAction_2",
                "macc-cad-mservice", new Object[0]), -1, 8, false);
            MsgUtils.putMsg2Map("tip",
                ResManager.loadKDString("没有可用的成本核算对象规则。", "PlanResourceConditionAction_2",
                    "macc-cad-mservice", new Object[0]),
                responseInfo);
            return;
        }
        // putAll keeps entries already in the context maps and overwrites any key that is already
        // present.
        acctOrgCalmethodCostCentersMap.putAll(costCenterByRules);
        getPlanResourceContext().getRulesMap().putAll(rulesMap);
        if (!CadEmptyUtils.isEmpty(dimensionAndRuleMap)) {
            getPlanResourceContext().getDimensionAndRuleMap().putAll(dimensionAndRuleMap);
        }
    }
}

/*
 * Runs the condition-building step that starts material collection for one accounting
 * organisation. It filters the requested cost centers by the current user's data rules and stores
 * the import date ranges in the shared context. It then groups the cost centers under cost-object
 * rules, either through the collection-config scheme or through plain rules. If no group comes
 * out, it records a tip and stops; otherwise it copies the groups, rules and dimension standards
 * into the context and generates cost objects.
 */
package kd.macc.cad.mservice.matalloc;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * @Desc 构建条件、归集开始
 */
public class MatAllocConditionAction extends AbstractMatAllocAction {

    @Override
    protected void doExecute() {
        MatAllocArgs allocArgs = getMatAllocContext().getMatAllocArgs();
        // 应用编码
        String appNum = allocArgs.getAppNum();
        // Reports this as step 1 of totalNum and does not abort on its own.
        refreshProgress(ResManager.loadKDString("构建条件，归集开始。", "MatAllocConditionAction_0", "macc-cad-mservice",
                new Object[0]), 1, totalNum, false);
        // 核算组织
        Long accountOrgId = allocArgs.getAcctOrgId();
        // 原料类的参与成本中心
        List<Long> costCenterIds = allocArgs.getCostCenterIds();
        // 错误信息
        Map<String, String> responseInfo = getMatAllocContext().getResponseInfo();
        // 组装组织、核算方法、成本核算对象
        Map<String, List<Long>> orgMethodCostCentersMap = getMatAllocContext().getOrgMethodCostCentersMap();
        // 数据规则过滤成本中心
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()), Collections.singletonList(accountOrgId), Sets.newHashSet(costCenterIds), allocArgs.getEntityId(), appNum);

        // These three stay null until a branch assigns them; dimensionAndRuleMap is set only on
        // the config-scheme branch.
        Map<String, DynamicObject> rulesMap = null;
        Map<String, List<Long>> costCenterByRules = null;
        // 归集标准 The Map<维度Id,规则标准> dimId:ruleId
        Map<Long, String> dimensionAndRuleMap = null;
        // 获取区间日期
        List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(accountOrgId, appNum);
        // Stored before the branch and the early return, so the date ranges stay in the context
        // even when no rule group is found.
        getMatAllocContext().getOrgImportData().put(accountOrgId, importScopeDate);
        // On the config-scheme path, the three helper lookups take the full costCenterIds list
        // rather than enableCostCenters and write their results into the collect report.
        if (ImportServiceHelper.isStartCollConfigScheme()) {
            // 归集标准Id
            dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();
            // 成本核算对象规则配置
            rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId, enableCostCenters);
            // 按核算策略将成本中心重新分类 成本核算对象Id:List<成本中心>
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(enableCostCenters, rulesMap);
            // 获取工作中心
            CostCenterHelper.getWorkCenter(costCenterIds, importScopeDate, getMatAllocContext().getCollectReport());
            // 获取管理组织
            CostCenterHelper.getAdminOrg(costCenterIds, importScopeDate, getMatAllocContext().getCollectReport());
            // 获取部门
            CostCenterHelper.getBosOrgs(costCenterIds, importScopeDate, getMatAllocContext().getCollectReport());
        } else {
            rulesMap = CostObjectHelper.getRulesMap(accountOrgId, enableCostCenters);
            // This overload also takes the organisation ID, unlike the config-scheme one, which
            // groups by rules alone.
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(accountOrgId, enableCostCenters, rulesMap);
        }
        // An empty grouping means no usable cost-object rule, for example when the data rule
        // removes every cost center.
        if (CadEmptyUtils.isEmpty(costCenterByRules)) {
            // 没有可用的成本核算对象规则
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有可用的成本核算对象规则。", "MatAllocConditionAction_1", "macc-cad-mservice", new Object[0]), responseInfo);
            // The return leaves orgMethodCostCentersMap, rulesMap and dimensionAndRuleMap in the
            // context unfilled, and generates no cost objects.
            return;
        }
        // 组装组织、核算方法、成本核算对象
        orgMethodCostCentersMap.putAll(costCenterByRules);
        // 成本核算对象规则
        getMatAllocContext().getRulesMap().putAll(rulesMap);
        // 归集标准
        if (!CadEmptyUtils.isEmpty(dimensionAndRuleMap)) {
            // The empty check also covers the null left by the non-scheme branch.
            getMatAllocContext().getDimensionAndRuleMap().putAll(dimensionAndRuleMap);
        }
        // 生成成本核算对象
        CostObjectService.generateCostObject(accountOrgId, costCenterIds, null, null, appNum, getMatAllocContext().getCollectReport());
    }
}

/*
 * Prepares the material-use context for one accounting org by filtering the requested cost centers
 * through the current user's data rule and grouping the permitted ones by cost object rule. It
 * stores the import scope dates, the groups, the rules and the dimension map in the shared
 * context. If no group results, it records a tip, reports completion and returns early. Otherwise
 * it may also generate cost objects for the requested cost centers.
 */
package kd.macc.cad.mservice.matuse;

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
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * Description:构建条件。
 */
public class MatUseBuildConditionAction
        extends AbstractMatUseAction {
    private static  final  Log logger=LogFactory.getLog(MatUseBuildConditionAction.class);


    @Override
    protected  void doExecute(){
        MatUseArgs matUseArgs=getMatUseContext().getMatUseArgs();
        Long accountOrgId = matUseArgs.getAcctOrgId();
        List<Long> costCenterIds = matUseArgs.getCostCenterIds();
        Map<String,List<Long>> acctOrgCalmethodCostCentersMap=getMatUseContext().getAcctOrgCalmethodCostCenters();
        refreshProgress(ResManager.loadKDString("构建条件开始。", "MatUseBuildConditionAction_0", "macc-cad-mservice", new Object[0]), 1, 10, false);
        // Only cost centers the current user may access under the "aca_matalloc" data rule for
        // this org pass, and the rules and grouping below use this filtered list.
        List<Long>enableCostCenters=ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(),
                Collections.singletonList(accountOrgId),Sets.newHashSet(costCenterIds),"aca_matalloc",matUseArgs.getAppNum());

        Map<Long, String> dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();
        Map<String, DynamicObject> rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId,enableCostCenters);
        Map<String, List<Long>> costCenterByRules = CostObjectHelper.groupCostCenterByRules(enableCostCenters, rulesMap);
        List<Map<String,Date>>importScopeDate=SysParamHelper.getImportScopeDate(accountOrgId,matUseArgs.getAppNum());
        // Cached per org id before the empty check, so the dates stay set even when the action
        // stops early.
        getMatUseContext().getOrgImportScopeDate().put(accountOrgId,importScopeDate);
        // These three lookups take the unfiltered costCenterIds and write their results into the
        // collect report.
        CostCenterHelper.getWorkCenter(costCenterIds, importScopeDate, getMatUseContext().getCollectReport());
        CostCenterHelper.getAdminOrg(costCenterIds, importScopeDate, getMatUseContext().getCollectReport());
        CostCenterHelper.getBosOrgs(costCenterIds, importScopeDate, getMatUseContext().getCollectReport());
        logger.info("costCenterByRules:{}", costCenterByRules.toString());
        // Empty when no permitted cost center was grouped under a rule.
        if(CadEmptyUtils.isEmpty(costCenterByRules)){
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有可用的成本核算对象规则。", "MatUseBuildConditionAction_1", "macc-cad-mservice", new Object[0]), getMatUseContext().getResponseInfo());
            // Returns before any group, rule or dimension map is merged into the context.
            refreshProgress(ResManager.loadKDString("操作完成，材料耗用分配结束。", "MatUseBuildConditionAction_2", "macc-cad-mservice", new Object[0]), -1, 0, false);
            return;
        }
        // putAll merges, so keys already in the map are overwritten by this org's groups.
        acctOrgCalmethodCostCentersMap.putAll(costCenterByRules);
        getMatUseContext().getAcctOrgObjRules().putAll(rulesMap);
        if(!CadEmptyUtils.isEmpty(dimensionAndRuleMap)){
            getMatUseContext().getDimensionAndRuleMap().putAll(dimensionAndRuleMap);
        }
        // The parameter defaults to "1" when unset, so generation runs unless it is set to another
        // value.
        if ("1".equals(CadBgParamUtils.getCadBgParamForString("autoGenCostObject", "1"))) {
            // Uses the full requested list, not the data-rule-filtered one.
            CostObjectService.generateCostObject(accountOrgId, costCenterIds, null, null, matUseArgs.getAppNum(),getMatUseContext().getCollectReport());
        }



    }

}

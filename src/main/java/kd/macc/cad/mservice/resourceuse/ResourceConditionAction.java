/*
 * Builds the collection conditions for the configuration-scheme pipeline and stores them in the
 * shared context for the later actions. The run stops when neither cost centers nor manufacturing
 * order entries are supplied. Otherwise it narrows the cost centers by the current user's data
 * rules and groups them by cost-object rules. That grouping follows either the config-scheme path,
 * which also loads work centers, admin orgs and business orgs and records cost centers per
 * business type in the collect report, or the plain rule path. Finally it may auto-generate cost
 * objects.
 */
package kd.macc.cad.mservice.resourceuse;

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
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * <p>
 * 构建条件
 * </p>
 *
 */
public class ResourceConditionAction extends AbstractResourceUseAction {
    private static final Log logger = LogFactory.getLog(ResourceConditionAction.class);

    @Override
    protected void doExecute() {
        // 构建引入条件
        refreshProgress(ResManager.loadKDString("构建条件，归集开始。", "ResourceConditionAction_2", "macc-cad-mservice", new Object[0]), 1, 7, false);
        ResourceUseArgs resourceUseArgs = getResourceUseContext().getResourceUseArgs();
        String appNum = resourceUseArgs.getAppNum();
        Long accountOrgId = resourceUseArgs.getAcctOrgId();
        List<Long> costCenterIds = resourceUseArgs.getCostCenterIds();
        List<Long> mftOrderEntryIds = resourceUseArgs.getMftOrderEntryIds();
        Map<String, String> responseInfo = getResourceUseContext().getResponseInfo();
        Map<String, List<Long>> acctOrgCalmethodCostCentersMap = getResourceUseContext().getOrgMethodCostCenters();

        // Only when both lists are empty does it add a tip, set continueExecute to false on the
        // context and return.
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds) && CadEmptyUtils.isEmpty(costCenterIds)) {
            logger.info("没有在成本参数中配置需要内部系统引入的成本中心。");
            refreshProgress(ResManager.loadKDString("没有在成本参数中配置需要内部系统引入的成本中心。", "ResourceConditionAction_0", "macc-cad-mservice", new Object[0]), -1, 8, false);
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有在成本参数中配置需要内部系统引入的成本中心。", "ResourceConditionAction_0", "macc-cad-mservice", new Object[0]),
                    responseInfo);
            getResourceUseContext().setContinueExecute(false);
            return;
        }

        // The user id comes from the current request context and must be numeric, or
        // Long.parseLong throws NumberFormatException.
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()), 
        		Collections.singletonList(accountOrgId), Sets.newHashSet(costCenterIds), "sca_resourceuse", appNum);
        // These stay null on the non-config path; dimensionAndRuleMap is guarded before use
        // further down.
        Map<String, DynamicObject> rulesMap = null;
        Map<String, List<Long>> costCenterByRules = null;
        Map<Long, String> dimensionAndRuleMap = null;
        // The path is chosen by ImportServiceHelper.isStartCollConfigScheme, not by a value
        // carried in resourceUseArgs.
        if (ImportServiceHelper.isStartCollConfigScheme()) {
            dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();
            rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId,enableCostCenters);
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(enableCostCenters, rulesMap);
            /* 查询成本中心对应的工作中心、行政组织及业务组织 */
            List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(accountOrgId, appNum);
            // These three loads use the requested costCenterIds rather than the data-rule-filtered
            // enableCostCenters.
            CostCenterHelper.getWorkCenter(costCenterIds, importScopeDate, getResourceUseContext().getCollectReport());
            CostCenterHelper.getAdminOrg(costCenterIds, importScopeDate, getResourceUseContext().getCollectReport());
            CostCenterHelper.getBosOrgs(costCenterIds, importScopeDate, getResourceUseContext().getCollectReport());
            /*
            * 按业务类型获取可归集资源耗用量的成本中心集合
            * */
            String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
            List<Long> reProduceCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(reProduceCostCenters)) {
                getResourceUseContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_SO.getValue();
            List<Long> fpCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(fpCostCenters)) {
                getResourceUseContext().getCollectReport().setFpCostCenters(fpCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_PZ.getValue();
            List<Long> pzCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(pzCostCenters)) {
                getResourceUseContext().getCollectReport().setPzCostCenters(pzCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_FL.getValue();
            List<Long> flCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(flCostCenters)) {
                getResourceUseContext().getCollectReport().setFlCostCenters(flCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
            List<Long> cuCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(cuCostCenters)) {
                getResourceUseContext().getCollectReport().setCuCostCenters(cuCostCenters);
            }
        } else {
            rulesMap = CostObjectHelper.getRulesMap(accountOrgId, enableCostCenters);
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(accountOrgId,enableCostCenters, rulesMap);
        }

        // Unlike the empty-input case, this path adds a tip and returns without setting
        // continueExecute to false.
        if (CadEmptyUtils.isEmpty(costCenterByRules)) {
            refreshProgress(ResManager.loadKDString("没有可用的成本核算对象规则。", "ResourceConditionAction_1", "macc-cad-mservice", new Object[0]), -1, 8, false);
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有可用的成本核算对象规则。", "ResourceConditionAction_1", "macc-cad-mservice", new Object[0]),
                    responseInfo);
            return;
        }

        // putAll merges into the context's existing maps, so a key already present is overwritten
        // by the new grouping.
        acctOrgCalmethodCostCentersMap.putAll(costCenterByRules);
        getResourceUseContext().getRulesMap().putAll(rulesMap);
        if (!CadEmptyUtils.isEmpty(dimensionAndRuleMap)) {
            getResourceUseContext().getDimensionAndRuleMap().putAll(dimensionAndRuleMap);
        }

        // 根据参数自动生成成本对象
        if (CadEmptyUtils.isEmpty(resourceUseArgs.getCollectParamMap()) && CadEmptyUtils.isEmpty(mftOrderEntryIds)
                && CostObjectService.containNotOrderTypeRule(accountOrgId,costCenterByRules)
                && "1".equals(CadBgParamUtils.getCadBgParamForString("autoGenCostObject", "1"))) {
            CostObjectService.generateCostObject(accountOrgId, costCenterIds, resourceUseArgs.getManuOrgs(),
                    null, appNum, getResourceUseContext().getCollectReport());
        }
    }

}

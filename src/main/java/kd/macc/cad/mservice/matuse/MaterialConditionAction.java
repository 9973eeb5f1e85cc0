/*
 * Builds the collection conditions before material use is collected: the cost centers the user may
 * import, the import date range, and the cost-object rules that group cost centers by accounting
 * dimension. The results go into the shared context (rules map, org-to-cost-center map, dimension
 * map, date scope and report lists) for the later actions to read. When no cost center or
 * production order entry is given, it reports a tip and clears the context's continue flag. Which
 * rule lookup is used depends on whether the collection config scheme is enabled. At the end it
 * may generate cost objects when the auto-generate parameter allows it.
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
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 构建归集条件。
 */
public class MaterialConditionAction extends AbstractMatUseAction {

    private static final Log logger = LogFactory.getLog(MaterialConditionAction.class);

    @Override
    protected void doExecute() {
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        String appNum = matUseArgs.getAppNum();
        // Sets the total progress steps for the whole collection run, with 24 steps for "aca" and
        // 21 otherwise.
        int totalNum = "aca".equals(appNum) ? 24 : 21;
        refreshProgress(ResManager.loadKDString("构建条件，归集开始。", "MaterialConditionAction_2", "macc-cad-mservice", new Object[0]), 1, totalNum, false);
        // 归集的财务组织
        Long accountOrgId = matUseArgs.getAcctOrgId();
        List<Long> costCenterIds = matUseArgs.getCostCenterIds();

        // 引入的内部系统生产订单分录ID
        List<Long> mftOrderEntryIds = matUseArgs.getMftOrderEntryIds();
        Map<String, String> responseInfo = this.getMatUseContext().getResponseInfo();
        Map<String, List<Long>> acctOrgCalmethodCostCentersMap = getMatUseContext().getOrgMethodCostCenters();

        if (CadEmptyUtils.isEmpty(mftOrderEntryIds) && CadEmptyUtils.isEmpty(costCenterIds)) {
            logger.info("没有在成本参数中配置需要内部系统引入的成本中心。");
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有在成本参数中配置需要内部系统引入的成本中心。","MaterialConditionAction_0", "macc-cad-mservice", new Object[0]),
                    responseInfo);
            refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "MaterialConditionAction_3", "macc-cad-mservice", new Object[0]), -1, 0, false);
            // Clearing this flag stops the following actions, since there is nothing to collect.
            getMatUseContext().setContinueExecute(false);
            return;
        }

        // Narrows the requested cost centers to those the current user may use under the data
        // rules for this org, entity and app.
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()),
                Collections.singletonList(accountOrgId), Sets.newHashSet(costCenterIds), matUseArgs.getEntityId(), appNum);
        Map<String, DynamicObject> rulesMap = null;
        Map<String, List<Long>> costCenterByRules = null;
        Map<Long, String> dimensionAndRuleMap = null;
        // 获取引入的时间范围
        List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(accountOrgId, appNum);
        // The date scope is stored per accounting org for later actions to read.
        getMatUseContext().getOrgImportScopeDate().put(accountOrgId, importScopeDate);

        if (ImportServiceHelper.isStartCollConfigScheme()) {
            // 获取核算维度与引入来源的对应关系
            dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();
            // 获取成本对象规则
            rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId, enableCostCenters);
            // 转换成核算维度和对应成本中心的map
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(enableCostCenters, rulesMap);
            // 根据引入时间范围处理工作中心、行政组织、业务组织
            CostCenterHelper.getWorkCenter(costCenterIds, importScopeDate, getMatUseContext().getCollectReport());
            CostCenterHelper.getAdminOrg(costCenterIds, importScopeDate, getMatUseContext().getCollectReport());
            CostCenterHelper.getBosOrgs(costCenterIds, importScopeDate, getMatUseContext().getCollectReport());
            // 分类按成本对象引入的成本中心
            String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
            List<Long> reProduceCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(reProduceCostCenters)) {
                getMatUseContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_SO.getValue();
            List<Long> fpCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(fpCostCenters)) {
                getMatUseContext().getCollectReport().setFpCostCenters(fpCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_PZ.getValue();
            List<Long> pzCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(pzCostCenters)) {
                getMatUseContext().getCollectReport().setPzCostCenters(pzCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_FL.getValue();
            List<Long> flCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(flCostCenters)) {
                getMatUseContext().getCollectReport().setFlCostCenters(flCostCenters);
            }
            key = accountOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
            List<Long> cuCostCenters = costCenterByRules.get(key);
            if (!CadEmptyUtils.isEmpty(cuCostCenters)) {
                getMatUseContext().getCollectReport().setCuCostCenters(cuCostCenters);
            }
        } else {
            // 获取成本对象规则
            rulesMap = CostObjectHelper.getRulesMap(accountOrgId, enableCostCenters);
            // 转换成核算维度和对应成本中心的map
            costCenterByRules = CostObjectHelper.groupCostCenterByRules(accountOrgId, enableCostCenters, rulesMap);
        }
        // Without any rule grouping, this returns after the tip, before anything is put into the
        // context.
        if (CadEmptyUtils.isEmpty(costCenterByRules)) {
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有可用的成本核算对象规则。", "MaterialConditionAction_1", "macc-cad-mservice", new Object[0]), responseInfo);
            return;
        }
        // The grouped cost centers are added into the context's org map rather than replacing it.
        acctOrgCalmethodCostCentersMap.putAll(costCenterByRules);
        // 放入上下文中
        getMatUseContext().getRulesMap().putAll(rulesMap);
        if (!CadEmptyUtils.isEmpty(dimensionAndRuleMap)) {
            getMatUseContext().getDimensionAndRuleMap().putAll(dimensionAndRuleMap);
        }
        // 未指定生产订单、规则中包含非订单类型规则且配置了自动生成成本对象时，生成成本对象数据
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds) && CostObjectService.containNotOrderTypeRule(accountOrgId, costCenterByRules)
                && "1".equals(CadBgParamUtils.getCadBgParamForString("autoGenCostObject", "1"))) {
            // 生成成本对象
            CostObjectService.generateCostObject(accountOrgId, costCenterIds, matUseArgs.getManuOrgs(), null,
                    appNum, getMatUseContext().getCollectReport());
        }
    }
}

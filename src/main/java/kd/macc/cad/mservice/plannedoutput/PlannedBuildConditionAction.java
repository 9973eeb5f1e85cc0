/*
 * Prepares the conditions that later collection steps read from the PlannedContext. It stores the
 * org's import date scopes and narrows the requested cost centers to those the current user's data
 * rule allows. It groups them by cost-object rule, either through the config-scheme helpers or the
 * plain ones. If no group results, it sends a tip and ends the progress. Otherwise it stores the
 * groups, rules and any dimension map in the context, and it may auto-generate cost objects.
 */
package kd.macc.cad.mservice.plannedoutput;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

public class PlannedBuildConditionAction extends AbstractPlannedAction {

	private static final Log logger = LogFactory.getLog(PlannedBuildConditionAction.class);


	@Override
	protected void doExecute() {
		// 采集条件数据
		PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
		// 核算组织
		Long accountOrgId = plannedArgs.getAccountOrgId();
		// 成本中心
		List<Long> costCenterIds = plannedArgs.getCostCenterIds();
		List<Long> mftOrderEntryIds = plannedArgs.getMftOrderEntryIds();
		// 组织-成本中心
		Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
		// 组织+核算方法-成本中心
		Map<String, List<Long>> acctOrgCalmethodCostCentersMap = getPlannedContext().getAcctOrgCalmethodCostCenters();

		String appNum = plannedArgs.getAppNum(); // 应用编码

		// Total progress steps: 24 for "aca", otherwise 5; this step reports step 1.
		int totalNum = "aca".equals(appNum) ? 24 : 5; // 进度总步数

		// 开始获取成本中心数据
		refreshProgress(ResManager.loadKDString("已构建条件，开始归集。", "PlannedBuildConditionAction_0", "macc-cad-mservice", new Object[0]), 1, totalNum, false);


		// 组织级导入日期
		List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(accountOrgId, appNum);
		// Stored per account org so later steps can read the date scopes from the context.
		getPlannedContext().getOrgImportScopeDate().put(accountOrgId, importScopeDate);
		// The current user id string is parsed to a long and passed to ImportServiceHelper with
		// the org and the requested cost centers.
		List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()),
				Collections.singletonList(accountOrgId), Sets.newHashSet(costCenterIds),
				"cad_plannedoutputbill", appNum);
		Set<Long> costCenterSet = new HashSet<>(enableCostCenters);

		// Replaces any earlier cost-center set for this org with the filtered one.
		acctOrgCostCentersMap.put(accountOrgId, costCenterSet);

		Map<String, DynamicObject> rulesMap = null;
		Map<String, List<Long>> costCenterByRules = null;
		// Stays null unless the config-scheme branch runs, hence the null check before it is
		// copied into the context.
		Map<Long, String> dimensionAndRuleMap = null;

		if (ImportServiceHelper.isStartCollConfigScheme()){
			dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();
			rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId, enableCostCenters); // 查询对象化规则
			costCenterByRules = CostObjectHelper.groupCostCenterByRules(enableCostCenters, rulesMap);
			// These lookups receive the requested cost center ids, not the filtered list, along
			// with the date scopes and the report.
			CostCenterHelper.getWorkCenter(costCenterIds, importScopeDate, getPlannedContext().getCollectReport());
			CostCenterHelper.getAdminOrg(costCenterIds, importScopeDate, getPlannedContext().getCollectReport());
			CostCenterHelper.getBosOrgs(costCenterIds, importScopeDate, getPlannedContext().getCollectReport());
		}else {
			rulesMap = CostObjectHelper.getRulesMap(accountOrgId, enableCostCenters); // 查询对象化规则
			costCenterByRules = CostObjectHelper.groupCostCenterByRules(accountOrgId, enableCostCenters, rulesMap); // 按对象化规则分组成本中心
		}

		// No rule group means no collection: a tip goes into the response info and progress ends
		// before anything else is put into the context.
		if (CadEmptyUtils.isEmpty(costCenterByRules)) {
			MsgUtils.putMsg2Map("tip",
					ResManager.loadKDString("没有可用的成本核算对象规则。", "PlannedBuildConditionAction_1", "macc-cad-mservice", new Object[0]),
					getPlannedContext().getResponseInfo());
			refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "PlannedBuildConditionAction_2", "macc-cad-mservice", new Object[0]), -1, 0, false);
			return;
		}


		acctOrgCalmethodCostCentersMap.putAll(costCenterByRules); //组织+核算方法对应的成本中心

		getPlannedContext().getAcctOrgObjRules().putAll(rulesMap); // 放入上下文

		if (!CadEmptyUtils.isEmpty(dimensionAndRuleMap)){
			// 放入上下文
			getPlannedContext().getDimensionAndRuleMap().putAll(dimensionAndRuleMap);
		}

		// 未指定归集参数和生产订单分录时，按参数自动生成成本核算对象
		if (CadEmptyUtils.isEmpty(plannedArgs.getCollectParamMap()) && CadEmptyUtils.isEmpty(mftOrderEntryIds)
				&& CostObjectService.containNotOrderTypeRule(accountOrgId, costCenterByRules)
				&& "1".equals(CadBgParamUtils.getCadBgParamForString("autoGenCostObject","1"))) {
			CostObjectService.generateCostObject(accountOrgId, costCenterIds, plannedArgs.getManuOrgs(), null,
					plannedArgs.getAppNum(), getPlannedContext().getCollectReport());
		}

		logger.info("计划产量归集，获取源单参数。核算组织对应成本中心条数", acctOrgCostCentersMap.size());

	}


}

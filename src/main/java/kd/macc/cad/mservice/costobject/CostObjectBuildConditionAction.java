/*
 * First pipeline step, which turns the requested organisations and cost centers into the shared
 * state later steps work from. For each accounting organisation it filters the cost centers by the
 * current user's data rules and loads that organisation's cost-object confirmation rules. It then
 * groups the remaining cost centers by rule and maps each one to its manufacturing organisation.
 * Work center, department and organisation details are recorded into the collect report. The
 * merged results go into the context, and continueExecute is cleared when nothing usable remains.
 */
package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.cad.common.helper.CadLangHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 构建条件
 */
public class CostObjectBuildConditionAction extends AbstractCostObjectAction {

	private static final Log logger = LogFactory.getLog(CostObjectBuildConditionAction.class);


	@Override
	protected void doExecute() {
		CostObjectContext costObjectContext = getCostObjectContext();
		CostObjectArgs collectionArgs = costObjectContext.getCostObjectArgs();
		Map<String, String> responseInfo = costObjectContext.getResponseInfo();
		String appNum = collectionArgs.getAppNum();
		Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
		Map<String, DynamicObject> acctOrgRulesMap = new HashMap<>(16);
		Map<String, List<Long>> acctOrgCalmethodCostCentersMap = new HashMap<>(16);
		Map<Long, Long> costCenterAndManuOrgMap = new HashMap<>(128);

		// Seeds the count with "0" so the response carries it even if later steps stop early.
		costObjectContext.getResponseInfo().put("successQty", "0");
		//aca用全流程5步，其余8步

		int totalNum = "aca".equals(appNum) ? 5 : 8;
		// Reports step 1 out of a total that depends on the application: "aca" runs 5 steps and
		// every other application runs 8.
		refreshProgress(ResManager.loadKDString("已构建条件，开始归集。", "CostObjectBuildConditionAction_0", "macc-cad-mservice"), 1, totalNum, false);

		//对传入的组织、成本中心，查询存货核算参数设置、成本中心基础资料信息
		//acctOrg 成本核算组织
		acctOrgCostCentersMap.forEach((acctOrgId, costCenterIds) -> {
			if (CadEmptyUtils.isEmpty(acctOrgId) || CadEmptyUtils.isEmpty(costCenterIds)) {
					MsgUtils.putMsg2Map("tip", CadLangHelper.getListCheckCostCenterEmpty(), responseInfo);
				// This return ends only the current lambda call, so the remaining organisations
				// are still processed.
				return;
			}
			//根据数据权限过滤成本中心
			List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()), Collections.singletonList(acctOrgId), Sets.newHashSet(costCenterIds), "cad_costobject", appNum);

			if (CadEmptyUtils.isEmpty(enableCostCenters)) {
				// If the data-rule filter removes every cost center, the organisation is dropped
				// silently, with no tip message.
				return;
			}

			//获取该组织下所有的成本对象确认规则
			Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(acctOrgId, enableCostCenters);
			// Results from all organisations go into one map, so a key returned for two
			// organisations keeps the later value.
			acctOrgRulesMap.putAll(objRules);

			//根据规则分组
			Map<String, List<Long>> orgCalmethodCostCentersMap = CostObjectHelper.groupCostCenterByRules(enableCostCenters, objRules);

			acctOrgCalmethodCostCentersMap.putAll(orgCalmethodCostCentersMap);

			//每个成本中心对应的制造组织
			Map<Long, Long> costCenterAndManuOrg = OrgHelper.getCostCenterAndManuOrgMap(enableCostCenters, this.getCostObjectContext().getCostObjectArgs().getAppNum());
			// A cost center listed under two organisations keeps the manufacturing organisation
			// found last.
			costCenterAndManuOrgMap.putAll(costCenterAndManuOrg);

			//引入范围日期
			List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(acctOrgId, appNum);

			//批量获取指定成本中心的工作中心
			CostCenterHelper.getWorkCenter(costCenterIds, importScopeDate, costObjectContext.getCollectReport());

			//批量获取指定成本中心的部门
			CostCenterHelper.getAdminOrg(costCenterIds, importScopeDate, costObjectContext.getCollectReport());
			CostCenterHelper.getBosOrgs(costCenterIds, importScopeDate, costObjectContext.getCollectReport());



		});

		// This tests the requested map, not the filtered results. A non-empty request therefore
		// still merges, even when every organisation was skipped.
		if (!CollectionUtils.isEmpty(acctOrgCostCentersMap)) {
			getCostObjectContext().getAcctOrgObjRules().putAll(acctOrgRulesMap);
			getCostObjectContext().getCostCenterAndManuOrgMap().putAll(costCenterAndManuOrgMap);
		} else {
			//如果没有符合条件的核算组织，则不继续
			getCostObjectContext().setContinueExecute(false);
		}

		//如果没有符合条件的分组，则不继续
		if (CollectionUtils.isEmpty(acctOrgCalmethodCostCentersMap)) {
			// A second stop condition: organisations may have been requested, but no cost center
			// ended up in any rule group.
			getCostObjectContext().setContinueExecute(false);
		}
		if (!CollectionUtils.isEmpty(acctOrgCalmethodCostCentersMap)) {
			// Logs the number of rule groups, not the number of cost centers.
			logger.info("核算组织->成本中心size:{}", acctOrgCalmethodCostCentersMap.size());
			getCostObjectContext().getAcctOrgCalmethodCostCenters().putAll(acctOrgCalmethodCostCentersMap);
		}

	}

}

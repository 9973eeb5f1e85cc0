/*
 * Prepares the shared context before completion data is collected. It reports progress, stores the
 * import date ranges for the accounting org and keeps only the cost centers the user may access.
 * It loads the cost-object rules and groups cost centers by rule, by one of two paths chosen by
 * whether the collection config scheme is on. It then copies the rules, groupings and dimension
 * map into the context, and may generate cost objects from the background parameter. Later steps
 * read these context maps, so this action must run before them.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * @Title: CompletionConditionAction
 * @Description: 构建数据归集的前置条件
 */
public class CompletionConditionAction extends AbstractCompletionAction {

	private static final Log logger = LogFactory.getLog(CompletionConditionAction.class);

	@Override
	protected void doExecute() {
		CompletionArgs completionArgs = this.getCompletionContext().getCompletionArgs();
		String appNum = completionArgs.getAppNum();
		Long accountOrgId = completionArgs.getAcctOrgId();// 成本核算维度
		// Same value as accountOrgId; both come from getAcctOrgId.
		Long org = completionArgs.getAcctOrgId();
		List<Long> costCenterIds = completionArgs.getCostCenterIds();// 成本中心ids
		List<Long> mftOrderEntryIds = completionArgs.getMftOrderEntryIds();
		Map<String, String> resultInfo = this.getCompletionContext().getResultInfo();
		// The progress total is 26 steps for "aca" and 14 for any other app; this call reports
		// step 1.
		int totalNum = "aca".equals(appNum) ? 26 : 14;
		this.refreshProgress(ResManager.loadKDString("构建条件，归集开始。", "CompletionConditionAction_0",
				"macc-cad-mservice", new Object[0]), 1, totalNum, false);
		Map<Long, Set<Long>> acctOrgCostCentersMap = this.getCompletionContext().getAcctOrgCostCentersMap();

		List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(accountOrgId, appNum);
		// The date ranges are kept per accounting org so later steps can read them, and they are
		// passed to the CostCenterHelper lookups below.
		this.getCompletionContext().getOrgImportScopeDate().put(accountOrgId, importScopeDate);

		// 获取有数据权限的成本中心
		List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(
				Long.parseLong(RequestContext.get().getUserId()), Collections.singletonList(org),
				new HashSet<>(costCenterIds), "cad_factnedoutputbill", appNum);
		// With no permitted cost centers the action returns with no message, and the rule maps in
		// the context stay empty.
		if (CadEmptyUtils.isEmpty(enableCostCenters)) {
			return;
		}
		// Only the permitted cost centers are stored here. The later work-center, department and
		// org lookups and generateCostObject are given the full requested costCenterIds.
		acctOrgCostCentersMap.put(org, new HashSet<>(enableCostCenters));

		Map<String, DynamicObject> rulesMap;
		Map<String, List<Long>> costCenterByRules;
		Map<Long, String> dimensionAndRuleMap = null;
		// In the config-scheme path the rules are looked up by accounting org and the groupings
		// use no org, and the work-center, department and org lookups record into the collect
		// report. In the other path both calls take org.
		if (ImportServiceHelper.isStartCollConfigScheme()) {
			// 维度与规则的映射关系
			dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();
			// 构建成本对象索引映射
			rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId, enableCostCenters);
			costCenterByRules = CostObjectHelper.groupCostCenterByRules(enableCostCenters, rulesMap);

			CostCenterHelper.getWorkCenter(costCenterIds, importScopeDate, getCompletionContext().getCollectReport());
			CostCenterHelper.getAdminOrg(costCenterIds, importScopeDate, getCompletionContext().getCollectReport());
			CostCenterHelper.getBosOrgs(costCenterIds, importScopeDate, getCompletionContext().getCollectReport());
		} else {
			rulesMap = CostObjectHelper.getRulesMap(org, enableCostCenters);
			costCenterByRules = CostObjectHelper.groupCostCenterByRules(org, enableCostCenters, rulesMap);
		}
		// Empty rules add a "tip" message to resultInfo and stop, so the non-empty check on the
		// next condition always passes.
		if (CadEmptyUtils.isEmpty(rulesMap)) {
			MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有可用的成本核算对象规则。", "CompletionConditionAction_4",
					"macc-cad-mservice", new Object[0]), resultInfo);
			return;
		}
		if (!CadEmptyUtils.isEmpty(rulesMap)) {
			getCompletionContext().getRulesMap().putAll(rulesMap);
		}
		if (!CadEmptyUtils.isEmpty(costCenterByRules)) {
			getCompletionContext().getOrgMethodCostCenters().putAll(costCenterByRules);
		}
		if (!CadEmptyUtils.isEmpty(dimensionAndRuleMap)) {
			getCompletionContext().getDimensionAndRuleMap().putAll(dimensionAndRuleMap);
		}
		// 未指定归集参数和工单分录时，按后台参数自动生成核算对象
		if (CadEmptyUtils.isEmpty(completionArgs.getCollectParamMap()) && CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
			if (CostObjectService.containNotOrderTypeRule(accountOrgId, costCenterByRules)
					&& ("1".equals(CadBgParamUtils.getCadBgParamForString(
							"autoGenCostObject",
							"1")))) {
				CostObjectService.generateCostObject(accountOrgId, costCenterIds, completionArgs.getManuOrgs(), null,
						completionArgs.getAppNum(), getCompletionContext().getCollectReport());
			}
		}

	}

	/**
	 * Builds a map from accounting org to cost centers using the cad_sysparam rows on the
	 * costaccumultabpage tab whose filterStr field equals importType. Rows with another type
	 * collect "not covered" cost centers, and those are removed from the result at the end. For
	 * example, with costcenters {1,2,3}, row (A, 1, importType) and row (A, 2, other), org A gets
	 * {1}, and 2 is only recorded as not covered.
	 */
	private Map<Long, Set<Long>> getOrgAndSysImportCostCostCenterMap(Long acctOrgId, Set<Long> costcenters,
																	 String appNum, String filterStr, String importType) {
		Map<Long, Set<Long>> resultMap = new HashMap<Long, Set<Long>>(16);

		QFilter orgFilter = new QFilter("accountorg", "=", acctOrgId);
		QFilter appFilter = new QFilter("appnum", "=", appNum);
		QFilter tabFilter = new QFilter("tab", "=", "costaccumultabpage");
		DynamicObjectCollection params = QueryServiceHelper.query("cad_sysparam",
				"accountorg,costcenter," + filterStr, new QFilter[] { orgFilter, appFilter, tabFilter });

		Map<Long, Set<Long>> resultByNotCover = new HashMap<>(16);
		for (DynamicObject param : params) {
			Long accountorg = param.getLong("accountorg");
			Long costcenter = param.getLong("costcenter");
			String type = param.getString(filterStr);
			if (!importType.equals(type) && !CadEmptyUtils.isEmpty(costcenter)) {
				resultByNotCover.computeIfAbsent(accountorg, k -> new HashSet<>()).add(costcenter);
			}

			if (importType.equals(type) && !CadEmptyUtils.isEmpty(costcenter) && costcenters.contains(costcenter)) {
				resultMap.computeIfAbsent(accountorg, k -> new HashSet<>()).add(costcenter);
				continue;
			}

			// 设置的是全部 追加
			if (importType.equals(type) && CadEmptyUtils.isEmpty(costcenter)) {
				// A matching row with an empty cost center means "all": retainAll narrows the
				// caller's costcenters set itself to the org's cost centers, so later rows see the
				// narrowed set.
				List<Long> costCenterList = getCostCenterByOrg(accountorg);
				costcenters.retainAll(costCenterList);
				resultMap.computeIfAbsent(accountorg, k -> new HashSet<>()).addAll(costcenters);
			}
		}

		// Removes the not-covered cost centers, so a cost center set with another type wins over
		// an "all" row for the same org.
		for (Map.Entry<Long, Set<Long>> res : resultMap.entrySet()) {
			Set<Long> notCovers = resultByNotCover.get(res.getKey());
			Set<Long> values = res.getValue();
			if (notCovers != null && !CadEmptyUtils.isEmpty(notCovers)) {
				Iterator<Long> it = values.iterator();
				while (it.hasNext()) {
					Object aValue = it.next();
					if (notCovers.contains(aValue)) {// 如果真包含此值
						it.remove();// 删除这个结点
					}
				}
				resultMap.put(res.getKey(), values);
			}
		}
		return resultMap;
	}

	/**
	 * 根据核算组织获取全部成本中心
	 */
	private List<Long> getCostCenterByOrg(Long orgId) {
		List<Long> longList = new ArrayList<>(8);

		QFilter orgFilter = new QFilter("accountorg", "=", orgId);
		QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
		// Returns at most 9999 ids of cost centers in the org whose orgduty is 4.
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bos_costcenter",
				new QFilter[] { orgFilter, orgdutyFilter }, null, 9999);

		for (Object id : ids) {
			longList.add(Long.parseLong(id.toString()));
		}
		return longList;
	}

}

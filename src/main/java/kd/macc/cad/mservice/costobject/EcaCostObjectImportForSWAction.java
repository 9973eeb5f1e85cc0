/*
 * Builds cost objects for one calculation method from the converted source rows that the context
 * holds per collection config. For each accounting org with cost centers of that method, it walks
 * every config of the method and derives the config's sorted dimension fields. It then loads the
 * existing cost objects and checks each row for a target bill, an org cost center, an existing
 * match and a rule before generating. Row errors go to the context and tips go to the collect
 * report. EcaCostObjectImportForSPAction reuses this flow and overrides only the method value and
 * the report setter.
 */
package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本核算对象数据引入动作（软件归集）
 */
public class EcaCostObjectImportForSWAction extends BaseImportDataAction {

	private Log logger = LogFactory.getLog(EcaCostObjectImportForSWAction.class);

	/**
	 * For each accounting org, builds one cost object per combination of the configs' cost object
	 * dimension values on the cost centers of this action's calculation method (software here),
	 * numbered by the rule's object rule and extension fields; the cost objects are appended to the
	 * context's bills.
	 */
	@Override
	protected void doExecute() {
		CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
		Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext()
				.getConfigSrcAndTargetBillsMap();
		List<DynamicObject> costObjectItems = new ArrayList<>(100);
		acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
			Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();
			// The key is the org id followed directly by the method string, with no separator; for
			// example, org 1001 gives "1001" plus the method value.
			List<Long> orgCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters()
					.get(acctOrgId + getCalMethod());
			// Returning from the lambda ends only this org; the remaining orgs are still
			// processed.
			if (CadEmptyUtils.isEmpty(orgCostCenters)) {
				logger.info("核算组织:{},计算方法:{}下没有成本中心，成本核算对象引入结束！", acctOrgId, getCalMethod());
				return;
			}
			// Set before any config is checked, so the report gets the cost centers even when no
			// config of the method exists.
			setReportCostCenters(orgCostCenters);
			// Shared by the org's configs, so a dimension combination made under one config is not
			// made again under a later one.
			Map<String, Map<String, DynamicObject>> existCostObjectMap = new HashMap<>(16);
			// The config map is not split by org: every org walks all configs, and the method
			// check below is the only filter.
			for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
					.entrySet()) {
				DynamicObject config = configSrcAndTargetBill.getKey();
				if (!getCalMethod().equals(config.getString("calmethod"))) {
					continue;
				}
				getCostObjectContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString(
						"归集配置方案“%s”生成成本核算对象。", "EcaCostObjectImportForSWAction_0", "macc-cad-mservice"),
						config.getString("number")));
				Set<String> costObjectFieldSet = getDimensionFields(config);
				// A config skipped here gets no summary line, because continue jumps past it.
				if (costObjectFieldSet.isEmpty()) {
					getCostObjectContext().getCollectReport().logTip(
							ResManager.loadKDString("提示", "EcaCostObjectImportForSWAction_1", "macc-cad-mservice"),
							String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。",
									"EcaCostObjectImportForSWAction_2", "macc-cad-mservice"), config.getString("number")));
					continue;
				}
				// Comma-joined sorted fields, used both for loading existing objects and for each
				// row's match string, so both sides list the fields in the same order.
				String costObjectFields = String.join(",", costObjectFieldSet);
				Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
				Map<String, Map<String, String>> baseDataInfoMap = getBaseDataInfoMap(
						new ArrayList<>(srcAndTargetBillsMap.values()), costObjectFieldSet);
				// Loaded per config, because the query takes this config's field list together
				// with the org's cost centers of the method.
				existCostObjectMap.putAll(CostObjectHelper.getExistCostObjectMap(acctOrgId, orgCostCenters, costObjectFields,
						collectionArgs.getAppNum()));
				int count = 0;
				for (DynamicObject srcBill : new ArrayList<>(srcAndTargetBillsMap.keySet())) {
					// Identifies the row in messages; for example, bill "MO001", row 3, type "T"
					// gives "MO001@3@T".
					String srcKey = srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
							.concat(srcBill.getString("billtype"));
					DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
					if (targetBill == null) {
						getCostObjectContext().logErrorMsg(srcKey, String.format(ResManager.loadKDString(
								"源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。", "EcaCostObjectImportForSWAction_3",
								"macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					Long costCenterId = targetBill.getLong("costcenter.id");
					if (CadEmptyUtils.isEmpty(costCenterId)) {
						getCostObjectContext().logErrorMsg(srcKey, String.format(ResManager.loadKDString(
								"源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "EcaCostObjectImportForSWAction_4",
								"macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					if (!orgCostCenters.contains(costCenterId)) {
						continue;
					}
					// Org id and cost center id concatenated with no separator; for example, 1001
					// and 2002 give "10012002".
					String orgCostCenterKey = String.valueOf(acctOrgId).concat(String.valueOf(costCenterId));
					String srcStr = CostObjectHelper.getCostObjectStr(targetBill, costObjectFields, ",");
					Map<String, DynamicObject> existCostObjects = existCostObjectMap.get(orgCostCenterKey);
					// A match is an object that already existed or was generated earlier in this
					// run for the same org and cost center; the row only gets a tip.
					if (existCostObjects != null && existCostObjects.containsKey(srcStr)) {
						getCostObjectContext().getCollectReport().logTip(
								ResManager.loadKDString("提示", "EcaCostObjectImportForSWAction_1", "macc-cad-mservice"),
								String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在成本核算对象。",
										"EcaCostObjectImportForSWAction_5", "macc-cad-mservice"),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					// The cost center's own rule first, then the org-wide one.
					String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId)).concat("@")
							.concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
					DynamicObject rule = objRules.get(key);
					if (rule == null) {
						key = String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod")).concat("@")
								.concat(config.getString("costcalcdimension.id"));
						rule = objRules.get(key);
					}
					if (rule == null) {
						getCostObjectContext().logErrorMsg(srcKey, String.format(ResManager.loadKDString(
								"源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。", "EcaCostObjectImportForSWAction_6",
								"macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					DynamicObject costObject = generateCostObjectBySrcBill(acctOrgId, srcBill, targetBill, rule, baseDataInfoMap);
					// A null result is a tip, not an error, and is not counted.
					if (costObject == null) {
						getCostObjectContext().getCollectReport().logTip(
								ResManager.loadKDString("提示", "EcaCostObjectImportForSWAction_1", "macc-cad-mservice"),
								String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”生成成本核算对象失败。",
										"EcaCostObjectImportForSWAction_7", "macc-cad-mservice"),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					// Stored so that a later row or config with the same match string under this
					// org and cost center counts as existing.
					count++;
					existCostObjectMap.computeIfAbsent(orgCostCenterKey, p -> new HashMap<>(16)).put(srcStr, costObject);
					costObjectItems.add(costObject);
				}
				getCostObjectContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString(
						"归集配置方案“%1$s”生成成本核算对象%2$s个。", "EcaCostObjectImportForSWAction_8", "macc-cad-mservice"),
						config.getString("number"), count));
			}
		});
		// Added once after every org, so nothing reaches the context's bill list if an exception
		// stops the loop.
		getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
	}

	/**
	 * 计算方法
	 */
	protected String getCalMethod() {
		// This value selects both the org's cost centers and the configs; the service project
		// subclass returns its own value instead.
		return CostObjectEnum.BIZTYPE_SW.getValue();
	}

	/**
	 * Records the org's cost centers of the calculation method in the collect report.
	 */
	protected void setReportCostCenters(List<Long> costCenters) {
		getCostObjectContext().getCollectReport().setSwCostCenters(costCenters);
	}

	/**
	 * The cost object fields of the config's cost object dimension (its calculation rule and entry fields),
	 * sorted so that field list and match strings are built in one order.
	 */
	private Set<String> getDimensionFields(DynamicObject config) {
		// The config must carry a cost calc dimension, or the next call throws a
		// NullPointerException.
		DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
		String calcRule = costCalcDimension.getString("calcrule");
		// A null rule becomes empty, so the string can start with a comma; for example, a null
		// rule with entry fields a and b gives ",a,b".
		StringBuilder dimension = new StringBuilder(calcRule == null ? "" : calcRule);
		for (DynamicObject entry : costCalcDimension.getDynamicObjectCollection("entryentity")) {
			dimension.append(",").append(entry.getString("field"));
		}
		// The TreeSet also drops duplicate fields, so a field found in both the rule and the
		// entries appears once.
		return new TreeSet<>(CostObjectHelper.getCostObjectFields(dimension.toString()));
	}
}

/*
 * Builds new cost-object records for source-bill rows whose collection config uses the BIZTYPE_CU
 * calc method, working through the accounting orgs in the context's org-to-cost-center map one at
 * a time. For each org it reads the CU cost centers. For each matching config it derives a sorted
 * set of dimension fields and loads the cost objects that already exist. It then walks the source
 * rows and skips any row that has no target bill, no cost center, a cost center outside the CU
 * set, an existing match, no rule, a failed generation or an empty required dimension, logging
 * most skips to the context or the collect report. Accepted objects from all orgs go into one
 * local list, which is appended to the context's cost-object bills only at the end.
 */
package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本核算对象数据引入动作（其他法）
 *
 */
public class CostObjectImportForCUAction extends BaseImportDataAction {

	private Log logger = LogFactory.getLog(CostObjectImportForCUAction.class);

	@Override
	protected void doExecute() {
		CostObjectArgs collectionArgs = this.getCostObjectContext().getCostObjectArgs();
		Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getCostObjectContext()
				.getConfigSrcAndTargetBillsMap();
		Map<Long, Map<String, String>> collConfigMappingMap = this.getCostObjectContext().getCollConfigMappingMap();

		// 需要保存的成本核算对象
		List<DynamicObject> costObjectItems = new ArrayList<>(1000);
		// 根据核算组织和成本中心来分组设置
		acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
			Map<String, DynamicObject> objRules = this.getCostObjectContext().getAcctOrgObjRules();
			// The lookup key is the org id joined directly to the BIZTYPE_CU value, with no
			// separator between them.
			List<Long> acctOrgCUCostCenters = this.getCostObjectContext().getAcctOrgCalmethodCostCenters()
					.get(acctOrgId + CostObjectEnum.BIZTYPE_CU.getValue());
			if (CadEmptyUtils.isEmpty(acctOrgCUCostCenters)) {
				// 3.1 当前核算组织没有其他法下的成本中心，直接结束
				logger.info("核算组织:{},没有其他法下的成本中心，成本核算对象引入结束！", acctOrgId);
				// This return only leaves the lambda for this org; the remaining orgs are still
				// processed.
				return;
			}
			// 记录当前核算组织其他法下的成本中心到归集报告
			this.getCostObjectContext().getCollectReport().setCuCostCenters(acctOrgCUCostCenters);

			// 存在的成本核算对象
			Map<String, Map<String, DynamicObject>> existCostObjectMaterialIdsMap = new HashMap<>(16);

			// 3.2 每张归集方案单独处理
			for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
					.entrySet()) {
				// The existing-object map is declared per org and shared by all of that org's
				// configs, so objects accepted under one config count as existing for the configs
				// that follow.
				DynamicObject config = configSrcAndTargetBill.getKey();
				String sourceBill = config.getString("sourcebill.id");
				// 只处理其他法下
				if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))) {
					continue;
				}

				// 此归集配置方案生成成本核算对象
				this.getCostObjectContext().getCollectReport().logReportDetail(String.format(
						ResManager.loadKDString("归集配置方案“%s”生成成本核算对象。", "CostObjectImportForCUAction_1",
								"macc-cad-mservice", new Object[0]),
						config.getString("number")));

				Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
				List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

				// 3.1.1 查询归集配置方案成本核算对象维度
				DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
				// The dimension string starts as calcrule, and each entry field is appended with a
				// trailing comma. For example, an empty calcrule with fields x and y gives "x,y,".
				String dimension = costCalcDimension.getString("calcrule");
				// 维度数据
				DynamicObjectCollection entryentity = costCalcDimension.getDynamicObjectCollection("entryentity");

				for (DynamicObject entry : entryentity) {
					dimension = dimension.concat(entry.getString("field")).concat(",");
				}
				// This is reached only when calcrule is empty and entryentity has no rows, because
				// every entry adds at least a comma.
				if (CadEmptyUtils.isEmpty(dimension)) {
					// 没有核算维度不生成核算对象,终止生成
					this.getCostObjectContext().getCollectReport()
							.logTip(ResManager.loadKDString("提示", "CostObjectImportForCUAction_2", "macc-cad-mservice"),
									String
											.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。",
													"CostObjectImportForCUAction_3", "macc-cad-mservice", new Object[0]),
													config.getString("number")));
					continue;
				}
				// This may be null if the config id has no mapping; it is passed through unchanged
				// to the base-data lookup.
				Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
				// 成本核算维度
				Set<String> costObjectFieldSet = new TreeSet<>(CostObjectHelper.getCostObjectFields(dimension));
				// 维度数据字段字符串
				String costObjectFields = String.join(",", costObjectFieldSet);
				// 存储成本核算对象维度基础数据
				Map<String, Map<String, String>> baseDataInfoMap = this.getBaseDataInfoMap(srcAndTargetBillsMap,
						configMappingMap, sourceBill);

				// 查询已存在的成本核算对象
				existCostObjectMaterialIdsMap.putAll(
						CostObjectHelper.getExistCostObjectMap(acctOrgId, acctOrgCUCostCenters, costObjectFields, collectionArgs.getAppNum()));
				// 每一行单据转成核算对象
				int count = 0;
				// count includes only the rows that end in an accepted cost object, and it is
				// reported per config after the loop.
				for (DynamicObject srcBill : srcBills) {
					DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
					if (targetBillColl == null) {
						// The error key has the form billno@entryseq@billtype, which identifies
						// the source row in the context's error log.
						this.getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
										.concat(srcBill.getString("billtype")),
								String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。",
										"CostObjectImportForCUAction_12", "macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					Long costCenterId = targetBillColl.getLong("costcenter.id");
					// A missing cost center (null, or empty as judged by CadEmptyUtils) excludes
					// the row and records an error for it.
					if (CadEmptyUtils.isEmpty(costCenterId)) {
						// 没有成本中心排除
						this.getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
										.concat(srcBill.getString("billtype")),
								String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。",
										"CostObjectImportForCUAction_13", "macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					// 只处理其他法下的成本中心，不是其他法的则跳过
					if (!acctOrgCUCostCenters.contains(costCenterId)) {
						// Rows whose cost center is not a CU cost center are skipped without any
						// message, unlike the other skipped cases.
						continue;
					}
					String srcStr = CostObjectHelper.getCostObjectStr(targetBillColl, costObjectFields, ",");
					// The outer key is the org id and the cost center id concatenated with no
					// separator; for example, 12 and 345 give "12345". The put near the end of the
					// loop must use the same format.
					Map<String, DynamicObject> matInfoList = existCostObjectMaterialIdsMap
							.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
					if (!CadEmptyUtils.isEmpty(matInfoList) && matInfoList.containsKey(srcStr)) {
						this.getCostObjectContext().getCollectReport()
								.logTip(ResManager.loadKDString("提示", "CostObjectImportForCUAction_2", "macc-cad-mservice"),
										String.format(
												ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在成本核算对象。",
														"CostObjectImportForCUAction_14", "macc-cad-mservice",
														new Object[0]),
												srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					// 根据核算组织、成本中心、核算方法和核算维度获取成本核算对象规则，找不到时不区分成本中心再取
					String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId)).concat("@")
							.concat(config.getString("calmethod")).concat("@")
							.concat(config.getString("costcalcdimension.id"));
					// First the rule is tried with the cost center in the key, for example org 1,
					// cost center 2, calmethod M and dimension 9 give "1@2@M@9". If no rule is
					// found, the org-wide key "1@M@9" is tried.
					DynamicObject rule = objRules.get(key);
					if (rule == null) {
						key = String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod")).concat("@")
								.concat(config.getString("costcalcdimension.id"));
						rule = objRules.get(key);
					}
					if (rule == null) {
						// 不存在核算对象规则就不生成核算对象
						this.getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
										.concat(srcBill.getString("billtype")),
								String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。",
										"CostObjectImportForCUAction_15", "macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					// 生成成本核算对象
					DynamicObject costObject = this.generateDimensionCostObjectBySrcBill(acctOrgId, srcBill,
							targetBillColl, rule, baseDataInfoMap);
					if (costObject == null) {
						// 生成成本核算对象失败
						this.getCostObjectContext().getCollectReport()
								.logTip(ResManager.loadKDString("提示", "CostObjectImportForCUAction_2", "macc-cad-mservice"),
										String.format(
												ResManager.loadKDString("源单“%1$s”行号“%2$s”生成成本核算对象失败。",
														"CostObjectImportForCUAction_16", "macc-cad-mservice",
														new Object[0]),
												srcBill.getString("billno"), srcBill.getString("entryseq")));
						logger.info("核算组织:{},成本中心:{},规则:{}未生成成本核算对象,根据物料生成成本核算对象结束!", acctOrgId, costCenterId,
								rule.getLong("id"));
						continue;
					}
					// Required dimensions are checked only after generation, because the values
					// are read from the generated cost object rather than from the source row.
					String mulInputField = checkMulInputField(costObjectFieldSet, costObject);
					if (!CadEmptyUtils.isEmpty(mulInputField)) {
						// 校验核算维度存在空的
						this.getCostObjectContext().getCollectReport()
								.logTip(ResManager.loadKDString("提示", "CostObjectImportForCUAction_2", "macc-cad-mservice"),
										String.format(
												ResManager.loadKDString(
														"源单“%1$s”行号“%2$s”生成成本核算对象失败,“%3$s”为空。",
														"CostObjectImportForCUAction_19", "macc-cad-mservice",
														new Object[0]),
												srcBill.getString("billno"), srcBill.getString("entryseq"),
												CadEmptyUtils.isEmpty(getDimensionName(mulInputField)) ? mulInputField
														: getDimensionName(mulInputField)));
						// The report shows the dimension's display name when getDimensionName
						// knows the field; otherwise it shows the raw field name.
						logger.info("核算组织:{},成本中心:{},规则:{}未生成成本核算对象,核算维度字段:{}为空!", acctOrgId, costCenterId,
								rule.getLong("id"), mulInputField);
						continue;
					}
					count++;
					// Registering the new object under its dimension key makes a later row with
					// the same values for the same org and cost center hit the "already exists"
					// branch, so no duplicate is created in this run.
					existCostObjectMaterialIdsMap
							.computeIfAbsent(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)),
									p -> new HashMap<>())
							.put(srcStr, costObject);
					costObjectItems.add(costObject);
				}
				this.getCostObjectContext().getCollectReport()
						.logCheckDesc(String.format(
								ResManager.loadKDString("归集配置方案“%1$s”生成成本核算对象“%2$s”个。",
										"CostObjectImportForCUAction_18", "macc-cad-mservice", new Object[0]),
								config.getString("number"), count));
			}
		});
		// Objects are handed to the context only after every org has finished; orgs ended by the
		// early return add nothing.
		this.getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
	}

	/**
	 * Returns the first field, in sorted order, whose value is null, an empty DynamicObject, or a
	 * Long, Integer or String that CadEmptyUtils treats as empty. bomversion and auxpty may be
	 * empty. Returns null when every checked field has a value.
	 */
	private String checkMulInputField(Set<String> costObjectFieldSet, DynamicObject costObject) {
		String mulInputField = null;
		// 返回第一个为空的核算维度字段（BOM版本和辅助属性除外）
		for (String costObjectField : costObjectFieldSet) {
			if ("bomversion".equals(costObjectField) || "auxpty".equals(costObjectField)) {
				continue;
			}
			Object costObjectValue = costObject.get(costObjectField);
			if (costObjectValue == null) {
				mulInputField = costObjectField;
				break;
			} else if (costObjectValue instanceof DynamicObject
					&& CadEmptyUtils.isEmpty((DynamicObject) costObjectValue)) {
				mulInputField = costObjectField;
				break;
			} else if (costObjectValue instanceof Long && CadEmptyUtils.isEmpty((Long) costObjectValue)) {
				mulInputField = costObjectField;
				break;
			} else if (costObjectValue instanceof Integer && CadEmptyUtils.isEmpty((Integer) costObjectValue)) {
				mulInputField = costObjectField;
				break;
			} else if (costObjectValue instanceof String && CadEmptyUtils.isEmpty((String) costObjectValue)) {
				mulInputField = costObjectField;
				break;
			}
		}
		return mulInputField;
	}

	/**
	 * Maps the dimension codes listed below to the enum's display name. Any other code, or a null
	 * or empty code, gives an empty string, and the caller then falls back to the raw field name.
	 */
	private String getDimensionName(String costObjectField) {
		String dimensionName = "";
		if (CadEmptyUtils.isEmpty(costObjectField)) {
			return dimensionName;
		}
		switch (costObjectField) {
		// 维度字段名（值）对应中文名（值）
		case "srcbillnumber":
			dimensionName = CostObjectEnum.COST_BOJ_RULE_YDDH.getName();
			break;
		case "YDHH":
			dimensionName = CostObjectEnum.COST_BOJ_RULE_YDHH.getName();
			break;
		case "CP":
			dimensionName = CostObjectEnum.COST_BOJ_RULE_CP.getName();
			break;
		case "XMH":
			dimensionName = CostObjectEnum.COST_BOJ_RULE_XMH.getName();
			break;
		case "GZH":
			dimensionName = CostObjectEnum.COST_BOJ_RULE_GZH.getName();
			break;
		case "PZH":
			dimensionName = CostObjectEnum.COST_BOJ_RULE_PZH.getName();
			break;
		case "SCBH":
			dimensionName = CostObjectEnum.COST_BOJ_RULE_SCBH.getName();
			break;
		case "PH":
			dimensionName = CostObjectEnum.COST_BOJ_RULE_PH.getName();
			break;
		}
		return dimensionName;
	}
}

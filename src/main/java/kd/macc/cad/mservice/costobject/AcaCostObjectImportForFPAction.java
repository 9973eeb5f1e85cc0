package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 分批法归集对应的成本核算对象生成
 */
public class AcaCostObjectImportForFPAction extends BaseImportDataAction {
	private Log logger = LogFactory.getLog(AcaCostObjectImportForFPAction.class);

	@Override
	protected void doExecute() {
		CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
		Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext()
				.getConfigSrcAndTargetBillsMap();
		List<DynamicObject> costObjectItems = new ArrayList<>(1000);
		// Each accounting org is processed independently; generated cost objects from all orgs
		// accumulate in costObjectItems and are handed to the context only once, after the loop.
		acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
			Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();
			List<Long> acctOrgSimpleCostCenters = (List<Long>) getCostObjectContext().getAcctOrgCalmethodCostCenters()
					.get(acctOrgId + CostObjectEnum.BIZTYPE_SO.getValue());
			// An org with no cost centers under this calculation method ends only its own
			// iteration; the return leaves the lambda, not doExecute.
			if (CadEmptyUtils.isEmpty(acctOrgSimpleCostCenters)) {
				logger.info("核算组织:{},没有分批法下的成本中心，成本核算对象引入结束！", acctOrgId);
				return;
			}
			// 记录核算组织下分批法的成本中心
			getCostObjectContext().getCollectReport().setFpCostCenters(acctOrgSimpleCostCenters);
			Map<String, List<String>> existCostObjectMaterialIdsMap = CostObjectHelper.getExistCostObjectMaterialMapForFP(
					acctOrgId, acctOrgSimpleCostCenters, collectionArgs.getAppNum());
			for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
					.entrySet()) {
				DynamicObject config = configSrcAndTargetBill.getKey();
				String sourcebill = config.getString("sourcebill.id");
				if(!CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))) {
					// Only configs whose calmethod equals BIZTYPE_SO are handled here; all other
					// calculation methods are skipped before any report entry is written for them.
					continue;
				}
				getCostObjectContext().getCollectReport().logReportDetail(String.format(
						ResManager.loadKDString("归集配置方案“%s”生成成本核算对象。", "AcaCostObjectImportForFPAction_1", "macc-cad-mservice",
								new Object[0]),
						config.getString("number")));
				Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
				List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
				int count = 0;
				Set<Long> allMatIds = new HashSet<>();
				// First pass: gather the materials of rows that have a material but no auxiliary
				// property, so the affect-price lookup runs once per config instead of once per
				// row.
				for (DynamicObject srcBill : srcBills) {
					DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
					if(targetBillColl != null) {
						long material = targetBillColl.getLong("material.id");
						// A null auxpty is treated as 0, which counts as empty, so only rows
						// without an auxiliary property feed the affect-price lookup.
						long auxpty = targetBillColl.get("auxpty") == null ? 0 : targetBillColl.getLong("auxpty");
						if (!CadEmptyUtils.isEmpty(material) && CadEmptyUtils.isEmpty(auxpty)) {
							allMatIds.add(targetBillColl.getLong("material.id"));
						}
					}
				}
				Set<Long> auxptyAffectPriceIds = CostObjectHelper.getAffectPriceDs(allMatIds);
				for (DynamicObject srcBill : srcBills) {
					DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
					if (targetBillColl == null) {
						getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
										.concat(srcBill.getString("billtype")),
								String.format(
										ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的成本核算对象单据。",
												"AcaCostObjectImportForFPAction_14", "macc-cad-mservice",
												new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					Long costCenterId = targetBillColl.getLong("costcenter.id");
					if (CadEmptyUtils.isEmpty(costCenterId)) {
						getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
										.concat(srcBill.getString("billtype")),
								String.format(
										ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。",
												"AcaCostObjectImportForFPAction_15", "macc-cad-mservice",
												new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					// Rows whose cost center does not use this calculation method in the current
					// org are dropped silently, with no error logged.
					if (!acctOrgSimpleCostCenters.contains(costCenterId)) {
						continue;
					}
					long material = targetBillColl.getLong("material.id");
					if (CadEmptyUtils.isEmpty(material)) {
						// The message wording depends on the source bill type: material
						// requisition outbound bills report a missing product, all others a
						// missing material.
						if ("im_materialreqoutbill".equals(sourcebill)) {
							getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@")
									.concat(srcBill.getString("entryseq")).concat("@")
									.concat(srcBill.getString("billtype")),
									String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有维护产品。",
											"AcaCostObjectImportForFPAction_16", "macc-cad-mservice",
											new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
						} else {
							getCostObjectContext().logErrorMsg(
									srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
											.concat(srcBill.getString("billtype")),
									String.format(
											ResManager.loadKDString("源单“%1$s”行号“%2$s”没有维护物料。",
													"AcaCostObjectImportForFPAction_17", "macc-cad-mservice",
													new Object[0]),
											srcBill.getString("billno"), srcBill.getString("entryseq")));
						}
						continue;
					}
					String produceNum = targetBillColl.getString("producenum");
					if (CadEmptyUtils.isEmpty(produceNum)) {
						getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
										.concat(srcBill.getString("billtype")),
								String.format(
										ResManager.loadKDString("源单“%1$s”行号“%2$s”没有维护生产编号。",
												"AcaCostObjectImportForFPAction_18", "macc-cad-mservice",
												new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					long bomversion = targetBillColl.get("bomversion") == null ? 0
							: targetBillColl.getLong("bomversion");
					long auxpty = targetBillColl.get("auxpty") == null ? 0 : targetBillColl.getLong("auxpty");
					// Dedup key is material@bomversion@auxpty@producenum, with a missing
					// bomversion or auxpty written as 0, e.g. "1001@0@0@P-7".
					String mat = String.valueOf(material).concat("@").concat(String.valueOf(bomversion)).concat("@")
							.concat(String.valueOf(auxpty)).concat("@").concat(targetBillColl.getString("producenum"));
					List<String> matInfoList = existCostObjectMaterialIdsMap
							.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
					if (matInfoList != null && matInfoList.contains(mat)) {
						getCostObjectContext().getCollectReport().logTip(
								ResManager.loadKDString("提示", "AcaCostObjectImportForFPAction_5",
										"macc-cad-mservice", new Object[0]),
								String.format(
										ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在成本核算对象。",
												"AcaCostObjectImportForFPAction_19", "macc-cad-mservice",
												new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;
					}
					String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId)).concat("@")
							.concat(config.getString("calmethod")).concat("@")
							.concat(config.getString("costcalcdimension.id"));
					DynamicObject rule = objRules.get(key);
					if (rule == null) {
						// 忽略成本中心查找规则
						key = String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod")).concat("@")
								.concat(config.getString("costcalcdimension.id"));
						rule = objRules.get(key);
					}
					if (rule == null) {
						getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
										.concat(srcBill.getString("billtype")),
								String.format(
										ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本核算对象规则。",
												"AcaCostObjectImportForFPAction_20", "macc-cad-mservice",
												new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						continue;

					}
					DynamicObject costObject = generateMeterialCostObjectBySrcBill(acctOrgId, targetBillColl, rule);
					// A null result is logged as a tip rather than an error, and the row is not
					// counted and does not enter the dedup list.
					if (costObject == null) {
						getCostObjectContext().getCollectReport().logTip(
								ResManager.loadKDString("提示", "AcaCostObjectImportForFPAction_5",
										"macc-cad-mservice", new Object[0]),
								String.format(
										ResManager.loadKDString("源单“%1$s”行号“%2$s”生成成本核算对象失败。",
												"AcaCostObjectImportForFPAction_21", "macc-cad-mservice",
												new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
						logger.info("核算组织:{},成本中心:{},物料:{}，规则:{}未生成成本核算对象,根据物料生成成本核算对象结束!", acctOrgId,
								costCenterId, material, rule.getLong("id"));
						continue;
					}
					count++;
					// 记录生成成本核算对象的物料信息
					existCostObjectMaterialIdsMap.computeIfAbsent(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)), p -> new ArrayList<String>()).add(mat);
					costObjectItems.add(costObject);
					// The object is still collected and counted, but its billstatus is set to "A",
					// the status the message below reports as 暂存, because its product's auxiliary
					// property affects cost and none was given.
					if (auxptyAffectPriceIds.contains(material) && CadEmptyUtils.isEmpty(auxpty)) {
						// 产品启用辅助属性并影响成本，辅助属性为空，成本核算对象状态为暂存
						costObject.set("billstatus", "A");
						getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
										.concat(srcBill.getString("billtype")),
								String.format(ResManager.loadKDString(
										"源单【%1$s】行号【%2$s】产品启用辅助属性并影响成本，辅助属性为空，成本核算对象状态为暂存。",
										"AcaCostObjectImportForFPAction_24", "macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
					}
				}
				// count covers every cost object created for this config, including those set to
				// status "A", and excludes rows that were skipped or failed.
				getCostObjectContext().getCollectReport()
						.logCheckDesc(String.format(
								ResManager.loadKDString("归集配置方案“%1$s”生成成本核算对象%2$s个。",
										"AcaCostObjectImportForFPAction_22", "macc-cad-mservice",
										new Object[0]),
								config.getString("number"), count));
			}
		});
		getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
	}

}

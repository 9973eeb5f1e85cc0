/*
 * Generates cost objects and product groups from manufacturing-order source bills for accounting
 * organizations that have cost centers under the work-order calculation method. After the base
 * import step, each organization in the args is checked against every collection configuration.
 * Only configurations whose calmethod is the work-order type and whose source bill is pom_mftorder
 * or om_mftorder are used. For each of these, the code logs the bill count and looks up the
 * existing entry-to-main-object links and existing cost-object entries for the collected entry
 * ids. It then passes everything to generateObjAndGroup together with the context's lists and
 * maps.
 */
package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.CostObjectProductGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 工序成本核算对象，数据引入
 *
 */
public class AcaCostObjectImportDataAction extends BaseImportDataAction {

	private Log logger = LogFactory.getLog(AcaCostObjectImportDataAction.class);

	@Override
	protected void doExecute() {
		super.doExecute();
		CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
		Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext()
				.getConfigSrcAndTargetBillsMap();
		acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
			Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();
			// The key is the organization id concatenated with the work-order calmethod value as a
			// string. An empty result skips only this organization, because return leaves just the
			// current lambda call.
			List<Long> reProduceCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters()
					.get(acctOrgId + CostObjectEnum.BIZTYPE_RO.getValue());
			if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
				logger.info("核算组织:{},没有工单成本下的成本中心，成本核算对象引入结束！", acctOrgId);
				return;
			}
			getCostObjectContext().getCollectReport().setReProCostCenters(reProduceCostCenters);

			for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
					.entrySet()) {
				DynamicObject config = configSrcAndTargetBill.getKey();
				String sourcebill = config.getString("sourcebill.id");
				String sourcebillName = config.getString("sourcebill.name");
				if (CostObjectEnum.BIZTYPE_RO.getValue()
						.equals(config.getString("calmethod")) && ("pom_mftorder".equals(sourcebill) || "om_mftorder".equals(sourcebill))) {
					Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
					// The source bills are the keys of the source-to-target map, in that map's key
					// iteration order.
					List<DynamicObject> proBills = new ArrayList<DynamicObject>(srcAndTargetBillsMap.keySet());
					getCostObjectContext().getCollectReport().logReportDetail(String
							.format(ResManager.loadKDString("查询%s", "AcaCostObjectImportDataAction_17",
									"macc-cad-mservice"), sourcebillName));

					getCostObjectContext().getCollectReport()
							.logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。",
											"AcaCostObjectImportDataAction_18", "macc-cad-mservice"), sourcebillName,
									proBills.size()));
					// The count above is logged even when it is zero. An empty configuration is
					// then skipped and the next one is tried.
					if (CadEmptyUtils.isEmpty(proBills)) {
						logger.info("核算组织:{},归集配置方案:{},未获取到源单，成本核算对象引入结束!", acctOrgId,
								config.getString("number"));
						continue;
					}
					logger.info("核算组织:{},归集配置方案:{},获取到的源单条数:{}", acctOrgId, config.getString("number"), proBills.size());

					List<Long> probillIds = new ArrayList<Long>(10);
					List<Object> entryIds = new ArrayList<Object>(proBills.size());
					// The same entryId values fill both lists: a Long list for the cost-object
					// lookup and an Object list for the product-group lookup.
					for (DynamicObject proBill : proBills) {
						probillIds.add(proBill.getLong("entryId"));
						entryIds.add(proBill.getLong("entryId"));
					}
					//已存在分录id与产品组映射关系。
					Map<Long, Long> existEntryIdMainObjMap =
							CostObjectProductGroupHelper.getExistEntryIdMainObjMap(acctOrgId,costCenters,entryIds);
					// This map starts empty and is passed to both the existing-cost-object lookup
					// and generateObjAndGroup.
					Map<Long, Long> probillCostcenterMap = Maps.newHashMapWithExpectedSize(10);
					//已存在与核算方案相同维度成本核算对象，验证对象存在时分录是否已在新核算对象范围下。
					Map<String, Set<Long>> existCostObjectManuEntryIdsMap = CostObjectHelper.getExistCostObjectManuEntryIdsMap(
							acctOrgId,costCenters,probillIds,probillCostcenterMap);

					getCostObjectContext().getCollectReport()
							.logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”生成成本核算对象/产品组。",
											"AcaCostObjectImportDataAction_13",
											"macc-cad-mservice"),
									config.getString("number")));
					// Generation gets the organization's work-order cost centers. The two lookups
					// above use all cost centers listed for the organization in the args map.
					generateObjAndGroup(String.valueOf(acctOrgId), reProduceCostCenters, srcAndTargetBillsMap, proBills,
							config, objRules, getCostObjectContext().getCostObjectBills(),
							getCostObjectContext().getUpdateCostObjectBills(),
							getCostObjectContext().getProductGroups(),
							getCostObjectContext().getPgMainMap(),
							getCostObjectContext().getEntryIdMainObjMap(),
							existEntryIdMainObjMap,
							existCostObjectManuEntryIdsMap,
							getCostObjectContext(), probillCostcenterMap);

					// The number logged is the size of the context's whole cost-object list after
					// generation, not a count kept for this configuration alone.
					getCostObjectContext().getCollectReport()
							.logCheckDesc(String.format(ResManager.loadKDString("归集配置方案“%1$s”生成成本核算对象%2$s个。",
											"AcaCostObjectImportDataAction_16",
											"macc-cad-mservice"),
									config.getString("number"), getCostObjectContext().getCostObjectBills().size()));
				}
			}
		});
	}

}

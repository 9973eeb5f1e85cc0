package kd.macc.cad.business.config.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.costcenter.CostCenterRelationService;
import kd.macc.cad.business.config.engine.filter.CollConfigFilterService;
import kd.macc.cad.business.config.engine.helper.CollectEngineHelper;
import kd.macc.cad.business.config.engine.mapping.CollConfigMappingService;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 归集配置引擎: collects the source bills of an accounting org into target bills as its collection
 * configuration schemes say. The schemes are those of the target bill and app whose cost object dimension
 * is one of the cost object rules'; each scheme's source bills are queried with the conditions that
 * {@link ImportServiceHelper#getSrcQFilters} gives for the run (its cost centers, also through the work
 * centers, departments and orgs they take their source data from, production orgs and dates), and turned
 * into target bills by {@link IBillTransfer}.
 */
public class CollConfigEngine {

	private static final Log logger = LogFactory.getLog(CollConfigEngine.class);

	/**
	 * The context is handed to every scheme's transfer in this run. Its cost center source map is
	 * replaced each time getTargetDynamicObject runs.
	 */
	private final CollConifgContext context = new CollConifgContext();

	/** 成本核算对象规则 */
	private final Map<String, DynamicObject> rules;

	private CollConfigEngine(CollConifgParam param, Map<String, DynamicObject> rules) {
		context.setParam(param);
		this.rules = rules;
	}

	/**
	 * An engine for one collection run.
	 *
	 * @param calOrgId      核算组织
	 * @param costAccountId 成本账簿; null for any
	 * @param curPeriodId   当前期间
	 * @param manuOrgIds    生产组织; empty for all
	 * @param costCenterIds 成本中心
	 * @param targetEntity  目标单据
	 * @param rules         成本核算对象规则, whose dimensions select the schemes
	 * @param appNum        应用编码
	 * @return 归集配置引擎
	 */
	public static CollConfigEngine buildEngine(Long calOrgId, Long costAccountId, Long curPeriodId, Long[] manuOrgIds,
			Long[] costCenterIds, String targetEntity, Map<String, DynamicObject> rules, String appNum) {
		CollConifgParam param = new CollConifgParam();
		param.setCalOrgId(calOrgId);
		param.setCostAccountId(costAccountId);
		param.setCurPeriodId(curPeriodId);
		param.setManuOrgIds(manuOrgIds);
		param.setCostCenterIds(costCenterIds);
		param.setTargetEntity(targetEntity);
		param.setAppnum(appNum);
		return new CollConfigEngine(param, rules);
	}

	/**
	 * Collects the source bills of the schemes into target bills, logging each scheme in the report.
	 *
	 * @param collectReport 归集报告
	 * @param collConfigIds 只处理的方案; null for all
	 * @param srcFilter     对每个方案源单的附加条件; null for none
	 * @return per scheme the target bill of each source row, and the schemes' field and rule mappings
	 */
	public TransferResult getTargetDynamicObject(CollectReport collectReport, Set<Long> collConfigIds, QFilter srcFilter) {
		CollConifgParam param = context.getParam();
		TransferResult result = new TransferResult();
		Set<Long> calcDimensionIds = new HashSet<>(8);
		// Rules that share a dimension give one id. Any scheme whose dimension is in this set
		// qualifies.
		rules.values().forEach(rule -> calcDimensionIds.add(rule.getLong("costcalcdimension")));
		List<DynamicObject> configs = new ArrayList<>(8);
		for (DynamicObject config : CommonCollConfigService.getCollConfigs(param.getCalOrgId(), param.getCostAccountId(), calcDimensionIds,
				param.getTargetEntity(), param.getAppnum())) {
			// A null collConfigIds keeps every scheme. An empty set keeps none, and the run then
			// returns through the check below.
			if (collConfigIds == null || collConfigIds.contains(config.getLong("id"))) {
				configs.add(config);
			}
		}
		// With no scheme, the result is empty and has no mappings either.
		if (configs.isEmpty()) {
			collectReport.logReportDetail(ResManager.loadKDString("没有可用的归集配置方案。", "CollConfigEngine_0", "macc-cad-business"));
			return result;
		}
		CollConfigMappingService mappingService = new CollConfigMappingService();
		// These mappings must be in the result before the loop, because the select fields and the
		// source conditions below read them from there.
		result.getCollConfigMappingMap().putAll(mappingService.getCollConfigMappingMap(configs));
		result.getCollConfigRuleMappingMap().putAll(mappingService.getCollConfigRuleMappingMap(configs));
		Map<Long, Map<String, String>> selectValueMappingMap = mappingService.getCollSelectValueMappingMap(configs);
		Map<Long, List<QFilter>> configFilterMap = new CollConfigFilterService().getCollConfigFilterMap(configs);
		// This must be set before the key split and the transfers, which both read it.
		context.setCostCenterSourceDataMap(new CostCenterRelationService().getCostCenterSourceDataMap(param.getCostCenterIds(),
				SysParamHelper.getImportScopeDate(param.getCalOrgId(), param.getAppnum())));
		Map<String, Set<Long>> costCentersourceTypeDataMap = new HashMap<>(4);
		// For example, "t@1001" adds 1001 to the set under "t". The result is the source data ids
		// by type, used for the source conditions.
		context.getCostCenterSourceDataMap().keySet().forEach(key -> costCentersourceTypeDataMap
				.computeIfAbsent(key.split("@")[0], k -> new HashSet<>(8)).add(Long.valueOf(key.split("@")[1])));
		for (DynamicObject config : configs) {
			long configId = config.getLong("id");
			String sourceEntity = config.getString("sourcebill.id");
			collectReport.logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】获取源单。", "CollConfigEngine_1",
					"macc-cad-business"), config.getString("number")));
			Map<String, String> fieldMappingMap = result.getCollConfigMappingMap().get(configId);
			String selectFields = CollectEngineHelper.getSrcSelectFields(config, fieldMappingMap, result.getCollConfigRuleMappingMap().get(configId));
			// A scheme with no field mapping is skipped. It gets no entry in the target bill map.
			if (CadEmptyUtils.isEmpty(selectFields)) {
				collectReport.logCheckDesc(ResManager.loadKDString("方案没有字段映射，不引入。", "CollConfigEngine_2", "macc-cad-business"));
				continue;
			}
			// The production org and cost center arrays must not be null, because Arrays.asList
			// throws on them.
			List<QFilter> filters = ImportServiceHelper.getSrcQFilters(param.getCalOrgId(), Arrays.asList(param.getCostCenterIds()),
					Arrays.asList(param.getManuOrgIds()), config, configFilterMap, fieldMappingMap, selectValueMappingMap.get(configId),
					costCentersourceTypeDataMap, null, null, param.getCostAccountId(), param.getCurPeriodId(), param.getAppnum(),
					context.getConfigProEntryIdWorkCenterMap(), collectReport);
			// The caller's condition becomes one more condition on each scheme's query, on top of
			// the scheme's own.
			if (srcFilter != null) {
				filters.add(srcFilter);
			}
			logger.info("归集配置方案{}，源单{}，过滤条件：{}", config.getString("number"), sourceEntity, filters);
			// Ordering by "id" keeps the rows of one bill together in the order they reach the
			// transfer.
			DynamicObject[] srcBills = QueryServiceHelper.query(sourceEntity, selectFields, filters.toArray(new QFilter[0]), "id")
					.toArray(new DynamicObject[0]);
			BillTransferResult transferResult = IBillTransfer.getTransferInstance(param.getTargetEntity(), param.getAppnum())
					.doTransfer(srcBills, config, context);
			// Entries are keyed by the scheme object, in the order the schemes ran.
			result.getConfigSrcAndTargetBillMap().put(config, transferResult.getSrcAndTargetBillsMap());
			collectReport.logCheckDesc(String.format(ResManager.loadKDString("获取到源单%s条。", "CollConfigEngine_3", "macc-cad-business"),
					srcBills.length));
		}
		return result;
	}
}

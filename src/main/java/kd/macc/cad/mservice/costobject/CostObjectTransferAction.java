/*
 * Imports cost objects for each accounting org and its cost centers. For each org it builds a
 * config context, loads the valid collection configs that target cad_costobject, and derives their
 * field mappings and filters. For each config it queries source bill ids and splits them into
 * batches by entry id. Each batch is converted into target bills, and then an app-specific chain
 * of actions runs over the shared CostObjectContext. The context's bill collections are cleared
 * before every batch and the source-to-target map after every config, so each action run sees only
 * the current batch.
 */
package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.business.config.costcenter.CostCenterRelationService;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.engine.CollConifgContext;
import kd.macc.cad.business.config.engine.CollConifgParam;
import kd.macc.cad.business.config.engine.IBillTransfer;
import kd.macc.cad.business.config.engine.filter.CollConfigFilterService;
import kd.macc.cad.business.config.engine.helper.CollectEngineHelper;
import kd.macc.cad.business.config.engine.mapping.CollConfigMappingService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.BatchUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MaterialPropHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述：引入处理
 */
public class CostObjectTransferAction extends AbstractCostObjectAction {

    private static final Log logger = LogFactory.getLog(CostObjectTransferAction.class);

    /**
     * The batch size comes from the background parameter "costobjectCollBatch" and defaults to
     * 10000. The action chain is built once here and reused for every org and batch.
     */
    @Override
    protected void doExecute() {
        CostObjectContext context = getCostObjectContext();
        CostObjectArgs collectionArgs = context.getCostObjectArgs();
        // Each org and cost-center list pair is handled by orgToCollect, in the map's iteration
        // order.
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        // 获取分批参数
        int batchSize = CadBgParamUtils.getCadParamForInt("costobjectCollBatch", 10000);
        // An unknown app number yields an empty list, so batches are still converted but no action
        // runs on them.
        List<ICostObjectAction> actions = initializeActions(context.getCostObjectArgs().getAppNum());
        acctOrgCostCentersMap.forEach((acctOrgId, costCenterIds) -> orgToCollect(acctOrgId, costCenterIds, actions, batchSize));
    }

    private void orgToCollect(Long acctOrgId, List<Long> costCenterIds, List<ICostObjectAction> actions, int batchSize) {
        // Works on a copy of the caller's cost-center list; the same copy feeds the config param
        // and the source filters below.
        List<Long> orgCostCenterIds = new ArrayList<>(costCenterIds);
        CostObjectContext context = getCostObjectContext();
        CostObjectArgs collectionArgs = context.getCostObjectArgs();
        // The config context carries the org, the cost centers, the manufacturing orgs and the
        // cost-center source data that the filters and the bill transfer read later.
        CollConifgContext configContext = getConfigParam(context, acctOrgId, orgCostCenterIds);

        // The id set holds only 0L and is passed unchanged to ImportServiceHelper.getCollConfigs.
        Set<Long> allCollconfigIds = new HashSet<>(10);
        allCollconfigIds.add(0L);
        List<DynamicObject> collConfigList = getValidCollConfigList(context, acctOrgId, "cad_costobject", allCollconfigIds);
        // An org with no valid config is skipped silently; nothing is written to the collect
        // report for it.
        if (CadEmptyUtils.isEmpty(collConfigList)) {
            return;
        }
        // 构建归集方案相关映射对象
        CollConfigMappingService mappingService = new CollConfigMappingService();
        Map<Long, Map<String, String>> collConfigMappingMap = mappingService.getCollConfigMappingMap(collConfigList);
        Map<Long, Map<String, String>> collSelectValueMappingMap = mappingService.getCollSelectValueMappingMap(collConfigList);
        Map<Long, Map<String, String>> collConfigRuleMappingMap = mappingService.getCollConfigRuleMappingMap(collConfigList);

        // 构建归集方案过滤条件
        Map<Long, List<QFilter>> collConfigFilterMap = new CollConfigFilterService().getCollConfigFilterMap(collConfigList);

        // 适用范围判断
        boolean isOldUserForSysParamBizRange = ImportServiceHelper.isOldUserForSysParamBizRange();
        // This method is always called with target "cad_costobject", which reaches the default
        // branch of getBillRangeMap, so the map holds only "norange" and the range check inside
        // the config loop is passed over.
        Map<String, List<Long>> billRangeMap = isOldUserForSysParamBizRange ? getBillRangeMap(acctOrgId, orgCostCenterIds, "cad_costobject",
            collectionArgs.getAppNum(), context.getCollectReport()) : null;

        // Mappings are published on the shared context keyed by config id so the actions can read
        // them; a later org's entry replaces an earlier one with the same id.
        context.getCollConfigMappingMap().putAll(collConfigMappingMap);
        // 获取下游取整单的成本中心数据
        Map<String, Set<Long>> costCentersourceTypeDataMap = getCostCentersourceTypeDataMap(configContext);
        // Configs are grouped under the key "<sourcebill id>@<calmethod>", so configs sharing a
        // source bill and calc method run one after another; the order between groups is HashMap
        // order.
        Map<String, List<DynamicObject>> souCollConfigsMap = Maps.newHashMapWithExpectedSize(10);
        for (DynamicObject config : collConfigList) {
            String sourcebill = config.getString("sourcebill.id") + "@" + config.getString("calmethod");
            souCollConfigsMap.computeIfAbsent(sourcebill, t -> new ArrayList<>()).add(config);
        }
        // Two extra steps are counted on top of one step per config; the first step is reported
        // right away.
        int total = collConfigList.size() + 2;
        refreshProgress(ResManager.loadKDString("配置方案引入处理", "CostObjectTransferAction_10", "macc-cad-mservice", new Object[0]), 1, total, false);
        for (List<DynamicObject> cofigList : souCollConfigsMap.values()) {
            // Inside this lambda, each return skips only the current config, and the loop
            // continues with the next one.
            cofigList.forEach(config -> {
                String confignumber = config.getString("number");
                refreshProgress(String.format(ResManager.loadKDString("【%s】配置方案开始引入处理", "CostObjectTransferAction_13",
                    "macc-cad-mservice", new Object[0]), confignumber), 1, 0, true);
                long configId = config.getLong("id");
                String targetBillEntity = config.getString("costbill.id");
                String sourceBillEntity = config.getString("sourcebill.id");
                Map<String, String> fieldMappingMap = collConfigMappingMap.get(configId);
                String entryEntityName = getSrcEntryEntityName(fieldMappingMap);
                Map<String, String> selectValueMappingMap = collSelectValueMappingMap.get(configId);
                Map<String, String> ruleMappingMap = collConfigRuleMappingMap.get(configId);

                // Range filtering applies only when the old-user setting is on and the map lacks
                // the "norange" marker. A source bill missing from the map, or mapped to no cost
                // centers, is skipped with a log line.
                if (isOldUserForSysParamBizRange && billRangeMap != null && !billRangeMap.containsKey("norange")) {
                    if (!billRangeMap.containsKey(sourceBillEntity)) {
                        logger.info("源单：【" + sourceBillEntity + "】，不在目标单【" + targetBillEntity + "】设置的归集单据范围内");
                        return;
                    }
                    List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                    if (CadEmptyUtils.isEmpty(ccsIds)) {
                        logger.info("源单：【" + sourceBillEntity + "】，目标单【" + targetBillEntity + "】，没有需要归集的成本中心");
                        return;
                    }
                    // The narrowed cost centers are written into the shared param and stay there
                    // for the configs that follow in this org.
                    configContext.getParam().setCostCenterIds(ccsIds.toArray(new Long[0]));
                }

                // The filters are built from the org's full cost-center copy, not from the
                // narrowed ids set just above.
                List<QFilter> collConfigFilter = ImportServiceHelper.getSrcQFilters(configContext.getParam().getCalOrgId(), orgCostCenterIds,
                    Arrays.asList(configContext.getParam().getManuOrgIds()), config, collConfigFilterMap, fieldMappingMap, selectValueMappingMap,
                    costCentersourceTypeDataMap, collectionArgs.getMftOrderEntryIds(), collectionArgs.getCollectParamMap(),
                    configContext.getParam().getCostAccountId(), configContext.getParam().getCurPeriodId(),
                    configContext.getParam().getAppnum(), configContext.getConfigProEntryIdWorkCenterMap(), context.getCollectReport());

                // A config with no selectable source fields is skipped before any query runs or
                // any report line is written.
                String selectFields = CollectEngineHelper.getSrcSelectFields(config, fieldMappingMap, ruleMappingMap);
                if (CadEmptyUtils.isEmpty(selectFields)) {
                    return;
                }

                logger.info("查询源单过滤条件：{}", collConfigFilter);

                // Only ids are read in this first pass. For example, an entry name of "entry.id"
                // gives "id,entry.id", while a plain "id" gives just "id".
                StringBuilder selectFieldStr = new StringBuilder("id");
                if (!"id".equals(entryEntityName)) {
                    selectFieldStr.append(",").append(entryEntityName);
                }
                DataSet sourceBills = QueryServiceHelper.queryDataSet("CompeletionTransferAction_doExecute", sourceBillEntity,
                    selectFieldStr.toString(), collConfigFilter.toArray(new QFilter[] {}), "id desc");

                // 获取以单据分录为粒度的分批集合
                List<List<Long>> partitionIds = BatchUtils.batchDataByEntryId(sourceBills, batchSize, entryEntityName);
                logger.info("成本对象分批：方案编号：{}，分批id结束，共:{}批", config.getString("number"), partitionIds.size());
                // 开始分批作业.
                for (int i = 0; i < partitionIds.size(); i++) {
                    // Progress, the report detail and the check description are updated once per
                    // batch, before any data is read.
                    String formatStr = ResManager.loadKDString("【%1$s】方案正在引入，【%2$s】/【%3$s】批。", "CostObjectTransferAction_14",
                        "macc-cad-mservice", new Object[0]);
                    refreshProgress(String.format(formatStr, confignumber, i + 1, partitionIds.size()), 0, 0, true);

                    context.getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】分批处理",
                        "CostObjectTransferAction_5", "macc-cad-mservice", new Object[0]), config.getString("number")));
                    context.getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("当前第【%1$s】批，共【%2$s】批。", "CostObjectTransferAction_6",
                            "macc-cad-mservice", new Object[0]), i + 1, partitionIds.size()));

                    // These context collections are shared with the actions, so they are cleared
                    // here to keep one batch's bills out of the next.
                    getCostObjectContext().getCostObjectBills().clear();
                    getCostObjectContext().getProductGroups().clear();
                    getCostObjectContext().getUpdateCostObjectBills().clear();
                    getCostObjectContext().getUpdateGroupObjBills().clear();
                    getCostObjectContext().getCostObjectCostChangeBills().clear();

                    long start = TimeServiceHelper.now().getTime();
                    List<Long> entryIdList = partitionIds.get(i);
                    logger.info("成本对象分批：开始分批作业:第{}批，单据数量{}", i, entryIdList.size());
                    // An empty batch is skipped, and the actions do not run for it.
                    if (!CadEmptyUtils.isEmpty(entryIdList)) {
                        // 查询源单原始数据
                        QFilter entryIdQf = new QFilter(entryEntityName, "in", entryIdList);
                        DynamicObjectCollection resResults = QueryServiceHelper.query(sourceBillEntity, selectFields, new QFilter[] {entryIdQf});
                        // 查询并设置物料扩展特征
                        MaterialPropHelper.queryMaterialPropAndSet(resResults, selectFields);
                        // 源单转目标单
                        IBillTransfer billTransfer = IBillTransfer.getTransferInstance("cad_costobject", collectionArgs.getAppNum());
                        BillTransferResult result = billTransfer.doTransfer(resResults.toArray(new DynamicObject[] {}), config, configContext);

                        // The logged size is the number of configs in the map before this batch is
                        // added, not a count of bills.
                        logger.info("成本对象分批：转换结果：{},耗时:{}", context.getConfigSrcAndTargetBillsMap().size(), TimeServiceHelper.now().getTime() - start);
                        // This entry replaces the previous batch's result for the same config, so
                        // the actions only see the current batch's source-to-target pairs.
                        context.getConfigSrcAndTargetBillsMap().put(config, result.getSrcAndTargetBillsMap());

                        // 进行服务端处理
                        for (ICostObjectAction action : actions) {
                            long actionTime = System.currentTimeMillis();
                            action.setContext(context);
                            action.execute();
                            logger.info("成本对象分批：成本对象引入-action：{},耗时：{}ms", action.getClass().getSimpleName(), System.currentTimeMillis() - actionTime);
                        }
                        long end = TimeServiceHelper.now().getTime();
                        logger.info("成本对象分批：第{}批作业结束,耗时：{}", i, end - start);
                    }
                }
                // 清空当前方案对应的源单和目标单的对应关系
                context.getConfigSrcAndTargetBillsMap().clear();
                context.getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,数据处理完成", "CostObjectTransferAction_7",
                    "macc-cad-mservice", new Object[0]), config.getString("number")));
                context.getCollectReport().logCheckDesc(ResManager.loadKDString("处理完成。", "CostObjectTransferAction_8", "macc-cad-mservice", new Object[0]));
            });
        }
    }

    /**
     * Scans every comma-separated field path in the mapping values and takes the first segment of
     * any dotted path; the last dotted path found wins. For example, values
     * "entry.material,billno" give "entry.id", and values with no dot give "id".
     */
    private String getSrcEntryEntityName(Map<String, String> fieldMappingMap) {
        String entryEntityName = "";
        if (!CadEmptyUtils.isEmpty(fieldMappingMap)) {
            for (String value : fieldMappingMap.values()) {
                String[] split = StringUtils.split(value, ",");
                for (String fieldName : split) {
                    String[] fieldNames = StringUtils.split(fieldName, ".");
                    if (fieldNames.length > 1) {
                        entryEntityName = fieldNames[0];
                    }
                }
            }
        }
        if (!CadEmptyUtils.isEmpty(entryEntityName)) {
            entryEntityName = entryEntityName.concat(".id");
        } else {
            entryEntityName = "id";
        }
        return entryEntityName;
    }

    /**
     * Turns cost-center source keys of the form "type@id" into a map from type to a set of ids, so
     * "x@100" and "x@200" give {x=[100, 200]}. Keys with fewer than two parts are ignored, the map
     * values are not read, and a non-numeric id part makes Long.parseLong throw.
     */
    private Map<String, Set<Long>> getCostCentersourceTypeDataMap(CollConifgContext configContext) {
        Map<String, Set<Long>> costCentersourceTypeDataMap = new HashMap<String, Set<Long>>(16);
        configContext.getCostCenterSourceDataMap().forEach((ccs, obj) -> {
            String[] srcDataStr = ccs.split("@");
            if (srcDataStr.length < 2) {
                return;
            }
            String sourceType = srcDataStr[0];
            Long sourceData = Long.parseLong(srcDataStr[1]);
            costCentersourceTypeDataMap.computeIfAbsent(sourceType, p -> new HashSet<>(10)).add(sourceData);
        });
        return costCentersourceTypeDataMap;
    }

    // 计划产出物单，生产订单工序汇报单、物料用量归集、资源用量需要判断接口异常问题
    private Map<String, List<Long>> getBillRangeMap(Long accountOrg, List<Long> costCenters, String targetEntity, String appNum,
        CollectReport collectReport) {
        // The "norange" key marks targets that need no range restriction. The empty check runs
        // first because a switch on a null string throws.
        Map<String, List<Long>> billRangeMap = new HashMap<>(16);// 归集范围map
        if (CadEmptyUtils.isEmpty(targetEntity)) {
            return billRangeMap;
        }
        // 获取集合范围map
        switch (targetEntity) {
            // 计划产出物归集,存在业财和非业财
            case "cad_plannedoutputbill":
                // Planned output bills get a range only for the "aca" app; every other app gets
                // "norange".
                if ("aca".equals(appNum)) {
                    billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "plancollectrange", appNum, collectReport);
                } else {
                    billRangeMap.put("norange", new ArrayList<Long>());
                }
                break;
            // 实际产出物归集
            case "cad_factnedoutputbill":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "billrange", appNum, collectReport);
                break;
            // 物料用量归集 - sca aca
            case "sca_matusecollect":
            // The sca and aca material-usage targets share one range parameter.
            case "aca_matusecollect":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "matcollectrange", appNum, collectReport);
                break;
            // 资源用量归集
            case "sca_resourceuse":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "resourcerange", appNum, collectReport);
                break;
            default:// 其他直接跳过，不需要集合范围判断
                billRangeMap.put("norange", new ArrayList<Long>());
                break;
        }
        return billRangeMap;
    }

    /**
     * Collects calc-method types from the rule keys split on "@": a three-part key contributes its
     * second segment and a four-part key its third, so "a@b@c" adds "b". Keys of any other length
     * add nothing. The calc-dimension ids of all rules are gathered as well, and both sets select
     * the configs.
     */
    public List<DynamicObject> getValidCollConfigList(CostObjectContext context, Long orgId, String targetEntity,
        Set<Long> collconfigIds) {
        List<DynamicObject> values = new ArrayList<>(context.getAcctOrgObjRules().values());
        Set<String> calMethodTypes = new HashSet<>(10);
        for (Map.Entry<String, DynamicObject> ruleMap : context.getAcctOrgObjRules().entrySet()) {
            String key = ruleMap.getKey();
            String[] split = key.split("@");
            if (split.length == 3) {
                calMethodTypes.add(split[1]);
            } else if (split.length == 4) {
                calMethodTypes.add(split[2]);
            }
        }

        Set<Long> calcDimensionIds = new HashSet<>(10);
        values.forEach(p -> calcDimensionIds.add(p.getLong("costcalcdimension")));
        return ImportServiceHelper.getCollConfigs(orgId, 0L, calMethodTypes, calcDimensionIds, targetEntity,
            context.getCostObjectArgs().getAppNum(), collconfigIds);
    }

    /**
     * Builds the param shared by every config of one org. The cost account stays null, and a
     * missing or empty manufacturing-org list becomes an empty array.
     */
    private CollConifgContext getConfigParam(CostObjectContext context, Long orgId, List<Long> orgCostCenterIds) {
        CostObjectArgs collectionArgs = context.getCostObjectArgs();
        CollConifgContext configContext = new CollConifgContext();
        // 收集配置引入参数
        CollConifgParam param = new CollConifgParam();
        param.setAppnum(collectionArgs.getAppNum());
        param.setCalOrgId(orgId);
        param.setCostAccountId(null);
        Long[] manuOrgIds = new Long[0];
        if (!CadEmptyUtils.isEmpty(collectionArgs.getManuOrgs())) {
            manuOrgIds = collectionArgs.getManuOrgs().toArray(new Long[0]);
        }
        param.setManuOrgIds(manuOrgIds);
        param.setCostCenterIds(orgCostCenterIds.toArray(new Long[0]));
        param.setTargetEntity("cad_costobject");
        configContext.setParam(param);
        // The import scope dates for the org and app limit which cost-center source data is loaded
        // into the context.
        List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(orgId, collectionArgs.getAppNum());
        Map<String, List<DynamicObject>> costCenterSourceDataMap =
            new CostCenterRelationService().getCostCenterSourceDataMap(param.getCostCenterIds(), importScopeDate);
        configContext.setCostCenterSourceDataMap(costCenterSourceDataMap);
        return configContext;
    }

    /**
     * The list order is the execution order per batch; in each app CompletionSaveAction runs after
     * the import actions, and for "sca" the cost-change action runs after it.
     */
    private List<ICostObjectAction> initializeActions(String appNum) {
        List<ICostObjectAction> collectionActions = new ArrayList<>(8);
        // A null app number would make this string switch throw.
        switch (appNum) {
            case "sca":
                // 引入数据处理action
                collectionActions.add(new ScaCostObjectImportDataAction());
                // 生产订单数据处理其他类型action
                collectionActions.add(new CostObjectImportDataOtherAction());
                // 业财集成前处理action
                collectionActions.add(new ScaCostObjectImportForFPAction());
                // 成本中心周转单据转换处理action
                collectionActions.add(new CostObjectImportForCUAction());
                // 保存和后处理action
                collectionActions.add(new CompletionSaveAction());
                // 生产成本核算的成本变更明细处理action
                collectionActions.add(new ScaCostObjectWriteCostChangeAction());
                break;
            case "aca":
                // 引入数据处理action
                collectionActions.add(new AcaCostObjectImportDataAction());
                // 生产订单数据处理其他类型action
                collectionActions.add(new CostObjectImportDataOtherAction());
                // 业财集成引入处理action
                collectionActions.add(new AcaCostObjectImportForFPAction());
                // 凭证引入处理action
                collectionActions.add(new AcaCostObjectImportForPZAction());
                // 应收应付引入处理action
                collectionActions.add(new AcaCostObjectImportForFLAction());
                // 成本中心周转单据转换处理action
                collectionActions.add(new CostObjectImportForCUAction());
                // 保存和后处理action
                collectionActions.add(new CompletionSaveAction());
                break;
            case "eca":
                // 软件归集 action
                collectionActions.add(new EcaCostObjectImportForSWAction());
                // 导入服务成本 action
                collectionActions.add(new EcaCostObjectImportForSPAction());
                // 成本中心周转单据转换处理action
                collectionActions.add(new CostObjectImportForCUAction());
                // 保存和后处理action
                collectionActions.add(new CompletionSaveAction());
                break;
            // Any other app number gets an empty chain.
            default:
                return collectionActions;
        }
        return collectionActions;
    }
}

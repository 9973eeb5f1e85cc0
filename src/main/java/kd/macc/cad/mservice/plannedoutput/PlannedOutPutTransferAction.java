/*
 * Imports planned-output bills from source documents, one accounting organisation at a time,
 * driven by the collection configuration schemes that apply to that organisation. doExecute walks
 * each organisation and its cost centres. orgToCollect loads the schemes and their field,
 * select-value and rule mappings, then deletes earlier generated data. It then processes each
 * scheme in batches of source entry ids: it queries the source rows, converts them through
 * IBillTransfer, and runs an ordered list of IPlannedAction steps that ends in a save. The shared
 * PlannedContext carries per-scheme caches between the transfer, the actions and the final
 * cleanup, so the order in which these are cleared and filled matters.
 */
package kd.macc.cad.mservice.plannedoutput;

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
import kd.bos.algo.Row;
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
 * @Description: 计划产量引入 过程类
 */
public class PlannedOutPutTransferAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(PlannedOutPutTransferAction.class);

    /**
     * 计划产量信息生成主要步骤处理
     */
    @Override
    protected void doExecute() {
        // 上下文
        PlannedContext context = this.getPlannedContext();
        // 核算组织成本中心
        Map<Long, Set<Long>> acctOrgCostCentersMap = context.getAcctOrgCostCentersMap();
        // 获取转换动作
        List<IPlannedAction> actions = this.initializeActions(context.getPlannedArgs().getAppNum());
        // 读取批量处理大小
        int batchSize = CadBgParamUtils.getCadParamForInt("planoutCollBatch", 10000);
        // 每个核算组织按照归集配置分别处理
        for (Map.Entry<Long, Set<Long>> entry : acctOrgCostCentersMap.entrySet()) {
            // The same action list and batch size are reused for every organisation; each action
            // gets the shared context again before it runs, so organisations are processed
            // strictly one after another.
            orgToCollect(entry.getKey(), entry.getValue(), actions, batchSize);
        }
    }

    /**
     * 单个核算组织按配置方案归集
     *
     * @param acctOrgId  核算组织ID
     * @param actions    执行动作
     */
    private void orgToCollect(Long acctOrgId, Set<Long> costCenterIds, List<IPlannedAction> actions, int batchSize) {
        // The cost centre set is copied to a list because the scheme parameters and source filters
        // below take arrays or lists in a fixed order.
        List<Long> orgCostCenterIds = new ArrayList<>(costCenterIds);
        // 上下文
        PlannedContext context = getPlannedContext();
        // 计算参数
        PlannedArgs collectionArgs = context.getPlannedArgs();
        // 核算组织下的配置方案（配置规则）
        CollConifgContext configContext = this.getConfigParam(context, orgCostCenterIds);
        // 配置方案id
        Set<Long> allCollconfigIds = new HashSet<>(10);
        // The id set holds only 0L. It is handed both to the scheme lookup and to the history
        // deletion, so both work on the same scheme-id scope.
        allCollconfigIds.add(0L);
        // 本次计算需要执行的配置方案
        List<DynamicObject> collConfigList = this
                .getValidCollConfigList(context, "cad_plannedoutputbill", allCollconfigIds);
        // An organisation with no matching scheme is skipped entirely; no history is deleted for
        // it and the progress bar is not advanced.
        if (CadEmptyUtils.isEmpty(collConfigList)) {
            return;
        }
        // 配置方案映射
        CollConfigMappingService mappingService = new CollConfigMappingService();
        // 取配置字段映射
        Map<Long, Map<String, String>> collConfigMappingMap = mappingService.getCollConfigMappingMap(collConfigList);
        // 取配置方案中下拉值映射
        Map<Long, Map<String, String>> collSelectValueMappingMap = mappingService
                .getCollSelectValueMappingMap(collConfigList);
        /** 取配置方案中规则映射 */
        Map<Long, Map<String, String>> collConfigRuleMappingMap = mappingService
                .getCollConfigRuleMappingMap(collConfigList);
        // 过滤条件
        Map<Long, List<QFilter>> collConfigFilterMap = new CollConfigFilterService()
                .getCollConfigFilterMap(collConfigList);
        // 是否由系统参数控制业务范围
        boolean isOldUserForSysParamBizRange = ImportServiceHelper.isOldUserForSysParamBizRange();
        // 源单与成本中心的归集范围 <源单，成本中心>
        Map<String, List<Long>> billRangeMap = isOldUserForSysParamBizRange
                ? this.getBillRangeMap(acctOrgId, orgCostCenterIds, "cad_plannedoutputbill",
                        collectionArgs.getAppNum(),
                        context.getCollectReport()) : null;
        // 累计方案映射
        context.getCollConfigMappingMap().putAll(collConfigMappingMap);
        // 累计规则映射
        context.getCollConfigRuleMappingMap().putAll(collConfigRuleMappingMap);
        // 方案的来源类型
        Map<String, Set<Long>> costCentersourceTypeDataMap = this.getCostCentersourceTypeDataMap(configContext);
        // 查询已存生成数据先删除
        this.delHistoryCollConfigData(collConfigList.get(0), collectionArgs, allCollconfigIds);
        // Schemes are grouped by source entity plus calculation method, for example key "X@1".
        // Schemes sharing a source and method then run next to each other, although the order of
        // the groups themselves follows HashMap iteration and is not fixed.
        Map<String, List<DynamicObject>> souCollConfigsMap = Maps.newHashMapWithExpectedSize(10);
        for (DynamicObject config : collConfigList) {
            // 源单+计量方式
            String sourcebill = config.getString("sourcebill.id") + "@" + config.getString("calmethod");
            souCollConfigsMap.computeIfAbsent(sourcebill, t -> new ArrayList<>())
                    .add(config);
        }
        // The progress total counts one step per scheme plus two more, so the bar does not reach
        // its end before the per-scheme work is done.
        int total = collConfigList.size() + 2;
        refreshProgress(ResManager.loadKDString("配置方案引入处理", "PlannedOutPutTransferAction_12",
                "macc-cad-mservice", new Object[0]), 1, total, false);
        for (List<DynamicObject> cofigList : souCollConfigsMap.values()) {
            // Inside this lambda a return acts as a continue: it skips only the current scheme and
            // moves on to the next one.
            cofigList.forEach(config -> {
                String confignumber = config.getString("number");
                refreshProgress(String.format(ResManager.loadKDString("【%s】" + "配置方案开始引入处理",
                        "PlannedOutPutTransferAction_15", "macc-cad-mservice", new Object[0]), confignumber), 1, 0, true);
                // These context caches hold existing bills, bill numbers and change-log data for a
                // single scheme. They are cleared first, so the fill in setIdEntryIdCompleteMap
                // and the cleanup at the end see only this scheme's data.
                context.getIdEntryIdCompleteMap().clear();
                context.getExistBillNos().clear();
                context.getCreatePlanDataByLogMap().clear();
                context.getCreatePlanDataDiffDateByLogMap().clear();
                // 方案id
                long configId = config.getLong("id");
                // 目标单据标识
                String targetBillEntity = config.getString("costbill.id");
                // 源单标识
                String sourceBillEntity = config.getString("sourcebill.id");
                // 取配置字段映射
                Map<String, String> fieldMappingMap = collConfigMappingMap.get(configId);
                // 源单分录
                String entryEntityName = this.getSrcEntryEntityName(fieldMappingMap);
                // 取配置方案中下拉值映射
                Map<String, String> selectValueMappingMap = collSelectValueMappingMap.get(configId);
                /** 取配置方案中规则映射 */
                Map<String, String> ruleMappingMap = collConfigRuleMappingMap.get(configId);
                // 按归集单据范围限定成本中心
                if (isOldUserForSysParamBizRange) {
                    // The "norange" key means the target bill has no collection range, so every
                    // source entity is accepted. Without it, a source entity must appear in the
                    // map and have at least one cost centre, or the scheme is skipped.
                    if (billRangeMap != null && !billRangeMap.containsKey("norange")) {
                        if (!billRangeMap.containsKey(sourceBillEntity)) {
                            logger.info("源单：【" + sourceBillEntity + "】，不在目标单【" + targetBillEntity + "】设置的归集单据范围内");
                            return;
                        } else {
                            // The narrowed cost centre list is written onto the shared scheme
                            // parameter. Later schemes of this organisation keep it unless another
                            // range entry overwrites it.
                            List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                            if (CadEmptyUtils.isEmpty(ccsIds)) {
                                logger.info(
                                        "源单：【" + sourceBillEntity + "】，目标单【" + targetBillEntity + "】，没有需要归集的成本中心");
                                return;
                            }
                            // 限定为范围内的成本中心
                            configContext.getParam().setCostCenterIds(ccsIds.toArray(new Long[] {}));
                        }
                    }
                }
                // 组织过滤条件
                List<QFilter> collConfigFilter = ImportServiceHelper
                        .getSrcQFilters(configContext.getParam().getCalOrgId(), orgCostCenterIds,
                                Arrays.asList(configContext.getParam().getManuOrgIds()),
                                config, collConfigFilterMap,
                                fieldMappingMap, selectValueMappingMap, costCentersourceTypeDataMap,
                                collectionArgs.getMftOrderEntryIds(),
                                collectionArgs.getCollectParamMap(),
                                configContext.getParam().getCostAccountId(),
                                configContext.getParam().getCurPeriodId(), configContext.getParam().getAppnum(),
                                configContext.getConfigProEntryIdWorkCenterMap(),
                                context.getCollectReport());
                // An empty select list means the scheme maps no readable source fields, so nothing
                // is queried and the scheme is skipped.
                String selectFields = CollectEngineHelper.getSrcSelectFields(config, fieldMappingMap, ruleMappingMap);
                if (CadEmptyUtils.isEmpty(selectFields)) {
                    return;
                }
                logger.info("查询源单过滤条件：{}", collConfigFilter);
                // 查询源单
                StringBuilder selectFieldStr = new StringBuilder("id,auditdate");
                // When the entry key is plain "id", the bill header is the unit of work. Only when
                // an entry entity was found is its id column added, so each row carries the entry
                // id used for batching.
                if (!"id".equals(entryEntityName)) {
                    selectFieldStr.append(",");
                    selectFieldStr.append(entryEntityName);
                    // 生产订单、委外订单带出关账日期
                    if ("pom_mftorder".equals(sourceBillEntity) || "om_mftorder".equals(
                            sourceBillEntity)) {
                        // The close book date is selected only for manufacturing and outsourcing
                        // orders that have an entry entity; the loop below reads it under the same
                        // source and entry checks.
                        selectFieldStr.append(",treeentryentity.closebookdate AS closebookdate");
                    }
                }
                // The first query only fetches the ids needed for batching and close checks,
                // sorted newest first by id. The full mapped field set is fetched later, per
                // batch.
                DataSet sourceBills = QueryServiceHelper.queryDataSet("CompeletionTransferAction_doExecute",
                        sourceBillEntity, selectFieldStr.toString(), collConfigFilter.toArray(new QFilter[0]),
                        "id desc");
                // 关闭分录id
                List<Long> closeSourceEntryIds = new ArrayList<>(10);
                // 生产订单、委外订单
                if ("pom_mftorder".equals(sourceBillEntity) || "om_mftorder".equals(
                        sourceBillEntity)) {
                    // 源单单据id
                    Set<Long> sourcebill = new HashSet<>(10);
                    // 源单分录id
                    Set<Long> sourcebillentry = new HashSet<>(10);
                    // copy() is iterated so the original DataSet stays available for the batch
                    // split below. An entry counts as closed as soon as its close book date is
                    // non-null.
                    for (Row manu : sourceBills.copy()) {
                        sourcebill.add(manu.getLong("id"));
                        sourcebillentry.add(manu.getLong(entryEntityName));
                        Date closebookdate = "id".equals(entryEntityName) ? null : manu.getDate("closebookdate");
                        if (closebookdate != null) {
                            closeSourceEntryIds.add(manu.getLong(entryEntityName));
                        }
                    }
                    // 记录订单变更及拆分日志
                    this.setChangeAndSplitLog(acctOrgId, collectionArgs.getManuOrgs(), collectionArgs.getAppNum(),
                            collectionArgs.getMftOrderEntryIds(),
                            this.getPlannedContext().getPlannedArgs().getCollectParamMap(),
                            sourceBillEntity,
                            sourcebill, sourcebillentry);
                }
                // Entry ids are split into chunks of at most batchSize. For example, 25000 entries
                // with the default of 10000 give three batches of 10000, 10000 and 5000.
                List<List<Long>> partitionIds = BatchUtils.batchDataByEntryId(sourceBills, batchSize, entryEntityName);
                // 本次生成的对象
                Map<String, List<String>> identryidMftLogMap = Maps.newHashMapWithExpectedSize(10);
                // 已经保存的数据
                DataSet existsBillDs = this
                        .getExistsCompletBill(collectionArgs.getAccountOrgId(), collectionArgs.getCostCenterIds(),
                                collectionArgs.getManuOrgs(), collectionArgs.getMftOrderEntryIds(),
                                sourceBillEntity, collectionArgs.getAppNum(),
                                closeSourceEntryIds, null, collectionArgs.getCollectParamMap(),
                                config.getLong("id"), null);

                // 缓存已存在的计划产量单据
                this.setIdEntryIdCompleteMap(context, existsBillDs, fieldMappingMap, identryidMftLogMap);
                // Existing bills are loaded once per scheme, before any batch runs, so every batch
                // and the later date-difference step match against the same cache.
                logger.info("计划产量归集分批：方案编号：{}，分批id结束，共:{}批", config.getString("number"), partitionIds.size());
                for (int i = 0; i < partitionIds.size(); i++) {
                    refreshProgress(
                            String.format(ResManager.loadKDString("【%1$s】方案正在引入，【%2$s】" + "/【%3$s】批。",
                                            "PlannedOutPutTransferAction_16", "macc-cad-mservice", new Object[0]), confignumber,
                                    i + 1,
                                    partitionIds.size()), 0, 0, true);
                    // 归集配置方案【%s】分批处理
                    context.getCollectReport()
                            .logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】分批处理",
                                            "PlannedOutPutTransferAction_7", "macc-cad-mservice", new Object[0]),
                                    config.getString("number")));
                    // 当前第【%1$s】批，共【%2$s】批。
                    context.getCollectReport().logCheckDesc(
                            String.format(ResManager.loadKDString("当前第【%1$s】批，共【%2$s】批。",
                                            "PlannedOutPutTransferAction_8", "macc-cad-mservice", new Object[0]),
                                    i + 1, partitionIds.size()));
                    // 清空上一批次数据
                    this.getPlannedContext().getPlanOutPutBills().clear();
                    // start is also used to time the transfer log below and the whole batch.
                    long start = TimeServiceHelper.now().getTime();
                    List<Long> entryIdList = partitionIds.get(i);
                    logger.info("计划产量归集分批：开始分批作业:第{}批，单据数量{}", i,
                            entryIdList.size());
                    // An empty chunk is skipped; the progress and report lines for it have already
                    // been written.
                    if (!CadEmptyUtils.isEmpty(entryIdList)) {
                        QFilter entryIdQf = new QFilter(entryEntityName, "in", entryIdList);
                        // 源单数据集合
                        DynamicObjectCollection resResults = QueryServiceHelper.query(sourceBillEntity,
                                selectFields, new QFilter[] {entryIdQf});
                        // 处理物料属性
                        MaterialPropHelper.queryMaterialPropAndSet(resResults, selectFields);
                        // The transfer implementation is chosen by target entity and app number.
                        // It converts the batch's source rows into target bills using the scheme's
                        // mappings and the organisation's configuration context.
                        IBillTransfer billTransfer = IBillTransfer
                                .getTransferInstance("cad_plannedoutputbill",
                                        collectionArgs.getAppNum());
                        // 转换结果
                        BillTransferResult result = billTransfer
                                .doTransfer(resResults.toArray(new DynamicObject[] {}), config,
                                        configContext);
                        // The logged size is read before this batch's result is put into the map.
                        logger.info("计划产量归集分批：转换结果：{},耗时:{}", context.getConfigSrcAndTargetBillsMap().size(),
                                (TimeServiceHelper.now().getTime() - start));
                        // 单个配置方案的源单与目标单
                        context.getConfigSrcAndTargetBillsMap().put(config, result.getSrcAndTargetBillsMap());
                        // 依次执行计划产量动作
                        for (IPlannedAction action : actions) {
                            // Actions run in the order built by initializeActions, and the save
                            // action comes last. Each action reads and writes the bill list that
                            // was cleared at the start of the batch.
                            long actionTime = System.currentTimeMillis();
                            action.setContext(context);
                            action.execute();
                            logger.info("计划产量归集分批：计划产量归集引入-action：{},耗时：{}ms", action.getClass().getSimpleName(),
                                    (System.currentTimeMillis() - actionTime));
                        }
                        long end = TimeServiceHelper.now().getTime();
                        logger.info("计划产量归集分批：第{}批作业结束,耗时：{}", i, (end - start));
                    }
                }
                // 按订单变更日志处理日期差异数据
                if ("pom_mftorder".equals(sourceBillEntity) || "om_mftorder".equals(
                        sourceBillEntity)) {
                    // For manufacturing and outsourcing orders, one extra pass runs after all
                    // batches. It builds bills from the change and split logs against the cached
                    // existing bills, and saves them only when that pass produced any.
                    getPlannedContext().getPlanOutPutBills().clear();
                    CreatePlanDataDiffDateByLogAction createPlanDataDiffDateByLogAction = new CreatePlanDataDiffDateByLogAction(
                            context.getIdEntryIdCompleteMap());
                    createPlanDataDiffDateByLogAction.setContext(this.getPlannedContext());
                    createPlanDataDiffDateByLogAction.execute();
                    if (!getPlannedContext().getPlanOutPutBills().isEmpty()) {
                        // 保存数据
                        CompletionSaveAction saveAction = new CompletionSaveAction();
                        saveAction.setContext(this.getPlannedContext());
                        saveAction.execute();
                    }
                }
                // Clearing the per-scheme results keeps the next scheme's actions from seeing this
                // scheme's bills.
                context.getConfigSrcAndTargetBillsMap().clear();
                // 归集配置方案【%s】,数据处理完成
                context.getCollectReport()
                        .logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,数据处理完成",
                                        "PlannedOutPutTransferAction_9", "macc-cad-mservice", new Object[0]),
                                config.getString("number")));
                // 删除多余脏数据
                int delNum = this.deletePlannedBillForNoSrource(context.getIdEntryIdCompleteMap());
                // 删除单据【%s】条。
                context.getCollectReport().logCheckDesc(
                        String.format(ResManager.loadKDString("删除单据【%s】条。",
                                "PlannedOutPutTransferAction_10", "macc-cad-mservice", new Object[0]), delNum));
            });
        }
    }

    /**
     * Fills the existing-bill cache from the ids in existsBillDs, grouped by
     * groupEntryIdCompleteMap with the scheme's mapped target fields. The fill runs only while the
     * cache is empty. Because orgToCollect clears the cache at the start of each scheme, this
     * happens once per scheme.
     */
    private void setIdEntryIdCompleteMap(PlannedContext context, DataSet existsBillDs,
                                         Map<String, String> fieldMappingMap, Map<String, List<String>> identryidMftLogMap) {
        if (context.getIdEntryIdCompleteMap().isEmpty()) {
            List<Long> sourceBillIds = new ArrayList<>();
            for (Row row : existsBillDs) {
                sourceBillIds.add(row.getLong("id"));
            }
            Map<String, DynamicObject> existsEntryIdCompleteMap = this
                    .groupEntryIdCompleteMap(sourceBillIds, context.getExistBillNos(), fieldMappingMap.keySet(),
                            identryidMftLogMap);
            if (!CadEmptyUtils.isEmpty(existsEntryIdCompleteMap)) {
                context.getIdEntryIdCompleteMap().putAll(existsEntryIdCompleteMap);
            }
        }
    }

    // 分录名称
    private String getSrcEntryEntityName(Map<String, String> fieldMappingMap) {
        // Finds the source entry entity by scanning every mapped source path, splitting on commas
        // and then on dots. Any path with a dot sets the name to its first segment, and the last
        // such path wins. For example, "treeentryentity.material,billno" gives
        // "treeentryentity.id". With no dotted path, or a null or empty map, the result is "id".
        String entryEntityName = "";
        if (!CadEmptyUtils.isEmpty(fieldMappingMap)) {
            for (String value : fieldMappingMap.values()) {
                String[] split = StringUtils.split(value, ",");
                for (String text : split) {
                    String[] fieldNames = StringUtils.split(text, ".");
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
     * 获取组织下成本中心与来源数据映射
     *
     * @param configContext 配置信息
     * @return 源单 -> 来源数据
     */
    private Map<String, Set<Long>> getCostCentersourceTypeDataMap(CollConifgContext configContext) {
        // Turns the cost centre source-data keys into a map from source type to source data ids;
        // the values of the input map are ignored. For example, key "X@42" adds 42 under "X". A
        // key without "@" is skipped, and a second segment that is not a number makes
        // Long.parseLong throw.
        Map<String, Set<Long>> costCentersourceTypeDataMap = new HashMap<>(16);
        configContext.getCostCenterSourceDataMap().forEach((ccs, obj) -> {
            // 有分隔符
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

    /**
     * 获取计划产量单据归集的范围
     *
     * @return 源单范围或者范围内的成本中心
     */
    private Map<String, List<Long>> getBillRangeMap(Long accountOrg, List<Long> costCenters, String targetEntity,
                                                    String appNum, CollectReport collectReport) {
        // Returns the bill collection range for a target entity. The result is either "norange"
        // with an empty list, meaning no limit, or the source-entity-to-cost-centre map from
        // ImportServiceHelper.getInnerSys for the matching range type. An empty target returns an
        // empty map without "norange", and orgToCollect then rejects every source entity.
        Map<String, List<Long>> billRangeMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(targetEntity)) {
            return billRangeMap;
        }
        switch (targetEntity) {
            case "cad_plannedoutputbill": {
                // For planned output, only the "aca" app reads a configured range; any other app
                // number is treated as unrestricted.
                if ("aca".equals(appNum)) {
                    billRangeMap = ImportServiceHelper
                            .getInnerSys(accountOrg, costCenters, "plancollectrange",
                                    appNum, collectReport);
                } else {
                    billRangeMap.put("norange", new ArrayList<>());
                }
                break;
            }
            case "cad_factnedoutputbill": {
                billRangeMap = ImportServiceHelper
                        .getInnerSys(accountOrg, costCenters, "billrange", appNum,
                                collectReport);
                break;
            }
            case "sca_matusecollect":
            case "aca_matusecollect": {
                billRangeMap = ImportServiceHelper
                        .getInnerSys(accountOrg, costCenters, "matcollectrange", appNum,
                                collectReport);
                break;
            }
            case "sca_resourceuse": {
                billRangeMap = ImportServiceHelper
                        .getInnerSys(accountOrg, costCenters, "resourcerange", appNum,
                                collectReport);
                break;
            }
            default: {
                billRangeMap.put("norange", new ArrayList<>());
                break;
            }
        }
        return billRangeMap;
    }

    /**
     * 返回本次计算需要执行的配置方案
     *
     * @param context         上下文
     * @param targetEntity    目标单实体
     * @param collconfigIds   配置方案id
     * @return 可执行的配置方案
     */
    public List<DynamicObject> getValidCollConfigList(PlannedContext context, String targetEntity,
                                                      Set<Long> collconfigIds) {
        // 成本对象规则
        List<DynamicObject> values = new ArrayList<>(context.getAcctOrgObjRules().values());
        // 计算类型
        Set<String> calMethodTypes = new HashSet<>(10);
        // 从算成本对象规则中获取计算类型
        for (Map.Entry<String, DynamicObject> ruleMap : context.getAcctOrgObjRules().entrySet()) {
            // Rule keys are "@"-separated, and the calculation method sits at a position that
            // depends on the key length. "a@b@c" yields b, and "a@b@c@d" yields c. Keys of any
            // other length add nothing.
            String key = ruleMap.getKey();
            String[] split = key.split("@");
            if (split.length == 3) {
                calMethodTypes.add(split[1]);
            } else if (split.length == 4) {
                calMethodTypes.add(split[2]);
            }
        }
        // 计算维度
        Set<Long> calcDimensionIds = new HashSet<>(10);
        // The cost calculation dimensions of all rules are collected, so only schemes for these
        // dimensions and calculation methods are returned for the organisation.
        values.forEach(p -> calcDimensionIds.add(p.getLong("costcalcdimension")));
        // 取出当前核算组织范围配置方案
        return ImportServiceHelper
                .getCollConfigs(context.getPlannedArgs().getAccountOrgId(), 0L, calMethodTypes,
                        calcDimensionIds, targetEntity, context.getPlannedArgs().getAppNum(), collconfigIds);
    }

    // 配置参数
    private CollConifgContext getConfigParam(PlannedContext context, List<Long> orgCostCenterIds) {
        // Builds the configuration context shared by every scheme of one organisation: the app,
        // the organisation, the manufacturing organisations, the cost centres and the target
        // entity. It also holds the cost-centre-to-source-data relations limited by the import
        // date scope from system parameters.
        PlannedArgs collectionArgs = context.getPlannedArgs();
        // 配置参数信息
        CollConifgContext configContext = new CollConifgContext();
        // 设置基本信息
        CollConifgParam param = new CollConifgParam();
        // 子系统
        param.setAppnum(collectionArgs.getAppNum());
        //核算组织
        param.setCalOrgId(collectionArgs.getAccountOrgId());
        //成本账户
        param.setCostAccountId(null);
        //生产组织
        Long[] manuOrgIds = new Long[0];
        // With no manufacturing organisations the array stays empty rather than null, because
        // orgToCollect passes it to Arrays.asList.
        if (!CadEmptyUtils.isEmpty(collectionArgs.getManuOrgs())) {
            manuOrgIds = collectionArgs.getManuOrgs().toArray(new Long[0]);
        }
        param.setManuOrgIds(manuOrgIds);
        //成本中心
        param.setCostCenterIds(orgCostCenterIds.toArray(new Long[] {}));
        param.setTargetEntity("cad_plannedoutputbill");
        configContext.setParam(param);
        // 配置导入数据范围日期
        List<Map<String, Date>> importScopeDate = SysParamHelper
                .getImportScopeDate(collectionArgs.getAccountOrgId(), collectionArgs.getAppNum());
        // 成本中心所关联的来源数据
        Map<String, List<DynamicObject>> costCenterSourceDataMap = new CostCenterRelationService()
                .getCostCenterSourceDataMap(param.getCostCenterIds(), importScopeDate);
        configContext.setCostCenterSourceDataMap(costCenterSourceDataMap);
        return configContext;
    }

    // 初始化行为代码，顺序执行
    private List<IPlannedAction> initializeActions(String appNum) {
        // 执行方式
        List<IPlannedAction> actionList = new ArrayList<>();
        // Returns the per-batch action chain. "sca" and "aca" share the first two import actions
        // and the cost-unit action; "aca" adds three actions of its own before the cost-unit step.
        // Both end with the save. Any other app number gives an empty list, so batches are
        // transferred but no action runs and nothing is saved.
        switch (appNum) {
            case "sca": {
                actionList.add(new PlannedImportDataConfigAction());
                actionList.add(new PlannedImportDataConfigOtherAction());
                actionList.add(new PlannedImportDataForCUConfigAction());
                // 保存
                actionList.add(new CompletionSaveAction());
                break;
            }
            case "aca": {
                actionList.add(new PlannedImportDataConfigAction());
                actionList.add(new PlannedImportDataConfigOtherAction());
                actionList.add(new AcaPlannedImportDataForPZConfigAction());
                actionList.add(new AcaPlannedImportDataForFLConfigAction());
                actionList.add(new AcaPlannedImportDataForFPConfigAction());
                actionList.add(new PlannedImportDataForCUConfigAction());
                // 保存
                actionList.add(new CompletionSaveAction());
                break;
            }
            default:
                break;
        }
        return actionList;
    }

    /**
     * 删除历史数据
     */
    private void delHistoryCollConfigData(DynamicObject config, PlannedArgs collectionArgs, Set<Long> allCollconfigIds) {
        // Deletes planned bills left by earlier runs before the current schemes generate new ones.
        // Only the first scheme's source entity and id are used to find them, together with the
        // scheme-id set that contains only 0L.
        if (config == null) {
            return;
        }
        String sourceBillEntity = config.getString("sourcebill.id");
        // 已存在的单据id
        List<Long> existsIds = this
                .getExistsCompletBillId(collectionArgs.getAccountOrgId(), collectionArgs.getCostCenterIds(),
                        collectionArgs.getManuOrgs(), collectionArgs.getMftOrderEntryIds(), sourceBillEntity,
                        collectionArgs.getAppNum(), null,
                        null, collectionArgs.getCollectParamMap(), config.getLong("id"), allCollconfigIds);
        // The deletion and its report lines happen only when existing bill ids are found;
        // otherwise nothing is logged.
        if (existsIds != null && !existsIds.isEmpty()) {
            // 保存的数据
            Map<String, DynamicObject> idEntryIdCompleteMap = this.groupEntryIdCompleteMap(existsIds, null, null, null);
            // 历史归集配置方案是否有需要删除的单据？
            this.getPlannedContext().getCollectReport()
                    .logReportDetail(String.format(ResManager.loadKDString("历史归集配置方案是否有需要删除的单据？",
                            "PlannedOutPutTransferAction_5", "macc-cad-mservice", new Object[0])));
            int delNum = this.deletePlannedBillForNoSrource(idEntryIdCompleteMap);
            // 删除单据%s条。
            this.getPlannedContext().getCollectReport().logCheckDesc(
                    String.format(ResManager.loadKDString("删除单据%s条。",
                            "PlannedOutPutTransferAction_6", "macc-cad-mservice", new Object[0]), delNum));
        }
    }

}

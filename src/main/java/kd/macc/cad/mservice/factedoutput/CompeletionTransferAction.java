/*
 * Imports source documents into completed-output bills (cad_factnedoutputbill) for each accounting
 * org and its cost centres. doExecute reads shared settings once and builds the app-specific chain
 * of follow-up actions. orgToCollect then loads the org's valid collection configs with their
 * mappings and filters, deletes bills left by history configs, and handles each config in turn.
 * Per config it queries matching source rows, optionally drops rows unchanged since the last run,
 * converts the rest in batches through IBillTransfer, runs every chained action on the shared
 * CompletionContext, and finally deletes leftover existing bills.
 */
package kd.macc.cad.mservice.factedoutput;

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
import kd.bos.algo.FilterFunction;
import kd.bos.algo.JoinType;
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
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.BatchUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MaterialPropHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 完工产量转入
 */
public class CompeletionTransferAction extends AbstractCompletionAction {

    private static final Log logger = LogFactory.getLog(CompeletionTransferAction.class);

    @Override
    protected void doExecute() {
        CompletionContext context = this.getCompletionContext();
        // step:会计主体-所有成本中心
        Map<Long, Set<Long>> acctOrgCostCentersMap = context.getAcctOrgCostCentersMap();
        // When the collection report is not disabled, each config is processed incrementally by
        // the diff block in orgToCollect; otherwise every matching source row is converted again.
        boolean disableCollectReport = CollectReportHelper.disableCollectReport();
        // Number of source entry ids per batch, read from the background parameter
        // factnedCollBatch, with 10000 when it is not set.
        int batchSize = CadBgParamUtils.getCadParamForInt("factnedCollBatch", 10000);
        logger.info("差量归集判断:归集报告开启状态{}", disableCollectReport);
        // Built once and reused for every org, config and batch. For an app number other than sca
        // or aca the list is empty, so batches are still transferred but no follow-up action runs.
        List<ICompletionAction> actions = initializeActions(context.getCompletionArgs().getAppNum());
        // step:按核算组织遍历成本中心
        for (Map.Entry<Long, Set<Long>> entry : acctOrgCostCentersMap.entrySet()) {
            // step:核算组织处理&归集单据推单
            orgToCollect(entry.getKey(), entry.getValue(), disableCollectReport, actions, batchSize);
        }
    }

    /**
     * Handles one accounting org: its cost centres, configs, mappings and filters are computed
     * once here and shared by every config of the org. Returns before deleting or importing
     * anything when no valid config exists.
     */
    private void orgToCollect(Long acctOrgId, Set<Long> costCenterIds, boolean disableCollectReport, List<ICompletionAction> actions, int batchSize) {
        List<Long> orgCostCenterIds = new ArrayList<>(costCenterIds);
        CompletionContext context = this.getCompletionContext();
        CompletionArgs collectionArgs = context.getCompletionArgs();
        // Shared by all configs of this org. The bill range check below can narrow its param's
        // cost centre ids, and that change stays on the param for the configs that follow.
        CollConifgContext configContext = getConfigParam(context, orgCostCenterIds);
        Set<Long> allCollconfigIds = new HashSet<>(10);
        // Seeded with 0L; the same set is handed first to getValidCollConfigList and later to
        // delHistoryCollConfigData.
        allCollconfigIds.add(0L);
        // 生产完工产量单配置方案
        List<DynamicObject> collConfigList = getValidCollConfigList(context, "cad_factnedoutputbill", allCollconfigIds);
        if (CadEmptyUtils.isEmpty(collConfigList)) {
            return;
        }
        CollConfigMappingService mappingService = new CollConfigMappingService();
        /*
         * step:归集配置方案字段映射:
         *      <collcinfigid,<tarFieldNum+datatype,sourceFields comb>>
         */
        Map<Long, Map<String, String>> collConfigMappingMap = mappingService.getCollConfigMappingMap(collConfigList);
        // Per config id: select-value mappings feed the source filters, and rule mappings feed the
        // select fields and the lookup of existing bills.
        Map<Long, Map<String, String>> collSelectValueMappingMap = mappingService.getCollSelectValueMappingMap(collConfigList);
        Map<Long, Map<String, String>> collConfigRuleMappingMap = mappingService.getCollConfigRuleMappingMap(collConfigList);
        /*
         * step:方案归集条件映射:
         *      <collcinfigid,List<Qf>>
         */
        CollConfigFilterService filterService = new CollConfigFilterService();
        Map<Long, List<QFilter>> collConfigFilterMap = filterService.getCollConfigFilterMap(collConfigList);
        //是否老用户（单据范围参数）
        boolean isOldUserForSysParamBizRange = ImportServiceHelper.isOldUserForSysParamBizRange();
        //维度1：每个核算组织下的，成本中心单据范围，部分单据企业没有设置，则默认核算组织+所有成本
        //维度2：同一个核算组织下，同一个单据，开启或不开启单据范围，此处没区分
        Map<String, List<Long>> billRangeMap = isOldUserForSysParamBizRange
                ? getBillRangeMap(context.getCompletionArgs().getAcctOrgId(), orgCostCenterIds, "cad_factnedoutputbill", context.getCompletionArgs().getAppNum(), context.getCollectReport())
                : null;
        // Published on the context so the chained actions can read mappings and rules by config
        // id; putAll merges with entries left by earlier orgs, replacing equal config ids.
        context.getCollConfigMappingMap().putAll(collConfigMappingMap);
        context.getCollConfigRuleMappingMap().putAll(collConfigRuleMappingMap);

        //构造成本中心资源类型与资源数据的关系集合
        Map<String, Set<Long>> costCentersourceTypeDataMap = getCostCentersourceTypeDataMap(configContext);

        //删除目标单据的历史归集方案的数据
        delHistoryCollConfigData(collConfigList.get(0), collectionArgs, allCollconfigIds, context.getCollConfigRuleMappingMap());

        // Groups configs by "sourcebill@calmethod", so configs sharing a source bill and calc
        // method land in one list. The grouping only orders the loop; each config is still
        // processed on its own, and the order between groups follows HashMap iteration.
        Map<String, List<DynamicObject>> souCollConfigsMap = Maps.newHashMapWithExpectedSize(10);
        for (DynamicObject config : collConfigList) {
            String sourcebill = config.getString("sourcebill.id") + "@" + config.getString("calmethod");
            souCollConfigsMap.computeIfAbsent(sourcebill, t -> new ArrayList<>()).add(config);
        }
        // Copies the per-method cost centre lists onto the collection report before any config
        // runs.
        addConfigEntry();
        // Progress total is one step per config plus two.
        int total = collConfigList.size() + 2;
        this.refreshProgress(ResManager.loadKDString("配置方案引入处理", "CompeletionTransferAction_11", "macc-cad-mservice"),
                1, total, false);
        // The return statements inside the lambda below skip only the current config and behave
        // like continue.
        for (List<DynamicObject> cofigList : souCollConfigsMap.values()) {
            // step:针对分组的配置方案:分批处理
            cofigList.forEach(config -> {
                String confignumber = config.getString("number");
                this.refreshProgress(
                        String.format(ResManager.loadKDString("【%s】配置方案开始引入处理", "CompeletionTransferAction_14", "macc-cad-mservice"), confignumber),
                        1, 0, true);
                //清理单据号map
                context.getIdEntryIdCompleteMap().clear();
                context.getExistBillNos().clear();
                context.getDelFactnedBills().clear();
                long configId = config.getLong("id");
                // 目标单
                String targetBillEntity = config.getString("costbill.id");
                // 源单
                String sourceBillEntity = config.getString("sourcebill.id");
                //源单已经生成的目标单的信息
                DataSet existsBillDs = getExistsCompletBill(acctOrgId, orgCostCenterIds, collectionArgs.getManuOrgs(),
                        collectionArgs.getMftOrderEntryIds(), collConfigRuleMappingMap.get(config.getLong("id")),
                        sourceBillEntity, collectionArgs.getAppNum(), collectionArgs.getCollectParamMap(),
                        config.getLong("id"), null);
                Map<String, String> fieldMappingMap = collConfigMappingMap.get(configId);
                // Entry key used for the query, the diff join and batching, such as
                // "entryentity.id" when the mapping reads entry fields or "id" for header-only
                // mappings. Its values are compared with the existing bills' sourcebillentryid.
                String entryEntityName = getSrcEntryEntityName(fieldMappingMap);
                Map<String, String> selectValueMappingMap = collSelectValueMappingMap.get(configId);
                Map<String, String> ruleMappingMap = collConfigRuleMappingMap.get(configId);
                // A bill range applies only to old users and only when the range map lacks the
                // "norange" marker. In that case a source bill absent from the range, or mapped to
                // no cost centres, skips the whole config.
                if (isOldUserForSysParamBizRange && null != billRangeMap && !billRangeMap.containsKey("norange")) {
                    if (!billRangeMap.containsKey(sourceBillEntity)) {
                        logger.info("源单：【" + sourceBillEntity + "】，不在目标单【" + targetBillEntity + "】设置的归集单据范围内");
                        return;
                    }
                    List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                    if (CadEmptyUtils.isEmpty(ccsIds)) {
                        logger.info("源单：【" + sourceBillEntity + "】，目标单【" + targetBillEntity + "】，没有需要归集的成本中心");
                        return;
                    }
                    // Narrows the shared param to the range's cost centres for the transfer of
                    // this config and any later config of the org.
                    configContext.getParam().setCostCenterIds(ccsIds.toArray(new Long[0]));
                }
                // 各类过滤条件
                List<QFilter> collConfigFilter = ImportServiceHelper.getSrcQFilters(configContext.getParam().getCalOrgId(), orgCostCenterIds,
                        Arrays.asList(configContext.getParam().getManuOrgIds()), config,
                        collConfigFilterMap, fieldMappingMap,
                        selectValueMappingMap, costCentersourceTypeDataMap,
                            collectionArgs.getMftOrderEntryIds(), collectionArgs.getCollectParamMap(),
                            configContext.getParam().getCostAccountId(), configContext.getParam().getCurPeriodId(), configContext.getParam().getAppnum(),
                            configContext.getConfigProEntryIdWorkCenterMap(), context.getCollectReport());
                // 源单查询字段
                String selectFields = CollectEngineHelper.getSrcSelectFields(config, fieldMappingMap, ruleMappingMap);
                // Empty select fields leave nothing to read, so the config is skipped before any
                // source query.
                if (CadEmptyUtils.isEmpty(selectFields)) {
                    return;
                }
                logger.info("查询源单过滤条件：{}", collConfigFilter);
                // This first query reads only keys: the bill id, the audit date for change
                // detection and the entry id for batching. Full fields are read per batch later.
                StringBuilder selectFieldStr = new StringBuilder("id,auditdate");
                if (!"id".equals(entryEntityName)) {
                    selectFieldStr.append(",");
                    selectFieldStr.append(entryEntityName);
                }
                DataSet sourceBills = QueryServiceHelper.queryDataSet("CompeletionTransferAction_doExecute", sourceBillEntity, selectFieldStr.toString(), collConfigFilter.toArray(new QFilter[0]), "id desc");
                if (!disableCollectReport) {//归集报告未禁用时做差量处理
                    long diffTime = System.currentTimeMillis();
                    // 方案是否有改变,有改变，全量处理
                    boolean isChanged = checkConfigChanged(config, targetBillEntity);
                    logger.info("差量归集判断:成本归集配置方案:{},改变状态:{}", config.getString("number"), isChanged);
                    // Diff runs only when the config is unchanged and existing bills are present.
                    // For example, with source entries 11, 12 and 13, and existing bills for 11
                    // and 12 where only 11 keeps the same audit date, the join yields 11. Entries
                    // 12 and 13 stay for import, and the bill of 11 leaves existsBillDs.
                    if (!isChanged && existsBillDs != null && !existsBillDs.isEmpty()) {
                        //源单分录id与审核日期都未变化的数据，从源单和已生成目标单中剔除
                        DataSet notChangeDs = sourceBills.copy().join(existsBillDs.copy(), JoinType.INNER)
                                .on(entryEntityName, "sourcebillentryid")
                                .on("auditdate", "nsrcauditdate")
                                .select(new String[]{entryEntityName}, new String[]{"id as useId"}).finish();
                        // The join is built from copy() of both sets, because both originals are
                        // filtered and read again below.
                        if (null != notChangeDs && !notChangeDs.isEmpty()) {
                            Set<Long> sourceEntryIds = new HashSet<>(512);
                            Set<Long> targetIds = new HashSet<>(512);
                            for (Row notChangeD : notChangeDs) {
                                sourceEntryIds.add(notChangeD.getLong(entryEntityName));
                                targetIds.add(notChangeD.getLong("useId"));
                            }
                            logger.info("差量归集判断：方案：{}有{}条分录数据未改变，剔除", config.getString("number"), sourceEntryIds.size());
                            if (!sourceEntryIds.isEmpty()) {
                                String finalEntryEntityName = entryEntityName;
                                sourceBills = sourceBills.filter(new FilterFunction() {
                                    @Override
                                    public boolean test(Row row) {
                                        return !sourceEntryIds.contains(row.getLong(finalEntryEntityName));
                                    }
                                });
                            }
                            if (!targetIds.isEmpty()) {
                                // The existing bills left after this filter are those whose source
                                // entry changed or was not returned. Only they are loaded into the
                                // id/entry map below.
                                existsBillDs = existsBillDs.filter(new FilterFunction() {
                                    @Override
                                    public boolean test(Row row) {
                                        return !targetIds.contains(row.getLong("id"));
                                    }
                                });
                            }
                        }
                    }
                    logger.info("差量归集判断：差量处理,耗时：{}ms", (System.currentTimeMillis() - diffTime));
                }

                // Splits the remaining source rows into lists of entry ids, grouped by the entry
                // key and sized by batchSize.
                List<List<Long>> partitionIds = BatchUtils.batchDataByEntryId(sourceBills, batchSize, entryEntityName);
                //将源单已经生成的目标单信息补齐到上下文中
                setIdEntryIdCompleteMap(context, existsBillDs, fieldMappingMap);

                logger.info("完工产量归集分批：方案编号：{}，分批id结束，共:{}批", config.getString("number"), partitionIds.size());
                for (int i = 0; i < partitionIds.size(); i++) {
                    this.refreshProgress(String.format(ResManager.loadKDString("【%1$s】方案正在引入，【%2$s】/【%3$s】批。", "CompeletionTransferAction_15", "macc-cad-mservice"), confignumber, i + 1, partitionIds.size()),
                            0, 0, true);
                    context.getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】分批处理", "CompeletionTransferAction_7", "macc-cad-mservice"), config.getString("number")));
                    context.getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("当前第【%1$s】批，共【%2$s】批。",
                                    "CompeletionTransferAction_8", "macc-cad-mservice"),
                            i + 1, partitionIds.size()));
                    long start = TimeServiceHelper.now().getTime(); //开始时间
                    List<Long> entryIdList = partitionIds.get(i);
                    logger.info("完工产量归集分批：开始分批作业:第{}批，单据数量{}", i, entryIdList.size());
                    if (CadEmptyUtils.isEmpty(entryIdList)) {
                        continue;
                    }
                    // Reads the full mapped fields only for this batch's entries, then fills
                    // material properties into the rows before the transfer.
                    QFilter entryIdQf = new QFilter(entryEntityName, "in", entryIdList);
                    DynamicObjectCollection resResults = QueryServiceHelper.query(sourceBillEntity, selectFields, new QFilter[]{entryIdQf});
                    MaterialPropHelper.queryMaterialPropAndSet(resResults, selectFields);
                    IBillTransfer billTransfer = IBillTransfer.getTransferInstance("cad_factnedoutputbill", collectionArgs.getAppNum());
                    // Conversion uses the config and the org-shared configContext, including any
                    // cost centre narrowing done above.
                    BillTransferResult result = billTransfer.doTransfer(resResults.toArray(new DynamicObject[0]), config, configContext);
                    logger.info("完工产量归集分批：转换结果：{},耗时:{}", getCompletionContext().getConfigSrcAndTargetBillsMap().size(), TimeServiceHelper.now().getTime() - start);
                    // 存储本体信息，后续执行的action会用到
                    getCompletionContext().getConfigSrcAndTargetBillsMap().put(config, result.getSrcAndTargetBillsMap());
                    // Actions run in list order against the same context. For sca and aca the
                    // import actions run first and CompletionSaveAction runs last.
                    for (ICompletionAction action : actions) {
                        long actionTime = System.currentTimeMillis();
                        action.setContext(context);
                        action.execute();
                        logger.info("完工产量归集分批：完工产量归集引入-action：{},耗时：{}ms", action.getClass().getSimpleName(), (System.currentTimeMillis() - actionTime));
                    }
                    long end = TimeServiceHelper.now().getTime();
                    logger.info("完工产量归集分批：第{}批作业结束,耗时：{}", i, (end - start));
                    // 优化内存
                    getCompletionContext().getFactnedBills().clear();
                    getCompletionContext().getWwCompletions().clear();
                }
                // Cleared after all batches so that the next config's actions do not see this
                // config's source/target pairs.
                context.getConfigSrcAndTargetBillsMap().clear();
                context.getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,数据处理完成", "CompeletionTransferAction_9", "macc-cad-mservice"), config.getString("number")));
                // Deletes the bills still held in the id/entry map, and the returned count is
                // written to the report.
                int delNum = deleteFactnedBillForNoSrource(context.getIdEntryIdCompleteMap());
                context.getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据【%s】条。", "CompeletionTransferAction_10", "macc-cad-mservice"), delNum));
                // For sca only, after each config, ScaCompletionWriteCostChangeConfigAction runs
                // on the same context.
                if ("sca".equals(this.getCompletionContext().getCompletionArgs().getAppNum())) {
                    ScaCompletionWriteCostChangeConfigAction completionWriteCostChangeConfigAction = new ScaCompletionWriteCostChangeConfigAction();
                    completionWriteCostChangeConfigAction.setContext(this.getCompletionContext());
                    completionWriteCostChangeConfigAction.doExecute();
                }
            });
        }

    }

    /**
     * For each biz type, looks up cost centres in orgMethodCostCenters under the org id text
     * joined with the biz type value, and sets them on the collection report. Every pass sets the
     * same five report fields, so after the loop they hold the lists of the last org visited. A
     * key that is not present yields null from a standard Map.
     */
    private void addConfigEntry() {
        CompletionContext completionContext = this.getCompletionContext();
        Map<Long, Set<Long>> acctOrgCostCentersMap = completionContext.getAcctOrgCostCentersMap();
        Map<String, List<Long>> orgMethodCostCenters = completionContext.getOrgMethodCostCenters();
        for (Map.Entry<Long, Set<Long>> orgAndCostCenter : acctOrgCostCentersMap.entrySet()) {
            Long accountOrg = orgAndCostCenter.getKey();
            this.getCompletionContext().getCollectReport().setReProCostCenters(orgMethodCostCenters.get(String.valueOf(accountOrg).concat(CostObjectEnum.BIZTYPE_RO.getValue())));
            this.getCompletionContext().getCollectReport().setFpCostCenters(orgMethodCostCenters.get(String.valueOf(accountOrg).concat(CostObjectEnum.BIZTYPE_SO.getValue())));
            this.getCompletionContext().getCollectReport().setPzCostCenters(orgMethodCostCenters.get(String.valueOf(accountOrg).concat(CostObjectEnum.BIZTYPE_PZ.getValue())));
            this.getCompletionContext().getCollectReport().setFlCostCenters(orgMethodCostCenters.get(String.valueOf(accountOrg).concat(CostObjectEnum.BIZTYPE_FL.getValue())));
            this.getCompletionContext().getCollectReport().setCuCostCenters(orgMethodCostCenters.get(String.valueOf(accountOrg).concat(CostObjectEnum.BIZTYPE_CU.getValue())));
        }
    }

    /**
     * @Description 补齐已经生成但未变更的目标单信息
     */
    private void setIdEntryIdCompleteMap(CompletionContext context, DataSet existsBillDs, Map<String, String> fieldMappingMap) {
        // Fills only an empty map; orgToCollect clears it at the start of each config, so this
        // loads existing bills once per config. Existing bill ids are grouped together with the
        // context's bill numbers and the mapped target field names.
        if (context.getIdEntryIdCompleteMap().isEmpty()) {
            List<Long> sourceBillIds = new ArrayList<>();
            for (Row row : existsBillDs) {
                sourceBillIds.add(row.getLong("id"));
            }
            Map<String, DynamicObject> existsEntryIdCompleteMap = groupEntryIdCompleteMap(sourceBillIds, context.getExistBillNos(), fieldMappingMap.keySet());
            if (!CadEmptyUtils.isEmpty(existsEntryIdCompleteMap)) {
                context.getIdEntryIdCompleteMap().putAll(existsEntryIdCompleteMap);
            }
        }
    }

    /**
     * Turns configContext keys of the form "type@id" into a map of type to a set of ids. For
     * example, keys "A@100" and "A@200" give A → {100, 200}. Keys without "@" are skipped, and the
     * part after "@" must parse as a long.
     */
    private Map<String, Set<Long>> getCostCentersourceTypeDataMap(CollConifgContext configContext) {
        //构造成本中心资源类型与资源数据的关系集合
        Map<String, Set<Long>> costCentersourceTypeDataMap = new HashMap<>(16);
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

    /**
     * Derives the source entry key from the field mapping values, each a comma-separated list of
     * source fields. A field with a dot contributes its prefix, and the last such field seen wins;
     * for example, "entryentity.qty,billno" gives "entryentity.id". With no dotted field, or an
     * empty mapping, the key is "id", so matching happens at header level.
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
     * 方案有改变，全量重算
     */
    private boolean checkConfigChanged(DynamicObject config, String entityId) {
        // A missing target entity counts as changed, which forces full processing.
        if (kd.bos.util.StringUtils.isEmpty(entityId)) {
            return true;
        }
        //上次修改时间
        Date modifyTime = config.getDate("modifytime");
        String appNum = config.getString("appnum");
        QFilter orgQf = new QFilter("org", "=", this.getCompletionContext().getCompletionArgs().getAcctOrgId());
        QFilter colObjQf = new QFilter("colobj", "=", "mat");
        QFilter appNumQf = new QFilter("appnum", "=", appNum);
        // Takes only the newest material collection report (colobj "mat") for this accounting org
        // and the config's app.
        DynamicObjectCollection collectReports = QueryServiceHelper.query("cad_colreport", "coldate", new QFilter[]{orgQf, colObjQf, appNumQf}, "coldate desc", 1);
        if (!CadEmptyUtils.isEmpty(collectReports)) {
            // The config counts as changed when that report's coldate is not after the config's
            // modifytime. For example, a report at 10:00 with modifytime 10:05 gives true, so the
            // config is fully reprocessed. No report at all also counts as changed.
            return collectReports.get(0).getDate("coldate").compareTo(modifyTime) <= 0;
        }
        return true;
    }

    /**
     * Returns a new list on each call: four actions for sca, six for aca (adding the PZ and FL
     * imports), and none for any other app number.
     */
    private List<ICompletionAction> initializeActions(String appNum) {
        List<ICompletionAction> actionList = new ArrayList<>();

        switch (appNum) {
            case "sca":
                actionList.add(new CompletionImportDataConfigAction());
                actionList.add(new CompletionImportDataForFPConfigAction());
                actionList.add(new CompletionImportDataForCUConfigAction());
                // 保存
                actionList.add(new CompletionSaveAction());
                break;
            case "aca":
                actionList.add(new CompletionImportDataConfigAction());
                actionList.add(new CompletionImportDataForFPConfigAction());
                actionList.add(new AcaCompletionImportDataForPZConfigAction());
                actionList.add(new AcaCompletionImportDataForFLConfigAction());
                actionList.add(new CompletionImportDataForCUConfigAction());
                // 保存
                actionList.add(new CompletionSaveAction());
                break;
            default:
                break;
        }

        return actionList;
    }

    /**
     * step:会计主体 成本中心 共享参数
     */
    private CollConifgContext getConfigParam(CompletionContext context, List<Long> orgCostCenterIds) {
        // Builds the shared param: app number and calc org from the args, no cost account,
        // manufacturing orgs (an empty array when there are none), this org's cost centres, and
        // the completion bill as the target. Cost centre source data is then loaded within the
        // import scope dates from the system parameters.
        CompletionArgs collectionArgs = context.getCompletionArgs();
        CollConifgContext configContext = new CollConifgContext();
        CollConifgParam param = new CollConifgParam();
        param.setAppnum(collectionArgs.getAppNum());
        param.setCalOrgId(collectionArgs.getAcctOrgId());
        param.setCostAccountId(null);
        Long[] manuOrgIds = new Long[0];
        if (!CadEmptyUtils.isEmpty(collectionArgs.getManuOrgs())) {
            manuOrgIds = collectionArgs.getManuOrgs().toArray(new Long[0]);
        }
        param.setManuOrgIds(manuOrgIds);
        param.setCostCenterIds(orgCostCenterIds.toArray(new Long[0]));
        param.setTargetEntity("cad_factnedoutputbill");
        configContext.setParam(param);
        List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(context.getCompletionArgs().getAcctOrgId(), context.getCompletionArgs().getAppNum());
        Map<String, List<DynamicObject>> costCenterSourceDataMap = new CostCenterRelationService().getCostCenterSourceDataMap(param.getCostCenterIds(), importScopeDate);
        configContext.setCostCenterSourceDataMap(costCenterSourceDataMap);
        return configContext;
    }

    /**
     * step:目标单范围设置
     */
    private Map<String, List<Long>> getBillRangeMap(Long accountOrg, List<Long> costCenters, String targetEntity, String appNum, CollectReport collectReport) {
        // Maps each target entity to the system parameter holding its bill range and reads it
        // through getInnerSys. The "norange" key means no restriction and is used for planned
        // output outside aca and for unknown targets. This file calls the method only with
        // cad_factnedoutputbill, so the billrange parameter is read.
        Map<String, List<Long>> billRangeMap = new HashMap<>(16);
        // An empty target gives an empty map, which orgToCollect would treat as a range with every
        // source bill outside it.
        if (CadEmptyUtils.isEmpty(targetEntity)) {
            return billRangeMap;
        }
        switch (targetEntity) {
            //计划产量归集
            case "cad_plannedoutputbill":
                if ("aca".equals(appNum)) {
                    billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "plancollectrange", appNum, collectReport);
                } else {
                    billRangeMap.put("norange", new ArrayList<>());
                }
                break;
            //完工产量归集
            case "cad_factnedoutputbill":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "billrange", appNum, collectReport);
                break;
            //领用单归集
            case "sca_matusecollect":
            case "aca_matusecollect":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "matcollectrange", appNum, collectReport);
                break;
            //资源使用明细单归集
            case "sca_resourceuse":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "resourcerange", appNum, collectReport);
                break;
            default:
                billRangeMap.put("norange", new ArrayList<>());
                break;
        }
        return billRangeMap;
    }

    /**
     * step:获取有效归集配置方案
     */
    public List<DynamicObject> getValidCollConfigList(CompletionContext context, String targetEntity, Set<Long> collconfigIds) {
        // Derives calc-method types from the rule keys split on "@": the middle part of three-part
        // keys and the third part of four-part keys, with other keys ignored. For example, "a@b@c"
        // contributes b. Calc dimension ids come from each rule's costcalcdimension, and both sets
        // go to getCollConfigs together with the org and 0L.
        List<DynamicObject> values = new ArrayList<>(context.getRulesMap().values());
        Set<String> calMethodTypes = new HashSet<>(10);
        for (Map.Entry<String, DynamicObject> ruleMap : context.getRulesMap().entrySet()) {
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
        return ImportServiceHelper.getCollConfigs(context.getCompletionArgs().getAcctOrgId(),
                0L, calMethodTypes, calcDimensionIds, targetEntity, context.getCompletionArgs().getAppNum(), collconfigIds);
    }

    /**
     * Deletes completion bills produced by history configs, using the first config's source bill
     * and rule mapping together with the seeded config id set. The lookup uses the args' cost
     * centres rather than the per-org list.
     */
    private void delHistoryCollConfigData(DynamicObject config, CompletionArgs collectionArgs, Set<Long> allCollconfigIds, Map<Long, Map<String, String>> collConfigRuleMappingMap) {
        if (config == null) {
            return;
        }
        String sourceBillEntity = config.getString("sourcebill.id");
        List<Long> existsIds = getExistsCompletBillIds(collectionArgs.getAcctOrgId(), collectionArgs.getCostCenterIds(), collectionArgs.getManuOrgs(),
                collectionArgs.getMftOrderEntryIds(), collConfigRuleMappingMap.get(config.getLong("id")),
                sourceBillEntity, collectionArgs.getAppNum(), collectionArgs.getCollectParamMap()
                , config.getLong("id"), allCollconfigIds);
        if (existsIds == null || existsIds.isEmpty()) {
            return;
        }
        logger.info("需要删除的历史归集配置方案的单据数量：{}", existsIds.size());
        // Grouped with null bill numbers and null field names, because only the bill ids matter
        // for deletion.
        Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsIds, null, null);
        this.getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("历史归集配置方案是否有需要删除的单据？", "CompeletionTransferAction_5", "macc-cad-mservice")));
        int delNum = deleteFactnedBillForNoSrource(idEntryIdCompleteMap);
        this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据%s条。", "CompeletionTransferAction_6", "macc-cad-mservice"), delNum));
    }
}

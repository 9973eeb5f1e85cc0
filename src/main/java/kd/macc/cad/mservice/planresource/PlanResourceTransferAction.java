/*
 * Collects plan resource data for a plan scheme. It loads the collection configs valid for the run
 * and deletes existing cad_planresource bills whose config id is outside the tracked id set. For
 * each config it then queries source bills within the scheme's import date range and converts them
 * to target bills batch by batch. Each batch goes to the app's save actions inside its own new
 * transaction. When the collection report is enabled and the config is unchanged since the latest
 * collection, converted pairs matching an existing bill on seven fields are dropped and those
 * bills kept; existing bills left unmatched are deleted after the config's batches. Shared lists
 * and maps on the plan resource context carry state between this class and the save actions, so
 * they are cleared per config, per batch and at the end.
 */
package kd.macc.cad.mservice.planresource;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.business.config.costcenter.CostCenterRelationService;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.engine.CollConifgContext;
import kd.macc.cad.business.config.engine.CollConifgParam;
import kd.macc.cad.business.config.engine.IBillTransfer;
import kd.macc.cad.business.config.engine.filter.CollConfigFilterService;
import kd.macc.cad.business.config.engine.helper.CollectEngineHelper;
import kd.macc.cad.business.config.engine.mapping.CollConfigMappingService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.utils.BatchUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 计划资源归集，转换
 *
 */
public class PlanResourceTransferAction extends AbstractPlanResourceAction {
    private static final Log logger = LogFactory.getLog(PlanResourceTransferAction.class);
    /**
     * Holds the param built in doExecute and the cost center source data map; it is passed to
     * every doTransfer call and replaced at the start of each run.
     */
    private CollConifgContext configContext = new CollConifgContext();
    /**
     * Cache of the loaded configs: getValidCollConfigList returns it as is when non-empty, so a
     * reused instance skips reloading and leaves the id set it is given untouched.
     */
    private List<DynamicObject> collConfigList = new ArrayList<>();
    /**
     * These three services are created in doExecute only after configs are found, so they stay
     * null until then.
     */
    private CollConfigFilterService filterService;
    private CollConfigMappingService mappingService;
    private CostCenterRelationService costCenterRelationService;

    @Override
    protected void doExecute() {
        PlanResourceContext context = getPlanResourceContext();
        PlanResourceArgs collectionArgs = context.getPlanResourceArgs();
        List<Long> manuOrgs = collectionArgs.getManuOrgs();
        CollectReport collectReport = context.getCollectReport();
        // Falls back to an empty array when no manufacturing orgs are given, so the param never
        // receives null.
        Long[] manuOrgIds=new Long[0];
        if (CadEmptyUtils.isEmpty(manuOrgs)==false){
            manuOrgIds=manuOrgs.toArray(new Long[0]);
        }
        refreshProgress(ResManager.loadKDString("源单转换为目标单。", "PlanResourceTransferAction_0", "macc-cad-mservice", new Object[0]),2,7,false);

        // Only "sca" yields save actions; for other apps batches are converted but no action runs
        // on them.
        List<IPlanResourceAction> resourceUseActions = initializeActions(collectionArgs.getAppNum());
        configContext=new CollConifgContext();
        CollConifgParam param = new CollConifgParam();
        param.setAppnum(collectionArgs.getAppNum());
        param.setCalOrgId(collectionArgs.getAcctOrgId());
        param.setCostAccountId(collectionArgs.getCostAccountId());
        param.setPlanSchemeId(collectionArgs.getPlanSchemeId());
        param.setPlanSchemeNumber(collectionArgs.getPlanSchemeNumber());
        param.setManuOrgIds(manuOrgIds);
        param.setCostCenterIds(collectionArgs.getCostCenterIds().toArray(new Long[0]));
        param.setTargetEntity("cad_planresource");
        configContext.setParam(param);
        // Seeded with 0L so it is never empty; it goes to config loading and then to
        // delHistoryCollConfigData, where existing bills whose collconfig is not in it are
        // removed.
        Set<Long> allCollconfigIds = new HashSet<>(10);
        allCollconfigIds.add(0L);
        collConfigList = getValidCollConfigList(context, "cad_planresource",allCollconfigIds);
        // With no configs the run reports completion and stops before any history deletion.
        if (CadEmptyUtils.isEmpty(collConfigList)) {
            refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "PlanResourceTransferAction_3", "macc-cad-mservice", new Object[0]), -1, 0, false);
            return;
        }
        this.mappingService = new CollConfigMappingService();
        this.filterService = new CollConfigFilterService();
        this.costCenterRelationService = new CostCenterRelationService();
        Map<Long, Map<String, String>> collConfigMappingMap = this.mappingService.getCollConfigMappingMap(this.collConfigList);
        // 取直接的下拉映射
        Map<Long, Map<String, String>> collSelectValueMappingMap = mappingService.getCollSelectValueMappingMap(this.collConfigList);
        Map<Long, List<QFilter>> collConfigFilterMap = this.filterService.getCollConfigFilterMap(this.collConfigList);
        // Only the first entry of these date ranges bounds the source query further down.
        List<Map<String, Date>> importScopeDate = PlanFeeAllocHelper.getImportScopeDate(collectionArgs.getPlanSchemeId());
        collectReport.setDateRange(PlanFeeAllocHelper.getPeriodDateRange(collectionArgs.getPlanSchemeId()));
        Map<String, List<DynamicObject>> costCenterSourceDataMap = costCenterRelationService
                .getCostCenterSourceDataMap(context.getPlanResourceArgs().getCostCenterIds().toArray(new Long[0]), importScopeDate);
        configContext.setCostCenterSourceDataMap(costCenterSourceDataMap);
        Map<String ,Set<Long>> costCentersourceTypeDataMap= new HashMap<>(16);
        // Keys have the form "sourceType@id", so "A@1001" adds 1001 under "A"; keys with fewer
        // than two parts are skipped, and a non-numeric second part makes parseLong throw.
        costCenterSourceDataMap.forEach((ccs,obj)->{
            String[] srcDataStr = ccs.split("@");
            if(srcDataStr.length<2){
                return;
            }
            String sourceType = srcDataStr[0];
            Long sourceData = Long.parseLong(srcDataStr[1]);
            costCentersourceTypeDataMap.computeIfAbsent(sourceType,p-> new HashSet<>(10)).add(sourceData);
        });
        context.getCollConfigMappingMap().putAll(collConfigMappingMap);
        boolean disableCollectReport = CollectReportHelper.disableCollectReport();
        // Runs before the config loop, using the shared delete map that each config clears at its
        // start.
        delHistoryCollConfigData(this.collConfigList, collectionArgs,allCollconfigIds);
        // Existing bills are matched only within the scheme's enabled, unclosed periods.
        List<Long> periodIds= PlanFeeAllocHelper.getPlanSchemeEnableUnclosePeriods(collectionArgs.getPlanSchemeId());
        int allConfigDelNum = 0;
        for (DynamicObject config : collConfigList) {
            // 清空缓存数据
            getPlanResourceContext().getNeedDelIdSet().clear();
            getPlanResourceContext().getSrcBillIdIdMap().clear();
            getPlanResourceContext().getImportBillList().clear();
            long configId = config.getLong("id");
            String targetBillEntity = config.getString("costbill.id");
            String sourceBillEntity = config.getString("sourcebill.id");
            // Passing null for the id set selects the per-config mode: bills with this source bill
            // type and this config id.
            DataSet existsResourceUseBill = getExistsPlanResourceBill(collectionArgs.getAcctOrgId(),
                    collectionArgs.getCostAccountId(), periodIds,
                    collectionArgs.getCostCenterIds(), collectionArgs.getManuOrgs(),
                    collectionArgs.getPlanSchemeId(), sourceBillEntity, targetBillEntity,
                    collectionArgs.getAppNum(), configId,null);
            String subEntityName = "";
            String entityName = "";
            Map<String, String> fieldMappingMap = collConfigMappingMap.get(configId);
            // Derives the path for entry ids: entityName is the first segment of the first mapped
            // value containing a dot, and subEntityName is the first path with more than two
            // segments whose second contains "entry", e.g. "billentry.subentry.qty" gives
            // "billentry.subentry".
            if(!CadEmptyUtils.isEmpty(fieldMappingMap)){
                // 循环获取非表头的字段
                for (String value : fieldMappingMap.values()) {
                    String[] split = StringUtils.split(value, ",");
                    if(CadEmptyUtils.isEmpty(entityName) && value.contains(".")){
                        entityName = value.split("\\.")[0];
                    }
                    for (String fieldName : split) {
                        String[] fieldNames = StringUtils.split(fieldName, ".");
                        // Once a path is found, the inner loop stops for every later value; the
                        // outer loop keeps running but changes nothing.
                        if(!CadEmptyUtils.isEmpty(subEntityName)){
                            break;
                        }
                        if(fieldNames.length > 2 && fieldNames[1].contains("entry")){
                            subEntityName = fieldNames[0].concat(".").concat(fieldNames[1]);
                            break;
                        }
                    }
                }
            }
            Map<String, String> selectValueMappingMap = collSelectValueMappingMap.get(configId);
            List<QFilter> collConfigFilter = ImportServiceHelper.getSrcQFilters(configContext.getParam().getCalOrgId(),
                    Arrays.asList(configContext.getParam().getCostCenterIds()), Arrays.asList(configContext.getParam().getManuOrgIds()),
                    config, collConfigFilterMap, fieldMappingMap, selectValueMappingMap,
                    costCentersourceTypeDataMap, null,null,
                    configContext.getParam().getCostAccountId(), configContext.getParam().getCurPeriodId(),
                    configContext.getParam().getAppnum(), configContext.getConfigProEntryIdWorkCenterMap(),
                    collectReport);
            // Only the first import scope range is applied, on the source field mapped to
            // "bizdate".
            Map<String, Date> dateMap = importScopeDate.get(0);
            collConfigFilter.add(new QFilter(fieldMappingMap.get("bizdate"), ">=", dateMap.get("start")));
            collConfigFilter.add(new QFilter(fieldMappingMap.get("bizdate"), "<=", dateMap.get("end")));
            String selectFields = CollectEngineHelper.getSrcSelectFields(config, fieldMappingMap, null);
            // Skipping here leaves this config's existing bills undeleted, since they enter the
            // delete map only further down.
            if(CadEmptyUtils.isEmpty(selectFields)){
                continue;
            }
            logger.info("查询源单过滤条件：{}",collConfigFilter);
            // Builds the id path for batch filtering: "billentry.subentry" becomes
            // "billentry.subentry.id", a header-level entity "billentry" becomes "billentry.id",
            // and with neither the header "id" is used.
            if(!CadEmptyUtils.isEmpty(subEntityName)){
                subEntityName = subEntityName.concat(".id");
            }else if(!CadEmptyUtils.isEmpty(entityName)){
                subEntityName = entityName.concat(".id");
            }else{
                subEntityName = "id";
            }
            DataSet sourceBills = QueryServiceHelper.queryDataSet(
                    "PlanResourceTransferAction_doExecute",sourceBillEntity, selectFields,
                    collConfigFilter.toArray(new QFilter[0]), "id desc");
            // Maps an existing bill's key
            // srcentryid@manuorg@costcenter@resource@resourceunit@qty@bizdate to its id;
            // remainChangedResult builds the same key from converted bills.
            Map<String, Long> existBillDimensionMap =new HashMap<>(16);
            HashSet<Long> existBillEntryIdSet =new HashSet<>(10);
            if (existsResourceUseBill != null) {
                // Iterating a copy leaves existsResourceUseBill itself available for
                // entryIdResourceMap below.
                existsResourceUseBill.copy().forEach(s -> {
                    String dimensionBillKey = String.format("%s@%s@%s@%s@%s@%s@%s"
                            , s.getLong("srcentryid")
                            , s.getLong("manuorg")
                            , s.getLong("costcenter")
                            , s.getLong("resource")
                            , s.getLong("resourceunit")
                            , s.getBigDecimal("qty")
                            , s.getDate("bizdate"));
                    existBillDimensionMap.put(dimensionBillKey, s.getLong("id"));
                    existBillEntryIdSet.add(s.getLong("srcentryid"));
                });
            }
            // Always empty here, since it was cleared at the loop start; it receives this config's
            // existing bills, whose values are the bill ids deleted after the batches unless a
            // batch removes their entry.
            if (getPlanResourceContext().getSrcBillIdIdMap().isEmpty()) {
                Map<Long, Long> existsEntryIdResourceMap = entryIdResourceMap(existsResourceUseBill);
                if (!CadEmptyUtils.isEmpty(existsEntryIdResourceMap)) {
                    getPlanResourceContext().getSrcBillIdIdMap().putAll(existsEntryIdResourceMap);
                }
            }
            // 先查询出全部的entryid，再做批处理
            Integer batchSize = CadBgParamUtils.getCadParamForInt(BgParamEnum.RESOURCE_BATCH_SIZE.getKey(),2000);
            // Batch size comes from a background parameter with 2000 as the default passed; the
            // entry ids of all matching source rows are grouped by it.
            List<List<Long>> partitionIds = BatchUtils.batchDataByEntryId(sourceBills,batchSize,"entryId");
            int delNumTotal = 0;
            logger.info("计划资源归集分批：方案编号：{}，分批id结束，共:{}批",config.getString("number"),partitionIds.size());
            for(int i=0; i<partitionIds.size(); i++){
                // Cleared per batch so the save actions see only this batch's imports, delete ids
                // and converted pairs.
                getPlanResourceContext().getImportBillList().clear();
                getPlanResourceContext().getNeedDelIdSet().clear();
                getPlanResourceContext().getConfigSrcAndTargetBillsMap().clear();
                long start = TimeServiceHelper.now().getTime();
                List<Long> entryIdList = partitionIds.get(i);
                logger.info("计划资源归集分批：开始分批作业:第{}批，单据数量{}",i,entryIdList.size());
                if(!CadEmptyUtils.isEmpty(entryIdList)){
                    QFilter entryIdQf = new QFilter(subEntityName,"in",entryIdList);
                    // Re-reads only this batch's source rows with the same select fields; the
                    // config filters already shaped the id list.
                    DynamicObjectCollection resResults = QueryServiceHelper.query(sourceBillEntity, selectFields, new QFilter[]{entryIdQf});
                    //目标单转换，写入差量归集结果
                    IBillTransfer billTransfer = IBillTransfer.getTransferInstance("cad_planresource",getPlanResourceContext().getPlanResourceArgs().getAppNum());

                    BillTransferResult result = billTransfer.doTransfer(resResults.toArray(new DynamicObject[0]), config, configContext);
                    // Entry id and sequence pairs accumulate across batches and configs, as this
                    // map is not cleared in this method.
                    getPlanResourceContext().getEntryIdAndSeqMap().putAll(result.getEntryIdAndSeqMap());

                    logger.info("计划资源归集分批：转换结果：{},耗时:{}",context.getConfigSrcAndTargetBillsMap().size(),TimeServiceHelper.now().getTime() - start);
                    logger.info("资源差量归集判断:归集报告开启状态{}",disableCollectReport);
                    long diffTime = System.currentTimeMillis();
                    // Pruning happens only when the report is enabled and the config is unchanged;
                    // otherwise every pair is passed on and every existing bill of the config
                    // stays in the delete map.
                    if (!disableCollectReport) {
                        boolean isChanged = checkConfigChanged(config, targetBillEntity);
                        logger.info("资源差量归集判断:成本归集配置方案:{},改变状态:{}",config.getString("number"),isChanged);
                        if(!isChanged){
                            remainChangedResult(existBillEntryIdSet, existBillDimensionMap, result.getSrcAndTargetBillsMap());
                        }
                    }
                    logger.info("资源差量归集判断：差量处理,耗时：{}ms",System.currentTimeMillis() - diffTime);
                    // The context holds only this batch's pairs under the config, as the map was
                    // cleared at the batch start.
                    context.getConfigSrcAndTargetBillsMap().put(config, result.getSrcAndTargetBillsMap());
                    // Each batch saves in its own new transaction, so a failure rolls back only
                    // that batch; earlier batches stay committed.
                    try (TXHandle txHandle = TX.requiresNew()) {
                        try {
                            // 保存数据
                            for (IPlanResourceAction resourceUseAction : resourceUseActions) {
                                long actionTime = System.currentTimeMillis();
                                resourceUseAction.setContext(context);
                                resourceUseAction.execute();
                                logger.info("计划资源归集分批：计划资源归集引入-action：{},耗时：{}ms", resourceUseAction.getClass().getSimpleName(), System.currentTimeMillis() - actionTime);
                            }
                        } catch (Exception e) {
                            // Rethrowing ends the whole run: later batches and configs are not
                            // processed, and this config's leftover bills are not deleted.
                            txHandle.markRollback();
                            logger.error("计划资源归集批次保存失败，回滚。批次:{}", i);
                            throw e;
                        }
                    }
                    long end = TimeServiceHelper.now().getTime();
                    logger.info("计划资源归集分批：第{}批作业结束,耗时：{}", i, end-start);
                }
            }
            // Bills whose source entry no batch matched unchanged are deleted once all batches ran.
            int delNum = deleteResourceBillForNoSource(getPlanResourceContext().getSrcBillIdIdMap(),config.getString("number"));
            delNumTotal += delNum;
            allConfigDelNum +=delNum;
            getPlanResourceContext().getCollectReport().logReportDetail(String.format( ResManager.loadKDString("归集配置方案“%s”，数据处理完成。", "PlanResourceTransferAction_1", "macc-cad-mservice", new Object[0]),config.getString("number")));
        }
        // The total covers per-config deletions only; the history deletion count is reported
        // separately in delHistoryCollConfigData.
        getPlanResourceContext().setDelCount(allConfigDelNum);
        // Clears the shared state so nothing carries into a later use of the context.
        getPlanResourceContext().getImportBillList().clear();
        getPlanResourceContext().getConfigSrcAndTargetBillsMap().clear();
        getPlanResourceContext().getNeedDelIdSet().clear();
        getPlanResourceContext().getSrcBillIdIdMap().clear();

        refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "PlanResourceTransferAction_3", "macc-cad-mservice", new Object[0]), -1, 0, false);
    }

    /**
     * Drops each converted pair whose target matches an existing bill on source entry id and the
     * seven-field key, and takes that entry out of the delete map so the existing bill is kept;
     * unmatched pairs stay for the save actions. The target's cost center is read through
     * "costcenter.id" and the existing one through "costcenter", so both keys hold the id.
     */
    private void remainChangedResult(HashSet<Long> existBillEntryIdSet, Map<String, Long> existBillDimensionMap, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap) {
        // Removing through the iterator lets entries be dropped while the map is walked.
        Iterator<Map.Entry<DynamicObject, DynamicObject>> iterator = srcAndTargetBillsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill = iterator.next();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            String mergeKey = String.format("%s@%s@%s@%s@%s@%s@%s",
                    targetBill.getLong("srcentryid"),
                    targetBill.getLong("manuorg"),
                    targetBill.getLong("costcenter.id"),
                    targetBill.getLong("resource"),
                    targetBill.getLong("resourceunit"),
                    targetBill.getBigDecimal("qty"),
                    targetBill.getDate("bizdate"));
            if (existBillEntryIdSet.contains(targetBill.getLong("srcentryid")) && existBillDimensionMap.containsKey(mergeKey)) {
                // 如果源单据分录id、制造中心、成本中心、物料、单位、数量、业务日期相同，不用删除和新增
                iterator.remove();
                getPlanResourceContext().getSrcBillIdIdMap().remove(targetBill.getLong("srcentryid"));
            }
        }
    }

    /**
     * 删除多余数据
     * @param collConfigList
     * @param collectionArgs
     * @param allCollconfigIds
     */
    private void delHistoryCollConfigData(List<DynamicObject> collConfigList,
                                          PlanResourceArgs collectionArgs,Set<Long> allCollconfigIds) {
        if (collConfigList.isEmpty()) {
            return;
        }
        // 删除归集配置方案不在指定范围内的历史数据
        DynamicObject config = collConfigList.get(0);
        String targetBillEntity = config.getString("costbill.id");
        String sourceBillEntity = config.getString("sourcebill.id");
        List<Long> periodIds= PlanFeeAllocHelper.getPlanSchemeEnableUnclosePeriods(collectionArgs.getPlanSchemeId());
        // The id set selects bills whose collconfig is not in it; the -1L config id is ignored in
        // this mode.
        DataSet existsPlanResourceBill = getExistsPlanResourceBill(collectionArgs.getAcctOrgId(),
                collectionArgs.getCostAccountId(), periodIds, collectionArgs.getCostCenterIds(),
                collectionArgs.getManuOrgs(), collectionArgs.getPlanSchemeId(), sourceBillEntity,
                targetBillEntity, collectionArgs.getAppNum(),-1L,allCollconfigIds);
        if (existsPlanResourceBill == null || existsPlanResourceBill.isEmpty()) {
            return;
        }
        Map<Long, Long> existsIdMap = entryIdResourceMap(existsPlanResourceBill);
        logger.info("需要删除的历史归集配置方案的单据数量：{}",existsIdMap.size());
        if (!CadEmptyUtils.isEmpty(existsIdMap)) {
            // Entries already in the shared map are deleted together with these.
            getPlanResourceContext().getSrcBillIdIdMap().putAll(existsIdMap);
        }
        // The label appears in the collection report in place of a config number.
        int delNum = deleteResourceBillForNoSource(getPlanResourceContext().getSrcBillIdIdMap(),
                ResManager.loadKDString("历史方案", "PlanResourceTransferAction_4", "macc-cad-mservice", new Object[0]));
        getPlanResourceContext().getCollectReport().logCheckDesc(String.format(
                ResManager.loadKDString("历史方案删除单据%s条。", "PlanResourceTransferAction_5", "macc-cad-mservice", new Object[0]), delNum));

    }

    /**
     * appCode must not be null, as a switch on a null String throws NullPointerException; for
     * "sca" the three actions run in this order on every batch.
     */
    private List<IPlanResourceAction> initializeActions(String appCode) {
        List<IPlanResourceAction> resourceUseActions = new ArrayList<>(8);

        switch (appCode) {
            case "sca":

                resourceUseActions.add(new PlanResourceImportDataConfigAction());
                resourceUseActions.add(new PlanResourceImportDataForCUConfigAction());
                resourceUseActions.add(new CompletionSaveAction());
                break;
            default:
                break;
        }

        return resourceUseActions;
    }

    /**
     * 获取符合成本归集方案类型 & 计算口径的成本归集方案单据
     */
    public List<DynamicObject> getValidCollConfigList(PlanResourceContext context,String targetEntity,Set<Long> collconfigIds) {
        // Returns the cached list when filled, so collconfigIds is passed on only on the first
        // load.
        if (collConfigList != null && collConfigList.size() > 0) {
            return collConfigList;
        }
        List<DynamicObject> values = new ArrayList<>(context.getRulesMap().values());
        Set<String> calMethodTypes = new HashSet<>(10);
        // Collects calc method types from rule keys: three parts take the middle one, four parts
        // take the third, e.g. "a@b@c" gives "b" and "a@b@c@d" gives "c"; other lengths add
        // nothing.
        for (Map.Entry<String, DynamicObject> ruleMap : context.getRulesMap().entrySet()) {
            String key = ruleMap.getKey();
            String[] split = key.split("@");
            if (split.length == 3) {
                calMethodTypes.add(split[1]);
                continue;
            }

            if (split.length == 4) {
                calMethodTypes.add(split[2]);
            }
        }
        Set<Long> calcDimensionIds = new HashSet<>(10);
        // Each rule contributes its cost calc dimension id; duplicates collapse in the set.
        values.forEach(p->calcDimensionIds.add(p.getLong("costcalcdimension")));
        return ImportServiceHelper.getCollConfigs(context.getPlanResourceArgs().getAcctOrgId(),
                context.getPlanResourceArgs().getCostAccountId(),
                calMethodTypes,
                calcDimensionIds,
                targetEntity,
                context.getPlanResourceArgs().getAppNum(),
                collconfigIds);
    }

    /**
     * 删除目标单中的多余数据
     *
     * @param idSrcIdIdCompleteMap
     */
    protected int deleteResourceBillForNoSource(Map<Long, Long> idSrcIdIdCompleteMap,String configNumber) {

        // A null or empty map deletes nothing and writes no report lines.
        if (CadEmptyUtils.isEmpty(idSrcIdIdCompleteMap)) {
            return 0;
        }
        Set<Long> deleteData = new HashSet<>(10);

        // Only the values, the plan resource bill ids, are used; the set makes two entries
        // pointing to one bill count once.
        for (Map.Entry<Long, Long> idSrcIdEntry : idSrcIdIdCompleteMap.entrySet()) {
            Long planResourceId = idSrcIdEntry.getValue();
            deleteData.add(planResourceId);
        }
        getPlanResourceContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”中，是否有需要删除的单据？", "PlanResourceTransferAction_6", "macc-cad-mservice", new Object[0]),configNumber));
        // 删除多余单据
        delEntity(deleteData, "cad_planresource");
        // Overwrites the context delete count on each call rather than adding to it.
        getPlanResourceContext().setDelCount(deleteData.size());
        getPlanResourceContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据%s条。", "PlanResourceTransferAction_2", "macc-cad-mservice", new Object[0]),deleteData.size()));
        return deleteData.size();
    }

    private static void delEntity(Collection<Long> ids, String entity) {
        // Deletes in chunks of 20000 ids, e.g. 45000 ids run three deletes of 20000, 20000 and
        // 5000.
        List<List<Long>> partitions = Lists.partition(new ArrayList<>(ids), 20000);
        for (List<Long> idsPart : partitions) {
            QFilter filter = new QFilter("id", "in", idsPart);
            DeleteServiceHelper.delete(entity, new QFilter[]{filter});
        }
    }

    /**
     * 检查方案是否有改变 有修改按原始逻辑进行补充筛选
     * @param config
     * @param entityId
     * @return
     */
    private boolean checkConfigChanged(DynamicObject config, String entityId) {
        // An empty target entity counts as changed, so no pruning happens.
        if (CadEmptyUtils.isEmpty(entityId)) {
            return true;
        }
        Date modifyTime = config.getDate("modifytime");
        String appNum = config.getString("appnum");
        QFilter orgQf = new QFilter("org", "=", getPlanResourceContext().getPlanResourceArgs().getAcctOrgId());
        QFilter colObjQf = new QFilter("colobj", "=", "planresource");
        QFilter appNumQf = new QFilter("appnum", "=", appNum);

        // Fetches only the latest report by coldate for the accounting org, colobj "planresource"
        // and the config's appnum.
        DynamicObjectCollection collectReports = QueryServiceHelper.query(
                "cad_colreport",
                "coldate",
                new QFilter[]{orgQf, colObjQf,appNumQf},
                "coldate desc",1
        );
        if (collectReports != null && collectReports.size() > 0) {
            // True when the latest collection is at or before the config's modify time, so a
            // config edited after it counts as changed; with no report at all it also counts as
            // changed.
            return collectReports.get(0).getDate("coldate").compareTo(modifyTime) <= 0;
        }
        return true;
    }

    /** 获取目标数据
     * @param org
     * @param costAccountId
     * @param periodIds
     * @param methodCostCenters
     * @param srcBillType
     * @param entityId
     * @return
     */
    protected DataSet getExistsPlanResourceBill(Long org, Long costAccountId, List<Long> periodIds,
                                                List<Long> methodCostCenters, List<Long> manuOrgs, Long planSchemeId,
                                                String srcBillType, String entityId, String appNum, long configId, Set<Long> allCollconfigIds) {
        // Org and cost account always apply; the extra conditions depend on the mode chosen below.
        QFilter orgQf = new QFilter("org", "=", org);
        orgQf.and(new QFilter("costaccount", "=", costAccountId));
        // A non-null id set selects history mode, ignoring configId and srcBillType; null selects
        // the per-config mode.
        if (allCollconfigIds!=null) {
            orgQf.and("collconfig", "not in", allCollconfigIds);
        }else{
            orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
            orgQf.and(new QFilter("collconfig", "=", configId));
        }
        QFilter costObjectQf = new QFilter("costcenter", "in", methodCostCenters);
        QFilter appnumQf = new QFilter("appnum", "=", appNum);
        // The manuorg filter applies only when orgs are given; otherwise bills of every
        // manufacturing org match.
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            orgQf.and(new QFilter("manuorg", "in", manuOrgs));
        }
        QFilter periodFilter = new QFilter("period", "in", periodIds);
        QFilter planSchemeFilter = new QFilter("planscheme", "=", planSchemeId);
        // The selected fields are those that the seven-field dimension key in doExecute reads,
        // plus id and srcbillid.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "PlanResourceTransferAction_getExistsPlanResourceBill",
                entityId,
                "id,srcbillid,srcentryid,manuorg,costcenter,resource,resourceunit,qty,bizdate",
                new QFilter[]{orgQf, costObjectQf, periodFilter,appnumQf,planSchemeFilter},
                "id desc"
        );
        return dataSet;
    }
}

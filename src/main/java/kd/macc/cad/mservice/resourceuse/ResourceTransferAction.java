/*
 * Collects resource-use bills by turning source bills into target bills for each valid collection
 * config aimed at "sca_resourceuse". doExecute builds a config context, then calls
 * delHistoryCollConfigData to remove target bills tied to configs outside the current set. For
 * each config it queries source entries and, when the config is unchanged, drops entries whose
 * audit date matches an existing bill. It splits the remaining entry ids into batches, converts
 * each batch through IBillTransfer, and runs the app-specific follow-up actions in a new
 * transaction. The lists and maps on the shared ResourceUseContext carry data between these steps
 * and are cleared before each config and each batch; the bills left in the entry-id map at the end
 * of a config are deleted.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Sets;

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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.BatchUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MaterialPropHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 资源耗用归集动作-源单转换为目标单动作
 */
public class ResourceTransferAction extends AbstractResourceUseAction {

    private static final Log logger = LogFactory.getLog(ResourceTransferAction.class);
    /**
     * Holds the parameters, cost-center source map and order-to-material map that are handed to
     * every doTransfer call; doExecute replaces it with a fresh instance at the start of each run.
     */
    private CollConifgContext configContext = new CollConifgContext();
    /**
     * Works as a cache: getValidCollConfigList returns this list unchanged when it is non-empty,
     * so a second run on the same instance reuses the first run's configs.
     */
    private List<DynamicObject> collConfigList = new ArrayList<>();
    /**
     * These three services are created only when at least one valid config exists.
     */
    private CollConfigFilterService filterService;
    private CollConfigMappingService mappingService;
    private CostCenterRelationService costCenterRelationService;

    /**
     * Drives the whole collection: it sets up parameters and mappings, deletes history bills, then
     * processes every config in turn. A failing batch rethrows its exception, which stops all
     * remaining batches and configs, while batches that already committed stay saved.
     */
    @Override
    protected void doExecute() {
        ResourceUseContext context = getResourceUseContext();
        ResourceUseArgs collectionArgs = context.getResourceUseArgs();
        List<Long> manuOrgs = collectionArgs.getManuOrgs();
        CollectReport collectReport = context.getCollectReport();
        // 制造业务组织Id
        Long[] manuOrgIds = new Long[0];
        // An empty array instead of null keeps setManuOrgIds and the later Arrays.asList call
        // working when no manufacturing org is given.
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            manuOrgIds = manuOrgs.toArray(new Long[0]);
        }
        //2源单转换为目标单。
        refreshProgress(ResManager.loadKDString("源单转换为目标单。", "ResourceTransferAction_1", "macc-cad-mservice"), 2, 7,false);
        // 初始化动作
        List<IResourceUseAction> resourceUseActions = initializeActions(collectionArgs.getAppNum());
        // A new context per run keeps mappings and cost-center lists from an earlier run out of
        // this one.
        configContext = new CollConifgContext();
        CollConifgParam param = new CollConifgParam();
        param.setAppnum(collectionArgs.getAppNum());
        param.setCalOrgId(collectionArgs.getAcctOrgId());
        // No cost account is passed here; getSrcQFilters receives this null through
        // getCostAccountId.
        param.setCostAccountId(null);
        param.setManuOrgIds(manuOrgIds);
        // getCostCenterIds must not be null here, because it is turned into an array without a
        // check.
        param.setCostCenterIds(collectionArgs.getCostCenterIds().toArray(new Long[0]));
        param.setTargetEntity("sca_resourceuse");
        //将基本参数设置到configContext
        configContext.setParam(param);
        // allCollconfigIds is handed to getCollConfigs and then to delHistoryCollConfigData, whose
        // query excludes every id in the set. Seeding 0L keeps bills with collconfig 0 out of the
        // history delete, and it keeps the not-in list from ever being empty.
        Set<Long> allCollconfigIds = new HashSet<>(10);
        allCollconfigIds.add(0L);
        collConfigList = getValidCollConfigList(context, "sca_resourceuse", allCollconfigIds);
        if (!CadEmptyUtils.isEmpty(collConfigList)) {
            mappingService = new CollConfigMappingService();
            filterService = new CollConfigFilterService();
            costCenterRelationService = new CostCenterRelationService();
            // Each of these maps is keyed by config id and is looked up again inside the loop with
            // configId.
            Map<Long, Map<String, String>> collConfigMappingMap = mappingService.getCollConfigMappingMap(collConfigList);
            Map<Long, Map<String, String>> collSelectValueMappingMap = mappingService.getCollSelectValueMappingMap(collConfigList);
            Map<Long, Map<String, String>> collConfigRuleMappingMap = mappingService.getCollConfigRuleMappingMap(collConfigList);
            Map<Long, List<QFilter>> collConfigFilterMap = filterService.getCollConfigFilterMap(collConfigList);

            // 获取启用的成本中心资源关系，成本中心-单据类型列表 map
            // Get the collect scope date
            List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(context.getResourceUseArgs().getAcctOrgId(), context.getResourceUseArgs().getAppNum());
            // The keys of this map have the form sourceType@sourceDataId; the loop below regroups
            // them by source type.
            Map<String, List<DynamicObject>> costCenterSourceDataMap = costCenterRelationService.getCostCenterSourceDataMap(context.getResourceUseArgs().getCostCenterIds().toArray(new Long[0]), importScopeDate);
            //将成本中心资源关系设置到configContext
            configContext.setCostCenterSourceDataMap(costCenterSourceDataMap);
            Map<String, Set<Long>> costCentersourceTypeDataMap = new HashMap<>(16);
            // Example: key "billA@123" adds 123 to the set under "billA". A key without "@" is
            // skipped, and a second segment that is not a number makes Long.parseLong throw
            // NumberFormatException.
            costCenterSourceDataMap.forEach((ccs, obj) -> {
                String[] srcDataStr = ccs.split("@");
                if (srcDataStr.length < 2) {
                    return;
                }
                String sourceType = srcDataStr[0];
                Long sourceData = Long.parseLong(srcDataStr[1]);
                costCentersourceTypeDataMap.computeIfAbsent(sourceType, p -> new HashSet<>(10)).add(sourceData);
            });


            //获取系统参数的归集范围
            Boolean isOldUserForSysParamBizRange = ImportServiceHelper.isOldUserForSysParamBizRange();
            // The range map is built only for old-style users. Otherwise it stays null, which
            // turns off the range check inside the loop.
            Map<String, List<Long>> billRangeMap = isOldUserForSysParamBizRange ? getBillRangeMap(context.getResourceUseArgs().getAcctOrgId(),context.getResourceUseArgs().getCostCenterIds(),"sca_resourceuse", context.getResourceUseArgs().getAppNum(),context.getCollectReport()) : null;
            // The follow-up actions receive this context, so they read the field and rule mappings
            // from it.
            context.getCollConfigMappingMap().putAll(collConfigMappingMap);
            context.getCollConfigRuleMappingMap().putAll(collConfigRuleMappingMap);

            // 归集报告开启状态
            boolean disableCollectReport = CollectReportHelper.disableCollectReport();
            // 删除历史采集方案的单据
            delHistoryCollConfigData(collConfigList, collectionArgs, collConfigRuleMappingMap, allCollconfigIds);
            for (DynamicObject config : collConfigList) {
                // 清理总体 的待删除单据列表及更新单据列表
                getResourceUseContext().getNeedDelIdSet().clear();
                getResourceUseContext().getEntryIdIdMap().clear();
                getResourceUseContext().getImportBillList().clear();
                getResourceUseContext().getResourceAbsorbList().clear();
                long configId = config.getLong("id");
                String targetBillEntity = config.getString("costbill.id");
                String sourceBillEntity = config.getString("sourcebill.id");
                // 当前组织已存在的源单单据表耗用
                DataSet existsResourceUseBill = getExistsResourceUseBill(collectionArgs.getAcctOrgId(), collectionArgs.getCostCenterIds(),
                        collectionArgs.getManuOrgs(), collectionArgs.getMftOrderEntryIds(), collConfigRuleMappingMap.get(config.getLong("id")), sourceBillEntity,
                        targetBillEntity, collectionArgs.getAppNum(), collectionArgs.getCollectParamMap(), configId, null);
                // The check-absorb action gets a copy, so existsResourceUseBill can still be read
                // later by the join and by entryIdResourceMap.
                if (existsResourceUseBill != null && !existsResourceUseBill.isEmpty()) {
                    ResourceCheckAbsorbAction resourceCheckAbsorbAction = new ResourceCheckAbsorbAction(existsResourceUseBill.copy());
                    resourceCheckAbsorbAction.setContext(context);
                    resourceCheckAbsorbAction.execute();
                }

                // The entity names come from the field mapping. Example: a value
                // "entryentity.subentryentity.qty" gives entityName "entryentity" and
                // subEntityName "entryentity.subentryentity", because the middle segment contains
                // "entry". Only the first match counts; later values cannot overwrite either name
                // once it is set.
                String subEntityName = "";
                String entityName = "";
                // 获取字段映射
                Map<String, String> fieldMappingMap = collConfigMappingMap.get(configId);
                if (!CadEmptyUtils.isEmpty(fieldMappingMap)) {
                    for (String value : fieldMappingMap.values()) {
                        String[] split = StringUtils.split(value, ",");
                        if (CadEmptyUtils.isEmpty(entityName) && value.contains(".")) {
                            entityName = value.split("\\.")[0];
                        }
                        for (String fieldName : split) {
                            String[] fieldNames = StringUtils.split(fieldName, ".");
                            if ((CadEmptyUtils.isEmpty(subEntityName) && fieldNames.length > 2)
                                    && fieldNames[1].contains("entry")) {
                                subEntityName = fieldNames[0].concat(".").concat(fieldNames[1]);
                                break;
                            }
                        }
                    }
                }
                // 获取选值字段映射
                Map<String, String> selectValueMappingMap = collSelectValueMappingMap.get(configId);
                // 获取业务规则字段映射
                Map<String, String> ruleMappingMap = collConfigRuleMappingMap.get(configId);

                // The range check applies only when the map lacks the "norange" marker. Configs
                // whose source bill is missing from the map, or maps to no cost centers, are
                // skipped. This overwrites the shared param, so later configs start from this
                // narrowed list.
                if(isOldUserForSysParamBizRange && billRangeMap!=null && !billRangeMap.containsKey("norange")){
                    if(!billRangeMap.containsKey(sourceBillEntity)){
                        logger.info("源单：【{}】，不在目标单【{}】设置的归集单据范围内",sourceBillEntity,targetBillEntity);
                        continue;
                    }
                    List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                    if(CadEmptyUtils.isEmpty(ccsIds)){
                        logger.info("源单：【{}】，目标单【{}】，没有需要归集的成本中心",sourceBillEntity,targetBillEntity);
                        continue;
                    }
                    //重新设置参数中的成本中心id列表
                    configContext.getParam().setCostCenterIds(ccsIds.toArray(new Long[0]));
                }
                // 获取当前源单查询的过滤条件
                List<QFilter> collConfigFilter = ImportServiceHelper.getSrcQFilters(configContext.getParam().getCalOrgId(),
                        Arrays.asList(configContext.getParam().getCostCenterIds()), Arrays.asList(configContext.getParam().getManuOrgIds()),
                        config, collConfigFilterMap, fieldMappingMap, selectValueMappingMap, costCentersourceTypeDataMap,
                        collectionArgs.getMftOrderEntryIds(), collectionArgs.getCollectParamMap(), configContext.getParam().getCostAccountId(),
                        configContext.getParam().getCurPeriodId(), configContext.getParam().getAppnum(),
                        configContext.getConfigProEntryIdWorkCenterMap(), collectReport);
                // 获取源单查询字段
                String selectFields = CollectEngineHelper.getSrcSelectFields(config, fieldMappingMap, ruleMappingMap);
                // With no select fields the config is skipped; the check-absorb step above has
                // already run for it.
                if (CadEmptyUtils.isEmpty(selectFields)) {
                    continue;
                }
                logger.info("查询源单过滤条件：{}",collConfigFilter);

                // subEntityName becomes the id path of the deepest entry found, e.g.
                // "entryentity.subentryentity.id", or plain "id" when there is no mapping. The
                // same path serves as the join key, the batch key and the batch filter field.
                String selectField;
                if (!CadEmptyUtils.isEmpty(subEntityName)) {
                    subEntityName=subEntityName.concat(".id");
                    selectField = "id,auditdate,".concat(subEntityName);

                } else if (!CadEmptyUtils.isEmpty(entityName)) {
                    subEntityName=entityName.concat(".id");
                    selectField = "id,auditdate,".concat(subEntityName);
                } else {
                    subEntityName = "id";
                    selectField = "id,auditdate";
                }
                // Only id, audit date and entry id are fetched here; the full field list is
                // queried per batch later.
                DataSet sourceBills = QueryServiceHelper.queryDataSet("ResourceTransferAction_doExecute", sourceBillEntity, selectField,
                        collConfigFilter.toArray(new QFilter[0]), "id desc");
                //差量获取并剔除无变更单据
                logger.info("资源差量归集判断:归集报告开启状态{}",disableCollectReport);
                long diffTime = System.currentTimeMillis();
                // Incremental filtering runs only when the collect report is enabled. A changed
                // config reconverts every entry.
                if(!disableCollectReport){
                    boolean isChanged = this.checkConfigChanged(config,targetBillEntity);
                    logger.info("资源差量归集判断:成本归集配置方案:{},改变状态:{}",config.getString("number"),isChanged);
                    // The inner join pairs each source entry with its existing target bill when
                    // the target still records the same audit date. Example: entry 501 audited at
                    // 10:00 with a bill whose nsrcauditdate is 10:00 is unchanged. It is removed
                    // from the sources, so it is not converted again, and its bill is removed from
                    // the existing set, so it is not deleted later.
                    if(!isChanged && existsResourceUseBill!=null && !existsResourceUseBill.isEmpty()){
                        DataSet notChangeDs = sourceBills.copy().join(existsResourceUseBill.copy(), JoinType.INNER)
                                .on(subEntityName, "srcentryid")
                                .on("auditdate", "nsrcauditdate")
                                .select(new String[]{subEntityName}, new String[]{"id as resourceUseId"})
                                .finish();
                        if (notChangeDs != null && !notChangeDs.isEmpty()) {
                            Set<Long> sourceEntryIds = new HashSet<>(512);
                            Set<Long> targetIds = new HashSet<>(512);
                            for (Row notChangeD : notChangeDs) {
                                sourceEntryIds.add(notChangeD.getLong(subEntityName));
                                targetIds.add(notChangeD.getLong("resourceUseId"));
                            }
                            logger.info("资源差量归集判断：方案：{}有{}条分录数据未改变，剔除",config.getString("number"),sourceEntryIds.size());
                            if(!sourceEntryIds.isEmpty()){
                                // The anonymous filter needs an effectively final copy, because
                                // subEntityName is reassigned above.
                                String finalEntryEntityName = subEntityName;
                                sourceBills = sourceBills.filter(new FilterFunction() {
                                    @Override
                                    public boolean test(Row row) {
                                        return !sourceEntryIds.contains(row.getLong(finalEntryEntityName));
                                    }
                                });
                            }
                            if(!targetIds.isEmpty()){
                                existsResourceUseBill = existsResourceUseBill.filter(new FilterFunction() {
                                    @Override
                                    public boolean test(Row row) {
                                        return !targetIds.contains(row.getLong("id"));
                                    }
                                });
                            }
                        }
                    }

                }
                logger.info("资源差量归集判断：差量处理,耗时：{}ms",System.currentTimeMillis()-diffTime);
                // The map is filled from the existing bills after the unchanged ones are removed.
                // Whatever is still in it after all batches is deleted at the end of this config.
                if (getResourceUseContext().getEntryIdIdMap().isEmpty()) {
                    Map<Long, Long> existsEntryIdResourceMap = entryIdResourceMap(existsResourceUseBill);
                    if (!CadEmptyUtils.isEmpty(existsEntryIdResourceMap)) {
                        getResourceUseContext().getEntryIdIdMap().putAll(existsEntryIdResourceMap);
                    }
                }

                // The batch size is read from a background parameter and defaults to 2000 entry
                // ids.
                Integer batchSize = CadBgParamUtils.getCadParamForInt(BgParamEnum.RESOURCE_BATCH_SIZE.getKey(), 2000);
                // Each inner list holds the entry ids of one batch, taken from the subEntityName
                // column of the source data set.
                List<List<Long>> partitionIds =
                        BatchUtils.batchDataByEntryId(sourceBills, batchSize, subEntityName);
                logger.info("资源耗用归集分批：方案编号：{}，分批id结束，共:{}批", config.getString("number"),partitionIds.size());
                // This map is created once per config, so material lookups from earlier batches of
                // the same config build up in it.
                Map<Long, Long> manuToMaterialMap = new HashMap<>(128);
                for (int i = 0; i < partitionIds.size(); i++) {
                    // 清理总体 的单据列表及更新单据列表
                    getResourceUseContext().getImportBillList().clear();
                    getResourceUseContext().getResourceAbsorbList().clear();
                    getResourceUseContext().getNeedDelIdSet().clear();
                    getResourceUseContext().getConfigSrcAndTargetBillsMap().clear();
                    long start = TimeServiceHelper.now().getTime();
                    List<Long> entryIdList = partitionIds.get(i);
                    logger.info("资源耗用归集分批：开始分批作业:第{}批，单据数量{}",i,entryIdList.size());
                    if (!CadEmptyUtils.isEmpty(entryIdList)) {
                        // 按分录ID查询源单
                        QFilter entryIdQf = new QFilter(subEntityName, "in", entryIdList);
                        // Only this batch's entries are queried, with the full select field list.
                        DynamicObjectCollection resResults = QueryServiceHelper.query(sourceBillEntity, selectFields, new QFilter[]{entryIdQf});
                        // 处理属性类型
                        MaterialPropHelper.queryMaterialPropAndSet(resResults, selectFields);
                        // 查询生产订单分录对应的物料
                        if (!CadEmptyUtils.isEmpty(resResults) && sourceBillEntity.equals("sfc_reportresource_adjust") && CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod")) && selectFields.contains("sumentry.manufactureentryid")) {
                            Set<Long> manuEntryIds = new HashSet<>(128);
                            resResults.forEach(s->{
                                if(s.containsProperty("sumentry.manufactureentryid")){
                                    manuEntryIds.add(s.getLong("sumentry.manufactureentryid"));
                                }
                            });
                            if(!CadEmptyUtils.isEmpty(manuEntryIds)){
                                QFilter filter = new QFilter("treeentryentity.id","in",manuEntryIds);
                                // Maps each production order entry id to its material's master id.
                                DataSet pomDs = QueryServiceHelper.queryDataSet("getPomInfo", "pom_mftorder", "treeentryentity.id entryid,treeentryentity.material.masterid as material", filter.toArray(), null);
                                pomDs.forEach(s->{
                                    Long l = manuToMaterialMap.put(s.getLong("entryid"), s.getLong("material"));
                                });
                                // The mapping is pushed into both the transfer context and the
                                // args, so the conversion and the follow-up actions can each read
                                // it.
                                configContext.getManuToMaterialMap().putAll(manuToMaterialMap);
                                //将上下文生产订单跟物料映射传递到归集参数中
                                collectionArgs.getManuToMaterialMap().putAll(manuToMaterialMap);
                            }
                        }
                        // 获取单据转换实例,源单转换为目标单。
                        IBillTransfer billTransfer = IBillTransfer.getTransferInstance("sca_resourceuse", getResourceUseContext().getResourceUseArgs().getAppNum());
                        // Converts this batch's source rows into target bills according to the
                        // config, using configContext for parameters and mappings.
                        BillTransferResult result = billTransfer.doTransfer(resResults.toArray(new DynamicObject[0]), config, configContext);
                        logger.info("资源耗用归集分批：转换结果：{},耗时:{}", context.getConfigSrcAndTargetBillsMap().size(),(TimeServiceHelper.now().getTime()-start));
                        // The follow-up actions read the converted bills for this config from this
                        // map.
                        context.getConfigSrcAndTargetBillsMap().put(config, result.getSrcAndTargetBillsMap());
                        // 新事务,保存目标单
                        try (TXHandle txHandle = TX.requiresNew();) {
                            // 资源耗用引入,保存目标单
                            try {
                                // The actions run in the order initializeActions built them, which
                                // ends with the save action.
                                for (IResourceUseAction resourceUseAction : resourceUseActions) {
                                    long actionTime = System.currentTimeMillis();
                                    resourceUseAction.setContext(context);
                                    resourceUseAction.execute();
                                    logger.info("资源耗用归集分批：资源耗用归集引入-action：{},耗时：{}ms",resourceUseAction.getClass().getSimpleName(),(System.currentTimeMillis()-actionTime));
                                }
                            }catch (Exception e){
                                txHandle.markRollback();
                                logger.error("资源耗用量归集批次保存失败，回滚。批次:{}",i);
                                throw e;
                            }
                        }
                        long end = TimeServiceHelper.now().getTime();
                        logger.info("资源耗用归集分批：第{}批作业结束,耗时：{}",i,(end-start));
                    }

                }
                // 记录配置方案的归集日志报告。
                getResourceUseContext().getCollectReport().logReportDetail(
                        String.format(ResManager.loadKDString("归集配置方案“%s”，数据处理完成。",
                                "ResourceTransferAction_5", "macc-cad-mservice"), config.getString("number")));
                //删除无用单据
                int delNum = deleteResourceBillForNoSource(getResourceUseContext().getEntryIdIdMap(),config.getString("number"));
                getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据%s条。", "ResourceTransferAction_6", "macc-cad-mservice"), delNum));
            }
            // 清理总体 的单据列表及更新单据列表
            getResourceUseContext().getImportBillList().clear();
            getResourceUseContext().getConfigSrcAndTargetBillsMap().clear();
            getResourceUseContext().getResourceAbsorbList().clear();
            getResourceUseContext().getNeedDelIdSet().clear();
            getResourceUseContext().getEntryIdIdMap().clear();
        }
        // This reports completion whether or not any config was processed.
        refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "ResourceTransferAction_7", "macc-cad-mservice"), -1, 0,false);
    }
    /**
     * 删除历史采集方案的单据
     */
    private void delHistoryCollConfigData(List<DynamicObject> collConfigList, ResourceUseArgs collectionArgs, Map<Long, Map<String, String>> collConfigRuleMappingMap, Set<Long> allCollconfigIds) {
        // An empty list means there are no entity names to borrow, so nothing is queried.
        if (collConfigList.isEmpty()) {
            return;
        }
        DynamicObject config = collConfigList.get(0);
        String targetBillEntity = config.getString("costbill.id");
        String sourceBillEntity = config.getString("sourcebill.id");
        DataSet existsMatUseBill = getExistsResourceUseBill(collectionArgs.getAcctOrgId(), collectionArgs.getCostCenterIds(),
                collectionArgs.getManuOrgs(), collectionArgs.getMftOrderEntryIds(), collConfigRuleMappingMap.get(config.getLong("id")),
                sourceBillEntity, targetBillEntity, collectionArgs.getAppNum(), collectionArgs.getCollectParamMap(), -1L, allCollconfigIds);

        if (existsMatUseBill != null && !existsMatUseBill.isEmpty()) {
            // Every history bill found goes into the entry-id map and is deleted; the per-config
            // loop clears the map afterwards.
            Map<Long, Long> existsEntryIdCompleteMap = entryIdResourceMap(existsMatUseBill);
            logger.info("需要删除的历史归集配置方案的单据数量：{}", existsEntryIdCompleteMap.size());
            if (!CadEmptyUtils.isEmpty(existsEntryIdCompleteMap)) {
                getResourceUseContext().getEntryIdIdMap().putAll(existsEntryIdCompleteMap);
            }
            // 删除无效的耗用
            int delNum = deleteResourceBillForNoSource(getResourceUseContext().getEntryIdIdMap(),ResManager.loadKDString("历史方案","ResourceTransferAction_8","macc-cad-mservice"));
            // The history count is logged on top of the detail lines that
            // deleteResourceBillForNoSource writes itself.
            getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("历史方案删除单据%s条。", "ResourceTransferAction_9", "macc-cad-mservice"), delNum));
        }
    }

    /**
     * 初始化动作
     */
    private List<IResourceUseAction> initializeActions(String appNum) {

        List<IResourceUseAction> resourceUseActions = new ArrayList<>(8);

        // A null appNum makes this switch throw NullPointerException.
        switch (appNum) {
            case "sca":
                // 转后单据处理
                ResourceImportDataConfigAction importDataConfigAction = new ResourceImportDataConfigAction();
                resourceUseActions.add(importDataConfigAction);
                // 对应委外订单
                ResourceImportDataForCUConfigAction importDataForCUConfigAction = new ResourceImportDataForCUConfigAction();
                resourceUseActions.add(importDataForCUConfigAction);
                // 保存生变关联校验
                ScaResourceWriteCostChangeConfigAction scaResourceWriteCostChangeConfigAction = new ScaResourceWriteCostChangeConfigAction();
                resourceUseActions.add(scaResourceWriteCostChangeConfigAction);
                // 归集状态补全回写,保存更新生成单据
                CompletionSaveAction completionSaveAction = new CompletionSaveAction();
                resourceUseActions.add(completionSaveAction);
                break;
            // "aca" swaps the write-change action for the PZ import action, which sets batch
            // numbers, material-type strategy properties and work centers.
            case "aca":
                // 转后单据处理
                ResourceImportDataConfigAction importBillsConfigAction = new ResourceImportDataConfigAction();
                resourceUseActions.add(importBillsConfigAction);
                // 引入批号,物料大类型相关策略属性设置、工作中心引入等
                ResourceImportDataForPZConfigAction importForPZConfigAction = new ResourceImportDataForPZConfigAction();
                resourceUseActions.add(importForPZConfigAction);
                // 对应委外订单
                ResourceImportDataForCUConfigAction importDataFroCUConfigAction = new ResourceImportDataForCUConfigAction();
                resourceUseActions.add(importDataFroCUConfigAction);
                // 归集状态补全回写,保存更新生成单据
                CompletionSaveAction saveAction = new CompletionSaveAction();
                resourceUseActions.add(saveAction);
                break;
        }

        return resourceUseActions;
    }


    /**
     * 获取有效的采集配置
     */
    public List<DynamicObject> getValidCollConfigList(ResourceUseContext context, String targetEntity, Set<Long> collconfigIds) {
        if (collConfigList != null && collConfigList.size() > 0) {
            return collConfigList;
        }
        List<DynamicObject> values = new ArrayList<>(context.getRulesMap().values());
        Set<String> calMethodTypes = new HashSet<>(10);
        // 规则key以@分隔，3段时取第2段、4段时取第3段作为计算方法
        for (Map.Entry<String, DynamicObject> ruleMap : context.getRulesMap().entrySet()) {
            String key = ruleMap.getKey();
            String[] split = key.split("@");
            // Example: key "x@PZ@y" adds "PZ", and key "w@x@PZ@y" adds "PZ". Keys with any other
            // segment count add nothing.
            if (split.length == 3) {
                calMethodTypes.add(split[1]);
                continue;
            }
            if (split.length == 4) {
                calMethodTypes.add(split[2]);
            }
        }
        Set<Long> calcDimensionIds = new HashSet<>(10);
        // Every rule contributes its costcalcdimension id; the set removes duplicates.
        values.forEach(p -> calcDimensionIds.add(p.getLong("costcalcdimension")));
        // 获取当前合格的方案,此处的collconfigIds区分调用时机
        return ImportServiceHelper.getCollConfigs(context.getResourceUseArgs().getAcctOrgId(), null, calMethodTypes, calcDimensionIds, targetEntity,context.getResourceUseArgs().getAppNum(), collconfigIds);
    }

    /**
     * 根据系统参数获取目标单归集的单据范围
     */
    private Map<String, List<Long>> getBillRangeMap(Long accountOrg, List<Long> costCenters, String targetEntity, String appNum,CollectReport collectReport) {

        Map<String, List<Long>> billRangeMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(targetEntity)) {
            // An empty target entity yields an empty map with no "norange" key.
            return billRangeMap;
        }
        switch (targetEntity) {
            case "cad_plannedoutputbill":
                // For planned output bills only "aca" reads a range; other apps get "norange".
                if ("aca".equals(appNum)) {
                    billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "plancollectrange", appNum,collectReport);
                } else {
                    billRangeMap.put("norange", new ArrayList<>());
                }
                break;
            case "cad_factnedoutputbill":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "billrange", appNum,collectReport);
                break;
            case "sca_matusecollect":
            case "aca_matusecollect":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "matcollectrange", appNum,collectReport);
                break;
            case "sca_resourceuse":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "resourcerange", appNum,collectReport);
                break;
            default:
                billRangeMap.put("norange", new ArrayList<>());
                break;
        }
        return billRangeMap;
    }


    /**
     * Deletes or reverts the target bills whose ids are the values of the given map, limited to
     * the "facthour" and "factuse" fields as passed to delOrRevertEntity. It adds the number
     * actually handled to the context's delete count and returns it. An empty or null map returns
     * 0 without writing to the report.
     */
    protected int deleteResourceBillForNoSource(Map<Long, Long> idEntryIdCompleteMap, String configNumber) {
        if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap)) {
            return 0;
        }
        Set<Long> deleteSrcData = new HashSet<>(10);
        // Only the map values, the target bill ids, are used; the keys are ignored here.
        for (Map.Entry<Long, Long> entryIdIdEntry : idEntryIdCompleteMap.entrySet()) {
            Long resourceUseId = entryIdIdEntry.getValue();
            deleteSrcData.add(resourceUseId);
        }
        getResourceUseContext().getCollectReport().logReportDetail(String.format(ResManager
                .loadKDString("归集配置方案“%s”中，是否有需要删除的单据？", "ResourceTransferAction_10", "macc-cad-mservice"),configNumber));
        Set<Long> delIds = ResourceAbsorbHelper.delOrRevertEntity(deleteSrcData,"sca_resourceuse",getResourceUseContext().getResourceUseArgs().getAppNum(), new HashSet<>(0),Sets.newHashSet("facthour","factuse"));
        getResourceUseContext().setDelCount(getResourceUseContext().getDelCount() + delIds.size());
        // 删除变更记录
        delChangeRecord(deleteSrcData);
        getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据%s条。", "ResourceTransferAction_11", "macc-cad-mservice"),delIds.size()));
        return delIds.size();
    }
    /**
     * 是否发生变动
     */
    private boolean checkConfigChanged(DynamicObject config, String entityId) {
        if (kd.bos.util.StringUtils.isEmpty(entityId)) {
            return true;
        }
        Date modifyTime = config.getDate("modifytime");
        String appNum = config.getString("appnum");
        QFilter orgQf = new QFilter("org", "=", getResourceUseContext().getResourceUseArgs().getAcctOrgId());
        QFilter colObjQf = new QFilter("colobj", "=", "resource");
        QFilter appNumQf = new QFilter("appnum", "=", appNum);
        // Sorting by coldate descending with a limit of 1 fetches only the most recent collection.
        DynamicObjectCollection collectReports = QueryServiceHelper.query("cad_colreport", "coldate", new QFilter[]{orgQf, colObjQf, appNumQf}, "coldate desc", 1);
        if (collectReports != null && collectReports.size() > 0) {
            return collectReports.get(0).getDate("coldate").compareTo(modifyTime) <= 0;
        }
        return true;
    }

    /**
     * 获取目标单已存在的单据表数据,按生产订单分录过滤
     */
    private DataSet getExistsResourceUseBill(Long org, List<Long> methodCostCenters, List<Long> manuOrgs, List<Long> mftOrderEntryIds, Map<String, String> configRuleMappingMap, String srcBillType, String entityId, String appNum, Map<String, Object> collectParamMap, long configId, Set<Long> allCollconfigIds) {
        // 如果生产订单不存在，则调用原有的查询已存在的耗用
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            // When no production order entries are given, the lookup falls back to the org,
            // cost-center and manufacturing-org query.
            return getExistsResourceUseBill(org, methodCostCenters, manuOrgs, srcBillType, entityId, appNum, collectParamMap, configId, allCollconfigIds);
        }
        // 业务规则映射中没有生产订单字段时不查询
        if (CadEmptyUtils.isEmpty(configRuleMappingMap.get("probill"))) {
            // Without a production order field in the rule mapping, null is returned, and every
            // caller here checks for null before using the result.
            return null;
        }
        // 归集组织
        QFilter orgQf = new QFilter("org", "in", org);
        // 如果allCollconfigIds不为空，则将适配的方案排除，否则将当前方案适配
        if (allCollconfigIds != null) {
            // A non-null id set selects history mode, which finds bills of any other config.
            // Otherwise the query matches only the current config and source bill type.
            orgQf.and("collconfig", "not in", allCollconfigIds);
        } else {
            orgQf.and("collconfig", "=", configId);
            orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
        }
        // 成本中心
        QFilter costObjectQf = new QFilter("costcenter", "in", methodCostCenters);
        // 取出源单分录行产品是当前生产订单ID的分录
        QFilter sourceBillQf = new QFilter("entryentity.costobject.probill", "in", mftOrderEntryIds);
        // 应用模块号
        QFilter appnumQf = new QFilter("appnum", "=", appNum);
        // 导入时间设置的时间范围
        QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, "bookdate", appNum);
        // 只取凭证类型为空的数据
        QFilter voucherTypeQf = new QFilter("vouchertype", "=", " ");
        //只取本次归集之前已存在的
        QFilter createDateQf = new QFilter("createtime", "<", getResourceUseContext().getCollectReport().getCollectDate());
        // The four columns returned are what the unchanged-entry join and entryIdResourceMap read.
        // The createtime filter keeps out bills created during this run, and the blank voucher
        // type filter skips bills that already carry a voucher type.
        return QueryServiceHelper.queryDataSet("ResourceTransferAction_getExistsResourceUseBill", entityId, "id,srcbillid,srcentryid,nsrcauditdate", new QFilter[]{orgQf, costObjectQf, sourceBillQf, bookDateQf, appnumQf, createDateQf, voucherTypeQf}, "id desc");
    }


    /**
     * 获取目标单已存在的单据表数据
     */
    protected DataSet getExistsResourceUseBill(Long org, List<Long> methodCostCenters, List<Long> manuOrgs,
                                             String srcBillType, String entityId, String appNum, Map<String, Object> collectParamMap, long configId, Set<Long> allCollconfigIds) {
        // 归集组织
        QFilter orgQf = new QFilter("org", "in", org);
        // 如果allCollconfigIds不为空，则将适配的方案排除，否则将当前方案适配
        if (allCollconfigIds != null) {
            // History mode ignores the source bill type, so bills of any type from other configs
            // match.
            orgQf.and("collconfig", "not in", allCollconfigIds);
        } else {
            // Normal mode limits the results to bills from this source type and this config.
            orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
            // 归集配置方案
            orgQf.and(new QFilter("collconfig", "=", configId));
        }
        // 成本中心
        QFilter costObjectQf = new QFilter("costcenter", "in", methodCostCenters);
        // 只取凭证类型为空的数据
        QFilter voucherTypeQf = new QFilter("vouchertype", "=", " ");
        // 应用模块号
        QFilter appnumQf = new QFilter("appnum", "=", appNum);
        // 生产组织过滤
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            // The manufacturing-org filter is added only when orgs were given; otherwise every
            // manufacturing org matches.
            orgQf.and(new QFilter("manuorg", "in", manuOrgs));
        }
        // 导入时间设置的时间范围
        QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, "bookdate", appNum);
        // An explicit bookdate range is ANDed onto the import-time scope only when both startDate
        // and endDate are present; one bound alone is ignored.
        if (!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate") != null && collectParamMap.get("endDate") != null) {
            QFilter collectTimeQFilter = new QFilter("bookdate", ">=", collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter("bookdate", "<=", collectParamMap.get("endDate")));
            bookDateQf.and(collectTimeQFilter);
        }
        //只取本次归集之前已存在的
        QFilter createDateQf = new QFilter("createtime", "<", getResourceUseContext().getCollectReport().getCollectDate());
        // This query uses the same columns and ordering as the order-entry variant, so callers can
        // treat both results alike.
        return QueryServiceHelper.queryDataSet("ResourceTransferAction_getExistsResourceUseBill", entityId,
                "id,srcbillid,srcentryid,nsrcauditdate", new QFilter[]{orgQf, costObjectQf, bookDateQf, appnumQf, createDateQf, voucherTypeQf}, "id desc");
    }

}

/*
 * Collects material allocation bills from source documents, one collection configuration at a
 * time. doExecute builds a CollConifgContext and loads the valid configurations with their field,
 * rule and filter mappings. For each configuration it queries the matching source entries and,
 * when allowed, drops entries whose existing target bill still matches by entry id and audit date.
 * The remaining entries go in batches to a bill transfer and then to a fixed chain of follow-up
 * actions, all sharing the MatAllocContext. Existing target bills are loaded into the context's
 * entry-id map first, and whatever that map still holds after all batches is deleted.
 */
package kd.macc.cad.mservice.matalloc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.business.config.costcenter.CostCenterRelationService;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.engine.CollConifgContext;
import kd.macc.cad.business.config.engine.CollConifgParam;
import kd.macc.cad.business.config.engine.IBillTransfer;
import kd.macc.cad.business.config.engine.filter.CollConfigFilterService;
import kd.macc.cad.business.config.engine.mapping.CollConfigMappingService;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.BatchUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Per-run state lives in instance fields: doExecute sets configContext, collConfigList and the
 * three services, and getSrcQFilters then reads configContext and costCenterRelationService.
 */
public class MatAllocTransferAction extends AbstractMatAllocAction {
    private static final Log logger = LogFactory.getLog(MatAllocTransferAction.class);
    
    /**
     * Replaced with a fresh instance at the start of each doExecute. Its param supplies cost
     * centers, app code and target entity to getSrcQFilters, and the whole context is handed to
     * every doTransfer call.
     */
    private CollConifgContext configContext = new CollConifgContext();
    /**
     * Also works as a cache: getValidCollConfigList returns it unchanged when it is already
     * non-empty, so a second run on the same instance reuses the first run's configurations.
     */
    private List<DynamicObject> collConfigList = new ArrayList<>();  // 归集配置方案
    private CollConfigFilterService filterService;// 归集规则条件配置服务,过滤条件
    private CollConfigMappingService mappingService; // 归集方案匹配服务，字段映射关系
    /**
     * Created in doExecute once configurations are found. getSrcQFilters calls it to turn work
     * centers, admin orgs and business orgs into source filters, so it must be set before that
     * method runs.
     */
    private CostCenterRelationService costCenterRelationService;

    @Override
    protected void doExecute() {
        MatAllocContext matAllocContext = getMatAllocContext();
        MatAllocArgs allocArgs = matAllocContext.getMatAllocArgs();
        String appNum = allocArgs.getAppNum();
        CollectReport collectReport = matAllocContext.getCollectReport();
        // Built once per run and reused for every configuration and batch, so the same action
        // objects see each batch in turn.
        List<IMatAllocAction> matAllocActions = initializeActions(appNum);// 按应用实例化后续执行的action
        
        // 1.构建归集上下文
        configContext = new CollConifgContext();
        // 1.1设置归集参数信息
        CollConifgParam param = new CollConifgParam();
        param.setAppnum(allocArgs.getAppNum()); // 应用编码
        param.setCalOrgId(allocArgs.getAcctOrgId());
        param.setCostAccountId(allocArgs.getCostAccountId());
        // The cost center ids are later used by getSrcQFilters for the direct "in" filter on a
        // costcenter field.
        param.setCostCenterIds(allocArgs.getCostCenterIds().toArray(new Long[0]));// 成本中心限制
        param.setTargetEntity(allocArgs.getEntityId()); // 材料单
        configContext.setParam(param);
        // 1.2查询有效的归集配置方案
        collConfigList = getValidCollConfigList(matAllocContext, allocArgs.getEntityId());
        // With no configuration, nothing is transferred, no follow-up action runs and no existing
        // bill is deleted.
        if (CadEmptyUtils.isEmpty(collConfigList)) {
            return;
        }
        mappingService = new CollConfigMappingService();
        
        filterService = new CollConfigFilterService();
        costCenterRelationService = new CostCenterRelationService();
        // 1.3获取配置方案的映射关系
        // 1.3.1字段映射关系
        Map<Long, Map<String, String>> collConfigMappingMap = mappingService.getCollConfigMappingMap(collConfigList);// <归集方案id,<目标单据字段,源单<分录>.字段>>
        
        Map<Long, Map<String, String>> collSelectValueMappingMap = mappingService.getCollSelectValueMappingMap(collConfigList); // <归集方案id,<成本中心,归集内容来源方式>>
        Map<Long, Map<String, String>> collConfigRuleMappingMap = mappingService.getCollConfigRuleMappingMap(collConfigList);
        // 1.3.2规则中的过滤条件
        Map<Long, List<QFilter>> collConfigFilterMap = filterService.getCollConfigFilterMap(collConfigList); // <归集方案id,过滤条件>
        // 1.4查询成本中心对应的源数据
        List<Map<String, Date>> importScopeDate = CostAccountHelper.getImportScopeDate(allocArgs.getCostAccountId(), allocArgs.getAppNum());
        Map<String, List<DynamicObject>> costCenterSourceDataMap = costCenterRelationService
            .getCostCenterSourceDataMap(allocArgs.getCostCenterIds().toArray(new Long[0]), importScopeDate);// <源单类型@源数据id，<源数据>>
        configContext.setCostCenterSourceDataMap(costCenterSourceDataMap);
        Map<String, Set<Long>> costCentersourceTypeDataMap = new HashMap<>(16);
        // Regroups the keys by source type. For example, keys bos_org@1001 and bos_org@1002 become
        // bos_org -> {1001, 1002}.
        costCenterSourceDataMap.forEach((ccs, obj) -> {
            String[] srcDataStr = ccs.split("@");
            // A key without @ has no id part and is skipped; this return only ends the current
            // lambda call.
            if (srcDataStr.length < 2) {
                return;
            }
            String sourceType = srcDataStr[0];
            Long sourceData = Long.parseLong(srcDataStr[1]);
            costCentersourceTypeDataMap.computeIfAbsent(sourceType, p -> new HashSet<>(10)).add(sourceData);
        });// <源单类型,<源数据id>>
        // 1.5 上下文保存字段映射与规则映射
        matAllocContext.getCollConfigMappingMap().putAll(collConfigMappingMap);
        matAllocContext.getCollConfigRuleMappingMap().putAll(collConfigRuleMappingMap);
        
        // 2.循环每条归集方案，读取数据进行转化
        boolean disableCollectReport = CollectReportHelper.disableCollectReport();
        // Each configuration is processed on its own; a return inside this lambda moves on to the
        // next configuration.
        collConfigList.forEach(config -> {

            // 清除缓存数据
            getMatAllocContext().getEntryIdAllocMap().clear();
            getMatAllocContext().getNeedAddList().clear();
            getMatAllocContext().getNeedUpdateList().clear();
            
            long configId = (long) config.getLong("id");// 归集方案id
            String targetBillEntity = config.getString("costbill.id");// 材料单目标实体
            String sourceBillEntity = config.getString("sourcebill.id");// 源单实体
            // Target bills with the same org, cost centers, source type and app are the candidates
            // for skipping and deletion.
            DataSet existsMatAllocBill = getExistMatAllocBill(allocArgs.getAcctOrgId(), allocArgs.getCostAccountId(),
                    allocArgs.getCostCenterIds(), sourceBillEntity, targetBillEntity, allocArgs.getAppNum());
            // 获取源单分录字段
            String entryEntityName = "";// 源单分录
            Map<String, String> fieldMappingMap = collConfigMappingMap.get(configId);// 归集方案字段映射,<目标单据字段,源单<源单分录或者源单头>.字段>
            if (!CadEmptyUtils.isEmpty(fieldMappingMap)) {
                // The entry name comes from the first mapped source path that contains a dot. For
                // example, the value billentry.material,billentry.qty gives billentry, while
                // header-only mappings leave the name empty; the two breaks stop both loops once a
                // name is found.
                for (String value : fieldMappingMap.values()) {
                    String[] split = StringUtils.split(value, ",");
                    for (String fieldName : split) {
                        String[] fieldNames = StringUtils.split(fieldName, ".");
                        if (fieldNames.length > 1) {
                            entryEntityName = fieldNames[0];
                            break;
                        }
                    }
                    if (!StringUtils.isEmpty(entryEntityName)) {
                        break;
                    }
                }
            }

            Map<String, String> selectValueMappingMap = collSelectValueMappingMap.get(configId);// 获取当前方案字段映射关系【成本中心】【归集内容的来源方式】
            Map<String, String> ruleMappingMap = collConfigRuleMappingMap.get(configId);// 归集方案规则字段映射
            // 获取源单过滤条件
            List<QFilter> collConfigFilter = this.getSrcQFilters(config, collConfigFilterMap, fieldMappingMap, selectValueMappingMap, costCentersourceTypeDataMap, collectReport);
            // 获取源单查询字段
            String selectFields = this.getSrcSelectFields(config, fieldMappingMap, ruleMappingMap);
            // Returning here skips this configuration entirely, including the deletion step at the
            // end.
            if (CadEmptyUtils.isEmpty(selectFields)) {
                return;
            }
            logger.info("查询源单过滤条件：{}", collConfigFilter);
            // Suffixed to "<entry>.id" so the entry id can be selected, joined and batched on.
            // With an empty name the bill id is used instead, matching header-only conversion.
            if (!CadEmptyUtils.isEmpty(entryEntityName)) {
                entryEntityName = entryEntityName.concat(".id");
            } else {
                entryEntityName = "id";
            }
            
            // 2.1查询源单
            DataSet sourceBills = QueryServiceHelper.queryDataSet("MatAllocTransferAction_doExecute", sourceBillEntity, "id".equals(entryEntityName) ? "id,auditdate" : "id,auditdate,".concat(entryEntityName), collConfigFilter.toArray(new QFilter[0]), "id desc");
            logger.info("差量归集判断:归集报告开启状态{}", disableCollectReport);
            long diffTime = System.currentTimeMillis();
            // The differential step only runs when the configuration is unchanged since the last
            // collection and target bills already exist. Otherwise all source entries go through,
            // and all existing bills stay deletion candidates.
            if (!disableCollectReport) {
                boolean isChanged = this.checkConfigChanged(config, targetBillEntity);
                logger.info("差量归集判断:成本归集配置方案:{},改变状态:{}", config.getString("number"), isChanged);
                if (isChanged || existsMatAllocBill == null || existsMatAllocBill.isEmpty()) {
                } else {
                    // 差量数据处理：
                    // 1.从已存在的单据里面排除已归集的源单分录，
                    // 2.同时要删除源单已不存在的单据
                    DataSet notChangeDs = sourceBills.copy().join(existsMatAllocBill.copy(), JoinType.INNER)
                            .on(entryEntityName, "sourcebillentryid").on("auditdate", "nsrcauditdate").select(new String[] {entryEntityName}, new String[] {"id as matAllocId"}).finish();
                    if (notChangeDs == null || notChangeDs.isEmpty()) {
                    } else {
                        Set<Long> sourceEntryIds = new HashSet<>(512);
                        Set<Long> targetIds = new HashSet<>(512);
                        for (Row notChangeD : notChangeDs) {
                            sourceEntryIds.add(notChangeD.getLong(entryEntityName));
                            targetIds.add(notChangeD.getLong("matAllocId"));
                        }
                        logger.info("差量归集判断：方案：{}有{}条分录数据未改变，剔除", config.getString("number"), sourceEntryIds.size());
                        if (!sourceEntryIds.isEmpty()) {
                            String finalEntryEntityName = entryEntityName;
                            // Unchanged entries are dropped from the source set, so they are not
                            // transferred again.
                            sourceBills = sourceBills.filter(new FilterFunction() {
                                public boolean test(Row row) {
                                    return !sourceEntryIds.contains(row.getLong(finalEntryEntityName));
                                }
                            });
                        }
                        if (!targetIds.isEmpty()) {
                            // Their bills are dropped from the existing set, so they never enter
                            // the entry-id map and are therefore not deleted at the end.
                            existsMatAllocBill = existsMatAllocBill.filter(new FilterFunction() {
                                public boolean test(Row row) {
                                    return !targetIds.contains(row.getLong("id"));
                                }
                            });
                        }
                    }
                }
            }
            logger.info("差量归集判断：差量处理,耗时：{}ms", System.currentTimeMillis() - diffTime);
            if (getMatAllocContext().getEntryIdAllocMap().isEmpty()) {
                // The map keys existing bills by source entry id. After all batches, every bill
                // still in it is deleted as having no source.
                Map<Long, DynamicObject> existsEntryIdAllocMap = this.getEntryIdAllocMap(existsMatAllocBill, fieldMappingMap);// <源单分录id,材料单据>
                if (!CadEmptyUtils.isEmpty(existsEntryIdAllocMap)) {
                    getMatAllocContext().getEntryIdAllocMap().putAll(existsEntryIdAllocMap);
                }
            }
            // Batches are cut on the entry-id column with a size argument of 50000, so a large
            // source set may be queried and transferred in several rounds.
            List<List<Long>> partitionIds = BatchUtils.batchDataByEntryId(sourceBills, 50000, entryEntityName);// 按源单分录id分批处理
            logger.info("材料耗用分配引入分批：方案编号：{}，分批id结束，共:{}批", config.getString("number"), partitionIds.size());
            for (int i = 0; i < partitionIds.size(); i++) {
                // Add, update and transfer-result state is kept per batch, while the entry-id map
                // is kept across all batches of the same configuration.
                getMatAllocContext().getNeedAddList().clear();
                getMatAllocContext().getNeedUpdateList().clear();
                getMatAllocContext().getConfigSrcAndTargetBillsMap().clear();
                long start = TimeServiceHelper.now().getTime();
                List<Long> entryIdList = partitionIds.get(i);
                logger.info("材料耗用分配引入分批：开始分批作业:第{}批，单据数量{}", i, entryIdList.size());
                if (CadEmptyUtils.isEmpty(entryIdList)) {// 跳过空批次
                    continue;
                }
                // Each batch fetches the full select fields only for its own entry ids, for
                // example billentry.id in (the ids of this batch).
                QFilter entryIdQf = new QFilter(entryEntityName, "in", entryIdList);
                DynamicObjectCollection resResults = QueryServiceHelper.query(sourceBillEntity, selectFields, new QFilter[] {entryIdQf});
                
                // 2.3根据目标实体和应用获取转换实现，对源单数据进行转化
                IBillTransfer billTransfer = IBillTransfer.getTransferInstance(allocArgs.getEntityId(), allocArgs.getAppNum());
                BillTransferResult result = billTransfer.doTransfer(resResults.toArray(new DynamicObject[0]), config, configContext);
                logger.info("材料耗用分配引入分批：转换结果：{},耗时:{}", getMatAllocContext().getConfigSrcAndTargetBillsMap().size(), TimeServiceHelper.now().getTime() - start);
                // The map was cleared at the start of this batch, so it holds only the current
                // configuration's result for the actions below to read from the context.
                getMatAllocContext().getConfigSrcAndTargetBillsMap().put(config, result.getSrcAndTargetBillsMap()); // <归集方案,源单与目标单据映射>
                
                // 2.4依次执行后续action
                for (IMatAllocAction matAllocAction : matAllocActions) {
                    long actionTime = System.currentTimeMillis();
                    matAllocAction.setContext(getMatAllocContext());
                    matAllocAction.execute();
                    logger.info("材料耗用分配引入分批：材料耗用分配引入-action：{},耗时：{}ms", matAllocAction.getClass().getSimpleName(), System.currentTimeMillis() - actionTime);
                }
                long end = TimeServiceHelper.now().getTime();
                logger.info("材料耗用分配引入分批：第{}批作业结束,耗时：{}", i, end - start);
            }
            getMatAllocContext().getCollectReport().logReportDetail(ResManager.loadKDString("删除源单不存在的单据。", "MatAllocTransferAction_0", "macc-cad-mservice"));

            // Runs once per configuration after all batches, on the bills left in the entry-id
            // map.
            int delNum = this.deleteMatAllocNoSource(getMatAllocContext().getEntryIdAllocMap(), config.getString("number"));
            getMatAllocContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据%s条。", "MatAllocTransferAction_1", "macc-cad-mservice"), delNum));
        });
    }

    /**
     * Deletes every bill still in the map as aca_matalloc, adds the count to the context's running
     * delete total, and returns it. An empty map returns 0 without deleting or logging.
     */
    private int deleteMatAllocNoSource(Map<Long, DynamicObject> entryIdAllocMap, String configNumber) {
        if (CadEmptyUtils.isEmpty(entryIdAllocMap)) {
            return 0;
        }
        Collection<DynamicObject> deleteSrcData = entryIdAllocMap.values();// 删除源单不存在的单据
        getMatAllocContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”中，是否有需要删除的单据？", "MatAllocTransferAction_2", "macc-cad-mservice"), configNumber));
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("aca_matalloc"), deleteSrcData.toArray(new DynamicObject[0]));

        getMatAllocContext().setDelNum(getMatAllocContext().getDelNum() + deleteSrcData.size());
        getMatAllocContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据%s条。", "MatAllocTransferAction_3", "macc-cad-mservice"), deleteSrcData.size()));
        return deleteSrcData.size();
    }

    /**
     * Loads the existing target bills and keys them by source entry id. It returns an empty map
     * when the data set has no rows or the configuration has no field mapping. The load selects
     * every mapped target field plus fixed fields; for example, mapping keys costcenter and
     * material give costcenter,material,id,useamount and so on.
     */
    private Map<Long, DynamicObject> getEntryIdAllocMap(DataSet existsMatAllocBill, Map<String, String> fieldMappingMap) {
        Map<Long, DynamicObject> idDynamicObjMap = new HashMap<>(16);
        Set<Long> existIds = new HashSet<>(32);
        // Only ids are taken from the data set here; the full bills are loaded below.
        if (existsMatAllocBill == null || existsMatAllocBill.isEmpty()) {
        } else {
            for (Row row : existsMatAllocBill) {
                Long id = row.getLong("id");
                existIds.add(id);
            }
        }
        if (CadEmptyUtils.isEmpty(existIds)) {
            return idDynamicObjMap;
        }
        QFilter idQf = new QFilter("id", "in", existIds);
        if (fieldMappingMap == null || fieldMappingMap.isEmpty()) {
            return idDynamicObjMap;
        }

        Set<String> fieldSet = fieldMappingMap.keySet();
        StringBuilder selectFields = new StringBuilder();
        for (String field : fieldSet) {
            selectFields.append(field);
            selectFields.append(",");
        }
        // 查询含有归集方案字段属性的目标单据数据和查询主键
        selectFields.append("id,useamount,sourcebillentryid,nsrcauditdate,usetype,entryentity.amount,entryentity.qty,allocstatus");
        DynamicObject[] matAllocs = BusinessDataServiceHelper.load("aca_matalloc", selectFields.toString(), new QFilter[] {idQf});
        for (DynamicObject matAlloc : matAllocs) {
            long sourceBillEntryId = (long) matAlloc.getLong("sourcebillentryid");
            // Bills with an empty source entry id are skipped. If two bills share a source entry
            // id, the later one in the loaded array replaces the earlier one.
            if (CadEmptyUtils.isEmpty(sourceBillEntryId)) {
                continue;
            }
            idDynamicObjMap.put(sourceBillEntryId, matAlloc);
        }
        return idDynamicObjMap;
    }

    /**
     * 获取目标单据中已存在的源单分录id集合|查询出单据id、源单分录、审核日期
     *  @param acctOrgId
     * @param costAccountId
     * @param costCenterIds
     * @param srcBillType 源单实体
     * @param targetBillEntity 目标单据实体
     * @param appName 应用编码
     * @return
     */
    private DataSet getExistMatAllocBill(Long acctOrgId, Long costAccountId, List<Long> costCenterIds, String srcBillType, String targetBillEntity, String appName) {
        QFilter orgQf = new QFilter("org", "in", acctOrgId);
        orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
        QFilter costObjectQf = new QFilter("costcenter", "in", costCenterIds);
        QFilter appNumQf = new QFilter("appnum", "=", appName);// 增加应用编码过滤
        QFilter bookDateQf = CostAccountHelper.getImportScopeDateQf(costAccountId, "bizdate", appName);// 导入范围内的业务日期
        QFilter createDateQf = new QFilter("createtime", "<", getMatAllocContext().getCollectReport().getCollectDate());// 创建时间早于本次归集日期
        // Only id, source entry id and source audit date are selected, which are the columns used
        // by the differential join and by the later bill load.
        return QueryServiceHelper.queryDataSet("MatAllocTransferAction_getExistMatAllocBill", targetBillEntity, "id,sourcebillentryid,nsrcauditdate",
                new QFilter[] {orgQf, costObjectQf, bookDateQf, appNumQf, createDateQf}, "id desc");
    }


    /**
     * 获取有效的归集方案，已有则直接返回，没有则查询
     * 
     *  @param context
     * @param targetEntity 目标单据
     * @return
     */
    public List<DynamicObject> getValidCollConfigList(MatAllocContext context, String targetEntity) {
        // 已经查询过则直接返回
        if (collConfigList != null && collConfigList.size() > 0) {
            // A non-empty cached list is returned without looking at the arguments.
            return collConfigList;
        }
        // 从材料规则中获取计算维度id
        List<DynamicObject> values = new ArrayList<>(context.getRulesMap().values());
        Set<Long> calcDimensionIds = new HashSet<>(10);
        // The dimension ids of every rule in the rules map, with duplicates collapsed by the set,
        // narrow which configurations match.
        values.forEach(p -> calcDimensionIds.add(p.getLong("costcalcdimension")));
        // 获取匹配目标实体和计算维度的归集方案
        return CommonCollConfigService.getCollConfigs(context.getMatAllocArgs().getAcctOrgId(), null, calcDimensionIds, targetEntity, context.getMatAllocArgs().getAppNum());
    }

    /**
     * 根据应用初始实例化相关Action
     * @param appNum
     * @return
     */
    private List<IMatAllocAction> initializeActions(String appNum) {
        List<IMatAllocAction> matAllocActions = new ArrayList<>();
        // Only app code aca gets actions. For any other app the list is empty, so batches are
        // transferred but nothing runs after them. The save action is added last.
        if ("aca".equals(appNum)) {
            matAllocActions.add(new MatAllocImportGdAction());
            matAllocActions.add(new MatAllocImportPzAction());
            matAllocActions.add(new MatAllocImportFpAction());
            matAllocActions.add(new MatAllocImportFlAction());
            matAllocActions.add(new MatAllocImportDiyAction());
            matAllocActions.add(new MatAllocSaveAction());
        }
        return matAllocActions;
    }

    /**
     * 校验源单构造查询条件
     *<p>
     * 1.是否包含生产组织
     * 2.根据成本中心对应到业务组织、工作中心、行政组织获取过滤
     * 3.根据日期字段限制导入范围
     * @param config
     * @param fieldMappingMap 字段映射关系
     * @param selectValueMappingMap 
     * @param costCentersourceTypeDataMap <源单类型,源数据id>
     * @param collectReport 
     * @return 源单过滤条件
     */
    private List<QFilter> getSrcQFilters(DynamicObject config, Map<Long, List<QFilter>> collConfigFilterMap, Map<String, String> fieldMappingMap,
            Map<String, String> selectValueMappingMap, Map<String, Set<Long>> costCentersourceTypeDataMap, CollectReport collectReport) {
        List<QFilter> filters = new ArrayList<>(10);
        // This filter is never true. Returning it alone makes the source query return no rows when
        // the configuration or its cost center mapping is missing.
        QFilter speFilter = new QFilter("1", "!=", 1);
        if (config == null) {
            filters.add(speFilter);
            return filters;
        }
        Long configId = config.getLong("id"); // 归集方案id
        String sourceBillEntity = config.getString("sourcebill.id");// 源单实体
        // For example, a mapping of manuorg to billentry.org gives that path here; an absent key
        // gives an empty string and no production org filter.
        String manuOrgField = fieldMappingMap.getOrDefault("manuorg", "");
        String costCenterField = fieldMappingMap.get("costcenter");// 成本中心对应的源单字段
        String timeField = "";
        // Material allocation bills filter on the source field mapped to bizdate; other targets
        // use the field mapped to bookdate.
        if ("aca_matalloc".equals(configContext.getParam().getTargetEntity())) {
            timeField = fieldMappingMap.get("bizdate");
        } else {
            timeField = fieldMappingMap.get("bookdate");// 记账日期
        }
        // When the map holds a list for this configuration, that same list is extended below, so
        // the additions remain in collConfigFilterMap.
        List<QFilter> collConfigFilter = collConfigFilterMap.get(configId) == null ? new ArrayList<>(10) : collConfigFilterMap.get(configId);

        QFilter ccFilter = null;
        if (costCenterField == null) {
            logger.info("配置方案{}，字段映射关系-成本中心对应源单字段为空，查询源单失败。", config.getString("number"));
            // 添加一个永不成立的条件
            filters.add(speFilter);
            return filters;
        }
        // A mapping may list several source fields separated by commas, for example costcenter
        // alone, or billentry.workcenter,billentry.costcenter.
        String[] splitCostCenterField = costCenterField.split(",");
        // Exactly one field named costcenter filters directly on the run's cost center ids.
        if (splitCostCenterField.length == 1 && Arrays.asList(splitCostCenterField).contains("costcenter")) {
            ccFilter = new QFilter(splitCostCenterField[0], "in", configContext.getParam().getCostCenterIds());
        } else if (!CadEmptyUtils.isEmpty(splitCostCenterField)) {
            Set<Long> workCenterIds = costCentersourceTypeDataMap.get("mpdm_workcentre");
            Set<Long> adminOrgIds = costCentersourceTypeDataMap.get("bos_adminorg");
            Set<Long> bosOrgIds = costCentersourceTypeDataMap.get("bos_org");
            
            // Each non-blank listed field adds an OR term built from the cost center's related
            // work centers, admin orgs or business orgs. A field whose path contains costcenter
            // also gets a direct OR term on the cost center ids.
            for (String splitCostCenter : splitCostCenterField) {
                if (CadEmptyUtils.isEmpty(splitCostCenter)) {
                    continue;
                }
                
                if (ccFilter == null) {
                    // 根据成本中心对应的源数据获取查询条件
                    ccFilter = costCenterRelationService.getWcOrOrgOrAoQFByWay(workCenterIds, adminOrgIds, bosOrgIds, splitCostCenter, sourceBillEntity);
                } else {
                    ccFilter = ccFilter.or(costCenterRelationService.getWcOrOrgOrAoQFByWay(workCenterIds, adminOrgIds, bosOrgIds, splitCostCenter, sourceBillEntity));
                }
                if (splitCostCenter.contains("costcenter")) {
                    if (ccFilter == null) {
                        ccFilter = new QFilter(splitCostCenter, "in", configContext.getParam().getCostCenterIds());
                    } else {
                        ccFilter = ccFilter.or(new QFilter(splitCostCenter, "in", configContext.getParam().getCostCenterIds()));
                    }
                }
            }
        }
        // 归集方案-成本中心来源方式：2-【手工指定】时不用源单上成本中心限制
        if (!"2".equals(selectValueMappingMap.get("costcenter"))) {
            filters.add(ccFilter);
        }
        
        // 工序上用到了工作中心作为成本中心
        if (!CadEmptyUtils.isEmpty(costCentersourceTypeDataMap.get("mpdm_workcentre")) && ("pom_mftorder".equals(sourceBillEntity)
                || "om_mftorder".equals(sourceBillEntity))) {
            Map<Long, Long> entryIdWorkCenterMap = new HashMap<>(16);// <分录主键id,工作中心id>
            Set<Long> workCenter = costCentersourceTypeDataMap.get("mpdm_workcentre");
            String manfethEntity = "pom_mftorder".equals(sourceBillEntity) ? "sfc_manftech" : "om_mfttechnics";// 工单对应的工序计划
            // entryIdWorkCenterMap is passed in here and then copied into the context below.
            List<Long> entryIds = CostCenterHelper.getOrderEntryIds(new ArrayList<Long>(workCenter), manfethEntity, entryIdWorkCenterMap, null);// 获取工作中心对应的源单分录id
            
            QFilter wcFilter = new QFilter("treeentryentity.id", "in", entryIds);// 源单分录
            if ("aca".equals(configContext.getParam().getAppnum())) {
                wcFilter.or(new QFilter("treeentryentity.pid", "in", entryIds));
            }
            // Order entries on those work centers are OR-ed with the cost center filter, so they
            // match even when no cost center field matches.
            if (ccFilter == null) {
                ccFilter = wcFilter;
            } else {
                ccFilter = ccFilter.or(wcFilter);
            }
            // 设置上下文，分录主键id-工作中心id
            ((Map<Long, Long>) configContext.getConfigProEntryIdWorkCenterMap().computeIfAbsent(config, p -> new HashMap<>())).putAll(entryIdWorkCenterMap);
        }

        // The combined cost center filter, including any work center terms, is applied only when
        // the cost center source mode is not 2.
        if (!"2".equals(selectValueMappingMap.get("costcenter"))) {
            collConfigFilter.add(ccFilter);
        }
        
        // 生产组织过滤
        QFilter manuOrgFilter = null;
        // Applied only when the param carries production org ids and the mapping names a
        // production org field.
        if (!CadEmptyUtils.isEmpty(configContext.getParam().getManuOrgIds()) && !CadEmptyUtils.isEmpty(manuOrgField)) {
            manuOrgFilter = new QFilter(manuOrgField, "in", configContext.getParam().getManuOrgIds());
            collConfigFilter.add(manuOrgFilter);
        }
        
        // 导入时间范围
        QFilter importTimeScopeFilter = null;
        if (!CadEmptyUtils.isEmpty(timeField)) {
            // Period-based targets filter inclusively between the begin and end dates of the
            // current period, so rows dated on either boundary are kept. Without a current period,
            // id 0 is looked up, and an empty result adds no date filter.
            if ("cad_mfgfeebill".equals(configContext.getParam().getTargetEntity())
                    || "aca_matalloc".equals(configContext.getParam().getTargetEntity())) {// 费用结转或材料分配使用核算期间来做日期过滤
                DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(configContext.getParam().getCostAccountId());// 当前核算期间
                Set<Long> periodIds = new HashSet<>(2);
                periodIds.add(currentPeriod == null ? 0L : currentPeriod.getLong("id"));// 期间id
                Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(periodIds);// 期间的 begindate、enddate
                if (!CadEmptyUtils.isEmpty(dateByPeriod)) {
                    QFilter timeQFilter = new QFilter(timeField, ">=", dateByPeriod.get("begindate"));
                    timeQFilter.and(new QFilter(timeField, "<=", dateByPeriod.get("enddate")));
                    collConfigFilter.add(timeQFilter);
                }
            } else {
                // Other targets take their date range from the system import time scope for the
                // org and app.
                importTimeScopeFilter = SysParamHelper.getImportTimeScope(configContext.getParam().getCalOrgId(), timeField, configContext.getParam().getAppnum(), collectReport);
                // 添加时间范围过滤条件
                collConfigFilter.add(importTimeScopeFilter);
            }

        }

        // The result is the configuration's own filters plus the cost center, production org and
        // date terms.
        return collConfigFilter;
    }

    /**
     * 源单查询字段获取
     *
     * @param config
     * @param fieldMappingMap<目标单据字段, 源单<源单分录或源单头>.字段>
     * @param ruleMappingMap <目标单据字段, 源单字段>
     * @return
     */
    private String getSrcSelectFields(DynamicObject config, Map<String, String> fieldMappingMap, Map<String, String> ruleMappingMap) {
        // Builds the comma-separated select list for the per-batch source query. It holds fixed
        // header fields under stable aliases, every mapped, rule and formula field, and the entry
        // and sub-entry id and seq columns. A null configuration gives null.
        if (config == null) {
            return null;
        }
        Set<String> srcFields = new HashSet<>(10);
        String sourceBillEntity = config.getString("sourcebill.id");// 源单实体
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBillEntity);
        // 单据id
        srcFields.add("id");

        // 单据编号
        if (mainEntityType.findProperty("billno") != null) {
            srcFields.add("billno");
        } else if (mainEntityType.findProperty("number") != null) {
            srcFields.add("number AS billno");
        } else {
            // 如果找不到合适的字段就默认一个空字段
            srcFields.add("'' AS billno");
        }

        // 记账日期
        if (mainEntityType.findProperty("bookdate") != null) {
            srcFields.add("bookdate");
        }
        // 审核日期
        if (mainEntityType.findProperty("auditdate") != null) {
            srcFields.add("auditdate");
        }
        // 单据类型
        if (mainEntityType.findProperty("billtype") != null && mainEntityType.findProperty("billtype").getPropertyType().getName().endsWith("DynamicObject")) {
            srcFields.add("billtype.billformid AS billtype ");
        } else if (mainEntityType.findProperty("docbilltype") != null && mainEntityType.findProperty("docbilltype").getPropertyType().getName().endsWith("DynamicObject")) {
            srcFields.add("docbilltype.billformid AS billtype ");
        } else {
            srcFields.add("'" + sourceBillEntity + "' AS billtype ");
        }
        // BOM
        if (mainEntityType.findProperty("bomid") != null) {
            // When bomid sits on an entry rather than the header, its path is prefixed with the
            // entry name, giving for example billentry.bomid AS bomid and billentry.bomid.version
            // AS bomversion.
            IDataEntityProperty bomid = mainEntityType.findProperty("bomid");
            IDataEntityType parentType = bomid.getParent();
            String name = bomid.getName();
            if (!(parentType instanceof MainEntityType)) {
                String extendName = bomid.getParent().getExtendName();
                name = extendName + "." + name;
            }

            srcFields.add(name + " AS bomid");
            srcFields.add(name + ".version AS bomversion");
        }

        Set<String> values = new HashSet<>(16);
        String entryEntity = "";
        String subEntryEntity = "";
        for (Map.Entry<String, String> fieldMapping : fieldMappingMap.entrySet()) {
            String value = fieldMapping.getValue();
            // A mapped value may hold several comma-separated paths; each is collected once in the
            // set.
            String[] splitValue = value.split(",");
            values.addAll(Arrays.asList(splitValue));
        }

        for (String value : values) {
            // The entry name comes from the first dotted path met in the set's iteration order.
            if (CadEmptyUtils.isEmpty(entryEntity) && value.contains(".")) {
                entryEntity = value.split("\\.")[0];
            }

            // A path with three parts, such as billentry.subentry.qty, names a sub-entry only if
            // the metadata shows it as a child of the chosen entry.
            if (CadEmptyUtils.isEmpty(subEntryEntity) && value.split("\\.").length >= 3) {
                String[] split = value.split("\\.");
                String subEntry = split[1];
                Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
                EntityType childreportentity = allEntities.get(subEntry);
                if (childreportentity != null && childreportentity.getParent() != null
                        && entryEntity.equals(childreportentity.getParent().getName())) {
                    subEntryEntity = subEntry;
                }
            }

            if (!CadEmptyUtils.isEmpty(value)) {
                srcFields.add(value);
            }

            // Material paths also get number and name columns under fixed aliases. Any path other
            // than plain material is aliased to material as well.
            if (value.endsWith("material.masterid") || value.endsWith("material")) {
                // 物料
                if (!"material".equals(value)) {
                    srcFields.add(value + " AS material");
                }
                // 物料编码
                srcFields.add(value + ".number AS materialNumber");
                // 物料名称
                srcFields.add(value + ".name AS materialName");

            }
            // 作业单位
            if (value.endsWith("repactivity")) {
                srcFields.add(value + ".unit AS repactivityunit");
            }
            // 车间
            if ("productworkshop".equals(value)) {
                srcFields.add(value + ".workshoporg");
            }
        }

        // 归集数据源关联的字段
        if (!CadEmptyUtils.isEmpty(ruleMappingMap)) {
            for (Map.Entry<String, String> ruleMapping : ruleMappingMap.entrySet()) {
                String value = ruleMapping.getValue();
                if (!CadEmptyUtils.isEmpty(value)) {
                    srcFields.add(value);
                }
            }
        }
        // 获取方案中的公式字段映射
        Map<String, Set<String>> formulaFieldMap = CostConfigService.getFormulaFieldMap(config);
        for (Map.Entry<String, Set<String>> formulaField : formulaFieldMap.entrySet()) {
            srcFields.addAll(formulaField.getValue());
        }

        // 移除分录字段
        srcFields.remove(entryEntity);
        srcFields.remove(subEntryEntity);
        String selectFields = String.join(",", srcFields);

        // 操作分录关联关系
        if (!CadEmptyUtils.isEmpty(entryEntity)) {
            // Header-only configurations use the bill id as entryId with seq 1, so every row
            // carries entryId and entryseq.
            selectFields += "," + entryEntity + ".id AS entryId," + entryEntity + ".seq AS entryseq";
        } else {
            selectFields += ",id AS entryId,1 AS entryseq";
        }
        // 目前仅取第二层
        if (!CadEmptyUtils.isEmpty(subEntryEntity)) {
            // Only one sub-entry level is selected.
            selectFields += "," + entryEntity + "." + subEntryEntity + ".id AS subentryId," + entryEntity + "." + subEntryEntity + ".seq AS subentryseq";
        }
        
        // 车间材料出库单是否返工
        if (("im_materialreqoutbill".equals(sourceBillEntity)
                || "im_mdc_mftproorder".equals(sourceBillEntity)
                || "im_mdc_mftreturnorder".equals(sourceBillEntity)
                || "im_mdc_mftfeedorder".equals(sourceBillEntity)
                || "im_mdc_omoutbill".equals(sourceBillEntity)
                || "im_mdc_omreturnbill".equals(sourceBillEntity)
                || "im_mdc_omfeedbill".equals(sourceBillEntity))
                && !selectFields.contains("billentry.isrework")) {
            selectFields += ",billentry.isrework";
        }
        return selectFields;
    }

    /**
     * 归集方案是否有更新
     * @param config
     * @param entityId
     * @return
     */
    private boolean checkConfigChanged(DynamicObject config, String entityId) {
        // Treats the configuration as changed when it was modified at or after the latest material
        // allocation collection for this org and app. For example, a last collection at 10:00 and
        // a modify time of 11:00 give a compare result below zero, so the result is true. It also
        // returns true when no collection report exists or the entity id is empty, which turns off
        // the differential step.
        if (kd.bos.util.StringUtils.isEmpty(entityId)) {
            return true;
        }
        Date modifyTime = config.getDate("modifytime");// 归集方案最后修改时间
        String appNum = config.getString("appnum");// 应用编码
        QFilter orgQf = new QFilter("org", "=", getMatAllocContext().getMatAllocArgs().getAcctOrgId());
        QFilter colObjQf = new QFilter("colobj", "=", CollectObjectEnum.MAT_ALLOC.getObj());
        QFilter appNumQf = new QFilter("appnum", "=", appNum);
        DynamicObjectCollection collectReports = QueryServiceHelper.query("cad_colreport", "coldate", new QFilter[] {orgQf, colObjQf, appNumQf}, "coldate desc");
        if (collectReports != null && collectReports.size() > 0) {
            return ((DynamicObject) collectReports.get(0)).getDate("coldate").compareTo(modifyTime) <= 0;
        }
        return true;
    }
    
}

package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.business.config.costcenter.CostCenterRelationService;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.CollConifgContext;
import kd.macc.cad.business.config.engine.CollConifgParam;
import kd.macc.cad.business.config.engine.IBillTransfer;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.business.config.engine.filter.CollConfigFilterService;
import kd.macc.cad.business.config.engine.helper.CollectEngineHelper;
import kd.macc.cad.business.config.engine.mapping.CollConfigMappingService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostChangeRecHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.BatchUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MaterialPropHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc：物料耗用归集执行
 */
public class MaterialTransferAction extends AbstractMatUseAction {

    private static final Log logger = LogFactory.getLog(MaterialTransferAction.class);
    /**
     * Extra select-field fragments for manufacturing-order, manufacturing-bill, inbound-bill and
     * process-report sources; each begins with a comma so that it can follow an existing field
     * list.
     */
    private static final String MFTORDER_SELECTFIELDS = ",treeentryentity.id AS nodeId, treeentryentity.pid AS pnodeId," +
            "treeentryentity.producttype AS producttype,treeentryentity.auxproperty AS auxpty,transactiontype.isprocedure " +
            "AS isprocedure,transactiontype.isrework AS isrework,treeentryentity.planstatus AS planstatus,treeentryentity.bizstatus AS " +
            "bizstatus,treeentryentity.taskstatus AS taskstatus,treeentryentity.closetime AS closetime";
    private static final String MFTMANUBILL_SELECTFIELDS = ",billentry.manubill AS manubill,billentry.manuentry AS manuentry";
    private static final String IMPRODUCEBILL_SELECTFIELDS = ",invscheme.number invschemenum";
    private static final String PROCESSREPORTBILL_SELECTFIELDS =",sumentry.repsubentryentity.id as sonid,sumentry.repsubentryentity.seq as sonseq";

    /**
     * Shared by doExecute, getSrcQFilters and getCollectParamsQFilter through its param object,
     * which holds the calculation org, cost centers, manufacturing orgs, target entity and app
     * number; doExecute replaces it with a fresh context on every non-eca run before filling the
     * param.
     */
    private CollConifgContext configContext = new CollConifgContext();
    /**
     * Acts as a cache: getValidCollConfigList returns this list unchanged whenever it is
     * non-empty, so a second call on the same instance ignores its arguments and skips the lookup.
     */
    private List<DynamicObject> collConfigList = new ArrayList<>();
    /**
     * These three services stay null until doExecute finds at least one valid scheme;
     * getSrcQFilters calls costCenterRelationService, so it depends on that set-up having run
     * first.
     */
    private CollConfigFilterService filterService;
    private CollConfigMappingService mappingService;
    private CostCenterRelationService costCenterRelationService;

    /**
     * Runs one whole collection for the current MatUseContext. The eca path only fills the context
     * maps from the engine; the other path also deletes, transfers and runs actions, and at the
     * end clears the four per-run context maps so nothing from this run leaks into the next.
     * Progress is refreshed at the start of the eca path and at the end of the other path.
     */
    @Override
    protected void doExecute() {
        // 获取上下文上的材料耗用配置参数
        MatUseContext context = getMatUseContext();
        MatUseArgs collectionArgs = context.getMatUseArgs();
        String appNum = context.getMatUseArgs().getAppNum();
        Map<Long, Long> costAccountPeriodMap = collectionArgs.getCostAccountPeriodMap();
        CollectReport collectReport = context.getCollectReport();
        List<Long> manuOrgs = collectionArgs.getManuOrgs();
        // Starts as an empty array rather than null so that the toArray and Arrays.asList calls
        // further down always receive an array, even when no manufacturing org was chosen.
        Long[] manuOrgIds = new Long[0];
        if(!CadEmptyUtils.isEmpty(manuOrgs)){
            manuOrgIds = manuOrgs.toArray(new Long[0]);
        }
        TransferResult transferResult = null;
        // Only the value "eca" takes this engine-based path; every other app number, including
        // unknown ones, takes the scheme-and-action path below.
        if ("eca".equals(appNum)) {
            logger.info("服务成本");
            refreshProgress(ResManager.loadKDString("开始字段映射方案转换。", "MaterialTransferAction_19", "macc-cad-mservice", new Object[0]), 2, 10, true);
            // For eca the engine is built with no manufacturing orgs at all, whatever the
            // arguments held, so it is not narrowed by manufacturing org.
            manuOrgIds = new Long[0];
            logger.info("成本账簿与当前期间：{}", costAccountPeriodMap);
            //服务成本归集需要考虑启用了多个成本账簿的情况
            for (Map.Entry<Long, Long> costAccountPeriod : costAccountPeriodMap.entrySet()) {
                logger.info("当前成本账簿与期间：{}", costAccountPeriod);
                // The cost account on the shared arguments is overwritten for every entry, so
                // after the loop it holds the id of the last account visited in the period map.
                collectionArgs.setCostAccountId(costAccountPeriod.getKey());
                // Each engine gets the account and its current period from the map entry, the cost
                // centers from the arguments and "aca_matalloc" as its target entity.
                CollConfigEngine configEngine = CollConfigEngine.buildEngine(collectionArgs.getAcctOrgId(), costAccountPeriod.getKey(),
                        costAccountPeriod.getValue(), manuOrgIds, collectionArgs.getCostCenterIds().toArray(new Long[0]), "aca_matalloc",
                        context.getAcctOrgObjRules(), collectionArgs.getAppNum());
                transferResult = configEngine.getTargetDynamicObject(context.getCollectReport(), null, null);

                Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = transferResult.getConfigSrcAndTargetBillMap();
                logger.info("configSrcAndTargetBillsMap的大小：{}", configSrcAndTargetBillsMap.size());
                // putAll stores the same inner map objects, so rows that dealCostAccountInfo
                // removes below also vanish from the context map; when a scheme key repeats across
                // cost accounts, the later account's map replaces the earlier one.
                context.getConfigSrcAndTargetBillsMap().putAll(configSrcAndTargetBillsMap);
                context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
                context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());
                // 剔除不属于当前组织成本账簿的源单
                this.dealCostAccountInfo(collectionArgs.getOrgCostAccountList(), configSrcAndTargetBillsMap);
            }
        }else {
            // The action list depends only on appNum: six actions for "sca", seven for "aca", and
            // an empty list otherwise, in which case batches are transferred but no action runs on
            // them.
            List<IMatUseAction> matUseActions = initializeActions(appNum);
            configContext = new CollConifgContext();
            CollConifgParam param = new CollConifgParam();
            param.setAppnum(collectionArgs.getAppNum());
            param.setCalOrgId(collectionArgs.getAcctOrgId());
            // No cost account is set, so filters built later from this param get a null cost
            // account id.
            param.setCostAccountId(null);
            param.setManuOrgIds(manuOrgIds);
            param.setCostCenterIds(collectionArgs.getCostCenterIds().toArray(new Long[0]));
            param.setTargetEntity(collectionArgs.getEntityId());
            configContext.setParam(param);
            // 有效方案id集合，用于清理历史方案生成的单据
            Set<Long> allCollconfigIds = new HashSet<>(10);
            // Seeding 0 means the "collconfig not in" query in delHistoryCollConfigData never
            // treats bills whose scheme id is 0 as history to be deleted.
            allCollconfigIds.add(0L);
            // If the collConfigList field is already non-empty, the cached list is returned and
            // allCollconfigIds is left as it is.
            collConfigList = getValidCollConfigList(context, collectionArgs.getEntityId(), allCollconfigIds);
            if(!CadEmptyUtils.isEmpty(collConfigList)){
                mappingService = new CollConfigMappingService();
                filterService = new CollConfigFilterService();
                costCenterRelationService = new CostCenterRelationService();
                // 读取成本归集配置方案的字段映射关系、过滤条件
                Map<Long, Map<String, String>> collConfigMappingMap = mappingService.getCollConfigMappingMap(collConfigList);
                Map<Long, Map<String, String>> collSelectValueMappingMap = mappingService.getCollSelectValueMappingMap(collConfigList);
                Map<Long, Map<String, String>> collConfigRuleMappingMap = mappingService.getCollConfigRuleMappingMap(collConfigList);
                Map<Long, List<QFilter>> collConfigFilterMap = filterService.getCollConfigFilterMap(collConfigList);
                // 获取成本中心对应的来源数据
                List<Map<String,Date>> importScopeDate = SysParamHelper.getImportScopeDate(context.getMatUseArgs().getAcctOrgId(), context.getMatUseArgs().getAppNum());
                // Keys of this map have the form "sourceType@id", which the loop below splits
                // apart.
                Map<String, List<DynamicObject>> costCenterSourceDataMap = costCenterRelationService.getCostCenterSourceDataMap(context.getMatUseArgs().getCostCenterIds().toArray(new Long[0]), importScopeDate);
                configContext.setCostCenterSourceDataMap(costCenterSourceDataMap);
                // Regroups the source data ids by source type. For example the keys
                // "bos_adminorg@12" and "bos_adminorg@15" give {"bos_adminorg": [12, 15]}; a key
                // without "@" is skipped, and a non-numeric id part would make Long.parseLong
                // throw.
                Map<String, Set<Long>> costCentersourceTypeDataMap = new HashMap<>(16);
                costCenterSourceDataMap.forEach((ccs, obj) -> {
                    String[] srcDataStr = ccs.split("@");
                    if (srcDataStr.length < 2) {
                        return;
                    }
                    String sourceType = srcDataStr[0];
                    Long sourceData = Long.parseLong(srcDataStr[1]);
                    costCentersourceTypeDataMap.computeIfAbsent(sourceType, p -> new HashSet<>(10)).add(sourceData);
                });
                // Only old users get a business-range map; for others billRangeMap is null and no
                // scheme is skipped by range.
                Boolean isOldUserForSysParamBizRange = ImportServiceHelper.isOldUserForSysParamBizRange();
                // 老客户：获取单据范围内参数
                Map<String,List<Long>> billRangeMap =
                        isOldUserForSysParamBizRange ? this.getBillRangeMap(context.getMatUseArgs().getAcctOrgId(),
                                context.getMatUseArgs().getCostCenterIds(), collectionArgs.getEntityId(), context.getMatUseArgs().getAppNum(),collectReport) : null;
                context.getCollConfigMappingMap().putAll(collConfigMappingMap);
                context.getCollConfigRuleMappingMap().putAll(collConfigRuleMappingMap);
                // When this returns false, the difference check inside the loop can skip unchanged
                // source entries. The history cleanup that follows must run before the per-scheme
                // loop, because it works through the shared existing-bill map, which each scheme
                // then clears at its start.
                boolean disableCollectReport = CollectReportHelper.disableCollectReport();
                //先清除历史方案生成的数据
                this.delHistoryCollConfigData(collConfigList,collectionArgs,collConfigRuleMappingMap,allCollconfigIds);
                //按源单和计算方法分组成本归集配置
                Map<String, List<DynamicObject>> souCollConfigsMap = Maps.newHashMapWithExpectedSize(10);
                // Schemes are grouped by "source bill id@calculation method"; two schemes that
                // read the same source bill with the same method end up in one group of size two
                // and share one source-entry-id set.
                for (DynamicObject config : collConfigList) {
                    String sourcebill = config.getString("sourcebill.id") + "@" + config.getString("calmethod");
                    souCollConfigsMap.computeIfAbsent(sourcebill, t -> new ArrayList<>()).add(config);
                }
                // Uses only the target entity of the first scheme in the list to look up entries
                // already collected in the month before the collection start.
                Set<Long> lastSourceEntryIds = getlastMonthSourceEntryIds(collConfigList.get(0).getString("costbill.id"));
                context.setLastSourceEntryIds(lastSourceEntryIds);
                // Batch size comes from a background parameter, 50000 when it is not set; it
                // bounds how many entry ids go into one query and one transfer.
                int batchSize = CadBgParamUtils.getCadParamForInt("matUseCollBatch", 50000);
                // A group with more than one scheme gets a fresh set that each scheme except the
                // last fills with the source entry ids of its bills, so later schemes in the group
                // can see them; a single-scheme group gets null, which switches that step off.
                for (List<DynamicObject> cofigList : souCollConfigsMap.values()) {
                    if(cofigList.size() > 1){
                        getMatUseContext().setSourceEntryIds(new HashSet<>());
                    }else{
                        getMatUseContext().setSourceEntryIds(null);
                    }

                    // A one-element array serves as a counter the lambda can change; it counts how
                    // many schemes of this group have started, to tell the last one apart.
                    int[] execIndex = {0};
                    // Each return inside this lambda leaves only the current scheme; the remaining
                    // schemes of the group still run.
                    cofigList.forEach(collConfig ->{
                        execIndex[0] = execIndex[0] +1;
                        // These context maps are reset per scheme so existing bills, bill numbers
                        // and new bills from the previous scheme cannot be matched or deleted
                        // under this one.
                        getMatUseContext().getIdEntryIdCompleteMap().clear();
                        getMatUseContext().getExistBillNos().clear();
                        getMatUseContext().getNewBillList().clear();
                        long configId = collConfig.getLong("id");
                        String targetBillEntity = collConfig.getString("costbill.id");
                        // Existing bills are looked up for this scheme id and source type only;
                        // the result may be null when order entry ids were chosen but the scheme
                        // maps no "probill" control field.
                        String sourceBillEntity = collConfig.getString("sourcebill.id");
                        //查询已存在的材料耗用归集单据
                        DataSet existsMatUseBill = this.getExistsMatUseBill(collectionArgs.getAcctOrgId(), collectionArgs.getCostCenterIds(),
                                collectionArgs.getManuOrgs(),collectionArgs.getMftOrderEntryIds(),
                                collConfigRuleMappingMap.get(collConfig.getLong("id")),
                                sourceBillEntity, targetBillEntity, collectionArgs.getAppNum(),collectionArgs.getCollectParamMap(),collConfig.getLong("id"),null);

                        // 从映射字段中取分录实体名
                        String entryEntityName = "";
                        // Takes the entry entity name from the prefix of any mapped field path
                        // that contains a dot. For example the value
                        // "billentry.material,billentry.qty" gives "billentry"; if several
                        // prefixes occur, the last one seen in the map's iteration wins, and with
                        // none the name stays empty.
                        Map<String, String> fieldMappingMap = collConfigMappingMap.get(configId);
                        if (!CadEmptyUtils.isEmpty(fieldMappingMap)) {
                            for(String value : fieldMappingMap.values()){
                                String[] split = StringUtils.split(value, ",");
                                for(String fieldName : split){
                                    String[] fieldNames = StringUtils.split(fieldName, ".");
                                    if(fieldNames.length > 1){
                                        entryEntityName = fieldNames[0];
                                    }
                                }
                            }
                        }
                        Map<String, String> selectValueMappingMap = collSelectValueMappingMap.get(configId);
                        Map<String, String> ruleMappingMap = collConfigRuleMappingMap.get(configId);

                        // 旧客户：根据业务范围进行过滤
                        if(isOldUserForSysParamBizRange){
                            // A "norange" key switches range filtering off; otherwise a source
                            // bill missing from the map, or mapped to no cost centers, skips the
                            // scheme. Any narrowed cost center ids are written into the shared
                            // param and stay in place for the schemes that follow in this run.
                            if(billRangeMap != null && !billRangeMap.containsKey("norange")){
                                if(!billRangeMap.containsKey(sourceBillEntity)){
                                    logger.info("源单：【" + sourceBillEntity + "】，不在目标单【" + targetBillEntity + "】设置的归集单据范围内");
                                    return;
                                }else{
                                    List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
                                    if(CadEmptyUtils.isEmpty(ccsIds)){
                                        logger.info("源单：【" + sourceBillEntity + "】，目标单【" + targetBillEntity + "】，没有需要归集的成本中心");
                                        return;
                                    }else{
                                        // 业务范围内的成本中心过滤
                                        configContext.getParam().setCostCenterIds(ccsIds.toArray(new Long[0]));
                                    }
                                }
                            }
                        }

                        // 获取源单对应的成本中心条件 + 生产组织条件 + 生产订单行id条件 + 导入范围条件
                        List<QFilter> collConfigFilter = ImportServiceHelper.getSrcQFilters(configContext.getParam().getCalOrgId(),
                                Arrays.asList(configContext.getParam().getCostCenterIds()),
                                Arrays.asList(configContext.getParam().getManuOrgIds()), collConfig, collConfigFilterMap,
                                fieldMappingMap, selectValueMappingMap, costCentersourceTypeDataMap,
                                collectionArgs.getMftOrderEntryIds(), collectionArgs.getCollectParamMap(), configContext.getParam().getCostAccountId(),
                                configContext.getParam().getCurPeriodId(), configContext.getParam().getAppnum(), configContext.getConfigProEntryIdWorkCenterMap(), collectReport);

                        //  获取需要查询的源单字段：映射字段，控制参数字段、控制参数字段依赖字段等
                        String selectFields = CollectEngineHelper.getSrcSelectFields(collConfig, fieldMappingMap, ruleMappingMap);

                        // With no fields to select the scheme is skipped entirely, including the
                        // deletion of its leftover existing bills at the end of the lambda.
                        if (CadEmptyUtils.isEmpty(selectFields)) {
                            return;
                        }

                        logger.info("查询源单过滤条件：{}",collConfigFilter);
                        // The entry id column is then named like "billentry.id". With no entry
                        // entity the bill id is used instead.
                        if(!CadEmptyUtils.isEmpty(entryEntityName)){
                            entryEntityName = entryEntityName.concat(".id");
                        }else{
                            entryEntityName = "id";
                        }
                        // This first query reads only the bill id, audit date and, when present,
                        // the entry id, newest bill first; the full field list is read later, one
                        // batch of entry ids at a time.
                        DataSet sourceBills = QueryServiceHelper.queryDataSet("MaterialTransferAction_doExecute", sourceBillEntity, "id".equals(entryEntityName) ? "id,auditdate" : "id,auditdate,".concat(entryEntityName),
                                collConfigFilter.toArray(new QFilter[0]), "id desc");
                        //差量归集：根据差量归集前配置方案本期的成本归集单，据此判断本期对应源单是否有变更
                        logger.info("差量归集判断:归集报告开启状态{}",disableCollectReport);
                        // The difference step is attempted only when collection reports are
                        // enabled, the scheme counts as unchanged and existing bills were found.
                        long diffTime = System.currentTimeMillis();
                        if(!disableCollectReport){
                            boolean isChanged = checkConfigChanged(collConfig,targetBillEntity);
                            logger.info("差量归集判断:成本归集配置方案:{},改变状态:{}",collConfig.getString("number"),isChanged);
                            if(!isChanged && existsMatUseBill != null && !existsMatUseBill.isEmpty()){
                                // An inner join on entry id equal to sourcebillentryid and audit
                                // date equal to nsrcauditdate finds source entries already
                                // collected and not re-audited since. For example, entry 501 with
                                // audit date D against existing bill 9001 carrying nsrcauditdate D
                                // yields the pair (501, 9001). The join works on copies so that
                                // both data sets can still be filtered afterwards.
                                DataSet notChangeDs = sourceBills.copy().join(existsMatUseBill.copy(), JoinType.INNER)
                                        .on(entryEntityName, "sourcebillentryid")
                                        .on("auditdate", "nsrcauditdate")
                                        .select(new String[]{entryEntityName},new String[]{"id as matUseId"})
                                        .finish();
                                if(notChangeDs != null && !notChangeDs.isEmpty()){
                                    Set<Long> sourceEntryIds = new HashSet<>(512);
                                    Set<Long> targetIds = new HashSet<>(512);
                                    for (Row notChangeD : notChangeDs) {
                                        sourceEntryIds.add(notChangeD.getLong(entryEntityName));
                                        targetIds.add(notChangeD.getLong("matUseId"));
                                    }
                                    logger.info("差量归集判断：方案：{}有{}条分录数据未改变，剔除", collConfig.getString("number"),sourceEntryIds.size());
                                    // Matched entries leave the source set and their bills leave
                                    // the existing set, so they are neither collected again nor
                                    // deleted as leftovers at the end of this scheme.
                                    if(!sourceEntryIds.isEmpty()){
                                        // Copied into a final local because the anonymous filter
                                        // class cannot read the reassigned entryEntityName.
                                        String finalEntryEntityName = entryEntityName;
                                        sourceBills = sourceBills.filter(new FilterFunction() {
                                            public boolean test(Row row) {
                                                return !sourceEntryIds.contains(row.getLong(finalEntryEntityName));
                                            }
                                        });
                                    }
                                    if(!targetIds.isEmpty()){
                                        existsMatUseBill = existsMatUseBill.filter(new FilterFunction() {
                                            public boolean test(Row row) {
                                                return !targetIds.contains(row.getLong("id"));
                                            }
                                        });
                                    }
                                }
                            }
                        }
                        logger.info("差量归集判断：差量处理,耗时：{}ms",System.currentTimeMillis()-diffTime);
                        // The map was cleared at the start of this scheme, so it is filled here
                        // from the existing bills that remain after the difference step, and the
                        // bill number set gets every bill number that was loaded.
                        if(getMatUseContext().getIdEntryIdCompleteMap().isEmpty()){
                            Map<String, DynamicObject> existsEntryIdCompleteMap = this.groupEntryIdCompleteMap(existsMatUseBill,getMatUseContext().getExistBillNos());
                            if(!CadEmptyUtils.isEmpty(existsEntryIdCompleteMap)){
                                getMatUseContext().getIdEntryIdCompleteMap().putAll(existsEntryIdCompleteMap);
                            }
                        }
                        // 数据拆分迭代
                        List<List<Long>> partitionIds = BatchUtils.batchDataByEntryId(sourceBills, batchSize,entryEntityName);
                        logger.info("材料耗用归集分批：方案编号：{}，分批id结束，共:{}批",collConfig.getString("number"),partitionIds.size());
                        for (int i = 0; i < partitionIds.size(); i++) {
                            context.getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】分批处理", "MaterialTransferAction_24", "macc-cad-mservice", new Object[0]), collConfig.getString("number")));
                            context.getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("当前第【%1$s】批，共【%2$s】批。", "MaterialTransferAction_25", "macc-cad-mservice", new Object[0]), i+1, partitionIds.size()));
                            // 每批清理map
                            getMatUseContext().getNewBillList().clear();
                            getMatUseContext().getConfigSrcAndTargetBillsMap().clear();
                            long start = TimeServiceHelper.now().getTime();
                            List<Long> entryIdList = partitionIds.get(i);
                            logger.info("材料耗用归集分批：开始分批作业:第{}批，单据数量{}",i,entryIdList.size());
                            if (!CadEmptyUtils.isEmpty(entryIdList)) {
                                // The entry-id filter uses the same column name the batches were
                                // built from, either "<entry>.id" or the bill "id".
                                QFilter entryIdQf = new QFilter(entryEntityName, "in", entryIdList);
                                // 查询需要归集的源单数据
                                DynamicObjectCollection resResults = QueryServiceHelper.query(sourceBillEntity, selectFields, new QFilter[]{entryIdQf});
                                //更新对应物料的属性
                                MaterialPropHelper.queryMaterialPropAndSet(resResults,selectFields);
                                // 根据转换规则，生成目标数据包
                                IBillTransfer billTransfer = IBillTransfer.getTransferInstance(collectionArgs.getEntityId(),collectionArgs.getAppNum());
                                // The transfer reads the shared configContext, including the
                                // route-entry and work-center map that the source filters stored
                                // for this scheme.
                                BillTransferResult result = billTransfer.doTransfer(resResults.toArray(new DynamicObject[0]), collConfig, configContext);
                                logger.info("材料耗用归集分批：转换结果：{},耗时:{}",context.getConfigSrcAndTargetBillsMap().size(), TimeServiceHelper.now().getTime()-start);
                                // 转换结果放入上下文
                                context.getConfigSrcAndTargetBillsMap().put(collConfig, result.getSrcAndTargetBillsMap());
                                // Actions run in the order set up by initializeActions, all on the
                                // same context, and each sees only this batch's entry under the
                                // scheme key in the source-to-target map.
                                for (IMatUseAction matUseAction : matUseActions) {
                                    long actionTime = System.currentTimeMillis();
                                    matUseAction.setContext(context);
                                    matUseAction.execute();
                                    logger.info("材料耗用归集分批：材料耗用归集引入-action：{},耗时：{}ms", matUseAction.getClass().getSimpleName(),System.currentTimeMillis()-actionTime);
                                }
                                long end = TimeServiceHelper.now().getTime();
                                logger.info("材料耗用归集分批：第{}批作业结束,耗时：{}", i, end - start);
                            }
                        }
                        // 没有源单数据时仍执行各action
                        if (CadEmptyUtils.isEmpty(partitionIds)) {
                            // With no source data the actions still run once on empty maps, so any
                            // steps they perform on existing bills still take place for this
                            // scheme.
                            getMatUseContext().getNewBillList().clear();
                            getMatUseContext().getConfigSrcAndTargetBillsMap().clear();
                            for (IMatUseAction matUseAction : matUseActions) {
                                long actionTime = System.currentTimeMillis();
                                matUseAction.setContext(context);
                                matUseAction.execute();
                                logger.info("材料耗用归集分批：材料耗用归集引入-action：{},耗时：{}ms", matUseAction.getClass().getSimpleName(),System.currentTimeMillis()-actionTime);
                            }
                        }
                        String sourceBillName = collConfig.getString("sourcebill.id");
                        getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”,数据处理完成。", "MaterialTransferAction_20", "macc-cad-mservice", new Object[0]), collConfig.getString("number")));
                        // Deletes the existing bills still left in the map once all batches ran,
                        // with their allocation bills and change records, and reports the count.
                        int delNum = this.deleteMaterialBillForNoSrource(getMatUseContext().getIdEntryIdCompleteMap(), sourceBillName, collConfig.getString("number"));
                        getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据%s条。", "MaterialTransferAction_15", "macc-cad-mservice", new Object[0]), delNum));
                        // After every scheme except the last in a multi-scheme group, this
                        // scheme's bills are read again and their source entry ids are added to
                        // the shared set for the schemes still to come; a null result adds
                        // nothing.
                        if(getMatUseContext().getSourceEntryIds() != null && execIndex[0] < cofigList.size()){
                            DataSet existUseBill = getExistsMatUseBill(collectionArgs.getAcctOrgId(), collectionArgs.getCostCenterIds(),
                                    collectionArgs.getManuOrgs(),collectionArgs.getMftOrderEntryIds(),
                                    collConfigRuleMappingMap.get(collConfig.getLong("id")),
                                    sourceBillEntity, targetBillEntity, collectionArgs.getAppNum(),
                                    collectionArgs.getCollectParamMap(),collConfig.getLong("id"),null);
                            Set<Long> sourceEntryIds = getMatUseContext().getSourceEntryIds();
                            if (existUseBill != null) {
                                for (Row row : existUseBill) {
                                    sourceEntryIds.add(row.getLong("sourcebillentryid"));
                                }
                            }
                        }
                    });
                }
            }
            // Progress -1 and false mark the run as finished; the context maps are then cleared so
            // their contents do not outlive this run.
            refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "MaterialTransferAction_21", "macc-cad-mservice", new Object[0]), -1, 0, false);
            getMatUseContext().getIdEntryIdCompleteMap().clear();
            getMatUseContext().getExistBillNos().clear();
            getMatUseContext().getNewBillList().clear();
            getMatUseContext().getConfigSrcAndTargetBillsMap().clear();
        }
    }

    /**
     * 获取采集开始日期前一个月内已归集的源单分录id
     */
    private Set<Long> getlastMonthSourceEntryIds(String entityId){
        // Returns an empty set unless the parameter "matcollectlastck" equals 1, which is also its
        // default, or when no import start date is configured.
        Set<Long> ids = Sets.newHashSetWithExpectedSize(10);
        if(1 != CadBgParamUtils.getScmParamForInt("matcollectlastck", 1)){
            return ids;
        }
        MatUseArgs collectionArgs = getMatUseContext().getMatUseArgs();
        List<Map<String, Date>> listDateMap =  SysParamHelper.getImportScopeDate(collectionArgs.getAcctOrgId(), collectionArgs.getAppNum());
        if (CadEmptyUtils.isEmpty(listDateMap) || listDateMap.get(0).get("start") == null) {
            return ids;
        }
        //采集开始日期
        Date colStartDate = listDateMap.get(0).get("start");
        // The window runs from one month before the collection start to the day before it; a start
        // on day 15 of a month gives a window from day 15 of the previous month to day 14.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(colStartDate);
        //采集开始日期的上一个月
        calendar.add(Calendar.MONTH, -1);
        Date startDate = calendar.getTime();
        //采集开始日期的前一天
        calendar.setTime(colStartDate);
        calendar.add(Calendar.DATE, -1);
        Date endDate = calendar.getTime();
        // Guards against an empty window; the query below is only issued for a valid range.
        if(startDate.after(endDate)){
            return ids;
        }
        // Restricts to the accounting org, the chosen cost centers and the app number, plus
        // manufacturing orgs and order entry ids when those were chosen.
        QFilter orgQf = new QFilter("org", "=",collectionArgs.getAcctOrgId());
        orgQf.and(new QFilter("costcenter", "in", collectionArgs.getCostCenterIds()));
        QFilter appnumQf = new QFilter("appnum", "=", collectionArgs.getAppNum());
        if (!CadEmptyUtils.isEmpty(collectionArgs.getManuOrgs())) {
            orgQf.and(new QFilter("manuorg", "in", collectionArgs.getManuOrgs()));
        }
        if (!CadEmptyUtils.isEmpty(collectionArgs.getMftOrderEntryIds())) {
            orgQf.and("entryentity.costobject.probill", "in", collectionArgs.getMftOrderEntryIds());
        }
        QFilter bookDateQf = new QFilter("bookdate", ">=",startDate);
        bookDateQf.and(new QFilter("bookdate", "<=",endDate));
        // Reads one row per bill entry, so the result is the set of distinct source entry ids
        // found in bills booked within the window.
        DataSet ds = QueryServiceHelper.queryDataSet("ExistsMatUseBill", entityId,
                "entryentity.sourcebillentryid sourcebillentryid",
                new QFilter[]{orgQf, bookDateQf, appnumQf}, null);
        for (Row row : ds) {
            ids.add(row.getLong("sourcebillentryid"));
        }
        return ids;
    }

    /**
     * 删除不在当前有效方案内的历史方案生成的材料耗用归集单
     */
    private void delHistoryCollConfigData(List<DynamicObject> collConfigList,MatUseArgs collectionArgs,
                                          Map<Long, Map<String, String>> collConfigRuleMappingMap,
                                          Set<Long> allCollconfigIds){
        // With no valid scheme there is nothing to compare against, so nothing is deleted.
        if(collConfigList.isEmpty()){
           return;
        }
        // Only the first scheme supplies the entities and the probill rule map for the lookup.
        DynamicObject config = collConfigList.get(0);
        String targetBillEntity = config.getString("costbill.id");
        String sourceBillEntity = config.getString("sourcebill.id");
        // Passing -1 with a non-null id set selects the "collconfig not in" branch, which also
        // drops the source-type filter, so it finds bills of any source type whose scheme is not
        // in the valid set.
        DataSet existsMatUseBill = this.getExistsMatUseBill(collectionArgs.getAcctOrgId(), collectionArgs.getCostCenterIds(),
                collectionArgs.getManuOrgs(),collectionArgs.getMftOrderEntryIds(),
                collConfigRuleMappingMap.get(config.getLong("id")),
                sourceBillEntity, targetBillEntity, collectionArgs.getAppNum(),collectionArgs.getCollectParamMap(),-1,allCollconfigIds);
        if(existsMatUseBill == null || existsMatUseBill.isEmpty()) {
            return;
        }
        // A null bill-number set is passed so history bills are not recorded as existing bill
        // numbers.
        Map<String, DynamicObject> existsEntryIdCompleteMap = this.groupEntryIdCompleteMap(existsMatUseBill,null);
        logger.info("需要删除的历史归集配置方案的单据数量：{}",existsEntryIdCompleteMap.size());
        if(!CadEmptyUtils.isEmpty(existsEntryIdCompleteMap)){
            // The history bills go into the shared existing-bill map and are then deleted from it
            // together with anything else it holds.
            getMatUseContext().getIdEntryIdCompleteMap().putAll(existsEntryIdCompleteMap);
        }
        int delNum = this.deleteMaterialBillForNoSrource(getMatUseContext().getIdEntryIdCompleteMap(), null, ResManager.loadKDString("历史方案", "MaterialTransferAction_22", "macc-cad-mservice", new Object[0]));
        getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("历史方案删除单据%s条。", "MaterialTransferAction_23", "macc-cad-mservice", new Object[0]), delNum));
    }

    /**
     * 成本归集配置方案是否改变了：取上次归集报告创建时间  VS  配置方案的修改时间；
     */
    private boolean checkConfigChanged(DynamicObject config,String entityId){
        // A blank entity counts as changed, which switches the difference step off for the scheme.
        if(kd.bos.util.StringUtils.isEmpty(entityId)){
            return true;
        }
        Date modifyTime = config.getDate("modifytime");
        String appNum = config.getString("appnum");
        QFilter orgQf = new QFilter("org","=",getMatUseContext().getMatUseArgs().getAcctOrgId());
        QFilter colObjQf = new QFilter("colobj","=","mat");
        QFilter appNumQf = new QFilter("appnum","=",appNum);
        // Reads only the coldate of the newest material collection report for this org and app
        // number.
        DynamicObjectCollection collectReports = QueryServiceHelper.query("cad_colreport", "coldate", new QFilter[]{orgQf, colObjQf,appNumQf},"coldate desc",1);
        if(collectReports != null && collectReports.size() > 0){
            // True when that report is not later than the scheme's modify time, so the scheme
            // counts as unchanged only when it was last modified before the latest report; with no
            // report it counts as changed.
            return collectReports.get(0).getDate("coldate").compareTo(modifyTime) <= 0;
        }
        return true;
    }

    /**
     * 剔除组织、成本账簿、币种与当前归集不符的源单。
     *
     * @param orgCostAccountList      账簿、期间信息
     * @param configSrcAndTargetBillsMap      配置方案、源单及目标单的map
     */
    private void dealCostAccountInfo(List<Map<String, Object>> orgCostAccountList,Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap) {
        // Builds matching keys with '@' after each part: a book entry with org 100, costaccountId
        // 5 and currencyId 1 gives "100@5@1@".
        char splitSign = '@';
        // 获取成本账簿，主业务组织，币种信息
        Set<String> costAccountInfos = new HashSet<>(orgCostAccountList.size());
        List<String> needFields = new ArrayList<>(4);
        needFields.add("org");
        needFields.add("costaccountId");
        needFields.add("currencyId");
        for (Map<String, Object> orgCostAccount : orgCostAccountList) {
            StringBuilder sg = new StringBuilder();
            for (String needField : needFields) {
                sg.append(orgCostAccount.get(needField)).append(splitSign);
            }
            costAccountInfos.add(sg.toString());
        }
        // 遍历目标map，生成主业务组织，币种信息
        needFields.clear();
        needFields.add("calorg");
        needFields.add("costaccount");
        needFields.add("localcurrency");
        // Each source bill gets a key from calorg, costaccount and localcurrency, and those
        // missing from the bill are left out of the key; a bill with calorg 100, costaccount 5 and
        // localcurrency 1 matches "100@5@1@" and stays, while one lacking a property gets a
        // shorter key and is removed.
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBills : configSrcAndTargetBillsMap.entrySet()) {
            Map<DynamicObject, DynamicObject> srcAndTargetBills = configSrcAndTargetBills.getValue();
            // Removal goes through the iterator so that entries can be dropped from the inner map
            // while looping over it.
            Iterator<Map.Entry<DynamicObject, DynamicObject>> it = srcAndTargetBills.entrySet().iterator();
            while (it.hasNext()) {
                DynamicObject srcBill = it.next().getKey();
                StringBuilder sg = new StringBuilder();
                for (String needField : needFields) {
                    if(srcBill.containsProperty(needField)) {
                        sg.append(srcBill.getString(needField)).append(splitSign);
                    }
                }
                    if (!costAccountInfos.contains(sg.toString())) {
                        logger.info("remove的内容为：{}",sg);
                        it.remove();
                    }
            }
        }

    }

    /**
     * 获取有效的成本归集配置方案
     *
     * @param context         上下文
     * @param targetEntity    目标单实体
     * @param collconfigIds   方案id集合
     */
    public List<DynamicObject> getValidCollConfigList(MatUseContext context, String targetEntity,
                                                      Set<Long> collconfigIds) {
        // Returns the cached field whenever it is non-empty; otherwise the lookup below runs and
        // its result is returned without being stored in the field.
        if (collConfigList != null && collConfigList.size() > 0) {
            return collConfigList;
        }
        List<DynamicObject> values = new ArrayList<>(context.getRulesMap().values());
        // 获取成本归集配置方案
        Set<String> calMethodTypes = new HashSet<>(10);
        // Rule keys are split on "@": with three parts the middle one is taken as a calculation
        // method type, with four parts the third, so "a@b@c" gives "b" and "a@b@c@d" gives "c";
        // keys of any other length add nothing.
        for (Map.Entry<String, DynamicObject> ruleMap : context.getRulesMap().entrySet()) {
            String key = ruleMap.getKey();
            String[] split = key.split("@");
            if (split.length == 3) {
                calMethodTypes.add(split[1]);
            } else if(split.length == 4) {
                calMethodTypes.add(split[2]);
            }
        }
        Set<Long> calcDimensionIds = new HashSet<>(10);
        // Gathers the costcalcdimension of every rule so the scheme lookup matches those
        // dimensions.
        values.forEach(p -> calcDimensionIds.add(p.getLong("costcalcdimension")));
        return ImportServiceHelper.getCollConfigs(context.getMatUseArgs().getAcctOrgId(), context.getMatUseArgs()
                .getCostAccountId(), calMethodTypes, calcDimensionIds, targetEntity, context.getMatUseArgs()
                .getAppNum(),collconfigIds);
    }

    /**
     * 获取单据范围内参数map（返回空map或者不返回map，这两种返回值所代表的业务意义不同）
     */
    private Map<String,List<Long>> getBillRangeMap(Long accountOrg,List<Long> costCenters,String targetEntity,String appNum,CollectReport collectReport){
        // A map holding "norange" means no range filtering; an empty map, returned for a blank
        // target entity, makes doExecute skip every scheme, while a null map from the caller means
        // no range check at all.
        Map<String,List<Long>> billRangeMap = new HashMap<>(16);
        if(CadEmptyUtils.isEmpty(targetEntity)){
            return billRangeMap;
        }
        // Each target entity reads its own range parameter; planned output bills are ranged only
        // for "aca", and any other target entity gets "norange".
        switch (targetEntity) {
            case "cad_plannedoutputbill":
                if("aca".equals(appNum)){
                    billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters,
                            "plancollectrange", appNum, collectReport);
                }else{
                    billRangeMap.put("norange", new ArrayList<>());
                }
                break;
            case "cad_factnedoutputbill":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters,
                        "billrange", appNum, collectReport);
                break;
            case "sca_matusecollect":
            case "aca_matusecollect":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters,
                        "matcollectrange", appNum, collectReport);
                break;
            case "sca_resourceuse":
                billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters,
                        "resourcerange", appNum, collectReport);
                break;
            default:
                billRangeMap.put("norange", new ArrayList<>());
                break;
        }
        return billRangeMap;
    }

    /**
     * 获取源单查询过滤条件
     */
    private List<QFilter> getSrcQFilters(DynamicObject config, Map<Long, List<QFilter>> collConfigFilterMap,
                                         Map<String, String> fieldMappingMap, Map<String, String> selectValueMappingMap,
                                         Map<String, Set<Long>> costCentersourceTypeDataMap,List<Long> mftOrderEntryIds,
                                         CollectReport collectReport) {
        // The "1 != 1" filter never matches, so when the method returns the list holding only it,
        // the source query yields no rows.
        List<QFilter> filters = new ArrayList<>(10);
        // 增加恒不成立的过滤
        QFilter speFilter = new QFilter("1","!=",1);
        if(config == null){
            filters.add(speFilter);
            return filters;
        }
        // 1、成本中心映射字段
        Long configId = config.getLong("id");
        String sourceBillEntity = config.getString("sourcebill.id");
        // A missing manufacturing-org mapping becomes an empty string, which later leaves out the
        // manufacturing-org filter.
        String manuOrgField = fieldMappingMap.getOrDefault("manuorg", "");
        String costCenterField = fieldMappingMap.get("costcenter");
        String timeField = "";
        // Planned output bills are filtered on the field mapped to bizdate; every other target
        // uses the field mapped to bookdate.
        if ("cad_plannedoutputbill".equals(configContext.getParam().getTargetEntity())) {
            timeField = fieldMappingMap.get("bizdate");
        }else {
            timeField = fieldMappingMap.get("bookdate");
        }
        // 获取源单上的过滤字段筛选条件，如果不存在，则默认为查询全部数据
        List<QFilter> collConfigFilter = collConfigFilterMap.get(configId) == null ? new ArrayList<>(10) : collConfigFilterMap.get(configId);
        // 2、生产订单、生产用料清单、手工投料单、工单汇报单、报工单 行id过滤参数
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
                // A source type that dealHasOrderEntryId does not recognise returns null here, and
                // the whole query is then made to return nothing.
                QFilter filter = dealHasOrderEntryId(mftOrderEntryIds, sourceBillEntity);
                if(filter == null){
                    filters.add(speFilter);
                    return filters;
                }
                collConfigFilter.add(filter);
        }
        // 3、成本中心过滤条件
        QFilter ccFilter = null;
        if (costCenterField == null) {
            logger.info("配置方案{}，字段映射关系-成本中心对应源单字段为空，查询源单失败。", config.getString("number"));
            filters.add(speFilter);
            return filters;
        }
        // The cost-center mapping may list several source fields separated by commas; a single
        // field whose name contains "costcenter" is compared directly with the chosen cost
        // centers.
        String[] splitCostCenterField = costCenterField.split(",");
        if (splitCostCenterField.length == 1 && splitCostCenterField[0].contains("costcenter")) {
            // 源单直接映射成本中心字段
            ccFilter = new QFilter(splitCostCenterField[0], "in", configContext.getParam().getCostCenterIds());
        } else if (!CadEmptyUtils.isEmpty(splitCostCenterField)) {
            // 存储不同类型的成本中心：工作中心、行政组织、组织
            Set<Long> workCenterIds = costCentersourceTypeDataMap.get("mpdm_workcentre");
            Set<Long> adminOrgIds = costCentersourceTypeDataMap.get("bos_adminorg");
            Set<Long> bosOrgIds = costCentersourceTypeDataMap.get("bos_org");
            // Otherwise each non-empty field adds, through OR, a condition built from the
            // work-center, admin-org or org ids linked to the cost centers, plus a direct
            // cost-center condition for any field containing "costcenter". For example
            // "workcentre,costcenter" yields three OR-ed conditions.
            for (String splitCostCenter : splitCostCenterField) {
                if (!CadEmptyUtils.isEmpty(splitCostCenter)) {
                    if(ccFilter == null){
                        ccFilter = costCenterRelationService.getWcOrOrgOrAoQFByWay(workCenterIds, adminOrgIds, bosOrgIds, splitCostCenter,sourceBillEntity);
                    }else {
                        ccFilter = ccFilter.or(costCenterRelationService.getWcOrOrgOrAoQFByWay(workCenterIds, adminOrgIds, bosOrgIds, splitCostCenter,sourceBillEntity));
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
        }

        // 控制参数启用成本中心字段
        if(!"2".equals(selectValueMappingMap.get("costcenter"))){
            filters.add(ccFilter);
        }

        // 生产订单按成本中心关联的工作中心反查生产路线分录
        if (!CadEmptyUtils.isEmpty(costCentersourceTypeDataMap.get("mpdm_workcentre"))
             && ("pom_mftorder".equals(sourceBillEntity) || "om_mftorder".equals(sourceBillEntity))) {
                // 用于存储生产订单上生产路线分录和工作中心的map
                Map<Long , Long> entryIdWorkCenterMap = new HashMap<>(16);
                // 获取成本中心上带出的相关工作中心
                Set<Long> workCenter = costCentersourceTypeDataMap.get("mpdm_workcentre");
                // "pom_mftorder" reads its routing from "sfc_manftech" and "om_mftorder" from
                // "om_mfttechnics".
                String manfethEntity = "pom_mftorder".equals(sourceBillEntity)
                        ? "sfc_manftech" : "om_mfttechnics";
                // 生产路线的分录id
                List<Long> entryIds = CostCenterHelper.getOrderEntryIds(new ArrayList<>(workCenter), manfethEntity, entryIdWorkCenterMap,mftOrderEntryIds);
                // Routing entry ids become a filter only when no order entry ids were chosen; they
                // are split into IN batches of 20000, and for "aca" the parent id column is tried
                // as well.
                if(CadEmptyUtils.isEmpty(mftOrderEntryIds)){
                    QFilter wcFilter = InFilterHelper.getQFilterByBachSize("treeentryentity.id", new ArrayList<>(entryIds), "in", 20000);
                    if ("aca".equals(configContext.getParam().getAppnum())) {
                        wcFilter.or(InFilterHelper.getQFilterByBachSize("treeentryentity.pid", new ArrayList<>(entryIds), "in", 20000));
                    }
                    if (ccFilter == null) {
                        ccFilter = wcFilter;
                    } else {
                        ccFilter = ccFilter.or(wcFilter);
                    }
                }
                // 存储配置方案和生产路线分录id与工作中心的关系
                configContext.getConfigProEntryIdWorkCenterMap().computeIfAbsent(config, p -> new HashMap<>()).putAll(entryIdWorkCenterMap);
        }

        // 4、添加成本中心过滤条件
        collConfigFilter.add(ccFilter);
        // 4、生产组织的字段对应 AND 已选定的生产组织id
        QFilter manuOrgFilter = null;
        // The manufacturing-org filter is added only when both org ids were chosen and the scheme
        // maps a manufacturing-org field.
        if (!CadEmptyUtils.isEmpty(configContext.getParam().getManuOrgIds()) && !CadEmptyUtils.isEmpty(manuOrgField)) {
            manuOrgFilter = new QFilter(manuOrgField, "in", configContext.getParam().getManuOrgIds());
            collConfigFilter.add(manuOrgFilter);
        }
        // 5、时间范围过滤：制造费用单按当前期间，其余按采集时间范围
        QFilter importTimeScopeFilter = null;
        if (!CadEmptyUtils.isEmpty(timeField)) {
            // Manufacturing-fee bills use the begin and end dates of the cost account's current
            // period; with no current period the id 0 is looked up, and no time filter is added if
            // no dates come back.
            if("cad_mfgfeebill".equals(configContext.getParam().getTargetEntity())){
                // 取当前期间的开始日期和结束日期
                DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(configContext.getParam().getCostAccountId());
                Set<Long> periodIds = new HashSet<>(2);
                periodIds.add(currentPeriod == null ? 0L :currentPeriod.getLong("id"));
                Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(periodIds);
                if(!CadEmptyUtils.isEmpty(dateByPeriod)){
                    QFilter timeQFilter = new QFilter(timeField, ">=", dateByPeriod.get("begindate"));
                    timeQFilter.and(new QFilter(timeField, "<=", dateByPeriod.get("enddate")));
                    collConfigFilter.add(timeQFilter);
                }
            }else {
                // All other target entities use the import time scope configured for the
                // calculation org and app number.
                importTimeScopeFilter = SysParamHelper.getImportTimeScope(configContext.getParam().getCalOrgId(),timeField, configContext.getParam().getAppnum(),collectReport);
                collConfigFilter.add(importTimeScopeFilter);
            }
        }
        // 6、收集不收集的过滤参数处理
        List<QFilter> collectParamsFilter = getCollectParamsQFilter(sourceBillEntity,collectReport);
        if(!CadEmptyUtils.isEmpty(collectParamsFilter)){
            collConfigFilter.addAll(collectParamsFilter);
        }
        // 7、返回sourceBillEntity源单查询过滤条件列表
        return collConfigFilter;
    }

    /**
     * 获取控制参数中不需归集的交易类型、业务类型、库存事务过滤条件
     */
    private List<QFilter> getCollectParamsQFilter(String sourceBillEntity,CollectReport collectReport){
        // A blank source entity yields no extra filters.
        List<QFilter> collConfigFilter = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(sourceBillEntity)) {
            return collConfigFilter;
        }
        // 归集对象是成本对象，计划输出单的交易类型过滤
        if (("cad_costobject".equals(configContext.getParam().getTargetEntity())
                || "cad_plannedoutputbill".equals(configContext.getParam().getTargetEntity()))
                && ("pom_mftorder".equals(sourceBillEntity)
                || "om_mftorder".equals(sourceBillEntity))) {
            // Manufacturing orders feeding cost objects or planned output bills exclude the
            // transaction types configured as not collected, and the excluded set is recorded on
            // the collect report.
            Set<Long> notNeedCollectBillBizIdsForCo =SysParamHelper.getNotNeedCollectBillBizIds(configContext.getParam().getCalOrgId(), configContext.getParam().getTargetEntity()
                    ,sourceBillEntity,"bizsettingentry.transactiontype.fbasedataid.id", configContext.getParam().getAppnum());
            QFilter notCollRangeFilter = new QFilter("transactiontype", "not in", notNeedCollectBillBizIdsForCo);
            collConfigFilter.add(notCollRangeFilter);
            collectReport.setTransactionTypes(notNeedCollectBillBizIdsForCo);
        }
        // 归集对象是实际输出单的业务类型、库存事务过滤
        else if ("cad_factnedoutputbill".equals(configContext.getParam().getTargetEntity())
                 && ("im_mdc_mftmanuinbill".equals(sourceBillEntity)
                    || "im_mdc_mftreturnbill".equals(sourceBillEntity))
                    || "im_mdc_omcmplinbill".equals(sourceBillEntity)) {
            // Inbound and return bills feeding actual output bills exclude configured business
            // types and inventory schemes; each set is applied and recorded only when non-empty.
            Map<String, Set<Long>> notNeedCollectBillBizIdsMap = SysParamHelper.getNotNeedCollectBillBizIdsMap(configContext.getParam().getCalOrgId()
                    , configContext.getParam().getTargetEntity(), sourceBillEntity,
                    "bizsettingentry.biztype.fbasedataid.id,bizsettingentry.invscheme.fbasedataid.id", configContext.getParam().getAppnum());
            Set<Long> bizTypeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.biztype.fbasedataid.id");
            Set<Long> invSchemeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.invscheme.fbasedataid.id");
            if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
                collectReport.setBizTypeIds(bizTypeIds);
                QFilter notCollRangeFilter = new QFilter("biztype", "not in", bizTypeIds);
                collConfigFilter.add(notCollRangeFilter);
            }
            if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
                collectReport.setInvSchemeIds(invSchemeIds);
                QFilter notCollRangeFilter = new QFilter("invscheme", "not in", invSchemeIds);
                collConfigFilter.add(notCollRangeFilter);
            }
        } else if(("sca_matusecollect".equals(configContext.getParam().getTargetEntity())
                || "aca_matusecollect".equals(configContext.getParam().getTargetEntity()))
                && ("im_mdc_mftproorder".equals(sourceBillEntity)
                || "im_mdc_mftreturnorder".equals(sourceBillEntity))
                || "im_mdc_mftfeedorder".equals(sourceBillEntity)
                || "im_mdc_omoutbill".equals(sourceBillEntity)
                || "im_mdc_omreturnbill".equals(sourceBillEntity)
                || "im_mdc_omfeedbill".equals(sourceBillEntity)
                || "im_materialreqoutbill".equals(sourceBillEntity))
        {
            // Issue, return, feed and requisition bills feeding material-usage collections get the
            // same business-type and inventory-scheme exclusions.
            Map<String, Set<Long>> notNeedCollectBillBizIdsMap = SysParamHelper.getNotNeedCollectBillBizIdsMap(configContext.getParam().getCalOrgId()
                    , configContext.getParam().getTargetEntity(), sourceBillEntity,
                    "bizsettingentry.biztype.fbasedataid.id,bizsettingentry.invscheme.fbasedataid.id", configContext.getParam().getAppnum());
            Set<Long> bizTypeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.biztype.fbasedataid.id");
            Set<Long> invSchemeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.invscheme.fbasedataid.id");
            if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
                collectReport.setBizTypeIds(bizTypeIds);
                QFilter notCollRangeFilter = new QFilter("biztype", "not in", bizTypeIds);
                collConfigFilter.add(notCollRangeFilter);
            }
            if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
                collectReport.setInvSchemeIds(invSchemeIds);
                QFilter notCollRangeFilter = new QFilter("invscheme", "not in", invSchemeIds);
                collConfigFilter.add(notCollRangeFilter);
            }
        }
        return collConfigFilter;
    }

    /**
     * 处理带有生产订单行id的过滤条件
     *
     * @param mftOrderEntryIds
     * @param sourceBillEntity
     * @return
     */
    private QFilter dealHasOrderEntryId(List<Long> mftOrderEntryIds, String sourceBillEntity) {
        // Maps each source type to the field holding the manufacturing-order entry id; any source
        // type not listed returns null.
        QFilter filter = null;
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            if ("om_mftorder".equals(sourceBillEntity) || "pom_mftorder".equals(sourceBillEntity)) {
                filter = new QFilter("treeentryentity.id", "in", mftOrderEntryIds);
            } else if ("im_mdc_mftmanuinbill".equals(sourceBillEntity)
                    || "im_mdc_omcmplinbill".equals(sourceBillEntity)
                    || "im_mdc_mftreturnbill".equals(sourceBillEntity)) {
                filter = new QFilter("billentry.manuentryid", "in", mftOrderEntryIds);
            } else if ("im_mdc_mftproorder".equals(sourceBillEntity)
                    || "im_mdc_mftreturnorder".equals(sourceBillEntity)
                    || "im_mdc_mftfeedorder".equals(sourceBillEntity)
                    || "im_mdc_omoutbill".equals(sourceBillEntity)
                    || "im_mdc_omreturnbill".equals(sourceBillEntity)
                    || "im_mdc_omfeedbill".equals(sourceBillEntity)) {
                filter = new QFilter("billentry.manuentryid", "in", mftOrderEntryIds);
            } else if ("sfc_processreportbill".equals(sourceBillEntity)
                    || "sfc_reportresource_adjust".equals(sourceBillEntity)
                    || "pom_mftorderreport".equals(sourceBillEntity)
                    || "om_processreport".equals(sourceBillEntity)) {
                // Manufacturing-order reports store the order entry id as text, so ids are
                // converted, for example 123 becomes "123"; the other report types compare the
                // numeric ids.
                if ("pom_mftorderreport".equals(sourceBillEntity)) {
                    // 生产订单汇报的生产订单分录id的收集要取字符串类型
                    List<String> entryStrIds = new ArrayList<>(mftOrderEntryIds.size());
                    for (Long id : mftOrderEntryIds) {
                        entryStrIds.add(String.valueOf(id));
                    }
                    filter = new QFilter("sumentry.mftentryid", "in", entryStrIds);
                } else {
                    filter = new QFilter("sumentry.manufactureentryid", "in", mftOrderEntryIds);
                }
            }
        }
        return filter;
    }

    /**
     * 初始化操作
     *
     * @param appNum
     */
    private List<IMatUseAction> initializeActions(String appNum) {
        // Actions run in this list order on every batch; "sca" ends with the cost-change feedback
        // action, "aca" adds two import actions but has no feedback step.
        List<IMatUseAction> matUseActions = new ArrayList<>();
        switch (appNum) {
            case "sca":
                matUseActions.add(new MaterialImportDataConfigAction());
                matUseActions.add(new MaterialImportDataForFPConfigAction());
                matUseActions.add(new MaterialImportDataForCUConfigAction());
                matUseActions.add(new DealMaterialAllocBillAction());
                matUseActions.add(new CompletionSaveAction());
                //差异化数据反馈
                matUseActions.add(new ScaMaterialWritCostChangeAction());
                break;
            case "aca":
                matUseActions.add(new MaterialImportDataConfigAction());
                matUseActions.add(new MaterialImportDataForFPConfigAction());
                matUseActions.add(new MaterialImportDataForPZConfigAction());
                matUseActions.add(new MaterialImportDataForFLConfigAction());
                matUseActions.add(new MaterialImportDataForCUConfigAction());
                matUseActions.add(new DealMaterialAllocBillAction());
                matUseActions.add(new CompletionSaveAction());
                break;
            default:
                break;
        }
        return matUseActions;
    }

    /**
     * 删除在这次成本归集没有归集到的源单数据
     *
     * @param idEntryIdCompleteMap 待删除的材料耗用归集单
     * @param sourceBillEntity     源单实体
     * @param configNumber         配置方案编号
     * @return 删除的单据数量
     */
    protected int deleteMaterialBillForNoSrource(Map<String, DynamicObject> idEntryIdCompleteMap, String sourceBillEntity, String configNumber) {
        // An empty map deletes nothing, logs nothing and returns 0.
        if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap)) {
            return 0;
        }
        String appNum = getMatUseContext().getMatUseArgs().getAppNum();
        Set<Long> deleteSrcData = new HashSet<>(10);
        Set<Long> matUseEntryIdSet = new HashSet<>(16);
        // Collects the ids of the collection bills and of all their entries; the entry ids are
        // needed to find the allocation bills that reference them.
        for (Map.Entry<String, DynamicObject> idEntryIdComplete : idEntryIdCompleteMap.entrySet()) {
            DynamicObject value = idEntryIdComplete.getValue();
            deleteSrcData.add(value.getLong("id"));
            DynamicObjectCollection entryentity = value.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryentity) {
                // 材料耗用归集的分录id
                matUseEntryIdSet.add(row.getLong("id"));
            }
        }
        getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”中，是否有需要删除的单据？", "MaterialTransferAction_16", "macc-cad-mservice", new Object[0]), configNumber));
        // The bills are deleted from the collection entity of the app, "sca_matusecollect" or
        // "aca_matusecollect".
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(getEntity(appNum)), deleteSrcData.toArray(new Long[0]));
        // 删除差异化数据反馈记录
        delChangeRecord(deleteSrcData);
        //保存到context
        getMatUseContext().addDelNum(deleteSrcData.size());
        getMatUseContext().getCostChangedRecords().addAll(idEntryIdCompleteMap.values());
        getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据%s条。", "MaterialTransferAction_17", "macc-cad-mservice", new Object[0]), deleteSrcData.size()));

        // 删除对应的分配单
        getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”，删除材料耗用归集单（已删）对应的分配单。", "MaterialTransferAction_18", "macc-cad-mservice", new Object[0]), configNumber));
        Set<Long> allocBillIds = new HashSet<>(10);
        if (!matUseEntryIdSet.isEmpty()) {
            // 删除这些分录上已经生成的分配单
            QFilter subQFilter = new QFilter("matcollect", "in", matUseEntryIdSet);
            subQFilter.and(new QFilter("appnum", "=", appNum));
            DynamicObjectCollection allocBills = QueryServiceHelper.query("sca_matalloc", "id", new QFilter[]{subQFilter});
            allocBillIds = DynamicObjectHelper.getIdSet(allocBills, "id");
            if ("sca".equals(appNum)) {
                // 记录差异化备注信息，直领单不记录
                if(!"im_materialreqoutbill".equals(sourceBillEntity) && (allocBillIds != null && allocBillIds.size() > 0)){
                    CostChangeRecHelper.writeCostChangeRecForAllocDel(allocBillIds);
                }
                DeleteServiceHelper.delete("sca_matalloc", new QFilter[]{subQFilter});
            }else{
                DeleteServiceHelper.delete("aca_matalloc", new QFilter[]{subQFilter});
            }
        }
        getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据%s条。", "MaterialTransferAction_17", "macc-cad-mservice", new Object[0]), allocBillIds == null ? 0 : allocBillIds.size()));
        // Returns the number of distinct collection bills deleted, not the number of entries or
        // allocation bills.
        return deleteSrcData.size();
    }

    /**
     * Any app number other than "aca" maps to the sca collection entity.
     */
    protected String getEntity(String appNum){
        if("sca".equals(appNum)){
            return "sca_matusecollect";
        }else if("aca".equals(appNum)){
            return "aca_matusecollect";
        }
        return "sca_matusecollect";
    }

    /**
     * 删除差异化数据反馈记录，业务状态为B的记录保留
     * @param srcBillIds
     */
    protected void delChangeRecord(Set<Long> srcBillIds) {
        // Deletes only the change records pointing at the given bills whose bizstatus differs from
        // "B".
        QFilter filter = new QFilter("sourcebill", "in", srcBillIds);
        filter.and("bizstatus", "!=", "B");
        DeleteServiceHelper.delete("sca_costchangerecord", new QFilter[]{filter});
    }

    /**
     * 找到已存在的物料耗用归集单据
     *
     * @param org                    核算组织
     * @param methodCostCenters      方案包含的成本中心
     * @param manuOrgs               选择的生产组织
     * @param mftOrderEntryIds       选择的生产订单行id数据
     * @param configRuleMappingMap   方案配置的控制参数
     * @param srcBillType            方案的源单类型
     * @param entityId               方案的目标单据类型
     * @return 单据id、源单分录id、源单审核日期
     */
    private DataSet getExistsMatUseBill(Long org, List<Long> methodCostCenters,
                                        List<Long> manuOrgs,List<Long> mftOrderEntryIds,
                                        Map<String, String> configRuleMappingMap, String srcBillType,
                                        String entityId,String appNum, Map<String, Object> collectParamMap,long configId,Set<Long> allCollConfigIds) {
        // Without chosen order entry ids the lookup goes by manufacturing org and collect time
        // range instead of by production order.
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            return this.getExistsMatUseBill(org, methodCostCenters, manuOrgs, srcBillType, entityId,appNum,collectParamMap,configId,allCollConfigIds);
        }
        // With order entry ids, a scheme whose control fields map no "probill" gets null, which
        // callers treat as no existing bills.
        if (CadEmptyUtils.isEmpty(configRuleMappingMap.get("probill"))) {
            return null;
        }
        QFilter  orgQf = new QFilter("org", "=", org);
        orgQf.and(new QFilter("costcenter", "in", methodCostCenters));
        // A non-null id set means a history lookup (scheme id not in the set, any source type);
        // otherwise only bills of this scheme and source type are read.
        if(allCollConfigIds != null){
            orgQf.and("collconfig","not in",allCollConfigIds);
        }else{
            orgQf.and("collconfig", "=",configId);
            orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
        }
        // 生产订单成本对象行id的过滤，防止单据已归集到其他物料耗用归集单中，后续去重的时候，该条数据进入newbilllist
        QFilter sourceBillQf = new QFilter("entryentity.costobject.probill", "in", mftOrderEntryIds);
        QFilter appnumQf = new QFilter("appnum", "=", appNum);
        // 单据日期过滤条件
        QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, "bookdate", appNum);
        // Returns one row per bill entry, so a bill with three entries appears three times with
        // the same id, newest bill first.
        DataSet dataSet = QueryServiceHelper.queryDataSet("MaterialTransferAction_getExistsMatUseBill", entityId,
                "id" + ",entryentity.sourcebillentryid sourcebillentryid,nsrcauditdate",
                new QFilter[]{orgQf, sourceBillQf, bookDateQf, appnumQf}, "id desc");
        return dataSet;
    }

    /**
     * 找到已存在的物料耗用归集单据, 存在归集单据一定要找到，排除后续再次计算时候重复计算
     * @param org
     * @param methodCostCenters
     * @param manuOrgs
     * @param srcBillType 方案的源单类型
     * @param entityId
     * @param collectParamMap
     * @return 单据id、源单分录id、源单审核日期
     */
    protected DataSet getExistsMatUseBill(Long org, List<Long> methodCostCenters, List<Long> manuOrgs,
                                        String srcBillType, String entityId,String appNum, Map<String, Object> collectParamMap,long configId,Set<Long> allCollConfigIds) {
        // Same scheme and history rules as the order-entry variant, but this variant filters by
        // manufacturing org when some were chosen and not by production order.
        QFilter  orgQf = new QFilter("org", "=", org);
        orgQf.and(new QFilter("costcenter", "in", methodCostCenters));
        if(allCollConfigIds != null){
            orgQf.and("collconfig","not in",allCollConfigIds);
        }else{
            orgQf.and("collconfig", "=",configId);
            orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
        }
        QFilter appnumQf = new QFilter("appnum", "=", appNum);
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            orgQf.and(new QFilter("manuorg", "in", manuOrgs));
        }

        // When the collect parameters carry both a start and an end date, that bookdate range is
        // added with AND to the import time scope, so only bills inside both ranges are found.
        QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, "bookdate", appNum);
        // 采集时间范围过滤
        if (!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate") != null
                && collectParamMap.get("endDate") != null) {
            QFilter collectTimeQFilter = new QFilter("bookdate", ">=", collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter("bookdate", "<=", collectParamMap.get("endDate")));
            bookDateQf.and(collectTimeQFilter);
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("MaterialTransferAction_getExistsMatUseBill",entityId,
                "id" + ",entryentity.sourcebillentryid sourcebillentryid,nsrcauditdate",
                new QFilter[]{orgQf, bookDateQf,appnumQf}, "id desc");
        return dataSet;
    }


    /**
     * 按“单据编号-源单id”分组已存在的材料耗用归集单
     * @param existMatUse
     * @return
     */
    protected Map<String, DynamicObject> groupEntryIdCompleteMap(DataSet existMatUse,Set<String> existBillNos) {
        // Loads the full bills behind the rows and keys them as "billno-sourcebillid", for example
        // bill number "MU001" with source bill 77 gives "MU001-77".
        Map<String, DynamicObject> idEntryIdCompleteMap = Maps.newHashMapWithExpectedSize(1024);
        if (existMatUse == null || existMatUse.isEmpty()) {
            return idEntryIdCompleteMap;
        }
        // Ids repeat here when a bill has several entries, since the query returns one row per
        // entry.
        List<Long> sourceBillIds = new ArrayList<>();
        for (Row row : existMatUse) {
            // 已存在的材料耗用归集单id的集合
            sourceBillIds.add(row.getLong("id"));
        }
        DynamicObject[] completionList = BusinessDataServiceHelper.load(sourceBillIds.toArray(), EntityMetadataCache.getDataEntityType(getEntity(getMatUseContext().getMatUseArgs().getAppNum())));
        if(CadEmptyUtils.isEmpty(completionList)){
            return idEntryIdCompleteMap;
        }
        for (DynamicObject materialUse : completionList) {
            // Every loaded bill's number is recorded, including bills that are then left out of
            // the map for lacking a source id.
            if(existBillNos != null){
                existBillNos.add(materialUse.getString("billno"));
            }
            // 没有源单id的单据不参与分组
            if (CadEmptyUtils.isEmpty(materialUse.getLong("sourcebillid"))) {
                continue;
            }
            idEntryIdCompleteMap.put(materialUse.getString("billno") + "-" + materialUse.get("sourcebillid"), materialUse);
        }
        return idEntryIdCompleteMap;
    }

}

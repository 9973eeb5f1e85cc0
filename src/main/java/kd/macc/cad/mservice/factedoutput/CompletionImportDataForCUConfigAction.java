/*
 * Turns source-bill rows into completion-output collection bills for cost centers that use the
 * custom (CU) calculation method, for each accounting organization. doExecute walks each
 * organization and each CU collection configuration, looks up existing cost objects by the
 * configured rule fields, and passes each configuration's source-to-target pairs to
 * dealManuInBill. dealManuInBill filters out rows that already exist, have duplicate numbers or
 * lack cost records, binds a cost object, and either updates an existing bill or completes a new
 * one. It adds its results and add/update counts to the shared CompletionContext, and later calls
 * read that context to detect duplicate bill numbers.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportInitCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>做完工产量归集单-导入计算数据到单据-CU归集配置</p>
 **/
public class CompletionImportDataForCUConfigAction extends AbstractCompletionAction {

    private Log logger = LogFactory.getLog(CompletionImportDataForCUConfigAction.class);

    @Override
    protected void doExecute() {
        // 构造上下文参数
        CompletionContext completionContext = getCompletionContext();
        // All maps read below come from the shared CompletionContext, so they must already be
        // filled before this action runs.
        CompletionArgs completionArgs = completionContext.getCompletionArgs();
        completionArgs.getCollectParamMap();
        // 处理核算组织
        Map<Long, Set<Long>> acctOrgCostCentersMap = completionContext.getAcctOrgCostCentersMap();
        Map<String, List<Long>> orgMethodCostCenters = completionContext.getOrgMethodCostCenters();
        // 获取归集保存配置
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = completionContext.getConfigSrcAndTargetBillsMap();
        Map<Long, Map<String, String>> collConfigMappingMap = completionContext.getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = completionContext.getCollConfigRuleMappingMap();
        // Each key is an accounting organization id, so configurations are handled once per
        // organization.
        for (Map.Entry<Long, Set<Long>> orgAndCostCenter : acctOrgCostCentersMap.entrySet()) {
            Long accountOrg = orgAndCostCenter.getKey();
            // 指定核算组织内自定义法的成本中心
            List<Long> cuCostCenters = orgMethodCostCenters.get(String.valueOf(accountOrg).concat(CostObjectEnum.BIZTYPE_CU.getValue()));
            // The return exits the whole action, not just this organization, so no later
            // organization in the map is processed once one has no CU cost centers.
            if(CadEmptyUtils.isEmpty(cuCostCenters)){
                logger.info("未找到自定义成本中心，自定义法完工产量归集结束");
                return;
            }
            // Outsourcing prices are fetched once per organization and reused for every
            // configuration and row in it.
            Map<Long,String> outSourcePrice = getOutSourcePrice(accountOrg,completionArgs.getAppNum());
            // 记录自定义法成本中心
            getCompletionContext().getCollectReport().setCuCostCenters(cuCostCenters);
            // Each configuration maps source bills (keys) to their converted target bills
            // (values), which may be null when conversion failed.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // 仅处理自定义法（CU）计算方式的配置
                if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod")))
                    continue;
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s",
                    "CompletionImportDataForCUConfigAction_44", "macc-cad-mservice"),sourcebillName));
                getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。",
                    "CompletionImportDataForCUConfigAction_45", "macc-cad-mservice"),sourcebillName, srcBills.size()));
                // The dimension string is built from the calculation rule followed by each
                // dimension entry's field and a comma. It only serves as a check: with an empty
                // rule and no entries it stays empty and the configuration is skipped.
                DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
                String dimension = costCalcDimension.getString("calcrule");
                DynamicObjectCollection entryentity = costCalcDimension.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    dimension = dimension.concat(entry.getString("field")).concat(",");
                }
                if (CadEmptyUtils.isEmpty(dimension)) {
                    getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示",
                            "CompletionImportDataForCUConfigAction_5", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。",
                            "CompletionImportDataForCUConfigAction_24", "macc-cad-mservice"), config.getString("number")));
                    continue;
                }
                // 成本计算对象编码维度
                TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
                String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                // 获取当前核算组织下已审核且未结算的成本核算对象
                Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrg, cuCostCenters, costObjectFields, completionArgs.getAppNum());
                // 归集配置对象和完工产量归集单据的映射
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”，处理源单。",
                    "CompletionImportDataForCUConfigAction_28", "macc-cad-mservice"), config.getString("number")));
                // The returned list holds only bills that passed every check. dealManuInBill has
                // already added them to the context's bill list.
                List<DynamicObject> factnedBills = dealManuInBill(accountOrg, cuCostCenters, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap,
                    configMappingMap, completionContext.getIdEntryIdCompleteMap(), outSourcePrice,completionContext.getExistBillNos(), sourcebill,completionArgs.getAppNum());
                getCompletionContext().getCollectReport().logCheckDesc(String.format(String.format(ResManager.loadKDString("归集数据%s条。", "CompletionImportDataForCUConfigAction_29", "macc-cad-mservice"),factnedBills.size()), config.getString("number"), factnedBills.size()));
                // 写入成本变动配置
                if("sca".equals(getCompletionContext().getCompletionArgs().getAppNum())){
                    ScaCompletionWriteCostChangeConfigAction completionWriteCostChangeConfigAction = new ScaCompletionWriteCostChangeConfigAction();
                    completionWriteCostChangeConfigAction.setContext(getCompletionContext());
                    completionWriteCostChangeConfigAction.doExecute();
                }
            }
        }
    }

    /**
     * 将源单转换为完工产量归集单，返回本次需要保存的单据
     */
    private List<DynamicObject> dealManuInBill(Long accountOrg, List<Long> costCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, Map<String, DynamicObject>> existCostObjectMap,TreeMap<String, String> collConfigRuleMappingMap, Map<String, String> configMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap, Map<Long,String> outSourcePrice,Set<String> existBillNos, String sourceEntity, String appNum) {
        // 生成完工产量归集单  用于保存
        List<DynamicObject> factnedBills = new ArrayList<>(200);
        // An empty mapping returns before dealExitsData runs and before anything is added to the
        // context's counts or bill list.
        if(CadEmptyUtils.isEmpty(srcAndTargetBillsMap)){
            return factnedBills;
        }
        DynamicObject[] sourceBill = srcAndTargetBillsMap.keySet().toArray(new DynamicObject[0]);
        // 用于记录需要进行变更的单据id
        Map<String, DynamicObject> changeFactMap = new HashMap<>(16);
        sourceBill[0].getString("billtype");
        dealExitsData(idEntryIdCompleteMap, sourceBill, changeFactMap,appNum);
        // Cost records are grouped by source entry id and read per row with
        // srcBill.getLong("entryId").
        Map<Long, List<DynamicObject>> costSyncInfoMap = ImportInitCostHelper.getCostRecordMap(sourceBill);
        List<DynamicObject> factnedBillList = getCompletionContext().getFactnedBills();
        //已保存的单据中所有编码
        Set<String> willSaveBillNoSet = factnedBillList.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
        int updNum = 0;
        int addNum = 0;
        //已处理单据的物料
        Set<Long> materialSet = new HashSet<>(200);
        // existsIds is a view of idEntryIdCompleteMap's keys, so the removals below also take
        // those ids out of this set and out of the shared map.
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        Map<Long,Boolean> outSourceMaterialMap = new HashMap<>(16);
        // These two maps and the set are filled row by row. The key-column map and update set are
        // only used after the loop, by costobjectGenKeyCol.
        Map<Long,List<DynamicObject>> orgCostaccountMap = Maps.newHashMapWithExpectedSize(10);
        Map<Long, Tuple2<String, String>> costobjectKeyColMap = new HashMap<>(10);
        Set<Long> keycolfieldUpdateSet = new HashSet<>(10);
        for (Map.Entry<DynamicObject, DynamicObject> dynamicObjectEntry : srcAndTargetBillsMap.entrySet()) {
            // 获取源单
            DynamicObject srcBill = dynamicObjectEntry.getKey();
            DynamicObject targetBill = dynamicObjectEntry.getValue();
            // Only rows whose bill type matches this configuration's source bill are handled here.
            if(!sourceEntity.equals(srcBill.getString("billtype"))){
                continue;
            }
            // A null target means the source row had no converted bill. It is logged as an error
            // under the key billno@entryseq@billtype.
            if(targetBill == null){
                getCompletionContext().logErrorMsg(
                    srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                    String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的完工产量归集单据。", "CompletionImportDataForCUConfigAction_47", "macc-cad-mservice"),
                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // The source id joins header and entry ids, e.g. header 1001 and entry 2002 give
            // "1001-2002", which matches the key form of idEntryIdCompleteMap.
            String sourceId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
            boolean isNeedChangeData = changeFactMap.containsKey(sourceId);
            // 存在则跳过
            if (existsIds.contains(sourceId) && !isNeedChangeData) {
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示",
                        "CompletionImportDataForCUConfigAction_5", "macc-cad-mservice"),
                    String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在完工产量归集单据，且没有数据变化，该单导入结束。",
                        "CompletionImportDataForCUConfigAction_48", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString(
                        "entryseq")));
                logger.info("源单{}已引入且没有变更。", srcBill.getString("billno"));
                idEntryIdCompleteMap.remove(sourceId);
                continue;
            }
            //生成的单据如果单据编号已存在不保存
            String billNo = targetBill.getString("billno");
            // A target bill number already collected in this run is not saved again, e.g. when
            // another cost center or configuration produced the same number.
            if(willSaveBillNoSet.contains(billNo)){
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示",
                                "CompletionImportDataForCUConfigAction_5", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在相同编号的完工产量归集单，该单导入结束。",
                                "CompletionImportDataForCUConfigAction_49", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString(
                                "entryseq")));
                logger
                        .info("完工产量归集-源单{}行号{}已在其他成本中心下引入，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                continue;
            }

            //生成的单据中已存在单据编号不保存
            if(!existsIds.contains(sourceId) && existBillNos.contains((srcBill.getString("billno"))+"-"+srcBill.getString("entryseq"))){
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示",
                                "CompletionImportDataForCUConfigAction_5", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在相同编号的完工产量归集单，该单导入结束。",
                                "CompletionImportDataForCUConfigAction_49", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString(
                                "entryseq")));
                logger
                        .info("源单{}行号{}已存在相同编号的计划产量归集单，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                continue;
            }
            // 获取源单分录对应的成本核算记录
            List<DynamicObject> costSyncInfos = costSyncInfoMap.get(srcBill.getLong("entryId"));
            // 成本同步表中没有记录跳过
            if (CollectionUtils.isEmpty(costSyncInfos)) {
                getCompletionContext().logErrorMsg(
                    srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                    String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有生成成本核算记录。", "CompletionImportDataForCUConfigAction_50", "macc-cad-mservice"),
                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}没有生成成本核算记录!", srcBill.getString("billno"));
                continue;
            }
            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                getCompletionContext().logErrorMsg(
                    srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                    String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "CompletionImportDataForCUConfigAction_55", "macc-cad-mservice"),
                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // A cost center outside this organization's CU cost centers is skipped silently, with
            // no log entry.
            if (!costCenters.contains(costCenterId)) {
                // 单据上的成本中心不在当前核算组织对应的成本中心内
                continue;
            }
            DynamicObject costObject = null;
            // A cost object already on the first entry row of the target bill takes priority over
            // matching by the rule fields.
            if(targetBill.containsProperty("costobject") && !CadEmptyUtils.isEmpty(targetBill.getDynamicObjectCollection("entryentity")) && targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject") != null){
                //目标单已带成本核算对象
                costObject = targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject");
            }else{
                //按归集规则匹配已存在的成本核算对象
                String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, collConfigRuleMappingMap);
                // Existing cost objects are keyed by organization id followed by cost center id,
                // e.g. org 100 and center 200 give "100200". Within that map the key is the hash
                // string built from the sorted rule fields.
                Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(accountOrg).concat(String.valueOf(costCenterId)));
                costObject = matInfoList == null ? null : matInfoList.get(srcStr);
            }
            if (costObject == null) {
                // The message differs by application: sca looks only for audited and unsettled
                // cost objects, while other applications state only audited ones.
                if("sca".equals(appNum)){
                    getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核且未结算的成本核算对象。",
                            "CompletionImportDataForCUConfigAction_51", "macc-cad-mservice"),
                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                }else{
                    getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象。",
                            "CompletionImportDataForCUConfigAction_52", "macc-cad-mservice"),
                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                }
                continue;
            }

            // 成本计算关键字段缺失时记录待生成
            Long keycol = costObject.getLong("calckeycol");
            String keycolfield = costObject.getString("keycolfield");
            // A cost object that lacks a calculation key column or key-column field is queued for
            // generation. putIfAbsent keeps the first row's caldimension and noupdatecalfields
            // when several rows share one cost object.
            if (CadEmptyUtils.isEmpty(keycol) || StringUtils.isEmpty(keycolfield)) {
                // Only an empty key-column field adds the id to the field-update set. A missing
                // key column alone only creates the map entry.
                if (StringUtils.isEmpty(keycolfield)) {
                    keycolfieldUpdateSet.add(costObject.getLong("id"));
                }

                costobjectKeyColMap.putIfAbsent(costObject.getLong("id"), new Tuple2<>(costSyncInfos.get(0).getString("caldimension"), costSyncInfos.get(0).getString("noupdatecalfields")));
            }
            if (isNeedChangeData) {
                // 按配置映射字段更新已存在的单据
                DynamicObject factned = idEntryIdCompleteMap.remove(sourceId);
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String cost = configMapping.getKey();
                    // A dotted key such as "entryentity.qty" names an entry collection and a
                    // field. Only the first row of each side is copied, so both bills must have at
                    // least one row in that collection.
                    if(cost.contains(".")){
                        //分录字段
                        String entryField = cost.split("\\.")[0];
                        String field = cost.split("\\.")[1];
                        DynamicObjectCollection objects = factned.getDynamicObjectCollection(entryField);
                        DynamicObjectCollection srcObjects = targetBill.getDynamicObjectCollection(entryField);
                        DynamicObject row = objects.get(0);
                        DynamicObject srcRow = srcObjects.get(0);
                        row.set(field,srcRow.get(field));
                        continue;
                    }
                    // Keys without a dot are copied as header fields.
                    factned.set(cost, targetBill.get(cost));
                }
                // 重新赋值审核人和、审核日期
                factned.set("auditor", Long.valueOf(RequestContext.get().getUserId()));
                factned.set("auditdate", TimeServiceHelper.now());
                // From here on, targetBill refers to the existing bill, so the material, quantity
                // and cost steps below work on the bill that will be saved.
                targetBill = factned;
                updNum++;
            } else {
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                DynamicObject newEntity = null;
                // A new bill gets one entry row when it has none. Otherwise the first existing row
                // receives the cost object.
                if(CadEmptyUtils.isEmpty(entryentity)){
                    newEntity = entryentity.addNew();
                }else{
                    newEntity = entryentity.get(0);
                }
                newEntity.set("costobject", costObject.getLong("id"));

                //需设置物料委外属性
                long materialId = costObject.getLong("material.id");
                boolean isOutSource = costObject.getBoolean("isoutsource");
                outSourceMaterialMap.put(materialId,isOutSource);
                // The BOM version, auxiliary property, configuration code, track number, project
                // and lot are copied from the matched cost object so that the header agrees with
                // it.
                targetBill.set("version", costObject.getLong("bomversion"));
                // 辅助属性
                targetBill.set("auxpty", costObject.getLong("auxpty"));
                // 配置属性
                targetBill.set("configuredcode", costObject.getLong("configuredcode"));
                // 跟踪号
                targetBill.set("tracknumber", costObject.getLong("tracknumber"));
                // 项目
                targetBill.set("project", costObject.getLong("projectnumber"));
                // 批号
                targetBill.set("lot", costObject.getString("lot"));

                // New bills get the current user and time as both creator and auditor, so they are
                // stored as audited.
                targetBill.set("creator", Long.valueOf(RequestContext.get().getUserId()));
                targetBill.set("createtime", TimeServiceHelper.now());
                // 重新赋值审核人和、审核日期
                targetBill.set("auditor", Long.valueOf(RequestContext.get().getUserId()));
                targetBill.set("auditdate", TimeServiceHelper.now());
                addNum++;
            }
            // Materials are collected for every accepted row in every application, but only the
            // aca step below uses them.
            materialSet.add(targetBill.getLong("material"));
            // sca 应用处理分录数量和物料成本
            if("sca".equals(appNum)){
                BigDecimal completeqty = targetBill.getBigDecimal("completeqty");
                DynamicObjectCollection entryEntity = targetBill.getDynamicObjectCollection("entryentity");
                for(DynamicObject entry:entryEntity){
                    //委外判断逻辑处理
                    long materialId = costObject.getLong("material");
                    boolean isOutSource = costObject.getBoolean("isoutsource");
                    outSourceMaterialMap.put(materialId,isOutSource);
                    // 分录数量为空或为0时取单据完工产量
                    if(entry.get("qty") == null || entry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0){
                        entry.set("qty",completeqty);
                    }
                }

                // 创建物料成本
                DynamicObjectCollection entryCostEntity = targetBill.getDynamicObjectCollection("entrycost");
                // 清空entrycost
                entryCostEntity.clear();
                ImportInitCostHelper.createEntryCost(targetBill, costSyncInfos, outSourcePrice,outSourceMaterialMap,orgCostaccountMap);
                // 检验完工产量归集单物料成本
                DynamicObjectCollection entrycost = targetBill.getDynamicObjectCollection("entrycost");
                // If no cost rows were created, the bill is left out of the result list and an
                // error is logged.
                if(CadEmptyUtils.isEmpty(entrycost)){
                    getCompletionContext().logErrorMsg(
                            srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”未找到源单对应的物料成本信息。", "CompletionImportDataForCUConfigAction_53", "macc-cad-mservice"),
                            srcBill.getString("billno"), srcBill.getString("entryseq")));
                    logger.info("未找到源单对应的物料成本信息，创建entrycost失败，引入失败，源单:{}",srcBill.getString("billno"));
                    continue;
                }
                factnedBills.add(targetBill);
            }else{
                factnedBills.add(targetBill);
            }


        }

        //aca 应用按物料补充分组信息
        if("aca".equals(appNum) && !materialSet.isEmpty()){
            setGradeProdGroup(materialSet, factnedBills);
        }
        // Key-column generation runs once for all cost objects queued in the loop, even if no bill
        // ends up in the result.
        CalcKeycolHelper.costobjectGenKeyCol(accountOrg, null, appNum, costobjectKeyColMap, keycolfieldUpdateSet);
        // 以下代码是用于处理返回结果以及统计需要处理的日志
        if (factnedBills == null || factnedBills.size() <= 0) {
            logger.info("完工产量归集-没有需要引入的单据");
            return factnedBills;
        }
        // The counters are added to the context's running totals. The bills are added to the
        // context list, which later calls read to build their bill-number sets.
        getCompletionContext().setAddNum(getCompletionContext().getAddNum() + addNum);
        getCompletionContext().setUpdateNum(getCompletionContext().getUpdateNum() + updNum);
        getCompletionContext().getFactnedBills().addAll(factnedBills);
        return factnedBills;
    }

}

/*
 * Collects completion-quantity data for the order-based calculation method and turns source bill
 * rows into completion bills. For each accounting org, doExecute takes the order-method cost
 * centers and goes through each collection config whose calmethod is BIZTYPE_RO. dealManuInBill
 * then checks each source-row and target-bill pair, links the target to a cost object and fills in
 * its fields. For app number "sca" it also builds cost entries, using getMatCostInfo and
 * createEntryCost, and resource-absorb bills, using getCosttypeMap and getOurPriceMap. All
 * results, counts and the shared imported-row map live in the CompletionContext, so calls must run
 * in this order: load prices, process pairs, then write back.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.dto.OutSourcePrice;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ImportInitCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads every input from the context returned by getCompletionContext and writes every result back
 * into it, so callers see only side effects on that context.
 */
public class CompletionImportDataConfigAction extends AbstractCompletionAction {

    private Log logger = LogFactory.getLog(CompletionImportDataConfigAction.class);

    /**
     * Loops over each accounting org with its cost centers, then over each collection config whose
     * source-to-target pairs were prepared earlier. Outsourced-price data is loaded once per org,
     * before any config for that org is processed, because dealManuInBill reads it while it builds
     * resource-absorb bills.
     */
    @Override
    protected void doExecute() {
        CompletionContext completionContext = getCompletionContext();
        CompletionArgs completionArgs = completionContext.getCompletionArgs();
        Map<Long, Set<Long>> acctOrgCostCentersMap = completionContext.getAcctOrgCostCentersMap();
        Map<String, List<Long>> orgMethodCostCenters = completionContext.getOrgMethodCostCenters();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = completionContext.getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = completionContext.getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = completionContext.getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = completionContext.getCollConfigRuleMappingMap();
        for (Map.Entry<Long, Set<Long>> orgAndCostCenter : acctOrgCostCentersMap.entrySet()) {
            Long accountOrg = orgAndCostCenter.getKey();
            // The lookup key is the org id as text with the BIZTYPE_RO value appended directly, so
            // org 100 looks up "100" followed by that value.
            List<Long> orderCostCenters = orgMethodCostCenters.get(String.valueOf(accountOrg).concat(CostObjectEnum.BIZTYPE_RO.getValue()));
            // This returns rather than continues, so an org with no order-method cost centers also
            // ends the run for every org after it in the map.
            if (CadEmptyUtils.isEmpty(orderCostCenters)) {
                logger.info("未找到工单法成本中心，工单法完工产量归集结束");
                return;
            }
            // These three stay null unless the app is "sca" and some config's source is the
            // outsourced completion inbound bill; dealManuInBill only reads the last two in
            // exactly that case.
            Map<Long, String> outSourcePrice = null;
            Map<String, Long> accountManuorgAndCosttype = null;
            // 成本类型对应的委外价目
            Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice = null;
            // Overwritten on each pass of the org loop, so the report holds the cost centers of
            // the org being processed.
            getCompletionContext().getCollectReport().setReProCostCenters(orderCostCenters);
            //配置方案的源单是否包含委外完工入库单
            boolean isContainsOmBill = false;
            // The scan does not depend on the org and stops at the first config whose source bill
            // id is the outsourced completion inbound bill.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                if ("im_mdc_omcmplinbill".equals(sourcebill)) {
                    isContainsOmBill = true;
                    break;
                }
            }
            if ("sca".equals(completionArgs.getAppNum()) && isContainsOmBill) {
                // 创建资源吸收单，先获取账簿对应的委外价目数据
                outSourcePrice = getOutSourcePrice(accountOrg, completionArgs.getAppNum());
                // 获取成本账簿、生产组织对应的成本类型
                accountManuorgAndCosttype = getCosttypeMap(completionArgs.getManuOrgs());
                // Needs the keys built by getCosttypeMap, because getOurPriceMap looks up prices
                // by the cost types stored as its values.
                costtypeAndMaterialAndOutPrice = getOurPriceMap(accountManuorgAndCosttype);
                //生成资源吸收单时检查加工费配置是否完整
                if (!completionContext.isCheckGenResourceAbsoub()) {
                    CompletionCheckAbsorbAction checkAbsorbAction = new CompletionCheckAbsorbAction(orderCostCenters, accountManuorgAndCosttype, costtypeAndMaterialAndOutPrice);
                    checkAbsorbAction.setContext(getCompletionContext());
                    checkAbsorbAction.execute();
                    completionContext.setCheckGenResourceAbsoub(true);
                }
            }
            // Second pass over the same configs, this time doing the actual collection for the
            // current org.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // 强制检查，当前批次处理的是工单法
                if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }
                // Copying into a TreeMap requires a rule-mapping entry for every config id that
                // gets this far; a missing entry makes the copy throw NullPointerException.
                TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                // The manufacturing-order ids gathered here limit both the automatic cost-object
                // generation and the lookup of existing cost objects.
                Set<Long> manuIds = getCollectManuEntryIds(configRuleMappingMap, srcBills);
                // 未指定工单分录时，自动生成成本核算对象
                if (CadEmptyUtils.isEmpty(completionArgs.getMftOrderEntryIds())) {
                    CostObjectService.autoGenerateCostobject(accountOrg, orderCostCenters, completionArgs.getManuOrgs(),
                            getCompletionContext().getCollectReport(), completionArgs.getAppNum(), manuIds);
                }
                // The count reported is the size of all pairs for the config, including rows that
                // dealManuInBill later skips.
                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s","CompletionImportDataConfigAction_49","macc-cad-mservice",new Object[0]),sourcebillName));
                getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。","CompletionImportDataConfigAction_50","macc-cad-mservice",new Object[0]),sourcebillName,srcBills.size()));
                long costcalcdimension = config.getLong("costcalcdimension.id");
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                // A config whose calculation dimension has no rule in dimensionAndRuleMap is
                // reported as a tip and skipped; other configs still run.
                if (CadEmptyUtils.isEmpty(dimension)) {
                    getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示","CompletionImportDataConfigAction_5","macc-cad-mservice",new Object[0]),
                            String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。","CompletionImportDataConfigAction_26","macc-cad-mservice",new Object[0]),config.getString("number")));
                    continue;
                }
                String costObjectFields = "probill";
                // Returns existing cost objects grouped by the org id as text, then by the probill
                // field value as text; dealManuInBill uses this map when a target bill carries no
                // cost object of its own.
                Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrg, null, costObjectFields, completionArgs.getAppNum(), new ArrayList<>(manuIds));
                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”，处理源单。","CompletionImportDataConfigAction_30","macc-cad-mservice",new Object[0]),config.getString("number")));
                // The shared idEntryIdCompleteMap and the bill-number set are passed in directly,
                // so entries removed inside dealManuInBill are also gone for later configs and
                // orgs.
                List<DynamicObject> factnedBills = dealManuInBill(accountOrg, orderCostCenters, srcAndTargetBillsMap, existCostObjectMap, accountManuorgAndCosttype, costtypeAndMaterialAndOutPrice,
                        configRuleMappingMap, configMappingMap, getCompletionContext().getIdEntryIdCompleteMap(), outSourcePrice, getCompletionContext().getExistBillNos(), sourcebill, completionArgs.getAppNum());
                getCompletionContext().getCollectReport().logCheckDesc(String.format(String.format(ResManager.loadKDString("归集数据“%s”条。","CompletionImportDataConfigAction_31","macc-cad-mservice",new Object[0]),factnedBills.size()), config.getString("number"),factnedBills.size()));
                // 标准成本核算：执行成本变更回写
                if ("sca".equals(getCompletionContext().getCompletionArgs().getAppNum())) {
                    ScaCompletionWriteCostChangeConfigAction completionWriteCostChangeConfigAction = new ScaCompletionWriteCostChangeConfigAction();
                    completionWriteCostChangeConfigAction.setContext(getCompletionContext());
                    completionWriteCostChangeConfigAction.doExecute();
                }
            }
        }

    }

    /**
     * 获取源单中映射到生产工单的字段值
     *
     * @param configRuleMappingMap
     * @param srcBills
     * @return
     */
    private Set<Long> getCollectManuEntryIds(Map<String, String> configRuleMappingMap, List<DynamicObject> srcBills) {
        // Returns an empty set when the rule mapping has no "probill" entry. Otherwise each source
        // row adds the long value of the mapped field, and duplicates collapse: rows pointing to
        // orders 5, 5 and 7 give {5, 7}.
        Set<Long> manuIds = Sets.newHashSetWithExpectedSize(10);
        String srcBillField = configRuleMappingMap.get("probill");
        if (StringUtils.isEmpty(srcBillField)) {
            return manuIds;
        }
        for (DynamicObject dyn : srcBills) {
            manuIds.add(dyn.getLong(srcBillField));
        }
        return manuIds;
    }

    /**
     *
     * 处理源单，生成完工产量归集单
     *
     * @param accountOrg
     * @param costCenters
     * @param srcAndTargetBillsMap
     * @param existCostObjectMap
     * @param accountManuorgAndCosttype
     * @param costtypeAndMaterialAndOutPrice
     * @param collConfigRuleMappingMap
     * @param configMappingMap
     * @param idEntryIdCompleteMap
     * @param outSourcePrice
     * @param existBillNos
     * @param sourceEntity
     * @param appNum
     * @return
     */
    private List<DynamicObject> dealManuInBill(Long accountOrg, List<Long> costCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                      Map<String, Map<String, DynamicObject>> existCostObjectMap, Map<String, Long> accountManuorgAndCosttype,
                                                      Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice,
                                                      TreeMap<String, String> collConfigRuleMappingMap, Map<String, String> configMappingMap,
                                                      Map<String, DynamicObject> idEntryIdCompleteMap, Map<Long, String> outSourcePrice,
                                                      Set<String> existBillNos, String sourceEntity, String appNum) {
        // Goes through the source-row and target-bill pairs one by one and drops a row at the
        // first check it fails: wrong bill type, no target, imported and unchanged, duplicate bill
        // number, no cost record, no or foreign cost center, no probill mapping, no cost object. A
        // row that passes is filled in and queued: outsourced completions go to the context's ww
        // list, other rows to the returned list. After the loop, changed rows that replaced an
        // older bill are deleted and keycol data is generated.
        List<DynamicObject> factnedBills = new ArrayList<>(200);
        // An empty pair map returns an empty list without touching the context's counts or bill
        // lists.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return factnedBills;
        }
        DynamicObject[] sourceBill = srcAndTargetBillsMap.keySet().toArray(new DynamicObject[0]);
        // 需要变更的数据，key:源单ID-分录ID
        Map<String, DynamicObject> changeFactMap = new HashMap<>(16);
        sourceBill[0].getString("billtype");
        // changeFactMap must be filled before the loop, because its keys decide whether an
        // already-imported row is rebuilt or skipped.
        dealExitsData(idEntryIdCompleteMap, sourceBill, changeFactMap, appNum);
        //entryId 为分录ID
        Map<Long, List<DynamicObject>> costSyncInfoMap = ImportInitCostHelper.getCostRecordMap(sourceBill);
        List<DynamicObject> factnedBillList = getCompletionContext().getFactnedBills();
        // Bill numbers queued by earlier configs or orgs in the same context; a target with one of
        // these numbers is not queued a second time.
        Set<String> willSaveBillNoSet = factnedBillList.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
        int updNum = 0;
        int addNum = 0;
        // 完工物料ID，用于定额法设置物料分组
        Set<Long> materialSet = new HashSet<>(200);
        //已引入的源单分录（源单ID-分录ID）
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        //核算组织对应的成本账簿
        Map<Long, List<DynamicObject>> orgCostaccountMap = Maps.newHashMapWithExpectedSize(10);
        //账簿对应的币别信息
        Map<Long, Tuple2<Long, Integer>> accountCurrencyMap = Maps.newHashMapWithExpectedSize(10);
        Map<String, List<Map<String, Object>>> bizentryCostInfoMap = null;
        // Only "sca" prefetches the cost data; for other apps the map stays null, and
        // createEntryCost is only called under "sca" anyway.
        if ("sca".equals(appNum)) {
            bizentryCostInfoMap = getMatCostInfo(srcAndTargetBillsMap, sourceEntity, changeFactMap, existsIds);
        }
        // 有变更的数据需要删除的旧数据，key:源单ID-分录行ID，value:删除的完工产量归集数据
        Map<String, DynamicObject> needDelDynMap = new HashMap<>(10);

        // 记录成本核算对象里面的keycol对象相关不完整，需要进行赋值
        Map<Long, Tuple2<String,String>> costobjectKeyColMap = new HashMap<>(10);
        // 记录成本核算对象里面的keycol字段为空，需要进行赋值
        Set<Long> keycolfieldUpdateSet = new HashSet<>(10);

        for (Map.Entry<DynamicObject, DynamicObject> dynamicObjectEntry : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = dynamicObjectEntry.getKey();
            DynamicObject targetBill = dynamicObjectEntry.getValue();
            // Pairs prepared for a different source bill type are left for the config that owns
            // them.
            if (!sourceEntity.equals(srcBill.getString("billtype"))) {
                continue;
            }
            if (targetBill == null) {
                // Errors are keyed as billno@entryseq@billtype, so each failing source row gets
                // its own message.
                getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的完工产量归集单据。","CompletionImportDataConfigAction_52",
                                "macc-cad-mservice",new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                continue;
            }
            // 变更前的id
            String sourceId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
            //当前源单是否需要改动(变更)
            boolean isNeedChangeData = changeFactMap.containsKey(sourceId);
            // 已引入且无变更的源单跳过
            if (existsIds.contains(sourceId) && !isNeedChangeData) {
                logger.info("源单{}已引入且没有变更。", srcBill.getString("billno"));
                // 无需处理的源单从已引入集合中移除
                idEntryIdCompleteMap.remove(sourceId);
                continue;
            }

            String billNo = targetBill.getString("billno");
            // Prevents two completion bills with the same number from being queued, for example
            // when the same source row is reached again under another cost center.
            if (willSaveBillNoSet.contains(billNo)) {
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示","CompletionImportDataConfigAction_5","macc-cad-mservice",new Object[0]),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在相同编号的完工产量归集单，该单导入结束。","CompletionImportDataConfigAction_54","macc-cad-mservice",new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                logger.info("完工产量归集-源单{}行号{}已在其他成本中心下引入，该单引入结束！",
                        srcBill.getString("billno"), srcBill.getString("entryseq"));
                continue;
            }

            // 已经存在了引入数据则不再重复引入
            if (!existsIds.contains(sourceId) && existBillNos
                    .contains(srcBill.getString("billno") + "-" + srcBill.getString("entryseq"))) {
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示","CompletionImportDataConfigAction_5","macc-cad-mservice",new Object[0]),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在相同编号的完工产量归集单，该单导入结束。","CompletionImportDataConfigAction_54","macc-cad-mservice",new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在相同编号的计划产量归集单，该单引入结束！",
                        srcBill.getString("billno"), srcBill.getString("entryseq"));
                continue;
            }

            List<DynamicObject> costSyncInfos = costSyncInfoMap.get(srcBill.getLong("entryId"));
            if (CollectionUtils.isEmpty(costSyncInfos)) {
                getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有生成核算成本记录。","CompletionImportDataConfigAction_62","macc-cad-mservice",new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                logger.info("源单{}没有生成核算成本记录!", srcBill.getString("billno"));
                continue;
            }
            Long costCenterId = targetBill.getLong("costcenter.id");
            // A target with no cost center is logged as an error, while a cost center outside this
            // org's order-method list is skipped silently at the next check.
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。","CompletionImportDataConfigAction_56","macc-cad-mservice",new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                continue;
            }
            if (!costCenters.contains(costCenterId)) {
                continue;
            }

            // The probill mapping is the same for every row of a config, so when it is missing
            // every row is reported with this tip.
            String srcBillField = collConfigRuleMappingMap.get("probill");
            if(srcBillField==null){
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示","CompletionImportDataConfigAction_5","macc-cad-mservice",new Object[0]),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”,归集配置方案中的匹配成本核算对象信息未维护源单分录ID字段映射关系，归集结束。","CompletionImportDataConfigAction_57","macc-cad-mservice",new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                continue;
            }
            //单据中的成本核算对象为空的话去成本核算对象里查询
            DynamicObject costObject = null;
            // The cost object already on the target's first entry row is used when the bill has a
            // costobject property and that row holds one. Otherwise the source row's probill field
            // value is looked up under this accounting org in existCostObjectMap.
            if((targetBill.containsProperty("costobject"))
                    && (!CadEmptyUtils.isEmpty(targetBill.getDynamicObjectCollection("entryentity")))
                    && ((DynamicObject)targetBill.getDynamicObjectCollection("entryentity").get(0)).getDynamicObject("costobject")!=null){
                costObject = ((DynamicObject)targetBill.getDynamicObjectCollection("entryentity").get(0)).getDynamicObject("costobject");
            }else{
                String srcStr = srcBill.getString(srcBillField);
                Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(accountOrg));
                costObject = matInfoList == null ? null : matInfoList.get(srcStr);
            }

            // Only the wording of the message depends on the app number; either way the row is
            // skipped.
            if (costObject == null) {
                if ("sca".equals(appNum)) {
                    getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核且未结算的成本核算对象。","CompletionImportDataConfigAction_58","macc-cad-mservice",new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                } else {
                    getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象。","CompletionImportDataConfigAction_59","macc-cad-mservice",new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                }
                continue;
            }
            // 成本核算对象里面的keycol对象相关不完整，需要进行赋值
            Long keycol = costObject.getLong("calckeycol");
            String keycolfield = costObject.getString("keycolfield");
            // Cost objects that lack calckeycol or keycolfield are collected for CalcKeycolHelper
            // after the loop. The first row seen for a cost object supplies the caldimension and
            // noupdatecalfields pair, and only cost objects with an empty keycolfield go into the
            // field-update set.
            if(CadEmptyUtils.isEmpty(keycol) || StringUtils.isEmpty(keycolfield)){
                // 记录成本核算对象里面的keycol字段为空，需要进行赋值
                if(StringUtils.isEmpty(keycolfield)){
                    keycolfieldUpdateSet.add(costObject.getLong("id"));
                }
                costobjectKeyColMap.putIfAbsent(costObject.getLong("id"),
                        new Tuple2(costSyncInfos.get(0).getString("caldimension"),
                                costSyncInfos.get(0).getString("noupdatecalfields")));
            }
            // For a changed row, the old completion record is taken out of the shared map and kept
            // in needDelDynMap for deletion after the loop; both branches count the row as an
            // addition.
            if (isNeedChangeData) {
                DynamicObject factned = idEntryIdCompleteMap.remove(sourceId);
                if (factned != null) {
                    needDelDynMap.put(sourceId, factned);
                }
                addNum++;
            } else {
                addNum++;
            }
            DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
            DynamicObject newEntity = null;
            // A target with no entry rows gets one new row, so that the cost object can be set;
            // when rows exist, only the first one is linked.
            if (CadEmptyUtils.isEmpty(entryentity)) {
                newEntity = entryentity.addNew();
            } else {
                newEntity = entryentity.get(0);
            }
            // Descriptive fields are copied as ids from the cost object, so the bill matches the
            // cost object it is linked to.
            newEntity.set("costobject", costObject.getLong("id"));
            targetBill.set("version", costObject.getLong("bomversion"));
            targetBill.set("auxpty", costObject.getLong("auxpty"));
            targetBill.set("configuredcode", costObject.getLong("configuredcode"));
            targetBill.set("tracknumber", costObject.getLong("tracknumber"));
            targetBill.set("project", costObject.getLong("projectnumber"));
            targetBill.set("lot", costObject.getString("lot"));
            // Creator and auditor are both set to the current user and both times to now, so the
            // bill is created already carrying audit data.
            targetBill.set("creator", Long.valueOf(RequestContext.get().getUserId()));
            targetBill.set("createtime", TimeServiceHelper.now());
            targetBill.set("auditor", Long.valueOf(RequestContext.get().getUserId()));
            targetBill.set("auditdate", TimeServiceHelper.now());
            // Collected for every queued or rejected target from this point on; used only for the
            // "aca" material-group step after the loop.
            materialSet.add(targetBill.getLong("material"));

            if ("sca".equals(appNum)) {
                BigDecimal completeqty = targetBill.getBigDecimal("completeqty");
                //记录成本核算对象是否是委外物料
                Map<Long, Boolean> outSourceMaterialMap = new HashMap<>(16);
                //分录数量为空或为0时取完工数量
                DynamicObjectCollection entryEntity = targetBill.getDynamicObjectCollection("entryentity");
                // Each entry with a null or zero qty takes the header completeqty: qty 0 with
                // completeqty 12 becomes 12, while qty 5 stays 5. The outsourced-material map gets
                // the same single key and value on each pass, since both come from the cost
                // object.
                for (DynamicObject entry : entryEntity) {
                    long materialId = costObject.getLong("material");
                    boolean isOutSource = costObject.getBoolean("isoutsource");
                    outSourceMaterialMap.put(materialId, isOutSource);
                    if (entry.get("qty") != null && entry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) != 0) {
                        continue;
                    }
                    entry.set("qty", completeqty);
                }
                // Rebuilds the cost entries from prefetched material cost when available,
                // otherwise from the row's cost records.
                createEntryCost(srcBill,targetBill,bizentryCostInfoMap,costSyncInfos,
                        outSourcePrice, outSourceMaterialMap,orgCostaccountMap,accountCurrencyMap);
                DynamicObjectCollection entrycost = targetBill.getDynamicObjectCollection("entrycost");
                // A target that ends up with no cost entries is logged and not queued anywhere, so
                // it is neither saved nor turned into a resource-absorb bill.
                if (CadEmptyUtils.isEmpty(entrycost)) {
                    getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”未找到源单对应的物料成本信息。","CompletionImportDataConfigAction_60","macc-cad-mservice",new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                    logger.info("未找到源单对应的物料成本信息，创建entrycost失败，引入失败，源单:{}", srcBill.getString("billno"));
                    continue;
                }
                //委外完工入库：生成资源吸收单
                if("im_mdc_omcmplinbill".equals(sourceEntity)){
                    //取成本分录中第一个非空的核算维度ID
                    Long keycolid = 0L;
                    // Takes the first cost entry with a non-empty entrykeycolid; if every row is
                    // empty, keycolid ends with the last row's empty value, and prices are then
                    // looked up under that key.
                    for (DynamicObject entryDyn : entrycost) {
                        keycolid = entryDyn.getLong("entrykeycolid");
                        if (CadEmptyUtils.isEmpty(keycolid)) {
                            continue;
                        }
                        break;
                    }
                    // Keys are "costaccount-manuorg" from getCosttypeMap: "300-0" means account
                    // 300 for any production org, while "300-55" applies only when the target's
                    // manuorg is 55.
                    for (Map.Entry<String , Long> ele : accountManuorgAndCosttype.entrySet()) {
                        // 成本账簿 + 生产组织
                        String[] split =  ele.getKey().split("-");
                        Long costaccount = Long.valueOf(split[0]);
                        Long manuorg = Long.valueOf(split[1]);
                        if (manuorg != 0 && !manuorg.equals(targetBill.getLong("manuorg"))){
                            continue;
                        }
                        // 成本类型
                        Long costtype = ele.getValue();
                        // getOurPriceMap stores a map for every cost type it was given, so this
                        // lookup finds one. computeIfAbsent adds an empty set for a keycol with no
                        // prices, and that empty set is what buildResourceAbsorbBill then
                        // receives.
                        Map<Long, Set<OutSourcePrice>> materialAndOutPrice = costtypeAndMaterialAndOutPrice.get(costtype);
                        Set<OutSourcePrice> outSourcePrices = materialAndOutPrice.computeIfAbsent(keycolid, (v) -> new HashSet<>(16));
                        DynamicObject resourceAbsorb = buildResourceAbsorbBill(targetBill, targetBill.getDynamicObjectCollection("entryentity"),
                                costaccount, outSourcePrices);
                        // One absorb bill can be built for each matching account key. Only bills
                        // that have entry rows are queued as fee absorbs; a bill with no entry
                        // rows is logged as an error against the source row.
                        if (resourceAbsorb != null) {
                            DynamicObjectCollection entryEntities = resourceAbsorb.getDynamicObjectCollection("entryentity");
                            if (!CadEmptyUtils.isEmpty(entryEntities)) {
                                getCompletionContext().getFeeAbsorbs().add(resourceAbsorb);
                            }else {
                                getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                        ResManager.loadKDString("未维护产品委外标准价目表，按0费率计算吸收费用。","CompletionImportDataConfigAction_63","macc-cad-mservice",new Object[0]));
                            }
                        }
                    }
                    // Outsourced completions go to the context's ww list instead of factnedBills,
                    // so they are not in the returned list or in the add count that is written to
                    // the context.
                    getCompletionContext().getWwCompletions().add(targetBill);
                }else{
                    // 待保存的完工产量归集单
                    factnedBills.add(targetBill);
                }
            } else {
                factnedBills.add(targetBill);
            }
        }
        // Old records replaced by changed rows are deleted only after every pair has been
        // processed.
        if (!needDelDynMap.isEmpty()) {
            deleteFactnedBillForNoSrource(needDelDynMap);
        }
        // 定额法：设置物料分组
        if ("aca".equals(appNum) && !materialSet.isEmpty()) {
            setGradeProdGroup(materialSet, factnedBills);
        }
        // 生成keycol
        CalcKeycolHelper.costobjectGenKeyCol(accountOrg, null, appNum, costobjectKeyColMap,keycolfieldUpdateSet);
        // Counts and bills are added to the context only when at least one bill is in the returned
        // list; otherwise only a log line is written.
        if (!CadEmptyUtils.isEmpty(factnedBills) && factnedBills.size() > 0) {
            getCompletionContext().setAddNum(getCompletionContext().getAddNum() + addNum);
            getCompletionContext().setUpdateNum(getCompletionContext().getUpdateNum() + updNum);
            getCompletionContext().getFactnedBills().addAll(factnedBills);
            return factnedBills;
        }
        logger.info("完工产量归集-没有需要引入的单据");
        return factnedBills;
    }

    /**
     * 初始化成本核算对应的成本
     * @param srcBill
     * @param targetBill
     * @param bizentryCostInfoMap 核算成本信息
     * @param costSyncInfos 当前配置方案同步维度的成本项目
     * @param outSourcePrice
     * @param outSourceMaterialMap
     * @param orgCostaccountMap
     * @param accountCurrencyMap
     */
    private void createEntryCost(DynamicObject srcBill, DynamicObject targetBill, Map<String, List<Map<String, Object>>> bizentryCostInfoMap,
                                 List<DynamicObject> costSyncInfos, Map<Long, String> outSourcePrice,
                                 Map<Long, Boolean> outSourceMaterialMap,
                                 Map<Long, List<DynamicObject>> orgCostaccountMap, Map<Long, Tuple2<Long, Integer>> accountCurrencyMap) {
        // Existing cost entries are cleared first, so a rebuilt bill never keeps entries from an
        // earlier import.
        DynamicObjectCollection entryCostEntity = targetBill.getDynamicObjectCollection("entrycost");
        entryCostEntity.clear();
        Long org = CadEmptyUtils.isEmpty(targetBill.getLong("org".concat("_id"))) ? 0L : targetBill.getLong("org".concat("_id"));
        // The key pairs the org with the source entry id, for example org 100 and entry 901 give
        // "100@901". This matches the calorg@bizbillentryid keys built by getMatCostInfo, and an
        // empty org falls back to 0.
        String key = String.format("%s@%s", org, srcBill.getLong("entryId"));
        // Prefetched material cost is used when present; otherwise the entries come from the row's
        // cost records, the outsource prices and the outsourced-material flag.
        if(bizentryCostInfoMap!=null && bizentryCostInfoMap.containsKey(key)) {
            ImportInitCostHelper.initEntryCost(targetBill,bizentryCostInfoMap.get(key),accountCurrencyMap);
        }else{
            logger.info("完工归集单-单据号：{}，未获取核算的取价信息，使用成本的取价", targetBill.getString("billno"));
            // 按同步的成本项目生成成本分录
            ImportInitCostHelper.createEntryCost(targetBill, costSyncInfos, outSourcePrice, outSourceMaterialMap,orgCostaccountMap);
        }
    }

    /**
     * 获取物料成本的成本项目信息
     * @param srcAndTargetBillsMap
     * @param sourceEntity
     * @param changeFactMap
     * @param existsIds
     * @return
     */
    private Map<String, List<Map<String, Object>>> getMatCostInfo(Map<DynamicObject,
            DynamicObject> srcAndTargetBillsMap, String sourceEntity, Map<String, DynamicObject> changeFactMap, Set<String> existsIds) {
        // 核算的取价
        Map<String, List<Map<String, Object>>> bizentryCostInfoMap = Maps.newHashMapWithExpectedSize(10);
        // Builds the map that createEntryCost reads: "calorg@entryId" pointing to one cost-info
        // map per cost record, each with costaccount, period, matcostinfoid and, after the final
        // pass, the material cost detail rows. A key is kept only when it passes every check
        // below.
        Set<Long> entryIds = Sets.newHashSetWithExpectedSize(10);
        Set<Long> matcostids = Sets.newHashSetWithExpectedSize(10);
        Map<Long, List<Map<String, Object>>> matCostEleListMap = Maps.newHashMapWithExpectedSize(10);
        //组织对应的成本账簿
        Map<Long, Set<Long>> orgCostaccountMap = Maps.newHashMapWithExpectedSize(10);
        // Uses the same skip rules as dealManuInBill, so only rows that will actually be imported
        // are priced. The enabled cost accounts are queried once per org and cached in
        // orgCostaccountMap.
        for (Map.Entry<DynamicObject, DynamicObject> dynamicObjectEntry : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = dynamicObjectEntry.getKey();
            DynamicObject targetBill = dynamicObjectEntry.getValue();
            if (!sourceEntity.equals(srcBill.getString("billtype")) || targetBill == null) {
                continue;
            }

            // 变更前的id
            String sourceId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
            //当前源单是否需要改动(变更)
            boolean isNeedChangeData = changeFactMap.containsKey(sourceId);
            // 已引入且无变更的源单跳过
            if (existsIds.contains(sourceId) && !isNeedChangeData) {
                continue;
            }
            Long org = CadEmptyUtils.isEmpty(targetBill.getLong("org".concat("_id"))) ? 0L : targetBill.getLong("org".concat("_id"));
            if(!orgCostaccountMap.containsKey(org)) {
                QFilter qFilter = new QFilter("org", "=", org);
                qFilter.and("appnum", "=", "sca");
                qFilter.and("entryentity.isenabled", "=", Boolean.TRUE);
                // Reads the cost accounts whose entries are enabled in the sca_startstdcost setup
                // for this org and app number "sca".
                DataSet dataSet = QueryServiceHelper.queryDataSet("StartCostHelper_getCostAccountComboItemListBy", "sca_startstdcost", "entryentity.costaccount.id id", qFilter.toArray(), null);
                Set<Long> ids = Sets.newHashSetWithExpectedSize(10);
                for (Row row : dataSet) {
                    ids.add(row.getLong("id"));
                }
                orgCostaccountMap.put(org, ids);
            }
            entryIds.add(srcBill.getLong("entryId"));
        }

        // With no entry ids left there is nothing to query, and createEntryCost will use the
        // cost-record fallback for every row.
        if(entryIds.isEmpty()) {
            return bizentryCostInfoMap;
        }

        String fields =  "calorg,bizdate, costaccount,period, bizbillid, entry.bizbillentryid bizbillentryid,entry.matcostid matcostid";

        // Only cost records with billstatus "C" for the collected source entry ids are read.
        QFilter costRecordFilter = new QFilter("entry.bizbillentryid","in",entryIds);
        costRecordFilter.and("billstatus","=","C");
        DataSet costRecords = QueryServiceHelper.queryDataSet("CAL_COSTRECORD_SUBENTITY","cal_costrecord_subentity",fields,costRecordFilter.toArray(),null);
        for (Row row : costRecords) {
            Long matcostid = row.getLong("matcostid");
            // Rows without a material cost id are ignored, and so are rows whose cost account is
            // not in the enabled set cached for their calorg.
            if(!CadEmptyUtils.isEmpty(matcostid)) {
                Long costaccount = row.getLong("costaccount");
                Long calorg = row.getLong("calorg");
                Set<Long> costaccountIds = orgCostaccountMap.get(calorg);
                if (CadEmptyUtils.isEmpty(costaccountIds) || !costaccountIds.contains(costaccount)) {
                    continue;
                }
                String key = String.format("%s@%s", calorg, row.getLong("bizbillentryid"));
                List<Map<String, Object>> entryCostInfoMapList = bizentryCostInfoMap.computeIfAbsent(key, t -> new ArrayList<>(10));
                Map<String, Object> costInfoMap = Maps.newHashMapWithExpectedSize(10);
                costInfoMap.put("costaccount",costaccount);
                costInfoMap.put("period", row.getLong("period"));
                costInfoMap.put("matcostinfoid",row.getLong("matcostid"));
                entryCostInfoMapList.add(costInfoMap);
                matcostids.add(matcostid);
            }
        }
        QFilter idFilter = new QFilter("id","in", matcostids);
        // Each material cost id can return several rows, one per cost element entry, and all of
        // them are collected under that id.
        DataSet matCostInfoDs =QueryServiceHelper.queryDataSet("getSubItemStdDataSet", "cad_matcostinfo", "id ,keycol,keycolid,costtype,entryentity.element.masterid element,entryentity.subelement.masterid subelement,entryentity.standardcost amount", new QFilter[]{idFilter}, null);
        for (Row row : matCostInfoDs) {
            List<Map<String, Object>> matCostEleList = matCostEleListMap.computeIfAbsent(row.getLong("id"), t->new ArrayList<>(10));
            Map<String, Object> costInfo = Maps.newHashMapWithExpectedSize(10);
            costInfo.put("costtype",row.getLong("costtype"));
            costInfo.put("keycol",row.getString("keycol"));
            costInfo.put("keycolid",row.getLong("keycolid"));
            costInfo.put("element",row.getLong("element"));
            costInfo.put("subelement",row.getLong("subelement"));
            costInfo.put("standardcost",row.getBigDecimal("amount"));
            matCostEleList.add(costInfo);
        }
        Set<String> removeKeys = new HashSet<>(10);
        // A key is dropped when its org has no cached accounts, when the number of records differs
        // from the number of enabled accounts, or when any record's material cost is missing. For
        // example, enabled accounts {A, B} with a record for A only give 1 against 2, so the key
        // is dropped.
        for (Map.Entry<String, List<Map<String, Object>>> entry : bizentryCostInfoMap.entrySet()) {
            String key = entry.getKey();
            String [] keyArr = key.split("@");
            Long org = Long.valueOf(keyArr[0]);
            Set<Long> costaccountIds = orgCostaccountMap.get(org);
            if(costaccountIds == null){
                removeKeys.add(entry.getKey());
                continue;
            }
            if(costaccountIds.size() != entry.getValue().size()){
                removeKeys.add(entry.getKey());
                continue;
            }
            for (Map<String, Object> costInfo : entry.getValue()) {
                Long matcostid = (Long)costInfo.get("matcostinfoid");
                if(matCostEleListMap.containsKey(matcostid)) {
                    costInfo.put("matcostinfo", matCostEleListMap.get(matcostid));
                }else{
                    removeKeys.add(entry.getKey());
                }
            }
        }

        // Keys are removed in a separate pass because removing them while iterating the entry set
        // would throw ConcurrentModificationException.
        if(!removeKeys.isEmpty()) {
            for (String key : removeKeys) {
                bizentryCostInfoMap.remove(key);
            }
        }
        return bizentryCostInfoMap;
    }

    /**
     * 根据成本账簿、生产组织获取对应的成本类型
     *
     */
    private Map<String, Long> getCosttypeMap(List<Long> manuOrgs) {
        // Reads cost accounts marked isinit for the accounting org in the completion args and
        // builds "costaccount-manuorg" keys for the cost types. When manuOrgs is empty the org
        // part is 0, for example "300-0", and a null cost type is left out. manuOrgs must not be
        // null, since isEmpty is called on it.
        Map<String, Long> accountManuorgAndCosttype = new HashMap<>();
        Long acctOrgId = getCompletionContext().getCompletionArgs().getAcctOrgId();
        QFilter startQF = new QFilter("org", "=", acctOrgId);
        startQF.and("entryentity.isinit", "=", Boolean.TRUE);
        DynamicObjectCollection sca_startstdcost = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount", startQF.toArray());
        Set<Long> costaccountSet = sca_startstdcost.stream().map(v -> v.getLong("costaccount")).collect(Collectors.toSet());
        for (Long costaccount : costaccountSet) {
            if (!manuOrgs.isEmpty()) {
                for (Long manuOrg : manuOrgs) {
                    Long costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costaccount, acctOrgId, manuOrg);
                    if (costtypeId != null) {
                        accountManuorgAndCosttype.put(costaccount + "-" + manuOrg, costtypeId);
                    }
                }
            } else {
                Long costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costaccount, acctOrgId, null);
                if (costtypeId != null) {
                    accountManuorgAndCosttype.put(costaccount + "-" + 0, costtypeId);
                }
            }
        }
        return accountManuorgAndCosttype;
    }

    /**
     * 以成本类型为维度，获取委外价目
     *
     * @param accountManuorgAndCosttype 成本类型
     */
    private Map<Long, Map<Long, Set<OutSourcePrice>>> getOurPriceMap(Map<String, Long> accountManuorgAndCosttype) {
        // For each cost type, reads audited outsource prices and groups them by keycolid. Each row
        // gives a type-1 price from its header fields and, when extelement is non-empty, a type-2
        // price from its entry amount. A cost type listed under several keys is queried again and
        // stored under the same key.
        Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice = new HashMap<>(16);
        for (Long costtype : accountManuorgAndCosttype.values()) {
            QFilter filter = QFilter.of("billstatus ='C' and costtype =?", costtype);
            DynamicObjectCollection allOutSourcePrice = QueryServiceHelper.query("cad_outsourceprice", "id,material,element,subelement,price,effectdate,expdate,keycol,keycolid,entryentity.extelement extelement,entryentity.extsubelement extsubelement,entryentity.amount amount", new QFilter[]{filter});
            Map<Long, Set<OutSourcePrice>> map = new HashMap<>();
            for (DynamicObject outPriceDO : allOutSourcePrice) {
                long material = outPriceDO.getLong("material");
                Long keycolid = outPriceDO.getLong("keycolid");
                Set<OutSourcePrice> set = map.computeIfAbsent(keycolid, s -> new HashSet<>());
                Long element = outPriceDO.getLong("element");
                Long subElement = outPriceDO.getLong("subelement");
                BigDecimal price = outPriceDO.getBigDecimal("price");
                Date effectDate = outPriceDO.getDate("effectdate");
                Date expDate = outPriceDO.getDate("expdate");
                String keycol = outPriceDO.getString("keycol");
                OutSourcePrice outSource = new OutSourcePrice(material, 1, element, subElement, price, effectDate, expDate, keycol, keycolid);
                set.add(outSource);

                Long extElement = outPriceDO.getLong("extelement");
                if (CadEmptyUtils.isEmpty(extElement)) {
                    continue;
                }
                Long extSubElement = outPriceDO.getLong("extsubelement");
                BigDecimal extPrice = outPriceDO.getBigDecimal("amount");
                OutSourcePrice extOutPrice = new OutSourcePrice(material, 2, extElement, extSubElement, extPrice, effectDate, expDate, keycol, keycolid);
                set.add(extOutPrice);
            }
            costtypeAndMaterialAndOutPrice.put(costtype, map);
        }
        return costtypeAndMaterialAndOutPrice;
    }

}

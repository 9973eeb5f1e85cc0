/*
 * Builds material consumption collection bills for the work-order costing method of one accounting
 * organization. doExecute reads the run arguments and lookup maps from the shared MatUseContext
 * and stops early if the organization has no cost centers under that method. For each collection
 * config whose calmethod is that method and whose cost-calculation dimension resolves, it gathers
 * production order ids from the "probill" rule, may auto-generate cost objects, loads existing
 * cost objects and calls getMaterialUseBill. That method screens each source/target pair through a
 * chain of skip checks and merges changes into bills that already exist. It then fills cost
 * objects and BOM versions on the entries, stamps user and time fields, and adds the results to
 * the context's bill list and counters.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

public class MaterialImportDataConfigAction extends BaseImportDataAction {
    /**
     * Instance logger; it records early stops and bills skipped by the screening checks, alongside
     * the collect report.
     */
    private Log logger = LogFactory.getLog(MaterialImportDataConfigAction.class);

    @Override
    protected void doExecute() {
        // Run arguments; the accounting org id here is used both as a lookup key part and as the
        // org passed to every helper call below.
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        Long accountOrgId = matUseArgs.getAcctOrgId();
        // For each collection config, a map from each source bill to its converted target bill; a
        // target may be null, which getMaterialUseBill reports as an error.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatUseContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getMatUseContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getMatUseContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getMatUseContext().getCollConfigRuleMappingMap();
        // 工单成本法下的成本中心
        //key应该=核算组织+计价方法
        String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
        // The key is the org id followed by the work-order method value, for example org 1001
        // followed by that value's string, matching how getOrgMethodCostCenters is keyed.
        List<Long> reProduceCostCenters = getMatUseContext().getOrgMethodCostCenters().get(key);
        // A null or empty list ends the whole action before any progress, report or config
        // processing, so nothing is collected for this org.
        if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
            logger.info("核算组织:{},没有工单成本下的成本中心，材料耗用归集引入结束！", accountOrgId);
            return;
        }
        // 成本中心
        getMatUseContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
        // Each config is handled on its own; a skipped config does not stop later ones.
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            // 当前的归集配置方案
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // Configs for any other costing method are skipped before any progress or report entry
            // is written.
            if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))) {
                continue;
            }
            // Progress stages run 1 and 3 per config, 5 when a config finishes and 7 after all
            // configs.
            refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。", "MaterialImportDataConfigAction_34", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。", "MaterialImportDataConfigAction_35", "macc-cad-mservice", new Object[0]), config.getString("number")), 3, 0, false);
            // 获取源单信息
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // Copying the keys gives a countable list for the report and a list for extracting
            // production order ids.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            //记录查询数据到报告
            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "MaterialImportDataConfigAction_32", "macc-cad-mservice", new Object[0]), sourcebillName));
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "MaterialImportDataConfigAction_33", "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));
            // A config whose dimension id has no rule in dimensionAndRuleMap gets a tip and is
            // skipped, but its source count has already been written to the report.
            long costcalcdimension = config.getLong("costcalcdimension.id");
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            if (CadEmptyUtils.isEmpty(dimension)) {
                getMatUseContext().getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2", "macc-cad-mservice", new Object[0]), String
                        .format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "MaterialImportDataConfigAction_16", "macc-cad-mservice", new Object[0]), config.getString("number")));
                continue;
            }
            // Uses the same org-plus-method string as reProduceCostCenters; when it is null, cost
            // object generation falls back to the cost centers in the run arguments.
            List<Long> costcenterIds = getMatUseContext().getOrgMethodCostCenters().get(String.valueOf(accountOrgId).concat(CostObjectEnum.BIZTYPE_RO.getValue()));
            //获取规则
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
            Set<Long> manuIds = new HashSet<>(16);
            if (!CadEmptyUtils.isEmpty(collConfigRuleMappingMap) && collConfigRuleMappingMap.containsKey(config.getLong("id"))) {
                // The rules are copied into a TreeMap, which keeps them sorted by key and matches
                // the parameter type of getMaterialUseBill.
                configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
                // 根据规则获取生产订单id;
                manuIds = getCollectManuEntryIds(configRuleMappingMap, srcBills);
                // 自动生成成本对象
                if (CadEmptyUtils.isEmpty(matUseArgs.getMftOrderEntryIds())) {
                    // Cost objects are generated only when the run was not limited to specific
                    // manufacturing order entry ids.
                    CostObjectService.autoGenerateCostobject(accountOrgId, costcenterIds != null ? costcenterIds : matUseArgs.getCostCenterIds(),
                            matUseArgs.getManuOrgs(), getMatUseContext().getCollectReport(), matUseArgs.getAppNum(), manuIds);
                }
            }
            // 获取成本对象信息
            String costObjectFields = "probill";
            // Existing cost objects are looked up by the "probill" field for the collected ids;
            // getMaterialUseBill later reads this result under the org id as a string.
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, null, costObjectFields, matUseArgs.getAppNum(), new ArrayList<>(manuIds));
            // 归集配置方案字段映射
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
            // 获取单据数据
            //生成材料耗用量归集单
            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单", "MaterialImportDataConfigAction_18", "macc-cad-mservice", new Object[0]), config.getString("number")));
            // The returned list is already appended to the context's new bill list and counters by
            // getMaterialUseBill, so here it is only counted for the report.
            List<DynamicObject> materialBills = getMaterialUseBill(accountOrgId, reProduceCostCenters, config, // 构造材料耗用量归集单
                    srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, getMatUseContext().getIdEntryIdCompleteMap(),
                    getMatUseContext().getExistBillNos(), sourcebill, matUseArgs.getAppNum());
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据“%s”条。", "MaterialImportDataConfigAction_19", "macc-cad-mservice", new Object[0]), materialBills.size()));
            // Marks this config finished; a config skipped for its method or a missing dimension
            // never reaches this stage.
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。", "MaterialImportDataConfigAction_36", "macc-cad-mservice", new Object[0]), config.getString("number")), 5, 0, true);
        }
        // Logged once after all configs, even when every config was skipped.
        refreshProgress(ResManager.loadKDString("工单成本法的数据处理完成。", "MaterialImportDataConfigAction_37", "macc-cad-mservice", new Object[0]), 7, 0, false);
    }

    /**
     * Reads the source-bill field name mapped to "probill" and collects that long value from every
     * source bill; with no mapping the set is empty. For example, three bills holding 5, 5 and 9
     * give {5, 9}, since the set merges duplicates.
     */
    private Set<Long> getCollectManuEntryIds(Map<String, String> configRuleMappingMap, List<DynamicObject> srcBills) {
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
     * Turns source/target pairs into bills ready to save: unchanged or clashing bills are skipped,
     * changed existing bills are updated in place, new ones are stamped. As side effects it
     * removes handled keys from idEntryIdCompleteMap, adds to the context's add and update counts
     * and appends its result to the context's new bill list.
     */
    @Override
    public List<DynamicObject> getMaterialUseBill(Long acctOrg, List<Long> costCenters,// 核算组织和成本中心
                                                  DynamicObject config, //归集配置方案信息；
                                                  Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,// 源单单据和 目标单据；、
                                                  Map<String, Map<String, DynamicObject>> existCostObjectMap, // 存在成本对象；
                                                  TreeMap<String, String> collConfigRuleMappingMap,// 规则；
                                                  Map<String, String> configMappingMap, // 配置方案的字段映射；
                                                  Map<String, DynamicObject> idEntryIdCompleteMap,
                                                  Set<String> existBillNos, String sourceBillEntity, String appNum) {
        List<DynamicObject> materialBills = new ArrayList<>(10);
        // With no pairs the method returns an empty list before touching counters, the new bill
        // list or the result args.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return materialBills;
        }
        Map<String, DynamicObject> changeMaterialMap = new HashMap<>(16); // 各种状态下的单据
        // dealExitsData receives the existing bills, the pairs and the mapped field keys and fills
        // changeMaterialMap; keys found there decide below that a pair updates an existing bill.
        dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changeMaterialMap, new HashSet<>(configMappingMap.keySet()), appNum);
        logger.info("已经存在的材料耗用量归集单:{}", existBillNos);
        // 源单单据id和源单分录id查询；
        Map<Long, DynamicObject> srcBillEntryIdAndSrcDataMap = getSrcBillEntryIdAndSrcDataMap(srcAndTargetBillsMap, sourceBillEntity,
                new HashSet<>(collConfigRuleMappingMap.values()), new HashSet<>(configMappingMap.values()));
        // Per-call counters, added to the context totals only after the loop.
        int updNum = 0;
        int addNum = 0;
        MatUseContext context = getMatUseContext();
        List<DynamicObject> planOutPutList = getMatUseContext().getNewBillList();
        // Bill numbers already queued in this run, including by earlier configs, so the same
        // target bill is not produced twice.
        Set<String> willSaveBillNoSet = planOutPutList.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
        // This is a live view of idEntryIdCompleteMap's keys, so the removals made in the loop
        // shrink it as pairs are handled.
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        // Snapshot taken before any removal, so setMatUseResultArgs sees every bill that existed
        // when the call began.
        Map<String, DynamicObject> existMaterialBills = new HashMap<>(idEntryIdCompleteMap);
        // 如果多工厂开启
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrg);
        Set<Long> sourceEntryIds = context.getSourceEntryIds();
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            // Pairs from a different source bill type than this config's entity are skipped
            // without any log.
            if (!sourceBillEntity.equals(srcBill.getString("billtype"))) {
                continue;
            }
            if (targetBill == null) {
                // Errors are keyed as billno@entryseq@billtype, the same key format used by every
                // error below.
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应转换的完工产量归集单据。", "MaterialImportDataConfigAction_22", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            }
            // 已经引入过的源单
            String billnoAndSrcId = targetBill.getString("billno") + "-" + srcBill.getString("id");
            // 要更新的id
            boolean isNeedChangeData = changeMaterialMap.containsKey(billnoAndSrcId);
            // A bill imported before with no changed data is skipped and its key removed from
            // idEntryIdCompleteMap.
            if (existsIds.contains(billnoAndSrcId) && !isNeedChangeData) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("源单“%s”已存在材料耗用归集单据，且没有数据变化，该单导入结束。", "MaterialImportDataConfigAction_23", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")));
                logger.info("源单{}已存在材料耗用归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"));
                idEntryIdCompleteMap.remove(billnoAndSrcId);
                continue;
            }

            // 已存在相同编号的单据
            if (!existsIds.contains(billnoAndSrcId) && existBillNos.contains(targetBill.getString("billno"))) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("源单“%s”已存在相同编号的材料耗用归集单，该单导入结束。", "MaterialImportDataConfigAction_24", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")));
                logger.info("源单{}已存在相同编号的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
                continue;
            }

            // Only the first entry's source entry id is checked against entries already used by
            // other configs.
            if (sourceEntryIds != null) {
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                if (entryentity != null && !entryentity.isEmpty()
                        && sourceEntryIds.contains(entryentity.get(0).getLong("sourcebillentryid"))) {
                    context.getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2", "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString("源单“%s”在其它方案已存在相同编号的材料耗用归集单，该单导入结束。", "MaterialImportDataConfigAction_38", "macc-cad-mservice", new Object[0]),
                                    srcBill.getString("billno")));
                    logger.info("源单{}在其它方案已存在相同编号的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
                    continue;
                }
            }

            //重算归集时，查询上个月的数据进行检验
            if (context.getLastSourceEntryIds() != null) {
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                if (entryentity != null && !entryentity.isEmpty()
                        && context.getLastSourceEntryIds().contains(entryentity.get(0).getLong("sourcebillentryid"))) {
                    context.getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2", "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString("源单“%s”在上月已存在相同编号的材料耗用归集单，该单导入结束。", "MaterialImportDataConfigAction_39", "macc-cad-mservice", new Object[0]),
                                    srcBill.getString("billno")));
                    logger.info("源单{}在其它方案已存在相同编号的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
                    continue;
                }

            }

            // A target bill number already queued for saving in this run is skipped.
            if (willSaveBillNoSet.contains(targetBill.getString("billno"))) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("源单“%s”已导入，该单导入结束。", "MaterialImportDataConfigAction_25", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")));
                continue;
            }
            Long costCenterId = targetBill.getLong("costcenter.id");    //依赖于目标单，目标单必须要有成本中心字段。
            // The target bill must carry a cost center; without one the pair is logged as an
            // error.
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应的成本中心。", "MaterialImportDataConfigAction_26", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")));
                continue;
            }
            // Pairs whose cost center is not a work-order cost center are dropped silently, with
            // no tip or error.
            if (!costCenters.contains(costCenterId)) {// 不属于工单成本中心；
                continue;
            }
            if ("im_materialreqoutbill".equals(sourceBillEntity)) {
                String manuorgField = configMappingMap.get("manuorg");
                // Without a "manuorg" mapping the demand org is 0.
                long bizorg = manuorgField == null ? 0L : srcBill.getLong(manuorgField);
                if (isEnableMultiFactory) {
                    // With multi-factory enabled, the demand org must map to at least one
                    // production org the user may access; otherwise the pair is logged as an error
                    // plus a tip and skipped.
                    List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg, getEntityId(appNum), appNum);
                    if (CadEmptyUtils.isEmpty(manuorgList)) {
                        getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                ResManager.loadKDString("需求组织无生产组织职能，或无委托生产组织。", "MaterialImportDataConfigAction_14", "macc-cad-mservice", new Object[0]));
                        context.getCollectReport().logTip(ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2", "macc-cad-mservice", new Object[0]),
                                String.format(ResManager.loadKDString("源单“%s”的需求组织无生产组织职能，或无委托生产组织，该单导入结束。", "MaterialImportDataConfigAction_28", "macc-cad-mservice", new Object[0]),
                                        srcBill.getString("billno")));
                        logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", bizorg);
                        continue;
                    }
                }
            }

            // 材料耗用量归集单分录上的成本对象；
            Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(acctOrg));

            DynamicObject materialUse;
            if (isNeedChangeData) {
                // The update path takes the existing bill out of idEntryIdCompleteMap so it is not
                // treated as untouched later.
                materialUse = idEntryIdCompleteMap.remove(billnoAndSrcId); //更新材料耗用量归集单
                String entryField = "entryentity";
                // The entry collection name is the prefix of the first mapped key that contains a
                // dot, for example "entryentity.qty" gives "entryentity". If no key has a dot,
                // entryField stays "entryentity".
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String cost = configMapping.getKey();
                    if (cost.contains(".")) {
                        entryField = cost.split("\\.")[0];
                        break;
                    }
                }
                DynamicObjectCollection entry = materialUse.getDynamicObjectCollection(entryField);
                // Both the existing bill and the freshly converted bill are read from the same
                // entry collection.
                DynamicObjectCollection srcentry = targetBill.getDynamicObjectCollection(entryField);
                // Dotted keys copy their field part onto rows of the existing bill whose
                // sourcebillentryid matches a converted row; plain keys are copied at bill level.
                // For example, "entryentity.qty" copies qty between rows with equal source entry
                // ids.
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String cost = configMapping.getKey();
                    if (cost.contains(".")) {
                        String field = cost.split("\\.")[1];
                        for (DynamicObject row : entry) {
                            for (DynamicObject srcrow : srcentry) {
                                // Rows are matched by comparing every existing row with every
                                // converted row; rows without a match keep their old values.
                                if (row.getLong("sourcebillentryid") == srcrow.getLong("sourcebillentryid")) {
                                    row.set(field, srcrow.get(field));
                                    // isrework is copied on each matched row even though it is not
                                    // among the mapped keys.
                                    row.set("isrework", srcrow.get("isrework"));
                                }
                            }
                        }
                        continue;
                    }
                    materialUse.set(cost, targetBill.get(cost));
                }
                // 源单审核时间
                materialUse.set("srcauditdate", targetBill.get("srcauditdate"));
                materialUse.set("nsrcauditdate", targetBill.get("nsrcauditdate"));
                // From here on the existing bill is what gets completed, counted as an update and
                // returned.
                targetBill = materialUse;
            }

            // 补齐成本对象以及bom版本--根据成本对象获取BOM版本
            DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
            // Set when any entry lacks a required cost object; the remaining entries are still
            // processed but the whole bill is rejected afterward.
            boolean isNoCostObject = false;
            DynamicObject costObject;
            for (DynamicObject entry : entryentity) {
                // An entry that already has a cost object keeps it and is not looked up again.
                if (entry.get("costobject") != null) {
                    costObject = entry.getDynamicObject("costobject");
                } else {
                    long sourcebillEntryId = entry.getLong("sourcebillentryid");
                    // The converted entry is linked back to its source row through
                    // sourcebillentryid; the lookup can return null.
                    DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourcebillEntryId);
                    //获取成本对象数据
                    Map<String, String> newRuleMappingMap = new HashMap<>(16);
                    // Only the "probill" rule is passed, so the cost object is found by production
                    // order alone.
                    newRuleMappingMap.put("probill", collConfigRuleMappingMap.get("probill"));
                    costObject = getCostObjectBySrcBillInfo(srcBillData, new TreeMap<>(newRuleMappingMap), sourceBillEntity, null, matInfoList);
                }
                // Only material requisition outbound bills and cost adjustment sub-entities may
                // leave the cost object empty; for them 0 is written instead.
                if (costObject == null && !"im_materialreqoutbill".equals(sourceBillEntity) && !"cal_costadjust_subentity".equals(sourceBillEntity)) {
                    isNoCostObject = true;
                    continue;
                }
                // 领料出库单和成本调整单允许成本对象为空
                entry.set("costobject", costObject == null ? 0L : costObject.getLong("id"));
                // Both the reference and its id field get the same value, the cost object id or 0.
                entry.set("costobject_id", costObject == null ? 0L : costObject.getLong("id"));
                if (costObject != null) {
                    Long matVersionId = 0L;
                    // bomversion may be held as a reference object or as a raw long; any other
                    // form leaves the version at 0.
                    if (costObject.get("bomversion") instanceof DynamicObject) {
                        matVersionId = costObject.getLong("bomversion.id");
                    } else if (costObject.get("bomversion") instanceof Long) {
                        matVersionId = costObject.getLong("bomversion");
                    }
                    entry.set("matversion", matVersionId);//BOM版本 取自成本对象。
                }
            }
            // One entry without a cost object rejects the whole bill; entries already changed
            // above stay changed on the object but it is not added to the result.
            if (isNoCostObject) {//获取不到成本对象的时候，直接跳过。
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到已审核的成本核算对象。", "MaterialImportDataConfigAction_31", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")));
                continue;
            }
            // Creator and create time are set only on new bills; modifier and auditor fields are
            // refreshed on both paths.
            if (!isNeedChangeData) {
                //创建人，创建时间 修改时间，修改人，审核人，审核时间
                targetBill.set("creator", RequestContext.get().getCurrUserId());
                targetBill.set("createtime", TimeServiceHelper.now());
            }
            targetBill.set("modifier", RequestContext.get().getCurrUserId());
            targetBill.set("modifytime", TimeServiceHelper.now());
            targetBill.set("auditor", RequestContext.get().getCurrUserId());
            targetBill.set("auditdate", TimeServiceHelper.now());
            // Each bill reaching this point counts once, as an update if it came from
            // changeMaterialMap, otherwise as an addition.
            if (isNeedChangeData) {
                updNum++;
            } else {
                addNum++;
            }
            materialBills.add(targetBill);
        }
        // 最外层统计数据
        getMatUseContext().setAddNum(getMatUseContext().getAddNum() + addNum);
        getMatUseContext().setUpdateNum(getMatUseContext().getUpdateNum() + updNum);
        // Appending here makes these bill numbers visible to the duplicate check of later configs.
        getMatUseContext().getNewBillList().addAll(materialBills);
        // The result args receive the snapshot of existing bills taken before any removal, not the
        // reduced map.
        setMatUseResultArgs(acctOrg, costCenters, config.getLong("id"), // 设置汇总报告基础信息
                materialBills, existCostObjectMap, existMaterialBills);
        logger.info("新增或更新的材料耗用量归集单:{}", materialBills.size());
        return materialBills;
    }
}

/*
 * Builds material-usage collection bills for collection configs whose calculation method is the CU
 * business type. doExecute reads the shared MatUseContext, looks up the accounting org's CU cost
 * centers, then walks each matching config and its map of source rows to converted target bills,
 * reporting progress and counts. getMaterialUseBill passes each source/target pair through a chain
 * of skip checks. It then either merges changed data into an already existing bill or keeps the
 * new one, assigns a cost object to every entry row, stamps user and time fields, and returns the
 * accepted bills. Its add and update counts and its accepted bills are pushed back into the
 * context, which later configs in the same run read to avoid reusing a bill number.
 */
package kd.macc.cad.mservice.matuse;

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
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 自定义方案处理类
 */
public class MaterialImportDataForCUConfigAction extends BaseImportDataAction {
    private Log logger = LogFactory.getLog(MaterialImportDataForCUConfigAction.class);

    /**
     * Entry point of the action; every input, including args, the config-to-bills map, both
     * mapping maps and the per-org cost-center map, is read from getMatUseContext() rather than
     * passed in.
     */
    @Override
    protected void doExecute() {
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();

        Long accountOrgId = matUseArgs.getAcctOrgId();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatUseContext().getConfigSrcAndTargetBillsMap();

        Map<Long, Map<String, String>> collConfigMappingMap = getMatUseContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getMatUseContext().getCollConfigRuleMappingMap();

        // The cost-center lookup key is the org id text followed directly by the CU business type
        // value, with no separator between them.
        String key = accountOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
        //成本中心
        List<Long> cuCostCenters = getMatUseContext().getOrgMethodCostCenters().get(key);
        // With no CU cost centers the whole action ends here, before any config is processed and
        // before the closing progress message is sent.
        if (CadEmptyUtils.isEmpty(cuCostCenters)){
            logger.info("核算组织:{},没有工单成本下的成本中心，材料耗用归集引入结束！",accountOrgId);
            return;
        }

        // Set once for the whole run, before the loop, so the report carries the cost centers even
        // if every config is later skipped.
        getMatUseContext().getCollectReport().setCuCostCenters(cuCostCenters);

        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // Only configs whose calculation method equals the CU business type value are handled
            // here; all other configs are passed over without any message.
            if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))){
                continue;
            }
            // Progress is reported twice as each config starts, once more when it finishes and
            // once after the loop, with the config number filled into each per-config message.
            refreshProgress(
                    String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。",
                                    "MaterialImportDataForCUConfigAction_33", "macc-cad-mservice",
                            new Object[0]),
                            config.getString("number")),
                    1, 0, true);
            refreshProgress(
                    String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。",
                                    "MaterialImportDataForCUConfigAction_34", "macc-cad-mservice",
                            new Object[0]),
                            config.getString("number")),
                    3, 0, false);
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // Copied to a list only so its size can be reported; getMaterialUseBill receives the
            // map itself.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

            getMatUseContext().getCollectReport().logReportDetail(
                    String.format(ResManager.loadKDString("查询%s",
                            "MaterialImportDataForCUConfigAction_31", "macc-cad-mservice",new Object[0]),
                            sourcebillName));
            getMatUseContext().getCollectReport().logCheckDesc(
                    String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。",
                            "MaterialImportDataForCUConfigAction_32", "macc-cad-mservice",new Object[0]),
                            sourcebillName,
                        srcBills.size())
            );

            // dimension begins with the calcrule value and gets each entry row's field appended
            // with a trailing comma, so rule R with fields a and b gives Ra,b,. It is empty only
            // when calcrule is empty and there are no rows, and then the config is skipped with a
            // tip.
            DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
            //成本计算对象维度 取计算规则+计算维度 组合条件匹配成本计算对象
            String dimension = costCalcDimension.getString("calcrule");
            DynamicObjectCollection entryentity = costCalcDimension.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                dimension = dimension.concat(entry.getString("field")).concat(",");
            }
            if (CadEmptyUtils.isEmpty(dimension)) {
                getMatUseContext().getCollectReport().logTip(
                        ResManager.loadKDString("提示", "MaterialImportDataForCUConfigAction_2", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "MaterialImportDataForCUConfigAction_16", "macc-cad-mservice", new Object[0]),
                                config.getString("number")
                        ));
                continue;
            }

            // Starts as an empty TreeMap, so a config with no rule mapping yields an empty field
            // list. Copying into a TreeMap sorts the keys, so costObjectFields is joined in a
            // stable alphabetical order: keys b and a give a,b.
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
            if (collConfigRuleMappingMap.containsKey(config.getLong("id"))) {
                configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            }
            //成本核算对象维度
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());

            //查询当前核算组织、成本中心下已存在的成本核算对象
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, cuCostCenters, costObjectFields, matUseArgs.getAppNum());
            //归集方案中字段与单据字段映射
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
            getMatUseContext().getCollectReport().logReportDetail(
                    String.format(ResManager.loadKDString("归集配置方案“%s”，处理源单。", "MaterialImportDataForCUConfigAction_18", "macc-cad-mservice", new Object[0]),
                            config.getString("number")
                    )
            );
            //归集方案与生成单据
            List<DynamicObject> materialBills = getMaterialUseBill(accountOrgId, cuCostCenters, config, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, getMatUseContext().getIdEntryIdCompleteMap(), getMatUseContext().getExistBillNos(), sourcebill, matUseArgs.getAppNum());
            // The count reported is the bills returned for this config after all skips, not the
            // number of source rows queried.
            getMatUseContext().getCollectReport().logCheckDesc(
                    String.format(ResManager.loadKDString("归集数据%s条。",
                            "MaterialImportDataForCUConfigAction_19", "macc-cad-mservice",new Object[0]),
                            materialBills.size())
            );
            refreshProgress(
                    String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。",
                                    "MaterialImportDataForCUConfigAction_35", "macc-cad-mservice",
                            new Object[0]),
                            config.getString("number")),
                    5, 0, true);
        }
        refreshProgress(ResManager.loadKDString("自定义法的数据处理完成。",
                        "MaterialImportDataForCUConfigAction_36", "macc-cad-mservice",
                        new Object[0]),
                15, 0, false);
    }

    /**
     * 获取物料耗用归集单
     *
     * @param acctOrg                 核算组织id
     * @param costCenters             成本中心id
     * @param config                  配置方案
     * @param srcAndTargetBillsMap    对应源单单据集合
     * @param existCostObjectMap      已存在的成本对象集合
     * @param collConfigRuleMappingMap 配置方案计算对象规则与字段映射集合
     * @param configMappingMap        配置方案字段映射集合
     * @return 新增或更新的材料耗用归集单
     */
    @Override
    public List<DynamicObject> getMaterialUseBill(Long acctOrg, List<Long> costCenters, DynamicObject config,
                                                  Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> collConfigRuleMappingMap, Map<String, String> configMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap, Set<String> existBillNos, String sourceBillEntity, String appNum) {
        List<DynamicObject> materialBills = new ArrayList<>(10);
        // An empty map returns an empty list at once, so the context counters, new-bill list and
        // result args are not touched for this config.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return materialBills;
        }

        //处理已经存在的单据是否重新计算数据
        Map<String, DynamicObject> changeMaterialMap = new HashMap<>(16);
        // dealExitsData fills changeMaterialMap with keys of existing bills whose data must be
        // refreshed. It must run first, because that map decides below, per pair, between skipping
        // an existing bill and updating it; the lookup uses keys of the form billno-sourceId.
        dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changeMaterialMap, new HashSet<>(configMappingMap.keySet()), appNum);

        logger.info("已经存在的材料耗用量归集单:{}", existBillNos);
        // Indexes source data by source entry id, loading the fields named as values in both
        // mappings, so a cost object can later be matched for each target entry row.
        Map<Long, DynamicObject> srcBillEntryIdAndSrcDataMap = getSrcBillEntryIdAndSrcDataMap(srcAndTargetBillsMap, sourceBillEntity, new HashSet<>(collConfigRuleMappingMap.values()), new HashSet<>(configMappingMap.values()));
        int updNum = 0;
        int addNum = 0;
        MatUseContext context = getMatUseContext();

        //本次方案中已经处理之后的将要保存的材料耗用量归集单单据
        List<DynamicObject> planOutPutList = getMatUseContext().getNewBillList();
        // Built once before the loop from bills already queued in the context by earlier configs
        // or calls; bills accepted in this call are appended to that list only after the loop.
        Set<String> willSaveBillNoSet = planOutPutList.stream().map(bill -> bill.getString("billno")).collect(Collectors.toSet());

        // existsIds is a live key view of idEntryIdCompleteMap, so the remove calls below also
        // shrink it. existMaterialBills is a copy taken first, so the full set of existing bills
        // still reaches setMatUseResultArgs.
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        Map<String,DynamicObject> existMaterialBills = new HashMap<>(idEntryIdCompleteMap);
        // 核算组织是否启用多工厂

        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrg);

        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            //只处理当前源单类型的数据
            if (!sourceBillEntity.equals(srcBill.getString("billtype"))) {
                continue;
            }
            // A pair with no converted target bill is logged as an error keyed
            // billno@entryseq@billtype and then skipped.
            if (targetBill == null) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应转换的完工产量归集单据。",
                                "MaterialImportDataForCUConfigAction_22",
                                "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")
                        ));
                continue;
            }
            // Identity of an existing bill for this source: target billno MU01 and source id 55
            // give MU01-55. It is matched against both the existing-bill keys and the change keys.
            String billnoAndSrcId = targetBill.getString("billno") + "-" + srcBill.getString("id");
            boolean isNeedChangeData = changeMaterialMap.containsKey(billnoAndSrcId);
            // Existing and unchanged: the entry is removed from idEntryIdCompleteMap, and thus
            // from existsIds, and no bill is produced for this pair.
            if (existsIds.contains(billnoAndSrcId) && !isNeedChangeData) {
                context.getCollectReport().logTip(
                        ResManager.loadKDString("提示", "MaterialImportDataForCUConfigAction_2", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("源单“%s”已存在材料耗用归集单据，且没有数据变化，该单导入结束。", "MaterialImportDataForCUConfigAction_23", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")
                        ));
                logger.info("源单{}已存在材料耗用归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"));
                idEntryIdCompleteMap.remove(billnoAndSrcId);
                continue;
            }
            //如果单据编号已存在别的配置方案中，不继续生成业务单据
            if(!existsIds.contains(billnoAndSrcId) && existBillNos.contains(targetBill.getString("billno"))){
                // Reached only for a new pair whose target billno is already in existBillNos; an
                // existing pair that has changes passes this check and goes on to be updated.
                context.getCollectReport().logTip(
                        ResManager.loadKDString("提示", "MaterialImportDataForCUConfigAction_2", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("源单“%s”已存在相同编号的材料耗用归集单，该单导入结束。", "MaterialImportDataForCUConfigAction_24", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")
                        ));
                logger.info("源单{}已存在相同编号的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
                continue;
            }
            //上一期间已导入过的源单分录，不再导入
            if(context.getLastSourceEntryIds()!=null){
                // Only the first entry row's source entry id is checked against the previous
                // period's ids; a null or empty entry list passes this check.
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                if (entryentity != null && !entryentity.isEmpty() && context.getLastSourceEntryIds().contains(entryentity.get(0).getLong("sourcebillentryid"))) {
                    context.getCollectReport().logTip(
                            ResManager.loadKDString("提示", "MaterialImportDataForCUConfigAction_2", "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString("源单“%s”在上月已存在相同编号的材料耗用归集单，该单导入结束。", "MaterialImportDataForCUConfigAction_37", "macc-cad-mservice", new Object[0]),
                                    srcBill.getString("billno")
                            ));
                    logger.info("源单{}在其它方案已存在相同编号的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
                    continue;
                }
            }
            //如果单据在当前包下已经有相同的编号导入了，则单据不再导入
            if(willSaveBillNoSet.contains(targetBill.getString("billno"))){
                // This skip adds a report tip only; unlike the neighbouring checks, nothing is
                // written to the logger.
                context.getCollectReport().logTip(
                        ResManager.loadKDString("提示", "MaterialImportDataForCUConfigAction_2", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("源单“%s”已导入，该单导入结束。", "MaterialImportDataForCUConfigAction_25", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")
                        ));
                continue;
            }

            // A missing cost center is logged as an error, while a cost center outside this
            // action's CU list is skipped with no message at all.
            Long costCenterId = targetBill.getLong("costcenter.id");
            //成本中心没有设置的不处理
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应的成本中心。",
                                "MaterialImportDataForCUConfigAction_26",
                                "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")
                        ));
                continue;
            }
            //成本中心没有在当前源单的成本中心中，不处理
            if (!costCenters.contains(costCenterId)) {
                continue;
            }

            // The production-org check applies only to the material requisition out bill and only
            // when the org uses multiple factories. With no manuorg mapping, bizorg is 0 and is
            // still passed to the permission lookup.
            if ("im_materialreqoutbill".equals(sourceBillEntity)) {
                String manuorgField = configMappingMap.get("manuorg");
                long bizorg = manuorgField == null ? 0L : srcBill.getLong(manuorgField);
                if (isEnableMultiFactory) {
                    // 查询有权限的生产组织
                    List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg,
                            getEntityId(appNum), appNum);
                    if (CadEmptyUtils.isEmpty(manuorgList)) {
                        // This error key is billno@entryseq, without the billtype part used by the
                        // other error keys in this method.
                        getMatUseContext().logErrorMsg(
                                srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")),
                                ResManager.loadKDString("需求组织无生产组织职能，或无委托生产组织。",
                                "MaterialImportDataForCUConfigAction_14",
                                "macc-cad-mservice", new Object[0])
                        );
                        context.getCollectReport().logTip(
                                ResManager.loadKDString("提示", "MaterialImportDataForCUConfigAction_2", "macc-cad-mservice", new Object[0]),
                                String.format(ResManager.loadKDString("源单“%s”的需求组织无生产组织职能，或无委托生产组织，该单导入结束。",
                                "MaterialImportDataForCUConfigAction_28",
                                "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno")
                                ));
                        logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", bizorg);
                        continue;
                    }
                }
            }

            //获取当前单据的成本对象
            Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));
            // matInfoList above is looked up with the org and cost-center id texts joined
            // directly, so org 100 and center 200 give 100200; it is null when no cost objects
            // exist for that pair. In the update branch the existing bill is taken out of
            // idEntryIdCompleteMap and becomes targetBill, so every later step works on it.
            if (isNeedChangeData) {
                DynamicObject materialUse = idEntryIdCompleteMap.remove(billnoAndSrcId);
                // The entry collection name is taken from the first mapped key holding a dot; if
                // no key holds one, entryField stays "entryentity".
                String entryField = "entryentity";
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String cost = configMapping.getKey();
                    if (cost.contains(".")) {
                        entryField = cost.split("\\.")[0];
                        break;
                    }
                }
                // updateEntry gets the existing rows and the newly converted rows of the same
                // collection before the per-field copy below runs.
                DynamicObjectCollection entry = materialUse.getDynamicObjectCollection(entryField);
                DynamicObjectCollection srcentry = targetBill.getDynamicObjectCollection(entryField);
                updateEntry(entry, srcentry);

                // For a dotted key, the part after the first dot names a field that is copied,
                // along with isrework, from each converted row to every existing row with the same
                // source entry id; entryentity.qty copies qty row by row. Keys without a dot are
                // copied at bill-header level.
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String cost = configMapping.getKey();
                    if (cost.contains(".")) {
                        String field = cost.split("\\.")[1];
                        for (DynamicObject row : entry) {
                            for (DynamicObject srcrow : srcentry) {
                                if (row.getLong("sourcebillentryid") == srcrow.getLong("sourcebillentryid")) {
                                    row.set(field, srcrow.get(field));
                                    row.set("isrework", srcrow.get("isrework"));
                                }
                            }
                        }
                    } else {
                        materialUse.set(cost, targetBill.get(cost));
                    }
                }
                // The source audit date is refreshed whether or not it is mapped. From here on,
                // the existing bill replaces the converted one for cost objects, stamps and the
                // result list.
                materialUse.set("srcauditdate", targetBill.get("srcauditdate"));
                targetBill = materialUse;
            }
            // A row that already has a cost object keeps it; otherwise one is matched from the
            // source data for that row's source entry id against matInfoList.
            DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
            boolean isNoCostObject = false;
            for (DynamicObject entry : entryentity) {
                DynamicObject costObject;
                //分录已有成本核算对象时直接使用，否则按源单数据匹配
                if (entry.getDynamicObject("costobject") != null) {
                    costObject = entry.getDynamicObject("costobject");
                } else {
                    long sourcebillEntryId = entry.getLong("sourcebillentryid");
                    DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourcebillEntryId);

                    costObject = getCostObjectBySrcBillInfo(srcBillData, collConfigRuleMappingMap, sourceBillEntity, null, matInfoList);
                }
                // For any source type other than the material requisition out bill, a row with no
                // cost object flags the whole bill to be dropped; for that out bill the row gets 0
                // instead.
                if (costObject == null && !"im_materialreqoutbill".equals(sourceBillEntity)) {
                    isNoCostObject = true;
                } else {
                    entry.set("costobject", costObject == null ? 0L : costObject.getLong("id"));
                    entry.set("costobject_id", costObject == null ? 0L : costObject.getLong("id"));
                    
                    // 如果取到成本对象id，将物料版本赋值
                    if (costObject != null) {
                        // bomversion may be read as a reference object or as a raw id; any other
                        // value leaves the material version at 0.
                        Long matVersionId = 0L;
 
                        if (costObject.get("bomversion") instanceof DynamicObject) {
                            matVersionId = costObject.getLong("bomversion.id");
                        } else if (costObject.get("bomversion") instanceof Long) {
                            matVersionId = costObject.getLong("bomversion");
                        }
                        entry.set("matversion", matVersionId);
                    }
                
                }
            }
            // A flagged bill is dropped with an error whose wording depends on appNum: sca asks
            // for audited and unsettled cost objects, while any other app asks only for audited
            // ones.
            if (isNoCostObject) {
                if ("sca".equals(appNum)) {
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%s”没有找到已审核且未结算的成本核算对象。",
                                    "MaterialImportDataForCUConfigAction_29",
                                    "macc-cad-mservice", new Object[0]),
                                    srcBill.getString("billno")
                            ));
                } else {
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%s”没有找到已审核的成本核算对象。",
                                    "MaterialImportDataForCUConfigAction_30",
                                    "macc-cad-mservice", new Object[0]),
                                    srcBill.getString("billno")
                            ));
                }
                continue;
            }
            // Creator, modifier and auditor are all set to the current user, with times set to
            // now, for updated bills as well as new ones.
            targetBill.set("creator", RequestContext.get().getCurrUserId());
            targetBill.set("createtime", TimeServiceHelper.now());
            targetBill.set("modifier", RequestContext.get().getCurrUserId());
            targetBill.set("modifytime", TimeServiceHelper.now());
            targetBill.set("auditor", RequestContext.get().getCurrUserId());
            targetBill.set("auditdate", TimeServiceHelper.now());
            // A bill counts as an update only when it came through the change branch; every other
            // accepted bill counts as an addition.
            if (isNeedChangeData) {
                updNum++;
            } else {
                addNum++;
            }
            materialBills.add(targetBill);
        }

        // Counts are added to the context totals, and the accepted bills join the context's
        // new-bill list, which the next call reads into willSaveBillNoSet.
        getMatUseContext().setAddNum(getMatUseContext().getAddNum() + addNum);
        getMatUseContext().setUpdateNum(getMatUseContext().getUpdateNum() + updNum);
        getMatUseContext().getNewBillList().addAll(materialBills);
        //设置结果数据
        setMatUseResultArgs(acctOrg, costCenters, config.getLong("id"), materialBills, existCostObjectMap, existMaterialBills);
        logger.info("新增或更新的材料耗用量归集单:{}", materialBills.size());
        return materialBills;
    }
}

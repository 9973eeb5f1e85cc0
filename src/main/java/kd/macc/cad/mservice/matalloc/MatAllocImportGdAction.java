/*
 * Builds material consumption allocation bills for the work-order costing method. doExecute takes
 * the accounting org's cost centers for that method from the shared context. It then walks each
 * collection config whose calculation method matches and hands that config's
 * source-row-to-converted-bill map to getMatAllocBill. getMatAllocBill prices each row from its
 * cost calculation record and splits rows into new bills and existing bills that need refreshing.
 * New bills get a cost object, cost elements and status fields; existing bills are patched in
 * place. Results are never written here: they are appended to the context's add and update lists
 * and counters, and handled entries are removed from the context's existing-bill map.
 */
package kd.macc.cad.mservice.matalloc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.olap.util.Pair;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatAllocDataHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 工单成本法材料耗用分配引入数据处理
 *
 */
public class MatAllocImportGdAction extends AbstractMatAllocAction {

    private static final Log logger = LogFactory.getLog(MatAllocImportGdAction.class);

    /**
     * Runs once per import over every config in the context; the only output is what
     * getMatAllocBill leaves in the context.
     */
    @Override
    protected void doExecute() {
        logger.info("工单法材料耗用分配引入处理");
        MatAllocArgs allocArgs = getMatAllocContext().getMatAllocArgs();
        Long accountOrgId = allocArgs.getAcctOrgId();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatAllocContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getMatAllocContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getMatAllocContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getMatAllocContext().getCollConfigRuleMappingMap();

        // The context key is the org id with the work-order business type value appended as text,
        // e.g. org 100 gives "100" followed by that value. It must match how
        // getOrgMethodCostCentersMap was filled.
        String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
        List<Long> reProduceCostCenters = (List<Long>) getMatAllocContext().getOrgMethodCostCentersMap().get(key);
        // With no work-order cost centers, no target bill could pass the cost-center filter later.
        // So the action ends before any config is read or any progress step is reported.
        if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
            logger.info("核算组织:{},没有工单成本下的成本中心，材料耗用归集引入结束！", accountOrgId);
            return;
        }
        // The same list is passed on to getMatAllocBill, where target bills whose cost center is
        // not in it are dropped.
        getMatAllocContext().getCollectReport().setReProCostCenters(reProduceCostCenters);

        // Each entry pairs one collection config with its own map from source row to converted
        // target bill; configs for other calculation methods are skipped just below.
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();

            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");

            // 仅处理工单成本法
            if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))) {
                continue;
            }

            // The step arguments 1, 3 and 5 are the same for every config, and 7 follows the loop,
            // so they do not grow with the number of configs.
            refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。", "MatAllocImportGdAction_0",
                            "macc-cad-mservice", new Object[0]),
                    config.getString("number")), 1, 0, true);

            // 归集数据中
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。", "MatAllocImportGdAction_1",
                            "macc-cad-mservice", new Object[0]),
                    config.getString("number")), 3, 0, false);
            // 拿到单据关系
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // 源单
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            getMatAllocContext().getCollectReport().logReportDetail(
                    String.format(ResManager.loadKDString("查询%s", "MatAllocImportGdAction_2",
                            "macc-cad-mservice", new Object[0]), sourcebillName));
            // This count is every source row in the config's map, taken before any bill-type,
            // cost-record or cost-center filtering.
            getMatAllocContext().getCollectReport().logCheckDesc(String.format(
                    ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "MatAllocImportGdAction_3",
                            "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));

            // 成本计算维度对应的规则
            long costcalcdimension = config.getLong("costcalcdimension.id");
            // Without a rule for the config's cost calculation dimension, the config is logged as
            // a tip and skipped, and no bills are produced for it.
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            if (CadEmptyUtils.isEmpty(dimension)) {
                // 没有找到归集成本计算维度
                getMatAllocContext().getCollectReport().logTip(
                        ResManager.loadKDString("提示", "MatAllocImportGdAction_4",
                                "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "MatAllocImportGdAction_5",
                                "macc-cad-mservice", new Object[0]), config.getString("number"))
                );
                continue;
            }

            // 规则字段映射：成本核算对象规则编码及对应单据字段（来源单据）
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>(
                    collConfigRuleMappingMap.get(config.getLong("id")));

            // 所有成本核算对象数据缓存
            String costObjectFields = "probill";
            // Existing cost objects are loaded once per config with only the probill field;
            // getMatAllocBill looks up the inner map by the accounting org id as a string.
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(
                    accountOrgId, null, costObjectFields, allocArgs.getAppNum());

            // 归集配置字段映射，字段在成本对象中的字段名：字段在源单中的字段名
            Map<String, String> configMappingMap = (Map<String, String>) collConfigMappingMap.get(config.getLong("id"));
            getMatAllocContext().getCollectReport().logReportDetail(
                    String.format(ResManager.loadKDString("归集配置方案“%s”,处理源单。", "MatAllocImportGdAction_6",
                            "macc-cad-mservice", new Object[0]), config.getString("number")));

            // 查询源单分录是否存在材料耗用分配单
            List<DynamicObject> materialBills = getMatAllocBill(accountOrgId, reProduceCostCenters,
                    config, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap,
                    getMatAllocContext().getEntryIdAllocMap(), sourcebill, allocArgs.getAppNum());

            // 本配置方案节点归集结束
            getMatAllocContext().getCollectReport().logCheckDesc(
                    String.format(ResManager.loadKDString("归集数据%s条。", "MatAllocImportGdAction_7",
                            "macc-cad-mservice", new Object[0]), materialBills.size()));

            // Reached only by configs that passed both skips above; a skipped config gets no
            // completion step.
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。", "MatAllocImportGdAction_8",
                    "macc-cad-mservice", new Object[0]), config.getString("number")), 5, 0, true);
        }

        // 工单成本法数据处理完成
        refreshProgress(
                ResManager.loadKDString("工单成本法的数据处理完成。", "MatAllocImportGdAction_9", "macc-cad-mservice",
                        new Object[0]), 7, 0, false);
    }

    /**
     * 获取材料耗用分配单
     *
     * @param accountOrgId               核算组织
     * @param reProduceCostCenters       需要处理的成本中心
     * @param config                     归集配置
     * @param srcAndTargetBillsMap       源单与目标单关系
     * @param costObjectMap              本次处理中源单的所有成本对象
     * @param configRuleMappingMap       本次处理过程中的归集配置成本核算对象规则字段映射
     * @param srcConfigMappingMap        源单配置字段与目标单数据
     * @param entryIdAlloc               已存在的材料耗用分配单
     * @param sourceBill                 源单类型
     * @param appNum                     所属应用
     * @return 准备好的材料耗用分配单
     */
    private List<DynamicObject> getMatAllocBill(Long accountOrgId, List<Long> reProduceCostCenters, DynamicObject config,
                                                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                Map<String, Map<String, DynamicObject>> costObjectMap,
                                                TreeMap<String, String> configRuleMappingMap,
                                                Map<String, String> srcConfigMappingMap,
                                                Map<Long, DynamicObject> entryIdAlloc,
                                                String sourceBill,
                                                String appNum) {
        //查询共耗材料分配标准
        Map<String, Long> matAllocStdMap = MatAllocDataHelper.getMatAllocStdMap(accountOrgId, "aca");
        // matAllocBills collects new target bills and updateAllocBills collects existing bills
        // being patched; both are pushed to the context only at the end.
        List<DynamicObject> matAllocBills = new ArrayList(10);
        List<DynamicObject> updateAllocBills = new ArrayList();
        // An empty relation map returns an empty list before any other lookup, so the context's
        // counters and lists stay untouched.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return matAllocBills;
        }
        // One timestamp serves every bill in this call, both for the date fields and for the
        // material keys. Keys built in the loop with the same time therefore match those in
        // matIdToPairMap.
        Date createTime = TimeServiceHelper.now();
        Collection<DynamicObject> bills = srcAndTargetBillsMap.values();

        // 物料关键字key -> (成本要素, 子要素)
        Map<String, Pair<Long, Long>> matIdToPairMap = getStringPairMap(bills, createTime, accountOrgId);

        // 处理变化的更新数据
        Map<Long, DynamicObject> changeMatAllocMap = new HashMap(16);
        // dealExitsData fills changeMatAllocMap from the existing bills. An entry id found there
        // is later updated, while an existing id missing from it counts as unchanged.
        dealExitsData(entryIdAlloc, srcAndTargetBillsMap, changeMatAllocMap, new HashSet<String>(srcConfigMappingMap.keySet()), appNum);

        // 源单分录ID与源单行数据
        Map<Long, DynamicObject> srcBillEntryIdAndSrcDataMap = getSrcBillEntryIdAndSrcDataMap(srcAndTargetBillsMap,
                sourceBill, new HashSet<String>(configRuleMappingMap.values()), new HashSet<String>(srcConfigMappingMap.values()));

        // 源单的分录ID 记录成本计算记录关联的分录值
        Set<Long> entryIds = (Set<Long>) srcBillEntryIdAndSrcDataMap.keySet();

        // 查询成本计算记录
        Map<Long, DynamicObject> costRecords = getCalCostRecord(getMatAllocContext().getMatAllocArgs().getCostAccountId(), entryIds);
        // addNum and updNum are added to the context totals after the loop.
        int updNum = 0;
        int addNum = 0;

        //已经存在的entryIdSet
        Set<Long> existsEntryIds = entryIdAlloc.keySet();
        // Checked once per call; it only matters for material requisition outbound rows below.
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(accountOrgId);

        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();

            // Rows of another bill type are skipped without any message.
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                continue;
            }
            if (targetBill == null) {
                // Error keys have the form billno@entryseq@billtype, e.g. BN01@3@T, so each source
                // row gets its own key.
                getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应转换的材料耗用分配单据。", "MatAllocImportGdAction_10", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            }
            Long entryId = srcBill.getLong("entryId");
            DynamicObject costRecord = costRecords.get(entryId);
            // Without a cost record the row has no amount, so it is logged and skipped.
            if (costRecord == null) {
                getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        ResManager.loadKDString("未找到关联的核算成本记录。", "MatAllocImportGdAction_11", "macc-cad-mservice", new Object[0]));
                continue;
            }
            // useamount is set from actualcost before the existing and changed checks, so the
            // update branch also copies this fresh amount.
            targetBill.set("useamount", costRecord.getBigDecimal("actualcost"));

            // 查看是否需要去更新已存在的数据
            boolean isNeedChangeData = changeMatAllocMap.containsKey(entryId);
            // existsEntryIds is the keySet view of entryIdAlloc, so removing the id here or in the
            // update branch also removes it from that set. A row is skipped as unchanged only if
            // its bill exists and dealExitsData did not flag it.
            if (existsEntryIds.contains(entryId) && (!isNeedChangeData)) {
                getMatAllocContext().getCollectReport().logTip(
                        ResManager.loadKDString("提示", "MatAllocImportGdAction_4", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("源单“%s”已存在材料耗用分配单据，且没有数据变化，该单导入结束。", "MatAllocImportGdAction_12", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                logger.info("源单{}已存在材料耗用分配单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"));
                entryIdAlloc.remove(entryId);
                continue;
            }

            // 目标单的成本中心
            Long costCenterId = targetBill.getLong("costcenter.id");
            // A target bill with no cost center is an error, unlike the silent skip for cost
            // centers outside the work-order list.
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                getMatAllocContext().logErrorMsg(
                        srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应的成本中心。", "MatAllocImportGdAction_13", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            }

            if (!reProduceCostCenters.contains(costCenterId)) {
                continue;
            }

            // 领料出库单：启用多工厂时，需求组织须有生产组织职能或委托生产组织
            if ("im_materialreqoutbill".equals(sourceBill)) {
                String manuorgField = srcConfigMappingMap.get("manuorg");
                // When the config maps no manuorg field, bizorg is 0 and that 0 is passed to the
                // permission query.
                long bizorg = manuorgField == null ? 0 : srcBill.getLong(manuorgField);
                //启用多工厂
                if (isEnableMultiFactory) {
                    List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg, "aca_matusecollect", appNum);
                    if (CadEmptyUtils.isEmpty(manuorgList)) {
                        getMatAllocContext().logErrorMsg(
                                srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                ResManager.loadKDString("需求组织无生产组织职能，或无委托生产组织。", "MatAllocImportGdAction_14", "macc-cad-mservice", new Object[0]));
                        getMatAllocContext().getCollectReport().logTip(
                                ResManager.loadKDString("提示", "MatAllocImportGdAction_4", "macc-cad-mservice", new Object[0]),
                                String.format(ResManager.loadKDString("源单“%s”的需求组织无生产组织职能，或无委托生产组织，该单导入结束。", "MatAllocImportGdAction_15", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                        logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", bizorg);
                        continue;
                    }
                }
            }

            // 在缓存中查找本次处理中已存在的成本对象
            Map<String, DynamicObject> matInfoList = costObjectMap.get(String.valueOf(accountOrgId));
            DynamicObject costObject = null;

            // 根据本条源单的关联的成本对象新增或更新
            // 新增
            if (!isNeedChangeData) {
                addNum++;
                // 根据关联的成本对象的规则生成的建单数据
                long sourcebillEntryId = targetBill.getLong("sourcebillentryid");
                // The source data is looked up by the target bill's sourcebillentryid, not by the
                // loop's entryId.
                DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(Long.valueOf(sourcebillEntryId));

                Map<String, String> newRuleMappingMap = new HashMap(16);
                // Only the probill rule is used for matching, which agrees with the probill-only
                // cost object cache.
                newRuleMappingMap.put("probill", configRuleMappingMap.get("probill"));

                costObject = getCostObjectBySrcBillInfo(srcBillData, new TreeMap<String, String>(newRuleMappingMap), sourceBill, null, matInfoList);

                // A missing cost object is an error for every bill type except material
                // requisition outbound. There the bill is treated as shared material and needs an
                // allocation standard instead.
                if (costObject == null && (!"im_materialreqoutbill".equals(sourceBill))) {
                    getMatAllocContext().logErrorMsg(
                            srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”分录行号“%2$s”没有找到已审核的成本核算对象。", "MatAllocImportGdAction_16",
                                    "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                    continue;
                } else if (costObject == null && ("im_materialreqoutbill".equals(sourceBill))) {
                    if (CadEmptyUtils.isEmpty(matAllocStdMap)) {
                        getMatAllocContext().logErrorMsg(
                                srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                ResManager.loadKDString("未找到共耗材料的分配标准。", "MatAllocImportGdAction_17", "macc-cad-mservice", new Object[0]));
                        continue;
                    }
                    //匹配标准规则
                    Long costDriverId = MatAllocDataHelper.getMatAllocStdCostDriver(getMatAllocContext().getMatAllocArgs().getAcctOrgId(), getDynamicPropLong(targetBill, "manuorg"), getDynamicPropLong(targetBill, "costcenter"), getDynamicPropLong(targetBill, "material"), getDynamicPropLong(targetBill, "matversion"), getDynamicPropLong(targetBill, "auxpty"), 0L, matAllocStdMap);
                    if (CadEmptyUtils.isEmpty(costDriverId)) {
                        getMatAllocContext().logErrorMsg(
                                srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                ResManager.loadKDString("未找到共耗材料的分配标准。", "MatAllocImportGdAction_17", "macc-cad-mservice", new Object[0]));
                        continue;
                    }
                    targetBill.set("costdriver", costDriverId);
                    // Setting usetype here stops the later default for a null usetype from firing. Shared
                    // bills therefore keep an unset allocstatus instead of being marked confirmed.
                    targetBill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
                }
                // 取分录首行，没有则新增
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                DynamicObject entryRow;
                // An empty entry collection gets one new row; otherwise the first row is reused
                // and any further rows are left as they are.
                if (CadEmptyUtils.isEmpty(entryentity)) {
                    entryRow = entryentity.addNew();
                } else {
                    entryRow = entryentity.get(0);
                }

                // 关联成本核算对象
                entryRow.set("costobejctentry", (costObject == null) ? 0L : costObject.getLong("id"));
                entryRow.set("costobejctentry_id", (costObject == null) ? 0L : costObject.getLong("id"));

                // Quantity, cost elements and amount are filled only when a cost object was found.
                // A shared bill has its entries cleared instead.
                if (costObject != null) {
                    if (targetBill.containsProperty("useqty")) {
                        entryRow.set("qty", targetBill.getBigDecimal("useqty"));
                    }
                    Long materialId = targetBill.getLong("material");
                    Long matVersionId = targetBill.getLong("matversion");
                    Long auxptyId = targetBill.getLong("auxpty");
                    //物料所属的工厂
                    Long manuorg = targetBill.getLong("manuorg");

                    // A key missing from matIdToPairMap leaves the element fields unset rather
                    // than stopping the row.
                    String strKey = getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorg, createTime);
                    Pair<Long, Long> eleSubElePair = (Pair<Long, Long>) matIdToPairMap.get(strKey);
                    if (eleSubElePair != null) {
                        // The pair holds the cost element first and the sub-element second.
                        entryRow.set("subelemententry", eleSubElePair.getValue1());
                        entryRow.set("elemententry", eleSubElePair.getValue0());
                    }

                    entryRow.set("amount", targetBill.get("useamount"));
                } else {
                    entryentity.clear();
                }

                targetBill.set("costobject", (costObject == null) ? 0L : costObject.getLong("id"));
                // Creator, modifier, auditor and allocator are all the current user, and all dates
                // are the shared createTime.
                targetBill.set("creator", RequestContext.get().getCurrUserId());
                targetBill.set("createtime", createTime);
                targetBill.set("modifier", RequestContext.get().getCurrUserId());
                targetBill.set("modifytime", createTime);
                targetBill.set("auditor", RequestContext.get().getCurrUserId());
                targetBill.set("auditdate", createTime);
                targetBill.set("billstatus", "A");
                // A usetype still null here means a direct bill, which is marked confirmed.
                if (targetBill.get("usetype") == null) {
                    targetBill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
                    targetBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
                }
                targetBill.set("alloctor", RequestContext.get().getCurrUserId());
                targetBill.set("allocatedate", createTime);
                // The bill is marked as auto-allocated and queued as new.
                targetBill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
                matAllocBills.add(targetBill);
            }
            // 更新
            else {
                // 取出已存在的分配单，按配置映射字段更新
                DynamicObject matAlloc = entryIdAlloc.remove(entryId);
                // Only the config-mapped fields are copied from the newly converted target; all
                // other stored fields of the existing bill are kept.
                for (Map.Entry<String, String> configMapping : srcConfigMappingMap.entrySet()) {
                    String cost = configMapping.getKey();
                    matAlloc.set(cost, targetBill.get(cost));
                }
                matAlloc.set("useamount", targetBill.get("useamount"));
                matAlloc.set("nsrcauditdate", targetBill.get("nsrcauditdate"));
                String useType = matAlloc.getString("usetype");
                // Direct bills keep their first entry row with the new amount and quantity.
                if (ScaAllocEnum.USETYPE_DRIECT.getValue().equals(useType)) {
                    // 最新金额
                    DynamicObjectCollection entryEntity = matAlloc.getDynamicObjectCollection("entryentity");
                    DynamicObject row = entryEntity.get(0);
                    row.set("amount", targetBill.get("useamount"));
                    if (targetBill.containsProperty("useqty")) {
                        row.set("qty", targetBill.getBigDecimal("useqty"));
                    }
                } else {
                    // 非直接耗用：清空分录
                    DynamicObjectCollection entryentity = matAlloc.getDynamicObjectCollection("entryentity");
                    // Entries of non-direct bills are cleared, and allocstatus is reset to a
                    // single space instead of the confirm value.
                    if (entryentity != null) {
                        entryentity.clear();
                    }
                    // 重置分配状态
                    matAlloc.set("allocstatus", " ");
                }
                updateAllocBills.add(matAlloc);
                updNum++;
            }
        }

        // Totals are added to rather than replaced, because doExecute calls this once per config
        // on the same context.
        getMatAllocContext().setAddNum(getMatAllocContext().getAddNum() + addNum);
        getMatAllocContext().setUpdateNum(getMatAllocContext().getUpdateNum() + updNum);
        // These lists, not the return value, carry the bills on to saving.
        getMatAllocContext().getNeedAddList().addAll(matAllocBills);
        getMatAllocContext().getNeedUpdateList().addAll(updateAllocBills);
        logger.info("新增材料耗用分配单:{},更新材料耗用分配单:{}", matAllocBills.size(), updateAllocBills.size());
        // Only new bills are returned. doExecute reports this size, so updated bills are not
        // counted in that report line.
        return matAllocBills;
    }

}

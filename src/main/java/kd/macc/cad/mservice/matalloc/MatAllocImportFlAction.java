/*
 * Imports material-consumption allocation data for cost centers that use the classification
 * costing method, under one accounting organization. doExecute reads the shared allocation context
 * and returns early when the organization has no such cost centers. Otherwise it walks each
 * collection config whose calc method matches, finds the cost objects that already exist, and
 * hands the source bills to getMatAllocBill. That method turns converted target bills into new
 * allocation bills or refreshes existing ones. Results go into the context's need-add and
 * need-update lists and counters, and matched entries are removed from the context's
 * entry-id-to-allocation map, so that map is consumed across configs.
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
 * Allocation step for the classification method; all input and output go through the context
 * inherited from AbstractMatAllocAction.
 */
public class MatAllocImportFlAction extends AbstractMatAllocAction {
    private static final Log logger = LogFactory.getLog(MatAllocImportFlAction.class);

    @SuppressWarnings("AlibabaUndefineMagicConstant")
    @Override
    protected void doExecute() {
        MatAllocArgs matAllocArgs = this.getMatAllocContext().getMatAllocArgs();
        Long accountOrgId = matAllocArgs.getAcctOrgId();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getMatAllocContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = this.getMatAllocContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = this.getMatAllocContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = this.getMatAllocContext().getCollConfigRuleMappingMap();

        // Cost centers are grouped per organization and method by a key that concatenates the org
        // id with the method value, with no separator.
        String key = accountOrgId + CostObjectEnum.BIZTYPE_FL.getValue();
        List<Long> flCostCenters = this.getMatAllocContext().getOrgMethodCostCentersMap().get(key);
        // With no classification cost centers, nothing is recorded for this organization, not even
        // the cost-center list in the collect report.
        if (CadEmptyUtils.isEmpty(flCostCenters)) {
            logger.info("核算组织:{},没有分类法下的成本中心，材料耗用归集引入结束！", accountOrgId);
            return;
        }
        this.getMatAllocContext().getCollectReport().setFlCostCenters(flCostCenters);

        // 处理配置方案 按单据类型处理
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // Configs for any other calc method are left to other actions, so only classification
            // configs reach the steps below.
            if (!CostObjectEnum.BIZTYPE_FL.getValue().equals(config.getString("calmethod"))) {
                continue;
            }

            refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。", "MatAllocImportFlAction_0", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。", "MatAllocImportFlAction_1", "macc-cad-mservice", new Object[0]), config.getString("number")), 3, 0, false);

            // 源单单据和转换后的产量归集单据对应关系
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            this.getMatAllocContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "MatAllocImportFlAction_2", "macc-cad-mservice", new Object[0]), sourcebillName));
            this.getMatAllocContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s“%2$s”条数据。", "MatAllocImportFlAction_3", "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));

            // 成本核算对象维度
            long costcalcdimension = config.getLong("costcalcdimension.id");
            // 成本核算对象维度规则标识
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            // 没有成本核算对象维度，跳过该方案
            if (CadEmptyUtils.isEmpty(dimension)) {
                this.getMatAllocContext().getCollectReport().logTip(ResManager.loadKDString("提示", "MatAllocImportFlAction_4", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "MatAllocImportFlAction_5", "macc-cad-mservice", new Object[0]), config.getString("number")));
                continue;
            }

            // <feildName, ruleId> 排序后的规则
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());
            // 已存在的成本核算对象信息 <核算组织+成本中心, 成本核算对象>
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, flCostCenters
                    , costObjectFields, matAllocArgs.getAppNum());

            // Field mapping from source fields to allocation-bill fields for this config;
            // getMatAllocBill uses its keys both to detect changes and to copy values on update.
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

            // 处理源单数据
            this.getMatAllocContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”,处理源单。", "MatAllocImportFlAction_6", "macc-cad-mservice", new Object[0]), config.getString("number")));
            // The returned list is used here only for its size in the report; the bills themselves
            // are already queued in the context by getMatAllocBill.
            List<DynamicObject> matAllocBill = this.getMatAllocBill(accountOrgId, flCostCenters, config, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, this.getMatAllocContext().getEntryIdAllocMap(), sourcebill, matAllocArgs.getAppNum());
            this.getMatAllocContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。", "MatAllocImportFlAction_7", "macc-cad-mservice", new Object[0]), matAllocBill.size()));
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。", "MatAllocImportFlAction_8", "macc-cad-mservice", new Object[0]), config.getString("number")), 5, 0, true);
        }

        // Sent once after all configs, including when every config was skipped.
        refreshProgress(ResManager.loadKDString("分类法的数据处理完成。", "MatAllocImportFlAction_9", "macc-cad-mservice", new Object[0]), 13, 0, false);

    }

    /**
     * 获取材料耗用分配单对象
     *
     * @param accountOrgId          核算组织
     * @param flCostCenters         成本中心
     * @param config                配置方案单据
     * @param srcAndTargetBillsMap  配置方案单据对应源单单据
     * @param exitCostObjectMap     已存在的成本核算对象
     * @param collConfigRuleMapping 方案下的规则
     * @param collConfigMapping     配置方案映射
     * @param entryIdAllocMap       源单分录id和已存在的分配单
     * @param sourceBill            源单单据类型
     * @param appNum                应用编码
     * @return list
     */
    @SuppressWarnings("AlibabaUndefineMagicConstant")
    private List<DynamicObject> getMatAllocBill(Long accountOrgId, List<Long> flCostCenters,
                                                DynamicObject config, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                Map<String, Map<String, DynamicObject>> exitCostObjectMap, TreeMap<String, String> collConfigRuleMapping,
                                                Map<String, String> collConfigMapping, Map<Long, DynamicObject> entryIdAllocMap, String sourceBill, String appNum) {

        // 新增的材料耗用分配单集合
        List<DynamicObject> matAllocBills = new ArrayList<>(10);
        // Existing allocation bills whose source data changed; they are queued for update, never
        // added.
        List<DynamicObject> updateAllocBills = new ArrayList<>();

        // An empty mapping returns at once and leaves the context counters and lists untouched.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return matAllocBills;
        }

        Date createTime = TimeServiceHelper.now();

        // 物料对应的成本要素和子要素 <物料维度key, (成本要素, 子要素)>
        Collection<DynamicObject> bills = srcAndTargetBillsMap.values();
        // Element and sub-element per material dimension key; value0 is written to elemententry
        // and value1 to subelemententry below.
        Map<String, Pair<Long, Long>> matIdToPairMap = this.getStringPairMap(bills, createTime, accountOrgId);

        // 共耗材料的分配标准
        Map<String, Long> matAllocStdMap = MatAllocDataHelper.getMatAllocStdMap(accountOrgId, "aca");

        // 已存入成本核算对象的源单分录Id <源单分录Id, 成本核算对象分录>
        Map<Long, DynamicObject> entryIdCostObjectMap = this.getProBillEntryIdCostObjectMap(accountOrgId, flCostCenters, srcAndTargetBillsMap
                , collConfigRuleMapping, sourceBill, appNum);
        // 处理已存在的数据，需要变更的源单放入changeMatAllocMap
        Map<Long, DynamicObject> changeMatAllocMap = new HashMap<>(16);
        // Fills changeMatAllocMap with the source entry ids whose existing allocation no longer
        // matches the mapped fields. A copy of the key set is passed so the config mapping itself
        // is not exposed.
        this.dealExitsData(entryIdAllocMap, srcAndTargetBillsMap, changeMatAllocMap, new HashSet<>(collConfigMapping.keySet()), appNum);

        // 获取单据id和单据
        // <物料消耗单分录Id，物料消耗单据>
        Map<Long, DynamicObject> srcBillEntryIdAndSrcDataMap = this.getSrcBillEntryIdAndSrcDataMap(srcAndTargetBillsMap, sourceBill,
                new HashSet<>(collConfigRuleMapping.values()), new HashSet<>(collConfigMapping.values()));

        // Counters for this call only; they are added to the context totals once the loop ends.
        int updNum = 0;
        int addNum = 0;
        MatAllocContext context = this.getMatAllocContext();
        // 源单分录id
        Set<Long> existsIds = entryIdAllocMap.keySet();
        // 是否需要权限校验
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(accountOrgId);

        // Each source bill entry goes down exactly one path: it is skipped, it is left as already
        // imported, it becomes a new bill, or it updates an existing bill.
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();

            // The map can hold bills of other types; only those of the config's source bill type
            // are processed.
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                continue;
            }

            // 校验源单是否生成目标单
            if (targetBill == null) {
                // The error key has the form billno@0@billtype; 0 stands where an entry sequence
                // is used in later errors.
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat("0").concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%s”没有找到对应转换的完工产量归集单据。", "MatAllocImportFlAction_10", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            }

            // The source entry id joins this entry to its existing allocation in entryIdAllocMap
            // and to changeMatAllocMap.
            Long entryId = srcBill.getLong("entryId");
            // 规则是否变化
            boolean isNeedChangeData = changeMatAllocMap.containsKey(entryId);

            // existsIds is a live key view of entryIdAllocMap, so this removal also drops the id
            // from existsIds. An entry that is already imported and unchanged is neither re-added
            // nor updated.
            if (existsIds.contains(entryId) && !isNeedChangeData) {
                // 存在源单，且源单不需要发生变化则从map中删除
                // 表示该数据已存在不需要处理
                entryIdAllocMap.remove(entryId);
                continue;
            }

            // The cost center is read from the converted target bill, not from the source bill.
            Long costCenterId = targetBill.getLong("costcenter.id");
            // 源单没有成本中心
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat("0").concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%s”没有找到对应的成本中心。", "MatAllocImportFlAction_11", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            }

            // 非分类法的成本中心不导入
            if (!flCostCenters.contains(costCenterId)) {
                continue;
            }

            // Only material requisition out bills get the demand-org permission check, and only
            // when the organization has multi-factory enabled. If the config has no "manuorg"
            // mapping, the org id checked is 0.
            if ("im_materialreqoutbill".equals(sourceBill)) {
                String manuorgField = collConfigMapping.get("manuorg");
                // 需求组织字段
                long bizorg = manuorgField == null ? 0L : srcBill.getLong(manuorgField);
                if (isEnableMultiFactory) {
                    List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg, "aca_matalloc", appNum);
                    if (CadEmptyUtils.isEmpty(manuorgList)) {
                        this.getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat("0"), ResManager.loadKDString("需求组织无生产组织职能，或无委托生产组织。", "MatAllocImportFlAction_12", "macc-cad-mservice", new Object[0]));
                        this.getMatAllocContext().getCollectReport().logTip(ResManager.loadKDString("提示", "MatAllocImportFlAction_4", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单“%s”的需求组织无生产组织职能，或无委托生产组织，该单导入结束。", "MatAllocImportFlAction_13", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                        logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", bizorg);
                        continue;
                    }
                }
            }


            // The lookup key is the org id followed by the cost center id with no separator; for
            // example, org 12 and cost center 345 give "12345".
            Map<String, DynamicObject> matInfoList = exitCostObjectMap.get(String.valueOf(accountOrgId).concat(String.valueOf(costCenterId)));

            // 源单没有发生变化
            if (!isNeedChangeData) {
                // 新增数据
                addNum++;
                // The target bill's source entry id selects the loaded source data that is used to
                // match a cost object.
                long sourcebillEntryId = targetBill.getLong("sourcebillentryid");
                DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourcebillEntryId);
                // 通过源单获取对应的成本核算对象
                DynamicObject costObject = this.getCostObjectBySrcBillInfo(srcBillData, collConfigRuleMapping, sourceBill, entryIdCostObjectMap, matInfoList);

                // The first entry row is reused if there is one; otherwise a row is added, so a
                // new bill carries at most one row at this point.
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                DynamicObject entryRow;
                if (CadEmptyUtils.isEmpty(entryentity)) {
                    entryRow = entryentity.addNew();
                } else {
                    entryRow = entryentity.get(0);
                }

                // Only requisition out bills may go on without a cost object; they are handled as
                // shared consumption below, and every other bill type is logged and skipped.
                if (costObject == null && !"im_materialreqoutbill".equals(sourceBill)) {
                    // 没有成本核算对象则跳过
                    this.getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%1$s”分录行号“%2$s”没有找到已审核的成本核算对象。", "MatAllocImportFlAction_14", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                    continue;
                }

                // 成本核算方法为销售订单，且物料或产品编号为空时，按共耗处理
                if (CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod")) && "im_materialreqoutbill".equals(sourceBill)
                        && (CadEmptyUtils.isEmpty(targetBill.getLong("material")) || CadEmptyUtils.isEmpty(targetBill.getString("productnum")))) {
                    costObject = null;
                }

                // Shared consumption needs an allocation standard. A cost driver is looked up by
                // production org, cost center, material, BOM version and aux property, and the
                // bill is skipped if the org has no standards or none match.
                if (costObject == null && "im_materialreqoutbill".equals(sourceBill)) {
                    if (CadEmptyUtils.isEmpty(matAllocStdMap)) {
                        this.getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                ResManager.loadKDString("未找到共耗材料的分配标准。", "MatAllocImportFlAction_15", "macc-cad-mservice", new Object[0]));
                        continue;
                    }
                    // 生产组织，成本中心，物料，BOM版本，辅助属性
                    Long costDriverId = MatAllocDataHelper.getMatAllocStdCostDriver(getMatAllocContext().getMatAllocArgs().getAcctOrgId(),
                            this.getDynamicPropLong(targetBill, "manuorg"),
                            this.getDynamicPropLong(targetBill, "costcenter"),
                            this.getDynamicPropLong(targetBill, "material"),
                            this.getDynamicPropLong(targetBill, "matversion"),
                            this.getDynamicPropLong(targetBill, "auxpty"), 0L, matAllocStdMap);
                    if (CadEmptyUtils.isEmpty(costDriverId)) {
                        this.getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                ResManager.loadKDString("未找到共耗材料的分配标准。", "MatAllocImportFlAction_15", "macc-cad-mservice", new Object[0]));
                        continue;
                    }
                    // 设置分配标准
                    targetBill.set("costdriver", costDriverId);
                    targetBill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
                }

                // Without a cost object both cost-object fields on the row are set to 0, not left
                // unset.
                entryRow.set("costobejctentry", costObject == null ? 0L : costObject.getLong("id"));
                entryRow.set("costobejctentry_id", costObject == null ? 0L : costObject.getLong("id"));
                // 如果存在，就覆盖
                if (costObject != null) {
                    if (targetBill.containsProperty("useqty")) {
                        entryRow.set("qty", targetBill.getBigDecimal("useqty"));
                    }

                    Long materialId = targetBill.getLong("material");
                    Long matVersionId = targetBill.getLong("matversion");
                    Long auxptyId = targetBill.getLong("auxpty");
                    Long manuorg = targetBill.getLong("manuorg");
                    // 物料、BOM版本、辅助属性、生产组织、日期
                    String strKey = this.getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorg, createTime);
                    Pair<Long, Long> eleSubElePair = matIdToPairMap.get(strKey);
                    if (eleSubElePair != null) {
                        entryRow.set("subelemententry", eleSubElePair.getValue1());
                        entryRow.set("elemententry", eleSubElePair.getValue0());
                    }
                    entryRow.set("amount", targetBill.get("useamount"));
                } else {
                    // 删除分录
                    entryentity.clear();
                }

                targetBill.set("costobject", (costObject == null ? 0L : costObject.getLong("id")));

                // A： 新建
                targetBill.set("creator", RequestContext.get().getCurrUserId());
                targetBill.set("createtime", createTime);
                targetBill.set("modifier", RequestContext.get().getCurrUserId());
                targetBill.set("modifytime", createTime);
                targetBill.set("auditor", RequestContext.get().getCurrUserId());
                targetBill.set("auditdate", createTime);
                targetBill.set("billstatus", "A");

                // A bill with no usetype yet is a direct one with a cost object, so it is
                // confirmed as allocated at once.
                if (targetBill.get("usetype") == null) {
                    // 直接耗用
                    targetBill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
                    targetBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
                }

                targetBill.set("alloctor", RequestContext.get().getCurrUserId());
                targetBill.set("allocatedate", createTime);
                // Allocation type is set to automatic on every bill created here.
                targetBill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
                matAllocBills.add(targetBill);
            } else {
                // Removing the entry marks the existing allocation as handled. It is assumed
                // present, because changeMatAllocMap was filled from entryIdAllocMap.
                DynamicObject matAlloc = entryIdAllocMap.remove(entryId);

                // Only the mapped field names are copied; the existing bill keeps its own cost
                // object and audit data.
                for (Map.Entry<String, String> configMapping : collConfigMapping.entrySet()) {
                    String cost = configMapping.getKey();
                    matAlloc.set(cost, targetBill.get(cost));
                }
                // 材料耗用金额更新
                matAlloc.set("useamount", targetBill.get("useamount"));
                matAlloc.set("nsrcauditdate", targetBill.get("nsrcauditdate"));

                String useType = matAlloc.getString("usetype");
                // 单据为直接分配到成本中心走以下逻辑
                if (ScaAllocEnum.USETYPE_DRIECT.getValue().equals(useType)) {
                    DynamicObjectCollection entryEntity = matAlloc.getDynamicObjectCollection("entryentity");
                    DynamicObject row = entryEntity.get(0);
                    row.set("amount", targetBill.get("useamount"));
                    if (targetBill.containsProperty("useqty")) {
                        row.set("qty", targetBill.getBigDecimal("useqty"));
                    }
                } else {
                    DynamicObjectCollection entryentity = matAlloc.getDynamicObjectCollection("entryentity");
                    // 先清空分录再走分配逻辑
                    if (entryentity != null) {
                        entryentity.clear();
                    }
                    matAlloc.set("allocstatus", " ");
                }
                updateAllocBills.add(matAlloc);
                updNum++;
            }
        }

        // Added to the context totals, since doExecute calls this method once per config.
        this.getMatAllocContext().setAddNum(this.getMatAllocContext().getAddNum() + addNum);
        this.getMatAllocContext().setUpdateNum(this.getMatAllocContext().getUpdateNum() + updNum);
        this.getMatAllocContext().getNeedAddList().addAll(matAllocBills);
        this.getMatAllocContext().getNeedUpdateList().addAll(updateAllocBills);
        logger.info("新增材料耗用分配单:{}更新的材料耗用分配单:{}", matAllocBills.size(), updateAllocBills.size());
        return matAllocBills;
    }

}

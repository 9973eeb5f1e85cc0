/*
 * Imports material consumption allocation bills for cost centers that the accounting org runs
 * under the batch method (calmethod equal to BIZTYPE_SO), using source-to-target bill conversions
 * already held in the shared allocation context. doExecute finds the org's batch cost centers,
 * walks each matching collection configuration, loads the existing cost objects for its rule
 * fields and passes its bill pairs to getMatAllocBill. That method decides for each source entry
 * whether to add a new bill, update an existing one, or skip it. It fills in cost objects,
 * elements and cost drivers, then appends the results and counts to the context's add and update
 * lists; nothing is saved here.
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
 * Step of the allocation import that handles only batch-method data; all inputs and outputs go
 * through the context returned by getMatAllocContext.
 */
public class MatAllocImportFpAction extends AbstractMatAllocAction {
    private static final Log logger = LogFactory.getLog(MatAllocImportFpAction.class);

    @Override
    protected void doExecute() {
        MatAllocArgs matAllocArgs = this.getMatAllocContext().getMatAllocArgs();
        Long accountOrgId = matAllocArgs.getAcctOrgId();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getMatAllocContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = this.getMatAllocContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = this.getMatAllocContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = this.getMatAllocContext().getCollConfigRuleMappingMap();
        // 获取关联的成本中心
        String key = accountOrgId + CostObjectEnum.BIZTYPE_SO.getValue();
        // The cost-center map is keyed by org id followed by the method value, so org 100 and a
        // method value of "X" give the key "100X". Only the batch-method list for this org is
        // read.
        List<Long> fpCostCenters = this.getMatAllocContext().getOrgMethodCostCentersMap().get(key);
        // 成本中心为空 直接结束处理
        if (CadEmptyUtils.isEmpty(fpCostCenters)) {
            logger.info("核算组织:{},没有分批法下的成本中心，材料耗用分配引入结束！", accountOrgId);
            return;
        }
        // The cost centers are handed to the collect report before any configuration is processed,
        // so the report has them even if every configuration is later skipped.
        this.getMatAllocContext().getCollectReport().setFpCostCenters(fpCostCenters);
        // Each entry pairs a collection configuration with its own source-bill-to-target-bill map.
        // The loop handles one configuration at a time and does not stop when one of them is
        // skipped.
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // Configurations for other costing methods are skipped here. This is why
            // getMatAllocBill only ever runs for SO configurations.
            if(!CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))){
                continue;
            }
            // The two progress calls open each configuration at stage 1 and move it to stage 3.
            // The call after getMatAllocBill closes it at stage 5, and the final call after the
            // loop reports stage 9.
            this.refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。", "MatAllocImportFpAction_0", "macc-cad-mservice", new Object[0]), config.getString("number")),
                    1, 0, true);
            this.refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。", "MatAllocImportFpAction_1", "macc-cad-mservice", new Object[0]), config.getString("number")),
                    3, 0, false);
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            this.getMatAllocContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "MatAllocImportFpAction_2", "macc-cad-mservice", new Object[0]), sourcebillName));
            // The count logged here is the number of source bills before any filtering, so it can
            // be larger than the number of bills collected later.
            this.getMatAllocContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "MatAllocImportFpAction_3", "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));
            // 获取配置方案上的成本核算维度
            long costcalcdimension = config.getLong("costcalcdimension.id");
            // A configuration whose cost calculation dimension has no rule in the context is
            // logged as a tip and skipped, and no cost objects are queried for it.
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            if (CadEmptyUtils.isEmpty(dimension)) {
                this.getMatAllocContext().getCollectReport().logTip(ResManager.loadKDString("提示", "MatAllocImportFpAction_4", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "MatAllocImportFpAction_5", "macc-cad-mservice", new Object[0]), config.getString("number")));
                continue;
            }
            // 核算维度规则字段映射
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            // The TreeMap sorts the rule field names, so the comma-joined field list passed to the
            // cost-object query is the same for the same set of fields, whatever order the mapping
            // was stored in.
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());
            // The result is keyed by org id followed by cost center id, one map per cost center.
            // getMatAllocBill reads it with the same key for each target bill.
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, fpCostCenters, costObjectFields, matAllocArgs.getAppNum());
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

            this.getMatAllocContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”,处理源单。", "MatAllocImportFpAction_6", "macc-cad-mservice", new Object[0]), config.getString("number")));
            // The entry-id map passed here is the context's own map, so the entries that
            // getMatAllocBill removes also disappear from the context.
            List<DynamicObject> materialBills = getMatAllocBill(accountOrgId, fpCostCenters, config, srcAndTargetBillsMap,
                    existCostObjectMap, configRuleMappingMap, configMappingMap, this.getMatAllocContext().getEntryIdAllocMap(), sourcebill, matAllocArgs.getAppNum());
            // Only newly added bills are counted here; updated bills go to the context's update
            // list and are not part of this figure.
            this.getMatAllocContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。", "MatAllocImportFpAction_7", "macc-cad-mservice", new Object[0]), materialBills.size()));
            this.refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。", "MatAllocImportFpAction_8", "macc-cad-mservice", new Object[0]), config.getString("number")),
                    5, 0, true);

        }
        this.refreshProgress(ResManager.loadKDString("分批法的数据处理完成。", "MatAllocImportFpAction_9", "macc-cad-mservice", new Object[0]), 9, 0, false);

    }

    /**
     * Builds the new allocation bills for one configuration and records updates to existing ones.
     * Each source bill is handled in one of three ways: skipped, added as a new bill from its
     * converted target bill, or, when its entry id is in the change map, copied onto the existing
     * allocation bill. The method returns only the new bills, but it also adds them and the
     * updated bills to the context lists and increases the context counters.
     */
    private List<DynamicObject> getMatAllocBill(Long accountOrgId, List<Long> fpCostCenters, DynamicObject config, Map<DynamicObject,
            DynamicObject> srcAndTargetBillsMap, Map<String, Map<String, DynamicObject>> existCostObjectMap,
                                                TreeMap<String, String> configRuleMappingMap, Map<String,
            String> configMappingMap, Map<Long, DynamicObject> entryIdAllocMap, String sourceBill, String appNum) {
        List<DynamicObject> matAllocBills = new ArrayList<>(10);
        // 更新处理的单据
        List<DynamicObject> updateAllocBills = new ArrayList<>();
        // With no bill pairs the method returns early, before the context counters or lists are
        // touched.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return matAllocBills;
        }
        // One timestamp is used for the create, modify, audit and allocate times, and also inside
        // the element lookup keys. Keys built in getStringPairMap and getStrKey therefore agree.
        Date createTime = TimeServiceHelper.now();
        Collection<DynamicObject> bills = srcAndTargetBillsMap.values();
        // 获取要素、要素明细
        Map<String, Pair<Long, Long>> matIdToPairMap = getStringPairMap(bills, createTime, accountOrgId);
        // 获取共耗的分配标准
        Map<String, Long> matAllocStdMap = MatAllocDataHelper.getMatAllocStdMap(accountOrgId, "aca");
        // 获取成本对象的生产订单分录 需要走到对应生产订单分录上面
        Map<Long, DynamicObject> entryIdCostObjectMap = getProBillEntryIdCostObjectMap(accountOrgId, fpCostCenters,
                srcAndTargetBillsMap, configRuleMappingMap, sourceBill, appNum);
        // This map starts empty and is filled only through dealExitsData. The loop treats any
        // entry id it contains as an update rather than a new bill.
        Map<Long, DynamicObject> changeMatAlloc = new HashMap<>(16);
        // 【数据变化，更新数据或者新增数据】处理数据变化
        dealExitsData(entryIdAllocMap, srcAndTargetBillsMap, changeMatAlloc, new HashSet<>(configMappingMap.keySet()), appNum);
        // Configuration mapping keys name target fields, and its values name source fields, as
        // used for "manuorg" below. That is why the source data is loaded with the values of both
        // maps.
        Map<Long, DynamicObject> srcBillEntryIdAndSrcDataMap = getSrcBillEntryIdAndSrcDataMap(srcAndTargetBillsMap, sourceBill, new HashSet<>(configRuleMappingMap.values()), new HashSet<>(configMappingMap.values()));
        int updNum = 0;
        int addNum = 0;
        MatAllocContext context = this.getMatAllocContext();
        // existsIds is a view of entryIdAllocMap's keys, so entries removed from the map below no
        // longer count as existing for the rest of the loop.
        Set<Long> existsIds = entryIdAllocMap.keySet();
        // 核算组织是否启用多工厂（生产组织委托，仅对需求出库单有效）
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(accountOrgId);
        // Keys are separate source bill objects, so two pairs can carry the same entryId. After
        // the first one removes it from entryIdAllocMap, the second no longer counts as existing.
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                continue;
            }
            // Error keys take the form billno@entryseq@billtype. Here 0 is used because no entry
            // row is involved.
            if (targetBill == null) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat("0").concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应转换的材料耗用分配单。", "MatAllocImportFpAction_10", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            }
            // A bill that already exists and is not in the change map is already up to date. It is
            // removed from the shared map so that the entries left there are the ones this pass
            // did not match.
            Long entryId = srcBill.getLong("entryId");
            // 需要更新数据
            boolean isNeedChangeData = changeMatAlloc.containsKey(entryId);
            // 如果单据存在且不是数据变化 跳过 数据已经是最新的
            if (existsIds.contains(entryId) && !isNeedChangeData) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "MatAllocImportFpAction_4", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("源单“%s”已存在材料耗用归集单据，且没有数据变化，该单导入结束。", "MatAllocImportFpAction_11", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                logger.info("源单{}已存在材料耗用归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"));
                entryIdAllocMap.remove(entryId);
                continue;
            }
            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat("0").concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应的成本中心。", "MatAllocImportFpAction_12", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            }
            // 不属于分批法的成本中心跳过处理
            if (!fpCostCenters.contains(costCenterId)) {
                // Target bills whose cost center is not a batch-method cost center are dropped
                // without any log.
                continue;
            }
            // The permission check applies only to requisition out bills and only when the org has
            // multiple factories. bizorg falls back to 0 when the configuration has no "manuorg"
            // mapping.
            if ("im_materialreqoutbill".equals(sourceBill)) {
                // 需求组织：用户有生产组织权限（根据成本核算组织匹配用户权限）
                String manuorgField = configMappingMap.get("manuorg");
                long bizorg = manuorgField == null ? 0 : srcBill.getLong(manuorgField);
                if (isEnableMultiFactory) {
                    List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg, "aca_matalloc", appNum);
                    if (CadEmptyUtils.isEmpty(manuorgList)) {
                        this.getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat("0"),
                                ResManager.loadKDString("需求组织无生产组织职能，或无委托生产组织。", "MatAllocImportFpAction_13", "macc-cad-mservice", new Object[0]));
                        context.getCollectReport().logTip(ResManager.loadKDString("提示", "MatAllocImportFpAction_4", "macc-cad-mservice", new Object[0]),
                                String.format(ResManager.loadKDString("源单“%s”的需求组织无生产组织职能，或无委托生产组织，该单导入结束。", "MatAllocImportFpAction_14", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                        logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", srcBill.getString("billno"));
                        continue;
                    }
                }
            }
            // The lookup key concatenates the ids as strings, so org 100 and cost center 200 give
            // "100200". The result may be null when no cost objects exist for that center.
            Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(accountOrgId).concat(String.valueOf(costCenterId)));
            // New-bill path. The target bill itself is filled in and becomes the bill that is
            // added.
            if (!isNeedChangeData) {
                // 不需要更新数据，直接引入。
                addNum += 1;
                // The target's sourcebillentryid links it back to the source data loaded above.
                // The cost object is resolved from that source row.
                long sourcebillEntryId = targetBill.getLong("sourcebillentryid");
                DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourcebillEntryId);
                DynamicObject costObject = getCostObjectBySrcBillInfo(srcBillData, configRuleMappingMap, sourceBill, entryIdCostObjectMap, matInfoList);
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                DynamicObject entryRow;
                // The first entry row is reused if present; otherwise one is added. Only that row
                // is filled below.
                if (CadEmptyUtils.isEmpty(entryentity)) {
                    entryRow = entryentity.addNew();
                } else {
                    entryRow = entryentity.get(0);
                }
                // 非需求出库单必须找到成本核算对象
                if (costObject == null && !"im_materialreqoutbill".equals(sourceBill)) {
                    // Non-requisition bills without an audited cost object are logged per entry
                    // row and not added.
                    this.getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
                                    .concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”分录行号“%2$s”没有找到已审核的成本核算对象。", "MatAllocImportFpAction_15", "macc-cad-mservice", new Object[0]),
                            srcBill.getString("billno"), srcBill.getString("entryseq")));
                    continue;
                }
                // 分批法下需求出库单的物料或产品编码为空时，不关联成本核算对象
                if (CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod")) && "im_materialreqoutbill".equals(sourceBill)
                        && (CadEmptyUtils.isEmpty(targetBill.getLong("material")) || CadEmptyUtils.isEmpty(targetBill.getString("productnum")))) {
                    // For requisition out bills with no material or product number, any resolved
                    // cost object is dropped, so the bill falls into the shared-consumption
                    // handling below.
                    costObject = null;
                }
                // 如果源单是需求出库，共耗物料的，获取分配标准设置上的成本动因，成本中心，成本核算对象默认为空
                if (costObject == null && "im_materialreqoutbill".equals(sourceBill)) {
                    // A shared-consumption bill needs an allocation standard and a cost driver
                    // resolved from it. Without either, it is logged and not added.
                    if (CadEmptyUtils.isEmpty(matAllocStdMap)) {
                        this.getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                ResManager.loadKDString("未找到共耗材料的分配标准。", "MatAllocImportFpAction_16", "macc-cad-mservice", new Object[0]));
                        continue;
                    }
                    Long costDriverId = MatAllocDataHelper.getMatAllocStdCostDriver(this.getMatAllocContext().getMatAllocArgs().getAcctOrgId(),
                            getDynamicPropLong(targetBill, "manuorg"), getDynamicPropLong(targetBill, "costcenter"),
                            getDynamicPropLong(targetBill, "material"), getDynamicPropLong(targetBill, "matversion"),
                            getDynamicPropLong(targetBill, "auxpty"), 0L, matAllocStdMap);
                    if (CadEmptyUtils.isEmpty(costDriverId)) {
                        this.getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                ResManager.loadKDString("未找到共耗材料的分配标准。", "MatAllocImportFpAction_16", "macc-cad-mservice", new Object[0]));
                        continue;
                    }
                    // Setting usetype here to public keeps the default direct usetype and
                    // confirmed status, set further down, from being applied.
                    targetBill.set("costdriver", costDriverId);
                    // 共耗处理
                    targetBill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
                }
                // Both the field and its _id twin are set. Zero marks "no cost object".
                entryRow.set("costobejctentry", costObject == null ? 0L : costObject.getLong("id"));
                entryRow.set("costobejctentry_id", costObject == null ? 0L : costObject.getLong("id"));
                // Only a bill with a cost object gets a filled entry row with quantity, element,
                // sub-element and amount. Without one, the row list is cleared, including any row
                // just added.
                if (costObject != null) {
                    if (targetBill.containsProperty("useqty")) {
                        entryRow.set("qty", targetBill.getBigDecimal("useqty"));
                    }
                    Long materialId = targetBill.getLong("material");
                    Long matVersionId = targetBill.getLong("matversion");
                    Long auxptyId = targetBill.getLong("auxpty");
                    Long manuorg = targetBill.getLong("manuorg");
                    // 要素、要素明细的查找键
                    String strKey = getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorg, createTime);
                    // The key is built from material, version, auxiliary property, manufacturing
                    // org and the shared timestamp. If no pair is found, the element fields are
                    // left unset.
                    Pair<Long, Long> eleSubElePair = matIdToPairMap.get(strKey);
                    if (eleSubElePair != null) {
                        entryRow.set("subelemententry", eleSubElePair.getValue1());
                        entryRow.set("elemententry", eleSubElePair.getValue0());
                    }
                    entryRow.set("amount", targetBill.get("useamount"));
                } else {
                    entryentity.clear();
                }
                // Creator, modifier, auditor and allocator are all the current user, with the
                // shared timestamp. Status "A" is always written for new bills.
                targetBill.set("costobject", costObject == null ? 0L : costObject.getLong("id"));
                targetBill.set("creator", RequestContext.get().getCurrUserId());
                targetBill.set("createtime", createTime);
                targetBill.set("modifier", RequestContext.get().getCurrUserId());
                targetBill.set("modifytime", createTime);
                targetBill.set("auditor", RequestContext.get().getCurrUserId());
                targetBill.set("auditdate", createTime);
                targetBill.set("billstatus", "A");
                // Bills not marked as shared consumption above default to direct use, with
                // allocation already confirmed.
                if (targetBill.get("usetype") == null) {
                    targetBill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
                    targetBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
                }
                targetBill.set("alloctor", RequestContext.get().getCurrUserId());
                targetBill.set("allocatedate", createTime);
                targetBill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
                matAllocBills.add(targetBill);
            } else {
                // 变化的数据，更新
                DynamicObject matAlloc = entryIdAllocMap.remove(entryId);
                // Update path. The existing bill taken from the shared map receives every mapped
                // target field, plus the amount and source audit date, which are copied whether or
                // not they are mapped.
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String cost = configMapping.getKey();
                    // 按配置映射的字段更新
                    matAlloc.set(cost, targetBill.get(cost));
                }
                matAlloc.set("useamount", targetBill.get("useamount"));
                matAlloc.set("nsrcauditdate", targetBill.get("nsrcauditdate"));
                // 金额变化下 如果是直接耗用 直接修改分录，如果不是直接耗用 清空分录，需要重新分配
                String useType = matAlloc.getString("usetype");
                // For direct use, the first entry row takes the new amount and quantity. For other
                // use types, rows are cleared and allocstatus is set to a blank so that the bill
                // must be allocated again.
                if (ScaAllocEnum.USETYPE_DRIECT.getValue().equals(useType)) {
                    DynamicObjectCollection entryEntity = matAlloc.getDynamicObjectCollection("entryentity");
                    DynamicObject row = entryEntity.get(0);
                    row.set("amount", targetBill.get("useamount"));
                    if (targetBill.containsProperty("useqty")) {
                        row.set("qty", targetBill.getBigDecimal("useqty"));
                    }
                } else {
                    DynamicObjectCollection entryentity = matAlloc.getDynamicObjectCollection("entryentity");
                    if (entryentity != null) {
                        entryentity.clear();
                    }
                    matAlloc.set("allocstatus", " ");
                }
                updateAllocBills.add(matAlloc);
                updNum += 1;
            }
        }
        // The counters are added to the context totals, since several configurations may each call
        // this method in one run.
        this.getMatAllocContext().setAddNum(this.getMatAllocContext().getAddNum() + addNum);
        this.getMatAllocContext().setUpdateNum(this.getMatAllocContext().getUpdateNum() + updNum);
        this.getMatAllocContext().getNeedAddList().addAll(matAllocBills);
        this.getMatAllocContext().getNeedUpdateList().addAll(updateAllocBills);
        logger.info("新增材料耗用分配单:{}更新的材料耗用分配单:{}", matAllocBills.size(), updateAllocBills.size());
        // Bills appended to the update list are not part of the returned list.
        return matAllocBills;
    }

}

/*
 * Imports material consumption allocation bills for the cost centers that one accounting org runs
 * under the variety (PZ) method. doExecute reads shared maps from the allocation context and skips
 * any collection config whose calmethod is not PZ or whose dimension has no rule. For each
 * remaining config it calls getMatAllocBills, which pairs every source bill row with its converted
 * target bill and fills in the actual cost. The target then either becomes a new allocation bill
 * or has its mapped fields copied onto an existing bill taken from entryIdAllocMap. New and
 * updated bills and their counts are added to context lists, and handled entry ids are removed
 * from the shared entryIdAllocMap.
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
 * 品种法材料耗用分配引入
 */
public class MatAllocImportPzAction extends AbstractMatAllocAction {

    /**
     * Writes info messages at the early exit, at skip points and for the final add and update
     * counts.
     */
    private static final Log logger = LogFactory.getLog(MatAllocImportPzAction.class);

    /**
     * Takes the PZ cost centers of the accounting org from the context, then walks every config.
     * Each config is first reported through progress and log messages and then handed to
     * getMatAllocBills.
     */
    @Override
    protected void doExecute() {
        MatAllocArgs matAllocArgs = this.getMatAllocContext().getMatAllocArgs();
        Long accountOrgId = matAllocArgs.getAcctOrgId();
        // Key is a collection config; value maps each source bill row to its converted target
        // allocation bill, where the target may be null when conversion found nothing.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getMatAllocContext().getConfigSrcAndTargetBillsMap();
        // Keyed by costcalcdimension id; an empty rule string makes the config be skipped with a
        // tip.
        Map<Long, String> dimensionAndRuleMap = this.getMatAllocContext().getDimensionAndRuleMap();
        // Both mapping maps are keyed by config id; the field mapping maps target bill fields to
        // source fields.
        Map<Long, Map<String, String>> collConfigMappingMap = this.getMatAllocContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = this.getMatAllocContext().getCollConfigRuleMappingMap();

        // 获取品种法对应的成本中心
        String key = accountOrgId + CostObjectEnum.BIZTYPE_PZ.getValue();
        // The key joins the org id and the PZ enum value as text, so an org id 100 looks up "100"
        // followed by that value; the value is cast unchecked to a list of cost center ids.
        List<Long> pzCostCenters = (List<Long>) this.getMatAllocContext().getOrgMethodCostCentersMap().get(key);

        // 品种类型的如果没有成本中心，则不需要处理
        if (CadEmptyUtils.isEmpty(pzCostCenters)) {
            // Returning here processes no config and skips the final progress message.
            logger.info("核算组织:{},没有品种法下的成本中心，材料耗用分配引入结束！", accountOrgId);
            return;
        }
        // 设置品种法成本中心
        this.getMatAllocContext().getCollectReport().setPzCostCenters(pzCostCenters);
        // 处理品种法的配置方案
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            // 归集配置方案
            DynamicObject config = configSrcAndTargetBill.getKey();
            // The source bill type id is passed on as sourceBill and compared with each source
            // row's billtype.
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // Only configs whose calculation method equals the PZ value go on; others belong to
            // other costing methods.
            if (!CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod"))) {
                continue;
            }
            this.refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。", "MatAllocImportPzAction_0", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
            this.refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。", "MatAllocImportPzAction_1", "macc-cad-mservice", new Object[0]), config.getString("number")), 3, 0, false);
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();

            // Used only to report how many source rows the config has.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            // 查询具体的源单类型 汇报数据
            this.getMatAllocContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "MatAllocImportPzAction_2", "macc-cad-mservice", new Object[0]), sourcebillName));
            this.getMatAllocContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "MatAllocImportPzAction_3", "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));
            // 核算维度
            long costcalcdimension = config.getLong("costcalcdimension.id");
            // A missing or empty rule string logs a tip and moves on to the next config.
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            if (CadEmptyUtils.isEmpty(dimension)) {
                // 如果没有配置，则本次配置方案为空
                this.getMatAllocContext().getCollectReport().logTip(ResManager.loadKDString("提示", "MatAllocImportPzAction_4", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "MatAllocImportPzAction_5", "macc-cad-mservice", new Object[0]), config.getString("number")));
                continue;
            }
            // The TreeMap sorts the rule field names, so the comma-joined list has a fixed order;
            // rule keys "b" and "a" become "a,b".
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());
            // 当前需要处理的品种法所有成本中心下的成本核算对象
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, pzCostCenters, costObjectFields, matAllocArgs.getAppNum());
            // Its keys are the target fields copied on update; the "manuorg" entry gives the
            // source field that holds the production org.
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
            this.getMatAllocContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”,处理源单。", "MatAllocImportPzAction_6", "macc-cad-mservice", new Object[0]), config.getString("number")));
            // Bills are stored in the context inside this call; the returned list is only counted
            // for the report.
            List<DynamicObject> matAllocBills = this.getMatAllocBills(accountOrgId, pzCostCenters, config, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, this.getMatAllocContext().getEntryIdAllocMap(), sourcebill, matAllocArgs.getAppNum());
            this.getMatAllocContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。", "MatAllocImportPzAction_7", "macc-cad-mservice", new Object[0]), matAllocBills.size()));
            this.refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。", "MatAllocImportPzAction_8", "macc-cad-mservice", new Object[0]), config.getString("number")), 5, 0, true);
        }
        // Runs once after every config, including configs that were skipped.
        this.refreshProgress(ResManager.loadKDString("品种法的数据处理完成。", "MatAllocImportPzAction_9", "macc-cad-mservice", new Object[0]), 11, 0, false);
    }

    /**
     *
     * 获取需要引入的材料耗用分配单,品种法引入
     *
     * @param accountOrgId 核算组织
     * @param pzCostCenters 当前需要处理的品种法成本中心
     * @param config 当前的归集配置
     * @param srcAndTargetBillsMap 源单据和目标单据的对应关系集合
     * @param existCostObjectMap 现有的成本核算对象，key :核算组织&成本中心，value:规则数据串与成本核算对象的集合
     * @param configRuleMappingMap 当前配置方案中的规则信息
     * @param configMappingMap 当前配置方案中的基础信息字段信息  key :目标单据字段,value : 源单字段
     * @param entryIdAllocMap    分录id与分配单对应的Map
     * @param sourceBill     源单单据类型，生产领料单找不到成本核算对象时按共耗料处理，其他单据找不到成本核算对象时跳过，不引入
     * @param appNum 应用编码
     * @return 新增的材料耗用分配单
     **/
    private List<DynamicObject> getMatAllocBills(Long accountOrgId, List<Long> pzCostCenters, DynamicObject config, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> configRuleMappingMap, Map<String, String> configMappingMap, Map<Long, DynamicObject> entryIdAllocMap, String sourceBill, String appNum) {
        // Matches each source row of type sourceBill to a target bill and decides add, update or
        // skip. It uses maps of cost objects, existing bills, source data and cost records built
        // before the loop. At the end it adds its counts and lists onto the context totals.
        List<DynamicObject> matAllocBills = new ArrayList<>(10);
        // 更新的材料耗用分配单
        List<DynamicObject> updateAllocBills = new ArrayList<>();
        // With no pairs it returns at once, leaving the context counters and lists untouched.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return matAllocBills;
        }
        // One timestamp serves every create, modify, audit and allocate date in this call, and it
        // is also part of the element lookup key.
        Date createTime = TimeServiceHelper.now();
        // 物料与成本要素、子要素的对照Map
        Collection<DynamicObject> bills = srcAndTargetBillsMap.values();
        // Keys come from getStrKey over material, version, aux property, production org and
        // createTime. The same inputs are used at the lookup below, so both must build keys the
        // same way.
        Map<String, Pair<Long, Long>> matIdToPairMap = this.getStringPairMap(bills, createTime, accountOrgId);

        // 获取结构分配标准信息 (共耗料)
        Map<String, Long> matAllocStdMap = MatAllocDataHelper.getMatAllocStdMap(accountOrgId, "aca");
        // 获取源单分录ID和成本核算对象对应关系
        Map<Long, DynamicObject> entryIdCostObjectMap = this.getProBillEntryIdCostObjectMap(accountOrgId, pzCostCenters, srcAndTargetBillsMap, configRuleMappingMap, sourceBill, appNum);

        // 已存在材料耗用分配单Map  key:需求源单物料分录ID，value:分配单信息
        Map<Long, DynamicObject> entryIdMatAlloc = new HashMap<>(16);
        // entryIdMatAlloc is only filled by this call; an entry id present in it later selects the
        // update path instead of the add path.
        this.dealExitsData(entryIdAllocMap, srcAndTargetBillsMap, entryIdMatAlloc, new HashSet<>(configMappingMap.keySet()), appNum);
        // 需求源单据的数据 key:需求单据分录ID  value:数据包
        Map<Long, DynamicObject> srcBillEntryIdAndSrcDataMap = this.getSrcBillEntryIdAndSrcDataMap(srcAndTargetBillsMap, sourceBill, new HashSet<>(configRuleMappingMap.values()), new HashSet<>(configMappingMap.values()));
        // The same entry ids are used to fetch cost records, so rows without source data find no
        // cost record.
        Set<Long> entryIds = srcBillEntryIdAndSrcDataMap.keySet();
        // 获取核算成本，目标单据中需要重新赋值
        Map<Long, DynamicObject> costRecords = this.getCalCostRecord(this.getMatAllocContext().getMatAllocArgs().getCostAccountId(), entryIds);

        // 单据行更新的数量
        int updNum = 0;
        // 单据行新增的数量
        int addNum = 0;
        MatAllocContext context = this.getMatAllocContext();
        // 存在材料耗用分配单的分录id
        Set<Long> existsEntryIds = entryIdAllocMap.keySet();

        // Read once per call because it depends only on the accounting org.
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(accountOrgId);
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            // Rows of other bill types are skipped, so a map holding several source types is
            // handled one type per config.
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                continue;
            }
            // The error key takes the form billno@0@billtype, with 0 used because no row number
            // applies.
            if (targetBill == null) {
                // 目标单据中没有数据
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat("0").concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%s”没有找到对应转换的材料耗用分配单据。", "MatAllocImportPzAction_10", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            }
            // An entry already in entryIdAllocMap but not in entryIdMatAlloc is skipped as
            // unchanged. One in entryIdMatAlloc is updated, and one in neither is added as new.
            Long entryId = srcBill.getLong("entryId");
            // 获取单据的核算成本
            DynamicObject costRecord = costRecords.get(entryId);
            // A row without a cost record is skipped before the target bill is changed in any way.
            if (costRecord == null) {
                // 无法找到当前分录的核算成本
                this.getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), ResManager.loadKDString("未找到关联的核算成本记录。", "MatAllocImportPzAction_11", "macc-cad-mservice", new Object[0]));
                continue;
            }
            // 设置核算成本
            targetBill.set("useamount", costRecord.getBigDecimal("actualcost"));
            // 是否需要更新数据
            boolean isNeedChangeData = entryIdMatAlloc.containsKey(entryId);
            // 判断是否适合引入到实际耗用分配单
            if (existsEntryIds.contains(entryId) && !isNeedChangeData) {
                // 如果已存在实际耗用分配单，并且没有数据变化，不需要重新引入
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "MatAllocImportPzAction_4", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("源单“%s”已存在材料耗用分配单据，且没有数据变化，该单导入结束。", "MatAllocImportPzAction_12", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                // The remove that follows keeps unchanged entries from being matched again by
                // later configs that share entryIdAllocMap.
                logger.info("源单{}已存在材料耗用归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"));
                // 返回前把这个分录给移除掉，不影响下一个单据的查找
                entryIdAllocMap.remove(srcBill.getLong("entryId"));
                continue;
            }
            // 目标单据中的成本中心
            Long costCenterId = targetBill.getLong("costcenter.id");
            // A target without a cost center logs an error under the billno@0@billtype key.
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                // 目标单据中没有指定的成本中心
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat("0").concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%s”没有找到对应的成本中心。", "MatAllocImportPzAction_13", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                continue;
            }
            // Rows whose cost center uses another method are skipped without a message.
            if (!pzCostCenters.contains(costCenterId)) {
                // 如果不属于品种法成本中心，不处理
                continue;
            }

            // Only material requisition outbound bills check the production org. When no manuorg
            // field is mapped, org id 0 is passed.
            if ("im_materialreqoutbill".equals(sourceBill)) {
                String manuorgField = configMappingMap.get("manuorg");
                //获取生产组织
                long bizorg = manuorgField == null ?
                    0 : srcBill.getLong(manuorgField);
                // 生产领料单需要判断生产组织
                if (isEnableMultiFactory) {
                    // This check runs only when the org has multiple factories enabled; an empty
                    // list of permitted production orgs logs an error and a tip and skips the row.
                    List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg, "aca_matalloc", appNum);
                    if (CadEmptyUtils.isEmpty(manuorgList)) {
                        this.getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat("0"), ResManager.loadKDString("需求组织无生产组织职能，或无委托生产组织。", "MatAllocImportPzAction_14", "macc-cad-mservice", new Object[0]));
                        context.getCollectReport().logTip(ResManager.loadKDString("提示", "MatAllocImportPzAction_4", "macc-cad-mservice", new Object[0]),
                                String.format(ResManager.loadKDString("源单“%s”的需求组织无生产组织职能，或无委托生产组织，该单导入结束。", "MatAllocImportPzAction_15", "macc-cad-mservice", new Object[0]), srcBill.getString("billno")));
                        logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", bizorg);
                        continue;
                    }
                }
            }

            // 获取成本中心下的成本核算对象规则分组集合 key 为 核算组织id&成本中心id
            Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(accountOrgId).concat(String.valueOf(costCenterId)));

            // Add path: find the cost object, fill the first material row, set the audit and
            // allocation fields, then queue the bill as new.
            if (!isNeedChangeData) {
                // 新增实际耗用分配单
                addNum++;
                long sourcebillEntryId = targetBill.getLong("sourcebillentryid");
                DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourcebillEntryId);
                // 获取成本核算对象
                DynamicObject costObject = getCostObjectBySrcBillInfo(srcBillData, configRuleMappingMap, sourceBill, entryIdCostObjectMap, matInfoList);
                // 实际耗用分配单的 材料分录
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                // Only the first material row is ever filled; a new row is added when the
                // collection is empty.
                DynamicObject entryRow;
                if (CadEmptyUtils.isEmpty(entryentity)) {
                    entryRow = entryentity.addNew();
                } else {
                    entryRow = entryentity.get(0);
                }
                // 生产领料单找不到成本核算对象时按共耗料获取分配标准
                if (costObject == null && !"im_materialreqoutbill".equals(sourceBill)) {
                    // 其他源单找不到成本核算对象，不引入
                    this.getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%1$s”分录行号“%2$s”没有找到已审核的成本核算对象。", "MatAllocImportPzAction_16", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                    // Rows from other source types that lack an audited cost object are not
                    // imported.
                    continue;
                } else if (costObject == null  && "im_materialreqoutbill".equals(sourceBill)) {
                    // 共耗料
                    if (CadEmptyUtils.isEmpty(matAllocStdMap)) {
                        // Without any allocation standard a shared material cannot be allocated,
                        // so the row is skipped.
                        this.getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), ResManager.loadKDString("未找到共耗材料的分配标准。", "MatAllocImportPzAction_17", "macc-cad-mservice", new Object[0]));
                        continue;
                    }
                    // 获取 生产组织 - 成本中心 - 物料 - 物料版本 - 辅助属性的分配标准
                    Long costDriverId =  MatAllocDataHelper.getMatAllocStdCostDriver(this.getMatAllocContext().getMatAllocArgs().getAcctOrgId(), getDynamicPropLong(targetBill, "manuorg"), getDynamicPropLong(targetBill, "costcenter"), getDynamicPropLong(targetBill, "material"), getDynamicPropLong(targetBill, "matversion"), getDynamicPropLong(targetBill, "auxpty"), 0L, matAllocStdMap);
                    // The standard is looked up from the org plus the target's production org,
                    // cost center, material, version and aux property ids.
                    if (CadEmptyUtils.isEmpty(costDriverId)) {
                        this.getMatAllocContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), ResManager.loadKDString("未找到共耗材料的分配标准。", "MatAllocImportPzAction_17", "macc-cad-mservice", new Object[0]));
                        continue;
                    }
                    // Setting usetype here keeps the null check below from marking the bill as
                    // direct use and confirmed.
                    targetBill.set("costdriver", costDriverId);
                    targetBill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
                }
                // Both the reference and its id field get 0 when no cost object was found.
                entryRow.set("costobejctentry", costObject == null ? 0L : costObject.getLong("id"));
                entryRow.set("costobejctentry_id", costObject == null ? 0L : costObject.getLong("id"));
                // With a cost object the first row receives quantity, elements and amount. Without
                // one, as for shared materials, all rows are cleared.
                if (costObject != null) {
                    // 数量
                    if (targetBill.containsProperty("useqty")) {
                        entryRow.set("qty", targetBill.getBigDecimal("useqty"));
                    }


                    // 子项集合要素、要素明细 材料分录
                    Long materialId = targetBill.getLong("material");
                    Long matVersionId = targetBill.getLong("matversion");
                    Long auxptyId = targetBill.getLong("auxpty");
                    Long manuorg = targetBill.getLong("manuorg");
                    // Same key as when matIdToPairMap was built; the same createTime makes the
                    // match possible.
                    String strKey = this.getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorg, createTime);
                    Pair<Long, Long> eleSubElePair = matIdToPairMap.get(strKey);
                    // If no pair exists, the row's element fields are left as the conversion set
                    // them.
                    if (eleSubElePair != null) {
                        // 子项集合要素、要素明细 材料分录
                        entryRow.set("subelemententry", eleSubElePair.getValue1());
                        entryRow.set("elemententry", eleSubElePair.getValue0());
                    }
                    // The amount equals the actual cost written to useamount after the cost record
                    // check.
                    entryRow.set("amount", targetBill.get("useamount"));
                } else {
                    entryentity.clear();
                }
                //目标单据中成本核算对象设置为这个
                targetBill.set("costobject", costObject == null ? 0L : costObject.getLong("id"));
                // Creator, modifier, auditor and allocator are all the current user, with the same
                // timestamp for each.
                targetBill.set("creator", RequestContext.get().getCurrUserId());
                targetBill.set("createtime", createTime);
                targetBill.set("modifier", RequestContext.get().getCurrUserId());
                targetBill.set("modifytime", createTime);
                // 审核人、审核日期
                targetBill.set("auditor", RequestContext.get().getCurrUserId());
                targetBill.set("auditdate", createTime);
                // 单据状态
                targetBill.set("billstatus", "A");
                // 核算状态为 直接使用的 引入成功后设置为已分配
                if (targetBill.get("usetype") == null) {
                    // Reached only when usetype is still unset, which is the case with a cost
                    // object; the bill is then marked direct use and confirmed.
                    targetBill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
                    targetBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
                }
                // 分配调整人，分配调整日期，分配调整类型
                targetBill.set("alloctor", RequestContext.get().getCurrUserId());
                targetBill.set("allocatedate", createTime);
                // Marks the allocation as automatic, as opposed to a manual adjustment.
                targetBill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());

                // Only bills that reach this point are counted as new in the returned list.
                matAllocBills.add(targetBill);

            } else {
                // 更新实际耗用分配单
                DynamicObject matAlloc = entryIdAllocMap.remove(entryId);
                // Each mapped target field is copied from the converted target onto the existing
                // bill under the same field name.
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String cost = configMapping.getKey();
                    matAlloc.set(cost, targetBill.get(cost));
                }
                matAlloc.set("useamount", targetBill.get("useamount"));

                // 实际耗用提交时间
                matAlloc.set("nsrcauditdate", targetBill.get("nsrcauditdate"));
                // 判断更新后的"核算状态"
                // 如果是直接使用也需要更新到实际耗用分配单行 否则需要重新去进行分配，清理原来的分配单行
                String useType = matAlloc.getString("usetype");
                // Direct use bills keep their row and get the new amount and quantity. Any other
                // use type loses its rows and has allocstatus reset, so allocation runs again.
                if (ScaAllocEnum.USETYPE_DRIECT.getValue().equals(useType)) {
                    DynamicObjectCollection entryEntity = matAlloc.getDynamicObjectCollection("entryentity");
                    // Assumes the direct use bill has at least one material row; only the first is
                    // updated.
                    DynamicObject row = entryEntity.get(0);
                    row.set("amount", targetBill.get("useamount"));

                    // 更新数量
                    if (targetBill.containsProperty("useqty")) {
                        row.set("qty", targetBill.getBigDecimal("useqty"));
                    }

                } else {
                    // 全部清空原来的材料分录，更改核算状态为初始化，让系统去执行分配
                    DynamicObjectCollection entryentity = matAlloc.getDynamicObjectCollection("entryentity");
                    // The null check lets a bill without a row collection still have its status
                    // reset.
                    if (entryentity != null) {
                        entryentity.clear();
                    }
                    // 单据状态保持不变，核算状态置为 初始化
                    matAlloc.set("allocstatus", " ");
                }
                // The bill joins the update list, and the counter rises once per updated row.
                updateAllocBills.add(matAlloc);
                updNum++;
            }
        }

        // This method runs once per config, so counts and lists are added onto the context totals
        // rather than replacing them.
        this.getMatAllocContext().setAddNum(this.getMatAllocContext().getAddNum() + addNum);
        this.getMatAllocContext().setUpdateNum(this.getMatAllocContext().getUpdateNum() + updNum);
        this.getMatAllocContext().getNeedAddList().addAll(matAllocBills);
        this.getMatAllocContext().getNeedUpdateList().addAll(updateAllocBills);
        // The logged counts cover only the current config.
        logger.info("新增材料耗用分配单:{}更新的材料耗用分配单:{}", matAllocBills.size(), updateAllocBills.size());
        return matAllocBills;
    }
}

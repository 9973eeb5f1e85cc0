/*
 * Imports material-consumption collection bills for cost centers that use the classification
 * costing method, working from source bills already paired with generated target bills in the
 * shared allocation context. doExecute reads the org, configs, field mappings and the cost-center
 * list for this method from the context, then walks every collection config of that method and
 * hands each config's source/target pairs to getMatAllocBill. getMatAllocBill does one of two
 * things for each row. For new target bills it fills in cost objects, cost elements, allocation
 * standards and audit fields; for previously imported bills that need changing it copies mapped
 * fields and amounts onto the stored bill. Its results are appended to the context's add and
 * update lists and counters, and entry ids it handles are removed from the context's entry-id map.
 */
package kd.macc.cad.mservice.matalloc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
 * description: 分类法的数据导入
 *
 */
public class MatAllocImportDiyAction extends AbstractMatAllocAction {

    private static final Log logger = LogFactory.getLog(MatAllocImportDiyAction.class);

    /**
     * Runs for the accounting org given in the context's arguments. It stops before touching any
     * config when that org has no cost centers under the classification method. Otherwise it
     * processes each qualifying config in the map's iteration order, so the context's lists and
     * counters grow config by config.
     */
    @Override
    protected void doExecute() {
        // 获取请求参数
        MatAllocArgs matAllocArgs = getMatAllocContext().getMatAllocArgs();
        Long accountOrgId = matAllocArgs.getAcctOrgId();
        // 第一步：获取各个归集配置方案对应的源单和生成的单据
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatAllocContext().getConfigSrcAndTargetBillsMap();

        //获取映射关系
        Map<Long, String> dimensionAndRuleMap = getMatAllocContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getMatAllocContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getMatAllocContext().getCollConfigRuleMappingMap();
        // The key is the org id's decimal text with the method value appended, so it must match
        // the way the org-method cost-center map is keyed for the lookup to find anything.
        String key = accountOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
        List<Long> cuCostCenters = getMatAllocContext().getOrgMethodCostCentersMap().get(key);
        // An empty or absent list ends the whole import for this org before any config is examined
        // and before the cost centers are recorded on the collect report.
        if (CadEmptyUtils.isEmpty(cuCostCenters)) {
            logger.info("核算组织:{},没有分类法下的成本中心，材料耗用归集引入结束！", accountOrgId);
            return;
        }
        // The same list is later passed to getMatAllocBill as the set of allowed cost centers, so
        // rows whose target cost center is outside it are dropped there.
        getMatAllocContext().getCollectReport().setCuCostCenters(cuCostCenters);
        //第二步：逐个处理归集配置方案
        for (Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            //仅处理分类法
            if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))) {
                continue;
            }
            refreshProgress(
                    String.format(ResManager.loadKDString("正在处理归集配置方案“%s”的数据，请稍候。", "MatAllocImportDiyAction_0", "macc-cad-mservice"), config.getString("number")),
                    1, 0, true);
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理中，请稍候。", "MatAllocImportDiyAction_1", "macc-cad-mservice"), config.getString("number")), 3, 0,
                    false);
            //第三步：查询源单,处理数据
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // Copying the keys gives a list whose size is reported as the number of fetched source
            // rows; the pairs themselves are passed on unchanged as the map.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            getMatAllocContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "MatAllocImportDiyAction_2", "macc-cad-mservice"), sourcebillName));
            getMatAllocContext().getCollectReport().logCheckDesc(
                    String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "MatAllocImportDiyAction_3", "macc-cad-mservice"), sourcebillName, srcBills.size()));
            //成本核算对象维度
            long costcalcdimension = config.getLong("costcalcdimension.id");
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            // A config whose dimension has no entry in the dimension map gets only a tip in the
            // report and produces no bills, but later configs in the loop still run.
            if (CadEmptyUtils.isEmpty(dimension)) {
                getMatAllocContext().getCollectReport()
                        .logTip(ResManager.loadKDString("提示", "MatAllocImportDiyAction_4", "macc-cad-mservice"),
                                String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "MatAllocImportDiyAction_5", "macc-cad-mservice"),
                                        config.getString("number")));
                continue;
            }
            // Copying into a TreeMap sorts the rule mapping by key, so the joined field list has a
            // stable order. For example, keys material and auxpty give "auxpty,material". The same
            // sorted map is passed to getMatAllocBill for cost object matching.
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());
            // Existing cost objects are fetched once per config for all classification cost
            // centers of the org; getMatAllocBill later picks one inner map per cost center from
            // this result.
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, cuCostCenters, costObjectFields, matAllocArgs.getAppNum());
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
            getMatAllocContext().getCollectReport().logReportDetail(
                    String.format(ResManager.loadKDString("归集配置方案“%s”,处理源单。", "MatAllocImportDiyAction_6", "macc-cad-mservice"), config.getString("number"))

            );
            // The returned list holds only the new bills and is used here just for the logged
            // count, because getMatAllocBill already appends both new and updated bills to the
            // context itself.
            List<DynamicObject> matAllocBill =
                    getMatAllocBill(accountOrgId,
                            cuCostCenters,
                            config,
                            srcAndTargetBillsMap,
                            existCostObjectMap,
                            configRuleMappingMap,
                            configMappingMap,
                            getMatAllocContext().getEntryIdAllocMap(),
                            sourcebill,
                            matAllocArgs.getAppNum());
            getMatAllocContext().getCollectReport().logCheckDesc(
                    String.format(ResManager.loadKDString("归集数据%s条。", "MatAllocImportDiyAction_7", "macc-cad-mservice"), matAllocBill.size())
            );
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案“%s”的数据处理完成。", "MatAllocImportDiyAction_8", "macc-cad-mservice"),
                    config.getString("number")), 5, 0, true);
        }
        // This final progress message is sent even when every config was skipped.
        refreshProgress(ResManager.loadKDString("分类法的数据处理完成。", "MatAllocImportDiyAction_9", "macc-cad-mservice"), 13, 0, false);
    }

    /**
     * 生成材料耗用信息
     *
     * @param accountOrgId         核算组织
     * @param flCostCenters        分类法下的成本中心
     * @param config               归集配置方案信息
     * @param srcAndTargetBillsMap 源单和生成的单据信息
     * @param existCostObjectMap   已存在的成本核算对象信息
     */
    private List<DynamicObject> getMatAllocBill(Long accountOrgId, List<Long> flCostCenters, DynamicObject config,
                                                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                Map<String, Map<String, DynamicObject>> existCostObjectMap,
                                                TreeMap<String, String> configRuleMappingMap, Map<String, String> configMappingMap,
                                                Map<Long, DynamicObject> entryIdAllocMap,
                                                String sourceBill, String appNum) {
        // Both result lists start empty; when the pair map is empty the method returns before any
        // lookup, so the context's lists and counters stay unchanged.
        List<DynamicObject> matAllocBills = new ArrayList<>(10);
        List<DynamicObject> updateAllocBills = new ArrayList<>();
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return matAllocBills;
        }
        // One timestamp is taken per call and used both in the element lookup key and in the audit
        // fields, so the key built by getStrKey below matches the keys built from the same time.
        Date createTime = TimeServiceHelper.now();
        // 取出生成的单据（材料耗用表）
        Collection<DynamicObject> bills = srcAndTargetBillsMap.values();
        //物料信息key-成本要素和子要素
        Map<String, Pair<Long, Long>> matIdToPairMap = getStringPairMap(bills, createTime, accountOrgId);
        // 物料分配标准: 消耗分配标准
        Map<String, Long> matAllocStdMap = MatAllocDataHelper.getMatAllocStdMap(accountOrgId, "aca");
        //源单分录id-成本对象
        Map<Long, DynamicObject> entryIdCostObjectMap = getProBillEntryIdCostObjectMap(accountOrgId, flCostCenters, srcAndTargetBillsMap,
                configRuleMappingMap, sourceBill, appNum);
        //需要变更的材料耗用数据
        Map<Long, DynamicObject> changeMatAllocMap = new HashMap<>(16);
        //找出已存在的生成的单据和需要变更的材料耗用数据，处理后，后续就是新增，无需在考虑变更，直接按照新增处理
        dealExitsData(entryIdAllocMap, srcAndTargetBillsMap, changeMatAllocMap, new HashSet<>(configMappingMap.keySet()), appNum);
        //查找出源单对应分录Id和数据
        Map<Long, DynamicObject> srcBillEntryIdAndSrcDataMap =
                getSrcBillEntryIdAndSrcDataMap(srcAndTargetBillsMap,
                        sourceBill,
                        new HashSet<>(configRuleMappingMap.values()),
                        new HashSet<>(configMappingMap.values()));
        // The counters are local and are added to the context's totals only after the loop
        // finishes, so a call that throws midway leaves the totals untouched.
        int updNum = 0, addNum = 0;
        MatAllocContext context = getMatAllocContext();
        // This is a live key view of entryIdAllocMap, so the removals below also take ids out of
        // it; a later row carrying an id that was already removed is then treated as not existing.
        Set<Long> existsIds = entryIdAllocMap.keySet(); //已经存在的entryId
        //是否开启多工厂
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(accountOrgId);
        //逐行处理源单和生成的单据
        for (Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            //跟源单类型不一致，跳过
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                continue;
            }
            //源单没有找到对应转换的报工/领料表或直接转换的完工产量/消耗配料归集数据
            if (targetBill == null) {
                // Error keys follow billno@entry@billtype, with 0 in the entry position here,
                // whereas the row-level errors further down put the source row's entryseq there.
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat("0").concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应转换的完工产量归集单据。", "MatAllocImportDiyAction_10", "macc-cad-mservice"), srcBill.getString("billno")));
                continue;
            }
            Long entryId = srcBill.getLong("entryId");
            // changeMatAllocMap was filled by dealExitsData above; membership in it decides
            // between the update branch and the new-bill branch below.
            boolean isNeedChangeData=changeMatAllocMap.containsKey(entryId);
            //已存在并且不需要变更数据：跳过处理后续的数据处理，已存在的生成数据从entryIdAllocMap去除
            if (existsIds.contains(entryId) && !isNeedChangeData) {
                // Removing the id leaves entryIdAllocMap holding only stored bills that no source
                // row has claimed so far in this pass.
                entryIdAllocMap.remove(entryId);
                continue;
            }
            Long costCenterId = targetBill.getLong("costcenter.id");
            //当前单据是否对应的成本中心为空，则跳过
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(
                        srcBill.getString("billno").concat("@").concat("0").concat(
                                "@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%s”没有找到对应的成本中心。",
                                "MatAllocImportDiyAction_11", "macc-cad-mservice"), srcBill.getString("billno")));
                continue;
            }
            //当前单据是对应的成本中心是不是属于分类法情形
            if (!flCostCenters.contains(costCenterId)) {
                continue;
            }

            //针对领料单：需求组织对应的生产组织无能，过滤跳过该单生成
            if ("im_materialreqoutbill".equals(sourceBill)) {
                // For requisition sources the demand org is read from the source field mapped to
                // manuorg; when there is no such mapping the org id used is 0.
                String manuorgField = configMappingMap.get("manuorg");
                long bizorg = manuorgField == null ? 0L : srcBill.getLong(manuorgField);
                // The production-org check runs only when the org has multi-factory enabled;
                // otherwise every requisition row passes this step.
                if (isEnableMultiFactory) {
                    //需求组织对应的生产组织
                    List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg, "aca_matalloc", appNum);
                    if (CadEmptyUtils.isEmpty(manuorgList)) {
                        //跳过数据
                        getMatAllocContext()
                                .logErrorMsg(srcBill.getString("billno").concat("@").concat("0"),
                                        ResManager.loadKDString("需求组织无生产组织职能，或无委托生产组织。",
                                                               "MatAllocImportDiyAction_12",
                                                               "macc-cad-mservice"));
                        context.getCollectReport().logTip(
                                ResManager.loadKDString("提示", "MatAllocImportDiyAction_4",
                                                        "macc-cad-mservice"),
                                String.format(ResManager.loadKDString("源单“%s”的需求组织无生产组织职能，或无委托生产组织，该单导入结束。",
                                                                      "MatAllocImportDiyAction_13",
                                                                      "macc-cad-mservice"),
                                               srcBill.getString("billno"))
                        );
                        logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", bizorg);
                        continue;
                    }
                }
            }

            //从存量和统计中找到该核算组织该成本中成本核算对象
            Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(accountOrgId).concat(String.valueOf(costCenterId)));

            //新增的生成数据单据处理
            if (!isNeedChangeData) {
                addNum++;
                long sourcebillEntryId = targetBill.getLong("sourcebillentryid");
                // New bills are matched to the queried source fields through the target's
                // sourcebillentryid rather than through srcBill, because
                // srcBillEntryIdAndSrcDataMap holds the data fetched for the rule fields.
                DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourcebillEntryId);
                // 根据源单信息获取成本核算对象
                DynamicObject costObject = getCostObjectBySrcBillInfo(srcBillData, configRuleMappingMap, sourceBill,
                        entryIdCostObjectMap, matInfoList);
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                DynamicObject entryRow;
                // 设置分录字段信息
                if (CadEmptyUtils.isEmpty(entryentity)) {
                    // A target with no collection rows gets one new row; otherwise only the first
                    // row is filled and any further rows are left as they are.
                    entryRow = entryentity.addNew();
                } else {
                    entryRow = entryentity.get(0);
                }
                // 非领料单没有找到成本核算对象，跳过
                if (costObject == null && !"im_materialreqoutbill".equals(sourceBill)) {
                    getMatAllocContext().logErrorMsg(
                            srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat(
                                    "@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”分录行号“%2$s”没有找到已审核的成本核算对象。",
                                    "MatAllocImportDiyAction_14", "macc-cad-mservice"), srcBill.getString("billno"),
                                    srcBill.getString("entryseq")));

                    continue;
                }
                // 按成品核算的领料单缺少物料或产品编号时，不匹配成本对象
                if (CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))
                        &&
                        "im_materialreqoutbill".equals(sourceBill)
                        &&
                        (CadEmptyUtils.isEmpty(targetBill.getLong("material")) || CadEmptyUtils.isEmpty(
                                targetBill.getString("productnum")))) {
                    costObject = null;
                }
                //源单是领料的情况：匹配不出成本对象, 根据材料默认获取分配标准, 如果都匹配不出,跳过
                if (costObject == null && "im_materialreqoutbill".equals(sourceBill)) {
                    // 没有选择匹配共耗分配标准
                    if (CadEmptyUtils.isEmpty(matAllocStdMap)) {
                        getMatAllocContext().logErrorMsg(
                                srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat(
                                        "@").concat(srcBill.getString("billtype")),
                                ResManager.loadKDString("未找到共耗材料的分配标准。", "MatAllocImportDiyAction_15",
                                        "macc-cad-mservice"));
                        continue;
                    }

                    // 领料单通过 核算组织 + 生产组织 + 成本中心 + 物料 + 版本 + 辅助属性 获取分配标准
                    Long costDriverId = MatAllocDataHelper
                            .getMatAllocStdCostDriver(getMatAllocContext().getMatAllocArgs().getAcctOrgId(),
                                    getDynamicPropLong(targetBill, "manuorg"),
                                    getDynamicPropLong(targetBill, "costcenter"),
                                    getDynamicPropLong(targetBill, "material"),
                                    getDynamicPropLong(targetBill, "matversion"),
                                    getDynamicPropLong(targetBill, "auxpty"),
                                    0L, matAllocStdMap);
                    if (CadEmptyUtils.isEmpty(costDriverId)) {
                        getMatAllocContext().logErrorMsg(
                                srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat(
                                        "@").concat(srcBill.getString("billtype")),
                                ResManager.loadKDString("未找到共耗材料的分配标准。", "MatAllocImportDiyAction_15",
                                        "macc-cad-mservice"));
                        continue;
                    }
                    // 分配标准
                    targetBill.set("costdriver", costDriverId);
                    // Because usetype is set here, the default block further down does not run for
                    // this bill, so allocstatus is not set for shared-material bills.
                    targetBill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
                }
                // 【归集】页签的赋值
                entryRow.set("costobejctentry", costObject == null ? 0L : costObject.getLong("id"));
                entryRow.set("costobejctentry_id", costObject == null ? 0L : costObject.getLong("id"));
                if (costObject != null) {
                    //数量
                    if (targetBill.containsProperty("useqty")) {
                        entryRow.set("qty", targetBill.getBigDecimal("useqty"));
                    }
                    Long materialId = targetBill.getLong("material");
                    Long matVersionId = targetBill.getLong("matversion");
                    Long auxptyId = targetBill.getLong("auxpty");
                    Long manuorg = targetBill.getLong("manuorg");
                    // 按物料信息获取成本要素和子要素
                    String strKey = getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorg,
                            createTime);
                    // value0 is written as the element and value1 as the sub-element; when no pair
                    // exists for this material key, both fields keep whatever the row already
                    // held.
                    Pair<Long, Long> eleSubElePair = matIdToPairMap.get(strKey);
                    if (eleSubElePair != null) {
                        entryRow.set("subelemententry", eleSubElePair.getValue1());
                        entryRow.set("elemententry", eleSubElePair.getValue0());
                    }
                    entryRow.set("amount", targetBill.get("useamount"));
                } else {
                    // Without a cost object the bill keeps no collection rows, including the row
                    // just added or taken above.
                    entryentity.clear();
                }
                // 【生产】页签的成本对象赋值： 不存在共耗材料的对象
                targetBill.set("costobject", costObject == null ? 0L : costObject.getLong("id"));
                // 管理页签
                targetBill.set("creator", RequestContext.get().getCurrUserId());
                targetBill.set("createtime", createTime);
                targetBill.set("modifier", RequestContext.get().getCurrUserId());
                targetBill.set("modifytime", createTime);
                targetBill.set("auditor", RequestContext.get().getCurrUserId());
                targetBill.set("auditdate", createTime);
                targetBill.set("billstatus", "A");
                // 如果单据上没有设值， 默认单据使用方式和分配状态
                if (targetBill.get("usetype") == null) {
                    targetBill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
                    targetBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
                }
                targetBill.set("alloctor", RequestContext.get().getCurrUserId());
                targetBill.set("allocatedate", createTime);
                targetBill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
                // Only bills that reach this point are returned and added to the context's add
                // list.
                matAllocBills.add(targetBill);
            } else {
                //更新数据
                DynamicObject matAlloc = entryIdAllocMap.remove(entryId);
                // Each mapping key is used as a property name on both bills, so each mapped field
                // is copied from the target onto the stored bill as is, including null values.
                for (Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String cost = configMapping.getKey();
                    matAlloc.set(cost, targetBill.get(cost));
                }
                //变更归集金额
                matAlloc.set("useamount",targetBill.get("useamount"));
                matAlloc.set("nsrcauditdate",targetBill.get("nsrcauditdate"));
                //根据使用方式变更归集金额
                String useType = matAlloc.getString("usetype");
                // Direct-use bills keep their first collection row, updated with the new amount
                // and quantity. Any other use type loses its collection rows, and its allocation
                // status is reset to a single space.
                if (ScaAllocEnum.USETYPE_DRIECT.getValue().equals(useType)) {
                    //直接使用方式，按照归集金额全部归集
                    DynamicObjectCollection entryEntity = matAlloc.getDynamicObjectCollection("entryentity");
                    DynamicObject row = entryEntity.get(0);
                    row.set("amount", targetBill.get("useamount"));
                    if (targetBill.containsProperty("useqty")) {
                        row.set("qty", targetBill.getBigDecimal("useqty"));
                    }
                } else {
                    //清空数据
                    DynamicObjectCollection entryentity = matAlloc.getDynamicObjectCollection("entryentity");
                    if (entryentity != null) {
                        entryentity.clear();
                    }
                    matAlloc.set("allocstatus"," ");
                }
                updateAllocBills.add(matAlloc);
                updNum++;
            }
        }
        //记录新增和更新的数据
        getMatAllocContext().setAddNum(getMatAllocContext().getAddNum() + addNum);
        getMatAllocContext().setUpdateNum(getMatAllocContext().getUpdateNum() + updNum);
        getMatAllocContext().getNeedAddList().addAll(matAllocBills);
        getMatAllocContext().getNeedUpdateList().addAll(updateAllocBills);
        logger.info("新增材料耗用分配单:{}更新的材料耗用分配单:{}", matAllocBills.size(), updateAllocBills.size());
        return matAllocBills;
    }
}

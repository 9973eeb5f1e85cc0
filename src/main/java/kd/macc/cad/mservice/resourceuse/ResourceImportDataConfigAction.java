/*
 * Imports resource usage collection bills for the work-order cost method of one accounting
 * organization, using the config, mapping and cost-center maps held in the shared resource-use
 * context. doExecute stops early when the organization has no work-order cost centers. Otherwise
 * it takes each matching collection config and gathers the production order entry IDs named by its
 * source bills. It can auto-generate cost objects, then loads the existing ones and hands the
 * source/target pairs to getResourceBill. getResourceBill picks a cost object for each pair,
 * queues previously imported bills for deletion and fills in the target bills through
 * generateResourceUseAbsorb. Under app number "sca", getResourcePriceMap first loads price entries
 * so that absorb bills can be created as well; results and counters build up in the context across
 * configs.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.constants.ResourceAbsorbParam;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

public class ResourceImportDataConfigAction extends AbstractResourceUseAction {
    private static final Log logger = LogFactory.getLog(ResourceImportDataConfigAction.class);

    /**
     * Runs once per action call and only reads its inputs from the context, so the maps it reads
     * must already be filled by earlier actions; every result goes back into the context rather
     * than being returned.
     */
    @Override
    protected void doExecute() {
        ResourceUseArgs resourceUseArgs = this.getResourceUseContext().getResourceUseArgs();
        Long accountOrgId = resourceUseArgs.getAcctOrgId();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getResourceUseContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = this.getResourceUseContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = this.getResourceUseContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = this.getResourceUseContext().getCollConfigRuleMappingMap();

        String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
        List<Long> reProduceCostCenters = this.getResourceUseContext().getOrgMethodCostCenters().get(key);
        // With no work-order cost centers there is nothing to import, so the method returns before
        // any progress update or report entry.
        if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
            logger.info("核算组织:{},没有工单成本下的成本中心，资源耗用量归集引入结束！" , accountOrgId);
            return;
        }
        this.refreshProgress(ResManager.loadKDString("工单法资源耗用量归集处理",
                "ResourceImportDataConfigAction_44", "macc-cad-mservice"), 3, 7, false);

        // The report keeps the cost-center list so later log lines can refer to which centers were
        // in scope.
        this.getResourceUseContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourceBill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // The shared map can hold configs for other calculation methods; only work-order
            // configs are handled here.
            if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))) {
                continue;
            }
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // A list copy of the source bills is used both for the logged count and for collecting
            // order entry IDs.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            this.getResourceUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s",
                    "ResourceImportDataConfigAction_33", "macc-cad-mservice"), sourcebillName));
            this.getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString(
                    "获取到“%1$s”%2$s条数据。", "ResourceImportDataConfigAction_34", "macc-cad-mservice"),
                    sourcebillName, srcBills.size()));
            long costcalcdimension = config.getLong("costcalcdimension.id");
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            // A config whose cost object dimension has no rule gets a tip in the report and is
            // skipped, while the remaining configs still run.
            if (CadEmptyUtils.isEmpty(dimension)) {
                this.getResourceUseContext().getCollectReport().logTip(
                        ResManager.loadKDString("提示",
                                "ResourceImportDataConfigAction_2", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。",
                                "ResourceImportDataConfigAction_17", "macc-cad-mservice"),
                                config.getString("number")));
                continue;
            }

            // 获取归集到的生产组织下的成本中心 orgMethodCostCenters key 为核算组织+成本计算方法
            List<Long> costcenterIds = this.getResourceUseContext().getOrgMethodCostCenters().get(String.valueOf(accountOrgId).concat(CostObjectEnum.BIZTYPE_RO.getValue()));
            // 配置单据映射
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            // 获取源单的生产订单分录ID
            Set<Long> manuIds = this.getCollectManuEntryIds(configRuleMappingMap, srcBills);
            if (CadEmptyUtils.isEmpty(resourceUseArgs.getMftOrderEntryIds())) {
                // 判断没有成本核算对象，自动生成
                CostObjectService.autoGenerateCostobject(accountOrgId, costcenterIds != null ? costcenterIds : resourceUseArgs.getCostCenterIds(), resourceUseArgs.getManuOrgs(),
                        this.getResourceUseContext().getCollectReport(), resourceUseArgs.getAppNum(), manuIds);
            }
            String costObjectFields = "probill";
            // 根据核算组织+生产订单获取到的成本核算对象
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(
                    accountOrgId, null, costObjectFields, resourceUseArgs.getAppNum(), new ArrayList(manuIds));
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

            this.getResourceUseContext().getCollectReport().logReportDetail(
                    String.format(ResManager.loadKDString("归集配置方案“%s”，处理源单。",
                            "ResourceImportDataConfigAction_19", "macc-cad-mservice"),
                            config.getString("number")));
            // Also updates the shared entry-to-bill map and the context counters and lists; the
            // returned list is used here only for its size.
            List<DynamicObject> resourceBills = this.getResourceBill(accountOrgId, reProduceCostCenters,
                    srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap,
                    this.getResourceUseContext().getEntryIdIdMap(), sourceBill, resourceUseArgs.getAppNum());
            this.getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString(
                    "归集数据%s条。", "ResourceImportDataConfigAction_20", "macc-cad-mservice"), resourceBills.size()));
        }
    }

    /**
     * Reads the field named by the "probill" rule from each source bill; with no such rule the set
     * is empty, and duplicate entry IDs across bills collapse to one.
     */
    private Set<Long> getCollectManuEntryIds(Map<String, String> configRuleMappingMap, List<DynamicObject> srcBills) {
        Set<Long> manuIds = Sets.newHashSetWithExpectedSize(10);
        // 源单上 "生产订单分录ID" 对应的字段名
        String srcBillField = configRuleMappingMap.get("probill");
        if (StringUtils.isEmpty(srcBillField)){
            return manuIds;
        }
        for (DynamicObject dyn: srcBills) {
            manuIds.add(dyn.getLong(srcBillField));
        }
        return manuIds;
    }

    /**
     * 获取归集单
     *
     * @param configMappingMap           单据映射
     * @param reProduceCostCenterIds     工单法成本中心id
     * @param srcAndTargetBillsMap       <源单，资源耗用量归集单>
     * @param existProOrderCostObjectMap 按核算组织分组的成本核算对象
     * @param collConfigRuleMappingMap   单据字段映射规则
     * @param entryIdIdMap               已存在的源单分录ID与归集单ID
     * @param sourceBill                 源单的单据类型
     * @return 要保存的归集单
     */
    private List<DynamicObject> getResourceBill(Long acctOrg, List<Long> reProduceCostCenterIds,
                                                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                Map<String, Map<String, DynamicObject>> existProOrderCostObjectMap,
                                                TreeMap<String, String> collConfigRuleMappingMap,
                                                Map<String, String> configMappingMap,
                                                Map<Long, Long> entryIdIdMap,
                                                String sourceBill, String appNum) {
        List<DynamicObject> resourceBills = new ArrayList<>(10);
        // An empty pair map leaves the counters and context lists untouched.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return resourceBills;
        }
        int addNum = 0;
        int delNum = 0;
        ResourceUseContext context = this.getResourceUseContext();
        ResourceAbsorbParam resourceSbsParam = getResourceUseContext().getResourceAbsorbParam();
        resourceSbsParam.getSaveList().clear();
        // 自制/委外资源需要获取对应的费用价目
        if("sca".equals(appNum)){
            getResourcePriceMap(srcAndTargetBillsMap, resourceSbsParam);
        }
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            // Pairs whose source bill type differs from the config's source bill are skipped
            // without logging.
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                continue;
            }
            if (targetBill == null) {
                // Error keys join bill number, sub-entry sequence and bill type with "@", e.g.
                // bill B001 row 2 of type T gives "B001@2@T".
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("subentryseq"))
                                .concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”没有找到对应转换的资源耗用量归集单据。",
                                "ResourceImportDataConfigAction_45", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("subentryseq")));
                continue;
            }
            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("subentryseq"))
                                .concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”没有找到对应的成本中心。",
                                "ResourceImportDataConfigAction_46", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("subentryseq")));
                continue;
            }
            // Bills whose cost center is not a work-order center are skipped silently; they belong
            // to another calculation method.
            if (!reProduceCostCenterIds.contains(costCenterId)) {
                continue;
            }
            DynamicObject costObject = null;
            // A cost object already set on the target's first entry row takes priority; otherwise
            // it is looked up by the source bill's production order field under this org.
            if (targetBill.containsProperty("costobject") && !CadEmptyUtils.isEmpty(targetBill.getDynamicObjectCollection("entryentity"))
                    && (targetBill.getDynamicObjectCollection("entryentity").get(0)).getDynamicObject("costobject") != null) {
                costObject = ((DynamicObject)targetBill.getDynamicObjectCollection("entryentity").get(0)) .getDynamicObject("costobject");
            }else {
                String srcStr = srcBill.getString(collConfigRuleMappingMap.get("probill"));
                Map<String, DynamicObject> matInfoList =existProOrderCostObjectMap.get(String.valueOf(acctOrg));
                costObject = matInfoList == null ? null: matInfoList.get(srcStr);
            }
            if (costObject == null) {
                // Only the message text differs by app: under "sca" the cost object must also be
                // unsettled.
                if("sca".equals(appNum)){
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("subentryseq"))
                                    .concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”没有找到已审核且未结算的成本核算对象。",
                                    "ResourceImportDataConfigAction_47", "macc-cad-mservice"),
                                    srcBill.getString("billno"), srcBill.getString("subentryseq")));
                }else{
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("subentryseq"))
                                    .concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”没有找到已审核的成本核算对象。",
                                    "ResourceImportDataConfigAction_48", "macc-cad-mservice"),
                                    srcBill.getString("billno"), srcBill.getString("subentryseq")));
                }

                continue;
            }

            long entryId = srcBill.getLong("subentryId");
            // A source sub-entry already imported before has its old collection bill ID queued for
            // deletion, and the bill is then rebuilt.
            Boolean isNeedChange = entryIdIdMap.containsKey(entryId);
            if (isNeedChange) {
                // 已存在的归集单需要删除后重新生成
                Long resourceId = entryIdIdMap.remove(entryId);
                delNum++;
                getResourceUseContext().getNeedDelIdSet().add(resourceId);
            }
            generateResourceUseAbsorb(targetBill, costObject, sourceBill, srcBill, resourceSbsParam);
            resourceBills.add(targetBill);
            addNum++;
        }
        // Counts add to the context totals, so totals cover all configs processed in this run.
        this.getResourceUseContext().setAddCount(this.getResourceUseContext().getAddCount() + addNum);
        this.getResourceUseContext().setDelCount(this.getResourceUseContext().getDelCount() + delNum);
        this.getResourceUseContext().getImportBillList().addAll(resourceBills);
        this.getResourceUseContext().getResourceAbsorbList().addAll(resourceSbsParam.getSaveList());
        logger.info("新增的资源耗用量归集单:{}", resourceBills.size());
        return resourceBills;
    }

    /**
             * 设置资源耗用量归集单
             *
             * @param targetBill      资源耗用量归集单
             * @param costObject 成本对象
             * @param sourceBill  源单类型
             * @param srcBill  源单对象
             * @param resourceSbsParam  自制/委外资源吸收上下文信息
             */
    private void generateResourceUseAbsorb(DynamicObject targetBill, DynamicObject costObject, String sourceBill, DynamicObject srcBill, ResourceAbsorbParam resourceSbsParam) {
        // Fills the bill and its first entry row in place with IDs, cost object and audit fields,
        // and under "sca" also tries to build an absorb bill.
        long id = targetBill.getLong("id");
        if (CadEmptyUtils.isEmpty(id)) {
            // Only blank IDs are generated, so a bill that already has an ID keeps it.
            targetBill.set("id", ID.genLongId());
        }
        DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
        DynamicObject entity = null;
        // An empty entry collection gets one new row; otherwise only the first row is updated and
        // any further rows stay as they are.
        if (CadEmptyUtils.isEmpty(entryentity)) {
            entity = entryentity.addNew();
        } else {
            entity = entryentity.get(0);
        }
        // Both the reference property and its "_id" column are set to the cost object ID so the
        // two stay in step.
        entity.set("costobject", costObject.getLong("id"));
        entity.set("costobject_id", costObject.getLong("id"));
        long entryId = entity.getLong("id");
        if (CadEmptyUtils.isEmpty(entryId)) {
            entity.set("id", ID.genLongId());
        }
        // 资源汇报调整单需按成本核算对象更新物料信息
        if ("sfc_reportresource_adjust".equals(sourceBill)) {
            // Adjustment source bills take their material data from the chosen cost object through
            // updateMaterialInfo.
            updateMaterialInfo(targetBill, costObject);
        }
        //需创建自制委外资源耗用量吸收单
        if("sca".equals(getResourceUseContext().getResourceUseArgs().getAppNum())) {
            // The cost object is stored on the shared param before the absorb bill is created; a
            // false result means no price entry was found and is only logged.
            resourceSbsParam.setCostObject(costObject.getLong("id"));
            if (!createResourceAbsorbBill(getResourceUseContext(), srcBill, targetBill, resourceSbsParam)) {
                logger.info("单据编号:{}未取到自制/委外资源标准价目表，无需创建费用吸收成本单", targetBill.getString("billno"));
            }
        }

        // Creator, modifier and auditor all become the current user, and all three times become
        // the current time, overwriting any values from conversion.
        targetBill.set("creator", RequestContext.get().getCurrUserId());
        targetBill.set("createtime", TimeServiceHelper.now());
        targetBill.set("modifier", RequestContext.get().getCurrUserId());
        targetBill.set("modifytime", TimeServiceHelper.now());
        targetBill.set("auditor", RequestContext.get().getCurrUserId());
        targetBill.set("auditdate", TimeServiceHelper.now());
    }

    /**
     * 获取源单对应的资源标准费用价目
      */
    private void getResourcePriceMap(Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, ResourceAbsorbParam resourceSbsParam) {
        // Collects the production orgs and resources of all non-null target bills, maps each org
        // to a cost type, loads the matching rule plan and resource entries, and stores on
        // resourceSbsParam one price entry per target bill number.
        ResourceAbsorbHelper.buildCostAndPeriod(getResourceUseContext().getResourceUseArgs().getAcctOrgId(), resourceSbsParam);
        Set<Long> manuOrgs = new HashSet<>(5);
        Set<Long> resources = new HashSet<>(16);
        for(Map.Entry<DynamicObject, DynamicObject> entry : srcAndTargetBillsMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            //汇报生产组织
            manuOrgs.add(entry.getValue().getLong("manuorg"));
            //资源
            resources.add(entry.getValue().getLong("resource"));
        }
        Set<Long> costTypes = new HashSet<>(5);
        Map<Long, Long> manuOrgCostTypeMap = this.getCostTypeMap( getResourceUseContext().getResourceUseArgs().getAcctOrgId(), manuOrgs);
        for(Map.Entry<Long, Long> entry : manuOrgCostTypeMap.entrySet()) {
            costTypes.add(entry.getValue());
        }
        resourceSbsParam.setCostRulePlan(ResourceAbsorbHelper.getRulePlanByCostTypes(costTypes));
        // Loaded once for all cost types and resources; the loop below only picks from this map.
        Map<String, List<DynamicObject>> resourceMap = ResourceAbsorbHelper.getResourceMap(costTypes, resources, null);
        DynamicObject dynamicObject;
        DynamicObject srcObj;
        Map<String, DynamicObject> resultMap = new HashMap<>(16);
        for(Map.Entry<DynamicObject, DynamicObject> entry : srcAndTargetBillsMap.entrySet()) {
            dynamicObject  = entry.getValue();
            srcObj = entry.getKey();
            if (dynamicObject == null) {
                continue;
            }
            // For example, a target bill whose manuorg is 10 uses the cost type found for org 10;
            // if org 10 had no cost type, the bill is logged and gets no price entry.
            Long costType = manuOrgCostTypeMap.get(dynamicObject.getLong("manuorg"));
            if(costType == null){
                logger.info("资源耗用量归集_未根据生产组织找到对应的成本类型_生产组织==>{},源单编号==>{}", dynamicObject.getLong("manuorg"), srcObj.getString("billno"));
                continue;
            }
            DynamicObject resourceObj = ResourceAbsorbHelper.getResourceByPriceRule(costType, dynamicObject, resourceMap, resourceSbsParam);
            if (resourceObj == null) {
                logger.info("资源耗用量归集_未根据源单找到对应的资源标准费用价目表,源单编号==>{}", srcObj.getString("billno"));
                continue;
            }
            // Keyed by the target bill number, so two target bills with the same number keep only
            // the last price entry.
            resultMap.put(dynamicObject.getString("billno"), resourceObj);
        }
        resourceSbsParam.setResourceMap(resultMap);
    }
    /**
     * Makes one helper call per production org and keeps only orgs for which a cost type record
     * was found.
     */
    private Map<Long, Long> getCostTypeMap(Long orgId, Set<Long> manuOrgs){
        Map<Long, Long> map = new HashMap<>();
        for(Long manuOrg : manuOrgs){
            DynamicObject dynamicObject = ResourceAbsorbHelper.getCostTypeByOrg(orgId, manuOrg);
            if(dynamicObject != null){
                logger.info("资源耗用量归集根据生产组织找到成本类型,生产组织==>{},成本类型==>{}", manuOrg, dynamicObject.getString("name"));
                map.put(manuOrg, dynamicObject.getLong("costType"));
            }
        }
        return map;
    }
}

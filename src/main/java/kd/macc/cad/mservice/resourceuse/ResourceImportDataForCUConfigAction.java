/*
 * Assigns cost objects to converted resource-usage collection bills for the account organization's
 * cost centers that use the custom (CU) calculation method, and queues those bills for import.
 * doExecute reads the arguments and shared maps from the resource-use context and stops early when
 * the organization has no CU cost centers. For each collection config with the CU method, it
 * checks the config's cost-calculation dimension and loads existing cost objects for those cost
 * centers. It then hands the config's source/target bill pairs to getResourceBill, which resolves
 * a cost object per row, marks earlier imports for deletion and adds the stamped bills to the
 * context's import list and counters.
 */
package kd.macc.cad.mservice.resourceuse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 自定义方法类型的资源耗用量归集补充处理
 */
public class ResourceImportDataForCUConfigAction extends AbstractResourceUseAction {

    private static final Log logger = LogFactory.getLog(ResourceImportDataForCUConfigAction.class);

    /**
     * Runs once per action; every count and bill list it produces accumulates in the shared
     * resource-use context rather than being returned.
     */
    @Override
    protected void doExecute() {
        ResourceUseArgs resourceUseArgs = this.getResourceUseContext().getResourceUseArgs();
        Long accountOrgId = resourceUseArgs.getAcctOrgId();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getResourceUseContext().getConfigSrcAndTargetBillsMap();
        Map<Long, Map<String, String>> collConfigMappingMap = this.getResourceUseContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = this.getResourceUseContext().getCollConfigRuleMappingMap();

        // The lookup key is the organization id joined directly to the CU enum value with no
        // separator, so organization 100 gives "100" followed by that value.
        String key = accountOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
        List<Long> cuProduceCostCenters = this.getResourceUseContext().getOrgMethodCostCenters().get(key);
        // With no CU cost centers, the method returns before reporting progress, so no config is
        // examined and nothing is added to the import list.
        if (CadEmptyUtils.isEmpty(cuProduceCostCenters)) {
            logger.info("核算组织:{},没有自定义下的成本中心，资源耗用量归集引入结束！", accountOrgId);
            return;
        }
        this.refreshProgress(ResManager.loadKDString("自定义方法资源耗用量归集处理",
            "ResourceImportDataForCUConfigAction_42", "macc-cad-mservice",
            new Object[] {}), 4, 7, false);
        // Records the CU cost centers on the collect report before any config is processed.
        this.getResourceUseContext().getCollectReport().setCuCostCenters(cuProduceCostCenters);
        //按照归集配置方案处理
        for (Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourceBill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");

            // Only configs whose calmethod equals the CU value continue; the others are skipped
            // before anything is written to the report.
            if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))) {
                continue;
            }

            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // The list is built only for its size in the report line below, and it counts rows of
            // every source bill type in this config's map.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            this.getResourceUseContext().getCollectReport().logReportDetail(
                String.format(ResManager.loadKDString("查询%s",
                    "ResourceImportDataForCUConfigAction_32", "macc-cad-mservice",
                    new Object[] {}), sourcebillName));
            this.getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。",
                "ResourceImportDataForCUConfigAction_33", "macc-cad-mservice",
                new Object[] {}), sourcebillName, srcBills.size()));
            //以自定义维度字段为分组条件，查询成本核算对象
            DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
            // The dimension string starts with calcrule, and each entry field is appended with a
            // trailing comma; calcrule "r" with fields f1 and f2 gives "rf1,f2,".
            String dimension = costCalcDimension.getString("calcrule");
            DynamicObjectCollection entryentity = costCalcDimension.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                dimension = dimension.concat(entry.getString("field")).concat(",");
            }
            // The dimension is empty only when calcrule is empty and there are no entry rows; such
            // a config gets a tip in the report and is skipped.
            if (CadEmptyUtils.isEmpty(dimension)) {
                this.getResourceUseContext().getCollectReport().logTip(ResManager.loadKDString("提示", "ResourceImportDataForCUConfigAction_2",
                    "macc-cad-mservice",
                    new Object[] {}),
                    String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。",
                        "ResourceImportDataForCUConfigAction_16",
                        "macc-cad-mservice", new Object[] {}),
                        config.getString("number")));
                continue;
            }
            // The TreeMap sorts the rule-mapping keys, so keys {b, a} join to "a,b"; the same
            // sorted map is later used to hash source rows. A rule mapping must exist for the
            // config id, or the TreeMap constructor throws NullPointerException.
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());
            // The result is keyed by organization id concatenated with cost center id, then by a
            // cost-object hash string; getResourceBill looks entries up that way.
            Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId,
                cuProduceCostCenters,
                costObjectFields, resourceUseArgs.getAppNum());
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

            this.getResourceUseContext().getCollectReport().logReportDetail(
                String.format(ResManager.loadKDString("归集配置方案“%s”,处理源单。",
                    "ResourceImportDataForCUConfigAction_18", "macc-cad-mservice",
                    new Object[] {}), config.getString("number")));

            // The context's entryIdIdMap is passed in and modified, so entries removed for one
            // config are no longer present for later configs.
            List<DynamicObject> resourceBills = this.getResourceBill(accountOrgId, cuProduceCostCenters, srcAndTargetBillsMap,
                existCostObjectMap, configRuleMappingMap, configMappingMap,
                this.getResourceUseContext().getEntryIdIdMap(), sourceBill, resourceUseArgs.getAppNum());
            this.getResourceUseContext().getCollectReport()
                .logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。",
                    "ResourceImportDataForCUConfigAction_19", "macc-cad-mservice",
                    new Object[] {}), resourceBills.size()));

        }

    }

    /**
     * Resolves a cost object for each target bill whose source row matches sourceBill, writes it
     * onto the bill, and returns the bills that succeeded. Rows are skipped when the target is
     * missing, when there is no cost center, when the cost center is not a CU one, or when no cost
     * object is found; each of these except the non-CU cost center is logged as an error.
     */
    private List<DynamicObject> getResourceBill(Long acctOrg, List<Long> costCenters,
        Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
        Map<String, Map<String, DynamicObject>> existCostObjectMap,
        TreeMap<String, String> collConfigRuleMappingMap,
        Map<String, String> configMappingMap, Map<Long, Long> entryIdIdMap,
        String sourceBill, String appNum) {
        List<DynamicObject> resourceBills = new ArrayList<>(10);
        // An empty map returns an empty list and leaves the context counters and import list
        // unchanged.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return resourceBills;
        }
        int addNum = 0;
        int delNum = 0;
        ResourceUseContext context = this.getResourceUseContext();
        for (Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            // The map holds rows of every source bill type in the config, so each call handles
            // only the type named by sourceBill.
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                //过滤不是当前单据的数据
                continue;
            }
            if (targetBill == null) {
                // The error key has the form billno@entryseq@billtype, and the same form is used
                // for each error in this loop.
                context.logErrorMsg(
                    srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                    String.format(ResManager.loadKDString(
                        "源单“%1$s”行号“%2$s”没有找到对应转换的完工产量归集单据。",
                        "ResourceImportDataForCUConfigAction_35",
                        "macc-cad-mservice", new Object[] {}),
                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            long subEntryId = srcBill.getLong("subentryId");
            // This is only a check; the old collection bill is marked for deletion further down,
            // after a cost object is found, so skipped rows keep their earlier import.
            boolean isNeedChangeData = entryIdIdMap.containsKey(subEntryId);

            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(
                    srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                    String.format(ResManager.loadKDString(
                        "源单“%1$s”行号“%2$s”没有找到对应的成本中心。",
                        "ResourceImportDataForCUConfigAction_39",
                        "macc-cad-mservice", new Object[] {}),
                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // Cost centers outside the CU set are skipped without an error message.
            if (!costCenters.contains(costCenterId)) {
                continue;
            }
            DynamicObject costObject = null;
            // A cost object already on the target's first entry is preferred. Otherwise the source
            // row is hashed with the sorted rule fields and looked up under organization plus cost
            // center; organization 100 with cost center 200 gives the key "100200".
            if (targetBill.containsProperty("costobject") && !CadEmptyUtils.isEmpty(targetBill.getDynamicObjectCollection("entryentity")) && targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject") != null) {
                costObject = targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject");

            } else {
                String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, collConfigRuleMappingMap);
                Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));
                costObject = (matInfoList == null) ? null : matInfoList.get(srcStr);

            }
            if (costObject == null) {
                // For appNum "sca", the message says the cost object must be audited and
                // unsettled; other apps get the audited-only message.
                if ("sca".equals(appNum)) {
                    context.logErrorMsg(
                        srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString(
                            "源单“%1$s”行号“%2$s”没有找到已审核且未结算的成本核算对象。",
                            "ResourceImportDataForCUConfigAction_40",
                            "macc-cad-mservice", new Object[] {}),
                            srcBill.getString("billno"), srcBill.getString("entryseq")));
                } else {
                    context.logErrorMsg(
                        srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString(
                            "源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象。",
                            "ResourceImportDataForCUConfigAction_41",
                            "macc-cad-mservice", new Object[] {}),
                            srcBill.getString("billno"), srcBill.getString("entryseq")));

                }
                continue;
            }

            //源单分录已引入过时，原归集单标记删除
            if (isNeedChangeData) {
                // Removing the entry means a given earlier collection entry is queued for deletion
                // and counted at most once, even if the same subentry id reappears.
                Long resourceId = entryIdIdMap.remove(subEntryId);
                delNum++;
                getResourceUseContext().getNeedDelIdSet().add(resourceId);
            }

            DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
            DynamicObject entity = null;
            // An empty entry collection gets a new row; otherwise only the first existing row
            // receives the cost object.
            if (CadEmptyUtils.isEmpty(entryentity)) {
                entity = entryentity.addNew();
            } else {
                entity = entryentity.get(0);
            }
            // Both costobject and costobject_id are set to the same id.
            entity.set("costobject", costObject.getLong("id"));
            entity.set("costobject_id", costObject.getLong("id"));
            addNum++;
            // Only the sfc_reportresource_adjust source bill also has its material information
            // updated from the cost object.
            if ("sfc_reportresource_adjust".equals(sourceBill)) {
                updateMaterialInfo(targetBill, costObject);
            }
            // The current user is stamped as creator, modifier and auditor, and each timestamp
            // comes from its own call to TimeServiceHelper.now().
            targetBill.set("creator", RequestContext.get().getCurrUserId());
            targetBill.set("createtime", TimeServiceHelper.now());
            targetBill.set("modifier", RequestContext.get().getCurrUserId());
            targetBill.set("modifytime", TimeServiceHelper.now());
            targetBill.set("auditor", RequestContext.get().getCurrUserId());
            targetBill.set("auditdate", TimeServiceHelper.now());

            resourceBills.add(targetBill);
        }

        // The counters are added to the context totals rather than replacing them, so the totals
        // grow across every config processed by doExecute.
        getResourceUseContext().setAddCount(getResourceUseContext().getAddCount() + addNum);
        getResourceUseContext().setDelCount(getResourceUseContext().getDelCount() + delNum);
        // Bills reach the import list only here; doExecute uses the returned list just to report
        // how many rows were collected.
        this.getResourceUseContext().getImportBillList().addAll(resourceBills);
        logger.info("新增的资源耗用量归集单:{}", resourceBills.size());
        return resourceBills;
    }

}

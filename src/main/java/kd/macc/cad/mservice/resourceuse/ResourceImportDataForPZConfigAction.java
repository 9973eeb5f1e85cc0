/*
 * For each collection configuration whose calculation method equals the PZ type value, resolves a
 * cost object for every source bill paired with a converted resource-use bill and writes it onto
 * that bill. doExecute reads the shared context and skips the whole run when the accounting org
 * has no PZ cost centers. For each remaining configuration it builds the cost-field list from the
 * rule mapping, loads existing cost objects, and calls getResourceBill. getResourceBill takes a
 * cost object already on the target bill, or matches one by a hash string built from source
 * fields; for the adjust bill type that string comes from getCostObjectHashCodeBySrcBillForPz, fed
 * by the material map from getMaterialMap. Add and delete counts, delete IDs and imported bills
 * accumulate in the shared context across configurations.
 */
package kd.macc.cad.mservice.resourceuse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * pz品种法归集分录引入填充处理Action
 */
public class ResourceImportDataForPZConfigAction extends AbstractResourceUseAction {

    private static final Log logger = LogFactory.getLog(ResourceImportDataForPZConfigAction.class);

    @Override
    protected void doExecute() {
        ResourceUseArgs resourceUseArgs = getResourceUseContext().getResourceUseArgs();
        Long accountOrgId = resourceUseArgs.getAcctOrgId();
        Map<Long, Long> manuToMaterialMap = resourceUseArgs.getManuToMaterialMap();

        // <归集配置方案，<源单，转换单据对象>>
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getResourceUseContext()
                .getConfigSrcAndTargetBillsMap();
        // <归集配置方案ID，mapping>
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getResourceUseContext().getCollConfigRuleMappingMap();

        // 获取该组织下品种法的成本中心
        String key = accountOrgId + CostObjectEnum.BIZTYPE_PZ.getValue();
        // The key is the org ID followed by the PZ method value; the cast relies on the context
        // storing a list of cost center IDs under that key.
        List<Long> pzCostCenters = (List<Long>) getResourceUseContext().getOrgMethodCostCenters().get(key);
        // Without PZ cost centers no configuration is processed and the report never receives a
        // cost center list.
        if (CadEmptyUtils.isEmpty(pzCostCenters)) {
            logger.info("核算组织:{},没有品种法下的成本中心，资源耗用量归集引入结束！", accountOrgId);
            return;
        }
        refreshProgress(
                ResManager.loadKDString("品种法资源耗用量归集处理。", "ResourceImportDataForPZConfigAction_0", "macc-cad-mservice", new Object[0]),
                4, 7, false);
        // The report gets the cost center list once, before any configuration is handled.
        getResourceUseContext().getCollectReport().setPzCostCenters(pzCostCenters);
        // Each configuration carries its own source-to-target pairs, so every counter in
        // getResourceBill is added per configuration.
        for (Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
                .entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourceBill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // 过滤掉不是品种法的
            if (!CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod"))) {
                continue;
            }
            // 引入获取到的源单
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // The key copy is used only to report how many pairs this configuration fetched.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            // 报告开始
            getResourceUseContext().getCollectReport().logReportDetail(
                    String.format(ResManager.loadKDString("查询%s", "ResourceImportDataForPZConfigAction_1", "macc-cad-mservice", new Object[0]), sourcebillName));
            getResourceUseContext().getCollectReport().logCheckDesc(
                    String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "ResourceImportDataForPZConfigAction_2", "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));

            // 成本核算维度
            DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
            // The dimension string is calcrule followed by each entry field and a comma; calcrule
            // "a" with fields f1 and f2 gives "af1,f2,". It is empty only when calcrule is empty
            // and there are no entries.
            String dimension = costCalcDimension.getString("calcrule");
            DynamicObjectCollection entryentity = costCalcDimension.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                dimension = dimension.concat(entry.getString("field")).concat(",");
            }
            if (CadEmptyUtils.isEmpty(dimension)) {
                getResourceUseContext().getCollectReport().logTip(
                        ResManager.loadKDString("提示", "ResourceImportDataForPZConfigAction_3", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "ResourceImportDataForPZConfigAction_4", "macc-cad-mservice", new Object[0]), config.getString("number")));
                continue;
            }

            // 核算维度映射，按成本字段排序
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>(
                    collConfigRuleMappingMap.get(config.getLong("id")));
            
            // The TreeMap orders cost fields alphabetically, so mapping keys material, auxpty and
            // bomversion give "auxpty,bomversion,material". The same order is used when building
            // hash strings. A configuration ID missing from the mapping map makes the TreeMap
            // constructor throw NullPointerException.
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());
            // 已存在的成本核算对象 Map<核算组织ID+成本中心ID, Map<核算对象HashCode, 核算对象>>
             Map<String, Map<String, DynamicObject>> existCostObjectMap =
             CostObjectHelper.getExistCostObjectMap(accountOrgId,
             pzCostCenters, costObjectFields,resourceUseArgs.getAppNum());

            // 根据转换关系处理单据引入
            getResourceUseContext().getCollectReport().logReportDetail(
                    String.format(ResManager.loadKDString("归集配置方案“%s”，处理源单。", "ResourceImportDataForPZConfigAction_5", "macc-cad-mservice", new Object[0]), config.getString("number")));

            // The returned list is used here only for its size; the bills themselves are already
            // appended to the context's import list.
            List<DynamicObject> resourceBills = getResourceBill(accountOrgId, pzCostCenters, srcAndTargetBillsMap,
                    existCostObjectMap, configRuleMappingMap, getResourceUseContext().getEntryIdIdMap(),
                    sourceBill, resourceUseArgs.getAppNum(),manuToMaterialMap);
            getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。", "ResourceImportDataForPZConfigAction_6", "macc-cad-mservice", new Object[0]),
                    resourceBills.size()));
        }
    }

    /*
     * 处理源单，装配转换的单据 创建或更新转换的单据
     */
    private List<DynamicObject> getResourceBill(Long acctOrg, List<Long> costCenters,
                                                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> collConfigRuleMappingMap,
                                                Map<Long, Long> entryIdIdMap, String sourceBill, String appNum, Map<Long, Long> manuToMaterialMap) {

        // An empty pair map returns an empty list and leaves every context counter unchanged.
        List<DynamicObject> resourceBills = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return resourceBills;
        }
        int addNum = 0;
        int delNum = 0;
        ResourceUseContext context = getResourceUseContext();
        
        // 物料辅助属性映射
        Map<Long,Boolean> materialMap = getMaterialMap(acctOrg, srcAndTargetBillsMap, collConfigRuleMappingMap, manuToMaterialMap);

        // The material map is built once before this loop from all pairs, including pairs whose
        // bill type this configuration skips.
        for (Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            // 只处理当前方案对应的源单
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                continue;
            }
            // The row sequence is empty when the source has no entryseq, and the error key becomes
            // billno@@billtype.
            String entrySeq = srcBill.containsProperty("entryseq") ? srcBill.getString("entryseq") : "";

            if (targetBill == null) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(entrySeq).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的资源耗用量归集单据。", "ResourceImportDataForPZConfigAction_7", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), entrySeq));
                continue;
            }
            // 源单分录ID：依次取子分录ID、分录ID、ID
            long subEntryId;
            if (srcBill.containsProperty("subentryId")) {
                subEntryId = srcBill.getLong("subentryId");
            } else if (srcBill.containsProperty("entryId")) {
                subEntryId = srcBill.getLong("entryId");
            } else {
                subEntryId = srcBill.getLong("id");
            }
            // entryIdIdMap maps an already imported source row ID to the ID of its earlier
            // resource bill. The flag is read here but acted on only after a cost object is found,
            // so rows skipped below keep their entry.
            boolean isNeedChangeData = entryIdIdMap.containsKey(subEntryId);

            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(entrySeq).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "ResourceImportDataForPZConfigAction_8", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), entrySeq));
                continue;
            }
            // 过滤掉不属于此次指定的成本中心数据
            if (!costCenters.contains(costCenterId)) {
                // Rows of other cost centers are dropped without logging an error.
                continue;
            }
            DynamicObject costObject = null;
            // 目标单已有核算对象时直接使用
            if (targetBill.containsProperty("costobject")
                    && !CadEmptyUtils.isEmpty(targetBill.getDynamicObjectCollection("entryentity"))
                    && targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject") != null) {
                costObject = targetBill.getDynamicObjectCollection("entryentity").get(0)
                        .getDynamicObject("costobject");
            } else {
                // 获取核算对象HashCode
                String srcStr;
                // Only the adjust bill type with a non-empty mapping uses the PZ-specific hash;
                // all other bill types use the shared helper.
                if (!CadEmptyUtils.isEmpty(collConfigRuleMappingMap) && sourceBill.equals
                        ("sfc_reportresource_adjust")) {
                    srcStr = getCostObjectHashCodeBySrcBillForPz(srcBill, collConfigRuleMappingMap,manuToMaterialMap,materialMap);
                } else {
                    srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, collConfigRuleMappingMap);
                }
                // The lookup key concatenates the two IDs with no separator, so org 100 and cost
                // center 200 give "100200".
                Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(acctOrg).concat(String
                        .valueOf(costCenterId)));
                // No cost objects for this org and cost center yields null, which is logged as
                // missing below.
                costObject = matInfoList == null ? null : matInfoList.get(srcStr);
            }
            if (costObject == null) {
                // The two branches differ only in the error wording; with the "sca" app the
                // message also says the cost object must be unsettled.
                if ("sca".equals(appNum)) {
                    context.logErrorMsg(
                            srcBill.getString("billno").concat("@").concat(entrySeq).concat("@").concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核且未结算的成本核算对象。", "ResourceImportDataForPZConfigAction_9", "macc-cad-mservice", new Object[0]),
                                    srcBill.getString("billno"), entrySeq));
                    continue;
                }
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(entrySeq).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象。", "ResourceImportDataForPZConfigAction_10", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), entrySeq));
                continue;
            }

            // 已引入过的源单分录，删除原有归集数据
            if (isNeedChangeData) {
                // Removing the entry means a later pair with the same row ID in this run is not
                // queued for deletion a second time.
                Long resourceId = entryIdIdMap.remove(subEntryId);
                delNum++;
                getResourceUseContext().getNeedDelIdSet().add(resourceId);
            }
            // 更新核算对象
            DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
            DynamicObject entity;
            // A target bill with no entry rows gets a new row, so the cost object is always
            // written to the first row.
            if (CadEmptyUtils.isEmpty(entryentity)) {
                // 没有分录时新增一条
                entity = entryentity.addNew();
            } else {
                entity = entryentity.get(0);
            }
            // Both properties receive the same cost object ID.
            entity.set("costobject", costObject.getLong("id"));
            //mn冗余属性赋值
            entity.set("costobject_id",costObject.getLong("id"));
            // Every accepted row counts as added, including one that replaces an earlier import,
            // so a re-import raises both the add and delete counts.
            addNum++;
            
            // 资源加工处置单按核算对象更新物料信息
            if("sfc_reportresource_adjust".equals(sourceBill)){
            	// Only the adjust bill type has its material details refreshed from the chosen
            	// cost object.
            	updateMaterialInfo(targetBill,costObject);
            }
            
            // Creator, modifier and auditor fields are all set to the current user and the current
            // time, overwriting any values the converted bill already had.
            targetBill.set("creator", RequestContext.get().getCurrUserId());
            targetBill.set("createtime", TimeServiceHelper.now());
            targetBill.set("modifier", RequestContext.get().getCurrUserId());
            targetBill.set("modifytime", TimeServiceHelper.now());
            targetBill.set("auditor", RequestContext.get().getCurrUserId());
            targetBill.set("auditdate", TimeServiceHelper.now());
            resourceBills.add(targetBill);
        }
        // Counts are added to the context totals rather than replacing them, because this method
        // runs once per PZ configuration.
        getResourceUseContext().setAddCount(getResourceUseContext().getAddCount() + addNum);
        getResourceUseContext().setDelCount(getResourceUseContext().getDelCount() + delNum);
        getResourceUseContext().getImportBillList().addAll(resourceBills);
        logger.info("新增的资源耗用量归集单:{}", resourceBills.size());
        return resourceBills;
    }
    
    /**
     *	按源单物料查询物料辅助属性映射，供品种法使用
     */
    private static Map<Long,Boolean> getMaterialMap(Long acctOrg,Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
    		TreeMap<String, String> collConfigRuleMappingMap,Map<Long, Long> manuToMaterialMap){
        // Collects material IDs only for pairs that still need a cost object lookup, mirroring the
        // check in getResourceBill.
        Set<Long> materialIds = new HashSet<>(10);
        for (Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBillDyn = srcAndTargetBills.getKey();
            DynamicObject targetBillDyn = srcAndTargetBills.getValue();
            // Pairs without a converted bill are skipped here, as they are logged as errors later.
            if (targetBillDyn == null) {
                continue;
            }
            Long materialId = 0L;
            // 目标单已有核算对象时无需再取物料
            if(!targetBillDyn.containsProperty("costobject")
                    || CadEmptyUtils.isEmpty(targetBillDyn.getDynamicObjectCollection("entryentity"))
                    || targetBillDyn.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject")==null){

                // With no non-empty material mapping nothing is collected, and the helper receives
                // an empty set.
                if (collConfigRuleMappingMap.containsKey("material") && !CadEmptyUtils.isEmpty(collConfigRuleMappingMap.get("material"))) {
                    String material1Field = collConfigRuleMappingMap.get("material");
                    if("sumentry.manufactureentryid".equals(collConfigRuleMappingMap.get("material"))){
                        // A manufacture entry ID is turned into a material ID through
                        // manuToMaterialMap; an unmapped entry yields null, which the HashSet
                        // accepts.
                        materialId = manuToMaterialMap.get(srcBillDyn.get(material1Field));
                    }else{
                        // Otherwise the source value must be present and parse as a long, or this
                        // throws.
                        materialId = Long.parseLong(srcBillDyn.get(material1Field).toString());
                    }

                    //物料ID集合
                    materialIds.add(materialId);
                }
            }
        }
        // The result maps material IDs to flags from CostObjectHelper.getAssistMap and is passed
        // on to getEffectCostAuxptyNew.
        Map<Long,Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, acctOrg);

        return materialMap;
    }

    /**
     * 资源加工处置单按品种法生成核算对象HashCode
     */
    private static String getCostObjectHashCodeBySrcBillForPz(DynamicObject srcBill, TreeMap<String, String> collConfigRuleMappingMap,Map<Long, Long> manuToMaterialMap, Map<Long,Boolean> materialMap) {
        // An empty mapping returns an empty string, which matches no key in the existing cost
        // object map.
        String strRes = "";
        if (CadEmptyUtils.isEmpty(collConfigRuleMappingMap)) {
            return strRes;
        }
        // The three parts default to 0, so a material that is unmapped, not found, or without aux
        // properties or versions contributes "0" in its slot.
        Long materialId = 0L;
        Long version = 0L;
        Long auxpty = 0L;

        if (collConfigRuleMappingMap.containsKey("material")) {
            String material1Field = collConfigRuleMappingMap.get("material");
            if(!CadEmptyUtils.isEmpty(material1Field)){
                if(material1Field.equals("sumentry.manufactureentryid")){
                    // Same resolution as in getMaterialMap: manufacture entry IDs go through
                    // manuToMaterialMap, and other fields are parsed as a long.
                    materialId = manuToMaterialMap.get(srcBill.get(material1Field));
                }else{
                    materialId = Long.parseLong(srcBill.get(material1Field).toString());
                }
                String versionField = collConfigRuleMappingMap.get("bomversion");
                String auxptyField = collConfigRuleMappingMap.get("auxpty");
                // When the material cannot be loaded, aux property and version stay 0 while the
                // material ID is still used.
                DynamicObject material = CostObjectHelper.getMaterialById(materialId);
                if (material != null) {
                    // 先校验物料是否启用辅助属性
                    boolean isuseauxpty = material.getBoolean("isuseauxpty");
                    // The aux property counts only when the material has it enabled and the
                    // mapping names a source field for it; the effective value comes from
                    // getEffectCostAuxptyNew.
                    if (isuseauxpty && !CadEmptyUtils.isEmpty(auxptyField)) {
                        long auxId = srcBill.getLong(auxptyField);
                        // The flexible aux property record is loaded from cache by the ID read
                        // from the source row.
                        DynamicObject auxptyObj = BusinessDataServiceHelper.loadSingleFromCache(auxId, "bd_flexauxprop");
                        auxpty = CostObjectHelper.getEffectCostAuxptyNew(material, auxptyObj,materialMap,
                                CostObjectEnum.BIZTYPE_PZ.getValue());
                    }
                    // 再校验物料是否启用版本
                    boolean isenablematerialversion = material.getBoolean("isenablematerialversion");
                    // The version is read from the source only when the material enables versions
                    // and a version field is mapped.
                    if (isenablematerialversion && !CadEmptyUtils.isEmpty(versionField)) {
                        version = srcBill.getLong(versionField);
                    }
                }
            }
        }
        // Parts are joined with "@" in the TreeMap's key order. Keys auxpty, bomversion and
        // material with aux 5, version 0 and material 100 give "5@0@100". Other keys take the raw
        // source value of their mapped field.
        for (Entry<String, String> configRule : collConfigRuleMappingMap.entrySet()) {
            String costField = configRule.getKey();
            String srcField = configRule.getValue();
            if (CadEmptyUtils.isEmpty(strRes)) {
                if ("material".equals(costField)) {
                    strRes = String.valueOf(materialId);
                } else if ("bomversion".equals(costField)) {
                    strRes = String.valueOf(version);
                } else if ("auxpty".equals(costField)) {
                    strRes = String.valueOf(auxpty);
                } else {
                    strRes = srcBill.getString(srcField);
                }
            } else {
                if ("material".equals(costField)) {
                    strRes = strRes.concat("@").concat(String.valueOf(materialId));
                } else if ("bomversion".equals(costField)) {
                    strRes = strRes.concat("@").concat(String.valueOf(version));
                } else if ("auxpty".equals(costField)) {
                    strRes = strRes.concat("@").concat(String.valueOf(auxpty));
                } else {
                    strRes = strRes + "@" + srcBill.getString(srcField);
                }
            }
        }
        return strRes;
    }

}

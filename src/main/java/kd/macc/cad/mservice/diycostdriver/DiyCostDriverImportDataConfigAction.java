/*
 * Turns the source-to-target bill pairs collected per config in the shared context into custom
 * cost-driver bills ready to save. For each config it records the config id in the args. It fills
 * a missing cost object on each target bill by matching the source bill against existing cost
 * objects. It stamps the org and cost account on each bill and groups bills by org, cost account,
 * manufacturing org, cost center and driver. createBills then folds each group into its first
 * bill, merging entries by the driver's allocation class when the config asks for it. The results
 * are appended to the context's bill list, moving progress from 7 to 9 of 14.
 */
package kd.macc.cad.mservice.diycostdriver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 根据收集方案配置，导入自定义动因待分摊数据
 */
public class DiyCostDriverImportDataConfigAction extends AbstractDiyCostDriverAction {
    private static final Log logger = LogFactory.getLog(DiyCostDriverImportDataConfigAction.class);
    //分录数量字段
    private static final String ENTRY_QTY_FIELD = "entryqty";
    /**
     * Base field list for the query of existing bills. doExecute appends to it each configured
     * field that its text does not already contain.
     */
    private static String selectFields = "id,org,costaccount,manuorg,costcenter,costdriver,entryentity.entryqty";

    @Override
    protected void doExecute() {
        // 07-开始
        refreshProgress(ResManager.loadKDString("自定义成本动因数值转换中，请稍候。", "DiyCostDriverImportDataConfigAction_0", "macc-cad-mservice"), 07, 14, false);
        //1.1 获取入参
        DiyCostDriverArgs diyCostDriverArgs = getDiyCostDriverContext().getDiyCostDriverArgs();
        // Both ids are unboxed here, so they must be non-null. The org and cost account are loaded
        // once and set on every target bill below.
        long orgId = diyCostDriverArgs.getAcctOrgId();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        long costAccountId = diyCostDriverArgs.getCostAccountId();
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
        String appNum = diyCostDriverArgs.getAppNum();
        List<Long> costCenterIds = diyCostDriverArgs.getCostCenterIds();
        //1.2 待保存自定义动因数据(按维度字段进行分组)
        Map<String, List<DynamicObject>> saveDiyCostDriverBillsMap = new HashMap<>(16);
        //收集配置和产生的自定义动因对应
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getDiyCostDriverContext().getConfigSrcAndTargetBillsMap();
        //归集方案-自定义动因 字段配置
        Map<Long, Map<String, String>> collConfigMappingMap = getDiyCostDriverContext().getCollConfigMappingMap();
        //维度字段-自定义动因 字段配置
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getDiyCostDriverContext().getCollConfigRuleMappingMap();

        //1.3 根据自定义动因 字段配置，计算自定义动因需要查询的字段
        Set<String> targetFieldSet = new HashSet<>(16);
        // The cost-object entry field is always among the copied fields, so setEntryFieldValue
        // carries it over even when no config lists it.
        targetFieldSet.add("entryentity.costobject");
        Set<String> otherFieldSet = new HashSet<>(16);
        for (Map<String, String> collConfigs : collConfigMappingMap.values()) {
            Set<String> collConfigKeys = collConfigs.keySet();
            for (String configKey : collConfigKeys) {
                targetFieldSet.add(configKey);
                // This is a substring test: a key found anywhere in the list text, such as
                // entryentity.entryqty, is not appended again.
                if (!selectFields.contains(configKey)) {
                    //补充查询字段
                    otherFieldSet.add(configKey);
                }
            }
        }
        // Each extra field is added with a leading comma, so fields a and b append ",a,b".
        if (!CadEmptyUtils.isEmpty(otherFieldSet)) {
            StringBuffer otherFields = new StringBuffer();
            otherFieldSet.forEach(s -> otherFields.append(",").append(s));
            selectFields += otherFields;
        }
        //1.4 根据条件查询当前自定义动因中已存在的记录
        QFilter qf = new QFilter("org", "=", orgId);
        // Only effective bills (status E) with the same org, cost account, app and cost centers
        // are read.
        qf.and("costaccount", "=", costAccountId);
        qf.and("appnum", "=", appNum);
        qf.and("costcenter", "in", costCenterIds);
        qf.and("effectstatus", "=", "E");
        DynamicObjectCollection existDiyCostDriverBills = QueryServiceHelper.query("sca_diycostdriver", selectFields, new QFilter[]{qf});
        Map<String, DynamicObject> existDiyCostDriverMap = new HashMap<>(16);
        if (!CadEmptyUtils.isEmpty(existDiyCostDriverBills)) {
            existDiyCostDriverBills.forEach(s -> {
                // Keyed by org@costaccount@manuorg@costcenter@costdriver taken from each query
                // row. A later row with the same key replaces an earlier one.
                String dimensionBillKey = String.format("%s@%s@%s@%s@%s", orgId, costAccountId, s.get("manuorg"), s.get("costcenter"), s.get("costdriver"));
                existDiyCostDriverMap.put(dimensionBillKey, s);
            });
        }

        // Per merge key, the ismergesource flag of the config that last added a bill under that
        // key; a later config with the same key overwrites it.
        Map<String, Boolean> mergerBillSource = new HashMap<>(16);
        //2.1 按收集配置处理源头单据和生成的自定义动因单据
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            long configId = config.getLong("id");
            // Records each handled config id in the args' live set.
            diyCostDriverArgs.getCollectConfigIds().add(configId);
            boolean isMergeSource = config.getBoolean("ismergesource");
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            //维度字段-自定义动因 字段配置，按字段排序
            TreeMap<String, String> configRuleMappingMap = new TreeMap<>();
            if (collConfigRuleMappingMap.get(config.getLong("id")) != null) {
                configRuleMappingMap.putAll(collConfigRuleMappingMap.get(config.getLong("id")));
            }
            Map<String, Map<String, DynamicObject>> existCostObjectMap = new HashMap<>(16);
            //查询已存在的成本对象
            if (!CadEmptyUtils.isEmpty(configRuleMappingMap)) {
                String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                existCostObjectMap = CostObjectHelper.getExistCostObjectMap(orgId, null, costObjectFields, appNum);
            }

            //处理源头单据和目标单据
            for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
                DynamicObject srcBill = srcAndTargetBills.getKey();
                DynamicObject diyCostDriverBill = srcAndTargetBills.getValue();
                // Only a bill whose first entry has no cost object gets one looked up. Bills with
                // no entries are passed over here.
                if (!CadEmptyUtils.isEmpty(diyCostDriverBill.getDynamicObjectCollection("entryentity")) && diyCostDriverBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject") == null) {
                    String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, configRuleMappingMap);
                    // Existing cost objects are grouped under the org id as a string, then keyed
                    // by the source-bill hash.
                    Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(orgId));
                    DynamicObject costObject = matInfoList == null ? null : matInfoList.get(srcStr);
                    if (costObject != null) {
                        DynamicObjectCollection entryEntity = diyCostDriverBill.getDynamicObjectCollection("entryentity");
                        DynamicObject newEntity;
                        if (CadEmptyUtils.isEmpty(entryEntity)) {
                            newEntity = entryEntity.addNew();
                        } else {
                            newEntity = entryEntity.get(0);
                        }
                        // The cost object is reloaded from cache by id, so the entry holds a full
                        // cad_costobject object. Both the reference and its _id field are set.
                        DynamicObject loadCostObject = BusinessDataServiceHelper.loadSingleFromCache(costObject.getLong("id"), EntityMetadataCache.getDataEntityType("cad_costobject"));
                        newEntity.set("costobject", loadCostObject);
                        newEntity.set("costobject_id", loadCostObject.getLong("id"));
                    }
                }
                // A missing reference counts as 0 in the group key, so bills that all lack, say, a
                // manufacturing org still group together.
                long manuOrgId = diyCostDriverBill.get("manuorg") == null ? 0 : diyCostDriverBill.getLong("manuorg.id");
                long costCenterId = diyCostDriverBill.get("costcenter") == null ? 0 : diyCostDriverBill.getLong("costcenter.id");
                long costDriverId = diyCostDriverBill.get("costdriver") == null ? 0 : diyCostDriverBill.getLong("costdriver.id");
                diyCostDriverBill.set("org", org);
                diyCostDriverBill.set("costaccount", costAccount);
                //保存的单据分组（一个核算组织一个成本核算类别一个生产组织一个成本中心一个动因）
                String mergeBillKey = String.format("%s@%s@%s@%s@%s", orgId, costAccountId, manuOrgId, costCenterId, costDriverId, configId);
                saveDiyCostDriverBillsMap.computeIfAbsent(mergeBillKey, s -> new ArrayList<>()).add(diyCostDriverBill);
                mergerBillSource.put(mergeBillKey, isMergeSource);
            }
        }

        List<DynamicObject> saveDiyCostDriverBillList = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> saveDiyCostDriverBillEntry : saveDiyCostDriverBillsMap.entrySet()) {
            String mergeKey = saveDiyCostDriverBillEntry.getKey();
            List<DynamicObject> saveDiyCostDriverBills = saveDiyCostDriverBillEntry.getValue();
            logger.info("开始处理合单,合单维度:{}, 单据数量:{}", mergeKey, saveDiyCostDriverBills.size());
            // Each group adds exactly one bill to saveDiyCostDriverBillList.
            createBills(mergeKey, mergerBillSource, targetFieldSet, existDiyCostDriverMap, saveDiyCostDriverBills, saveDiyCostDriverBillList);
        }

        // Appended to the context list, so anything already there is kept.
        getDiyCostDriverContext().getDiyCostDriverBills().addAll(saveDiyCostDriverBillList);
        // 09-自定义成本动因数值转换完成
        refreshProgress(ResManager.loadKDString("自定义成本动因数值转换完成。", "DiyCostDriverImportDataConfigAction_1", "macc-cad-mservice"), 9, 14, false);
    }

    /**
     * 自定义动因合单、存在则累加没有就新增
     *
     * @param mergeKey
     * @param targetFieldSet
     * @param existDiyCostDriverMap
     * @param saveDiyCostDriverBills
     * @param saveMfgFeeBillList
     */
    private void createBills(String mergeKey, Map<String, Boolean> mergerBillSource, Set<String> targetFieldSet, Map<String, DynamicObject> existDiyCostDriverMap, List<DynamicObject> saveDiyCostDriverBills, List<DynamicObject> saveMfgFeeBillList) {
        // 处理合单或单单
        DynamicObject diyCostDriverBill = saveDiyCostDriverBills.get(0);
        // The group's first bill is the one kept, and its entry collection receives the rows. Only
        // the first entry of each bill in the group is read.
        DynamicObjectCollection saveEntryEntity = diyCostDriverBill.getDynamicObjectCollection("entryentity");
        DynamicObject costDriver = diyCostDriverBill.getDynamicObject("costdriver");
        DynamicObjectCollection entryEntity;
        boolean isFirstRow = true; //控制合单的，第一个单据第一行数据可以直接复用
        // Present for every group key, because doExecute sets it whenever it adds a bill under
        // that key.
        boolean isMergeBillSource = mergerBillSource.get(mergeKey);
        Map<String, DynamicObject> mergeEntryEntity = new HashMap<>(16);
        String mergeEntryKey = "";
        // A bill without a cost driver has no allocclass, so its merge dimension stays 0.
        String allocClass = costDriver == null ? null : costDriver.getString("allocclass");
        for (DynamicObject saveDiyCostDriverBill : saveDiyCostDriverBills) {
            entryEntity = saveDiyCostDriverBill.getDynamicObjectCollection("entryentity");
            DynamicObject targetEntry = null;
            if (!CadEmptyUtils.isEmpty(entryEntity)) {
                targetEntry = entryEntity.get(0);
            }
            if (isMergeBillSource) {
                // 合单
                Long dimensionKey = 0L;
                if (targetEntry == null) {
                    // 无分录时维度取0
                } else {
                    // The allocation class of the first bill's driver picks the dimension. With an
                    // unknown class or a null field, the dimension stays 0.
                    if ("COSTOBJECT".equals(allocClass) && targetEntry.get("costobject") != null) {
                        dimensionKey = targetEntry.getLong("costobject.id");
                    } else if ("COSTCENTER".equals(allocClass) && targetEntry.get("benefcostcenter") != null) {
                        dimensionKey = targetEntry.getLong("benefcostcenter.id");
                    } else if ("MATERIAL".equals(allocClass) && targetEntry.get("matnum") != null) {
                        dimensionKey = targetEntry.getLong("matnum.id");
                    } else if ("MATERIALGROUP".equals(allocClass) && targetEntry.get("materialgroup") != null) {
                        dimensionKey = targetEntry.getLong("materialgroup.id");
                    }
                }
                // For example, MATERIAL with material id 100 gives mergeKey@100.
                mergeEntryKey = mergeKey + "@" + dimensionKey;
                DynamicObject entry;
                // The first row overwrites the first bill's own first entry in place, or adds one
                // when that bill has no entries.
                if (isFirstRow) {
                    // 是第一行，就不用找map了（这个不是必须的）
                    entry = CadEmptyUtils.isEmpty(saveEntryEntity) ? saveEntryEntity.addNew() : saveEntryEntity.get(0);
                    // For the first bill, targetEntry is its own first entry, so this copy leaves
                    // that entry as it was.
                    setEntryFieldValue(entry, targetEntry, targetFieldSet);
                } else if (mergeEntryEntity.get(mergeEntryKey) != null) {
                    // 已存在，就找到这个数据累加数量
                    entry = mergeEntryEntity.get(mergeEntryKey);
                    // Rows of 5 and 3 for the same dimension merge into one entry of 8. A bill
                    // with no entry adds nothing to the quantity.
                    BigDecimal entryQty = entry.getBigDecimal(ENTRY_QTY_FIELD);
                    if (targetEntry != null) {
                        entryQty = entryQty.add(targetEntry.getBigDecimal(ENTRY_QTY_FIELD));
                    }
                    entry.set(ENTRY_QTY_FIELD, entryQty);
                } else {
                    // 合单维度不存在，就是新来的行
                    entry = saveEntryEntity.addNew();
                    setEntryFieldValue(entry, targetEntry, targetFieldSet);
                }
                // The first row is registered as well, so later bills with the same dimension add
                // their quantity to it.
                mergeEntryEntity.put(mergeEntryKey, entry);
            } else {
                // 不合单，所有数据都加到单据里
                DynamicObject entry = isFirstRow && !CadEmptyUtils.isEmpty(saveEntryEntity) ? saveEntryEntity.get(0) : saveEntryEntity.addNew();
                setEntryFieldValue(entry, targetEntry, targetFieldSet);

            }
            isFirstRow = false;
        }
        // Only the first bill is returned; the other bills in the group serve only as sources.
        saveMfgFeeBillList.add(diyCostDriverBill);
    }

    /***
     * 设置分录值
     */
    private void setEntryFieldValue(DynamicObject entry, DynamicObject targetEntry, Set<String> targetFieldSet) {
        // A null or empty source entry leaves the target row at its defaults.
        if (targetEntry == null || CadEmptyUtils.isEmpty(targetEntry)) {
            // targetEntry可能是null
        } else {
            for (String costField : targetFieldSet) {
                // Only dotted paths are used, and only their second segment: entryentity.entryqty
                // copies entryqty. Plain header fields are ignored.
                if (!CadEmptyUtils.isEmpty(costField) && costField.contains(".")) {
                    String entryField = costField.split("\\.")[1];
                    entry.set(entryField, targetEntry.get(entryField));
                }
            }
        }
    }
}

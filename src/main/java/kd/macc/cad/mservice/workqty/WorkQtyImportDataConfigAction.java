/*
 * Turns the target bills built for each collection config into work-quantity collection bills
 * ready to save. It widens the query field list with the fields named in the config mappings and
 * maps each work activity to a related, enabled cost driver with status "C". It also loads
 * existing "sca_workqtycollec" bills with billstatus "C" for the org, app and cost centers. Target
 * bills are grouped by org, manufacturing org, cost center, activity, cost driver and config id.
 * createBills folds each group into its first bill, and the results are appended to the context's
 * workQtyCollectBills.
 */
package kd.macc.cad.mservice.workqty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class WorkQtyImportDataConfigAction extends AbstractWorkQtyAction {

    private static final Log logger = LogFactory.getLog(WorkQtyImportDataConfigAction.class);
    /**
     * 作业数量字段
     */
    private static final String ENTRY_QTY_FIELD = "entryqty";

    /**
     * 查询字段
     */
    private static String selectFields =  "id,org,manuorg,costcenter,workactivity,costdriver,entryentity.entryqty";

    @Override
    protected void doExecute() {
        // Progress values here are absolute, not additive: this step moves the run to 7 of 14 and
        // ends at 9 of 14.
        refreshProgress(ResManager.loadKDString("作业数量转换中，请稍候。","WorkQtyImportDataConfigAction_0","macc-cad-mservice"), 7, 14, false);
        WorkQtyArgs workQtyArgs = getWorkQtyContext().getWorkQtyArgs();
        // 会计主体
        long orgId = workQtyArgs.getAcctOrgId();
        // The org is loaded once here and later set on every target bill.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        // 应用编码
        String appNum = workQtyArgs.getAppNum();
        // 成本中心
        List<Long> costCenterIds = workQtyArgs.getCostCenterIds();



        // value  待保存的作业数量收集单据  key  = org-manuorg-costcenter-workactivity-costdriver-id
        Map<String, List<DynamicObject>> saveWorkQtyBillsMap = new HashMap<>(16);

        // 归集配置
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getWorkQtyContext().getConfigSrcAndTargetBillsMap();
        //归集配置与收集表字段类型的映射字段
        Map<Long, Map<String, String>> collConfigMappingMap = getWorkQtyContext().getCollConfigMappingMap();
        //存放所有归集配置中的收集表字段
        Set<String> targetFieldSet = new HashSet<>(16);
        //存放需要追加到查询字段中的收集表字段
        Set<String> otherFieldSet = new HashSet<>(16);
        // Only the inner keys matter here. Each one is recorded for copying into entries and, if
        // new, appended to the query fields.
        for(Map<String,String> collConfigs : collConfigMappingMap.values()){
            Set<String> collConfigKeys = collConfigs.keySet();
            for(String configKey : collConfigKeys){
                targetFieldSet.add(configKey);
                // The test is a substring match on the whole field string, so a key such as "org"
                // or "entryqty" counts as already present.
                if (!selectFields.contains(configKey)){
                    otherFieldSet.add(configKey);
                }
            }
        }

        if (!CadEmptyUtils.isEmpty(otherFieldSet)){
            StringBuffer otherFields = new StringBuffer();
            // Each field is prefixed with a comma, so {"x.y"} turns the list into
            // "...,entryentity.entryqty,x.y".
            otherFieldSet.forEach(s -> otherFields.append(",").append(s));
            // selectFields is static, so appended fields stay for later runs and for all
            // instances. Keys appended once pass the contains check on later runs and are not
            // added again.
            selectFields = selectFields + otherFields;
        }

        //获得作业活动与成本动因对应的关系
        // <作业活动, 成本动因Id> costDriverMap
        Map<Long, Long> costDriverMap = new HashMap<>(16);
        // Only drivers flagged isrelatedwork, with status "C" and enabled, can fill in a missing
        // cost driver below.
        QFilter qFilter = new QFilter("isrelatedwork", "=", true);
        qFilter.and("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", Boolean.TRUE));

        DataSet costDriverInfo = QueryServiceHelper.queryDataSet("getCostDriverInfo", "cad_costdriver", "id,workactivity", qFilter.toArray(),null);
        // If several drivers share one work activity, the last row read wins.
        costDriverInfo.forEach(s -> costDriverMap.put(s.getLong("workactivity"),s.getLong("id")));
        // 获取已存的作业收集数据
        QFilter qf = new QFilter("org", "=", orgId);
        qf.and("appnum", "=", appNum);
        qf.and("costcenter", "in", costCenterIds);
        qf.and("billstatus", "=", "C");
        DynamicObjectCollection existWorkQtyBills = QueryServiceHelper.query("sca_workqtycollec", selectFields, new QFilter[]{qf});

        // 已存在数据的Map key = 会计主体-制造组织-成本中心-作业活动-成本动因值
        Map<String, DynamicObject> existWorkQtyMap = new HashMap<>(16);
        if (!CadEmptyUtils.isEmpty(existWorkQtyBills)) {
            existWorkQtyBills.forEach(s -> {
                // This key has five parts, without the config id, so it can never equal a six-part
                // mergeBillKey.
                String dimensionBillKey = String.format("%s@%s@%s@%s@%s", orgId, s.get("manuorg"), s.get("costcenter"), s.get("workactivity"), s.get("costdriver"));
                existWorkQtyMap.put(dimensionBillKey, s);
            });
        }

        // key = 合单维度，value = 是否源单合单
        Map<String, Boolean> mergerBillSource = new HashMap<>(16);
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            long configId = config.getLong("id");
            // Every processed config id is recorded in the args' collectConfigIds.
            workQtyArgs.getCollectConfigIds().add(configId);

            // The config's ismergesource value decides the merge mode for every key built from
            // this config.
            boolean isMergeSource = config.getBoolean("ismergesource");
            // key = 来源单据，value = 目标单据
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
                // 目标单据
                DynamicObject workQtyBill = srcAndTargetBills.getValue();

                // A missing reference becomes 0 in the merge key, so bills lacking the same
                // reference still group together.
                long manuOrgId = workQtyBill.get("manuorg") == null ? 0: workQtyBill.getLong("manuorg.id");
                long costCenterId = workQtyBill.get("costcenter") == null ? 0: workQtyBill.getLong("costcenter.id");
                long workActivityId = workQtyBill.get("workactivity") == null ? 0: workQtyBill.getLong("workactivity.id");
                long costDriverId;
                if(workQtyBill.get("costdriver")==null){
                    // An activity without an enabled related cost driver keeps an empty cost
                    // driver and uses 0 in the merge key.
                    Long relatedDriverId = costDriverMap.get(workActivityId);
                    costDriverId = relatedDriverId == null ? 0 : relatedDriverId;
                    if (relatedDriverId != null) {
                        workQtyBill.set("costdriver_id",costDriverId);
                    }
                }else{
                    costDriverId = workQtyBill.getLong("costdriver.id");
                }

                // The accounting org overwrites the org on every target bill.
                workQtyBill.set("org", org);
                // For example, org 1, manufacturing org 2, cost center 3, activity 4, no driver
                // (0) and config 9 give the key "1@2@3@4@0@9".
                String mergeBillKey = String.format("%s@%s@%s@%s@%s@%s", orgId, manuOrgId, costCenterId, workActivityId,costDriverId, configId);

                // 放入待保存Map
                saveWorkQtyBillsMap.computeIfAbsent(mergeBillKey, s -> new ArrayList<>()).add(workQtyBill);
                // 是否源单合单
                mergerBillSource.put(mergeBillKey, isMergeSource);
            }
        }

        // 这里保存时要考虑配置匹配维度
        List<DynamicObject> saveWorkQtyBillList = new ArrayList<>();
        // HashMap iteration makes the order of the output bills unspecified.
        for (Map.Entry<String, List<DynamicObject>> saveWorkQtyBillEntry : saveWorkQtyBillsMap.entrySet()) {
            String mergeKey = saveWorkQtyBillEntry.getKey();
            List<DynamicObject> saveWorkQtyBills = saveWorkQtyBillEntry.getValue();
            logger.info("开始处理合单,合单维度:{}, 单据数量:{}", mergeKey, saveWorkQtyBills.size());
            // 构建合单数据
            createBills(mergeKey, mergerBillSource, targetFieldSet, existWorkQtyMap, saveWorkQtyBills, saveWorkQtyBillList);
        }
        // 存放保存的数据
        getWorkQtyContext().getWorkQtyCollectBills().addAll(saveWorkQtyBillList);
        refreshProgress(ResManager.loadKDString("作业数量转换完成。","WorkQtyImportDataConfigAction_1","macc-cad-mservice"), 9, 14, false);
    }

    /**
     * Folds all bills of one merge key into the first bill and sets its header "qty" to the sum of
     * the entry quantities it counts. Only the first entry of each source bill is read.
     */
    private void createBills(String mergeKey, Map<String, Boolean> mergerBillSource,Set<String> targetFieldSet,
                             Map<String, DynamicObject> existDiyCostDriverMap, List<DynamicObject> saveWorkQtyBills,
                             List<DynamicObject> saveWorkQtyBillList) {
        // The list is never empty, because computeIfAbsent creates it and adds a bill in the same
        // step.
        DynamicObject workQtyBill = saveWorkQtyBills.get(0);
        BigDecimal qty = BigDecimal.ZERO;
        DynamicObjectCollection saveEntryEntity = workQtyBill.getDynamicObjectCollection("entryentity");

        // 是否第一次
        boolean isFirstRow = true;
        // 是否源单合单
        boolean isMergeBillSource = (boolean) mergerBillSource.get(mergeKey);
        // key = 合单维度@受益成本中心
        Map<String, DynamicObject> mergeEntryEntity = new HashMap<>(16);
        String mergeEntryKey = "";
        for (DynamicObject saveWorkQtyBill : saveWorkQtyBills) {
            DynamicObjectCollection entryEntity = saveWorkQtyBill.getDynamicObjectCollection("entryentity");
            DynamicObject targetEntry = null;
            // A bill without entries gives a null targetEntry. setEntryFieldValue then copies
            // nothing from it.
            if (!CadEmptyUtils.isEmpty(entryEntity)) {
                targetEntry = entryEntity.get(0);
            }

            if (isMergeBillSource) {
                // 源单合单，保存时维度会包含：成本中心、受益对象
                Long dimensionKey = 0L;
                // The beneficiary cost center of the source's first entry extends the key, with 0
                // when the bill has no entries.
                if (targetEntry != null) {
                    dimensionKey = targetEntry.getLong("benefcostcenter.id");
                }
                // For example, "1@2@3@4@0@9" with beneficiary cost center 55 gives
                // "1@2@3@4@0@9@55".
                mergeEntryKey = mergeKey + "@" + dimensionKey;

                DynamicObject entry;
                if (isFirstRow) {
                    // The first row reuses the first bill's own first entry, or adds one when that
                    // bill has no entries.
                    entry = CadEmptyUtils.isEmpty(saveEntryEntity) ? saveEntryEntity.addNew() : saveEntryEntity.get(0);
                    // 设置值
                    setEntryFieldValue(entry, targetEntry,targetFieldSet);
                    qty = qty.add(entry.getBigDecimal(ENTRY_QTY_FIELD));
                } else {
                    // A later bill with an already seen beneficiary adds its quantity into that
                    // entry. For example, an entry of 5 plus 3 becomes 8, and qty also grows by 3.
                    if (mergeEntryEntity.get(mergeEntryKey) != null) {
                        // 存在数据，合并
                        entry = mergeEntryEntity.get(mergeEntryKey);
                        BigDecimal entryQty = entry.getBigDecimal(ENTRY_QTY_FIELD);
                        if (targetEntry != null) {
                            entryQty = entryQty.add(targetEntry.getBigDecimal(ENTRY_QTY_FIELD));
                            qty = qty.add(targetEntry.getBigDecimal(ENTRY_QTY_FIELD));
                        }
                        entry.set(ENTRY_QTY_FIELD, entryQty);
                    }else {
                        // 不存在，新增
                        entry = saveEntryEntity.addNew();
                        setEntryFieldValue(entry, targetEntry,targetFieldSet);
                        qty = qty.add(entry.getBigDecimal(ENTRY_QTY_FIELD));
                    }

                }
                // 当前键的单据分录
                mergeEntryEntity.put(mergeEntryKey, entry);
            } else {
                // 不合并分录，每条来源数据生成一条分录
                DynamicObject entry = isFirstRow && !CadEmptyUtils.isEmpty(saveEntryEntity) ? saveEntryEntity.get(0) : saveEntryEntity.addNew();
                setEntryFieldValue(entry, targetEntry,targetFieldSet);
                qty = qty.add(entry.getBigDecimal(ENTRY_QTY_FIELD));
            }

            isFirstRow = false;
        }
        // For example, two bills with different beneficiaries and entry quantities 5 and 3 give a
        // header qty of 8.
        workQtyBill.set("qty", qty);
        saveWorkQtyBillList.add(workQtyBill);
    }


    /**
     * Copies only the mapped fields written as "prefix.field", using the second dot-separated part
     * as the entry field name. For example, "entryentity.entryqty" copies entryqty, and a name
     * without a dot is skipped.
     */
    private void setEntryFieldValue(DynamicObject entry, DynamicObject targetEntry,Set<String> targetFieldSet) {
        // With a null or empty source entry, the target entry keeps the values it already has.
        if (targetEntry == null || CadEmptyUtils.isEmpty(targetEntry)) {
            return;
        }

        for (String costField : targetFieldSet) {
            // 仅处理带分录前缀的字段，取点号后的字段名
            if (!CadEmptyUtils.isEmpty(costField) && costField.contains(".")) {
                String entryField = costField.split("\\.")[1];
                entry.set(entryField, targetEntry.get(entryField));
            }
        }
    }
}

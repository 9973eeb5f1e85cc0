/*
 * Reconciles material allocation bills with a new material-use collection run. For each collection
 * scheme that has a result, it compares each old collected bill row's text of scheme fields
 * against the new row, and stores changed row ids in the context's change-entry map, keyed by
 * source bill id. That shared map must be filled before allocation bills tied to those rows are
 * deleted and before cost change records are built from it. In the sca application it also records
 * the deletions and, for sources other than material requisition out bills, queues new and update
 * records in the context's changed-record list.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.helper.CostChangeRecHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class DealMaterialAllocBillAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(DealMaterialAllocBillAction.class);

    @Override
    protected void doExecute() {
        // 汇总方案（key）- 来源单据与目标单据（value）
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatUseContext().getConfigSrcAndTargetBillsMap();
        // 汇总方案ID - 汇总方案配置复制字段映射 <sourcefield-targetfield>
        Map<Long, Map<String, String>> collConfigMappingMap = getMatUseContext().getCollConfigMappingMap();
        // 汇总方案ID - 计算、合并结果
        Map<String, MatUseResultArgs> matUseResultMap = getMatUseContext().getMatUseResultMap();
        getMatUseContext().getCollectReport()
                .logReportDetail(ResManager.loadKDString("处理材料耗用分配单", "DealMaterialAllocBillAction_0", "macc-cad-mservice", new Object[0]));

        // With no results there is nothing to compare or delete, so the step only logs completion
        // and ends.
        if (CadEmptyUtils.isEmpty(matUseResultMap)) {
            getMatUseContext().getCollectReport()
                    .logCheckDesc(ResManager.loadKDString("材料耗用分配单处理完成。", "DealMaterialAllocBillAction_1", "macc-cad-mservice", new Object[0]));
            return;
        }
        refreshProgress(ResManager.loadKDString("材料耗用分配单数据处理中。", "DealMaterialAllocBillAction_2", "macc-cad-mservice", new Object[0]), 17, 0, false);
        // 汇总，且汇总结果有新增发生
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourceBillEntity = config.getString("sourcebill.id");
            // Results are keyed by the scheme id as a string, while the field mapping below is
            // looked up by the same id as a long.
            String key = config.getString("id");
            MatUseResultArgs matUseResultArgs = matUseResultMap.get(key);
            // A scheme with no result gets no comparison, deletion or record step in this
            // iteration.
            if (matUseResultArgs == null) {
                continue;
            }
            List<DynamicObject> newBillList = matUseResultArgs.getNewBillList();
            DynamicObject[] matUseCollects = matUseResultArgs.getOldMatUseCollects();

            // 取出汇总方案配置的字段映射，其字段用于比较成本影响元素
            Map<String, String> collMappingMap = collConfigMappingMap.get(config.getLong("id"));

            // 统计补充dto上的变更单据id（统计的是汇总中取的单据中的单据）
            countCostUpdate(newBillList, matUseCollects, collMappingMap.keySet());

            // 处理补充分配单
            dealMatAlloc(sourceBillEntity);
            // 生产域且来源单据不是材料出库单时，写成本变更记录
            if ("sca".equals(getMatUseContext().getMatUseArgs().getAppNum())
                    && !"im_materialreqoutbill".equals(sourceBillEntity)) {
                // Records are built only for cost objects that already exist, each paired with its
                // cost accounts.
                DynamicObjectCollection costObjectAccounts = getCostObjectAccount(matUseResultArgs.getExistCostObjects(), "id");
                writeCostChangeRecForNewAndUpdate(costObjectAccounts, newBillList, matUseCollects, collMappingMap.keySet());
            }
        }
        refreshProgress(ResManager.loadKDString("材料耗用分配单的数据处理完成。", "DealMaterialAllocBillAction_3", "macc-cad-mservice", new Object[0]), 19, 0, false);
        getMatUseContext().getCollectReport()
                .logCheckDesc(ResManager.loadKDString("材料耗用分配单处理完成。", "DealMaterialAllocBillAction_1", "macc-cad-mservice", new Object[0]));
    }

    /**
     * 处理补充分配单
     */
    private void dealMatAlloc(String entity) {
        // The map is shared context state that countCostUpdate fills across every scheme handled
        // so far. Each call therefore deletes by the whole accumulated set, not only by the
        // current scheme's rows.
        Map<Long, Set<Long>> changeEntryIdMap = this.getMatUseContext().getChangeEntryIdMap();
        if (changeEntryIdMap == null || changeEntryIdMap.isEmpty()) {
            return;
        }
        Set<Long> allocSrcBillIds = new HashSet<>();

        // Only the values are used: they hold changed row ids, which the filter matches against
        // the allocation bill's matcollect field. The source bill id keys play no part.
        for (Set<Long> changeEntryIdSet : changeEntryIdMap.values()) {
            allocSrcBillIds.addAll(changeEntryIdSet);
        }
        String appNum = this.getMatUseContext().getMatUseArgs().getAppNum();
        List<QFilter> qf = new ArrayList<>();
        qf.add(new QFilter("matcollect", "in", allocSrcBillIds));
        qf.add(new QFilter("appnum", "=", appNum));
        // 取得将被删除的分配单ID，用于生成重登记成本变更记录
        // 写成本变更记录
        if ("sca".equals(getMatUseContext().getMatUseArgs().getAppNum())) {
            // Ids are read before the delete below, because once the bills are gone the query
            // would return nothing to record.
            DynamicObjectCollection allocBills = QueryServiceHelper.query("sca_matalloc", "id", qf.toArray(new QFilter[0]));
            // Deletion records are skipped for material requisition out bill sources, matching the
            // skip in doExecute.
            if (!"im_materialreqoutbill".equals(entity) && allocBills != null && allocBills.size() > 0) {
                Set<Long> allocBillIds = DynamicObjectHelper.getIdSet(allocBills, "id");
                logger.info("记录删除的分配单的成本变更记录（包含删除未结算的成本变更记录）");
                CostChangeRecHelper.writeCostChangeRecForAllocDel(allocBillIds);
            }
            DeleteServiceHelper.delete("sca_matalloc", qf.toArray(new QFilter[0]));
        } else {
            // Other applications delete from aca_matalloc with the same filter and write no change
            // records.
            DeleteServiceHelper.delete("aca_matalloc", qf.toArray(new QFilter[0]));
        }
    }


    /**
     * 统计成本变动单据产生的记录
     */
    private void countCostUpdate(List<DynamicObject> newMatUseCollects, DynamicObject[] oldMatUseCollects, Set<String> selectFields) {
        // Without new bills nothing is compared, so no row is marked changed.
        if (newMatUseCollects == null || newMatUseCollects.isEmpty()) {
            return;
        }
        // 提取汇总方案涉及的字段，组成单据成本影响元素信息
        Map<Long, Map<Integer, String>> oldRowEffeValueMap = getRowEffeValueMap(oldMatUseCollects, selectFields);
        Map<Long, Map<Integer, String>> newRowEffeValueMap = getRowEffeValueMap(newMatUseCollects.toArray(new DynamicObject[0]), selectFields);

        Long currOldEntryId;
        // Only source bills present on both sides are compared. A bill that exists on one side
        // only adds nothing to the change map.
        for (Map.Entry<Long, Map<Integer, String>> currOldBillEntry : oldRowEffeValueMap.entrySet()) {
            Map<Integer, String> currOldBillMap = currOldBillEntry.getValue();
            Map<Integer, String> currNewBillMap = newRowEffeValueMap.get(currOldBillEntry.getKey());
            if (currNewBillMap == null) {
                continue;
            }
            boolean isChanged = true;
            int rowCount = currOldBillMap.size();

            // Rows are compared by seq from 1 up to the old row count. Old seq values are
            // therefore taken to run from 1 without gaps, and new rows beyond that count are never
            // examined.
            for (int i = 0; i < rowCount; i++) {
                int seq = i + 1;
                // 比较新老单据成本影响值是否变更
                String oldValueStr = currOldBillMap.get(seq) == null ? "" : currOldBillMap.get(seq);
                String newValueStr = "";
                // When the new bill has fewer rows, the new value stays empty and the row counts
                // as changed. A seq missing from the new map gives null, which also counts as
                // changed.
                if (i < currNewBillMap.size()) {
                    newValueStr = currNewBillMap.get(seq);
                }
                // 成本影响元素变更，记录新老单据值，用于后续生成重登记期间成本变动记录
                isChanged = !oldValueStr.equals(newValueStr);

                // The text starts with the row id, so a row whose id differs is marked changed
                // even when every field matches. For example, '501@9@3@' and '502@9@3@' differ.
                if (isChanged) {
                    // 记录变更单据ID
                    Set<Long> entryIds = this.getMatUseContext().getChangeEntryIdMap().computeIfAbsent(currOldBillEntry.getKey(), s -> new HashSet<>());
                    // The first @-separated token is the old row id: '501@9@3@' yields 501. An old
                    // row missing from the map gives an empty string, whose first token is empty,
                    // so id 0 is stored.
                    String[] oldValueArr = oldValueStr.split("@");
                    if (oldValueArr != null && oldValueArr.length > 0) {
                        currOldEntryId = Long.parseLong(StringUtils.isEmpty(oldValueArr[0]) ? "0" : oldValueArr[0]);
                        entryIds.add(currOldEntryId);
                    }
                }
            }
        }
    }

    /**
     * 组装单据行业务成本影响元素字段的拼接信息
     */
    private Map<Long, Map<Integer, String>> getRowEffeValueMap(DynamicObject[] matUseCollects, Set<String> selectFields) {
        // 单据id - <单据行号 - 成本影响元素拼接信息>
        Map<Long, Map<Integer, String>> rowEffeValueMap = new HashMap<>(16);
        // A null array gives an empty map, so every bill on that side is treated as absent.
        if (matUseCollects == null) {
            return rowEffeValueMap;
        }
        for (DynamicObject matUseBill : matUseCollects) {
            Map<Integer, String> currBillMap = new HashMap<>(16);
            DynamicObjectCollection rows = matUseBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                String changeText = getChangeText(matUseBill, row, selectFields);
                // The row id goes first: row 501 with field text '9@3@' becomes '501@9@3@'.
                changeText = row.getLong("id") + "@" + changeText;
                currBillMap.put(row.getInt("seq"), changeText);
            }
            // Keyed by source bill id, so a later bill from the same source replaces an earlier
            // one.
            rowEffeValueMap.put(matUseBill.getLong("sourcebillid"), currBillMap);
        }
        return rowEffeValueMap;
    }

    /**
     * 构造汇总方案字段（除成本中心外）的值拼接信息
     */
    private String getChangeText(DynamicObject bizBill, DynamicObject row, Set<String> selectFields) {
        String join = "@";
        StringBuilder sg = new StringBuilder();
        Set<String> entryFields = new HashSet<>(16);
        // Header fields are appended in set order. A field written as prefix.name is read from the
        // row, using the part after the first dot, and is appended after all header values. Each
        // value ends with '@'.
        for (String selectField : selectFields) {
            // Cost center is left out, so a change of cost center alone does not count as a
            // change.
            if ("costcenter".equals(selectField)) {
                continue;
            }
            if (selectField.contains(".")) {
                entryFields.add(selectField.split("\\.")[1]);
                continue;
            }
            // A reference field contributes its id, and a null header value becomes '0'. For
            // example, material id 9 and quantity 3 give '9@3@' or '3@9@', depending on set order.
            if (bizBill.get(selectField) instanceof DynamicObject) {
                sg.append(bizBill.getString(selectField + ".id"));
                sg.append(join);
            } else {
                sg.append(bizBill.get(selectField) == null ? "0" : bizBill.getString(selectField));
                sg.append(join);
            }
        }
        for (String entryField : entryFields) {
            // Row fields follow the same id rule, but a null row value is not replaced by '0'.
            if (row.get(entryField) instanceof DynamicObject) {
                sg.append(row.getString(entryField + ".id"));
                sg.append(join);
            } else {
                sg.append(row.getString(entryField));
                sg.append(join);
            }
        }
        return sg.toString();
    }

    /**
     * 根据当前成本对象重复情况，处理成本变更记录。
     */
    private void writeCostChangeRecForNewAndUpdate(DynamicObjectCollection costObjectAccounts, List<DynamicObject> newBillList, DynamicObject[] matUseCollects, Set<String> selectFields) {
        // 成本对象，成本核算维度
        Map<Long, Set<Long>> costObjectAccountMap = new HashMap<>(16);
        // Groups cost account ids per cost object. For example, pairs (7,1), (7,2) and (8,1) give
        // {7:{1,2}, 8:{1}}.
        costObjectAccounts.forEach(e -> costObjectAccountMap.computeIfAbsent(e.getLong("costobject"), s -> new HashSet<>()).add(e.getLong("costaccount")));
        // 包装记录并存储
        List<DynamicObject> costUpdateRecs = wrapRecs(costObjectAccountMap, newBillList, matUseCollects, selectFields);
        // Records are only appended to the shared context list here; nothing is saved.
        getMatUseContext().getCostChangedRecords().addAll(costUpdateRecs);
    }

    /**
     * 包装包含【成本变更记录】的DynamicObject
     */
    private List<DynamicObject> wrapRecs(Map<Long, Set<Long>> costObjectAccountMap, List<DynamicObject> newBillList, DynamicObject[] matUseCollects, Set<String> selectFields) {
        List<DynamicObject> costChangedRecs = new ArrayList<>(10);
        if (newBillList == null || newBillList.isEmpty()) {
            return costChangedRecs;
        }
        Map<Long, Set<Long>> changeEntryIdMap = this.getMatUseContext().getChangeEntryIdMap();
        // The map is the one countCostUpdate fills, so that call must run first.
        Set<Long> changeIds = changeEntryIdMap.keySet();

        for (DynamicObject newBill : newBillList) {
            // A bill with an empty id is always handled. A saved bill is handled only when its
            // source bill id is a key of the change map, meaning its source had at least one
            // changed row.
            if (!CadEmptyUtils.isEmpty(Long.valueOf(newBill.getLong("id"))) && !changeIds.contains(newBill.getLong("sourcebillid"))) {
                continue;
            }
            DynamicObjectCollection rows = newBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                Object costobject = row.get("costobject");
                Long costObjectId = null;
                if (costobject == null) {
                    continue;
                }
                // The cost object may be loaded as an object or as a bare id; both are reduced to
                // the id.
                if (costobject instanceof DynamicObject) {
                    costObjectId = (Long) ((DynamicObject) costobject).getPkValue();
                } else {
                    costObjectId = (Long) costobject;
                }
                Set<Long> costAccounts = costObjectAccountMap.get(costObjectId);
                // A row whose cost object is not among the existing ones produces no record.
                if (costAccounts == null) {
                    continue;
                }
                // Each cost account gets its own record, built separately. With {7:{1,2}}, a row
                // of cost object 7 yields two records.
                for (Long costAccountId : costAccounts) {
                    DynamicObject rec = generateRec(newBill, matUseCollects, row.getInt("seq"), selectFields);
                    if (rec != null) {
                        rec.set("costobject", costObjectId);
                        rec.set("costaccount", costAccountId);
                        costChangedRecs.add(rec);
                    }
                }
            }
        }
        return costChangedRecs;
    }

    /**
     * 组装 【成本变更记录】
     */
    private DynamicObject generateRec(DynamicObject newBill, DynamicObject[] matUseCollects, int seq, Set<String> selectFields) {
        Long srcId = newBill.getLong("sourcebillid");
        DynamicObject costChange = null;
        if (matUseCollects != null && matUseCollects.length > 0) {
            // A saved new bill is paired with the first old bill that shares its source id. If
            // none matches, the result is null and wrapRecs adds nothing.
            for (DynamicObject oldBill : matUseCollects) {
                // This compares Long with ==, so the match relies on boxed identity; ids outside
                // the small-value cache may never match.
                // An unsaved new bill is never paired: an old bill of its source belongs to another entry.
                if (srcId == oldBill.getLong("sourcebillid") && !CadEmptyUtils.isEmpty(Long.valueOf(newBill.getLong("id")))) {
                    costChange = getCostChangeRec(newBill, oldBill, seq, selectFields);
                    return costChange;
                }
                if (CadEmptyUtils.isEmpty(Long.valueOf(newBill.getLong("id")))) {
                    costChange = getCostChangeRec(newBill, null, seq, selectFields);
                    return costChange;
                }
            }
            return costChange;
        }
        // With no old bills, only a bill with an empty id gets a record, and that record has no
        // old side.
        return CadEmptyUtils.isEmpty(Long.valueOf(newBill.getLong("id"))) ? getCostChangeRec(newBill, null, seq, selectFields) : null;
    }

    /**
     * 拼接新老单据指定行的变更内容，生成成本变更记录
     */
    private DynamicObject getCostChangeRec(DynamicObject newBill, DynamicObject oldBill, int seq, Set<String> selectFields) {
        // The record is created first, so it is returned even when no row has the given seq; it
        // then has no changecontext.
        DynamicObject costChange = getCostChangeObject(newBill);
        if (oldBill != null && newBill != null) {
            DynamicObjectCollection newRows = newBill.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection oldRows = oldBill.getDynamicObjectCollection("entryentity");
            int size = newRows.size() > oldRows.size() ? newRows.size() : oldRows.size();
            int i = 0;
            // The index is chosen by the new row's seq, and the old row at the same position is
            // used. Old and new rows are therefore paired by position, not by the old row's seq.
            while (i < size) {
                if (newRows.get(i).getInt("seq") != seq) {
                    i++;
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                if (i < newRows.size()) {
                    String changeText = getChangeText(newBill, newRows.get(i), selectFields);
                    sb.append(changeText);
                }
                // The text has the form 'new||old', for example '9@3@||9@2@'.
                sb.append("||");
                if (i < oldRows.size()) {
                    String changeText = getChangeText(oldBill, oldRows.get(i), selectFields);
                    sb.append(changeText);
                }
                costChange.set("changecontext", sb.toString());
                return costChange;
            }
            return costChange;
        } else if (newBill != null && oldBill == null) {
            DynamicObjectCollection newRows = newBill.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < newRows.size(); i++) {
                if (newRows.get(i).getInt("seq") == seq) {
                    String changeText = getChangeText(newBill, newRows.get(i), selectFields);
                    // Without an old bill the old side is empty, for example '9@3@||'.
                    costChange.set("changecontext", changeText + "||");
                    return costChange;
                }
            }
            return costChange;
        }
        return costChange;
    }
}

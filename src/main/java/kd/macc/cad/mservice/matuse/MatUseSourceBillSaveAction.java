/*
 * Saves the collected material-use bills for each entry of the result map and keeps cost-change
 * records and allocation bills in step with them. For each entry, doExecute first compares old and
 * new bills row by row in countCostUpdate, which fills the context's changeEntryIdMap.
 * dealMatAlloc then deletes allocation bills by those ids, and wrapRecs uses the same map to pick
 * which new bills get cost-change records. Only after these steps are the new bills saved, and old
 * bills and allocations are removed by cost center. Row comparison rests on the text built by
 * getChangeText, so the record contents and the change check share one format.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Lists;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostChangeRecHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.MultiPartCcHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 保存归集到的材料耗用行。
 */
public class MatUseSourceBillSaveAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(MatUseSourceBillSaveAction.class);

    @Override
    protected void doExecute() {
        getMatUseContext().getCollectReport().logReportDetail(
                ResManager.loadKDString("保存归集到的材料耗用归集单", "MatUseSourceBillSaveAction_0", "macc-cad-mservice", new Object[0]));
        int count = 0;
        // Each key holds at least two "@"-separated parts, and the second part names the source
        // entity; a key without "@" would make arr[1] throw.
        Map<String, MatUseResultArgs> matUseResultMap = getMatUseContext().getMatUseResultMap();
        refreshProgress(ResManager.loadKDString("保存归集的数据。", "MatUseSourceBillSaveAction_2", "macc-cad-mservice", new Object[0]), 1, 0, true);
        for (Map.Entry<String, MatUseResultArgs> entry : matUseResultMap.entrySet()) {
            String mapKey = entry.getKey();
            String[] arr = mapKey.split("@");
            String entity = arr[1];
            MatUseResultArgs useResultArgs = entry.getValue();
            List<DynamicObject> newBillList = useResultArgs.getNewBillList();
            // The old bills are those already stored for this source; the new list holds the bills
            // about to be saved, and both are compared below.
            DynamicObject[] matUseCollects = useResultArgs.getOldMatUseCollects();
            // 记录变更情况
            countCostUpdate(newBillList, matUseCollects);

            // 删除匹配的分配单
            dealMatAlloc(entity);

            String appNum = getMatUseContext().getMatUseArgs().getAppNum();
            // 材料出库单不写成本变更记录
            if ("sca".equals(appNum) && !"im_materialreqoutbill".equals(entity)) {
                // 查询成本对象对应的成本账簿，写入成本变更记录
                DynamicObjectCollection costObjectAccounts = getCostObjectAccount(useResultArgs.getExistCostObjects(), "id");
                // Written before the bills below are saved; wrapRecs and generateRec treat a bill
                // with an empty id as new, so the order matters.
                writeCostChangeRecForNewAndUpdate(costObjectAccounts, newBillList, matUseCollects);
            }

            // Saves in batches of at most 1000 bills; for example, 2500 bills go out as three
            // saves of 1000, 1000 and 500.
            List<List<DynamicObject>> newBillLists = Lists.partition(newBillList, 1000);
            for (List<DynamicObject> tempList : newBillLists) {
                SaveServiceHelper.save(tempList.toArray(new DynamicObject[0]));
            }
            Set<Long> impCostCenters = useResultArgs.getImpCostCenters();
            // 按成本中心删除归集单和分配单
            delMatUseAndAllocBillByCostCenter(entity, impCostCenters,
                    getMatUseContext().getMatUseArgs().getMftOrderEntryIds(),
                    getMatUseContext().getMatUseArgs().getCollectParamMap());
            // Counts bills, not entry rows, for the closing report message.
            count += newBillList.size();
        }
        refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "MatUseSourceBillSaveAction_3", "macc-cad-mservice", new Object[0]), -1, 0, false);
        // 批量更新是否有多期间的成本中心标志
        MultiPartCcHelper.resolveMultipartCc(getMatUseContext().getCostObjCcSet());

        getMatUseContext().getCollectReport().logCheckDesc(String.format(
                ResManager.loadKDString("%s条材料耗用归集单保存成功。", "MatUseSourceBillSaveAction_1", "macc-cad-mservice", new Object[0]), count));
    }

    private void writeCostChangeRecForNewAndUpdate(DynamicObjectCollection costObjectAccounts, List<DynamicObject> newBillList,
            DynamicObject[] matUseCollects) {
        Map<Long, Set<Long>> costObjectAccountMap = new HashMap<>(16);
        // Groups the account rows by cost object, so a cost object kept in two cost accounts gives
        // two records for each matching row in wrapRecs.
        costObjectAccounts.forEach(e -> costObjectAccountMap.computeIfAbsent(e.getLong("costobject"), s -> new HashSet<>())
                .add(e.getLong("costaccount")));
        List<DynamicObject> costUpdateRecs = wrapRecs(costObjectAccountMap, newBillList, matUseCollects);
        SaveServiceHelper.save(costUpdateRecs.toArray(new DynamicObject[0]));
    }

    private List<DynamicObject> wrapRecs(final Map<Long, Set<Long>> costObjectAccountMap, List<DynamicObject> newBillList,
            DynamicObject[] matUseCollects) {
        // 记录变更记录的时候，只记录新增或有变化的情况
        List<DynamicObject> costChangedRecs = new ArrayList<>(10);
        if (newBillList == null || newBillList.isEmpty()) {
            return costChangedRecs;
        }
        Map<Long, Set<Long>> changeEntryIdMap = getMatUseContext().getChangeEntryIdMap();
        Set<Long> changeIds = changeEntryIdMap.keySet();
        for (DynamicObject newBill : newBillList) {
            // A bill is recorded when it has no id yet (new) or when its source bill id is a key
            // of changeEntryIdMap, meaning countCostUpdate found at least one changed row for that
            // source.
            if (CadEmptyUtils.isEmpty(newBill.getLong("id")) || changeIds.contains(newBill.getLong("sourcebillid"))) {
                DynamicObjectCollection rows = newBill.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : rows) {
                    Object costobject = row.get("costobject");
                    Long costObjectId = null;
                    // Rows without a cost object cannot be tied to a cost account, so they are
                    // skipped.
                    if (costobject == null) {
                        continue;
                    }
                    // The cost object may be held as a loaded object or as a bare id; both cases
                    // end in a Long id.
                    if (costobject instanceof DynamicObject) {
                        costObjectId = (Long) ((DynamicObject) costobject).getPkValue();
                    } else {
                        costObjectId = (Long) costobject;
                    }
                    Set<Long> costAccounts = costObjectAccountMap.get(costObjectId);
                    // Cost objects not found in the queried accounts get no record.
                    if (costAccounts == null) {
                        continue;
                    }
                    for (Long costAccountId : costAccounts) {
                        DynamicObject rec = generateRec(newBill, matUseCollects, row.getInt("seq"));
                        if (rec != null) {
                            rec.set("costobject", costObjectId);
                            rec.set("costaccount", costAccountId);
                            costChangedRecs.add(rec);
                        }
                    }
                }
            }
        }
        return costChangedRecs;
    }

    /**
     * For a saved bill, the first old bill with the same source bill id gives an old/new record. A
     * new bill with no id gets a record with no old side; otherwise this returns null.
     */
    private DynamicObject generateRec(DynamicObject newBill, DynamicObject[] matUseCollects, int seq) {
        Long srcId = newBill.getLong("sourcebillid");
        // 找到匹配的原单据
        DynamicObject costChange = null;
        if (matUseCollects == null || matUseCollects.length == 0) {
            return CadEmptyUtils.isEmpty(newBill.getLong("id")) ? getCostChangeRec(newBill, null, seq) : null;
        }
        for (DynamicObject oldBill : matUseCollects) {
            // Both sides are boxed Long values compared with ==, so the result depends on the
            // values being the same cached or unboxed instance.
            // An unsaved new bill is never paired: an old bill of its source belongs to another entry.
            if (srcId == oldBill.getLong("sourcebillid") && !CadEmptyUtils.isEmpty(newBill.getLong("id"))) {
                costChange = getCostChangeRec(newBill, oldBill, seq);
                break;
            } else {
                // With an unsaved new bill, the first old bill in the array that fails the pairing
                // test ends the loop with a record that has no old side.
                if (CadEmptyUtils.isEmpty(newBill.getLong("id"))) {
                    costChange = getCostChangeRec(newBill, null, seq);
                    break;
                }
            }
        }
        return costChange;
    }

    private DynamicObject getCostChangeRec(DynamicObject newBill, DynamicObject oldBill, int seq) {
        DynamicObject costChange = getCostChangeObject(newBill);
        if (oldBill == null || newBill == null) {
            // When newBill is null no text is set, and the record is returned with only what
            // getCostChangeObject filled in.
            if (newBill != null || oldBill == null) {
                // 新单据不为空，老单据为空，则找到对应seq
                if (newBill != null && oldBill == null) {
                    // 记录新的变更记录
                    DynamicObjectCollection newRows = newBill.getDynamicObjectCollection("entryentity");
                    for (int i = 0; i < newRows.size(); i++) {
                        if (newRows.get(i).getInt("seq") == seq) {
                            String changeText = getChangeText(newBill, newRows.get(i));
                            // The new-only record keeps the "new||old" layout with an empty old
                            // side; for example, "B1@...@3@...||".
                            costChange.set("changecontext", changeText + "||");
                            break;
                        }
                    }
                }
            }
        } else {
            DynamicObjectCollection newRows = newBill.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection oldRows = oldBill.getDynamicObjectCollection("entryentity");
            // Loops up to the longer row list so that an old row can still be found by index when
            // the new bill has fewer rows.
            int size = newRows.size() > oldRows.size() ? newRows.size() : oldRows.size();
            for (int i = 0; i < size; i++) {
                // Only the row whose seq matches the requested one is written; the record then
                // holds the new text, "||", and the old text at the same index.
                if (newRows.get(i).getInt("seq") != seq) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                if (i < newRows.size()) {
                    String changeText = getChangeText(newBill, newRows.get(i));
                    sb.append(changeText);
                }
                sb.append("||");
                if (i < oldRows.size()) {
                    String changeText = getChangeText(oldBill, oldRows.get(i));
                    sb.append(changeText);
                }
                costChange.set("changecontext", sb.toString());
                break;
            }
        }
        return costChange;
    }

    private void dealMatAlloc(String entity) {
        // 删除旧的材料耗用归集匹配的分配单据
        Map<Long, Set<Long>> changeEntryIdMap = getMatUseContext().getChangeEntryIdMap();
        // With no changed rows found by countCostUpdate there is nothing to delete.
        if (changeEntryIdMap == null || changeEntryIdMap.isEmpty()) {
            return;
        }
        Set<Long> allocSrcBillIds = new HashSet<>();
        // The filter uses the old entry ids gathered from every source bill, not the source bill
        // ids themselves.
        for (Set<Long> changeEntryIdSet : changeEntryIdMap.values()) {
            allocSrcBillIds.addAll(changeEntryIdSet);
        }
        String appNum = getMatUseContext().getMatUseArgs().getAppNum();
        List<QFilter> qf = new ArrayList<>();
        qf.add(new QFilter("matcollect", "in", allocSrcBillIds));
        qf.add(new QFilter("appnum", "=", appNum));
        // Under "sca" the matching allocation bills are read before deletion so that their
        // cost-change records can be written; other apps delete from "aca_matalloc" without
        // records.
        if ("sca".equals(getMatUseContext().getMatUseArgs().getAppNum())) {
            DynamicObjectCollection allocBills = QueryServiceHelper.query("sca_matalloc", "id", qf.toArray(new QFilter[0]));
            // Allocation bills for the material requisition out-bill entity get no cost-change
            // record, in line with the rule in doExecute.
            if (!"im_materialreqoutbill".equals(entity) && allocBills != null && allocBills.size() > 0) {
                Set<Long> allocBillIds = DynamicObjectHelper.getIdSet(allocBills, "id");
                logger.info("记录删除的分配单的成本变更记录（包含删除未结算的成本变更记录）");
                // 记录分配单的成本变更记录
                CostChangeRecHelper.writeCostChangeRecForAllocDel(allocBillIds);
            }
            DeleteServiceHelper.delete("sca_matalloc", qf.toArray(new QFilter[0]));
        } else {
            DeleteServiceHelper.delete("aca_matalloc", qf.toArray(new QFilter[0]));
        }
    }

    private void countCostUpdate(List<DynamicObject> newMatUseCollects, DynamicObject[] oldMatUseCollects) {
        // 待保存的新数据为空时不处理
        if (newMatUseCollects == null || newMatUseCollects.isEmpty()) {
            return;
        }
        // Both maps are keyed by source bill id and then by seq, so old and new bills of the same
        // source are compared row by row.
        Map<Long, Map<Integer, String>> oldRowEffeValueMap = getRowEffeValueMap(oldMatUseCollects);
        Map<Long, Map<Integer, String>> newRowEffeValueMap = getRowEffeValueMap(newMatUseCollects.toArray(new DynamicObject[] {}));
        // 逐行比较新旧单据，记录有变化的老分录id
        for (Map.Entry<Long, Map<Integer, String>> currOldBillEntry : oldRowEffeValueMap.entrySet()) {
            Map<Integer, String> currOldBillMap = currOldBillEntry.getValue();
            Map<Integer, String> currNewBillMap = newRowEffeValueMap.get(currOldBillEntry.getKey());
            // A source with old bills but no new ones is not compared and adds no changed ids.
            if (currNewBillMap == null) {
                continue;
            }
            // Walks seq values 1 to the number of old rows, so this comparison expects the old
            // seqs to run from 1 without gaps.
            int rowCount = currOldBillMap.size();
            for (int i = 0; i < rowCount; i++) {
                int seq = i + 1;
                String oldValueStr = currOldBillMap.get(seq) == null ? "" : currOldBillMap.get(seq);
                String newValueStr = "";
                // A seq beyond the rows of the new bill compares as "" and counts as changed.
                if (i < currNewBillMap.size()) {
                    // If the new bill has no row for this seq, get returns null, and the equals
                    // test below then counts the row as changed.
                    newValueStr = currNewBillMap.get(seq);
                }
                // Worked example: an old bill with 3 rows and a new bill with 2 rows leaves seq 3
                // compared against "", so that old row's id is recorded.
                boolean isChanged = !oldValueStr.equals(newValueStr);
                if (isChanged) {
                    Set<Long> entryIds = getMatUseContext().getChangeEntryIdMap().computeIfAbsent(currOldBillEntry.getKey(),
                            s -> new HashSet<>());
                    String[] oldValueArr = oldValueStr.split("@");
                    if (oldValueArr != null && oldValueArr.length > 0) {
                        // The text before the first "@" is the old row id added in
                        // getRowEffeValueMap; an empty prefix is stored as 0.
                        Long entryId = Long.parseLong(StringUtils.isEmpty(oldValueArr[0]) ? "0" : oldValueArr[0]);
                        entryIds.add(entryId);
                    }
                }
            }
        }
    }

    private Map<Long, Map<Integer, String>> getRowEffeValueMap(DynamicObject[] matUseCollects) {
        Map<Long, Map<Integer, String>> rowEffeValueMap = new HashMap<>(16);
        // A null array gives an empty map, which makes countCostUpdate compare nothing.
        if (matUseCollects == null) {
            return rowEffeValueMap;
        }
        for (DynamicObject matUseBill : matUseCollects) {
            // A source bill's entries are collected into one bill each, so their rows are merged
            // by seq under the source bill id.
            Map<Integer, String> currBillMap = rowEffeValueMap.computeIfAbsent(matUseBill.getLong("sourcebillid"), k -> new HashMap<>(16));
            DynamicObjectCollection rows = matUseBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                String changeText = getChangeText(matUseBill, row);
                // The row id goes in front so that countCostUpdate can recover it after a
                // mismatch; if two bills share a source and a seq, the later bill's row replaces
                // the earlier one.
                changeText = row.getLong("id") + "@" + changeText;
                currBillMap.put(row.getInt("seq"), changeText);
            }
        }
        return rowEffeValueMap;
    }

    /**
     * Builds "billno@bizdate@seq@matversion@unit@qty@location@warehouse"; a change to any of these
     * fields makes two rows differ, while other fields are ignored.
     */
    private String getChangeText(DynamicObject bill, DynamicObject row) {
        String join = "@";
        StringBuilder sg = new StringBuilder(bill.getString("billno"));
        sg.append(join);
        // Appends the Date through its toString form, and null fields appear as "null", so both
        // sides of a comparison must be built by this same method.
        sg.append(bill.getDate("bizdate"));
        sg.append(join);
        sg.append(row.getString("seq"));
        sg.append(join);
        sg.append(row.getString("matversion.id"));
        sg.append(join);
        sg.append(row.getString("unit.id"));
        sg.append(join);
        sg.append(row.getString("qty"));
        sg.append(join);
        sg.append(row.getString("location.id"));
        sg.append(join);
        sg.append(row.getString("warehouse.id"));
        return sg.toString();
    }
}

/*
 * Writes cost change records for resource use bills in the current resource-use run: first the
 * imported bills, then the bills whose ids are queued for deletion, which are loaded in batches.
 * For each bill, the cost object on its first entry row is checked against the settled cost
 * objects, and only bills on settled cost objects get a record. Deleted bills also need their
 * source bill id among the ids returned by getChangeRecordBySettled. Records are built by
 * getCostChange, given change text from the context map, saved in one call per batch, and their
 * total count is logged to the report.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ScaResourceWriteCostChangeConfigAction extends AbstractResourceUseAction {

    @Override
    protected void doExecute() {
        getResourceUseContext().getCollectReport().logReportDetail(
                ResManager.loadKDString("写成本变更记录", "ScaResourceWriteCostChangeConfigAction_0", "macc-cad-mservice", new Object[0]));

        refreshProgress(ResManager.loadKDString("写成本变更记录", "ScaResourceWriteCostChangeConfigAction_0", "macc-cad-mservice", new Object[0]), 6, 7, false);

        // Sums the records saved by both passes; the total is written into the check description
        // at the end.
        int changeCount = 0;
        // 导入单
        List<DynamicObject> resourceBills = getResourceUseContext().getImportBillList();
        if (CollectionUtils.isNotEmpty(resourceBills)) {
            changeCount += writeToCostChangeRecords(resourceBills, false);
        }

        // 需要删除单据
        Set<Long> needDelIdSet = getResourceUseContext().getNeedDelIdSet();
        if (!needDelIdSet.isEmpty()) {
            // Deleted ids are loaded in chunks of 20000, so 45000 ids give three loads of 20000,
            // 20000 and 5000, each written and saved on its own.
            List<List<Long>> partitions = Lists.partition(new ArrayList<>(needDelIdSet), 20000);
            for(List<Long> partition:partitions){
                // Full bills must be loaded because the deletion set holds only ids, while writing
                // needs entry rows, bill number, org, cost center and booking date.
                DynamicObject[] delResourceBills = BusinessDataServiceHelper.load(partition.toArray(),
                        EntityMetadataCache.getDataEntityType("sca_resourceuse"));
                List<DynamicObject> delResourceList = new ArrayList<>(delResourceBills.length);
                CollectionUtils.addAll(delResourceList, delResourceBills);
                if (!CadEmptyUtils.isEmpty(delResourceBills)) {
                    changeCount += writeToCostChangeRecords(delResourceList, true);
                }
            }
        }

        getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("写成本变更记录%s条。", "ScaResourceWriteCostChangeConfigAction_1", "macc-cad-mservice", new Object[0]), changeCount));
    }

    /**
     * Makes two passes over the bills: the first gathers cost object and source bill ids so that
     * settlement can be looked up in bulk, and the second builds records. Returns the number of
     * records passed to save; with no match, save still receives an empty array and 0 is returned.
     */
    private int writeToCostChangeRecords(List<DynamicObject> costChangedBills, Boolean isDeleted) {
        List<DynamicObject> costChangedRecs = new ArrayList<>(10);

        List<Long> srcbillIds = new ArrayList<>(10);
        List<Long> exitCostObject = new ArrayList<>(10);
        for (DynamicObject costChangedBill : costChangedBills) {
            // Assumes every bill has at least one entry row; only the first row's cost object is
            // used.
            DynamicObject entryEntity = costChangedBill.getDynamicObjectCollection("entryentity").get(0);
            // The field may hold a loaded reference object or a bare id, and both forms yield the
            // cost object id.
            Long costObjectId = entryEntity.get("costobject") instanceof DynamicObject ? entryEntity.getLong("costobject.id") : entryEntity.getLong("costobject");
            exitCostObject.add(costObjectId);
            srcbillIds.add(costChangedBill.getLong("srcbillid"));
        }

        List<Long> settlChangeRecords = getChangeRecordBySettled(srcbillIds);

        List<Long> settlCostObjects = CostObjectHelper.getSettlCostObject(exitCostObject);
        for (DynamicObject changeBill : costChangedBills) {
            DynamicObject entryEntity = changeBill.getDynamicObjectCollection("entryentity").get(0);
            Long costObjectId = entryEntity.get("costobject") instanceof DynamicObject ? entryEntity.getLong("costobject.id") : entryEntity.getLong("costobject");
            if (settlCostObjects.contains(costObjectId)) {
                // A deleted bill whose source bill has no settled change record is skipped, while
                // imported bills on settled cost objects always get a record.
                if (isDeleted && !settlChangeRecords.contains(changeBill.getLong("srcbillid"))) {
                    continue;
                }
                // 成本对象结算，成本变更记录中存在结算变更记录，则需要生成成本变更记录
                DynamicObject costChange = getCostChange(changeBill);
                // The lookup key joins bill number and source bill id with a hyphen, for example
                // bill "B01" with source 123 gives "B01-123"; a missing key leaves the change text
                // null.
                String key = changeBill.getString("billno") + "-" + changeBill.get("srcbillid");
                String changeText = (String) getResourceUseContext().getCostChangeContentMap().get(key);
                costChange.set("changecontext", changeText);
                costChange.set("costobject", costObjectId);
                costChangedRecs.add(costChange);
            }
        }
        // 保存成本变更记录单据
        SaveServiceHelper.save(costChangedRecs.toArray(new DynamicObject[0]));
        return costChangedRecs.size();
    }

    /**
     * Builds an unsaved record from the bill's org, cost center, source bill id and booking date,
     * stamped with the current user and time; the caller adds change text and cost object before
     * saving.
     */
    private DynamicObject getCostChange(DynamicObject newBill) {
        DynamicObject costChange = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
        costChange.set("org", newBill.get("org"));
        costChange.set("costcenter", newBill.get("costcenter"));
        costChange.set("sourcebill", newBill.getLong("srcbillid"));
        costChange.set("businessbill", "sca_resourceuse");
        costChange.set("creator", RequestContext.get().getUserId());
        costChange.set("createtime", TimeServiceHelper.now());
        costChange.set("sourcebiztime", newBill.get("bookdate"));
        return costChange;
    }
}

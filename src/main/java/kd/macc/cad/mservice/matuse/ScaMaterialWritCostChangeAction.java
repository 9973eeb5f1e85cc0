package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 材料耗用归集差异化数据反馈: writes the cost change records that the earlier steps of a
 * batch gathered in the context. Records already made (sca_costchangerecord) are saved as they are; a
 * deleted material usage bill gets a record per cost object of its rows when its source bill was settled.
 */
public class ScaMaterialWritCostChangeAction extends BaseImportDataAction {

    @Override
    protected void doExecute() {
        // An empty list skips the report log and both writes.
        List<DynamicObject> costChangedRecords = getMatUseContext().getCostChangedRecords();
        if (costChangedRecords.isEmpty()) {
            return;
        }
        getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("写成本变更记录", "ScaMaterialWritCostChangeAction_0", "macc-cad-mservice", new Object[0]));
        List<DynamicObject> records = new ArrayList<>(costChangedRecords.size());
        DynamicObjectCollection delBillRows = new DynamicObjectCollection();
        for (DynamicObject changed : costChangedRecords) {
            // Only objects of type sca_costchangerecord are saved as they are; every other object
            // is read as a deleted bill with header fields and an "entryentity" collection.
            if ("sca_costchangerecord".equals(changed.getDataEntityType().getName())) {
                records.add(changed);
                continue;
            }
            // 删除的材料耗用归集单：按分录的成本核算对象记录
            for (DynamicObject row : changed.getDynamicObjectCollection("entryentity")) {
                // One row per entry row: a bill with three entry rows gives three rows that share
                // org, cost center, source bill and book date.
                DynamicObject delRow = new DynamicObject();
                delRow.set("org", changed.getLong("org"));
                delRow.set("costcenter", changed.getLong("costcenter"));
                delRow.set("sourcebillid", changed.getLong("sourcebillid"));
                delRow.set("bookdate", changed.getDate("bookdate"));
                delRow.set("costobject", row.getLong("costobject"));
                delBillRows.add(delRow);
            }
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        if (!delBillRows.isEmpty()) {
            writeCostChangeRecForDel(delBillRows);
        }
        // The logged count is the number of records saved directly; rows built from deleted bills
        // are not in it.
        getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("写成本变更记录%s条。", "ScaMaterialWritCostChangeAction_1", "macc-cad-mservice", new Object[0]), records.size()));
        // Cleared only after both writes return, so a later action on the same context does not
        // write them again; an exception leaves the list as it is.
        costChangedRecords.clear();
    }
}

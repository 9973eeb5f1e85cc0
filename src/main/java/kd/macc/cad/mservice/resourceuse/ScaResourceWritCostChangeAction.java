/*
 * Saves the cost change records collected in the context, logging a report step before saving and
 * the record count afterwards.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ScaResourceWritCostChangeAction extends AbstractResourceUseAction{

    @Override
    protected void doExecute() {
        this.getResourceUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("写成本变更记录", "ScaResourceWritCostChangeAction_0", "macc-cad-mservice", new Object[0]));
        List<DynamicObject> costChangedRecords = this.getResourceUseContext().getCostChangedRecords();
        if (!costChangedRecords.isEmpty()) {
            // Splits the list into consecutive chunks of at most 1000 and saves each chunk in its
            // own call; for example 2500 records give three saves of 1000, 1000 and 500.
            List<List<DynamicObject>> lists = Lists.partition(costChangedRecords, 1000);
            for (List<DynamicObject> tempList : lists) {
                SaveServiceHelper.save(tempList.toArray(new DynamicObject[0]));
            }
        }
        // Logged even when the list is empty, in which case the count reads 0.
        this.getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("写成本变更记录%s条。", "ScaResourceWritCostChangeAction_1", "macc-cad-mservice", new Object[0]), costChangedRecords.size()));
    }
}

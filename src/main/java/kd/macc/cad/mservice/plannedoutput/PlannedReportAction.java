/*
 * Saves the collect report held in the planned context as a single record, converted with
 * transfer2Dynamic(TRUE). When collect reports are disabled, nothing is saved.
 */
package kd.macc.cad.mservice.plannedoutput;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;

/**
 * 计划产量归集报告
 *
 */
public class PlannedReportAction extends AbstractPlannedAction {

    /**
     * 保存归集报告
     */
    @Override
    protected void doExecute() {
        if (!CollectReportHelper.disableCollectReport()) {
            CollectReport collectReport = getPlannedContext().getCollectReport();
            SaveServiceHelper.save(new DynamicObject[]{collectReport.transfer2Dynamic(Boolean.TRUE)});
        }
    }
}

/*
 * When the collect report is enabled, turns the context's collect report into a dynamic object and
 * saves it; when it is disabled, nothing is saved.
 */
package kd.macc.cad.mservice.planresource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;

/**
 * 报告
 */
public class PlanResourceReportAction extends AbstractPlanResourceAction {

    @Override
    protected void doExecute() {
        // 启用采集报告时保存报告
        if (!CollectReportHelper.disableCollectReport()) {
            CollectReport collectReport = getPlanResourceContext().getCollectReport();
            SaveServiceHelper.save(new DynamicObject[]{collectReport.transfer2Dynamic(Boolean.TRUE)});
        }
    }
}

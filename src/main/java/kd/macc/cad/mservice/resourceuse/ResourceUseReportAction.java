/*
 * Final step that saves the context's collect report as a single DynamicObject, built with
 * transfer2Dynamic(TRUE), unless CollectReportHelper.disableCollectReport() returns true, in which
 * case nothing is written.
 */
package kd.macc.cad.mservice.resourceuse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;

public class ResourceUseReportAction extends AbstractResourceUseAction {
    @Override
    protected void doExecute() {
        if(!CollectReportHelper.disableCollectReport()){
            CollectReport collectReport = this.getResourceUseContext().getCollectReport();
            DynamicObject dyn = collectReport.transfer2Dynamic(Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[]{dyn});
        }
    }
}

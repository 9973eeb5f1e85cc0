/*
 * Saves the collect report held in the shared context as one record, unless
 * CollectReportHelper.disableCollectReport() returns true.
 */
package kd.macc.cad.mservice.matuse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;

public class MaterialReportAction extends AbstractMatUseAction {
	
	private final Log logger = LogFactory.getLog(MaterialReportAction.class);
	

	@Override
	protected void doExecute() {
		// When this returns true, nothing is saved.
		if (CollectReportHelper.disableCollectReport()) {
			return;
		}
		
		// 保存数据	
		CollectReport collectReport = getMatUseContext().getCollectReport();
		// Everything logged into the context's report is converted into this single object.
		DynamicObject dyReport = collectReport.transfer2Dynamic(Boolean.TRUE);
		SaveServiceHelper.save(new DynamicObject[] { dyReport });
		
	}
	
}

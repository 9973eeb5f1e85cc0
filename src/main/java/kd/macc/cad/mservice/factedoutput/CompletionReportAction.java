/*
 * Saves the context's collect report as a record in a transaction of its own, and does nothing
 * when collect reports are disabled.
 */
package kd.macc.cad.mservice.factedoutput;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;

public class CompletionReportAction extends AbstractCompletionAction {
    private final Log logger = LogFactory.getLog(CompletionReportAction.class);

    @Override
    protected void doExecute() {
        // When reports are disabled, nothing is written and the report stays only in memory.
        if (CollectReportHelper.disableCollectReport()) return;
        CollectReport collectReport = this.getCompletionContext().getCollectReport();
        try (// 要做成独立事务，不受其他事务影响
             TXHandle requiresNew = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{collectReport.transfer2Dynamic(Boolean.TRUE)});
        }

    }
}

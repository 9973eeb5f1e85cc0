/*
 * Takes the material use bills collected in the shared context and keeps only the ids that are
 * stored in aca_matalloc with confirmed allocation status. It pushes them to eca_costcarrybill
 * through a BOTP push-and-save inside a transaction. On failure it builds one message from the
 * overall result and each failed source bill, writes it to the collect report, marks the
 * transaction for rollback and throws. It relies on earlier actions having filled getMatUseBills.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * @Description 材料耗用分配下推成本结转单
 */
public class EcaMatUseToCarryAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(EcaMatUseToCarryAction.class);

    @Override
    protected void doExecute() {
        refreshProgress(ResManager.loadKDString("材料耗用分配下推成本结转单开始。",
                "EcaMatUseToCarryAction_0", "macc-cad-mservice", new Object[0]), 9, 10, true);

        List<DynamicObject> matUseBills = this.getMatUseContext().getMatUseBills();
        // The value -1 in the log tells a null list apart from an empty one; both end the action
        // with no push.
        logger.info("待生成结转单数量：{}", matUseBills == null ? -1 : matUseBills.size());
        if (matUseBills == null || matUseBills.isEmpty()) {
            return;
        }

        Set<Object> allocIds = new HashSet<>(16);
        // Collecting primary keys into a set drops duplicates before they are used in the id
        // filter.
        matUseBills.forEach(p -> allocIds.add(p.getPkValue()));
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", allocIds),
                new QFilter("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())};

        // This re-reads the database, so bills that were never saved or are not confirmed drop out
        // here without any report entry.
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("aca_matalloc", filters, null, -1);
        List<ListSelectedRow> selectedRows = new ArrayList<>(10);
        for (Object primaryKey : primaryKeys) {
            selectedRows.add(new ListSelectedRow(primaryKey));
        }
        logger.info("存在{}材料分配单据下推到成本结转单", selectedRows.size());
        // If no bill is confirmed, the action returns without pushing or logging to the report.
        if (selectedRows.isEmpty()) {
            return;
        }

        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("aca_matalloc");
        pushArgs.setTargetEntityNumber("eca_costcarrybill");
        pushArgs.setHasRight(true);
        // The conversion report fills getBillReports, which pushErrorMsgHandle reads to collect
        // the failure text for each bill.
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);
        // 开启事务，进行下推
        try (TXHandle txHandle = TX.required()) {
            try {
                ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
                if (!pushResult.isSuccess()) {
                    StringBuilder errMessage = pushErrorMsgHandle(pushResult);
                    this.getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("下推成本结转单",
                            "EcaMatUseToCarryAction_2", "macc-cad-mservice", new Object[0]));
                    String errorMsg = String.format(ResManager.loadKDString("自动下推失败：%s。", "EcaMatUseToCarryAction_1",
                            "macc-cad-mservice", new Object[0]), errMessage.toString());
                    this.getMatUseContext().getCollectReport().logCheckDesc(errorMsg);
                    throw new KDBizException(errorMsg);
                }
            } catch (Exception e) {
                // Rollback is marked before rethrowing, so bills saved by pushAndSave in this
                // transaction are undone. This covers both the KDBizException built above and any
                // exception from the push itself.
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * Appends the overall result message, then the fail message of each unsuccessful source bill,
     * with no separator between them. Each of those bill messages is also logged as an error.
     */
    private StringBuilder pushErrorMsgHandle(ConvertOperationResult pushResult) {
        StringBuilder errMessage = new StringBuilder();
        errMessage.append(pushResult.getMessage());
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            if (!billReport.isSuccess()) {
                String billMessage = billReport.getFailMessage();
                logger.error("下推成本结转单失败：{}", billMessage);
                errMessage.append(billMessage);
            }
        }

        return errMessage;
    }
}

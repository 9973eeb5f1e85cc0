/*
 * Saves the completion bills gathered in the context, either with validation or straight through
 * SaveServiceHelper, in batches of 300 when there are more than 900. Outsourced completion bills
 * and fee-absorption cost bills are then saved together in one transaction that is rolled back if
 * either part fails. The context's success count becomes its earlier value plus the saves made
 * here, and that total is logged to the collect report.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

public class CompletionSaveAction extends AbstractCompletionAction {
    private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);

    @Override
    protected void doExecute() {
        this.getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("保存归集到的完工产量归集单", "CompletionSaveAction_6", "macc-cad-mservice", new Object[0]));
        List<DynamicObject> factnedBills = this.getCompletionContext().getFactnedBills();
        // The "factImportSaveValid" background parameter defaults to "1", which selects the
        // validating save() path.
        boolean saveValidate = "1".equals(CadBgParamUtils.getCadBgParamForString("factImportSaveValid", "1"));
        int saveSize = factnedBills.size();
        int batchSize = 300;
        int successSize = 0;
        // The count of the earlier batches; save() below adds its own saves to it as it goes.
        int successBefore = this.getCompletionContext().getSuccessNum();
        // Up to 900 bills are saved in a single call. Above that, for example with 1000 bills,
        // batchCount is 1000/300+1 = 4, giving ranges 0-300, 300-600, 600-900 and 900-1000,
        // because the last batch always ends at saveSize.
        if (saveSize <= batchSize * 3) {
            if (saveValidate) {
                successSize += save(factnedBills, this.getCompletionContext().getCollectReport());
            } else {
                Object[] obj = SaveServiceHelper.save(factnedBills.toArray(new DynamicObject[]{}));
                successSize += obj == null ? 0 : obj.length;
            }
        } else {
            int batchCount = saveSize / batchSize + 1;
            for (int i = 0; i < batchCount; i++) {
                int startCount = i * batchSize;
                int endCount = (i + 1) * batchSize;
                if (i == (batchCount - 1)) {
                    endCount = saveSize;
                }
                List<DynamicObject> batchBillList = factnedBills.subList(startCount, endCount);
                if (saveValidate) {
                    successSize += save(batchBillList, this.getCompletionContext().getCollectReport());
                } else {
                    Object[] obj = SaveServiceHelper.save(batchBillList.toArray(new DynamicObject[]{}));
                    successSize += obj == null ? 0 : obj.length;
                }
            }
        }

        // 保存委外完工入库单和费用吸收成本单,保证事务一致
        try (TXHandle txHandle = TX.required()) {
            try {
                // 委外完工入库单
                List<DynamicObject> wwCompletions = this.getCompletionContext().getWwCompletions();
                // Fee-absorption bills are saved only inside this block, so they are skipped
                // whenever there are no outsourced completion bills.
                if (wwCompletions.size() > 0) {
                    List<List<DynamicObject>> partitions = Lists.partition(wwCompletions, batchSize);
                    for (List<DynamicObject> partition : partitions) {
                        OperationResult operateResult = OperationServiceHelper.executeOperate(
                                "save", "cad_factnedoutputbill", partition.toArray(new DynamicObject[]{}),
                                OperateOption.create());
                        // Any failed save operation on a partition throws. Control then drops to
                        // the catch, which rolls back both the outsourced and fee bills saved so
                        // far.
                        if (!operateResult.isSuccess()) {
                            throw new KDBizException(ResManager.loadKDString("保存完工入库归集单失败。", "CompletionSaveAction_27", "macc-cad-mservice", new Object[0]));
                        }
                    }
                    // 费用吸收成本单
                    List<DynamicObject> feeAbsorbs = this.getCompletionContext().getFeeAbsorbs();
                    List<List<DynamicObject>> feePartitions = Lists.partition(feeAbsorbs, batchSize);
                    for (List<DynamicObject> feePartition : feePartitions) {
                        SaveServiceHelper.save(feePartition.toArray(new DynamicObject[]{}));
                    }

                    // Only outsourced completion bills are added to the count; fee-absorption
                    // bills are not counted.
                    successSize += wwCompletions.size();
                }
            } catch (Exception e) {
                // The exception is not rethrown, so the action carries on to set the count without
                // the outsourced bills. The error message is shown as a tip in the report.
                txHandle.markRollback();
                logger.info("委外完工入库、费用吸收成本单保存失败!{}", e);
                this.getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("保存错误", "CompletionSaveAction_28", "macc-cad-mservice", new Object[0]),
                        e.getMessage());
            }
        }
        // Adds this action's saves to the count read before saving.
        this.getCompletionContext().setSuccessNum(successBefore + successSize);

        this.getCompletionContext().getCollectReport().logCheckDesc(
                String.format(ResManager.loadKDString("%s条完工产量归集单保存成功。", "CompletionSaveAction_7", "macc-cad-mservice", new Object[0]), successSize)
        );
    }

}

/*
 * Saves the collected work-quantity bills into sca_workqtycollec and reports progress and counts
 * through the shared work-quantity context. An empty bill list, or any bill without a cost driver,
 * ends the run early. When collection config ids are present, existing status "C" bills in the
 * same scope are deleted first. The deletion and the saves run in one transaction, and saves are
 * split into batches of 300 once there are more than 900 bills.
 */
package kd.macc.cad.mservice.workqty;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

// 作业数量-保存业务数据动作类
public class WorkQtySaveAction extends AbstractWorkQtyAction {


    private static final Log logger = LogFactory.getLog(WorkQtySaveAction.class);

    @Override
    protected void doExecute() {
        //作业数量保存中，请稍候。
        refreshProgress(ResManager.loadKDString("作业数量保存中，请稍候。", "WorkQtySaveAction_0", "macc-cad-mservice", new Object[0]), 11, 14, false);

        // The bills to save and the scope arguments both come from the context, so an earlier step
        // must have filled it.
        List<DynamicObject> workQtyBills = getWorkQtyContext().getWorkQtyCollectBills();
        WorkQtyArgs workQtyArgs = getWorkQtyContext().getWorkQtyArgs();
        Set<Long> collectConfigIds = workQtyArgs.getCollectConfigIds();

        // With nothing to save, the run reports completion and returns before the transaction
        // opens, so no existing bills are deleted.
        if (CadEmptyUtils.isEmpty(workQtyBills)) {
            //操作完成，归集结束。
            refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "WorkQtySaveAction_1", "macc-cad-mservice", new Object[0]), -1, 0, false);
            return;
        }

        // 若存在成本动因为空，则提示报错
        boolean isCostDriverEmpty = false;
        // The check runs before the transaction opens, so a rejected import deletes nothing. An
        // empty cost driver can be null, an empty Long id or an empty DynamicObject.
        for (DynamicObject workBill : workQtyBills) {
            Object costDriver = workBill.get("costdriver");

            if (costDriver == null) {
                isCostDriverEmpty = true;
            } else if (costDriver instanceof Long && CadEmptyUtils.isEmpty((Long) costDriver)) {
                isCostDriverEmpty = true;
            } else if (costDriver instanceof DynamicObject && CadEmptyUtils.isEmpty((DynamicObject) costDriver)) {
                isCostDriverEmpty = true;
            }

            // The first bill with an empty cost driver writes an error type and message into the
            // context's result info and stops the whole import, so no bill is saved.
            if (isCostDriverEmpty) {
                Map<String, String> resultInfo = getWorkQtyContext().getResultInfo();
                resultInfo.put("type", "error");
                resultInfo.put("msg", ResManager.loadKDString("引入失败，存在成本动因为空的单据", "WorkQtySaveAction_2", "macc-cad-mservice", new Object[0]));
                //操作完成，归集结束。
                refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "WorkQtySaveAction_1", "macc-cad-mservice", new Object[0]), -1, 0, false);
                return;
            }

        }

        logger.info("作业数量内部系统引入-引入的归集单数量：{}", workQtyBills.size());

        // The deletion and every batch save share this transaction, so if any save fails the
        // deleted bills come back on rollback.
        TXHandle txHandle = TX.required();
        try {
            // 先删除该组织、成本中心、归集方案下引入时间范围内已审核的归集单
            if (!CadEmptyUtils.isEmpty(collectConfigIds)) {
                QFilter qFilter = new QFilter("billstatus", "=", "C");
                qFilter.and("org", "=", workQtyArgs.getAcctOrgId());
                qFilter.and("costcenter", "in", workQtyArgs.getCostCenterIds());
                qFilter.and("collconfig", "in", collectConfigIds);
                // The bizdate range is read from system parameters for the accounting org and app
                // number, limiting deletion to the import time window.
                qFilter.and(SysParamHelper.getImportTimeScope(workQtyArgs.getAcctOrgId(), "bizdate", workQtyArgs.getAppNum()));
                int deleteSize = DeleteServiceHelper.delete("sca_workqtycollec", qFilter.toArray());
                // The context keeps the deleted count, which is separate from the added count set
                // after commit.
                getWorkQtyContext().setDelNum(deleteSize);
            }

            int saveSize = workQtyBills.size();
            // 每次保存的单据数量
            int batchSize = 300;

            // Up to 900 bills (three batches' worth) go in a single save call.
            if (saveSize <= batchSize * 3) {
                // 单据数量不多时一次保存
                save(workQtyBills);
            } else {
                //总共保存的次数
                int batchCount = saveSize / batchSize + 1;

                // For example, 1000 bills give batchCount = 1000 / 300 + 1 = 4, with slices 0-300,
                // 300-600, 600-900 and finally 900-1000, because the last pass takes endCount from
                // saveSize.
                for (int i = 0 ; i < batchCount ; i++) {
                    int startCount = i * batchSize;
                    int endCount = (i + 1) * batchSize;

                    //最后剩下的单据
                    if (i == batchCount - 1) {
                        endCount = saveSize;
                    }

                    // subList returns a view over the original list rather than a copy.
                    List<DynamicObject> batchBillList = workQtyBills.subList(startCount, endCount);
                    save(batchBillList);
                }
            }

        } catch (Exception e) {
            // Marking rollback before rethrowing undoes the deletion and any batches already
            // saved.
            txHandle.markRollback();
            throw e;
        }finally {
            txHandle.close();
        }

        // The added count is the full list size and is only set when no exception escaped the
        // transaction.
        getWorkQtyContext().setAddNum(workQtyBills.size());
        //操作完成，归集结束。
        refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "WorkQtySaveAction_1", "macc-cad-mservice", new Object[0]), -1, 0, false);
    }


    /**
     * Runs the platform "save" operation on the given bills. A failed result is logged and turned
     * into a KDBizException, which makes the caller roll back.
     */
    private void save(List<DynamicObject> workQtyBills){
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "sca_workqtycollec", workQtyBills.toArray(new DynamicObject[0]), OperateOption.create());
        if (!operateResult.isSuccess()) {
            String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
            logger.error("保存失败。" + errorInfo);
            throw new KDBizException(errorInfo);
        }
    }

}

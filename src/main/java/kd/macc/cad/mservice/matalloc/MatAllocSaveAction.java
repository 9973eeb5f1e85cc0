/*
 * Saves the material allocation bills collected in this run. It looks up the cost account for the
 * run's account id and app number, and stops with an error in the collect report if none is found.
 * Each new bill in the context's add list is stamped with the account's number, id, currency and
 * current period. The add list and the update list are then saved in chunks. Progress moves
 * forward one step before and after saving, and the report records how many new bills were saved.
 */
package kd.macc.cad.mservice.matalloc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;

/**
 * 保存归集结果的数据
 *
 */
public class MatAllocSaveAction extends AbstractMatAllocAction{

    private static final Log logger = LogFactory.getLog(MatAllocImportPzAction.class);

    /**
     * Chunk size for each SaveServiceHelper.save call; for example 12000 bills are saved as 5000,
     * 5000 and 2000.
     */
    private static final Integer BATCH_SIZE = 5000;

    @Override
    protected void doExecute() {

        getMatAllocContext().getCollectReport().logReportDetail(ResManager.loadKDString("保存归集到的材料耗用分配单","MatAllocSaveAction_0","macc-cad-mservice",new Object[0]));

        MatAllocArgs matAllocArgs = getMatAllocContext().getMatAllocArgs();
        DynamicObject costAccount = CostAccountHelper.getCostAccountInfo(matAllocArgs.getCostAccountId(), matAllocArgs.getAppNum());
        // Without an account, no bill can be stamped, so the action logs the error and returns
        // before anything is saved.
        if (costAccount == null) {
            getMatAllocContext().getCollectReport().logError(new Throwable(),ResManager.loadKDString("未找到启动实际成本的成本账簿信息。","MatAllocSaveAction_1","macc-cad-mservice",new Object[0]));
            return;
        }

        List<DynamicObject> matAllocBills = getMatAllocContext().getNeedAddList();

        long costAccountId = costAccount.getLong("id");
        String costAccountNum = costAccount.getString("canumber");
        long currencyId = costAccount.getLong("currency");
        long currentPeriodId = costAccount.getLong("currentperiod");

        for (DynamicObject matAllocBill : matAllocBills) {
            // The bill number gets the account number and a dash in front; for example account
            // "CA01" and bill "0005" give "CA01-0005". Only the add list is stamped; bills in the
            // update list keep their values.
            matAllocBill.set("billno", costAccountNum.concat("-").concat(matAllocBill.getString("billno")));
            matAllocBill.set("costaccount", costAccountId);
            matAllocBill.set("currency", currencyId);
            matAllocBill.set("period", currentPeriodId);
        }

        // Passing true with 1 adds one step to the current progress; a total of 0 is passed for
        // it.
        refreshProgress(ResManager.loadKDString("保存归集的数据", "MatAllocSaveAction_2", "macc-cad-mservice", new Object[0]), 1, 0, true);

        // Lists.partition returns consecutive sublists, and only the last one can be shorter than
        // BATCH_SIZE.
        List<List<DynamicObject>> partAllocBills = Lists.partition(matAllocBills, BATCH_SIZE);
        for (List<DynamicObject> partAllocBill : partAllocBills) {
            SaveServiceHelper.save(partAllocBill.toArray(new DynamicObject[0]));
        }

        List<List<DynamicObject>> needUpdateLists = Lists.partition(getMatAllocContext().getNeedUpdateList(), BATCH_SIZE);
        for (List<DynamicObject> needUpdateList : needUpdateLists) {
            SaveServiceHelper.save(needUpdateList.toArray(new DynamicObject[0]));
        }

        refreshProgress(ResManager.loadKDString("归集单保存成功。", "MatAllocSaveAction_3", "macc-cad-mservice", new Object[0]), 1, 0, true);

        // The count logged covers new bills only; saved updates are not counted.
        getMatAllocContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("“%s”条材料耗用分配单保存成功。","MatAllocSaveAction_4","macc-cad-mservice",new Object[0]),matAllocBills.size()));

    }
}

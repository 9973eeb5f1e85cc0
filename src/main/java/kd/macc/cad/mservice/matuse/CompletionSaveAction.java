/*
 * Saves the material use bills built during a completion confirmation import. Before saving, it
 * logs the bill numbers from the context's new bill list. It then saves them inside a new
 * transaction, moving progress forward one step before and after. On any failure it marks the
 * transaction for rollback, shows the error on the progress entry and rethrows. After the
 * transaction block it adjusts cost centres for the context's cost object set, then logs how many
 * bills were saved.
 */
package kd.macc.cad.mservice.matuse;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.MultiPartCcHelper;
import kd.macc.cad.common.helper.ProgressHelper;

/**
 * 完工确认单数据引入-保存
 *
 */
public class CompletionSaveAction extends AbstractMatUseAction {

    private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);

    @Override
    protected void doExecute() {
        getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("保存归集到的材料耗用归集单。","CompletionSaveAction_14","macc-cad-mservice",new Object[0]));
        String progressId = getMatUseContext().getMatUseArgs().getProgressId();
        List<DynamicObject> matUseBills = getMatUseContext().getNewBillList();

        List<String> billNos = matUseBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.toList());
        logger.info("资源耗用量归集内部系统引入-引入的归集单编号：{}", billNos);

        // A separate transaction keeps these saves apart from any transaction the caller already
        // has open.
        TXHandle txHandle = TX.requiresNew();
        try {
            refreshProgress(ResManager.loadKDString("保存归集的数据", "CompletionSaveAction_4", "macc-cad-mservice", new Object[0]), 1, 0, true);
            int saveSize = matUseBills.size();
            int batchSize = 300;
            // Up to 900 bills go in one call; above that, they are split into slices of 300.
            if (saveSize <= batchSize * 3) {
                SaveServiceHelper.save(matUseBills.toArray(new DynamicObject[0]));
            } else {
                // For example, 1000 bills give 1000/300+1 = 4 slices: 0–300, 300–600, 600–900 and
                // 900–1000.
                int batchCount = saveSize / batchSize + 1;

                for (int i = 0; i < batchCount; i++) {
                    int startCount = i * batchSize;
                    int endCount = (i + 1) * batchSize;

                    // The last slice always ends at the list size and takes whatever is left over.
                    if (i == batchCount - 1) {
                        endCount = saveSize;
                    }

                    List<DynamicObject> batchBillList = matUseBills.subList(startCount, endCount);
                    SaveServiceHelper.save(batchBillList.toArray(new DynamicObject[0]));
                }
            }
            refreshProgress(ResManager.loadKDString("归集单保存成功。", "CompletionSaveAction_26", "macc-cad-mservice", new Object[0]), 1, 0, true);
        } catch (Exception e) {
            txHandle.markRollback();
            ProgressHelper.showError(progressId,e.getMessage());
            throw e;
        } finally {
            txHandle.commit();
            txHandle.close();
        }

        //调整归集单成本中心和合并成本中心
        MultiPartCcHelper.resolveMultipartCc(getMatUseContext().getCostObjCcSet());

        // The count is the size of the whole new bill list.
        getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("%s条材料耗用归集单保存成功。","CompletionSaveAction_21","macc-cad-mservice",new Object[0]),matUseBills.size()));

    }
}

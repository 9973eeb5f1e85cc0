/*
 * Saves every planned-output bill collected in the shared context, logging their numbers and
 * reporting how many were saved. Up to 900 bills go in one save call, while larger lists are split
 * into 300-bill slices whose success counts are summed.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CompletionSaveAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);

    @Override
    protected void doExecute() {
        getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("保存归集到的计划产量归集单", "CompletionSaveAction_8", "macc-cad-mservice"));
        getPlannedContext().getPlannedArgs().getProgressId();
        List<DynamicObject> planOutBills = getPlannedContext().getPlanOutPutBills();
        List<String> billNos = planOutBills.stream()
                .map(dynamicObject -> dynamicObject.getString("billno"))
                .collect(Collectors.toList());
        logger.info("计划产量归集内部系统引入-引入的归集单编号：{}", billNos);
        int saveSize = planOutBills.size();
        int batchSize = 300;
        int successSize = 0;
        if (saveSize <= 3 * batchSize) {
            successSize += save(planOutBills, getPlannedContext().getCollectReport());
        } else {
            // For example, 1000 bills give 1000/300+1 = 4 slices: 0-300, 300-600, 600-900 and
            // 900-1000, the last end set to the list size.
            int batchCount = saveSize / batchSize + 1;
            for (int i = 0; i < batchCount; i++) {
                int startCount = i * batchSize;
                int endCount = (i + 1) * batchSize;
                if (i == batchCount - 1) {
                    endCount = saveSize;
                }
                // subList is a view over the shared list, so each slice is taken without copying.
                List<DynamicObject> batchBillList = planOutBills.subList(startCount, endCount);
                successSize += save(batchBillList, getPlannedContext().getCollectReport());
            }
        }
        getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("%s条计划产量归集单保存成功。", "CompletionSaveAction_22", "macc-cad-mservice"), successSize));
    }
}

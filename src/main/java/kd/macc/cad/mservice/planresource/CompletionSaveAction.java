/*
 * Saves the bills in the context's import list and records in the collect report how many were
 * saved. A background parameter that defaults to on chooses the inherited validated save, which
 * logs failed bills. When it is off, a direct save without validation is used instead. Lists over
 * 900 bills are saved in batches of 300.
 */
package kd.macc.cad.mservice.planresource;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * @Description 保存归集到的计划资源归集单
 */
public class CompletionSaveAction extends  AbstractPlanResourceAction{

    private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);
    /**
     * 子类的核心动作
     */
    @Override
    protected void doExecute() {
        getPlanResourceContext().getCollectReport().logReportDetail(ResManager.loadKDString("保存归集到的计划资源归集单。", "CompletionSaveAction_31", "macc-cad-mservice", new Object[0]));
        // Progress step 5 of 7, replacing the completed count rather than adding to it.
        refreshProgress(ResManager.loadKDString("保存归集到的计划资源归集单。", "CompletionSaveAction_31", "macc-cad-mservice", new Object[0]), 5,7, false);
        List<DynamicObject> resourceBills = getPlanResourceContext().getImportBillList();
        List<String> billNos = resourceBills.stream()
                .map(dynamicObject -> dynamicObject.getString("billno"))
                .collect(Collectors.toList());
        logger.info("计划资源归集内部系统引入-引入的归集单编号：{}",billNos);

        // 参数开启时走带校验的保存操作，否则直接保存；数量较多时分批保存
        boolean saveValidate = ("1".equals(CadBgParamUtils.getCadBgParamForString("resuseImportSaveValid", "1")) ? true : false);
        int saveSize = resourceBills.size();
        int batchSize = 300;
        int successSize = 0;
        // Up to 900 bills are saved in one call. Above that the list is cut into batches of 300,
        // and the last batch takes the remainder: 901 bills give four batches, 0-300, 300-600,
        // 600-900 and 900-901.
        if (saveSize <= batchSize * 3) {
            if (saveValidate) {
                successSize += save(resourceBills, getPlanResourceContext().getCollectReport());
            } else {
                Object[] obj = SaveServiceHelper.save(resourceBills.toArray(new DynamicObject[0]));
                // The direct save counts the returned objects and treats a null result as none
                // saved.
                successSize+=obj == null ? 0 : obj.length;
            }
        } else {
            int batchCount = saveSize / batchSize + 1;
            for (int i = 0; i < batchCount; i++) {
                int startCount = i * batchSize;
                int endCount = (i + 1) * batchSize;
                if (i == batchCount - 1) {
                    endCount = saveSize;
                }
                List<DynamicObject> batchBillList = resourceBills.subList(startCount, endCount);
                if (saveValidate) {
                    successSize += save(batchBillList, getPlanResourceContext().getCollectReport());
                } else {
                    Object[] obj = SaveServiceHelper.save(batchBillList.toArray(new DynamicObject[0]));
                    successSize+=obj == null ? 0 : obj.length;
                }
            }
        }
        getPlanResourceContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("%s条计划资源归集单保存成功。", "CompletionSaveAction_32", "macc-cad-mservice", new Object[0]),successSize));
    }
}

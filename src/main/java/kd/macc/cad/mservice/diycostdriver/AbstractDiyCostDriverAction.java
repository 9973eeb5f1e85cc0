/*
 * Base class for each step of a custom cost-driver collection run. A step gets the shared
 * DiyCostDriverContext through setContext, so setContext must be called before execute.
 * refreshProgress updates the progress record named by the args' progressId.
 */
package kd.macc.cad.mservice.diycostdriver;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 自定义动因数据处理Action抽象类
 */
public abstract class AbstractDiyCostDriverAction implements IDiyCostDriverAction {

    /**
     * 该Action执行的上下文对象
     */
    private DiyCostDriverContext diyCostDriverContext;

    /**
     * The step's own work, reached only through execute.
     */
    protected abstract void doExecute();

    @Override
    public void setContext(DiyCostDriverContext diyCostDriverContext) {
        this.diyCostDriverContext = diyCostDriverContext;
    }

    public DiyCostDriverContext getDiyCostDriverContext() {
        return diyCostDriverContext;
    }

    /**
     * 执行
     */
    @Override
    public void execute() {
        // When any step sets continueExecute to false on the shared context, each later step's
        // execute returns without doing work.
        if (diyCostDriverContext.isContinueExecute()) {
            doExecute();
        }
    }

    /**
     * Reads the stored progress for the id and returns quietly when none is stored. Otherwise it
     * writes back the text, completed count, total, unit and a zero duration.
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum) {
        DiyCostDriverContext diyCostDriverContext = getDiyCostDriverContext();
        String progressId = diyCostDriverContext.getDiyCostDriverArgs().getProgressId();
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }

        paramDto.setOpContent(opContent);

        // With isAddNum true the count is added to the stored one, so stored 3 plus 2 gives 5.
        // Otherwise the count replaces it. The flag is unboxed, so it may not be null.
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }

        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }

        paramDto.setUnit(ResManager.loadKDString("步", "AbstractDiyCostDriverAction_0", "macc-cad-mservice"));
        paramDto.setDurationTimes(0);

        // -1 marks the step finished: completed becomes the total, e.g. 14 of 14.
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }

        ProgressHelper.setProgressParam(progressId, paramDto);
    }
}

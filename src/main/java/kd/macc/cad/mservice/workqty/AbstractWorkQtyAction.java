/*
 * Base for the steps of one work-quantity collection run. execute runs the subclass's doExecute
 * only while the shared WorkQtyContext still allows it, and refreshProgress rewrites the progress
 * record stored under the run's progress id. setContext must be called before execute or
 * refreshProgress, because both read the context.
 */
package kd.macc.cad.mservice.workqty;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public abstract class AbstractWorkQtyAction implements IWorkQtyAction{
    /**
     * 上下文
     */
    private WorkQtyContext workQtyContext;

    protected abstract void doExecute();

    @Override
    public void setContext(WorkQtyContext workQtyContext) {
        this.workQtyContext = workQtyContext;
    }

    public WorkQtyContext getWorkQtyContext() {
        return workQtyContext;
    }

    @Override
    public void execute() {
        //是否允许继续执行
        if (workQtyContext.isContinueExecute()) {
            // A step can set continueExecute to false, and then every later step's execute returns
            // without doing anything.
            doExecute();
        }
    }

    /**
     * 刷新进度
     *
     * @param opContent      步骤描述
     * @param nowComplete    步骤完成的单位数量
     * @param total          执行总任务数
     * @param isAddNum       是否支持递增
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum) {
        WorkQtyContext workQtyContext = getWorkQtyContext();
        String progressId = workQtyContext.getWorkQtyArgs().getProgressId();
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        // With no progress record for the id, the method returns and nothing is written.
        if (null == paramDto) {
            return;
        }
        paramDto.setOpContent(opContent);
        //递增式刷新
        if (isAddNum){
            // In additive mode the count is added to the stored value, so a stored 3 plus
            // nowComplete 2 gives 5. Otherwise nowComplete replaces the stored value.
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        }else {
            //更新执行完成数量
            paramDto.setComplete(nowComplete);
        }

        // total is written only when CadEmptyUtils reports it as not empty; otherwise the stored
        // total is kept.
        if(!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }

        paramDto.setUnit(ResManager.loadKDString("步","AbstractWorkQtyAction_0","macc-cad-mservice"));
        //剩余时间,单位：分钟
        paramDto.setDurationTimes(0);
        // A nowComplete of -1 marks the run as finished by setting complete to the total,
        // overriding either mode above.
        if(nowComplete == -1){
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }
}

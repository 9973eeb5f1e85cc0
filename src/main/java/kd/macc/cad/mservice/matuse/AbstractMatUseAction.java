/*
 * Base class for each step in collecting material use bills. A MatUseContext must be injected
 * through setContext before execute is called. The context is shared by all steps, and a step's
 * doExecute runs only while the context allows the run to continue. Subclasses use save to run the
 * platform "save" operation on source bills, and refreshProgress to move the cached progress
 * forward. refreshProgress also copies the percentage and elapsed seconds into the run's collect
 * report row.
 */
package kd.macc.cad.mservice.matuse;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 归集流程中 材料耗用分配归集单 相关的所有操作的抽象父类
 *
 */
public abstract class AbstractMatUseAction implements IMatUseAction{

    private Log logger = LogFactory.getLog(AbstractMatUseAction.class);

    private MatUseContext matUseContext;

    protected abstract void doExecute();

    @Override
    public void execute() {
        // Once a step has stopped the run, every later step in the run becomes a no-op.
        if (matUseContext.isContinueExecute()) {
            doExecute();
        }
    }

    @Override
    public void setContext(MatUseContext matUseContext) {
        this.matUseContext = matUseContext;
    }

    public MatUseContext getMatUseContext() {
        return matUseContext;
    }

    /**
     * An empty or null list returns at once, without logging or calling the operation service.
     */
    protected void save(List<DynamicObject> sourceBills) {
        if(CollectionUtils.isEmpty(sourceBills)) {
            return;
        }

        List<String> billNos = sourceBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.toList());
        logger.info("资源耗用量归集-引入的归集单编号：{}", JSON.toJSONString(billNos));
        // Runs the "save" operation, with its validations, on the entity id taken from the run
        // arguments, rather than writing the rows directly.
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", getMatUseContext().getMatUseArgs().getEntityId(),
                sourceBills.toArray(new DynamicObject[0]), OperateOption.create());
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        if (!operateResult.isSuccess()) {
            String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
            logger.error("保存失败。" + errorInfo);
            // The context is flagged before the exception is thrown, so the caller can tell a
            // validation failure from other errors; the message combines the operation's error
            // details.
            getMatUseContext().setValidate(true);
            throw new KDBizException(errorInfo);
        }
    }


    /**
     * When isAddNum is true, nowComplete is added to the stored completed count; when it is false,
     * it replaces that count. The total is replaced only when the total argument is not empty. If
     * no progress entry exists for the id, nothing is updated, and that includes the report row.
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum) {
        MatUseContext matUseContext = getMatUseContext();
        String progressId = matUseContext.getMatUseArgs().getProgressId();
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);

        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // 总步骤数
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }

        paramDto.setUnit(ResManager.loadKDString("步", "AbstractMatUseAction_0", "macc-cad-mservice", new Object[0]));
        paramDto.setDurationTimes(0);
        // 进度为-1时，直接置为全部完成
        if (nowComplete == -1) {
            // This runs after the total has been updated, so -1 overrides any increment and fills
            // the bar to the newest total.
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
        setReportPressAndDur(progressId);
    }

    /**
     * Copies the progress percentage onto the collect report row, and the elapsed seconds since
     * the row's coldate when that date can be read.
     */
    private void setReportPressAndDur(String progressId) {
        int progress = getProgress(progressId);
        Long id = getMatUseContext().getCollectReport().getId();

        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_colreport", "coldate", qFilter.toArray());
        String duration = "";
        if (dynamicObject != null) {
            Date coldate = dynamicObject.getDate("coldate");
            if (coldate != null) {
                double time = (System.currentTimeMillis() - coldate.getTime()) / 1000d;
                // Elapsed time is cut to whole seconds, but any positive time under one second
                // shows as 1; for example 0.4s gives 1 and 2.7s gives 2. With no coldate, duration
                // stays empty and fduration is left out of the update.
                if (0 < time && time < 1) {
                    time = 1;
                }
                duration = String.valueOf((int) time);
            }
         }
        // requiresNew runs the update in its own transaction, so the report row changes no matter
        // how the caller's transaction ends.
        try(TXHandle handle = TX.requiresNew()) {
            DB.execute(DBRoute.of("cal"), "update t_cad_colreport set fprogress=" + progress + (duration.isEmpty() ? "" : ",fduration=" + duration) + " where fid =" + id);
        }
    }

    public int getProgress(String progressId) {
        if (StringUtils.isEmpty(progressId)) {
            return 0;
        }

        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return 0;
        }

        if (CadEmptyUtils.isEmpty(paramDto.getTotal()) || CadEmptyUtils.isEmpty(paramDto.getComplete())) {
            return 0;
        }
        // The result is a whole percentage cut down, not rounded; for example complete=2 and
        // total=3 gives 66.
        return (int) ((paramDto.getComplete() * 1d / paramDto.getTotal()) * 100);
    }
}

/*
 * Imports material consumption allocation for one accounting org under a per-org mutex and returns
 * a message map built from the run. importMatAlloc takes the "importcollc" lock, delegates to
 * executeImport and releases the lock afterward. executeImport takes the org's cost centers, keeps
 * those the current user may use for the given entity, and runs an ordered list of IMatAllocAction
 * steps against one shared MatAllocContext. MatAllocResultBuilder then reads that context,
 * including its collect report, to produce the result.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.mservice.api.MatAllocConfigService;
import kd.macc.cad.mservice.matalloc.IMatAllocAction;
import kd.macc.cad.mservice.matalloc.MatAllocArgs;
import kd.macc.cad.mservice.matalloc.MatAllocContext;
import kd.macc.cad.mservice.matalloc.MatAllocResultBuilder;

import org.apache.commons.lang3.StringUtils;

public class MatAllocConfigServiceImpl implements MatAllocConfigService{

    private static final Log logger = LogFactory.getLog(MatAllocConfigServiceImpl.class);

    @Override
    public Map<String, String> importMatAlloc(Long acctOrgId, Long costAccountId, String appNum, String entityId, String progressId){


        // Cleared only when the lock is refused, so the finally block releases just a lock this
        // call acquired.
        boolean isGetLock = true;
        // A null org maps to the key "0", so all null-org calls share one lock.
        String lockId = acctOrgId == null ? "0" : acctOrgId.toString();
        try {

            // A non-empty message means another import holds this org's lock; the call returns a
            // "mutex" entry and shows the error on the progress bar.
            String lockErr = SimpleMutexHelper.checkAndRequireXMutex("importcollc", lockId);

            if (StringUtils.isNotEmpty(lockErr)) {
                Map<String, String> errorMsgMap = new HashMap<>(3);
                MsgUtils.putMsg2Map("mutex", lockErr, errorMsgMap);
                isGetLock = false;
                ProgressHelper.showError(progressId, lockErr);
                return errorMsgMap;
            }

            return executeImport(acctOrgId, costAccountId, appNum, entityId, progressId);


        } catch (Exception ex) {
            // Unlike the lock-refused path, any exception here, including one rethrown in
            // fast-fail mode, is shown as a progress error and returned under "tip".
            logger.error("材料耗用归集异常。", ex);
            Map<String, String> errorMsgMap = new HashMap<>(3);
            String errorMsg = String.format(ResManager.loadKDString("导入存在异常:%s。", "MatAllocConfigServiceImpl_0", "macc-cad-mservice", new Object[0]), ex.getMessage());
            MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
            ProgressHelper.showError(progressId, errorMsg);
            return errorMsgMap;
        } finally {
            if (isGetLock) {
                SimpleMutexHelper.releaseXMutex("importcollc", lockId);
            }
        }

    }

    /**
     * Collects cost centers, runs the allocation steps and builds the result; step failures go to
     * the collect report unless the report is disabled.
     */
    private Map<String, String> executeImport(Long acctOrgId, Long costAccountId, String appNum, String entityId, String progressId) {
        // No caller-supplied filter exists here, so the org's cost centers are always the starting
        // set.
        List<Long> costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);

        // The data rule is checked against entityId rather than a fixed bill, and the set removes
        // duplicate ids first.
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(), Collections.singletonList(acctOrgId), Sets.newHashSet(costCenterIds), entityId,appNum);

        MatAllocArgs allocArgs = new MatAllocArgs();
        allocArgs.setProgressId(progressId);
        allocArgs.setAcctOrgId(acctOrgId);
        allocArgs.setCostAccountId(costAccountId);
        allocArgs.setCostCenterIds(enableCostCenters);
        allocArgs.setAppNum(appNum);
        allocArgs.setEntityId(entityId);

        MatAllocContext matAllocContext = new MatAllocContext();
        matAllocContext.setMatAllocArgs(allocArgs);
        matAllocContext.getCollectReport().logBaseInfo(acctOrgId, CollectObjectEnum.MAT_ALLOC,appNum);

        long time = System.currentTimeMillis();

        Boolean startCollConfigScheme = ImportServiceHelper.isStartCollConfigScheme();
        // The step list depends on the app and on whether the collection config scheme is enabled.
        List<IMatAllocAction> matAllocActions = IMatAllocAction.initialize(appNum,startCollConfigScheme);

        // No transaction is opened here; steps run in list order with the same context, and the
        // first exception stops the rest.
        try {
            for (IMatAllocAction matAllocAction : matAllocActions) {
                long actionTime = System.currentTimeMillis();
                matAllocAction.setContext(matAllocContext);
                matAllocAction.execute();
                logger.info("材料耗用分配引入-action：{},耗时：{}ms", matAllocAction.getClass().getSimpleName(), System.currentTimeMillis() - actionTime);
            }
        } catch (Exception e) {
            logger.error("材料耗用分配异常。", e);
            //快速失败逻辑
            if (CollectReportHelper.disableCollectReport()) {
                // When the collect report is disabled the failure propagates to importMatAlloc
                // instead of being recorded.
                throw e;
            }
            String message = e.getMessage();
            // Validation failures are saved to the report with a tip and a failed status; other
            // errors are logged to the report as internal system errors.
            if (matAllocContext.isValidate()) {
                matAllocContext.getCollectReport().logTip(ResManager.loadKDString("提示", "MatAllocConfigServiceImpl_1", "macc-cad-mservice", new Object[0]), message);
                matAllocContext.getCollectReport().logCheckDesc(ResManager.loadKDString("数据校验发现错误。", "MatAllocConfigServiceImpl_2", "macc-cad-mservice", new Object[0]));
                matAllocContext.getCollectReport().setError(true);
                matAllocContext.getCollectReport().logStatusChange(CollectStatus.FAILURE, ResManager.loadKDString("提示", "MatAllocConfigServiceImpl_1", "macc-cad-mservice", new Object[0]));
                SaveServiceHelper.save(new DynamicObject[]{matAllocContext.getCollectReport().transfer2Dynamic()});
            } else {
                String errorMsg = ResManager.loadKDString("内部系统错误", "MatAllocConfigServiceImpl_3", "macc-cad-mservice", new Object[0]);
                matAllocContext.getCollectReport().logError(e, errorMsg);
            }
            // Progress is cleared only on a handled failure; a successful run leaves it untouched
            // here.
            ProgressHelper.clearProgressParam(progressId);
        } finally {
            logger.info("材料耗用分配引入耗时：{}ms", System.currentTimeMillis() - time);
        }

        // Built after both success and handled failure, so the map reflects what the report
        // recorded.
        Map<String, String> resultMap = new MatAllocResultBuilder(matAllocContext).buildResult();

        return resultMap;
    }
    }

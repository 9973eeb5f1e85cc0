/*
 * Runs the planned output collection for an accounting org behind an exclusive "plan-import" mutex
 * keyed by the org id. importPlannedOutput handles the lock and turns an escaping exception into a
 * "tip" message map. executeImport fills in manufacturing orgs and cost centers, builds
 * PlannedArgs and one shared PlannedContext, and runs the actions from IPlannedAction.initialize
 * in order inside a new transaction. Any action failure rolls that whole transaction back, and the
 * result map is built from the context afterwards.
 */
package kd.macc.cad.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.mservice.api.PlannedOutputService;
import kd.macc.cad.mservice.plannedoutput.IPlannedAction;
import kd.macc.cad.mservice.plannedoutput.PlannedArgs;
import kd.macc.cad.mservice.plannedoutput.PlannedContext;
import kd.macc.cad.mservice.plannedoutput.PlannedResultBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * Starts the planned output collection: one run per accounting org at a time, the planned actions in
 * order inside one new transaction, and the result built from the shared context.
 */
public class PlannedOutputServiceImpl implements PlannedOutputService {

    private static final Log logger = LogFactory.getLog(PlannedOutputServiceImpl.class);

    @Override
    public Map<String, String> importPlannedOutput(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds, Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId) {
        // Released in the finally block only when this call holds the lock.
        boolean isGetLock = true;
        // A null org locks under "0", so all calls without an org share one lock.
        String lockId = acctOrgId == null ? "0" : acctOrgId.toString();
        try {
            // An empty reply means this call holds the lock; otherwise it is the reason the lock
            // was refused.
            String lockErr = SimpleMutexHelper.checkAndRequireXMutex("plan-import", lockId);
            if (StringUtils.isNotEmpty(lockErr)) {
                Map<String, String> errorMsgMap = new HashMap<>(3);
                // A refused lock comes back as type "mutex", and its reason is shown on the
                // progress display rather than clearing it.
                MsgUtils.putMsg2Map("mutex", lockErr, errorMsgMap);
                isGetLock = false;
                ProgressHelper.showError(progressId, lockErr);
                return errorMsgMap;
            }
            return executeImport(collectParamMap, mftOrderEntryIds, acctOrgId, costCenterIds, manuOrgIds, appNum, progressId);
        } catch (Exception ex) {
            logger.error("计划产量归集异常。", ex);
            Map<String, String> errorMsgMap = new HashMap<>(3);
            String errorMsg = String.format(ResManager.loadKDString("导入存在异常:%s。", "PlannedOutputServiceImpl_0", "macc-cad-mservice", new Object[0]), ex.getMessage());
            MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
            ProgressHelper.clearProgressParam(progressId);
            return errorMsgMap;
        } finally {
            if (isGetLock) {
                SimpleMutexHelper.releaseXMutex("plan-import", lockId);
            }
        }
    }

    /**
     * Resolves the manufacturing orgs and cost centers as the completed output import does, then runs
     * the planned actions and builds the result.
     */
    private Map<String, String> executeImport(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds, Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId) {
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
        // Manufacturing orgs are looked up only when none were passed and the org has several
        // factories. They are taken from those the user may use for cad_plannedoutputbill.
        if (CadEmptyUtils.isEmpty(manuOrgIds) && isEnableMultiFactory) {
            manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, "cad_plannedoutputbill", appNum);
        }
        // Caller-given cost centers are kept. Otherwise they come from the manufacturing orgs
        // (multi-factory) or directly from the accounting org.
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            if (isEnableMultiFactory) {
                costCenterIds = new ArrayList<>(OrgHelper.getCenterIdsByManuOrgIds(acctOrgId, manuOrgIds, appNum));
            } else {
                costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);
            }
        }
        PlannedArgs plannedArgs = new PlannedArgs();
        plannedArgs.setProgressId(progressId);
        plannedArgs.setMftOrderEntryIds(mftOrderEntryIds);
        plannedArgs.setCollectParamMap(collectParamMap);
        plannedArgs.setAccountOrgId(acctOrgId);
        plannedArgs.setCostCenterIds(costCenterIds);
        plannedArgs.setManuOrgs(manuOrgIds);
        plannedArgs.setAppNum(appNum);
        PlannedContext plannedContext = new PlannedContext();
        plannedContext.setPlannedArgs(plannedArgs);
        // Logged before the actions, so even a failed run's report names the org, the collected
        // object and the app.
        plannedContext.getCollectReport().logBaseInfo(acctOrgId, CollectObjectEnum.PLANNED_OUT, appNum);

        // Which actions run, and in which order, depends on the app and on whether the collection
        // config scheme is started.
        List<IPlannedAction> plannedActions = IPlannedAction.initialize(appNum, ImportServiceHelper.isStartCollConfigScheme());
        // A validation failure's report is saved once the rolled-back transaction has closed: the
        // rollback also takes back the report head that PlannedReportAction saved in it.
        DynamicObject failureReport = null;
        // The try-with-resources closes this new transaction handle whether the actions succeed or
        // fail.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                for (IPlannedAction plannedAction : plannedActions) {
                    plannedAction.setContext(plannedContext);
                    plannedAction.execute();
                }
            } catch (Exception e) {
                // Marked first, so the changes of every action that ran, not only the failing one,
                // are undone when the handle closes.
                txHandle.markRollback();
                logger.error("计划产量归集异常。", e);
                // With the collect report disabled, the exception leaves the transaction, which
                // closes rolled back. It then reaches importPlannedOutput's catch.
                if (CollectReportHelper.disableCollectReport()) {
                    throw e;
                }
                // A validation failure saves a FAILURE report; any other error is logged to the report.
                if (plannedContext.isValidate()) {
                    plannedContext.getCollectReport().logTip(ResManager.loadKDString("提示", "PlannedOutputServiceImpl_1", "macc-cad-mservice", new Object[0]), e.getMessage());
                    plannedContext.getCollectReport().setError(true);
                    plannedContext.getCollectReport().logStatusChange(CollectStatus.FAILURE, ResManager.loadKDString("数据校验发现错误。", "PlannedOutputServiceImpl_2", "macc-cad-mservice", new Object[0]));
                    // Only converted here; saving waits until the transaction has closed.
                    failureReport = plannedContext.getCollectReport().transfer2Dynamic();
                } else {
                    // Other errors are only logged on the report, which the result builder reads
                    // below.
                    plannedContext.getCollectReport().logError(e, ResManager.loadKDString("内部系统错误", "PlannedOutputServiceImpl_3", "macc-cad-mservice", new Object[0]));
                }
                // Progress is cleared and the exception swallowed, so the method carries on to
                // build a result.
                ProgressHelper.clearProgressParam(progressId);
            }
        }
        if (failureReport != null) {
            // Saved outside the rolled-back transaction, so the failed report persists.
            SaveServiceHelper.save(new DynamicObject[]{failureReport});
        }
        // Built from the context on success and after a swallowed failure alike.
        return new PlannedResultBuilder(plannedContext).buildResult();
    }
}

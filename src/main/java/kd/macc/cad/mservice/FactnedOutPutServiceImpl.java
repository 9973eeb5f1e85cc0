/*
 * Runs the completion-output import for one accounting org under a per-org mutex and turns the
 * outcome into a message map for the caller. importCompletion takes the lock, delegates to
 * executeImport and releases the lock afterward. executeImport resolves manufacturing orgs and
 * cost centers, narrows the cost centers by the current user's data rule, and then runs an ordered
 * list of ICompletionAction steps inside a new transaction. The steps share one CompletionContext,
 * which carries the arguments in and the collect report out, and CompletionResultBuilder reads
 * that context to build the returned map.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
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
import kd.macc.cad.mservice.api.FactnedOutputService;
import kd.macc.cad.mservice.factedoutput.CompletionArgs;
import kd.macc.cad.mservice.factedoutput.CompletionContext;
import kd.macc.cad.mservice.factedoutput.CompletionResultBuilder;
import kd.macc.cad.mservice.factedoutput.ICompletionAction;

import org.apache.commons.lang3.StringUtils;

public class FactnedOutPutServiceImpl implements FactnedOutputService {

    private static final Log logger = LogFactory.getLog(FactnedOutPutServiceImpl.class);

    public Map<String, String> importCompletion(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds, Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId) {

        // Starts true so the finally block releases the lock; it is cleared only when the lock was
        // refused, so a refused call never releases a lock held by another run.
        boolean isGetLock = true;
        // A null org locks on the key "0", so all null-org calls contend for the same lock.
        String lockId = acctOrgId == null ? "0" : acctOrgId.toString();
        try {

            // A non-empty result means the "fact-import" lock for this org is already held; the
            // call then ends with a "mutex" entry and a progress error instead of importing.
            String lockErr = SimpleMutexHelper.checkAndRequireXMutex("fact-import", lockId);

            if (StringUtils.isNotEmpty(lockErr)) {
                Map<String, String> errorMsgMap = new HashMap<>(3);
                MsgUtils.putMsg2Map("mutex", lockErr, errorMsgMap);
                isGetLock = false;
                ProgressHelper.showError(progressId, lockErr);
                return errorMsgMap;
            }

            return executeImport(collectParamMap, mftOrderEntryIds, acctOrgId, costCenterIds, manuOrgIds, appNum, progressId);

        } catch (Exception ex) {
            // Any exception ends here, including one that executeImport rethrows in fast-fail
            // mode; its message is put under "tip" and the progress parameters are cleared.
            logger.error("完工产量归集异常。", ex);
            Map<String, String> errorMsgMap = new HashMap<>(3);
            String errorMsg = String.format(ResManager.loadKDString("导入存在异常:%s。", "FactnedOutPutServiceImpl_4", "macc-cad-mservice", new Object[0]), ex.getMessage());
            MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
            ProgressHelper.clearProgressParam(progressId);
            return errorMsgMap;
        } finally {
            if (isGetLock) {
                SimpleMutexHelper.releaseXMutex("fact-import", lockId);
            }
        }
    }

    /**
     * Resolves the org scope, runs every completion step in one transaction and returns the result
     * map; step failures are absorbed into the collect report unless the report is disabled.
     */
    private Map<String, String> executeImport(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds, Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String progressId) {
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);

        // Production orgs are looked up only when the caller gave none and the org uses multiple
        // factories; otherwise the caller's list is passed on unchanged, even if empty.
        if (CadEmptyUtils.isEmpty(manuOrgIds) && isEnableMultiFactory) {
            manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, "cad_factnedoutputbill", appNum);

        }


        // Empty cost-center input is expanded from the production orgs under multi-factory, else
        // from the accounting org's cost centers.
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            if (isEnableMultiFactory) {
                costCenterIds = new ArrayList<>(OrgHelper.getCenterIdsByManuOrgIds(acctOrgId, manuOrgIds,appNum));
            } else {
                costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);
            }
        }

        // The set drops duplicate ids before the data-rule filter keeps those the current user may
        // use for this bill; a non-numeric user id string makes Long.parseLong throw, which
        // importCompletion catches.
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()), Collections.singletonList(acctOrgId), Sets.newHashSet(costCenterIds), "cad_factnedoutputbill",appNum);


        //初始化步骤的参数列表
        CompletionArgs completionArgs = new CompletionArgs();
        completionArgs.setProgressId(progressId);
        completionArgs.setMftOrderEntryIds(mftOrderEntryIds);
        completionArgs.setCollectParamMap(collectParamMap);
        completionArgs.setAcctOrgId(acctOrgId);
        // Steps receive the data-rule filtered list, not the resolved costCenterIds.
        completionArgs.setCostCenterIds(enableCostCenters);
        completionArgs.setManuOrgs(manuOrgIds);
        completionArgs.setAppNum(appNum);
        //创建步骤的上下文容器
        CompletionContext completionContext = new CompletionContext();
        completionContext.setCompletionArgs(completionArgs);

        completionContext.getCollectReport().logBaseInfo(acctOrgId, CollectObjectEnum.FACTNED_OUT,appNum);

        long time = System.currentTimeMillis();

        Boolean startCollConfigScheme = ImportServiceHelper.isStartCollConfigScheme();

        // Which steps run, and in what order, depends on the app and on whether the collection
        // config scheme is enabled.
        List<ICompletionAction> completionActions = ICompletionAction.initialize(appNum,startCollConfigScheme);

        // All steps share one new transaction; a failing step marks it for rollback so the
        // transaction's writes are discarded.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Steps run in list order against the same context, and the first exception stops
                // the rest.
                for (ICompletionAction completionAction : completionActions) {
                    long actionTime = System.currentTimeMillis();
                    completionAction.setContext(completionContext);
                    completionAction.execute();
                    logger.info("完工产量归集-action{},耗时：{}ms", completionAction.getClass().getSimpleName(), System.currentTimeMillis() - actionTime);
                }
            } catch (Exception e) {
                txHandle.markRollback();
                logger.error("完工产量归集异常。", e);
                //快速失败逻辑
                if (CollectReportHelper.disableCollectReport()) {
                    // With the collect report disabled the failure is rethrown after rollback is
                    // marked, and importCompletion turns it into a "tip" message.
                    throw e;
                }
                String message = e.getMessage();
                // A validation failure is recorded as a tip with a failed status and the report is
                // saved; any other error is logged to the report as an internal system error.
                if (completionContext.isValidate()) {
                    completionContext.getCollectReport().logTip(ResManager.loadKDString("提示", "FactnedOutPutServiceImpl_2", "macc-cad-mservice", new Object[0]), message);
                    completionContext.getCollectReport().logCheckDesc(ResManager.loadKDString("数据校验发现错误。", "FactnedOutPutServiceImpl_3", "macc-cad-mservice", new Object[0]));
                    completionContext.getCollectReport().setError(true);
                    completionContext.getCollectReport().logStatusChange(CollectStatus.FAILURE, ResManager.loadKDString("提示", "FactnedOutPutServiceImpl_2", "macc-cad-mservice", new Object[0]));
                    SaveServiceHelper.save(new DynamicObject[]{completionContext.getCollectReport().transfer2Dynamic()});
                } else {
                    String errorMsg = ResManager.loadKDString("内部系统错误", "FactnedOutPutServiceImpl_0", "macc-cad-mservice", new Object[0]);
                    completionContext.getCollectReport().logError(e, errorMsg);
                }
                // Progress is cleared on both handled failure paths; on success it is not touched
                // here.
                ProgressHelper.clearProgressParam(progressId);
            } finally {
                logger.info("完工产量归集耗时：{}ms", System.currentTimeMillis() - time);
            }
        }

        // Built from the context after success and after a handled failure alike, so the map
        // reflects whatever the report recorded.
        Map<String, String> resultMap = new CompletionResultBuilder(completionContext).buildResult();

        return resultMap;
    }

}

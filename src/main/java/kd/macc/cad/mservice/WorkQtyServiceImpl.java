/*
 * Runs the work quantity collection for an accounting org behind an exclusive "workqty-import"
 * mutex keyed by the org id. importWorkQty turns a refused lock into an "error" map and any
 * exception into a "tip" map. executeImport resolves manufacturing orgs and cost centers and keeps
 * only the cost centers the current user's data rules allow. It then runs the actions from
 * IWorkQtyAction.initialize in order over one WorkQtyContext in a new transaction. Unlike the
 * planned imports, no collect report is written here: an action failure is rolled back and
 * rethrown.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.mservice.api.WorkQtyService;
import kd.macc.cad.mservice.workqty.IWorkQtyAction;
import kd.macc.cad.mservice.workqty.WorkQtyArgs;
import kd.macc.cad.mservice.workqty.WorkQtyContext;
import kd.macc.cad.mservice.workqty.WorkQtyResultBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * Starts the work quantity import (the workqty actions) the way DiyCostDriverServiceImpl starts the
 * custom cost driver import: one run per accounting org at a time, in one transaction.
 */
public class WorkQtyServiceImpl implements WorkQtyService {

    private static final Log logger = LogFactory.getLog(WorkQtyServiceImpl.class);

    @Override
    public Map<String, String> importWorkQty(Long orgId, List<Long> costCenters, List<Long> manuOrgIds, String appNum,
                                             String progressId) {
        boolean isGetLock = true;
        // A null org locks under "0", so all calls without an org share one lock.
        String lockId = orgId == null ? "0" : orgId.toString();
        try {
            String lockErr = SimpleMutexHelper.checkAndRequireXMutex("workqty-import", lockId);
            //加锁失败
            if (StringUtils.isNotEmpty(lockErr)) {
                // Set so the finally block leaves the other run's lock alone.
                isGetLock = false;
                Map<String, String> errorMsgMap = new HashMap<>(3);
                MsgUtils.putMsg2Map("error", lockErr, errorMsgMap);
                ProgressHelper.clearProgressParam(progressId);
                return errorMsgMap;
            }
            return executeImport(orgId, costCenters, manuOrgIds, appNum, progressId);
        } catch (Exception ex) {
            logger.error("作业数量归集异常。", ex);
            Map<String, String> errorMsgMap = new HashMap<>(3);
            String errorMsg = String.format(ResManager.loadKDString("导入存在异常:%s。", "WorkQtyServiceImpl_0",
                    "macc-cad-mservice"), ex.getMessage());
            MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
            ProgressHelper.clearProgressParam(progressId);
            return errorMsgMap;
        } finally {
            if (isGetLock) {
                SimpleMutexHelper.releaseXMutex("workqty-import", lockId);
            }
        }
    }

    /**
     * 执行导入作业数量
     */
    private Map<String, String> executeImport(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum,
                                              String progressId) {
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
        // Manufacturing orgs are looked up only when none were passed and the org has several
        // factories.
        if (CadEmptyUtils.isEmpty(manuOrgIds) && isEnableMultiFactory) {
            manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, "sca_workqtycollec", appNum);
        }
        // Caller-given cost centers are kept. Otherwise they come from the manufacturing orgs or,
        // with one factory, from the accounting org.
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            if (isEnableMultiFactory) {
                costCenterIds = new ArrayList<>(OrgHelper.getCenterIdsByManuOrgIds(acctOrgId, manuOrgIds, appNum));
            } else {
                costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);
            }
        }
        //根据数据权限过滤成本中心
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get()
                .getUserId()), Collections.singletonList(acctOrgId), Sets.newHashSet(costCenterIds), "sca_workqtycollec", appNum);
        // The args carry the filtered list, so a cost center the user's data rules exclude is
        // dropped even when the caller passed it. Passing the ids as a set removes duplicates
        // before filtering.
        WorkQtyArgs workQtyArgs = new WorkQtyArgs();
        workQtyArgs.setProgressId(progressId);
        workQtyArgs.setAcctOrgId(acctOrgId);
        workQtyArgs.setCostCenterIds(enableCostCenters);
        workQtyArgs.setManuOrgs(manuOrgIds);
        workQtyArgs.setAppNum(appNum);
        WorkQtyContext workQtyContext = new WorkQtyContext();
        workQtyContext.setWorkQtyArgs(workQtyArgs);
        // Start of the whole run, whose duration is logged in the finally block below even when an
        // action fails.
        long time = System.currentTimeMillis();
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Only the app decides the action list here, and each action's duration is logged
                // separately.
                for (IWorkQtyAction workQtyAction : IWorkQtyAction.initialize(appNum)) {
                    long actionTime = System.currentTimeMillis();
                    workQtyAction.setContext(workQtyContext);
                    workQtyAction.execute();
                    logger.info("作业数量归集-action{},耗时：{}ms", workQtyAction.getClass().getSimpleName(),
                            System.currentTimeMillis() - actionTime);
                }
            } catch (Exception e) {
                // Marked before rethrowing, so all the actions' changes are undone when the handle
                // closes.
                txHandle.markRollback();
                logger.error("作业数量归集异常。", e);
                // Rethrown rather than swallowed, so no result is built for a failed run.
                throw e;
            } finally {
                logger.info("作业数量归集耗时：{}ms", System.currentTimeMillis() - time);
            }
        }
        // Reached only when every action succeeded.
        return new WorkQtyResultBuilder(workQtyContext).buildResult();
    }
}

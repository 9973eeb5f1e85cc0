/*
 * Runs the planned resource collection for an accounting org behind an exclusive
 * "planresource-import" mutex keyed by the org id. importPlanResource takes the lock and turns a
 * refused lock or any escaping exception into a message map. executeImport fills in production
 * orgs and cost centers, packs the inputs into PlanResourceArgs, and runs the actions from
 * IPlanResourceAction.initialize in list order over one shared PlanResourceContext. The result map
 * is built from that context both on success and after an action failure it has swallowed.
 */
package kd.macc.cad.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
import kd.macc.cad.mservice.api.PlanResourceService;
import kd.macc.cad.mservice.planresource.IPlanResourceAction;
import kd.macc.cad.mservice.planresource.PlanResourceArgs;
import kd.macc.cad.mservice.planresource.PlanResourceContext;
import kd.macc.cad.mservice.planresource.PlanResourceResultBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * Collects planned resource usage for one accounting org, cost account and plan scheme, as the resource
 * usage import collects actual usage: one run per accounting org at a time through an exclusive mutex, the
 * plan resource actions in order over one context, and any failure given back as a message map.
 */
public class PlanResourceServiceImpl implements PlanResourceService {

    private final static Log logger = LogFactory.getLog(PlanResourceServiceImpl.class);

    @Override
    public Map<String, String> importPlanResource(Long acctOrgId, Long costAccountId, Long planSchemeId, List<Long> costCenterIds,
                                                  List<Long> manuOrgIds, String appNum, String progressId) {
        boolean isGetLock = true;
        // A null org locks under "0", so all calls without an org share one lock.
        String lockId = acctOrgId == null ? "0" : acctOrgId.toString();
        try {
            // A non-empty reply is the reason the lock was refused; an empty one means this call
            // now holds the lock.
            String lockErr = SimpleMutexHelper.checkAndRequireXMutex("planresource-import", lockId);
            if (StringUtils.isNotEmpty(lockErr)) {
                // Set before returning so the finally block does not release a lock that another
                // run holds.
                isGetLock = false;
                Map<String, String> errorMsgMap = new HashMap<>(3);
                MsgUtils.putMsg2Map("error", lockErr, errorMsgMap);
                // The progress parameters are cleared here and on the exception path, so the
                // caller's progress display ends either way.
                ProgressHelper.clearProgressParam(progressId);
                return errorMsgMap;
            }
            return executeImport(acctOrgId, costAccountId, planSchemeId, costCenterIds, manuOrgIds, appNum, progressId);
        } catch (Exception ex) {
            logger.error("计划资源归集异常。", ex);
            Map<String, String> errorMsgMap = new HashMap<>(3);
            String errorMsg = String.format(ResManager.loadKDString("导入存在异常:%s。", "PlanResourceServiceImpl_0",
                    "macc-cad-mservice", new Object[]{}), ex.getMessage());
            MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
            ProgressHelper.clearProgressParam(progressId);
            return errorMsgMap;
        } finally {
            if (isGetLock) {
                SimpleMutexHelper.releaseXMutex("planresource-import", lockId);
            }
        }
    }

    /**
     * Resolves the production orgs and cost centers as the resource usage import does, then runs the plan
     * resource actions and builds the result.
     */
    private Map<String, String> executeImport(Long acctOrgId, Long costAccountId, Long planSchemeId, List<Long> costCenterIds,
                                              List<Long> manuOrgIds, String appNum, String progressId) {
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
        // Production orgs are looked up only when none were passed and the org runs several
        // factories; with one factory an empty list stays empty.
        if (CadEmptyUtils.isEmpty(manuOrgIds) && isEnableMultiFactory) {
            manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, "cad_planresource", appNum);
        }
        // Cost centers passed by the caller are used as given. Otherwise they come from the
        // production orgs just resolved (multi-factory) or straight from the accounting org.
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            if (isEnableMultiFactory) {
                // Copied into an ArrayList so the args hold a List.
                costCenterIds = new ArrayList<>(OrgHelper.getCenterIdsByManuOrgIds(acctOrgId, manuOrgIds, appNum));
            } else {
                costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);
            }
        }
        // A plan scheme id with no cad_planscheme row gives a null scheme number rather than an
        // error.
        DynamicObject planScheme = QueryServiceHelper.queryOne("cad_planscheme", "number",
                new QFilter("id", "=", planSchemeId).toArray());
        PlanResourceArgs planResourceArgs = new PlanResourceArgs();
        planResourceArgs.setProgressId(progressId);
        planResourceArgs.setAcctOrgId(acctOrgId);
        planResourceArgs.setCostAccountId(costAccountId);
        planResourceArgs.setPlanSchemeId(planSchemeId);
        planResourceArgs.setPlanSchemeNumber(planScheme == null ? null : planScheme.getString("number"));
        planResourceArgs.setAppNum(appNum);
        planResourceArgs.setCostCenterIds(costCenterIds);
        planResourceArgs.setManuOrgs(manuOrgIds);

        PlanResourceContext planResourceContext = new PlanResourceContext();
        planResourceContext.setPlanResourceArgs(planResourceArgs);
        // Logged before any action runs, so even a failure report names the org, the collected
        // object and the app.
        planResourceContext.getCollectReport().logBaseInfo(acctOrgId, CollectObjectEnum.PLAN_RESOURCE, appNum);

        // The action list depends on the app and on whether the collection config scheme is
        // started. Each action gets the same context before execute, so later actions see what
        // earlier ones stored there.
        List<IPlanResourceAction> planResourceActions = IPlanResourceAction.initialize(appNum,
                ImportServiceHelper.isStartCollConfigScheme());
        try {
            for (IPlanResourceAction planResourceAction : planResourceActions) {
                planResourceAction.setContext(planResourceContext);
                planResourceAction.execute();
            }
        } catch (Exception e) {
            logger.error("计划资源归集发生异常。", e);
            // With the collect report disabled the failure is rethrown to importPlanResource's
            // catch, where it becomes a "tip" map.
            if (CollectReportHelper.disableCollectReport()) {
                throw e;
            }
            // A validation failure saves a failed report; any other failure is logged on the report.
            if (planResourceContext.isValidate()) {
                planResourceContext.getCollectReport().logTip(
                        ResManager.loadKDString("提示", "PlanResourceServiceImpl_1", "macc-cad-mservice", new Object[]{}),
                        e.getMessage());
                planResourceContext.getCollectReport().setError(true);
                planResourceContext.getCollectReport().logStatusChange(CollectStatus.FAILURE,
                        ResManager.loadKDString("数据校验发现错误。", "PlanResourceServiceImpl_2", "macc-cad-mservice", new Object[]{}));
                // No transaction is opened in this method, so the failed report is saved at once.
                SaveServiceHelper.save(new DynamicObject[]{planResourceContext.getCollectReport().transfer2Dynamic()});
            } else {
                // This branch only logs the error on the report; the report itself goes to the
                // result builder below.
                planResourceContext.getCollectReport().logError(e,
                        ResManager.loadKDString("内部系统错误", "PlanResourceServiceImpl_3", "macc-cad-mservice", new Object[]{}));
            }
            // Progress is cleared on both branches and the exception is then swallowed, so the
            // method goes on to build a result.
            ProgressHelper.clearProgressParam(progressId);
        }
        // Built on success and after a swallowed failure alike; the builder reads the report state
        // set above.
        return new PlanResourceResultBuilder(planResourceContext).buildResult();
    }
}

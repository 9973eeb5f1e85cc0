/*
 * Imports resource-use collection data for one accounting organization while holding an exclusive
 * per-organization lock, so that concurrent imports for the same organization are rejected with an
 * error message. Inside the lock it works out the manufacturing organizations and cost centers,
 * narrows the cost centers by the current user's data rule, and packs everything into one shared
 * context. An ordered list of actions then runs against that context. The returned message map is
 * built from that context, or from a lock or exception message.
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
import kd.macc.cad.mservice.api.ResourceUseService;
import kd.macc.cad.mservice.resourceuse.IResourceUseAction;
import kd.macc.cad.mservice.resourceuse.ResourceResultBuilder;
import kd.macc.cad.mservice.resourceuse.ResourceUseArgs;
import kd.macc.cad.mservice.resourceuse.ResourceUseContext;

import org.apache.commons.lang3.StringUtils;

public class ResourceUseServiceImpl implements ResourceUseService {

    /**
     * Logger for lock, action-timing and failure messages.
     */
    private final static Log logger = LogFactory.getLog(ResourceUseServiceImpl.class);

    @Override
    public Map<String, String> importResourceUse(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds,
                                                 Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgIds,
                                                 String appNum, String progressId) {
        // Stays true unless the mutex helper returns an error message; the finally block releases
        // the lock only while it is true.
        boolean isGetLock = true;
        // A null organization maps to the key "0", so all such calls share one lock.
        String lockId = acctOrgId == null ? "0" : acctOrgId.toString();
        try {
            // A non-empty return value means another import already holds the lock for this
            // organization.
            String lockErr = SimpleMutexHelper.checkAndRequireXMutex("resource-import", lockId);
            if (StringUtils.isNotEmpty(lockErr)) {
                isGetLock = false;
                Map<String, String> errorMsgMap = new HashMap<>(3);
                MsgUtils.putMsg2Map("error", lockErr, errorMsgMap);
                // Progress parameters are cleared on every early return so the progress entry is
                // not left behind.
                ProgressHelper.clearProgressParam(progressId);
                return errorMsgMap;
            }
            return executeImport(collectParamMap, mftOrderEntryIds, acctOrgId, costCenterIds, manuOrgIds, appNum,
                    progressId);
        } catch (Exception ex) {
            logger.error("材料耗用归集异常。", ex);
            Map<String, String> errorMsgMap = new HashMap<>(3);
            String errorMsg = String.format(ResManager.loadKDString("导入存在异常:%s。", "ResourceUseServiceImpl_4",
                            "macc-cad-mservice", new Object[]{}),
                    ex.getMessage());
            MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
            ProgressHelper.clearProgressParam(progressId);
            return errorMsgMap;
        } finally {
            if (isGetLock) {
                SimpleMutexHelper.releaseXMutex("resource-import", lockId);
            }
        }
    }

    private Map<String, String> executeImport(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds,
                                              Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgIds,
                                              String appNum, String progressId) {
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
        // Manufacturing organizations are filled in only when multi-factory is enabled and the
        // caller passed none; otherwise the caller's list is used unchanged, even if empty.
        if (CadEmptyUtils.isEmpty(manuOrgIds) && isEnableMultiFactory) {
            manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, "sca_resourceuse", appNum);
        }

        // Cost centers are derived only when the caller passed none: from the manufacturing
        // organizations under multi-factory, otherwise from the accounting organization.
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            if (isEnableMultiFactory) {
                costCenterIds = new ArrayList<>(OrgHelper.getCenterIdsByManuOrgIds(acctOrgId, manuOrgIds, appNum));
            } else {
                costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);
            }
        }

        // The current user's id is parsed from the request context, and the candidate centers are
        // reduced to those the data rule allows; only this narrowed list reaches the actions.
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(
                Long.parseLong(RequestContext.get().getUserId()), Collections.singletonList(acctOrgId),
                Sets.newHashSet(costCenterIds), "sca_resourceuse", appNum);
        ResourceUseArgs resourceUseArgs = new ResourceUseArgs();
        resourceUseArgs.setProgressId(progressId);
        resourceUseArgs.setAcctOrgId(acctOrgId);
        resourceUseArgs.setAppNum(appNum);
        resourceUseArgs.setCostCenterIds(enableCostCenters);
        resourceUseArgs.setManuOrgs(manuOrgIds);
        resourceUseArgs.setMftOrderEntryIds(mftOrderEntryIds);
        resourceUseArgs.setCollectParamMap(collectParamMap);

        // One context is shared by every action, so each one can read what earlier actions stored
        // in it.
        ResourceUseContext resourceUseContext = new ResourceUseContext();
        resourceUseContext.setResourceUseArgs(resourceUseArgs);
        resourceUseContext.getCollectReport().logBaseInfo(acctOrgId, CollectObjectEnum.RESOURCE_USE, appNum);

        long time = System.currentTimeMillis();
        Boolean startCollConfigScheme = ImportServiceHelper.isStartCollConfigScheme();
        // The action list and its order depend on the application number and the collection
        // configuration switch.
        List<IResourceUseAction> resourceUseActions = IResourceUseAction.initialize(
                appNum,startCollConfigScheme);
        try {
            // Actions run strictly in sequence; an exception in one skips all remaining actions.
            for (IResourceUseAction resourceUseAction : resourceUseActions) {
                long actionTime = System.currentTimeMillis();
                resourceUseAction.setContext(resourceUseContext);
                resourceUseAction.execute();
                logger.info("资源耗用归集引入-action{},耗时：{}ms", resourceUseAction.getClass().getSimpleName(),
                        System.currentTimeMillis() - actionTime);
            }
        } catch (Exception e) {
            logger.error("资源耗用归集发生异常。", e);
            // With the collect report disabled the exception is rethrown and handled by the catch
            // in importResourceUse.
            if (CollectReportHelper.disableCollectReport()) {
                // 不开启，抛出异常。
                throw e;
            }
            String message = e.getMessage();
            // A validation failure logs its message as a tip, marks the report as failed and saves
            // it directly; any other error is logged on the report as an internal system error.
            if (resourceUseContext.isValidate()) {
                resourceUseContext.getCollectReport().logTip(
                        ResManager.loadKDString("提示", "ResourceUseServiceImpl_2", "macc-cad-mservice", new Object[]{}),
                        message);
                resourceUseContext.getCollectReport().logCheckDesc(
                        ResManager.loadKDString("数据校验发现错误。", "ResourceUseServiceImpl_3", "macc-cad-mservice",
                                new Object[]{}));
                resourceUseContext.getCollectReport().setError(true);
                resourceUseContext.getCollectReport().logStatusChange(CollectStatus.FAILURE,
                        ResManager.loadKDString("提示", "ResourceUseServiceImpl_2", "macc-cad-mservice", new Object[]{}));
                SaveServiceHelper.save(new DynamicObject[]{resourceUseContext.getCollectReport().transfer2Dynamic()});
            } else {
                String errorMsg = ResManager.loadKDString("内部系统错误",
                        "ResourceUseServiceImpl_0", "macc-cad-mservice", new Object[]{});
                resourceUseContext.getCollectReport().logError(e, errorMsg);
            }
            // Cleared in both branches, since the import has stopped.
            ProgressHelper.clearProgressParam(progressId);
        } finally {
            logger.info("资源耗用归集引入耗时：{}ms", System.currentTimeMillis() - time);
        }
        // The result is built from the context even after a handled failure, so the caller gets
        // whatever the report recorded.
        return new ResourceResultBuilder(resourceUseContext).buildResult();
    }
}

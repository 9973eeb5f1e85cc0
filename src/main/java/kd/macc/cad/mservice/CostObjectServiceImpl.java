/*
 * Imports cost objects for one accounting organization while holding an exclusive mutex keyed by
 * that organization. importCostObject takes the lock, delegates to executeImport and releases the
 * lock in finally, turning any exception into a "tip" message map. executeImport fills in
 * manufacturing organizations and cost centers the caller left empty and filters the centers by
 * the current user's data rights. It then packs everything into a CostObjectArgs held by one
 * CostObjectContext, runs the configured actions in order against that shared context, and builds
 * the returned map from what the context collected.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.mservice.api.CostObjectService;
import kd.macc.cad.mservice.costobject.CostObjectArgs;
import kd.macc.cad.mservice.costobject.CostObjectContext;
import kd.macc.cad.mservice.costobject.CostObjectResultInfoBuilder;
import kd.macc.cad.mservice.costobject.ICostObjectAction;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CostObjectServiceImpl implements CostObjectService {

    private static final Log logger = LogFactory.getLog(CostObjectServiceImpl.class);

    @Override
    public Map<String, String> importCostObject(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds,
                                                Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgIds,
                                                String appNum, String progressId) {
        // Set to false only when the lock check returns a message, which skips the release in
        // finally.
        boolean isGetLock = true;
        // A null organization locks under "0", so all calls without an organization share one
        // lock.
        String lockId = acctOrgId == null ? "0" : acctOrgId.toString();
        try {
            String lockErr = SimpleMutexHelper.checkAndRequireXMutex("costobject-import", lockId);
            //加锁失败
            if (StringUtils.isNotEmpty(lockErr)) {
                Map<String, String> errorMsgMap = new HashMap<>(3);
                MsgUtils.putMsg2Map("mutex", lockErr, errorMsgMap);
                isGetLock = false;
                // On lock failure the progress shows the message as an error, and the map carries
                // it under "mutex".
                ProgressHelper.showError(progressId, lockErr);
                return errorMsgMap;
            }
            return executeImport(collectParamMap,mftOrderEntryIds,acctOrgId,costCenterIds,manuOrgIds,appNum,progressId);
        } catch (Exception ex) {
            logger.error("成本核算对象归集异常", ex);
            Map<String, String> errorMsgMap = new HashMap<>(3);
            String errorMsg = String.format(ResManager.loadKDString("导入存在异常:%s。", "CostObjectServiceImpl_4",
                    "macc-cad-mservice", new Object[0]), ex.getMessage());
            MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
            // The exception path clears the progress parameters for this id instead of showing an
            // error.
            ProgressHelper.clearProgressParam(progressId);
            return errorMsgMap;
        } finally {
            if (isGetLock) {
                SimpleMutexHelper.releaseXMutex("costobject-import", lockId);
            }
        }
    }

    /**
     * 执行导入核算对象
     *
     * @param collectParamMap
     * @param mftOrderEntryIds
     * @param acctOrgId
     * @param costCenterIds
     * @param manuOrgIds
     * @param appNum
     * @param progressId
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    private Map<String, String> executeImport(Map<String, Object> collectParamMap, List<Long> mftOrderEntryIds,
                                              Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgIds,
                                              String appNum, String progressId) {
        Map<Long, List<Long>> acctOrgCostCentersMap = new HashMap<>(16);
        Map<String, String> errorMsgMap = new HashMap<>(3);
        // Because this entry is set first, the early returns below still report a success quantity
        // of zero alongside their tip.
        errorMsgMap.put("successQty", "0");
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
        // Manufacturing organizations default to those the user may access only when multi-factory
        // is enabled; otherwise an empty list passes through as is.
        if (CadEmptyUtils.isEmpty(manuOrgIds) && isEnableMultiFactory) {
            manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, "cad_costobject", appNum);
        }
        // Example: with multi-factory on and no centers given, centers come from the resolved
        // manufacturing organizations; with it off, they come from all centers enabled for the
        // accounting organization.
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            if (isEnableMultiFactory) {
                //查询生产组织方案的下成本中心
                costCenterIds = new ArrayList<>(OrgHelper.getCenterIdsByManuOrgIds(acctOrgId, manuOrgIds, appNum));
            } else {
                //查询该组织启用的成本中心
                costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);
            }
        }
        // A null or empty organization, or an empty center list, ends the import with a tip before
        // any action runs.
        if (CadEmptyUtils.isEmpty(acctOrgId) || CadEmptyUtils.isEmpty(costCenterIds)) {
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("成本中心不能为空。",
                    "CostObjectServiceImpl_2", "macc-cad-mservice", new Object[0]), errorMsgMap);
            return errorMsgMap;
        }
        //根据数据权限过滤成本中心
        List<Long> enableCostCenters= ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get()
                        .getUserId()), Collections.singletonList(acctOrgId), Sets.newHashSet(costCenterIds), "cad_costobject",appNum);
        // When rights filter out every center, the same message is reported as for having no
        // centers.
        if (CollectionUtils.isEmpty(enableCostCenters)) {
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("成本中心不能为空。",
                    "CostObjectServiceImpl_2", "macc-cad-mservice", new Object[0]), errorMsgMap);
            return errorMsgMap;
        }
        // The map holds a single entry: the accounting organization with its permitted centers.
        acctOrgCostCentersMap.put(acctOrgId, enableCostCenters);
        //组装成本核算对象参数
        CostObjectArgs costObjectArgs=new CostObjectArgs();
        costObjectArgs.setProgressId(progressId);
        costObjectArgs.setAppNum(appNum);
        costObjectArgs.setManuOrgs(manuOrgIds);
        costObjectArgs.setEnableMultiFactory(isEnableMultiFactory);
        costObjectArgs.setAcctOrgCostCentersMap(acctOrgCostCentersMap);
        costObjectArgs.setMftOrderEntryIds(mftOrderEntryIds);
        costObjectArgs.setCollectParamMap(collectParamMap);
        //构建成本核算对象上下文
        CostObjectContext costObjectContext=new CostObjectContext();
        costObjectContext.setCostObjectArgs(costObjectArgs);
        costObjectContext.getCollectReport().logBaseInfo(acctOrgId, CollectObjectEnum.COST_OBJECT, appNum);

        //依次执行成本核算对象的action方法
        List<ICostObjectAction> costObjectActions=ICostObjectAction.initialize(appNum);
        try {
            for (ICostObjectAction costObjectAction:costObjectActions) {
                costObjectAction.setContext(costObjectContext);
                costObjectAction.execute();
            }
        }catch (Exception e){
            logger.error("成本核算对象归集异常", e);
            // When the collect report is disabled, the exception goes up to importCostObject,
            // which returns a tip map. Otherwise the error is logged into the report, progress is
            // cleared, and the partly filled context still yields a result.
            if (CollectReportHelper.disableCollectReport()) {
                throw e;
            }
            String errorMsg = ResManager.loadKDString("内部系统错误", "CostObjectServiceImpl_1", "macc-cad-mservice",
                    new Object[0]);
            costObjectContext.getCollectReport().logError(e, errorMsg);
            ProgressHelper.clearProgressParam(progressId);
        }
        //构建返回结果
        return new CostObjectResultInfoBuilder(costObjectContext).buildResult();

    }


}

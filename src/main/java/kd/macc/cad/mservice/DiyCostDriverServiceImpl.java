/*
 * Imports custom cost driver values for one accounting organization while holding an exclusive
 * mutex keyed by that organization. importDiyCostDriver takes the lock, calls executeImport and
 * releases the lock in finally when it was taken, turning any exception into a "tip" message map.
 * executeImport resolves default manufacturing organizations and cost centers and filters the
 * centers by the user's data rights. It runs the configured actions in order against one shared
 * DiyCostDriverContext inside a new transaction, which is rolled back if any action throws, and
 * builds the result map from that context.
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
import kd.macc.cad.mservice.api.DiyCostDriverService;
import kd.macc.cad.mservice.diycostdriver.DiyCostDriverArgs;
import kd.macc.cad.mservice.diycostdriver.DiyCostDriverContext;
import kd.macc.cad.mservice.diycostdriver.DiyCostDriverResultBuilder;
import kd.macc.cad.mservice.diycostdriver.IDiyCostDriverAction;

import org.apache.commons.lang3.StringUtils;

public class DiyCostDriverServiceImpl implements DiyCostDriverService {

    private static final Log logger = LogFactory.getLog(DiyCostDriverServiceImpl.class);

    @Override
    public Map<String ,String> importDiyCostDriver(Long orgId, Long costAccountId, List<Long> costCenters,
                                                   List<Long> manuOrgIds, String appNum, String progressId,
                                                   String entityType) {
        // Set to false only when the lock check returns a message, which skips the release in
        // finally.
        boolean isGetLock=true;
        // Calls with a null organization all lock under "0".
        String lockId=orgId==null? "0":orgId.toString();
        try {
            String lockErr = SimpleMutexHelper.checkAndRequireXMutex("diycostdriver-import", lockId);
            //加锁失败
            if(StringUtils.isNotEmpty(lockErr)){
                isGetLock=false;
                Map<String, String> errorMsgMap = new HashMap<String,String>(3);
                // Unlike the cost object import, here the lock message goes under "error" and the
                // progress is cleared rather than shown as an error.
                MsgUtils.putMsg2Map("error", lockErr, errorMsgMap);
                ProgressHelper.clearProgressParam(progressId);
                return errorMsgMap;
            }
            return executeImport(orgId,costAccountId,costCenters,manuOrgIds, appNum,progressId,entityType);
        }catch (Exception ex){
            // Exceptions rethrown after rollback in executeImport arrive here and are turned into
            // a formatted tip.
            logger.error("自定义成本动因数值归集异常。",ex);
            Map<String, String> errorMsgMap = new HashMap<String, String>(3);
            String errorMsg = String.format(ResManager.loadKDString("导入存在异常:%s。", "DiyCostDriverServiceImpl_0",
                    "macc-cad-mservice", new Object[0]), ex.getMessage());
            MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
            ProgressHelper.clearProgressParam(progressId);
            return errorMsgMap;
        }finally {
            if(isGetLock){
                SimpleMutexHelper.releaseXMutex("diycostdriver-import", lockId);
            }
        }

    }

    /**
     * 执行导入自定义成本动因数值
     *
     * @param acctOrgId
     * @param costAccountId
     * @param costCenterIds
     * @param manuOrgIds
     * @param appNum
     * @param progressId
     * @param entityType
     * @return java.util.Map<java.lang.String,java.lang.String>
     */
    private Map<String, String> executeImport(Long acctOrgId, Long costAccountId, List<Long> costCenterIds,
                                              List<Long> manuOrgIds, String appNum, String progressId,
                                              String entityType) {
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
        // Manufacturing organizations default to those the user may access for the given entity
        // type, and only when multi-factory is enabled.
        if (CadEmptyUtils.isEmpty(manuOrgIds) && isEnableMultiFactory) {
            manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, entityType,appNum);
        }
        // Empty cost centers default from the manufacturing organizations when multi-factory is
        // on, else from all centers enabled for the organization. No emptiness check follows, so
        // an empty list continues into the data-rule filter.
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            if (isEnableMultiFactory) {
                costCenterIds = new ArrayList<>(OrgHelper.getCenterIdsByManuOrgIds(acctOrgId, manuOrgIds, appNum));
            } else {
                costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);
            }
        }
        //根据数据权限过滤成本中心
        List<Long> enableCostCenters= ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get()
                .getUserId()), Collections.singletonList(acctOrgId), Sets.newHashSet(costCenterIds), "sca_diycostdriver",appNum);
        //自定义成本动因数值归集参数
        DiyCostDriverArgs diyCostDriverArgs=new DiyCostDriverArgs();
        diyCostDriverArgs.setProgressId(progressId);
        diyCostDriverArgs.setAcctOrgId(acctOrgId);
        diyCostDriverArgs.setCostAccountId(costAccountId);
        diyCostDriverArgs.setCostCenterIds(enableCostCenters);
        diyCostDriverArgs.setManuOrgs(manuOrgIds);
        diyCostDriverArgs.setAppNum(appNum);
        //自定义成本动因数值归集上下文
        DiyCostDriverContext diyCostDriverContext=new DiyCostDriverContext();
        diyCostDriverContext.setDiyCostDriverArgs(diyCostDriverArgs);
        // Start time for the total duration, which the finally below logs whether the actions
        // succeed or fail.
        long time=System.currentTimeMillis();
        List<IDiyCostDriverAction> diyCostDriverActions=IDiyCostDriverAction.initialize(appNum);
        //自定义成本动因数值归集，需要设置回滚
        try(TXHandle txHandle=TX.requiresNew()) {
            try {
                //循环执行自定义成本动因数值归集相关actions
                for (IDiyCostDriverAction diyCostDriverAction:diyCostDriverActions) {
                    long actionTime=System.currentTimeMillis();
                    diyCostDriverAction.setContext(diyCostDriverContext);
                    diyCostDriverAction.execute();
                    logger.info("自定义成本动因数值归集-action{},耗时：{}ms",diyCostDriverAction.getClass()
                            .getSimpleName(), System.currentTimeMillis() - actionTime);
                }
            } catch (Exception e) {
                // Marking rollback before rethrowing undoes what earlier actions wrote in this
                // transaction; the caller then reports the error.
                txHandle.markRollback();
                logger.error("自定义成本动因数值归集异常。", e);
                throw e;
            } finally {
                logger.info("自定义成本动因数值归集耗时：{}ms", System.currentTimeMillis() - time);
            }
        }
        // Reached only when every action finished without throwing.
        return new DiyCostDriverResultBuilder(diyCostDriverContext).buildResult();
    }
}

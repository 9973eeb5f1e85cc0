/*
 * Imports material usage into cost collection through a chain of actions that share one
 * MatUseContext. Both public entry points build a MatUseArgs from their inputs, wrap it in a
 * context, and log base info on the context's collect report. They then hand that context to each
 * IMatUseAction from IMatUseAction.initialize, in list order, and call execute.
 * MatUseResultBuilder turns the context into the returned message map. The second entry point also
 * takes a mutex per accounting org and resolves manufacturing orgs and permitted cost centers
 * before the actions run.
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
import kd.macc.cad.mservice.api.MatUseService;
import kd.macc.cad.mservice.matuse.IMatUseAction;
import kd.macc.cad.mservice.matuse.MatUseArgs;
import kd.macc.cad.mservice.matuse.MatUseContext;
import kd.macc.cad.mservice.matuse.MatUseResultBuilder;

import org.apache.commons.lang3.StringUtils;

public class MatUseServiceImpl implements MatUseService{
    private static final Log logger = LogFactory.getLog(MatUseServiceImpl.class);

    /**
     * This overload is driven by a list of org cost account rows; it builds the action list with
     * the collect config scheme flag fixed to TRUE and takes no mutex.
     */
    @Override
    public Map<String, String> importMatUse(Long orgId, List<Map<String,Object>> orgCostAccountList, String progressId, String appnum, String entityId) {
        MatUseArgs matUseArgs = new MatUseArgs();
        matUseArgs.setProgressId(progressId);
        matUseArgs.setAcctOrgId(orgId);
        // 设置核算会计期间
        Map<Long, Long> costAccountPeriodMap = new HashMap<>(2);
        Map<Long, Long> costAccountCurrencyMap = new HashMap<>(2);
        // Each row feeds the period and currency maps independently, and a row lacking the period
        // or currency id is skipped only for that map. Values go through toString, so numbers and
        // numeric strings both parse: costaccountId 10, currentperiodId 20, currencyId null gives
        // period map {10=20} and no currency entry. A later row with the same cost account
        // overwrites the earlier one.
        for(Map<String,Object> orgCostAccount:orgCostAccountList){
            Object costAccountId = orgCostAccount.get("costaccountId");
            Object periodId = orgCostAccount.get("currentperiodId");
            Object currencyId = orgCostAccount.get("currencyId");
            if(costAccountId != null && periodId != null){
                costAccountPeriodMap.put(Long.valueOf(costAccountId.toString()), Long.valueOf(periodId.toString()));
            }
            if(costAccountId != null && currencyId != null){
                costAccountCurrencyMap.put(Long.valueOf(costAccountId.toString()), Long.valueOf(currencyId.toString()));
            }
        }
        matUseArgs.setCostAccountPeriodMap(costAccountPeriodMap);
        matUseArgs.setCostAccountCurrencyMap(costAccountCurrencyMap);

        //设置成本中心信息
        Map<Long, List<Long>> acctOrgCostCentersMap = new HashMap<>(1);
        // The per-org map gets an entry only when at least one cost center is found, while the
        // plain id list is set even when empty.
        List<Long> costCenterIds = this.getCostCenterByOrg(orgId);
        if(!costCenterIds.isEmpty()){
            acctOrgCostCentersMap.put(orgId,costCenterIds);
        }
        matUseArgs.setAcctOrgCostCentersMap(acctOrgCostCentersMap);
        matUseArgs.setCostCenterIds(costCenterIds);
        matUseArgs.setOrgCostAccountList(orgCostAccountList);
        matUseArgs.setAppNum(appnum);
        matUseArgs.setEntityId(entityId);
        MatUseContext matUseContext = new MatUseContext();
        matUseContext.setMatUseArgs(matUseArgs);
        // The app number selects the object logged on the collect report: "eca" logs MAT_ALLOC,
        // and anything else, including null, logs MAT_USE.
        if ("eca".equals(appnum)) {
            matUseContext.getCollectReport().logBaseInfo(orgId, CollectObjectEnum.MAT_ALLOC, appnum);
        }else{
            matUseContext.getCollectReport().logBaseInfo(orgId, CollectObjectEnum.MAT_USE, appnum);
        }
        long time = System.currentTimeMillis();
        List<IMatUseAction> iMatUseActions = IMatUseAction.initialize(appnum,Boolean.TRUE);
        // Every action receives the same context before execute, so later actions see what earlier
        // ones stored; an exception stops the remaining actions.
        try {
            for (IMatUseAction iMatUseAction : iMatUseActions) {
                long actionTime = System.currentTimeMillis();
                //将上下文对象设置到action
                iMatUseAction.setContext(matUseContext);
                // 执行action
                iMatUseAction.execute();
                logger.info("材料耗用分配引入-action：{},耗时：{}ms", iMatUseAction.getClass().getSimpleName(), System.currentTimeMillis() - actionTime);
            }
        } catch (Exception e) {
            logger.error("材料耗用分配异常。", e);
            // When the collect report is disabled the exception propagates to the caller;
            // otherwise it is recorded on the report as an internal error and a result is still
            // built from the context.
            if (CollectReportHelper.disableCollectReport()) {
                throw e;
            }
            String errorMsg = ResManager.loadKDString("内部系统错误", "MatUseServiceImpl_0", "macc-cad-mservice", new Object[0]);
            matUseContext.getCollectReport().logError(e, errorMsg);
        } finally {
            logger.info("材料耗用分配引入耗时：{}ms", System.currentTimeMillis() - time);
        }
        MatUseResultBuilder matUseResultBuilder = new MatUseResultBuilder(matUseContext);
        return matUseResultBuilder.buildResult();
    }

    /**
     * Serialises imports per accounting org: the lock id is the org id, or "0" when it is null, so
     * all null-org calls share one lock.
     */
    @Override
    public Map<String, String> importMatUse(Map<String,Object> collectParamMap,List<Long> mftOrderEntryIds,Long acctOrgId,List<Long> costCenterIds,List<Long> manuOrgIds,
            String appnum,String entityId,String progressId) {
        // 避免同一核算组织并发处理
        boolean isGetLock = true;
        final String lockId = acctOrgId == null ? "0" : acctOrgId.toString();
        try {
            String lockErr = SimpleMutexHelper.checkAndRequireXMutex("mat-import", lockId);
            // A non-empty message means the lock was not obtained; isGetLock is cleared so the
            // finally block does not release it, and the message is returned under "mutex" and
            // shown on the progress.
            if (StringUtils.isNotEmpty(lockErr)) {
                Map<String, String> errorMsgMap = new HashMap<>(3);
                MsgUtils.putMsg2Map("mutex", lockErr, errorMsgMap);
                isGetLock = false;
                ProgressHelper.showError(progressId, lockErr);
                return errorMsgMap;
            }
            return executeImport(collectParamMap,mftOrderEntryIds,acctOrgId,costCenterIds,manuOrgIds,appnum,entityId,progressId);
        } catch (Exception ex) {
            logger.error("材料耗用归集异常。", ex);
            Map<String, String> errorMsgMap = new HashMap<>(3);
            String errorMsg = String.format(ResManager.loadKDString("导入存在异常:%s。", "MatUseServiceImpl_4", "macc-cad-mservice", new Object[0]), ex.getMessage());
            MsgUtils.putMsg2Map("tip", errorMsg, errorMsgMap);
            ProgressHelper.clearProgressParam(progressId);
            return errorMsgMap;
        } finally {
            if (isGetLock) {
                SimpleMutexHelper.releaseXMutex("mat-import", lockId);
            }
        }
    }

    private Map<String, String> executeImport(Map<String,Object> collectParamMap,List<Long> mftOrderEntryIds,Long acctOrgId,List<Long> costCenterIds,List<Long> manuOrgIds,
            String appnum,String entityId,String progressId) {
        //判断是否启用多工厂入口
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
        // Manufacturing orgs are looked up from user permissions only when none were passed and
        // the accounting org uses multiple factories; otherwise the given list is kept as is.
        if (CadEmptyUtils.isEmpty(manuOrgIds) && isEnableMultiFactory) {
            manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId,entityId,appnum);
        }

        //当成本中心为空的情况时 若当前组织启用多工厂  则获取制造组织对应的成本中心   若未启用多工厂 则获取核算组织下所有成本中心
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            if (isEnableMultiFactory) {
                costCenterIds = new ArrayList<>(OrgHelper.getCenterIdsByManuOrgIds(acctOrgId, manuOrgIds, appnum));
            } else {
                costCenterIds = OrgHelper.getCostCentersByOrg(acctOrgId);
            }
        }
        //根据数据权限进行拦截整理有权限的成本中心
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(), Collections.singletonList(acctOrgId),
                Sets.newHashSet(costCenterIds), entityId, appnum);
        // The args carry only the cost centers returned by the data-rule check for the current
        // user, not the full list resolved above.
        MatUseArgs matUseArgs = new MatUseArgs();
        matUseArgs.setProgressId(progressId);
        matUseArgs.setAcctOrgId(acctOrgId);
        matUseArgs.setCostCenterIds(enableCostCenters);
        matUseArgs.setMftOrderEntryIds(mftOrderEntryIds);
        matUseArgs.setCollectParamMap(collectParamMap);
        matUseArgs.setManuOrgs(manuOrgIds);
        matUseArgs.setAppNum(appnum);
        matUseArgs.setEntityId(entityId);
        MatUseContext matUseContext = new MatUseContext();
        matUseContext.setMatUseArgs(matUseArgs);
        matUseContext.getCollectReport().logBaseInfo(acctOrgId, CollectObjectEnum.MAT_USE, appnum);
        long time = System.currentTimeMillis();
        //根据是否启用归集配置方案初始化action
        Boolean startCollConfigScheme = ImportServiceHelper.isStartCollConfigScheme();
        // Unlike the first overload, the action list depends on whether the collect config scheme
        // is enabled.
        List<IMatUseAction> iMatUseActions = IMatUseAction.initialize(appnum, startCollConfigScheme);
        try {

            for (IMatUseAction iMatUseAction : iMatUseActions) {
                long actionTime = System.currentTimeMillis();
                //将上下文对象设置到action
                iMatUseAction.setContext(matUseContext);
                // 执行action
                iMatUseAction.execute();
                logger.info("材料耗用归集引入-action：{},耗时：{}ms", iMatUseAction.getClass().getSimpleName(), System.currentTimeMillis() - actionTime);
            }
        } catch (Exception e) {
            logger.error("材料耗用归集异常。", e);
            if (CollectReportHelper.disableCollectReport()) {
                throw e;
            }

            String message = e.getMessage();
            // When the context is flagged as validating, the exception message becomes a tip, the
            // report is marked failed and saved at once; other exceptions are logged as an
            // internal error. In both cases the progress parameters are cleared and a result is
            // still built.
            if (matUseContext.isValidate()) {
                matUseContext.getCollectReport().logTip(ResManager.loadKDString("提示", "MatUseServiceImpl_2", "macc-cad-mservice", new Object[0]), message);
                matUseContext.getCollectReport().logCheckDesc(ResManager.loadKDString("数据校验发现错误。", "MatUseServiceImpl_3", "macc-cad-mservice", new Object[0]));
                matUseContext.getCollectReport().setError(true);
                matUseContext.getCollectReport().logStatusChange(CollectStatus.FAILURE, ResManager.loadKDString("提示", "MatUseServiceImpl_2", "macc-cad-mservice", new Object[0]));
                SaveServiceHelper.save(new DynamicObject[]{matUseContext.getCollectReport().transfer2Dynamic()});
            } else {
                String errorMsg = ResManager.loadKDString("内部系统错误", "MatUseServiceImpl_0", "macc-cad-mservice", new Object[0]);
                matUseContext.getCollectReport().logError(e, errorMsg);
            }
            ProgressHelper.clearProgressParam(progressId);
        } finally {
            logger.info("材料耗用归集引入耗时：{}ms", System.currentTimeMillis() - time);
        }

        MatUseResultBuilder matUseResultBuilder = new MatUseResultBuilder(matUseContext);
        return matUseResultBuilder.buildResult();
    }

    /**
     * Returns primary keys of bos_costcenter rows whose accountorg equals orgId and whose orgduty
     * is 4, each cast to Long; with no match the list is empty.
     */
    private List<Long> getCostCenterByOrg(Long orgId){
        QFilter orgFilter = new QFilter("accountorg", "=",orgId);
        QFilter orgdutyFilter = new QFilter("orgduty", "=",4L);
        List<Long> ids = new ArrayList<>(1);
        QueryServiceHelper.queryPrimaryKeys("bos_costcenter", new QFilter[]{orgFilter,orgdutyFilter}, null, -1).forEach(p-> {
            ids.add(((Long)p));
        });
        return ids;
    }
}

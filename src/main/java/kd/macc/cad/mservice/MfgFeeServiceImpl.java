/*
 * Imports manufacturing fee bills by filling MfgFeeArgs from the accounting org, cost accounts,
 * cost centers and a loose parameter map, then placing them in an MfgFeeContext. Each
 * IMfgFeeAction for the app number runs in order against that shared context. MfgFeeResultBuilder
 * then converts the context into the returned messages. Action failures are logged and rethrown to
 * the caller.
 */
package kd.macc.cad.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.api.MfgfeeService;
import kd.macc.cad.mservice.mfgfee.IMfgFeeAction;
import kd.macc.cad.mservice.mfgfee.MfgFeeArgs;
import kd.macc.cad.mservice.mfgfee.MfgFeeContext;
import kd.macc.cad.mservice.mfgfee.MfgFeeResultBuilder;

public class MfgFeeServiceImpl implements MfgfeeService{
    private static final Log LOGGER = LogFactory.getLog(MfgFeeServiceImpl.class);
    @Override
    public Map<String, Object> inSysImport(Long acctOrgId, Long[] costCenterIds, OperateOption realOption) {
        return null;
    }

    @Override
    public Map<String, String> importMfgBills(Long acctOrg, Set<Long> costAccountSet, List<Long> costCenters,String targetEntity, Map<String, Object> paramMap) {
        MfgFeeArgs mfgFeeArgs = new MfgFeeArgs();
        mfgFeeArgs.setAccountOrgId(acctOrg);
        mfgFeeArgs.setCostAccountIds(costAccountSet);
        mfgFeeArgs.setCostCenterIds(costCenters);
        // String.valueOf turns a missing "appnum" into the text "null" rather than a null
        // reference.
        String appNum = String.valueOf(paramMap.get("appnum"));
        mfgFeeArgs.setAppNum(appNum);
        // 设置核算会计期间
        Map<Long, Long> costAccountPeriodMap = mfgFeeArgs.getCostAccountPeriodMap();
        // For each cost account, the period id sits in paramMap under the account id as text, and
        // the currency id sits under "currency" plus that id; for example, account 7 reads keys
        // "7" and "currency7". Missing keys leave no entry, and both maps are filled through the
        // args' getters.
        Map<Long, Long> costAccountCurrencyMap = mfgFeeArgs.getCostAccountCurrencyMap();
        costAccountSet.forEach(costAccountId->{
            if(paramMap.get(String.valueOf(costAccountId)) != null){
                costAccountPeriodMap.put(costAccountId,Long.parseLong(String.valueOf(paramMap.get(String.valueOf(costAccountId)))));
            }
            if(paramMap.get("currency"+costAccountId) != null){
                costAccountCurrencyMap.put(costAccountId,Long.parseLong(String.valueOf(paramMap.get("currency"+costAccountId))));
            }
        });
        //获取制造组织
        List<Long> manuOrgs = new ArrayList<>();
        // With no "manuorg" key the list stays empty. A value of 0 adds the manufacturing orgs the
        // user may access under the accounting org and then appends 0 itself; any other value
        // becomes the single entry.
        if(paramMap.get("manuorg") != null){
            long manuOrg = Long.parseLong(String.valueOf(paramMap.get("manuorg")));
            //没有选取制造组织信息  获取核算组织下
            if (manuOrg == 0) {
                List<Long> userHasPermProOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrg, targetEntity,appNum);
                if(!CadEmptyUtils.isEmpty(userHasPermProOrg)){
                    manuOrgs.addAll(userHasPermProOrg);
                }
            }
            manuOrgs.add(manuOrg);
        }
        mfgFeeArgs.setManuOrgs(manuOrgs);
        MfgFeeContext mfgFeeContext = new MfgFeeContext();
        mfgFeeContext.setMfgFeeArgs(mfgFeeArgs);
        mfgFeeContext.setTargetEntity(targetEntity);
        // An optional report from the parameter map is set on the context; it must be an
        // MfgFeeImportReport or the cast fails.
        if (paramMap.get("collectReport") != null) {
            mfgFeeContext.setReport((MfgFeeImportReport)paramMap.get("collectReport"));
        }
        long time = System.currentTimeMillis();
        List<IMfgFeeAction> iMfgFeeAction = IMfgFeeAction.initialize(appNum);
        try{
            for (IMfgFeeAction mfgFeeAction : iMfgFeeAction) {
                long actionTime = System.currentTimeMillis();
                //将上下文对象设置到action
                mfgFeeAction.setContext(mfgFeeContext);
                // 执行action
                mfgFeeAction.execute();
                LOGGER.info("制造费用归集引入-action：{},耗时：{}ms",mfgFeeAction.getClass().getSimpleName(),System.currentTimeMillis() - actionTime);
            }
        }catch (Exception e){
            LOGGER.error("制造费用归集引入异常。",e);
            throw e;
        }finally {
            LOGGER.info("制造费用归集引入耗时：{}ms",System.currentTimeMillis()-time);
        }
        MfgFeeResultBuilder mfgFeeResultBuilder = new MfgFeeResultBuilder(mfgFeeContext);
        return mfgFeeResultBuilder.buildResult();
    }
}

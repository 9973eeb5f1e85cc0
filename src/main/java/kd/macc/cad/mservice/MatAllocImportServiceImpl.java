/*
 * Turns material-consumption summary entries into saved allocation bills for a list of
 * production-order entry ids. importByWIP finds the cost objects linked to those entries and
 * groups their ids by accounting org. It then loads the enabled cost accounts of those orgs and
 * calls matAllocImport once per org. matAllocImport builds one parameter map per usable account,
 * locks the accounts, runs MatAllocImportHelper.toAlloc and saves the bills it fills in. It
 * releases the locks in a finally block. The caller receives the total number of saved bills as a
 * string under "successQty".
 */
package kd.macc.cad.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatAllocImportHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.cad.mservice.api.MatAllocImportService;

@Deprecated
public class MatAllocImportServiceImpl implements MatAllocImportService {

    private static final Log logger = LogFactory.getLog(MatAllocImportServiceImpl.class);

    /**
     * Returns a map whose only key is "successQty". The optional "accounts" option variable is a
     * JSON array of cost-account ids; when it is absent or empty, accounts stays null and no
     * account-id restriction is applied.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, String> importByWIP(List<Long> mftorderentryids, OperateOption option) {
        Map<String, String> result = new HashMap<>(16);
        result.put("successQty", "0");
        // Falls back to "sca" when the option carries no appNum; the same value selects the
        // summary bills and is passed on to the allocation helper.
        String appNum = option.getVariableValue("appNum", "sca");
        String accountJson = option.getVariableValue("accounts", null);
        List<Long> accounts = null;
        if (!StringUtils.isEmpty(accountJson)) {
            accounts = JSONObject.parseArray(accountJson, Long.class);
        }
        // 查询生产订单分录关联的成本对象
        QFilter filter = new QFilter("probill", "in", mftorderentryids);
        filter.and("sotype", "=", "PB");
        filter.and("billstatus", "=", "C");
        DynamicObjectCollection costobjects = QueryServiceHelper.query("cad_costobject",
            "id,org,costcenter,sotype,bizstatus,probill", filter.toArray());

        // Groups cost-object ids by org, e.g. cost objects 11 and 12 in org 1 and 21 in org 2 give
        // {1:[11,12], 2:[21]}.
        Map<Long, Set<Long>> accountOrgIds = new HashMap<>();
        costobjects.forEach(t -> {
            accountOrgIds.computeIfAbsent(t.getLong("org"), s -> new HashSet<Long>()).add(t.getLong("id"));
        });

        Map<Long, List<DynamicObject>> orgCostAccountMap = new HashMap<>(16);
        // The accounts come back ordered by enablestandardcost descending and then by number, and
        // each per-org list keeps that order.
        DynamicObjectCollection costaccounts = getCostaccount(accountOrgIds.keySet(), appNum, accounts);
        for (DynamicObject temp : costaccounts) {
            Long orgAccountId = temp.getLong("org");
            orgCostAccountMap.computeIfAbsent(orgAccountId, s -> new ArrayList<>()).add(temp);
        }

        int successQty = 0;
        if (!orgCostAccountMap.isEmpty()) {
            for (Map.Entry<Long, List<DynamicObject>> temp : orgCostAccountMap.entrySet()) {
                Long accountOrgId = temp.getKey();
                List<DynamicObject> costAccounts = temp.getValue();
                // The lookup always finds a set, because accounts are queried only for orgs that
                // are keys of accountOrgIds.
                int succNum = this.matAllocImport(accountOrgId, costAccounts, appNum, accountOrgIds.get(accountOrgId));
                successQty += succNum;
            }
        }
        result.put("successQty", String.valueOf(successQty));
        return result;
    }

    /**
     * Handles one accounting org. Accounts without a current period, or without matching summary
     * entries in that period, are skipped. Returns the number of saved bills, or 0 when no account
     * qualified, a lock could not be taken or no bills were produced.
     */
    @SuppressWarnings("unchecked")
    private int matAllocImport(Long orgId, List<DynamicObject> costAccounts, String appNum, Set<Long> costobjectIds) {
        // 各账簿的分配参数
        List<Map<String, Object>> costAccountList = new ArrayList<>(10);
        // 成本账户
        Set<Long> costAccountSet = new HashSet<>(16);
        for (DynamicObject data : costAccounts) {

            Long costAccountId = data.getLong("id");
            Long currentperiod = this.getPeriod(orgId, costAccountId);
            if (currentperiod == null) {
                logger.info("\u6ca1\u6709\u5f53\u524d\u671f\u95f4(orgId={};costAccountId={};mftorderentryids={})", orgId, costAccountId,
                    StringUtils.join(costobjectIds, ","));
                continue;
            }

            // 获取当前期间内成本对象相关的材料耗用汇总单分录
            Set<Long> sourcebillid = this.getSourceBillid(currentperiod, costobjectIds, orgId, appNum);
            if (sourcebillid == null || sourcebillid.isEmpty()) {
                logger.info("\u8d26\u7c3f\u4e0d\u7b26\u5408\u6761\u4ef6(orgId={};costAccountId={};mftorderentryids={}", orgId, costAccountId,
                    StringUtils.join(costobjectIds, ","));
                continue;
            }

            // Each account's map is passed unchanged to MatAllocImportHelper.toAlloc in
            // costAccountList, so these keys and value types carry the allocation parameters.
            Map<String, Object> costaccountMap = new HashMap<>();
            costaccountMap.put("autoFinishCalc", "autoFinishCalc");
            costaccountMap.put("matUseBillIds", sourcebillid);
            costaccountMap.put("org", orgId);
            costaccountMap.put("costaccountnum", data.getString("number"));
            costaccountMap.put("costaccountId", costAccountId);

            DynamicObject calpolicy = this.getCurrency(data.getLong("calpolicy"));
            // 本位币及金额精度
            costaccountMap.put("currencyId", calpolicy == null ? 0L : calpolicy.getLong("currency"));
            costaccountMap.put("amtprecision", calpolicy == null ? 10 : calpolicy.getInt("amtprecision"));

            Long costtypeId = data.getLong("costtype");
            boolean useMatVer = CostTypeHelper.isUseMatVersion(costtypeId);
            costaccountMap.put("costtypeId", costtypeId);
            costaccountMap.put("useMatVer", useMatVer);
            costaccountMap.put("currentperiodId", currentperiod);
            costaccountMap.put("appnum", appNum);
            costAccountList.add(costaccountMap);
            costAccountSet.add(costAccountId);
        }

        if (!costAccountList.isEmpty()) {
            // 加锁失败时不释放锁
            boolean isGetLock = true;
            boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);

            Set<Long> manuOrgs = new HashSet<>();
            // With multi-factory enabled, locking is narrowed to the production orgs the current
            // user may access under this accounting org for "sca_matalloc". Otherwise manuOrgs
            // stays empty.
            if (enableMulFactory) {
                List<Long> manuorgList =
                    ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "sca_matalloc", "sca");
                manuOrgs.addAll(manuorgList);
            }
            try {
                String lockErr = matAllocImportMutex(costAccountSet, manuOrgs, enableMulFactory);
                if (StringUtils.isNotEmpty(lockErr)) {
                    isGetLock = false;
                    // Returning here still runs the finally block, which sees isGetLock false and
                    // skips the release.
                    return 0;
                }
                List<DynamicObject> billList = new ArrayList<>(10);
                // toAlloc fills billList as a side effect. The returned AllocResult is only
                // logged.
                AllocResult allocRes = MatAllocImportHelper.toAlloc(costAccountList, billList, appNum);
                allocRes.setOrgId(orgId);
                logger.info("\u6750\u6599\u8017\u7528\u5206\u914d\u8f93\u51fa\u7ed3\u679c:{}", SerializationUtils.toJsonString(allocRes));
                // When no bills are produced, the method returns 0 without saving, and the locks
                // are still released in finally.
                if (billList.isEmpty()) {
                    return 0;
                }
                SaveServiceHelper.save(billList.toArray(new DynamicObject[0]));
                return billList.size();
            } catch (Exception e) {
                // Every failure, including a save failure, is rethrown as a KDException with code
                // "500" and the original message. The locks are released first in finally.
                throw new KDException(e, new ErrorCode("500", e.getMessage()));
            } finally {
                if (isGetLock) {
                    for (Long costAccountId : costAccountSet) {
                        SimpleMutexHelper.releaseMuteFromSet("importcollc", enableMulFactory, costAccountId, manuOrgs);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * 加互斥锁
     *
     * @param costAccountSet 账本集合
     * @return String 加锁失败信息，全部加锁成功时为空
     */
    private synchronized String matAllocImportMutex(Set<Long> costAccountSet, Set<Long> manuOrgIds,
        boolean enableMulFactory) {
        // Holds the accounts locked so far. For example, with accounts A, B and C where A and B
        // lock and C fails, A and B are released and C's error text is returned.
        List<Long> cancelCostAccountIds = new ArrayList<>();
        String lockErr = null;
        boolean cancelFlag = false;
        // 逐个账簿获取互斥锁
        for (Long costaccountId : costAccountSet) {
            // The method is synchronized, so lock attempts through this same service instance run
            // one at a time.
            lockErr =
                SimpleMutexHelper.checkMutexAndLock("importcollc", enableMulFactory, costaccountId, manuOrgIds);
            if (StringUtils.isNotEmpty(lockErr)) {
                cancelFlag = true;
                break;
            } else {
                cancelCostAccountIds.add(costaccountId);
            }
        }
        // 加锁失败时释放已获取的锁
        if (StringUtils.isNotEmpty(lockErr) && cancelFlag && cancelCostAccountIds.size() > 0) {
            for (Long id : cancelCostAccountIds) {
                SimpleMutexHelper.releaseMuteFromSet("importcollc", enableMulFactory, id, manuOrgIds);
            }
        }
        return lockErr;
    }

    /**
     * 获取当前期间内成本对象相关的材料耗用汇总单分录
     *
     * @param currentperiod      当前期间
     * @param costobjectIds      成本对象
     * @param orgId              核算组织
     * @param appnum             子系统
     */
    private Set<Long> getSourceBillid(Long currentperiod, Set<Long> costobjectIds, Long orgId, String appnum) {

        // Returns null when the period record is missing or no summary entries match. The caller
        // treats null and empty alike.
        QFilter filter0 = new QFilter("id", "=", currentperiod);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,begindate,enddate", filter0.toArray());
        if (period == null) {
            logger.info("\u6ca1\u6709\u7b26\u5408\u671f\u95f4\u6761\u4ef6\u7684\u751f\u4ea7\u9886\u6599\u5355\u6570\u636e(orgId={};mftorderentryids={})", orgId, StringUtils.join(costobjectIds, ","));
            return null;
        }
        QFilter filter = new QFilter("appnum", "=", appnum);
        filter.and("bookdate", ">=", period.getDate("begindate"));
        filter.and("bookdate", "<=", period.getDate("enddate"));
        filter.and("org", "=", orgId);
        // Entries are matched by the summary bill's appnum, bookdate within the period's begin and
        // end dates (both ends inclusive), org and cost object.
        filter.and("entryentity.costobject", "in", costobjectIds);
        DataSet ds = QueryServiceHelper.queryDataSet("matusecollect", "sca_matusecollect", "entryentity.id entryId",
            filter.toArray(), null);
        Set<Long> sourcebillid = new HashSet<>();
        // The DataSet is closed in finally on every return path.
        try {
            if (!ds.isEmpty()) {
                for (Row row : ds) {
                    sourcebillid.add(row.getLong("entryId"));
                }
                return sourcebillid;
            } else {
                return null;
            }
        } finally {
            ds.close();
        }
    }

    /**
     * 获取核算组织下已启用的成本账簿
     */
    private DynamicObjectCollection getCostaccount(Set<Long> orgIdList, String appnum, List<Long> accounts) {

        // calorg is aliased as org, which is the field importByWIP reads for grouping.
        String selectFields =
            "id,number, calorg As org,name,costtype,calpolicy,ismainaccount";
        // 启用标准成本的账簿优先
        String orderby = "enablestandardcost DESC, number ASC";
        QFilter filter = new QFilter("calorg", "in", orgIdList);
        if (accounts != null) {
            filter.and("id", "in", accounts);
        }
        // This enabled-account filter is always built for "sca", whatever appNum is.
        filter.and(StartCostHelper.getEnabledCostAccountIdsFilter(new ArrayList<>(orgIdList), "sca"));
        // Passed as a second filter alongside the main one, so an account must also have enable
        // set to true.
        QFilter isEnabledFilter = new QFilter("enable", "=", Boolean.TRUE);
        DynamicObjectCollection result = QueryServiceHelper.query("cal_bd_costaccount",
            selectFields, new QFilter[] {filter, isEnabledFilter}, orderby);

        return result;
    }

    /**
     * 获取成本账簿当前期间
     */
    private Long getPeriod(Long orgId, Long costaccountId) {
        // A null org or account yields no period, which makes matAllocImport skip that account.
        if (orgId == null || costaccountId == null) {
            return null;
        }
        // 获取组织财务成本参数分录的当前核算期间
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
        DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity",
            "id, entry.currentperiod AS currentperiod", new QFilter[] {orgQF, costaccountQF});
        // If several parameter entries match, the current period of the first row is used.
        if (res != null && res.size() != 0) {
            return res.get(0).getLong("currentperiod");
        }

        return null;
    }

    /**
     * 获取账簿本位币及精度
     */
    private DynamicObject getCurrency(Long calpolicyId) {

        // A null policy id gives null, which falls through to the currency and precision defaults
        // in matAllocImport.
        if (calpolicyId == null) {
            return null;
        }

        // The precision comes from the policy's currency via the currency.amtprecision path and is
        // aliased to amtprecision.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy",
            "currency, currency.amtprecision AS amtprecision", new QFilter[] {new QFilter("id", "=", calpolicyId)});
        return result;
    }

}

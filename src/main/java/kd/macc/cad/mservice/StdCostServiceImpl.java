/*
 * Runs standard-cost roll-ups for the logs in sca_salorderstdcalclog and turns rolled-up logs into
 * cost update bills that are processed in the background. The calc entry points load the batch
 * parameters into instance fields and build a log filter. executeCalc or executeCalcForSingle then
 * groups the logs by cost type and date, screens them against each org's track-number rules and
 * locks their material/config keycols in Redis. Each group goes to doBatchCalc, which calls
 * StandCostCalculateService and writes the outcome back to the logs. The update entry points
 * gather logs through one or two filters, build one cad_costupdatenew bill per distinct cost-type
 * pair and material/config/track combination, save the bills in chunks and submit one
 * CostUpdateTask per saved bill. refreshProgress reports steps into the progress record named by
 * the caller.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.business.update.CostUpdateTask;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.StdCalculateHelper;
import kd.macc.cad.common.lock.RedisBatchLock;
import kd.macc.cad.common.thread.TaskType;
import kd.macc.cad.common.thread.ThreadHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.TimeUtils;
import kd.macc.cad.mservice.api.StdCostService;

import net.sf.json.JSONObject;

public class StdCostServiceImpl implements StdCostService {

    private final static Log logger = LogFactory.getLog(StdCostServiceImpl.class);
    /**
     * Row count for one calc run. It is passed as the last argument of the log query in both calc
     * paths and reused as the Lists.partition size, so when the query returns no more rows than
     * that, partitioning yields a single batch. It starts at 100 and is replaced by
     * initStdCalcBatch whenever cad_bgparam holds stdCalcBatch_billCount; the value then stays on
     * this instance for later calls.
     */
    private int STDCALCBATCH_BILLCOUNT = 100;
    /**
     * Threshold for splitting the logs of one cost type and date into configured-code chunks. A
     * chunk is closed only after it holds more than this many distinct codes, so with the default
     * 50 each full chunk carries 51 codes. Replaced from stdCalcBatch_configCode by
     * initStdCalcBatch.
     */
    private int STDCALCBATCH_CONFIGCODE = 50;
    /**
     * Set from log_refreshTransmitTime, where the value 1 means true. When true, doCalc first
     * calls updateSalOrderLogTime for the orgs, getQFilter requires a non-null transmittime, and
     * executeCalc files every log under one shared calc date instead of its audit time.
     * executeCalcForSingle does not read it for the date.
     */
    private Boolean SALORDERLOG_REFRESHTRANSMITTIME = false;

    /**
     * Automatic roll-up entry. It reloads the batch parameters first because both the flag check
     * below and getQFilter read the fields that initStdCalcBatch sets. It passes a null progress
     * id and returns the ids of all logs the query picked, including those later rejected or
     * skipped because of a lock.
     */
    @Override
    public List<Long> doCalc(Set<Long> orgs, Set<Long> manuOrgs) {
        // 初始化批次
        initStdCalcBatch();
        // This runs before executeCalc queries the logs, so transmit times written here are in
        // place when the transmittime conditions of the filter are evaluated.
        if (SALORDERLOG_REFRESHTRANSMITTIME) {
            StdCalculateHelper.updateSalOrderLogTime(null, new ArrayList<>(orgs));
        }
        QFilter filter = getQFilter(orgs, manuOrgs);
        // 参数设置单行执行
        if(CadBgParamUtils.getScmParamForInt("saleOrderSingleExe", 0) == 1){
            // With the scm parameter saleOrderSingleExe set to 1, executeCalcForSingle runs one
            // doBatchCalc per configured code instead of one per configured-code chunk. Any other
            // value, including the default 0, uses executeCalc.
            return executeCalcForSingle(filter, Boolean.TRUE, null);
        }
        return executeCalc(filter, Boolean.TRUE, null);
    }

    /**
     * Automatic update entry. It decides whether the current local time lies in the 3:00–4:00
     * window, which raises the retry limit in getQFilterForUpdate from fewer than 5 tries to fewer
     * than 10, and then runs execUpdate over both log filters. The message map returned by
     * execUpdate is dropped here.
     */
    @Override
    public void doUpdate(Set<Long> orgs, Set<Long> manuOrgs) {
        boolean isIn = false;
        try {
            // 自动更新的时间点3~4点
            String strStartTime = "3:00";
            String strEndTime = "4:00";
            // Formatting the current time as HH:mm and parsing it back drops the date part, so
            // nowTime, startTime and endTime all fall on the same base day and compare by hour and
            // minute only. Seconds are lost as well, so 04:00:59 reads as 04:00 and still counts
            // as inside the window.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String now = sdf.format(new Date());
            Date nowTime = sdf.parse(now);
            Date startTime = sdf.parse(strStartTime);
            Date endTime = sdf.parse(strEndTime);
            isIn = isEffectiveDate(nowTime, startTime, endTime);
        } catch (Exception e) {
            // If parsing fails, isIn stays false and the run falls back to the stricter limit of
            // fewer than 5 tries.
            logger.error("时间解析失败", e);
        }
        List<QFilter> filters = getQFilterForUpdate(orgs, manuOrgs, isIn);
        execUpdate(filters);
    }


    /**
     * Both bounds count as inside: equal millisecond values return true before the Calendar
     * comparison, which is itself strict. Example with the 3:00–4:00 window: 03:00 and 04:00
     * return true through the first check, 03:30 returns true through after/before, and 02:59 and
     * 04:01 return false.
     */
    public static boolean isEffectiveDate(Date nowTime, Date startTime, Date endTime) {
        if (nowTime.getTime() == startTime.getTime() || nowTime.getTime() == endTime.getTime()) {
            return true;
        }
        Calendar date = Calendar.getInstance();
        date.setTime(nowTime);
        Calendar begin = Calendar.getInstance();
        begin.setTime(startTime);
        Calendar end = Calendar.getInstance();
        end.setTime(endTime);
        return date.after(begin) && date.before(end);
    }


    /**
     * Manual update for chosen logs. A single id filter goes to execUpdate with no month, status,
     * org or retry condition. The returned map holds an error entry only when a save partition
     * reported failure.
     */
    @Override
    public Map<String, String> doUpdateForManu(List<Long> saleOrderLogIds) {
        QFilter filter = new QFilter("id", "in", saleOrderLogIds);
        List<QFilter> filters = Lists.newArrayList();
        filters.add(filter);
        return execUpdate(filters);
    }

    /**
     * Manual roll-up for chosen logs, reporting into the progress record named by progressId.
     * isAutoCalc is false, so either calc path throws once the query returns more than 50 logs.
     */
    @Override
    public void doCalcForManu(List<Long> saleOrderLogIds, String progressId) {
        // 初始化批次
        initStdCalcBatch();
        QFilter filter = new QFilter("id", "in", saleOrderLogIds);
        // 参数设置单行执行
        if(CadBgParamUtils.getScmParamForInt("saleOrderSingleExe", 0) == 1){
            executeCalcForSingle(filter, Boolean.FALSE, progressId);
        } else {
            executeCalc(filter, Boolean.FALSE, progressId);
        }
    }

    /**
     * Builds cost update bills from the logs matched by each filter and queues them for background
     * processing. It merges the query results and screens sale-order logs against the org's
     * track-number rules. It drops rows without a target cost type and keeps one row per cost-type
     * pair plus material, configured code and track number. It then creates and saves one bill per
     * kept row, reloads the saved bills and submits a CostUpdateTask for each.
     */
    private Map<String, String> execUpdate(List<QFilter> filter) {
        Map<String, String> resultMsgMap = new HashMap<>(16);
        DynamicObjectCollection stdCalcLogs = null;
        String select = "id,org,manuorg,costtype,targetcosttype,operationtype,material,configuredcode,tracknumber,salorderentryid,salorderaudittime,status,srcbill";
        // 获取本次更新的所有销售订单日志
        for (int i = 0; i < filter.size(); i++) {
            // Each filter is queried on its own, newest audit time first. The dedup below keeps
            // the first row per key, so within one filter the newest log wins, and rows of the
            // first filter come before rows of the second.
            DynamicObjectCollection calcLog = QueryServiceHelper.query("sca_salorderstdcalclog", select, new QFilter[]{filter.get(i)}, "salorderaudittime desc");
            // The first result becomes the accumulator and later results are appended to it. The
            // null branch covers a first query that returned null.
            if (i == 0) {
                stdCalcLogs = calcLog;
            } else if (stdCalcLogs == null) {
                stdCalcLogs = calcLog;
            } else {
                stdCalcLogs.addAll(calcLog);
            }
        }
        logger.info("自动执行标准成本更新，当前执行时间==>{}，获取此次查询范围 ==>{}，本次查询条数==>{}", TimeServiceHelper.now(), filter, stdCalcLogs == null ? 0 : stdCalcLogs.size());
        // If no filter matched any log, the method returns the empty map before any rule lookup or
        // status change.
        if (stdCalcLogs == null || stdCalcLogs.isEmpty()) {
            return resultMsgMap;
        }
        QFilter accountFilter = null;
        Map<String, List<DynamicObject>> groups = new HashMap<>(stdCalcLogs.size());
        // 所有的组织及其销售订单体Id
        Map<Long, Set<Long>> orgOrderEntryIdMap = getOrgOrderEntryIdMap(DynamicObjectHelper.getIdList(stdCalcLogs, "org"), DynamicObjectHelper.getIdList(stdCalcLogs, "salorderentryid"));
        // 不符合追踪号卷算规则的更新状态为不符合
        List<Long> notCalcSalOrderLogEntryIds = new ArrayList<>(16);
        // Holds the keys already turned into a bill in this run. Set.add returning false marks a
        // duplicate, which then gets neither a bill nor an account condition.
        Set<String> existsKey = Sets.newHashSet();
        for (DynamicObject stdCalcLog : stdCalcLogs) {
            // 获取本业务单元销售订单体
            long org = stdCalcLog.getLong("org");
            long salOrderEntryId = stdCalcLog.getLong("salorderentryid");
            Set<Long> orderEntryIds = orgOrderEntryIdMap.get(org);
            // Only logs whose srcbill is sm_salorder are screened. Such a log is rejected when its
            // org has no enabled track setting or when its entry id fails the setting's rule.
            // Rejected entry ids are marked F below and never reach a bill, while logs from other
            // sources pass unscreened.
            if ("sm_salorder".equals(stdCalcLog.getString("srcbill")) && (CadEmptyUtils.isEmpty(orderEntryIds) || !orderEntryIds.contains(salOrderEntryId))) {
                // 不符合追踪号卷算规则的更新状态为不符合
                notCalcSalOrderLogEntryIds.add(salOrderEntryId);
                continue;
            }
            // 如果目标成本类型缺设置则更新到下一条数据
            Long tarCostTypeId = stdCalcLog.getLong("targetcosttype");
            // A missing target cost type is logged and the row is skipped. The row is neither
            // marked F nor put into a bill.
            if (CadEmptyUtils.isEmpty(tarCostTypeId)) {
                logger.info("目标成本类型不能为空。tarCostTypeId={}", stdCalcLog.getString("targetcosttype"));
                continue;
            }
            String key = String.join("&", stdCalcLog.getString("costtype"), stdCalcLog.getString("targetcosttype"));
            // 不相同的数据才去创建更新单
            Long material = stdCalcLog.getLong("material");
            Long configuredcode = stdCalcLog.getLong("configuredcode");
            Long tracknumber = stdCalcLog.getLong("tracknumber");
            // Example: costtype 11, targetcosttype 22, material 5, configuredcode 7 and
            // tracknumber 9 give key 11&22 and uniqueKey 11&22&5&7&9. A second log with the same
            // five values is dropped, while one with tracknumber 10 gets its own bill in the same
            // 11&22 group.
            String uniqueKey = String.join("&", key, material.toString(), configuredcode.toString(), tracknumber.toString());
            if (existsKey.add(uniqueKey)) {
                // 根据源成本类型和目标成本类型将销售订单分组
                groups.computeIfAbsent(key, p -> new ArrayList<>()).add(stdCalcLog);

                // 计算成本账户的查询条件
                QFilter tempFilter = new QFilter("calorg", "=", stdCalcLog.getLong("org"));
                // Each kept row adds calorg=org AND costtype=target as one OR branch of
                // accountFilter. generateUpdateBill uses that filter to look up the cost account
                // for each org and target cost type in cal_bd_costtypeorg.
                tempFilter.and("costtype", "=", stdCalcLog.getLong("targetcosttype"));
                if (accountFilter == null) {
                    accountFilter = tempFilter;
                } else {
                    accountFilter.or(tempFilter);
                }
            }
        }
        // 处理不符合卷算规则的数据
        if (!CadEmptyUtils.isEmpty(notCalcSalOrderLogEntryIds)) {
            // Rejected sale-order entries get status F and the track-rule message, with false as
            // the last argument. The calc paths instead use status 05 and pass true.
            StdCalculateHelper.updateLogStatusInfo(notCalcSalOrderLogEntryIds, "F", ResManager.loadKDString("不满足跟踪号卷算规则。", "StdCostServiceImpl_1", "macc-cad-mservice"), false);
        }
        logger.info(String.format("跟踪号卷算需要更新的集合:%s", existsKey));
        if (CadEmptyUtils.isEmpty(groups)) {
            logger.info("没有待更新的单据，本次自动更新结束。");
            return resultMsgMap;
        }
        // 为相同的一组数据创建更新单据
        List<DynamicObject> updateBills = generateUpdateBill(groups, accountFilter);
        // Collects the primary keys of every saved bill across all partitions. Only these bills
        // are reloaded and submitted below.
        List<Object> updateBillIds = new ArrayList<>(10);
        //批量保存
        Lists.partition(updateBills, 1000).forEach(list -> {
            // Bills are saved 1000 at a time through the save operation of cad_costupdatenew. When
            // a partition fails only in part, the keys that did save are still recorded.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew", list.toArray(new DynamicObject[0]), OperateOption.create());
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (!CadEmptyUtils.isEmpty(successPkIds)) {
                updateBillIds.addAll(successPkIds);
            }
            if (!operationResult.isSuccess()) {
                String errorInfo = OperationResultHelper.errorMsgHandle(operationResult);
                // The map has a single error key, so when several partitions fail, only the
                // message of the last one remains.
                resultMsgMap.put("error", errorInfo);
            }
        });

        // 按单据提交成本更新
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", updateBillIds)};
        // Bills are reloaded by id so that each carries its source cost type and entry references
        // as they were stored by the save.
        DynamicObject[] bills = BusinessDataServiceHelper.load("cad_costupdatenew", "id,srccosttype,targetcosttype,entryentity.tracknumber,entryentity.configuredcode", filters);
        int i = 0;
        for (DynamicObject bill : bills) {
            UpdateParam updateParam = new UpdateParam();
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            updateParam.setQuickUpdateFlag(Boolean.FALSE);
            updateParam.setIsPurMat(Boolean.FALSE);
            updateParam.setSrcCostTypeId(bill.getLong("srccosttype.id"));
            updateParam.setUpdatBillIds(Lists.newArrayList(bill.getLong("id")));
            logger.info(String.format("更新申请单%s,跟踪号更新=true", bill.getLong("id")));
            Boolean isTrackUpdate = Boolean.FALSE;
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            // isTrackUpdate becomes true when any entry carries a track number or a configured
            // code. Example: an entry with an empty track number and configuredcode 7 gives
            // isTrackUpdate true and isConfigUpdate false. If every entry has both ids empty by
            // CadEmptyUtils, the flags flip to false and true.
            for (DynamicObject entry : entrys) {
                if (CadEmptyUtils.isEmpty(entry.getLong("tracknumber.id")) && CadEmptyUtils.isEmpty(entry.getLong("configuredcode.id"))) {
                    continue;
                }
                isTrackUpdate = Boolean.TRUE;
            }
            // isConfigUpdate is always set to the opposite of isTrackUpdate.
            if (Boolean.FALSE.equals(isTrackUpdate)) {
                updateParam.setIsConfigUpdate(Boolean.TRUE);
            } else {
                updateParam.setIsConfigUpdate(Boolean.FALSE);
            }
            updateParam.setIsTrackUpdate(isTrackUpdate);
            // 提交成本更新申请单至线程池后台执行
            CostUpdateTask updateTask = new CostUpdateTask(updateParam);
            // Each bill becomes its own CostUpdateTask on the CAD_COSTUPDATE pool. A failed
            // submission is logged and the loop continues with the next bill; nothing is added to
            // the result map.
            try {
                // 每个更新单独提交
                ThreadHelper.execute(updateTask, TaskType.CAD_COSTUPDATE);
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        return resultMsgMap;
    }

    /**
     * 产生更新的单据
     *
     * @param groups        更新分组
     * @param accountFilter 计算成本成本账户条件
     * @return 待更新单据
     */
    private List<DynamicObject> generateUpdateBill(Map<String, List<DynamicObject>> groups, QFilter accountFilter) {
        // Turns the grouped logs into unsaved cad_costupdatenew objects, one per log, each with a
        // single entry. Two shared lookups run once up front and feed createNewBill: the
        // track-number settings of all involved orgs, and a calorg@costtype to cost account map.
        // An empty group map returns an empty list without any query.
        List<DynamicObject> updateBills = new ArrayList<>(groups.size());
        if (CadEmptyUtils.isEmpty(groups)) {
            return updateBills;
        }
        Set<Long> orgIds = new HashSet<>(16);
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            List<DynamicObject> values = group.getValue();
            for (DynamicObject value : values) {
                orgIds.add(value.getLong("org"));
            }
        }
        QFilter[] filters = new QFilter[]{new QFilter("org", "in", orgIds)};
        // 跟踪号设置信息
        DynamicObject[] truckNumberSettings = BusinessDataServiceHelper.load("cad_tracknumber_setting", "org,costaccount,entryentityupdate.matgrp,entryentityupdate.attachorg", filters);
        // One timestamp serves the whole validity check, so every cost-type org row is judged
        // against the same moment.
        Date date = TimeServiceHelper.now();
        //成本账户
        Map<String, Long> orgCostAccounts = new HashMap<>(16);
        if (accountFilter != null) {
            // A row is used only when bizstatus is 1 and the timestamp lies in [effectdate,
            // invaliddate). The map key is calorg@costtype, so org 100 and cost type 22 give
            // 100@22, which matches the key createNewBill builds from org.id and
            // targetcosttype.id.
            filters = new QFilter[]{accountFilter, new QFilter("bizstatus", "=", "1"), new QFilter("effectdate", "<=", date), new QFilter("invaliddate", ">", date)};
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costtype,costaccount", filters);
            for (DynamicObject dynamicObject : dynamicObjects) {
                orgCostAccounts.put(dynamicObject.getString("calorg") + '@' + dynamicObject.getString("costtype"), dynamicObject.getLong("costaccount"));
            }
        }

        // Running counter across all groups. It is passed to createNewBill so that fallback bill
        // numbers created in the same millisecond still differ.
        int i = 1;
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            List<DynamicObject> values = group.getValue();
            if (CadEmptyUtils.isEmpty(values)) {
                continue;
            }
            List<Long> ids = new ArrayList<>(10);
            values.forEach(p -> ids.add(p.getLong("id")));
            String select = "id,org,manuorg,costtype,targetcosttype,operationtype,material,configuredcode,tracknumber,salorderentryid,salorderaudittime,status,srcbill";
            // The grouped rows are reloaded with load instead of being reused. createNewBill then
            // reads nested ids such as org.id, material.id and targetcosttype.id from these
            // objects and copies their cost type values onto the bill.
            DynamicObject[] calcLogs = BusinessDataServiceHelper.load("sca_salorderstdcalclog", select, new QFilter[]{new QFilter("id", "in", ids)});
            if (CadEmptyUtils.isEmpty(calcLogs)) {
                continue;
            }
            for (DynamicObject value : calcLogs) {
                Set<Long> matIds = new HashSet<>(1);
                matIds.add(value.getLong("material.id"));
                // Each log yields its own bill. matIds holds only this log's material, for the
                // material-group check in createNewBill.
                DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
                // 创建更新单
                createNewBill(updateBill, value, i++, matIds, truckNumberSettings, orgCostAccounts);
                // 创建更新单分录
                DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
                Boolean isTrackUpdate = Boolean.FALSE;
                DynamicObject entry = entrys.addNew();
                entry.set("material", value.get("material"));
                entry.set("configuredcode", value.get("configuredcode"));
                entry.set("tracknumber", value.get("tracknumber"));
                entry.set("salcalclogid", value.getLong("id"));
                // iscalccurlevel ends up true only when the log has a track number. This set runs
                // after createNewBill and replaces the true that createNewBill writes.
                if (!CadEmptyUtils.isEmpty(value.getLong("tracknumber.id"))) {
                    isTrackUpdate = Boolean.TRUE;
                }
                updateBill.set("iscalccurlevel", isTrackUpdate);
                updateBills.add(updateBill);
            }
        }

        return updateBills;
    }

    /**
     * 创建更新单据
     *
     * @param updateBill     更新单据
     * @param targetData     更新要素信息
     * @param i              序列号
     * @param matIds         更新物料
     * @param truckNumberSetting 跟踪号设置(用于获取调价范围)
     * @param orgCostAccounts 组织成本类型对应的成本账户
     */
    private void createNewBill(DynamicObject updateBill, DynamicObject targetData, int i, Set<Long> matIds, DynamicObject[] truckNumberSetting, Map<String, Long> orgCostAccounts) {
        // Fills the header fields of one update bill from a log row. Attached target cost types
        // come from the track settings. The cost account is found for org@targetcosttype, and the
        // settings whose org@costaccount matches are picked. Attach orgs are gathered from the
        // setting's update rows whose material group covers the bill's material, and every active
        // cost type bound to that cost account for those orgs is added.
        String billNo = getCodeRuleNumber("cad_costupdatenew");
        if (StringUtils.isEmpty(billNo)) {
            // Fallback used when the code rule yields nothing: the prefix, the current millisecond
            // count and the counter i are joined, so millisecond count M with i equal to 3 gives
            // CBGX- followed by the digits of M and then 3.
            billNo = "CBGX-" + System.currentTimeMillis() + i;
        }
        updateBill.set("billno", billNo);
        updateBill.set("srccosttype", targetData.get("costtype"));
        updateBill.set("targetcosttype", targetData.get("targetcosttype"));
        DynamicObjectCollection attachtargetcosttype = updateBill.getDynamicObjectCollection("attachtargetcosttype");
        String key = targetData.getString("org.id") + '@' + targetData.getLong("targetcosttype.id");
        // If no cost-type org row matched, the cost account is 0. That 0 is then used both in the
        // settings key and in the attach query below.
        Long costAccountId = CadEmptyUtils.isEmpty(orgCostAccounts.get(key)) ? 0L : orgCostAccounts.get(key);
        String orgAccountKey = targetData.getString("org.id") + '@' + costAccountId;
        List<Long> attachOrgIds = new ArrayList<>(16);
        for (DynamicObject objects : truckNumberSetting) {
            // Both sides are strings in org@costaccount form, for example 100@500. Settings for
            // other orgs or other cost accounts add nothing.
            if (orgAccountKey.equals(objects.getString("org.id") + '@' + objects.getString("costaccount.id"))) {
                DynamicObjectCollection entrys = objects.getDynamicObjectCollection("entryentityupdate");
                for (DynamicObject entry : entrys) {
                    // 判断本次更新的物料是否存在物料分组下
                    if (matInMatGrp(entry.getLong("matgrp.id"), matIds)) {
                        // A matching update row contributes all of its attach orgs. The same org
                        // can be collected more than once when several rows match.
                        DynamicObjectCollection attachorgs = entry.getDynamicObjectCollection("attachorg");
                        for (DynamicObject attachorg : attachorgs) {
                            attachOrgIds.add(attachorg.getDynamicObject("fbasedataid").getLong("id"));
                        }
                    }
                }
            }
        }
        if (!CadEmptyUtils.isEmpty(attachOrgIds)) {
            Long orgId = targetData.getLong("org.id");
            // 成本中心是否启用多工厂
            boolean enableFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
            // Attached cost types must be bound to the same cost account and be active at the time
            // of the query, mirroring the validity check in generateUpdateBill.
            QFilter filter = new QFilter("costaccount", "=", costAccountId);
            // 启用多工厂使用库存组织，反之成本中心
            if (enableFactory) {
                filter.and("storageorgunit", "in", attachOrgIds);
            } else {
                filter.and("calorg", "in", attachOrgIds);
            }
            filter.and("bizstatus", "=", "1");
            filter.and("effectdate", "<=", new Date());
            filter.and("invaliddate", ">", new Date());
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_bd_costtypeorg", "costtype", new QFilter[]{filter});
            List<Long> attachCostTypeIds = new ArrayList<>(16);
            for (DynamicObject dynamicObject : dynamicObjects) {
                attachCostTypeIds.add(dynamicObject.getLong("costtype"));
            }
            if (!CadEmptyUtils.isEmpty(attachCostTypeIds)) {
                // Cost types are read through the cache, and each becomes one row of the
                // attachtargetcosttype multi-select. If no attach org qualifies, that collection
                // stays empty.
                Map<Object, DynamicObject> costTypes = BusinessDataServiceHelper.loadFromCache(attachCostTypeIds.toArray(), "cad_costtype");
                for (DynamicObject costType : costTypes.values()) {
                    DynamicObject entry = attachtargetcosttype.addNew();
                    entry.set("fbasedataid", costType);
                }
            }
        }
        // 配置其他信息
        updateBill.set("matgrpstd", BusinessDataServiceHelper.loadSingleFromCache(MaterialGroupHelper.DEFAULT_STANDARD, MetadataServiceHelper.getDataEntityType("bd_materialgroupstandard")));
        // 指定物料
        updateBill.set("isspecifymaterial", true);
        // 计算本级
        updateBill.set("iscalccurlevel", true);
        updateBill.set("isallupdate", false);
        // 设置初始化默认信息
        updateBill.set("billstatus", "C");
        // Header states are fixed at billstatus C and updatestatus N. Creator, modifier and
        // auditor are all set to the current user with one shared timestamp.
        updateBill.set("updatestatus", "N");
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date date = TimeServiceHelper.now();
        updateBill.set("creator", userId);
        updateBill.set("createtime", date);
        updateBill.set("modifier", userId);
        updateBill.set("modifytime", date);
        updateBill.set("auditor", userId);
        updateBill.set("auditdate", date);
        // The period is resolved from today's date against the cost account of the target cost
        // type, independently of the cost account looked up above. A period must exist for today
        // under that account, since its id is read directly.
        updateBill.set("period", PeriodHelper.getPeriodByDate(new Date(), CostUpdateHelper.getCostAccountByCostType(targetData.getLong("targetcosttype.id"))).getLong("id"));
    }

    /**
     * 判断当前更新的物料id是否存在于该物料分组下
     */
    private boolean matInMatGrp(Long matGrpId, Set<Long> matIds) {
        // Returns true when every id in matIds appears as a detail row of the given material
        // group. With the single material passed from generateUpdateBill, a hit gives 1 == 1 and a
        // miss gives 0 and false. An empty set returns false without a query.
        if(CadEmptyUtils.isEmpty(matIds)) {
            return false;
        }
        QFilter[] filters = {new QFilter("group", "=", matGrpId), new QFilter("material", "in", matIds)};
        Map<Object, DynamicObject> results = BusinessDataServiceHelper.loadFromCache("bd_materialgroupdetail", "material", filters);
        return matIds.size() == results.size();
    }

    /**
     * 根据entityId获取编码
     *
     * @param entityId 实体Id
     * @return 编码
     */
    private String getCodeRuleNumber(String entityId) {
        // Asks the code rule service for the next bill number of the entity, passing an empty
        // object of the entity's type as the rule's data. When ServiceFactory supplies no service,
        // the named implementation class is created through TypesContainer instead.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        if (codeRuleService == null) {
            codeRuleService = (ICodeRuleService) TypesContainer.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
        }
        DynamicObject obj = new DynamicObject(dataEntityType);
        return codeRuleService.getNumber(entityId, obj, null);
    }

    /**
     * 执行标准成本卷算
     *
     * @param filter          销售订单卷算过滤条件
     * @param isAutoCalc      是否自动卷算
     * @param updateProgress  进度条id
     * @return 卷算完的销售订单信息
     */
    private List<Long> executeCalc(QFilter filter, Boolean isAutoCalc, String updateProgress) {
        // 处理状态为运行中的异常数据
        refreshProgress(ResManager.loadKDString("处理状态为运行中的异常数据。", "StdCostServiceImpl_2", "macc-cad-mservice"), 1, 5, false, updateProgress);
        // Roll-up in configured-code chunks. It resets logs left in a running state and queries up
        // to STDCALCBATCH_BILLCOUNT logs. Each partition is grouped by cost type and then by calc
        // date, each date group is split into chunks, and the rows are screened against track
        // rules, have their keycols locked and go to doBatchCalc per chunk. The method returns the
        // ids of all queried logs.
        StdCalculateHelper.updateDataStatus();
        refreshProgress(ResManager.loadKDString("获取销售订单", "StdCostServiceImpl_3", "macc-cad-mservice"), 2, 5, false, updateProgress);
        // 选择本次需要重新卷算的数据
        DynamicObjectCollection stdCalcLogs = QueryServiceHelper.query("sca_salorderstdcalclog",
                "id,org,manuorg,costtype,costtype.currency.priceprecision priceprecision,salorderno,salorderseq,salorderentryid,operationtype,material,auxpty,configuredcode,tracknumber,salorderaudittime,status,srcbill",
                new QFilter[]{filter}, null, STDCALCBATCH_BILLCOUNT);
        logger.info("标准成本卷算重新执行,当前执行时间==>{},获取此次查询范围 ==>{},本次查询条数==>{}", new Date(), filter, stdCalcLogs.size());
        List<Long> salOrderIds = DynamicObjectHelper.getIdList(stdCalcLogs, "id");
        // With no logs, the empty id list is returned before any status change or further progress
        // step.
        if (CadEmptyUtils.isEmpty(salOrderIds)){
            return salOrderIds;
        }
        // 手工计算的情况下，判断是否超过50条
        if (!isAutoCalc && salOrderIds.size() > 50) {
            // For a manual run of more than 50 logs, the progress bar is completed before the
            // exception is thrown.
            refreshProgress(ResManager.loadKDString("卷算结束", "StdCostServiceImpl_4", "macc-cad-mservice"), -1, 0, false, updateProgress);
            throw new KDBizException(ResManager.loadKDString("请最多选择50条。", "StdCostServiceImpl_5", "macc-cad-mservice"));
        }
        // 获取所有的组织及其销售订单体Id
        Map<Long, Set<Long>> orgOrderEntryIdMap = getOrgOrderEntryIdMap(DynamicObjectHelper.getIdList(stdCalcLogs, "org"), DynamicObjectHelper.getIdList(stdCalcLogs, "salorderentryid"));

        // 不符合追踪号卷算规则的更新状态为不符合
        List<Long> notCalcSalOrderLogEntryIds = new ArrayList<>(16);
        // The batch number is held in a one-element array so the forEach lambda can advance it; a
        // plain local variable would have to be effectively final.
        final int[] batch = {1};
        // 指定的卷算日期
        Date sysCalcDate = new Date();
        logger.info("stdcalcparam->log_refreshTransmitTime->SALORDERLOG_REFRESHTRANSMITTIME：{}", SALORDERLOG_REFRESHTRANSMITTIME);
        // 分批后执行标准卷算
        Lists.partition(stdCalcLogs, STDCALCBATCH_BILLCOUNT).forEach(list -> {
            // 第X次批次
            refreshProgress(String.format(ResManager.loadKDString("第{}批销售订单卷算", "StdCostServiceImpl_6", "macc-cad-mservice"), batch[0]), 3, 5, false, updateProgress);
            // Per-partition maps: logs by cost type and calc date, plus the first manufacturing
            // org and first price precision seen for each cost type. Later logs of the same cost
            // type with a different manuorg or precision are calculated with the first values.
            Map<Long, Map<Date, List<DynamicObject>>> costTypeSalOrderInfoMap = new HashMap<>(16);
            Map<Long, Long> costTypeManuOrgMap = new HashMap<>(16);
            Map<Long, Integer> costTypePrecisionMap = new HashMap<>(16);
            for (DynamicObject stdCalcLog : list) {
                long costType = stdCalcLog.getLong("costtype");
                long manuOrg = stdCalcLog.getLong("manuorg");
                // With the refresh flag on, every log of the run shares sysCalcDate, so each cost
                // type has one date group. Otherwise logs split by their own audit time, and two
                // logs audited at different moments land in separate groups.
                Date salOrderAuditTime = SALORDERLOG_REFRESHTRANSMITTIME ? sysCalcDate : stdCalcLog.getDate("salorderaudittime");
                Map<Date, List<DynamicObject>> salOrderInfoMap = costTypeSalOrderInfoMap.computeIfAbsent(stdCalcLog.getLong("costtype"), p -> new HashMap<>());
                salOrderInfoMap.computeIfAbsent(salOrderAuditTime, p -> new ArrayList<>()).add(stdCalcLog);
                if (costTypePrecisionMap.get(costType) == null) {
                    costTypePrecisionMap.put(costType, stdCalcLog.getInt("priceprecision"));
                }
                if (!costTypeManuOrgMap.containsKey(costType)) {
                    costTypeManuOrgMap.put(costType, manuOrg);
                }
            }
            //查询本次卷算所需的信息
            refreshProgress(ResManager.loadKDString("卷算预处理", "StdCostServiceImpl_7", "macc-cad-mservice"), 3, 5, false, updateProgress);
            // Cost type names are fetched once per partition, only for the progress text.
            Map<Long, String> costTypeInfoMap = getCostTypeInfo(costTypeSalOrderInfoMap.keySet());
            // 第一层：根据不同的成本类型循环，第二层：根据审核日期分组的销售订单日志循环，第三层：根据已经拆分出来的配置号循环
            for (Map.Entry<Long, Map<Date, List<DynamicObject>>> costTypeSalOrderInfo : costTypeSalOrderInfoMap.entrySet()) {
                Long costType = costTypeSalOrderInfo.getKey();
                Map<Date, List<DynamicObject>> salOrderInfoMap = costTypeSalOrderInfo.getValue();
                for (Map.Entry<Date, List<DynamicObject>> salOrderInfo : salOrderInfoMap.entrySet()) {
                    Date calcDate = salOrderInfo.getKey();
                    // 待卷算的销售订单日志
                    List<DynamicObject> salOrders = salOrderInfo.getValue();
                    if (CadEmptyUtils.isEmpty(salOrders)) {
                        continue;
                    }
                    // 将配置号按批次拆开
                    List<Map<Long, List<DynamicObject>>> resultMapList = new ArrayList<>(10);
                    Map<Long, List<DynamicObject>> resultMap = null;
                    for (DynamicObject salOrder : salOrders) {
                        // A new chunk starts for the first order, or when the current chunk
                        // already holds more than STDCALCBATCH_CONFIGCODE codes. Example with 50:
                        // codes 1 to 51 fill the first map and the order with code 52 opens a
                        // second one. A later order with code 3 then goes into the second map, so
                        // one code can appear in two chunks.
                        if (resultMap == null || resultMap.size() > STDCALCBATCH_CONFIGCODE) {
                            resultMap = new HashMap<>(16);
                            resultMapList.add(resultMap);
                        }
                        long configuredCode = salOrder.getLong("configuredcode");
                        resultMap.computeIfAbsent(configuredCode, p -> new ArrayList<>()).add(salOrder);
                    }
                    // From here on isAddNum is true, so each call adds nowComplete to both
                    // complete and total, and the bar grows by one step per message.
                    refreshProgress(String.format(ResManager.loadKDString("成本类型“%s”正在进行卷算。", "StdCostServiceImpl_8", "macc-cad-mservice"), costTypeInfoMap.get(costType)), 1, 0, true, updateProgress);
                    int count = 1;
                    for (Map<Long, List<DynamicObject>> result : resultMapList) {
                        logger.info("成本类型：{}，第 {} 批次计算开始。", costType, count);
                        // 第 count 批
                        refreshProgress(String.format(ResManager.loadKDString("第%s批次正在进行卷算。", "StdCostServiceImpl_9", "macc-cad-mservice"), count), 1, 0, true, updateProgress);
                        // 本批次卷算中所涉及的物料和配置号
                        Map<String, Set<Long>> matConfigCodeTrackNumMap = new HashMap<>(16);
                        // Per-chunk lists. materialIds and salOrderLogEntryIds hold accepted rows
                        // only. keycolSalOrderIdMap groups entry ids by keycol so that all rows of
                        // a keycol that fails to lock can be removed together.
                        List<Long> materialIds = new ArrayList<>(100);
                        List<Long> salOrderLogEntryIds = new ArrayList<>(100);
                        Map<String, List<Long>> keycolSalOrderIdMap = new HashMap<>(16);
                        // 向导选择的物料（物料、辅助属性、物料配置号、跟踪号、工艺路线、工序、物料来源、Keycol、父Keycol）
                        List<String> wizardMatScopInfos = new ArrayList<>(10);
                        // 生产组织
                        Long manuOrg = costTypeManuOrgMap.get(costType);
                        for (List<DynamicObject> resDyo : result.values()) {
                            resDyo.forEach(salOrder -> {
                                Long org = salOrder.getLong("org");
                                long salOrderEntryId = salOrder.getLong("salorderentryid");
                                long material = salOrder.getLong("material");
                                // 判断该组织现在是否还在设置跟踪号中并且在满足规则内，不在则不符合卷算规则
                                Set<Long> orderEntryIds = orgOrderEntryIdMap.get(org);
                                // Operator precedence reads this as (entry allowed by the org's
                                // rule) OR (srcbill is not sm_salorder). A log from another source
                                // bill passes even when its org has no track setting, while a
                                // sm_salorder log whose entry id is missing from the org's set is
                                // rejected.
                                if (!CadEmptyUtils.isEmpty(orderEntryIds) && orderEntryIds.contains(salOrderEntryId) || !"sm_salorder".equals(salOrder.getString("srcbill"))){
                                    materialIds.add(material);
                                    salOrderLogEntryIds.add(salOrderEntryId);
                                } else {
                                    notCalcSalOrderLogEntryIds.add(salOrderEntryId);
                                }
                            });
                        }
                        // 获取物料生产属性
                        Map<Long, String> matProInfoMap = getMatProInfoMap(manuOrg, materialIds);
                        // 遍历所有要卷算的销售订单
                        Map<String, Object> coEntryKeycolMap = new HashMap<>(16);
                        for (List<DynamicObject> resDyo : result.values()) {
                            resDyo.forEach(salOrder -> {
                                long salOrderEntryId = salOrder.getLong("salorderentryid");
                                // notCalcSalOrderLogEntryIds accumulates across all chunks and
                                // partitions of the run, so a rejected entry id also blocks any
                                // later log that has the same entry id.
                                if (notCalcSalOrderLogEntryIds.contains(salOrderEntryId)) {
                                    return;
                                }
                                long material = salOrder.getLong("material");
                                long auxpty = salOrder.getLong("auxpty");
                                long configuredcode = salOrder.getLong("configuredcode");
                                long trackNumber = salOrder.getLong("tracknumber");
                                // The material attribute letter comes from getMatProInfoMap. A
                                // material without manufacturing info under manuOrg gets a single
                                // space instead.
                                String materialAttr = matProInfoMap.get(material) == null ? " " : matProInfoMap.get(material);
                                // 拼接父级Keycol
                                coEntryKeycolMap.clear();
                                // The shared map is cleared for each row and filled in two steps.
                                // The material/config keycol is built first, and only then is
                                // tracknumber added for the track keycol, so the order of these
                                // puts decides what each Keycol covers.
                                coEntryKeycolMap.put("material", material);
                                coEntryKeycolMap.put("configuredcode", configuredcode);
                                Keycol calcKey = CalcKeyHelper.getCalcKey(coEntryKeycolMap, new ArrayList<>(), true);
                                coEntryKeycolMap.put("tracknumber", trackNumber);
                                Keycol calcKeyForTrack = CalcKeyHelper.getCalcKey(coEntryKeycolMap, new ArrayList<>(), true);

                                // Track numbers are collected per material/config keycol. These
                                // keycols are also the lock keys, so rows with the same material
                                // and configured code but different track numbers are locked
                                // together.
                                matConfigCodeTrackNumMap.computeIfAbsent(calcKey.getKeycol(), t -> new HashSet<>()).add(trackNumber);
                                keycolSalOrderIdMap.computeIfAbsent(calcKey.getKeycol(), p -> new ArrayList<>()).add(salOrderEntryId);
                                // Nine @-separated fields in the order listed above: material,
                                // auxpty, configuredcode, trackNumber, a blank route, operation 0,
                                // the attribute letter, the track keycol at index 7 and the plain
                                // keycol at index 8. Index 8 is read by the lock-failure filter
                                // and by getCalcKelcols, and index 0 is used to rebuild
                                // materialIds.
                                String matScopInfo = material + "@" + auxpty + "@" + configuredcode + "@" + trackNumber + "@ @0@" + materialAttr
                                        + "@" + calcKeyForTrack.getKeycol() + "@" + calcKey.getKeycol();
                                wizardMatScopInfos.add(matScopInfo);
                            });
                        }
                        // If every row of the chunk was rejected, nothing is locked, doBatchCalc
                        // is not called and count is not advanced.
                        if (CadEmptyUtils.isEmpty(materialIds) || CadEmptyUtils.isEmpty(salOrderLogEntryIds)) {
                            continue;
                        }
                        // Locks the chunk's keycols under stdcalc and this cost type. Keys that
                        // could not be taken are then listed by getLockFailedKeys.
                        RedisBatchLock redisBatchLock = new RedisBatchLock("stdcalc", costType, matConfigCodeTrackNumMap.keySet(), "sca");
                        redisBatchLock.lock();
                        Set<String> lockFailedKeys = redisBatchLock.getLockFailedKeys();
                        if (!CadEmptyUtils.isEmpty(lockFailedKeys)) {
                            logger.info("成本类型：{}，物料keycol：{}，已在进行销售订单成本卷算，请稍后执行。", costType, lockFailedKeys);
                        }
                        for (String lockFailedKey : lockFailedKeys) {
                            matConfigCodeTrackNumMap.remove(lockFailedKey);
                            // wizardMatScopInfos drops the rows of keycols that failed to lock;
                            // materialIds is rebuilt from the remaining rows below.
                            wizardMatScopInfos.removeIf(info -> info.split("@")[8].equals(lockFailedKey));
                            // The entry ids of a failed keycol are dropped from the list that
                            // doBatchCalc writes statuses to, so this chunk does not change the
                            // status of those logs.
                            List<Long> salOrderIdsList = keycolSalOrderIdMap.get(lockFailedKey);
                            if (!CadEmptyUtils.isEmpty(salOrderIdsList)) {
                                salOrderLogEntryIds.removeAll(salOrderIdsList);
                            }
                        }
                        if (!CadEmptyUtils.isEmpty(lockFailedKeys)) {
                            materialIds.clear();
                            for (String info : wizardMatScopInfos) {
                                materialIds.add(Long.valueOf(info.split("@")[0]));
                            }
                        }
                        // 如果matConfigCodeMap的key集合为空，则结束计算
                        if (CadEmptyUtils.isEmpty(matConfigCodeTrackNumMap)) {
                            // If every keycol failed to lock, the chunk is skipped. Because
                            // matConfigCodeTrackNumMap is now empty, there is nothing left for
                            // this chunk to unlock.
                            logger.info("成本类型：{}，本批次没有需要计算的物料和配置号，计算结束。", costType);
                            continue;
                        }
                        // 卷算逻辑
                        doBatchCalc(costType, manuOrg, materialIds, new ArrayList<>(result.keySet()),
                                costTypePrecisionMap.get(costType), calcDate, matConfigCodeTrackNumMap, salOrderLogEntryIds, wizardMatScopInfos, redisBatchLock);
                        // doBatchCalc unlocks only the keycols still in matConfigCodeTrackNumMap,
                        // which are the ones this chunk actually locked. The configCodeIds passed
                        // to it are all configured-code keys of the chunk.
                        logger.info("成本类型：{}，第 {} 批次计算结束。", costType, count);
                        count++;
                    }
                }
            }
            batch[0]++;
        });
        // 处理不符合卷算规则的数据
        if (!CadEmptyUtils.isEmpty(notCalcSalOrderLogEntryIds)){
            // After all partitions, the rejected entries are marked 05 with the track-rule message
            // in a single call.
            StdCalculateHelper.updateLogStatusInfo(notCalcSalOrderLogEntryIds, "05", ResManager.loadKDString("不满足跟踪号卷算规则。", "StdCostServiceImpl_1", "macc-cad-mservice"), true);
        }
        // A nowComplete of -1 makes refreshProgress set complete equal to total, which fills the
        // bar.
        refreshProgress(ResManager.loadKDString("卷算后处理", "StdCostServiceImpl_10", "macc-cad-mservice"), -1, 0, false, updateProgress);
        return salOrderIds;
    }

    /**
     * Same flow as executeCalc, except that the calc date is always the audit time. Each
     * configured code within a chunk gets its own screening, lock and doBatchCalc call, with only
     * that code passed as configCodeIds. The batch count and the progress advance per code.
     */
    private List<Long> executeCalcForSingle(QFilter filter, Boolean isAutoCalc, String updateProgress) {
        // 处理状态为运行中的异常数据
        refreshProgress(ResManager.loadKDString("处理状态为运行中的异常数据。", "StdCostServiceImpl_2", "macc-cad-mservice"), 1, 5, false, updateProgress);
        StdCalculateHelper.updateDataStatus();
        refreshProgress(ResManager.loadKDString("获取销售订单", "StdCostServiceImpl_3", "macc-cad-mservice"), 2, 5, false, updateProgress);
        // 选择本次需要重新卷算的数据
        DynamicObjectCollection stdCalcLogs = QueryServiceHelper.query("sca_salorderstdcalclog",
                "id,org,manuorg,costtype,costtype.currency.priceprecision priceprecision,salorderno,salorderseq,salorderentryid,operationtype,material,auxpty,configuredcode,tracknumber,salorderaudittime,status,srcbill",
                new QFilter[]{filter}, null, STDCALCBATCH_BILLCOUNT);
        logger.info("标准成本卷算重新执行,当前执行时间==>{},获取此次查询范围 ==>{},本次查询条数==>{}", new Date(), filter, stdCalcLogs.size());
        List<Long> salOrderIds = DynamicObjectHelper.getIdList(stdCalcLogs, "id");
        if (CadEmptyUtils.isEmpty(salOrderIds)){
            return salOrderIds;
        }
        // 手工计算的情况下，判断是否超过50条
        if (!isAutoCalc && salOrderIds.size() > 50) {
            throw new KDBizException(ResManager.loadKDString("请最多选择50条。", "StdCostServiceImpl_11", "macc-cad-mservice"));
        }
        // 获取所有的组织及其销售订单体Id
        Map<Long, Set<Long>> orgOrderEntryIdMap = getOrgOrderEntryIdMap(DynamicObjectHelper.getIdList(stdCalcLogs, "org"), DynamicObjectHelper.getIdList(stdCalcLogs, "salorderentryid"));

        // 不符合追踪号卷算规则的更新状态为不符合
        List<Long> notCalcSalOrderLogEntryIds = new ArrayList<>(16);
        final int[] batch = {1};
        // 分批后执行标准卷算
        Lists.partition(stdCalcLogs, STDCALCBATCH_BILLCOUNT).forEach(list -> {
            // 第X次批次
            refreshProgress(String.format(ResManager.loadKDString("第{}批销售订单卷算", "StdCostServiceImpl_6", "macc-cad-mservice"), batch[0]), 3, 5, false, updateProgress);
            Map<Long, Map<Date, List<DynamicObject>>> costTypeSalOrderInfoMap = new HashMap<>(16);
            Map<Long, Long> costTypeManuOrgMap = new HashMap<>(16);
            Map<Long, Integer> costTypePrecisionMap = new HashMap<>(16);
            for (DynamicObject stdCalcLog : list) {
                long costType = stdCalcLog.getLong("costtype");
                long manuOrg = stdCalcLog.getLong("manuorg");
                // The refresh flag is not consulted for the date in this path.
                Date salOrderAuditTime = stdCalcLog.getDate("salorderaudittime");
                Map<Date, List<DynamicObject>> salOrderInfoMap = costTypeSalOrderInfoMap.computeIfAbsent(stdCalcLog.getLong("costtype"), p -> new HashMap<>());
                salOrderInfoMap.computeIfAbsent(salOrderAuditTime, p -> new ArrayList<>()).add(stdCalcLog);
                if (costTypePrecisionMap.get(costType) == null) {
                    costTypePrecisionMap.put(costType, stdCalcLog.getInt("priceprecision"));
                }
                if (!costTypeManuOrgMap.containsKey(costType)) {
                    costTypeManuOrgMap.put(costType, manuOrg);
                }
            }
            //查询本次卷算所需的信息
            refreshProgress(ResManager.loadKDString("卷算预处理", "StdCostServiceImpl_7", "macc-cad-mservice"), 3, 5, false, updateProgress);
            Map<Long, String> costTypeInfoMap = getCostTypeInfo(costTypeSalOrderInfoMap.keySet());
            // 第一层：根据不同的成本类型循环，第二层：根据审核日期分组的销售订单日志循环，第三层：根据已经拆分出来的配置号循环
            for (Map.Entry<Long, Map<Date, List<DynamicObject>>> costTypeSalOrderInfo : costTypeSalOrderInfoMap.entrySet()) {
                Long costType = costTypeSalOrderInfo.getKey();
                Map<Date, List<DynamicObject>> salOrderInfoMap = costTypeSalOrderInfo.getValue();
                for (Map.Entry<Date, List<DynamicObject>> salOrderInfo : salOrderInfoMap.entrySet()) {
                    Date calcDate = salOrderInfo.getKey();
                    // 待卷算的销售订单日志
                    List<DynamicObject> salOrders = salOrderInfo.getValue();
                    if (CadEmptyUtils.isEmpty(salOrders)) {
                        continue;
                    }
                    // 将配置号按批次拆开
                    List<Map<Long, List<DynamicObject>>> resultMapList = new ArrayList<>(10);
                    Map<Long, List<DynamicObject>> resultMap = null;
                    for (DynamicObject salOrder : salOrders) {
                        if (resultMap == null || resultMap.size() > STDCALCBATCH_CONFIGCODE) {
                            resultMap = new HashMap<>(16);
                            resultMapList.add(resultMap);
                        }
                        long configuredCode = salOrder.getLong("configuredcode");
                        resultMap.computeIfAbsent(configuredCode, p -> new ArrayList<>()).add(salOrder);
                    }
                    refreshProgress(String.format(ResManager.loadKDString("成本类型“%s”正在进行卷算。", "StdCostServiceImpl_8", "macc-cad-mservice"), costTypeInfoMap.get(costType)), 1, 0, true, updateProgress);
                    int count = 1;
                    for (Map<Long, List<DynamicObject>> result : resultMapList) {
                        // Each configured code of the chunk is calculated on its own, so a chunk
                        // of 51 codes can mean up to 51 doBatchCalc calls, each with its own lock.
                        for (Map.Entry<Long, List<DynamicObject>> mapSingle : result.entrySet()) {
                            logger.info("成本类型：{}，第 {} 批次计算开始。", costType, count);
                            // 第 count 批
                            refreshProgress(String.format(ResManager.loadKDString("第%s批次正在进行卷算。", "StdCostServiceImpl_9", "macc-cad-mservice"), count), 1, 0, true, updateProgress);
                            // 本批次卷算中所涉及的物料和配置号
                            Map<String, Set<Long>> matConfigCodeTrackNumMap = new HashMap<>(16);
                            List<Long> materialIds = new ArrayList<>(100);
                            List<Long> salOrderLogEntryIds = new ArrayList<>(100);
                            Map<String, List<Long>> keycolSalOrderIdMap = new HashMap<>(16);
                            // 向导选择的物料（物料、辅助属性、物料配置号、跟踪号、工艺路线、工序、物料来源）
                            List<String> wizardMatScopInfos = new ArrayList<>(10);
                            // 生产组织
                            Long manuOrg = costTypeManuOrgMap.get(costType);
                            mapSingle.getValue().forEach(salOrder -> {
                                Long org = salOrder.getLong("org");
                                long salOrderEntryId = salOrder.getLong("salorderentryid");
                                long material = salOrder.getLong("material");
                                // 判断该组织现在是否还在设置跟踪号中并且在满足规则内，不在则不符合卷算规则
                                Set<Long> orderEntryIds = orgOrderEntryIdMap.get(org);
                                if (!CadEmptyUtils.isEmpty(orderEntryIds) && orderEntryIds.contains(salOrderEntryId) || !"sm_salorder".equals(salOrder.getString("srcbill"))){
                                    materialIds.add(material);
                                    salOrderLogEntryIds.add(salOrderEntryId);
                                } else {
                                    notCalcSalOrderLogEntryIds.add(salOrderEntryId);
                                }
                            });
                            // 获取物料生产属性
                            Map<Long, String> matProInfoMap = getMatProInfoMap(manuOrg, materialIds);
                            // 遍历所有要卷算的销售订单
                            mapSingle.getValue().forEach(salOrder -> {
                                long salOrderEntryId = salOrder.getLong("salorderentryid");
                                if (notCalcSalOrderLogEntryIds.contains(salOrderEntryId)) {
                                    return;
                                }
                                long material = salOrder.getLong("material");
                                long auxpty = salOrder.getLong("auxpty");
                                long configuredcode = salOrder.getLong("configuredcode");
                                long trackNumber = salOrder.getLong("tracknumber");
                                String materialAttr = matProInfoMap.get(material);
                                // A fresh map is made for each row, and tracknumber is never put
                                // into it in this path.
                                Map<String, Object> coEntryKeycolMap = new HashMap<>(16);
                                coEntryKeycolMap.put("material", material);
                                coEntryKeycolMap.put("configuredcode", salOrder.getLong("configuredcode"));
                                Keycol calcKey = CalcKeyHelper.getCalcKey(coEntryKeycolMap, new ArrayList<>(), true);
                                matConfigCodeTrackNumMap.computeIfAbsent(calcKey.getKeycol(), t -> new HashSet<>()).add(trackNumber);
                                keycolSalOrderIdMap.computeIfAbsent(calcKey.getKeycol(), p -> new ArrayList<>()).add(salOrderEntryId);
                                // No track keycol here (index 7 is "0"); the key without track
                                // number goes at index 8, where getCalcKelcols reads it.
                                String matScopInfo = material + "@" + auxpty + "@" + configuredcode + "@" + trackNumber + "@ @0@" + materialAttr + "@0@" + calcKey.getKeycol();
                                wizardMatScopInfos.add(matScopInfo);
                            });
                            if (CadEmptyUtils.isEmpty(materialIds) || CadEmptyUtils.isEmpty(salOrderLogEntryIds)) {
                                continue;
                            }
                            RedisBatchLock redisBatchLock = new RedisBatchLock("stdcalc", costType, matConfigCodeTrackNumMap.keySet(), "sca");
                            redisBatchLock.lock();
                            Set<String> lockFailedKeys = redisBatchLock.getLockFailedKeys();
                            if (!CadEmptyUtils.isEmpty(lockFailedKeys)) {
                                logger.info("成本类型：{}，物料keycol：{}，已在进行销售订单成本卷算，请稍后执行。", costType, lockFailedKeys);
                            }
                            for (String lockFailedKey : lockFailedKeys) {
                                matConfigCodeTrackNumMap.remove(lockFailedKey);
                                wizardMatScopInfos.removeIf(info -> info.split("@")[8].equals(lockFailedKey));
                                List<Long> salOrderIdsList = keycolSalOrderIdMap.get(lockFailedKey);
                                if (!CadEmptyUtils.isEmpty(salOrderIdsList)) {
                                    salOrderLogEntryIds.removeAll(salOrderIdsList);
                                }
                            }
                            if (!CadEmptyUtils.isEmpty(lockFailedKeys)) {
                                materialIds.clear();
                                for (String info : wizardMatScopInfos) {
                                    materialIds.add(Long.valueOf(info.split("@")[0]));
                                }
                            }
                            // 如果matConfigCodeMap的key集合为空，则结束计算
                            if (CadEmptyUtils.isEmpty(matConfigCodeTrackNumMap)) {
                                logger.info("成本类型：{}，本批次没有需要计算的物料和配置号，计算结束。", costType);
                                continue;
                            }
                            // 卷算逻辑
                            doBatchCalc(costType, manuOrg, materialIds, Lists.newArrayList(mapSingle.getKey()),
                                    costTypePrecisionMap.get(costType), calcDate, matConfigCodeTrackNumMap, salOrderLogEntryIds, wizardMatScopInfos, redisBatchLock);
                            // Only mapSingle's configured code goes to doBatchCalc as
                            // configCodeIds, so each BOM lookup covers one code.
                            logger.info("成本类型：{}，第 {} 批次计算结束。", costType, count);
                            count++;
                        }
                    }
                }
            }
            batch[0]++;
        });
        // 处理不符合卷算规则的数据
        if (!CadEmptyUtils.isEmpty(notCalcSalOrderLogEntryIds)){
            StdCalculateHelper.updateLogStatusInfo(notCalcSalOrderLogEntryIds, "05", ResManager.loadKDString("不满足跟踪号卷算规则。", "StdCostServiceImpl_1", "macc-cad-mservice"), true);
        }
        refreshProgress(ResManager.loadKDString("卷算后处理", "StdCostServiceImpl_10", "macc-cad-mservice"), -1, 0, false, updateProgress);
        return salOrderIds;
    }

    /**
     * 获取组织及其销售订单体Id
     *
     * @param orgIds        组织id
     * @param orderEntryIds 销售订单体Id
     * @return 组织及其销售订单体Id
     */
    private Map<Long, Set<Long>> getOrgOrderEntryIdMap(List<Long> orgIds, List<Long> orderEntryIds) {
        // Maps each org that has an enabled tracking setting to those of the given sale-order
        // entry ids that pass the setting's rule. Several settings for one org are unioned. Orgs
        // without such a setting are absent from the map, which the callers treat as a rejection
        // of their sale-order logs.
        Map<Long, Set<Long>> orgOrderEntryIdMap = new HashMap<>(16);
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        orgFilter.and(new QFilter("enable", "=", true));
        orgFilter.and(new QFilter("istrack", "=", true));
        // 所有的组织及其追踪号设置
        DynamicObjectCollection trackSettings = QueryServiceHelper.query("cad_tracknumber_setting", "org,filter_tag", new QFilter[]{orgFilter});
        for (DynamicObject trackSetting : trackSettings) {
            QFilter ruleFilter = null;
            Long org = trackSetting.getLong("org");
            String filterStr = trackSetting.getString("filter_tag");
            // 将序列化的信息反序列化到FilterCondition对象
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            // filter_tag holds a JSON-serialized FilterCondition built against sm_salorder. When
            // it has no rows, ruleFilter stays null and the entry-id filter is the only condition
            // passed on.
            if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
                MainEntityType mainType = EntityMetadataCache.getDataEntityType("sm_salorder");
                FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
                filterBuilder.buildFilter();
                ruleFilter = filterBuilder.getQFilter();
            }
            // The entry ids of all logs are checked against each setting, not only the ids of that
            // setting's org. The callers then narrow the result by looking up each log under its
            // own org.
            orgOrderEntryIdMap.computeIfAbsent(org, p -> new HashSet<>()).addAll(getOrderEntryIdMap(orderEntryIds, ruleFilter));
        }
        return orgOrderEntryIdMap;
    }

    /**
     * 获取可用的销售订单体Id
     *
     * @param orderEntryIds 销售订单体Id
     * @param ruleFilter    追踪号规则过滤
     * @return 可用的销售订单体Id
     */
    private List<Long> getOrderEntryIdMap(List<Long> orderEntryIds, QFilter ruleFilter) {
        // Returns the entries among orderEntryIds that satisfy ruleFilter, read through the
        // billentry.id alias entryid.
        QFilter entryIdFilter = new QFilter("billentry.id", "in", orderEntryIds);
        DynamicObjectCollection salOrders = QueryServiceHelper.query("sm_salorder", "billentry.id entryid", new QFilter[]{entryIdFilter, ruleFilter});
        return DynamicObjectHelper.getIdList(salOrders, "entryid");
    }

    /**
     * 获取物料的生产属性
     *
     * @param productOrg 生产组织id
     * @param ids        物料id
     * @return 物料生产属性
     */
    private Map<Long, String> getMatProInfoMap(Long productOrg, List<Long> ids) {
        // Reads manufacturing info rows created by productOrg with status C and enable 1, and maps
        // each masterid to a letter from its materialattr code: 10030 to A, 10040 to B, 10050 to
        // C, 10020 to D, anything else to B. A material with several rows keeps the last one read.
        // Materials without any row are absent from the map.
        QFilter orgFilter = new QFilter("createorg", "=", productOrg);
        QFilter matInfoFilter = new QFilter("masterid", "in", ids);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DataSet dataSet = QueryServiceHelper.queryDataSet("getMatProduceInfo", "bd_materialmftinfo", "masterid,materialattr", new QFilter[]{orgFilter, matInfoFilter, statusFilter, enableFilter}, null);
        Map<Long, String> matProInfoMap = new HashMap<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long masterId = row.getLong("masterid");
            String materialAttr = row.getString("materialattr");
            String matprop = "";
            if ("10030".equals(materialAttr)) {
                matprop = "A";
            } else if ("10040".equals(materialAttr)) {
                matprop = "B";
            } else if ("10050".equals(materialAttr)) {
                matprop = "C";
            } else if ("10020".equals(materialAttr)) {
                matprop = "D";
            } else {
                matprop = "B";
            }
            matProInfoMap.put(masterId, matprop);
        }
        return matProInfoMap;
    }

    /**
     * 获取成本类型信息
     *
     * @param ids 成本类型id
     * @return 成本类型信息
     */
    private Map<Long, String> getCostTypeInfo(Set<Long> ids) {
        // Builds a map from cost type id to name for the progress text, keeping the first name
        // seen for each id.
        Map<Long, String> costTypeIdNameMap = new HashMap<>(16);
        DynamicObjectCollection costTypes = QueryServiceHelper.query("cad_costtype", "id,name", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject costType : costTypes) {
            long id = costType.getLong("id");
            if (costTypeIdNameMap.containsKey(id)) {
                continue;
            }
            costTypeIdNameMap.put(id, costType.getString("name"));
        }
        return costTypeIdNameMap;
    }

    /**
     * 按成本类型组进行批卷算
     *
     * @param costTypeId                 计算用成本类型
     * @param manuOrg                  生产组织
     * @param materials                 计算用物料
     * @param configCodeIds            计算用物料配置号
     * @param precision                计算用精度
     * @param calcDate                 计算用日期
     * @param matConfigCodeTrackNumMap 计算用物料配置号跟踪号场景
     * @param salOrderLogEntryIds      计算用销售订单日志
     * @param wizardMatScopInfos       计算用物料信息（用于向导生成计算方案）
     * @param redisBatchLock           本批次的锁
     */
    private void doBatchCalc(Long costTypeId, Long manuOrg, List<Long> materials, List<Long> configCodeIds,
                             int precision, Date calcDate, Map<String, Set<Long>> matConfigCodeTrackNumMap,
                             List<Long> salOrderLogEntryIds, List<String> wizardMatScopInfos, RedisBatchLock redisBatchLock) {
        // Runs one roll-up for a chunk. The logs go to 01 first. An empty BOM list sets them to 03
        // with the BOM message and returns. Otherwise the parameters are filled, the standard cost
        // service runs, and the logs are updated with the result keys found for its task. Any
        // exception sets 03 with the exception message. The finally block releases the chunk's
        // locks on every path, including the early return.
        try {
            // 修改销售订单日志状态为计算中
            StdCalculateHelper.updateSalOrderLogs(salOrderLogEntryIds, null, "01", true, null, 0L);
            // 获取所有可用的BOM
            List<String> configBomInfoJsStrList = StdCalculateHelper.getConfigBomInfoJsStrNew(manuOrg, configCodeIds, calcDate, false, Sets.newHashSetWithExpectedSize(16));
            if (CadEmptyUtils.isEmpty(configBomInfoJsStrList)) {
                // 修改销售订单状态为接口调用失败
                StdCalculateHelper.updateSalOrderLogs(salOrderLogEntryIds, null, "03", true, ResManager.loadKDString("制造产品选配接口未返回BOM结构信息。", "StdCostServiceImpl_0", "macc-cad-mservice"), 0L);
                return;
            }
            // 固化参数
            StandCostCalcParam param = new StandCostCalcParam();
            param.setCalcDate(calcDate);
            param.setCostTypeId(String.valueOf(costTypeId));
            param.setPriceprecision(precision);
            param.setMatids(materials);
            Map<Long, List<String>> manuOrgConfigBomInfoJsStrList = new HashMap<>(16);
            manuOrgConfigBomInfoJsStrList.put(manuOrg, configBomInfoJsStrList);
            param.setManuOrgConfigBomInfoJsStrList(manuOrgConfigBomInfoJsStrList);
            param.setScopetype(1);
            param.setCalcCurLevel(Boolean.TRUE);
            param.setAppNum("sca");
            param.setTrackCalc(Boolean.TRUE);
            param.setCheckType(1);
            // A fixed price-rule scheme id is the default; a scheme configured for the cost type
            // replaces it below.
            param.setPriceRuleScheme(1561685000242660352L);
            param.setWizardMatScopInfos(wizardMatScopInfos);
            // The check list is the index-8 keycol of each scope string, so the service checks the
            // rows that survived screening and locking.
            param.setCheckSuccessProducts(getCalcKelcols(wizardMatScopInfos));
            // 判断是否自定义了取价方案
            Long priceSchemeId = StdCalculateHelper.getPriceSchemeId(costTypeId);
            if (!CadEmptyUtils.isEmpty(priceSchemeId)) {
                param.setPriceRuleScheme(priceSchemeId);
            }
            param.setMatConfigCodeTrackNumMap(matConfigCodeTrackNumMap);
            // 调用标准成本卷算服务
            StandCostCalculateService standCostCalculateService = new StandCostCalculateService();
            standCostCalculateService.calculateForStruct(param);
            // 获取跟踪号卷算结果，更新销售订单日志
            List<String> existResultKcs = getExistResultKcs(param.getTaskId());
            StdCalculateHelper.updateSalOrderLogs(salOrderLogEntryIds, existResultKcs, "", true, ResManager.loadKDString("联查跟踪号成本自动卷算报告", "StdCostServiceImpl_12", "macc-cad-mservice"), param.getTaskId());
        } catch (Exception e) {
            logger.error("成本类型：{}，销售订单成本卷算失败。错误信息：{}", costTypeId, e);
            // On failure, the logs get status 03 with the exception message and task id 0.
            StdCalculateHelper.updateSalOrderLogs(salOrderLogEntryIds, null, "03", true, e.getMessage(), 0L);
        } finally {
            // Unlocking uses the keys left in the map after lock failures were removed, so keys
            // held by another run are not released here.
            redisBatchLock.unlock(matConfigCodeTrackNumMap.keySet());
        }
    }

    /**
     * 获取物料信息中的Keycol
     * @param wizardMatScopInfos 输入物料信息
     * @return 物料信息中的Keycol
     */
    private List<String> getCalcKelcols(List<String> wizardMatScopInfos) {
        // Takes field index 8 of each scope string, the material/config keycol. Every string must
        // therefore have at least nine @-separated fields.
        List<String> calcKeycols = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(wizardMatScopInfos)) {
            return calcKeycols;
        }
        for (String wizardMatScopInfo : wizardMatScopInfos) {
            String[] split = wizardMatScopInfo.split("@");
            calcKeycols.add(split[8]);
        }
        return calcKeycols;
    }

    /**
     * 获取成本卷算状态
     *
     * @param taskId 任务id
     * @return 成本卷算状态
     */
    private String getCalcLogStatus(long taskId) {
        // Maps a cad_calctaskrecord status to a log status: 1 gives 01 and 2 gives 03. Otherwise
        // an empty successCount in nextpagepara also gives 03. Any other record, or no record at
        // all, yields 02.
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObjectCollection records = QueryServiceHelper.query("cad_calctaskrecord", "status,nextpagepara", new QFilter[]{filter});
        for (DynamicObject record : records) {
            String status = record.getString("status");
            if ("1".equals(status)) {
                return "01";
            } else if ("2".equals(status)) {
                return "03";
            }
            String nextPagePara = record.getString("nextpagepara");
            if (!CadEmptyUtils.isEmpty(nextPagePara)) {
                JSONObject jsonObject = JSONObject.fromObject(nextPagePara);
                String successCount = jsonObject.getString("successCount");
                if (CadEmptyUtils.isEmpty(successCount)) {
                    // 03 卷算失败
                    return "03";
                }
            }
        }
        return "02";
    }

    /**
     * 根据任务获取跟踪号卷算结果中已存在的物料@辅助属性@配置号@跟踪号
     *
     * @param taskId 任务id
     * @return 卷算结果中已存在的场景
     */
    private List<String> getExistResultKcs(Long taskId) {
        // Collects the material@auxproperty@configuredcode@tracknumber keys of the task's track
        // results. The entryentity.id > 0 condition keeps only results that have entry rows.
        // Because a query on an entry field can return one row per entry, duplicate keys are
        // skipped with a list lookup, which keeps first-seen order.
        QFilter filter = new QFilter("task", "=", taskId);
        filter.and(new QFilter("entryentity.id", ">", 0L));
        DynamicObjectCollection results = QueryServiceHelper.query("cad_trackstdcalcresult", "id,material,auxproperty,configuredcode,tracknumber", new QFilter[]{filter});
        List<String> existResultMats = new ArrayList<>(10);
        for (DynamicObject result : results) {
            String material = result.getString("material");
            String auxproperty = result.getString("auxproperty");
            String configuredcode = result.getString("configuredcode");
            String tracknumber = result.getString("tracknumber");
            String key = material + "@" + auxproperty + "@" + configuredcode + "@" + tracknumber;
            if (existResultMats.contains(key)) {
                continue;
            }
            existResultMats.add(key);
        }
        return existResultMats;
    }

    /**
     * 获取本次卷算销售订单信息过滤条件
     *
     * @param orgs       卷算涉及组织
     * @param manuOrgs 生产组织
     * @return 本次卷算销售订单信息过滤条件
     */
    private QFilter getQFilter(Set<Long> orgs, Set<Long> manuOrgs) {
        // 每个月卷算
        Date minMonth = TimeUtils.getTime("month", LocalTime.MIN);
        // Builds the roll-up filter: logs whose syncdate lies between the month bounds from
        // TimeUtils, or whose transmittime does when getTrackCalcLogByTransTime is 1. The filter
        // also requires status 00, 03 or 04, fewer than 3 tries and one of the given orgs. An
        // empty manuOrgs set adds no manufacturing-org condition.
        Date maxMonth = TimeUtils.getTime("month", LocalTime.MAX);
        QFilter filter = new QFilter("syncdate", ">=", minMonth);
        filter.and("syncdate", "<=", maxMonth);
        // 参数设置按照订单传输时间卷算
        String getTrackCalcLogByTransTime = CadBgParamUtils.getCadBgParamForString("getTrackCalcLogByTransTime", "0");
        // Assigning a new QFilter replaces the syncdate conditions instead of adding to them, so
        // only one date field is checked.
        if("1".equals(getTrackCalcLogByTransTime)) {
            filter = new QFilter("transmittime", ">=", minMonth);
            filter.and("transmittime", "<=", maxMonth);
        }
        // 获取状态为新建、接口调用失败和计算失败的数据
        filter.and("status", "in", new String[]{"00", "03", "04"});
        // 获取卷算次数小于3的数据
        filter.and("trytimes", "<", 3);
        // 业务单元条件
        filter.and("org", "in", orgs);
        // 是否使用传输时间开关
        if (SALORDERLOG_REFRESHTRANSMITTIME) {
            // While the refresh flag is on, logs without a transmit time are left out.
            filter.and("transmittime", "is not null", null);
        }
        // 生产组织包含指定组织的数据
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            filter.and("manuorg", "in", manuOrgs);
        }
        return filter;
    }

    /**
     * Returns two filters built on a shared base of month window, orgs, manuorg and retry limit.
     * The first picks logs with status 02 and operationtype 1, the second picks logs with
     * updatestatu F and operationtype 2. isNoTimes true, meaning inside the 3–4 window, allows
     * fewer than 10 tries, otherwise fewer than 5.
     */
    private List<QFilter> getQFilterForUpdate(Set<Long> orgs, Set<Long> manuOrgs, boolean isNoTimes) {
        List<QFilter> result = Lists.newArrayList();
        // 每个月卷算
        Date minMonth = TimeUtils.getTime("month", LocalTime.MIN);
        Date maxMonth = TimeUtils.getTime("month", LocalTime.MAX);
        QFilter filter = new QFilter("syncdate", ">=", minMonth);
        filter.and("syncdate", "<=", maxMonth);
        // 参数设置按照订单传输时间卷算
        String getTrackCalcLogByTransTime = CadBgParamUtils.getCadBgParamForString("getTrackCalcLogByTransTime", "0");
        if("1".equals(getTrackCalcLogByTransTime)) {
            filter = new QFilter("transmittime", ">=", minMonth);
            filter.and("transmittime", "<=", maxMonth);
        }
        // 业务单元条件
        filter.and("org", "in", orgs);
        // 生产组织包含指定组织的数据
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            filter.and("manuorg", "in", manuOrgs);
        }
        // 3~4点之间更新次数控制在10次，其余时间控制在5次
        if (!isNoTimes) {
            filter.and("trytimes", "<", 5);
        } else {
            filter.and("trytimes", "<", 10);
        }
        // copy() lets each branch add its own conditions without those conditions ending up in the
        // other branch through the shared base.
        QFilter qf1 = filter.copy();
        // 获取状态为卷算通过数据
        QFilter calcQF = new QFilter("status", "=", "02");
        calcQF.and("operationtype", "=", "1");
        qf1.and(calcQF);
        result.add(qf1);
        // 获取更新状态为F的数据
        QFilter qf2 = filter.copy();
        QFilter updateQF = new QFilter("updatestatu", "=", "F");
        updateQF.and("operationtype", "=", "2");
        qf2.and(updateQF);
        result.add(qf2);
        logger.info(String.format("跟踪号卷算自动更新条件1:%s", qf1));
        logger.info(String.format("跟踪号卷算自动更新条件2:%s", qf2));
        return result;
    }

    /**
     * 初始化批次
     */
    private void initStdCalcBatch() {
        // Reads three cad_bgparam keys into the instance fields. A field changes only when its key
        // is present, so a missing key keeps the value from construction or from an earlier call.
        // Values go through Integer.parseInt; a non-numeric value throws, the catch logs it, and
        // any entries not yet processed are left unapplied.
        QFilter filter = new QFilter("key", "in", new String[]{"stdCalcBatch_billCount", "stdCalcBatch_configCode", "log_refreshTransmitTime"});
        try {
            Map<Object, DynamicObject> params = BusinessDataServiceHelper.loadFromCache("cad_bgparam", "key,value", new QFilter[]{filter});
            for (Map.Entry<Object, DynamicObject> entry : params.entrySet()) {
                DynamicObject obj = entry.getValue();
                String key = obj.getString("key");
                String value = obj.getString("value");
                if ("stdCalcBatch_billCount".equals(key)) {
                    STDCALCBATCH_BILLCOUNT = Integer.parseInt(value);
                }
                if ("stdCalcBatch_configCode".equals(key)) {
                    STDCALCBATCH_CONFIGCODE = Integer.parseInt(value);
                }
                if ("log_refreshTransmitTime".equals(key)) {
                    // Only the value 1 turns the flag on; 0 or any other integer turns it off.
                    SALORDERLOG_REFRESHTRANSMITTIME = Integer.parseInt(value) == 1 ? true : false;
                }
            }
        } catch (Exception e) {
            logger.error("获取批次失败。", e);
        }
    }

    /**
     * 刷新进度条
     *
     * @param opContent    进度内容
     * @param nowComplete  已完成进度
     * @param total        总进度
     * @param isAddNum     是否增加进度
     * @param updateProgress  进度条id
     */
    private void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum, String updateProgress) {
        // Updates the progress record for updateProgress and returns at once when there is none.
        // With isAddNum false, complete is set to nowComplete, so 2 and 5 give 2 of 5. With
        // isAddNum true, both counters grow by nowComplete, so 3 of 5 becomes 4 of 6 unless a
        // non-empty total then overrides the total.
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(updateProgress);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        if (isAddNum){
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
            paramDto.setTotal(paramDto.getTotal() + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // Integer.valueOf boxes total for the CadEmptyUtils check. A total that it treats as
        // non-empty replaces whatever the branch above set.
        if (!CadEmptyUtils.isEmpty(Integer.valueOf(total))) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "StdCostServiceImpl_13", "macc-cad-mservice"));
        paramDto.setDurationTimes(0);
        // A value of -1 marks completion: complete is set to the total after all other updates, so
        // the bar reads full.
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(updateProgress, paramDto);
    }
}

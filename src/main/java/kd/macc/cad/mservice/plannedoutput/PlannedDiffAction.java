/*
 * Finds production orders, outsourcing orders, order change logs and order split logs that have no
 * matching planned-output bill for one accounting org, and records each as a diff with a reason on
 * the collect report. doExecute first sorts the org's cost centers by calculation method and
 * resolves each group into work-center, org and admin-org lists kept in fields, gathers the
 * transaction types set not to be collected, and then runs the four diff methods in turn. Each
 * diff method left-joins its source rows to cad_plannedoutputbill rows and keeps only the
 * unmatched ones. For order rows, checkCostCenterSrcMft and checkCostCenterSrcOut use those field
 * lists to explain the gap. Every diff method adds its rows to the report and sets the error flag,
 * and doExecute saves the report last, so the fields must be filled and the time filter set on the
 * report before the order queries run.
 */
package kd.macc.cad.mservice.plannedoutput;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.DiffHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.costobject.CostObjectDiffAction;

/**
 * 计划产量单差异检查
 */
public class PlannedDiffAction extends AbstractPlannedAction {

    /**
     * Logs only the early-exit reasons in doExecute, for when configuration is missing.
     */
    private final Log logger = LogFactory.getLog(PlannedDiffAction.class);
    /**
     * Cost-center ids from the RO calculation-method group, filled by doExecute; the local
     * variable of the same name there reads the same map entry.
     */
    private List<Long> roCostCenters = Lists.newArrayListWithExpectedSize(8);
    /**
     * Cost-center ids from the PZ calculation-method group, filled by doExecute.
     */
    private List<Long> pzCostCenters = Lists.newArrayListWithExpectedSize(8);
    /**
     * Work centers resolved from the SO and FL (batch/classification) cost centers; a row matching
     * only these is reported as belonging to those methods rather than to planned output.
     */
    private List<Long> notRoWc = Lists.newArrayListWithExpectedSize(8);
    /**
     * Orgs resolved from the SO and FL cost centers, used the same way as notRoWc.
     */
    private List<Long> notRoOrg = Lists.newArrayListWithExpectedSize(8);
    /**
     * Admin orgs (production departments) resolved from the SO and FL cost centers.
     */
    private List<Long> notRoAdmin = Lists.newArrayListWithExpectedSize(8);


    /**
     * Work centers that are sources of RO cost centers; a row whose work center or operation work
     * center is here counts as matched.
     */
    private List<Long> roWc = Lists.newArrayListWithExpectedSize(8);
    /**
     * Orgs that are sources of RO cost centers.
     */
    private List<Long> roOrg = Lists.newArrayListWithExpectedSize(8);
    /**
     * Admin orgs that are sources of RO cost centers, compared with the row's production
     * department.
     */
    private List<Long> roAdmin = Lists.newArrayListWithExpectedSize(8);

    /**
     * Work centers that are sources of PZ cost centers; treated like roWc in the source checks.
     */
    private List<Long> pzWc = Lists.newArrayListWithExpectedSize(8);
    /**
     * Orgs that are sources of PZ cost centers.
     */
    private List<Long> pzOrg = Lists.newArrayListWithExpectedSize(8);
    /**
     * Admin orgs that are sources of PZ cost centers.
     */
    private List<Long> pzAdmin = Lists.newArrayListWithExpectedSize(8);

    /**
     * Work centers of the cost centers the user picked; filled and checked only when the context
     * is marked single-selected.
     */
    private List<Long> selectedWc = Lists.newArrayListWithExpectedSize(8);
    /**
     * Orgs of the picked cost centers, filled under the same condition as selectedWc.
     */
    private List<Long> selectedOrg = Lists.newArrayListWithExpectedSize(8);
    /**
     * Admin orgs of the picked cost centers, filled under the same condition as selectedWc.
     */
    private List<Long> selectedAdminOrg = Lists.newArrayListWithExpectedSize(8);
    /**
     * Cost-center id to display name, covering all method groups, used to name the center in range
     * messages.
     */
    private Map<Long, String> costCenterNameMap = Maps.newHashMapWithExpectedSize(32);

    @Override
    protected void doExecute() {
        // Without a progress id, or with collect reporting switched off, the check returns before
        // doing anything.
        String progressId = getPlannedContext().getPlannedArgs().getProgressId();

        if (CollectReportHelper.disableCollectReport() || StringUtils.isEmpty(progressId)) {
            return;
        }
        CollectReport collectReport = getPlannedContext().getCollectReport();
        Long orgId = getPlannedContext().getCollectReport().getOrg();
        String appNum = getPlannedContext().getPlannedArgs().getAppNum();
        // The range filter is on the order entry's beginbookdate; a null result means the org has
        // no configured collection range, so no report is written.
        QFilter timeQf = DiffHelper.getCollectTimeRange(orgId, "treeentryentity.beginbookdate", appNum, collectReport);
        if (timeQf == null) {
            logger.info("未获取到核算组织配置的归集时间范围");
            return;
        }
        getPlannedContext().getCollectReport().logReportDetail(ResManager.loadKDString("检查计划产量归集差异", "PlannedDiffAction_0", "macc-cad-mservice", new Object[0]));

        // 获取可用的成本中心
        List<Long> enableCostCenters = DiffHelper.getEnableCostCenters(orgId, "cad_plannedoutputbill", appNum);

        // 已勾选的成本中心
        List<Long> costCenters = getPlannedContext().getPlannedArgs().getCostCenterIds();
        // The import scope dates of this org are handed to the CostCenterHelper lookups below.
        List<Map<String, Date>> importScopeDate = (List) getPlannedContext().getOrgImportScopeDate().get(orgId);
        // A pick counts as partial only when the number of picked centers differs from the number
        // of enabled ones; the ids themselves are not compared. For example, picking 2 of 5
        // enabled centers sets single-selected and fills the selected* lists, while picking all 5
        // (or none) leaves them empty.
        if (costCenters != null && !costCenters.isEmpty() && enableCostCenters.size() != costCenters.size()) {
            this.getPlannedContext().setSingleSelected(true);
            this.selectedWc = CostCenterHelper.getWorkCenter(costCenters,importScopeDate);
            this.selectedOrg = CostCenterHelper.getBosOrgs(costCenters,importScopeDate);
            this.selectedAdminOrg = CostCenterHelper.getAdminOrg(costCenters,importScopeDate);
        }

        // 根据计算方法归集成本中心分组
        Map<String, List<Long>> calMethodCostCenters = DiffHelper.getCalMethodCostCenters(orgId, "cad_plannedoutputbill", appNum);
        // Without the method-to-cost-center mapping there is nothing to classify, so the method
        // returns before anything is saved.
        if (calMethodCostCenters == null || calMethodCostCenters.isEmpty()) {
            logger.info("未获取到计算方法与成本中心的对应关系");
            return;
        }

        // The union of every method group, used for the name map and the collect-range lookup.
        List<Long> allCostCenters = Lists.newArrayListWithExpectedSize(32);

        // 分批法+分类法对应的成本中心列表
        List<Long> fpflCostCenters = Lists.newArrayListWithExpectedSize(8);
        // Map keys are the org id concatenated with the biztype value. This local list is also
        // checked in the sca branch further down.
        List<Long> roCostCenters = calMethodCostCenters.get(orgId + CostObjectEnum.BIZTYPE_RO.getValue());

        if (roCostCenters != null && !roCostCenters.isEmpty()) {
            this.roCostCenters.addAll(roCostCenters);
            allCostCenters.addAll(roCostCenters);
            // The lookups here take the report as a third argument, unlike the two-argument calls
            // for the picked centers.
            this.roWc = CostCenterHelper.getWorkCenter(this.roCostCenters,importScopeDate,collectReport);
            this.roOrg = CostCenterHelper.getBosOrgs(this.roCostCenters,importScopeDate,collectReport);
            this.roAdmin = CostCenterHelper.getAdminOrg(this.roCostCenters,importScopeDate,collectReport);
        }
        // The PZ group is handled like RO: its sources count as a valid match in the source
        // checks.
        List<Long> pzmCostCenters = calMethodCostCenters.get(orgId + CostObjectEnum.BIZTYPE_PZ.getValue());
        if (pzmCostCenters != null && !pzmCostCenters.isEmpty()) {
            this.pzCostCenters.addAll(pzmCostCenters);
            allCostCenters.addAll(pzmCostCenters);
            this.pzWc = CostCenterHelper.getWorkCenter(this.pzCostCenters,importScopeDate,collectReport);
            this.pzOrg = CostCenterHelper.getBosOrgs(this.pzCostCenters,importScopeDate,collectReport);
            this.pzAdmin = CostCenterHelper.getAdminOrg(this.pzCostCenters,importScopeDate,collectReport);
        }

        // The SO and FL groups are merged into fpflCostCenters, so their sources are kept together
        // in the notRo* lists.
        List<Long> fpmCostCenters = calMethodCostCenters.get(orgId + CostObjectEnum.BIZTYPE_SO.getValue());
        if (fpmCostCenters != null && !fpmCostCenters.isEmpty()) {
            fpflCostCenters.addAll(fpmCostCenters);
            allCostCenters.addAll(fpmCostCenters);
        }

        List<Long> flmCostCenters = calMethodCostCenters.get(orgId + CostObjectEnum.BIZTYPE_FL.getValue());
        if (flmCostCenters != null && !flmCostCenters.isEmpty()) {
            fpflCostCenters.addAll(flmCostCenters);
            allCostCenters.addAll(flmCostCenters);
        }


        // The SO/FL sources are resolved only when at least one such cost center exists; otherwise
        // the notRo* lists stay empty and never cause a reason.
        if (fpflCostCenters != null && !fpflCostCenters.isEmpty()) {
            this.notRoWc = CostCenterHelper.getWorkCenter(fpflCostCenters,importScopeDate,collectReport);
            this.notRoOrg = CostCenterHelper.getBosOrgs(fpflCostCenters,importScopeDate,collectReport);
            this.notRoAdmin = CostCenterHelper.getAdminOrg(fpflCostCenters,importScopeDate,collectReport);
        }

        this.costCenterNameMap = DiffHelper.getCostCenterNameMap(allCostCenters);
        // The report keeps the range filter, and getMftDataSet and getOutOrder read it back from
        // the report, so this call must come before the diff methods.
        collectReport.setTimeQf(timeQf);
        // 时间范围 存在开始生产日期为空
        timeQf.or("treeentryentity.beginbookdate", "is null", null);

        //生产事务类型，不归集到生产/委外工单
        Set<Long> mftTransactions = Sets.newHashSetWithExpectedSize(8);
        Set<Long> outTransactions = Sets.newHashSetWithExpectedSize(8);
        // The keys are source bill types. pom_mftorder feeds the production set and every other
        // key is treated as outsourcing. Every type found is also added to the report's excluded
        // transaction types.
        Map<String, Set<Long>> unNeedBillTransactionsMap = DiffHelper.getUnNeedBillTransactionsMap(orgId, "cad_plannedoutputbill", appNum);
        if (unNeedBillTransactionsMap != null && !unNeedBillTransactionsMap.isEmpty()) {
            for (Map.Entry<String, Set<Long>> billTransactions : unNeedBillTransactionsMap.entrySet()) {
                String billId = billTransactions.getKey();
                Set<Long> transactions = billTransactions.getValue();
                if ("pom_mftorder".equals(billId)) {
                    mftTransactions.addAll(transactions);
                } else {
                    outTransactions.addAll(transactions);
                }
                //排除不需要归集的事务类型
                collectReport.getTransactionTypes().addAll(transactions);
            }
        }
        //生产事务类型，不归集到成本对象
        Set<Long> objMftTransactions = Sets.newHashSetWithExpectedSize(8);
        Set<Long> objOutTransactions = Sets.newHashSetWithExpectedSize(8);
        // Same split for the types set not to be collected into cost objects. These are only used
        // as reasons and are not added to the report.
        Map<String, Set<Long>> unNeedBillObjMap = DiffHelper.getUnNeedBillTransactionsMap(orgId, "cad_costobject", appNum);
        if (unNeedBillObjMap != null && !unNeedBillObjMap.isEmpty()) {
            for (Map.Entry<String, Set<Long>> billTransactions : unNeedBillObjMap.entrySet()) {
                String billId = billTransactions.getKey();
                Set<Long> transactions = billTransactions.getValue();
                if ("pom_mftorder".equals(billId)) {
                    objMftTransactions.addAll(transactions);
                } else {
                    objOutTransactions.addAll(transactions);
                }
            }
        }

        // 获取归集生产工单的成本中心范围
        Map<Long, String> costCenterRangeMap = DiffHelper.getCostCenterRangeBillMap(orgId, allCostCenters, "plancollectrange", appNum);

        // For the sca app, every RO cost center is given both codes on the report's range map; the
        // range check in the source checks is skipped for sca anyway.
        if("sca".equals(appNum) && roCostCenters != null && !roCostCenters.isEmpty()){
            for (Long roCostCenter : roCostCenters) {
                collectReport.getCcRangeMap().put(roCostCenter,"SCGD,WWGD");
            }
        }

        // Each diff method appends its rows to the report and sets the error flag when it finds
        // any, so the report is complete only after all four have run.
        int mftSize = diffMftOrder(orgId, mftTransactions, objMftTransactions, costCenterRangeMap, appNum);
        int outSize = diffOutOrder(orgId, outTransactions, objOutTransactions, costCenterRangeMap, appNum);
        int changeSize = diffChangeLog();
        int splitSize = diffSplitLog();

        // Records the four counts in one summary line, in the order production, outsourcing,
        // change log, split log.
        getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("生产工单差异%1$s条数据，委外工单差异%2$s条数据。生产/委外工单变更单差异%3$s条数据，生产/委外工单拆分差异%4$s条数据。", "PlannedDiffAction_17", "macc-cad-mservice", new Object[0]),
                mftSize,outSize,changeSize,splitSize));
        // 保存归集差异报告
        SaveServiceHelper.save(new DynamicObject[]{getPlannedContext().getCollectReport().transfer2Dynamic()});
    }

    /**
     * 拆分日志差异
     */
    private int diffSplitLog() {
        // Builds one diff per completed split log that has no planned-output bill created from it,
        // and returns how many there are.
        List<CollectDiff> splitDiffs = Lists.newArrayListWithExpectedSize(8);
        Long orgId = getPlannedContext().getCollectReport().getOrg();
        // Only split logs in status C, in production orgs the user may access, and created within
        // the import time scope are checked.
        QFilter orderStatusQf = new QFilter("orderstatus", "=", "C");
        QFilter orgQf = new QFilter("org", "in", getPermProOrgs());
        QFilter timeQf = SysParamHelper.getImportTimeScope(orgId, "createtime", getPlannedContext().getPlannedArgs().getAppNum());

        // Production-order split logs. Both queries alias their columns identically so the two
        // results can be unioned.
        DataSet pomSplitLogDs = QueryServiceHelper.queryDataSet(getClass().getName(),
                "pom_mftorder_splitlog",
                "id,orderid as srcbillid,orderentryid as srcbillentryid,aftsplitqty as aftqty,befsplitqty as befqty,orderno as xbillno,'splitlog' as billtype",
                new QFilter[]{orderStatusQf, orgQf, timeQf},
                "id desc");

        DataSet omSplitLogDs = QueryServiceHelper.queryDataSet(getClass().getName(),
                "om_mftorder_splitog",
                "id,orderid as srcbillid,orderentryid as srcbillentryid,aftsplitqty as aftqty,befsplitqty as befqty,orderno as xbillno,'splitlog' as billtype",
                new QFilter[]{orderStatusQf, orgQf, timeQf},
                "id desc");
        // The union needs matching column lists, which the identical select strings provide.
        DataSet splitLogDs = pomSplitLogDs.union(omSplitLogDs);
        if (!splitLogDs.isEmpty()) {
            // The ids are read from a copy so that splitLogDs itself stays available for the join
            // below.
            DataSet copy = splitLogDs.copy();
            Set<Long> ids = Sets.newHashSetWithExpectedSize(8);
            for (Row splitLog : copy) {
                ids.add(splitLog.getLong("id"));
            }
            DataSet plannedDataSet = getPlannedDataSetByLogId(orgId, ids);
            // A log counts as collected only when a planned-output bill matches all three keys:
            // log id to fromlogid, order id to sourcebill, and entry id to sourcebillentry.
            splitLogDs = splitLogDs.leftJoin(plannedDataSet)
                    .on("id", "fromlogid")
                    .on("srcbillid", "sourcebill")
                    .on("srcbillentryid", "sourcebillentry")
                    .select(splitLogDs.getRowMeta().getFieldNames(),plannedDataSet.getRowMeta().getFieldNames())
                    .finish();
            // Rows with a null or zero fromlogid had no matching bill, so these are the diffs.
            splitLogDs = splitLogDs.filter("fromlogid  is null or fromlogid = 0").orderBy(new String[]{"id desc"});
            for (Row row : splitLogDs) {
                String billNo = row.getString("xbillno");
                BigDecimal aftQty = row.getBigDecimal("aftqty");
                BigDecimal befQty = row.getBigDecimal("befqty");
                String billType = row.getString("billtype");
                // A log missing either its before or its after quantity gets its own reason; any
                // other unmatched log is reported as its source order not having produced a bill.
                if (aftQty == null || befQty == null) {
                    CollectDiff collectDiff = new CollectDiff(billNo, billType, ResManager.loadKDString("存在拆分日志前后数量为空的情况。", "PlannedDiffAction_3", "macc-cad-mservice", new Object[0]));
                    splitDiffs.add(collectDiff);
                }else {
                    CollectDiff collectDiff = new CollectDiff(billNo, billType, ResManager.loadKDString("源工单未生成归集单。", "PlannedDiffAction_2", "macc-cad-mservice", new Object[0]));
                    splitDiffs.add(collectDiff);
                }
            }
        }
        // The error flag is set only when at least one split diff exists.
        if (splitDiffs.size() > 0) {
            getPlannedContext().getCollectReport().getCollectDiffs().addAll(splitDiffs);
            getPlannedContext().getCollectReport().setError(true);
        }
        return splitDiffs.size();
    }

    /**
     * 变更单差异
     */
    private int diffChangeLog() {

        // Builds one diff per change log in status B that has no planned-output bill created from
        // it and whose parsed quantity change is not empty, and returns how many there are.
        List<CollectDiff> changeLogDiffs = Lists.newArrayListWithExpectedSize(8);
        Long orgId = getPlannedContext().getCollectReport().getOrg();
        List<Long> orgs = Lists.newArrayList(orgId);
        QFilter changeStatusQf = new QFilter("changestatus", "=", "B");
        QFilter orgQf = new QFilter("org", "in", getPermProOrgs());
        QFilter timeQf = SysParamHelper.getImportTimeScope(orgId, "createtime", getPlannedContext().getPlannedArgs().getAppNum());

        // The qty column holds change text such as "10->12↑" that parseQty turns into a delta.
        // Joining to the entry collection can give one row per changed entry line.
        DataSet orderChangeLog = QueryServiceHelper.queryDataSet(getClass().getName(),
                "pom_xmftorderlog",
                "id,xbillno,srcbillid,srcbillentryid,entryentity.qty as qty,'changelog' as billtype",
                new QFilter[]{orgQf, changeStatusQf, timeQf},
                "id desc");

        if (!orderChangeLog.isEmpty()) {
            // As in diffSplitLog, the ids are collected from a copy so that orderChangeLog stays
            // usable for the join.
            DataSet copy = orderChangeLog.copy();
            Set<Long> ids = Sets.newHashSetWithExpectedSize(8);
            for (Row row : copy) {
                ids.add(row.getLong("id"));
            }
            DataSet plannedDataSet = getPlannedDataSetByLogId(orgId, ids);
            // Same three-key match as the split logs: log id, source bill and source entry.
            orderChangeLog = orderChangeLog.leftJoin(plannedDataSet)
                    .on("id", "fromlogid")
                    .on("srcbillid", "sourcebill")
                    .on("srcbillentryid", "sourcebillentry")
                    .select(orderChangeLog.getRowMeta().getFieldNames(),plannedDataSet.getRowMeta().getFieldNames())
                    .finish();
            orderChangeLog = orderChangeLog.filter("fromlogid  is null or fromlogid = 0").orderBy(new String[]{"id desc"});
            for (Row row : orderChangeLog) {
                String billNo = row.getString("xbillno");
                String qty = row.getString("qty");
                String billType = row.getString("billtype");
                BigDecimal changeQty = parseQty(qty);
                // Rows whose delta is empty by CadEmptyUtils, including the null that parseQty
                // returns for text it doesn't recognise, produce no diff.
                if (!CadEmptyUtils.isEmpty(changeQty)) {
                    CollectDiff collectDiff = new CollectDiff(billNo, billType, ResManager.loadKDString("源工单未生成归集单。", "PlannedDiffAction_2", "macc-cad-mservice", new Object[0]));
                    changeLogDiffs.add(collectDiff);
                }
            }
        }
        // The change-log diffs join the report only when there are any, and they also set the
        // error flag.
        if (changeLogDiffs.size() > 0) {
            getPlannedContext().getCollectReport().getCollectDiffs().addAll(changeLogDiffs);
            getPlannedContext().getCollectReport().setError(true);
        }

        return changeLogDiffs.size();
    }

    /**
     * Returns the after quantity minus the before quantity from text shaped like "before->after"
     * followed by an arrow. For example, "10 -> 12↑" loses its spaces to become "10->12↑", splits
     * into "10" and "12↑", drops the arrow to leave 12, and returns 2.
     */
    private BigDecimal parseQty(String qty) {
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(qty)) {
            return null;
        }
        // Text without the "->" separator is not a quantity change, so it yields null instead of
        // an error.
        if (!qty.contains("->")) {
            return null;
        }
        String[] split = qty.trim().replace(" ", "").split("->");
        // Anything other than exactly one before part and one after part, such as "10->" which
        // splits into one piece, yields null.
        if (split.length != 2) {
            return null;
        }
        String endQtyStr = split[1];
        // The after part must end with ↑ or ↓; only that single final character is removed before
        // parsing.
        if (!endQtyStr.endsWith("↓") && !endQtyStr.endsWith("↑")) {
            return null;
        }
        String substring = endQtyStr.substring(0, endQtyStr.length() - 1);
        try {
            BigDecimal endQty = new BigDecimal(substring);
            BigDecimal startQty = new BigDecimal(split[0]);
            return endQty.subtract(startQty);
        } catch (Exception e) {
            // Non-numeric parts throw a business exception, which ends the whole diff run instead
            // of skipping the row.
            throw new KDBizException(ResManager.loadKDString("数量字符串解析异常,可能导致部分差异单数量错误。", "PlannedDiffAction_5", "macc-cad-mservice", new Object[0]));
        }
    }

    /**
     * 生产工单比较差异
     */
    private int diffMftOrder(Long orgId, Set<Long> mftTransactions, Set<Long> objMftTransactions, Map<Long, String> costCenterRangeMap, String appNum) {
        // Builds one diff per production-order entry with no planned-output bill for this org and
        // app, and gives each diff every reason that applies.
        List<CollectDiff> mftDiffs = Lists.newArrayListWithExpectedSize(8);
        DataSet mftOrderDs = getMftDataSet();
        // With no orders in range there is nothing to compare, so nothing is added to the report.
        if (mftOrderDs.isEmpty()) {
            return 0;
        }
        // The entry ids are gathered from a copy because mftOrderDs is still needed for the join.
        DataSet mftCopy = mftOrderDs.copy();
        Set<Long> entryIds = Sets.newHashSetWithExpectedSize(8);
        for (Row row : mftCopy) {
            entryIds.add(row.getLong("entryid"));
        }
        // Planned-output bills whose source entry is one of these order entries.
        DataSet planDs = getPlannedDataSet(orgId, entryIds, appNum);
        // 保留未生成计划产量单的工单分录
        DataSet result = mftOrderDs.leftJoin(planDs)
                .on("entryid", "sourcebillentry")
                .select(mftOrderDs.getRowMeta().getFieldNames(),planDs.getRowMeta().getFieldNames())
                .finish()
                .filter("sourcebillentry is null or sourcebillentry = 0").orderBy(new String[]{"id desc"});

        for (Row row : result) {
            String taskstatus = row.getString("taskstatus");
            Long transactiontype = row.getLong("transactiontype");
            StringBuilder reasonStr = new StringBuilder();
            // The diff carries bill number, entry seq, bill type and beginbookdate (aliased
            // transmittime).
            CollectDiff collectDiff = new CollectDiff(row.getString("billno"), row.getInteger("seq"), row.getString("billtype"), row.getDate("transmittime"));
            // 任务状态为未开工
            if ("A".equals(taskstatus)) {
                reasonStr.append(ResManager.loadKDString("任务状态为未开工。", "PlannedDiffAction_18", "macc-cad-mservice", new Object[0])).append(";");
            }
            // 生产事务类型不归集
            if (mftTransactions != null && mftTransactions.contains(transactiontype)) {
                reasonStr.append(ResManager.loadKDString("生产事务类型设置为“不归集”。", "PlannedDiffAction_7", "macc-cad-mservice", new Object[0])).append(";");
            }
            // 生产事务类型不归集到成本对象
            if (objMftTransactions != null && objMftTransactions.contains(transactiontype)) {
                reasonStr.append(ResManager.loadKDString("成本核算对象的生产事务类型设置为“不归集”。", "PlannedDiffAction_8", "macc-cad-mservice", new Object[0])).append(";");
            }

            // 成本中心来源检查
            String srcErrorMsg = checkCostCenterSrcMft(costCenterRangeMap, row, appNum);
            if (!StringUtils.isEmpty(srcErrorMsg)) {
                reasonStr.append(srcErrorMsg).append("；");
            }

            // 追加上下文中按“单据编号@分录序号”记录的错误信息
            Map<String, String> billNoReasonMap = getPlannedContext().getErrorInfMap();
            // The key is "billno@seq", the same form the context uses to record errors for an
            // entry.
            if (!billNoReasonMap.isEmpty() && billNoReasonMap.containsKey(row.getString("billno").concat("@").concat(row.getString("seq")))) {
                reasonStr.append(billNoReasonMap.get(row.getString("billno").concat("@").concat(row.getString("seq"))));
            }

            String billType = row.getString("billtype");
            collectDiff.setBillType(billType);
            // Every reason appended above adds at least a separator, so a length over 1 means some
            // reason was found; otherwise the diff is marked as having an unknown reason.
            if (reasonStr.length() > 1) {
                String reason = reasonStr.toString();
                collectDiff.setReason(reason);
            } else {
                //进入此分支说明未获取到产生的原因
                collectDiff.setReason(ResManager.loadKDString("未知原因", "PlannedDiffAction_9", "macc-cad-mservice", new Object[0]));
            }

            mftDiffs.add(collectDiff);
        }
        if (mftDiffs.size() > 0) {
            getPlannedContext().getCollectReport().getCollectDiffs().addAll(mftDiffs);
            getPlannedContext().getCollectReport().setError(true);
        }
        return mftDiffs.size();
    }

    /**
     * Loads production-order entries in the permitted orgs and the report's time range, and
     * attaches each entry's operation work center from its routing.
     */
    private DataSet getMftDataSet() {
        QFilter orgFilter = new QFilter("org", "in", getPermProOrgs());
        QFilter timeQf = getPlannedContext().getCollectReport().getTimeQf();
        // gxworkcenter starts as a constant 0 so the column exists even when the result is empty;
        // otherwise it is replaced by the routing value.
        String selectFields = "id,billno," +
                "treeentryentity.id entryid," +
                "treeentryentity.seq seq," +
                "treeentryentity.material.masterid material," +
                "treeentryentity.taskstatus taskstatus," +
                "transactiontype," +
                "treeentryentity.workcenter workcenter," +
                "0 gxworkcenter," +
                "org," +
                "treeentryentity.producedept producedept," +
                "treeentryentity.beginbookdate transmittime," +
                "0 as probill,'mftorder' as billtype";
        // Sorted by order id, newest first.
        DataSet mftData = QueryServiceHelper.queryDataSet(CostObjectDiffAction.class.getName(),
                "pom_mftorder",
                selectFields,
                new QFilter[]{orgFilter, timeQf},
                "id desc");
        if (!mftData.isEmpty()) {
            DataSet copy = mftData.copy();
            Set<Long> entryIds = Sets.newHashSetWithExpectedSize(8);
            for (Row row : copy) {
                entryIds.add(row.getLong("entryid"));
            }
            // Routing data is fetched only for the entries just loaded.
            final DataSet manfTechData = getManfTechData(entryIds);
            // The placeholder column is dropped before the join so the joined gxworkcenter does
            // not clash with it. Entries without a routing get a null gxworkcenter, and entries
            // with several operations get one row each.
            mftData = mftData.removeFields(new String[]{"gxworkcenter"});
            mftData = mftData.leftJoin(manfTechData)
                    .on("entryid", "entryid")
                    .select(mftData.getRowMeta().getFieldNames(), new String[]{"gxworkcenter"}).finish()
                    .orderBy(new String[]{"id desc"});
        }
        return mftData;
    }

    /**
     * Returns, for the given production-order entries, the work center of every valid operation on
     * audited (status C) routings, keyed by entry id.
     */
    private DataSet getManfTechData(Set<Long> entryIds) {
        QFilter entryIdQf = new QFilter("mftentryseq.id", "in", entryIds);
        QFilter billStatusQf = new QFilter("billstatus", "=", "C");
        QFilter oprinvalQf = new QFilter("oprentryentity.oprinvalid", "=", Boolean.FALSE);
        DataSet manfTechData = QueryServiceHelper.queryDataSet(CostObjectDiffAction.class.getName(),
                "sfc_manftech",
                "mftentryseq.id entryid," +
                        "oprentryentity.oprworkcenter gxworkcenter",
                new QFilter[]{entryIdQf, billStatusQf, oprinvalQf},
                "id desc");
        return manfTechData;

    }

    /**
     * Same as getManfTechData, but reads the outsourcing routing entity om_mfttechnics for
     * outsourcing-order entries.
     */
    private DataSet getOmManfTechData(Set<Long> entryIds) {
        QFilter entryIdQf = new QFilter("mftentryseq.id", "in", entryIds);
        QFilter billStatusQf = new QFilter("billstatus", "=", "C");
        QFilter oprinvalQf = new QFilter("oprentryentity.oprinvalid", "=", Boolean.FALSE);
        DataSet manfTechData = QueryServiceHelper.queryDataSet(CostObjectDiffAction.class.getName(),
                "om_mfttechnics",
                "mftentryseq.id entryid," +
                        "oprentryentity.oprworkcenter gxworkcenter",
                new QFilter[]{entryIdQf, billStatusQf, oprinvalQf},
                "id desc");
        return manfTechData;
    }

    // --------------------------------------------成本对象查询开始--------------------------------------------------
    private DataSet getRoCostObjDataSet(Long orgId, Set<Long> entryIds) {
        String costObjFields = "probill";
        QFilter orgQf = new QFilter("org", "=", orgId);
        QFilter bizTypeQf = new QFilter("biztype", "=", "RO");
        QFilter proBillQf = new QFilter("probill", "in", entryIds);
        DataSet costObj = QueryServiceHelper.queryDataSet(CostObjectDiffAction.class.getName(),
                "cad_costobject",
                costObjFields,
                new QFilter[]{orgQf, proBillQf, bizTypeQf},
                null);
        return costObj;
    }

    /**
     * Returns every non-RO cost object in this org with its material, with probill set to the
     * constant 1.
     */
    private DataSet getMatCostObjDataSet(Long orgId) {
        String costObjFields = "1 as probill,material materialcost";
        QFilter orgQf = new QFilter("org", "=", orgId);
        QFilter bizTypeQf = new QFilter("biztype", "!=", "RO");
        DataSet costObj = QueryServiceHelper.queryDataSet(CostObjectDiffAction.class.getName(),
                "cad_costobject",
                costObjFields,
                new QFilter[]{orgQf, bizTypeQf},
                null);
        return costObj;
    }

    // --------------------------------------------成本对象查询结束--------------------------------------------------


    // ------------------------------------------获取归集成本单据开始-----------------------------------------------

    /**
     * 获取归集计划产量来源单据数据集
     *
     * @param orgId       核算组织
     * @param entryIds    单据分录id
     * @param appNum      应用编码
     * @return 数据集
     */
    private DataSet getPlannedDataSet(Long orgId, Set entryIds, String appNum) {
        // fromlogid is selected so the log-based checks can use the same columns; this lookup
        // itself matches on source entry, org and app.
        String plannedFields = "sourcebill,sourcebillentry,fromlogid";
        QFilter orgQf = new QFilter("accountorg", "=", orgId);
        QFilter entryIdQf = new QFilter("sourcebillentry", "in", entryIds);
        QFilter appNumQf = new QFilter("appnum", "=", appNum);
        return QueryServiceHelper.queryDataSet(CostObjectDiffAction.class.getName(),
                "cad_plannedoutputbill",
                plannedFields,
                new QFilter[]{orgQf, entryIdQf, appNumQf},
                null);
    }

    /**
     * 根据来源日志id获取计划产量单数据集
     *
     * @param orgId       核算组织
     * @param ids         日志id
     * @return 数据集
     */
    private DataSet getPlannedDataSetByLogId(Long orgId, Set<Long> ids) {
        // Unlike getPlannedDataSet, there is no app filter here; only the org and the originating
        // log id are matched.
        String plannedFields = "sourcebill,sourcebillentry,fromlogid";
        QFilter orgQf = new QFilter("accountorg", "=", orgId);
        QFilter logIdQf = new QFilter("fromlogid", "in", ids);
        return QueryServiceHelper.queryDataSet(CostObjectDiffAction.class.getName(),
                "cad_plannedoutputbill",
                plannedFields,
                new QFilter[]{orgQf, logIdQf},
                null);
    }

    // ------------------------------------------获取归集成本单据结束-----------------------------------------------

    /**
     * 委外工单比较差异
     */
    private int diffOutOrder(Long orgId, Set<Long> outTransactions, Set<Long> objOutTransactions, Map<Long, String> costCenterRangeMap, String appNum) {
        // Builds one diff per outsourcing-order entry with no planned-output bill for this org and
        // app. It follows diffMftOrder, but runs the source check before the transaction-type
        // reasons.
        List<CollectDiff> outDiffs = Lists.newArrayListWithExpectedSize(8);
        // 来源是委外工单的查询出来
        DataSet mftOrderDs = getOutOrder();
        // With no outsourcing orders in range, zero diffs are reported.
        if (mftOrderDs.isEmpty()) {
            return 0;
        }
        DataSet mftCopy = mftOrderDs.copy();
        Set<Long> entryIds = Sets.newHashSetWithExpectedSize(8);
        for (Row row : mftCopy) {
            entryIds.add(row.getLong("entryid"));
        }
        // 根据分录id批量关联来源单据，筛选不存在的行
        DataSet planDs = getPlannedDataSet(orgId, entryIds, appNum);

        // Keeps only entries that matched no planned-output bill.
        DataSet result = mftOrderDs.leftJoin(planDs)
                .on("entryid", "sourcebillentry")
                .select(mftOrderDs.getRowMeta().getFieldNames(),planDs.getRowMeta().getFieldNames())
                .finish()
                .filter("sourcebillentry is null or sourcebillentry = 0").orderBy(new String[]{"id desc"});

        for (Row row : result) {
            String taskStatus = row.getString("taskstatus");
            Long transactionType = row.getLong("transactiontype");
            StringBuilder reasonStr = new StringBuilder();
            // Each unmatched entry gets a diff, whether or not a reason is found below.
            CollectDiff collectDiff = new CollectDiff(row.getString("billno"), row.getInteger("seq"), row.getString("billtype"), row.getDate("transmittime"));
            // 任务状态为未开工
            if ("A".equals(taskStatus)) {
                reasonStr.append(ResManager.loadKDString("任务状态为未开工。", "PlannedDiffAction_18", "macc-cad-mservice", new Object[0])).append(";");
            }

            // 成本中心来源检查
            String srcErrorMsg = checkCostCenterSrcOut(costCenterRangeMap, row, appNum);
            if (!StringUtils.isEmpty(srcErrorMsg)) {
                reasonStr.append(srcErrorMsg).append("；");
            }

            // 生产事务类型不归集
            if (outTransactions != null && outTransactions.contains(transactionType)) {
                reasonStr.append(ResManager.loadKDString("生产事务类型设置为“不归集”。", "PlannedDiffAction_7", "macc-cad-mservice", new Object[0])).append(";");
            }

            // 生产事务类型不归集到成本对象
            if (objOutTransactions != null && objOutTransactions.contains(transactionType)) {
                reasonStr.append(ResManager.loadKDString("成本核算对象的生产事务类型设置为“不归集”。", "PlannedDiffAction_8", "macc-cad-mservice", new Object[0])).append(";");
            }

            // 追加上下文中按“单据编号@分录序号”记录的错误信息
            Map<String, String> billNoReasonMap = getPlannedContext().getErrorInfMap();
            // Looks for an error recorded earlier in the run for this entry, keyed as
            // "billno@seq".
            if (!billNoReasonMap.isEmpty() && billNoReasonMap.containsKey(row.getString("billno").concat("@").concat(row.getString("seq")))) {
                reasonStr.append(billNoReasonMap.get(row.getString("billno").concat("@").concat(row.getString("seq"))));
            }

            collectDiff.setBillType(row.getString("billtype"));
            // A reason string of length 0 or 1 is treated as no reason found.
            if (reasonStr.length() > 1) {
                String reason = reasonStr.toString();
                collectDiff.setReason(reason);
            } else {
                //进入此分支说明未获取到产生的原因
                collectDiff.setReason(ResManager.loadKDString("未知原因", "PlannedDiffAction_9", "macc-cad-mservice", new Object[0]));
            }
            outDiffs.add(collectDiff);
        }
        // The outsourcing diffs also set the report's error flag when any exist.
        if (outDiffs.size() > 0) {
            getPlannedContext().getCollectReport().getCollectDiffs().addAll(outDiffs);
            getPlannedContext().getCollectReport().setError(true);
        }

        return outDiffs.size();
    }

    /**
     * Loads outsourcing-order entries with the same columns as getMftDataSet and attaches
     * operation work centers from the outsourcing routing.
     */
    private DataSet getOutOrder() {
        QFilter orgFilter = new QFilter("org", "in", getPermProOrgs());
        QFilter timeQf = getPlannedContext().getCollectReport().getTimeQf();
        String selectFields = "id,billno," +
                "treeentryentity.id entryid," +
                "treeentryentity.seq seq," +
                "treeentryentity.material.masterid material," +
                "treeentryentity.taskstatus taskstatus," +
                "transactiontype," +
                "treeentryentity.workcenter workcenter," +
                "0 gxworkcenter," +
                "org," +
                "treeentryentity.producedept producedept," +
                "treeentryentity.beginbookdate transmittime," +
                "0 as probill,'outorder' as billtype";
        // The query sorts by bill number, but the result is re-sorted by id after the routing
        // join; an empty result keeps the bill-number order.
        DataSet outOrder = QueryServiceHelper.queryDataSet(CostObjectDiffAction.class.getName(),
                "om_mftorder",
                selectFields,
                new QFilter[]{orgFilter, timeQf},
                "billno desc");
        if (!outOrder.isEmpty()) {
            Set<Long> entryIds = Sets.newHashSetWithExpectedSize(8);
            DataSet copy = outOrder.copy();
            for (Row row : copy) {
                entryIds.add(row.getLong("entryid"));
            }
            DataSet omManfTechData = getOmManfTechData(entryIds);
            // As for production orders, the constant placeholder is replaced by the joined
            // operation work center.
            outOrder = outOrder.removeFields(new String[]{"gxworkcenter"});
            outOrder = outOrder.leftJoin(omManfTechData)
                    .on("entryid", "entryid")
                    .select(outOrder.getRowMeta().getFieldNames(), new String[]{"gxworkcenter"}).finish()
                    .orderBy(new String[]{"id desc"});
        }
        return outOrder;
    }


    // ------------------------------------------------判断来源数据开始----------------------------------------
    // 根据工作中心、组织、生产部门匹配成本中心来源，匹配不上时返回原因
    private String checkCostCenterSrcMft(Map<Long, String> costCenterRangeMap, Row row, String appNum) {
        // 生产工单
        // 工序工作中心与工单工作中心均参与匹配，再按组织、生产部门判断
        Long gxWorkcenter = row.getLong("gxworkcenter");
        Long workCenter = row.getLong("workcenter");
        Long org = row.getLong("org");
        // 生产部门
        Long produceDept = row.getLong("producedept");
        // A match on either the order's own work center or its operation work center is enough.
        boolean workCenterFlag = roWc.contains(workCenter)
                || pzWc.contains(workCenter)
                || roWc.contains(gxWorkcenter)
                || pzWc.contains(gxWorkcenter);
        // Checks run in the order work center, org, department, and the first one that matches
        // only an SO/FL source returns. For example, a work center found only in notRoWc returns
        // the batch/classification message even if the org would match RO.
        if (!workCenterFlag && (notRoWc.contains(workCenter)
                || notRoWc.contains(gxWorkcenter))) {
            return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批分类法单据来源为完工产量归集单。", "PlannedDiffAction_10", "macc-cad-mservice", new Object[0]);
        }
        boolean orgFlag = roOrg.contains(org) || pzOrg.contains(org);
        if (!orgFlag && notRoOrg.contains(org)) {
            return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批分类法单据来源为完工产量归集单。", "PlannedDiffAction_10", "macc-cad-mservice", new Object[0]);
        }

        boolean adminOrgFlag = roAdmin.contains(produceDept) || pzAdmin.contains(produceDept);
        if (!adminOrgFlag && notRoAdmin.contains(produceDept)) {
            return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批分类法单据来源为完工产量归集单。", "PlannedDiffAction_10", "macc-cad-mservice", new Object[0]);
        }
        // Nothing matched any method group, so the row has no cost-center source.
        if (!workCenterFlag && !orgFlag && !adminOrgFlag) {
            return ResManager.loadKDString("成本中心来源匹配失败。", "PlannedDiffAction_14", "macc-cad-mservice", new Object[0]);
        }
        // 表示可以匹配到成本中心 现在获取单据的成本中心
        Map<Long, Long> srcCostCenterMap = this.getPlannedContext().getCollectReport().getSrcCostCenterMap();
        // Later matches overwrite earlier ones, so the priority is department, then org, then work
        // center, then operation work center. For example, if the work center maps to 101 and the
        // department to 202, cc becomes 202. A cc of 0 skips the range check.
        Long cc = 0L;
        if (srcCostCenterMap != null && costCenterRangeMap != null) {
            // 有可能gxworkcenter 获取不到成本中心
            if (srcCostCenterMap.containsKey(gxWorkcenter)) {
                cc = srcCostCenterMap.get(gxWorkcenter);
            }
            if (srcCostCenterMap.containsKey(workCenter)) {
                cc = srcCostCenterMap.get(workCenter);
            }
            if (srcCostCenterMap.containsKey(org)) {
                cc = srcCostCenterMap.get(org);
            }
            if (srcCostCenterMap.containsKey(produceDept)) {
                cc = srcCostCenterMap.get(produceDept);
            }
        }

        // 成本中心配置范围
        if (!"sca".equals(appNum) && !CadEmptyUtils.isEmpty(cc) && costCenterRangeMap != null) {
            String range = costCenterRangeMap.get(cc);
            if (CadEmptyUtils.isEmpty(costCenterRangeMap) || (!StringUtils.isEmpty(range) && range.indexOf("SCGD") == -1)) {
                String ccName = costCenterNameMap.get(cc);
                if (!StringUtils.isEmpty(ccName)) {
                    return String.format(ResManager.loadKDString("成本中心“%s”成本归集参数未设置归集生产工单。", "PlannedDiffAction_11", "macc-cad-mservice", new Object[0]), ccName);
                }
                return ResManager.loadKDString("成本归集参数未设置归集生产工单。", "PlannedDiffAction_12", "macc-cad-mservice", new Object[0]);
            }
        }

        // Only the order's own work center is compared with the picked centers; the operation work
        // center is not.
        if (this.getPlannedContext().isSingleSelected()) {
            if (!this.selectedWc.contains(workCenter)
                    && !this.selectedOrg.contains(org)
                    && !this.selectedAdminOrg.contains(produceDept)) {
                return ResManager.loadKDString("未匹配上选中的成本中心来源，请选择不限进行导入。", "PlannedDiffAction_13", "macc-cad-mservice", new Object[0]);
            }
        }
        return null;
    }

    /**
     * Same checks as checkCostCenterSrcMft, but for outsourcing orders, with the range required to
     * contain WWGD.
     */
    private String checkCostCenterSrcOut(Map<Long, String> costCenterRangeMap, Row row, String appNum) {
        // 委外工单
        // 工序工作中心与工单工作中心均参与匹配，再按组织、生产部门判断
        Long gxWorkcenter = row.getLong("gxworkcenter");
        Long workCenter = row.getLong("workcenter");
        Long org = row.getLong("org");
        Long produceDept = row.getLong("producedept");
        // Matches RO or PZ sources by the order's work center or by its operation work center.
        boolean workCenterFlag = roWc.contains(workCenter) || pzWc.contains(workCenter)
                || roWc.contains(gxWorkcenter) || pzWc.contains(gxWorkcenter);
        if (!workCenterFlag && (notRoWc.contains(workCenter) || notRoWc.contains(gxWorkcenter))) {
            return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批分类法单据来源为完工产量归集单。", "PlannedDiffAction_10", "macc-cad-mservice", new Object[0]);
        }

        boolean orgFlag = roOrg.contains(org) || pzOrg.contains(org);
        if (!orgFlag && notRoOrg.contains(org)) {
            return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批分类法单据来源为完工产量归集单。", "PlannedDiffAction_10", "macc-cad-mservice", new Object[0]);
        }

        boolean adminOrgFlag = roAdmin.contains(produceDept) || pzAdmin.contains(produceDept);
        if (!adminOrgFlag && notRoAdmin.contains(produceDept)) {
            return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批分类法单据来源为完工产量归集单。", "PlannedDiffAction_10", "macc-cad-mservice", new Object[0]);
        }

        if (!workCenterFlag && !orgFlag && !adminOrgFlag) {
            return ResManager.loadKDString("成本中心来源匹配失败。", "PlannedDiffAction_14", "macc-cad-mservice", new Object[0]);
        }
        // 表示可以匹配到成本中心 现在获取单据的成本中心
        Map<Long, Long> srcCostCenterMap = this.getPlannedContext().getCollectReport().getSrcCostCenterMap();
        // Resolved in the same priority order as for production orders: department over org over
        // work center over operation work center.
        Long cc = 0L;
        if (srcCostCenterMap != null && costCenterRangeMap != null) {
            // 有可能gxworkcenter 获取不到成本中心
            if (srcCostCenterMap.containsKey(gxWorkcenter)) {
                cc = srcCostCenterMap.get(gxWorkcenter);
            }
            if (srcCostCenterMap.containsKey(workCenter)) {
                cc = srcCostCenterMap.get(workCenter);
            }
            if (srcCostCenterMap.containsKey(org)) {
                cc = srcCostCenterMap.get(org);
            }
            if (srcCostCenterMap.containsKey(produceDept)) {
                cc = srcCostCenterMap.get(produceDept);
            }
        }

        // 成本中心配置范围
        if (!"sca".equals(appNum) && !CadEmptyUtils.isEmpty(cc) && costCenterRangeMap != null) {
            String range = costCenterRangeMap.get(cc);
            // A range that exists but lacks WWGD means the cost center is not set to collect
            // outsourcing orders.
            if (CadEmptyUtils.isEmpty(costCenterRangeMap) || (!StringUtils.isEmpty(range) && range.indexOf("WWGD") == -1)) {
                String ccName = costCenterNameMap.get(cc);
                if (!StringUtils.isEmpty(ccName)) {
                    return String.format(ResManager.loadKDString("成本中心“%s”成本归集参数未设置归集委外工单。", "PlannedDiffAction_15", "macc-cad-mservice", new Object[0]), ccName);
                }
                return ResManager.loadKDString("成本归集参数未设置归集委外工单。", "PlannedDiffAction_16", "macc-cad-mservice", new Object[0]);
            }
        }

        // When only some cost centers were picked, a row whose work center, org and department all
        // fall outside them is reported.
        if (this.getPlannedContext().isSingleSelected()) {
            if (!this.selectedWc.contains(workCenter)
                    && !this.selectedOrg.contains(org)
                    && !this.selectedAdminOrg.contains(produceDept)) {
                return ResManager.loadKDString("未匹配上选中的成本中心来源，请选择不限进行导入。", "PlannedDiffAction_13", "macc-cad-mservice", new Object[0]);
            }
        }
        return null;
    }

    /**
     * Production orgs the current user may access under this accounting org for planned-output
     * bills. Every source query filters on this set, and it is empty when the helper returns
     * nothing.
     */
    private Set<Long> getPermProOrgs() {
        Long orgId = getPlannedContext().getCollectReport().getOrg();
        List<Long> productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "cad_plannedoutputbill", getPlannedContext().getPlannedArgs().getAppNum());

        if(productOrgs != null && !productOrgs.isEmpty()){
            return Sets.newHashSet(productOrgs);
        }else {
            return Sets.newHashSetWithExpectedSize(0);
        }
    }


}

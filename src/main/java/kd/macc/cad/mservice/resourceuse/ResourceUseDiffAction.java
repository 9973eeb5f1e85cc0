/*
 * Checks one collection run for source report lines that produced no resource-use record, and
 * writes each such line into the collect report as a difference with its reasons. doExecute first
 * fills shared instance fields: the cost centers grouped by calculation method, the work centers,
 * organizations and administrative organizations each group draws from, the optional
 * selected-center sources and the center names. It then stores the time filter on the collect
 * report, where the four loaders read it, and runs one diff method per source bill type. Each diff
 * method left-joins its bills to existing resource-use rows by bill id, keeps the unmatched lines
 * and asks checkCostCenterSrc for a cost-center reason. The report, holding the differences,
 * counts and error flag, is saved at the end.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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

/**
 * 检查资源耗用量归集差异
 */
public class ResourceUseDiffAction extends AbstractResourceUseAction {
    private final Log logger = LogFactory.getLog(ResourceUseDiffAction.class);

    // 工单类成本中心
    private List<Long> roCostCenters = Lists.newArrayListWithExpectedSize(8);
    // PZ类成本中心
    private List<Long> pzCostCenters = Lists.newArrayListWithExpectedSize(8);
    // SO、FL类成本中心来源：工作中心、组织、行政组织
    private List<Long> notRoWc = Lists.newArrayListWithExpectedSize(8);
    /**
     * Like notRoWc, this stays an empty list unless SO or FL cost centers exist; only then can
     * checkCostCenterSrc flag an organization that matches it.
     */
    private List<Long> notRoOrg = Lists.newArrayListWithExpectedSize(8);
    private List<Long> notRoAdmin = Lists.newArrayListWithExpectedSize(8);
    // 工单类成本中心来源：工作中心、组织、行政组织
    private List<Long> roWc = Lists.newArrayListWithExpectedSize(8);
    /**
     * The ro lists are the only sources a row may match without a source error; a row matching
     * none of roWc, roOrg or roAdmin is rejected in checkCostCenterSrc.
     */
    private List<Long> roOrg = Lists.newArrayListWithExpectedSize(8);
    private List<Long> roAdmin = Lists.newArrayListWithExpectedSize(8);
    // PZ类成本中心来源：工作中心、组织、行政组织
    private List<Long> pzWc = Lists.newArrayListWithExpectedSize(8);
    /**
     * Filled from the PZ-group centers; a source found here but not in the matching ro list
     * triggers the non-order-method message.
     */
    private List<Long> pzOrg = Lists.newArrayListWithExpectedSize(8);
    private List<Long> pzAdmin = Lists.newArrayListWithExpectedSize(8);
    // 选中的成本中心来源
    private List<Long> selectedWc = Lists.newArrayListWithExpectedSize(8);
    /**
     * Read only when the context is marked single-selected; otherwise these keep their empty
     * initial lists.
     */
    private List<Long> selectedOrg = Lists.newArrayListWithExpectedSize(8);
    private List<Long> selectedAdminOrg = Lists.newArrayListWithExpectedSize(8);
    // 成本中心名称
    private Map<Long, String> costCenterNameMap = Maps.newHashMapWithExpectedSize(32);

    /**
     * Works in a fixed order: the early exits, then filling the source lists and name map, then
     * storing the time filter on the report, and only then the four diff methods, because those
     * methods and checkCostCenterSrc read the fields and the filter set here. Every early return
     * leaves the report unsaved by this method.
     */
    @Override
    protected void doExecute() {
        // 归集报告停用或指定了工单分录时不检查差异
        if (CollectReportHelper.disableCollectReport()
                || !CadEmptyUtils.isEmpty(getResourceUseContext().getResourceUseArgs().getMftOrderEntryIds())) {
            // This path neither logs a detail line nor saves the report.
            return;
        }
        //1、获取核算组织配置的归集时间范围
        CollectReport collectReport = getResourceUseContext().getCollectReport();
        // The organization and app here come from the collect report, while the loaders and
        // queries further down use the accounting organization and app of the run arguments.
        Long orgId = getResourceUseContext().getCollectReport().getOrg();
        String appNum = getResourceUseContext().getCollectReport().getAppNum();
        // The filter is built on bookdate, so the four loaders restrict bills by booking date; a
        // null filter ends the check.
        QFilter timeQf = DiffHelper.getCollectTimeRange(orgId, "bookdate", appNum, collectReport);
        if (timeQf == null) {
            logger.info("未获取到核算组织配置的归集时间范围");
            return;
        }
        // The detail entry is written only after a time range was found, so runs stopped above
        // leave no trace in the report detail.
        getResourceUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("检查资源耗用量归集差异", "ResourceUseDiffAction_0", "macc-cad-mservice", new Object[]{}));

        //2、获取已启用的成本中心
        List<Long> enableCostCenters = DiffHelper.getEnableCostCenters(orgId, "cad_costobject", appNum);
        //2.1 只选中部分成本中心时，记录选中成本中心的来源
        List<Long> costCenters = getResourceUseContext().getResourceUseArgs().getCostCenterIds();
        // The same import-scope dates go into every CostCenterHelper lookup below.
        List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(orgId, appNum);
        // Single-selected mode is detected by count alone: with 10 enabled centers and 3 chosen it
        // is set; with all 10 chosen it is not, so the selected-source lists stay empty and the
        // last test in checkCostCenterSrc is skipped.
        if (costCenters != null && !costCenters.isEmpty() && enableCostCenters.size() != costCenters.size()) {
            // 输入参数：成本中心
            getResourceUseContext().setSingleSelected(true);
            selectedWc = CostCenterHelper.getWorkCenter(costCenters, importScopeDate);
            selectedOrg = CostCenterHelper.getBosOrgs(costCenters, importScopeDate);
            selectedAdminOrg = CostCenterHelper.getAdminOrg(costCenters, importScopeDate);
        }
        //3、获取计算方法与成本中心的对应关系
        Map<String, List<Long>> calMethodCostCenters = DiffHelper.getCalMethodCostCenters(orgId, "sca_matusecollect", appNum);
        // Without this mapping there are no cost-center groups to match against, so nothing is
        // compared and the report is not saved.
        if (calMethodCostCenters == null || calMethodCostCenters.isEmpty()) {
            logger.info("未获取到计算方法与成本中心的对应关系");
            return;
        }
        List<Long> allCostCenters = Lists.newArrayListWithExpectedSize(32);
        List<Long> fpflCostCenters = Lists.newArrayListWithExpectedSize(8);
        // 工单类成本中心来源：工作中心、组织、行政组织
        String roKey = orgId + CostObjectEnum.BIZTYPE_RO.getValue();
        // This local list shadows the field of the same name; its items are copied into the field,
        // and the field is what feeds the source lookups.
        List<Long> roCostCenters = calMethodCostCenters.get(roKey);
        if (roCostCenters != null && !roCostCenters.isEmpty()) {
            this.roCostCenters.addAll(roCostCenters);
            allCostCenters.addAll(roCostCenters);
            // These lookups also take the collect report, unlike the selected-source lookups
            // above, which pass only the centers and dates.
            roWc = CostCenterHelper.getWorkCenter(this.roCostCenters, importScopeDate, collectReport);
            roOrg = CostCenterHelper.getBosOrgs(this.roCostCenters, importScopeDate, collectReport);
            roAdmin = CostCenterHelper.getAdminOrg(this.roCostCenters, importScopeDate, collectReport);
        }
        // PZ类成本中心来源：工作中心、组织、行政组织
        String pzKey = orgId + CostObjectEnum.BIZTYPE_PZ.getValue();
        List<Long> pzmCostCenters = calMethodCostCenters.get(pzKey);
        if (pzmCostCenters != null && !pzmCostCenters.isEmpty()) {
            pzCostCenters.addAll(pzmCostCenters);
            allCostCenters.addAll(pzmCostCenters);
            pzWc = CostCenterHelper.getWorkCenter(pzCostCenters, importScopeDate, collectReport);
            pzOrg = CostCenterHelper.getBosOrgs(pzCostCenters, importScopeDate, collectReport);
            pzAdmin = CostCenterHelper.getAdminOrg(pzCostCenters, importScopeDate, collectReport);
        }
        // SO类成本中心
        String hpKey = orgId + CostObjectEnum.BIZTYPE_SO.getValue();
        // SO and FL centers are pooled in fpflCostCenters, so both groups share one set of
        // non-order-method source lists.
        List<Long> fpmCostCenters = calMethodCostCenters.get(hpKey);
        if (fpmCostCenters != null && !fpmCostCenters.isEmpty()) {
            fpflCostCenters.addAll(fpmCostCenters);
            allCostCenters.addAll(fpmCostCenters);
        }
        // FL类成本中心
        String flKey = orgId + CostObjectEnum.BIZTYPE_FL.getValue();
        List<Long> flmCostCenters = calMethodCostCenters.get(flKey);
        if (flmCostCenters != null && !flmCostCenters.isEmpty()) {
            fpflCostCenters.addAll(flmCostCenters);
            allCostCenters.addAll(flmCostCenters);
        }
        // SO、FL类成本中心来源：工作中心、组织、行政组织
        if (fpflCostCenters != null && !fpflCostCenters.isEmpty()) {
            notRoWc = CostCenterHelper.getWorkCenter(fpflCostCenters, importScopeDate, collectReport);
            notRoOrg = CostCenterHelper.getBosOrgs(fpflCostCenters,importScopeDate, collectReport);
            notRoAdmin = CostCenterHelper.getAdminOrg(fpflCostCenters, importScopeDate, collectReport);
        }
        // Names cover every grouped center and are used only to word the missing-range message.
        // The time filter is stored on the report next, and that must come before the diff calls
        // because each loader reads it back with getTimeQf.
        this.costCenterNameMap = DiffHelper.getCostCenterNameMap(allCostCenters);
        //4、比对源单与资源耗用量，得到差异
        collectReport.setTimeQf(timeQf);
        // 成本中心归集参数配置
        Map<Long, String> costCenterRangeMap = DiffHelper.getCostCenterRangeBillMap(orgId, allCostCenters, "resourcerange", appNum);

        //4.1 工序汇报单 gxhb
        int gxhbDiff = diffGxhbData(costCenterRangeMap, appNum);
        //4.2 委外工序汇报单 wwgxhb
        int wwgxhbDiff = diffWwgxhbData(costCenterRangeMap, appNum);
        //4.3 汇报资源调整单 hbzytz
        int hbzytzDiff = diffHbzytzData(costCenterRangeMap, appNum);
        //4.4 工单汇报单 gdhb
        int gdhbDiff = diffGdhbData(costCenterRangeMap, appNum);

        //5、记录轨迹
        getResourceUseContext().getCollectReport().logCheckDesc(
                String.format(ResManager.loadKDString("工序汇报单差异%1$s条数据，汇报资源调整单差异%2$s条数据。委外工序汇报单差异%3$s条数据，工单汇报单差异%4$s条数据。", "ResourceUseDiffAction_14", "macc-cad-mservice", new Object[]{}),
                        gxhbDiff, hbzytzDiff, wwgxhbDiff, gdhbDiff));
        // Saving happens once, after all four diffs have added their rows and possibly set the
        // error flag, so an exception in any diff method leaves none of this run's differences
        // saved.
        SaveServiceHelper.save(new DynamicObject[]{getResourceUseContext().getCollectReport().transfer2Dynamic()});
    }

    /**
     * 计算差异委外工序汇报单
     */
    private int diffWwgxhbData(Map<Long, String> costCenterRangeMap, String appNum) {
        // Returns the number of outsourced process report lines in range that have no resource-use
        // row, and adds one difference per such line to the report.
        List<CollectDiff> wwgxhbDiffs = Lists.newArrayListWithExpectedSize(8);
        DataSet wwgxhbData = getWwGxhbData();
        // A null set means the user has no permitted production organizations, which counts as
        // zero differences.
        if (wwgxhbData == null || wwgxhbData.isEmpty()) {
            return 0;
        }
        Set<Long> ids = Sets.newHashSetWithExpectedSize(8);
        Set<Long> sourceBillEntryIds = Sets.newHashSetWithExpectedSize(8);
        // The ids are gathered from a copy, so the original set is still available for the join
        // below.
        DataSet copy = wwgxhbData.copy();
        for (Row row : copy) {
            ids.add(row.getLong("id"));
            sourceBillEntryIds.add(row.getLong("probillentryid"));
        }
        // 查询已生成的资源耗用量
        DataSet resourceData = getResourceUseData(ids, appNum);
        // 关联源单与资源耗用量
        DataSet allData = wwgxhbData.leftJoin(resourceData).on("id", "srcbillid")
                .select(wwgxhbData.getRowMeta().getFieldNames(), resourceData.getRowMeta().getFieldNames())
                .finish();
        // 过滤出未生成资源耗用量的数据
        DataSet unMatchedData = allData.filter("srcbillid is null or srcbillid=0").orderBy(new String[]{"id desc"});
        // Every line whose bill already has at least one resource-use row is dropped, because the
        // join is on the bill id rather than the entry; when nothing is left, no cost-object query
        // is made.
        if (unMatchedData.isEmpty()) {
            return 0;
        }
        // 根据源单分录查询成本核算对象
        DataSet costObjDataSet = getCostObjDataSet(sourceBillEntryIds);
        // When no cost object matches at all, every row keeps the placeholder probill of 0.
        // Otherwise probill takes the joined value, which is null for entries without a cost
        // object, and an entry with two cost objects yields two rows and two differences.
        if (!costObjDataSet.isEmpty()) {
            // 先去掉占位的probill字段，再关联成本核算对象
            unMatchedData = unMatchedData.removeFields(new String[]{"probill"});
            unMatchedData = unMatchedData.leftJoin(costObjDataSet).on("probillentryid", "probill")
                    .select(unMatchedData.getRowMeta().getFieldNames(), costObjDataSet.getRowMeta().getFieldNames()).finish();
        }
        for (Row row : unMatchedData) {
            String billStatus = row.getString("billstatus");
            Long proBill = row.getLong("probill");
            StringBuilder reasonStr = new StringBuilder();
            // seq comes from the summary entry, so each difference names one entry line of one
            // bill.
            CollectDiff collectDiff = new CollectDiff(row.getString("billno"), row.getInteger("seq"), row.getString("billtype"), row.getDate("bookdate"));
            // C is the status code the message calls audited; any other status, including null,
            // adds this reason.
            if (!"C".equals(billStatus)) {
                reasonStr.append(ResManager.loadKDString("单据状态不等于“已审核”。", "ResourceUseDiffAction_2", "macc-cad-mservice", new Object[0])).append(";");
            }
            if (CadEmptyUtils.isEmpty(proBill)) {
                reasonStr.append(ResManager.loadKDString("未找到成本核算对象。", "ResourceUseDiffAction_3", "macc-cad-mservice", new Object[0])).append(";");
            }
            // Only the first cost-center problem is returned, or null when the row passes. In this
            // set the work center column is the constant -1, so for these rows the source checks
            // turn on the organization and production workshop unless a source list holds -1.
            String srcErrorMsg = checkCostCenterSrc(costCenterRangeMap, row, "WGXHB", ResManager.loadKDString("委外工序汇报", "ResourceUseDiffAction_4", "macc-cad-mservice", new Object[0]));
            if (!StringUtils.isEmpty(srcErrorMsg)) {
                reasonStr.append(srcErrorMsg).append("；");
            }
            // 执行过程中记录的错误信息
            Map<String, String> billNoReasonMap = getResourceUseContext().getErrorInfMap();
            if (!billNoReasonMap.isEmpty() && billNoReasonMap.containsKey(row.getString("billno").concat("@").concat(row.getString("seq")))) {
                reasonStr.append(billNoReasonMap.get(row.getString("billno").concat("@").concat(row.getString("seq"))));
            }
            collectDiff.setBillType(row.getString("billtype"));
            // Reasons accumulate, so one line can carry several; the fallback text is used only
            // when no check and no recorded error applied.
            if (reasonStr.length() > 0) {
                collectDiff.setReason(reasonStr.toString());
            } else {
                collectDiff.setReason(ResManager.loadKDString("未知原因", "ResourceUseDiffAction_5", "macc-cad-mservice", new Object[0]));
            }
            wwgxhbDiffs.add(collectDiff);
        }
        // The error flag is raised only when at least one difference was found and is never
        // cleared here, so a flag set by another diff method survives.
        if (wwgxhbDiffs.size() > 0) {
            getResourceUseContext().getCollectReport().getCollectDiffs().addAll(wwgxhbDiffs);
            getResourceUseContext().getCollectReport().setError(true);
        }
        return wwgxhbDiffs.size();
    }

    /**
     * 委外工序汇报单
     */
    private DataSet getWwGxhbData() {
        //获取可引入的生产组织列表
        Long orgId = getResourceUseContext().getResourceUseArgs().getAcctOrgId();
        String appNum = getResourceUseContext().getResourceUseArgs().getAppNum();
        List<Long> proOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "sca_resourceuse", appNum);
        if (proOrgs == null || proOrgs.isEmpty()) {
            return null;
        }
        QFilter orgQf = new QFilter("org", "in", proOrgs);
        QFilter timeQf = getResourceUseContext().getCollectReport().getTimeQf();
        String selectFileds = "id, billno,-1 workcenter,org,productworkshop adminorg , billstatus, bookdate,sumentry.seq AS seq,sumentry.manufactureentryid AS probillentryid,0 probill,'wwgxhb' billtype";
        // Rows come sorted by id ascending, but the unmatched rows are later re-sorted by id
        // descending.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "om_processreport", selectFileds, new QFilter[]{orgQf, timeQf}, "id asc");
    }

    /**
     * 计算差异工单汇报单
     */
    private int diffGdhbData(Map<Long, String> costCenterRangeMap, String appNum) {
        // Counts order report lines with no resource-use row by the same join, filter and reason
        // steps as the other diff methods, with one extra re-selection before the emptiness test.
        List<CollectDiff> gdhbDiffs = Lists.newArrayListWithExpectedSize(8);
        DataSet gdhbData = getGdhbData();
        if (gdhbData != null) {
            // The re-selection casts probillentryid to Long, the type the id collection and the
            // join with the cost object's probill read; a null set skips it and returns 0 below.
            gdhbData = gdhbData.select("id, billno,workcenter,org,adminorg,billstatus, bookdate,seq,cast(probillentryid as Long) probillentryid,probill,billtype");
        }
        if (gdhbData == null || gdhbData.isEmpty()) {
            return 0;
        }
        Set<Long> ids = Sets.newHashSetWithExpectedSize(8);
        Set<Long> sourceBillEntryIds = Sets.newHashSetWithExpectedSize(8);
        DataSet copy = gdhbData.copy();
        for (Row row : copy) {
            ids.add(row.getLong("id"));
            sourceBillEntryIds.add(row.getLong("probillentryid"));
        }
        // 查询已生成的资源耗用量
        DataSet resourceData = getResourceUseData(ids, appNum);
        // 关联源单与资源耗用量
        DataSet allData = gdhbData.leftJoin(resourceData).on("id", "srcbillid")
                .select(gdhbData.getRowMeta().getFieldNames(), resourceData.getRowMeta().getFieldNames())
                .finish();
        // 过滤出未生成资源耗用量的数据
        DataSet unMatchedData = allData.filter("srcbillid is null or srcbillid=0").orderBy(new String[]{"id desc"});
        if (unMatchedData.isEmpty()) {
            return 0;
        }
        // 根据源单分录查询成本核算对象
        DataSet costObjDataSet = getCostObjDataSet(sourceBillEntryIds);
        if (!costObjDataSet.isEmpty()) {
            // 先去掉占位的probill字段，再关联成本核算对象
            unMatchedData = unMatchedData.removeFields(new String[]{"probill"});
            unMatchedData = unMatchedData.leftJoin(costObjDataSet).on("probillentryid", "probill")
                    .select(unMatchedData.getRowMeta().getFieldNames(), costObjDataSet.getRowMeta().getFieldNames()).finish();
        }
        for (Row row : unMatchedData) {
            String billStatus = row.getString("billstatus");
            Long proBill = row.getLong("probill");
            StringBuilder reasonStr = new StringBuilder();
            CollectDiff collectDiff = new CollectDiff(row.getString("billno"), row.getInteger("seq"), row.getString("billtype"), row.getDate("bookdate"));
            if (!"C".equals(billStatus)) {
                reasonStr.append(ResManager.loadKDString("单据状态不等于“已审核”。", "ResourceUseDiffAction_2", "macc-cad-mservice", new Object[0])).append(";");
            }
            if (CadEmptyUtils.isEmpty(proBill)) {
                reasonStr.append(ResManager.loadKDString("未找到成本核算对象。", "ResourceUseDiffAction_3", "macc-cad-mservice", new Object[0])).append(";");
            }
            // MFTORDERREPORT is the code searched for in the center's range text; the work center
            // here comes from the summary entry, so all three source checks apply.
            String srcErrorMsg = checkCostCenterSrc(costCenterRangeMap, row, "MFTORDERREPORT", ResManager.loadKDString("工单汇报单", "ResourceUseDiffAction_6", "macc-cad-mservice", new Object[0]));
            if (!StringUtils.isEmpty(srcErrorMsg)) {
                reasonStr.append(srcErrorMsg).append("；");
            }
            // 执行过程中记录的错误信息
            Map<String, String> billNoReasonMap = getResourceUseContext().getErrorInfMap();
            if (!billNoReasonMap.isEmpty() && billNoReasonMap.containsKey(row.getString("billno").concat("@").concat(row.getString("seq")))) {
                reasonStr.append(billNoReasonMap.get(row.getString("billno").concat("@").concat(row.getString("seq"))));
            }
            collectDiff.setBillType(row.getString("billtype"));
            if (reasonStr.length() > 0) {
                collectDiff.setReason(reasonStr.toString());
            } else {
                collectDiff.setReason(ResManager.loadKDString("未知原因", "ResourceUseDiffAction_5", "macc-cad-mservice", new Object[0]));
            }
            gdhbDiffs.add(collectDiff);
        }
        if (gdhbDiffs.size() > 0) {
            getResourceUseContext().getCollectReport().getCollectDiffs().addAll(gdhbDiffs);
            getResourceUseContext().getCollectReport().setError(true);
        }
        return gdhbDiffs.size();
    }

    /**
     * 计算差异汇报资源调整单
     */
    private int diffHbzytzData(Map<Long, String> costCenterRangeMap, String appNum) {
        // Counts resource adjustment lines with no resource-use row; PROCESSADJUST is the range
        // code checked for them.
        List<CollectDiff> hbzytzDiffs = Lists.newArrayListWithExpectedSize(8);
        DataSet hbzytzData = getHbzytzData();
        if (hbzytzData == null || hbzytzData.isEmpty()) {
            return 0;
        }
        Set<Long> ids = Sets.newHashSetWithExpectedSize(8);
        Set<Long> sourceBillEntryIds = Sets.newHashSetWithExpectedSize(8);
        DataSet copy = hbzytzData.copy();
        for (Row row : copy) {
            ids.add(row.getLong("id"));
            sourceBillEntryIds.add(row.getLong("probillentryid"));
        }
        // 查询已生成的资源耗用量
        DataSet resourceData = getResourceUseData(ids, appNum);
        // 关联源单与资源耗用量
        DataSet allData = hbzytzData.leftJoin(resourceData).on("id", "srcbillid")
                .select(hbzytzData.getRowMeta().getFieldNames(), resourceData.getRowMeta().getFieldNames())
                .finish();
        // 过滤出未生成资源耗用量的数据
        DataSet unMatchedData = allData.filter("srcbillid is null or srcbillid=0").orderBy(new String[]{"id desc"});
        if (unMatchedData.isEmpty()) {
            return 0;
        }
        // 根据源单分录查询成本核算对象
        DataSet costObjDataSet = getCostObjDataSet(sourceBillEntryIds);
        if (!costObjDataSet.isEmpty()) {
            // 先去掉占位的probill字段，再关联成本核算对象
            unMatchedData = unMatchedData.removeFields(new String[]{"probill"});
            unMatchedData = unMatchedData.leftJoin(costObjDataSet).on("probillentryid", "probill")
                    .select(unMatchedData.getRowMeta().getFieldNames(), costObjDataSet.getRowMeta().getFieldNames()).finish();
        }
        for (Row row : unMatchedData) {
            String billStatus = row.getString("billstatus");
            Long proBill = row.getLong("probill");
            row.getDate("bookdate");
            StringBuilder reasonStr = new StringBuilder();
            CollectDiff collectDiff = new CollectDiff(row.getString("billno"), row.getInteger("seq"), row.getString("billtype"), row.getDate("bookdate"));
            if (!"C".equals(billStatus)) {
                reasonStr.append(ResManager.loadKDString("单据状态不等于“已审核”。", "ResourceUseDiffAction_2", "macc-cad-mservice", new Object[0])).append(";");
            }
            if (CadEmptyUtils.isEmpty(proBill)) {
                reasonStr.append(ResManager.loadKDString("未找到成本核算对象。", "ResourceUseDiffAction_3", "macc-cad-mservice", new Object[0])).append(";");
            }
            String srcErrorMsg = checkCostCenterSrc(costCenterRangeMap, row, "PROCESSADJUST", ResManager.loadKDString("汇报资源调整单", "ResourceUseDiffAction_7", "macc-cad-mservice", new Object[0]));
            if (!StringUtils.isEmpty(srcErrorMsg)) {
                reasonStr.append(srcErrorMsg).append("；");
            }
            // 执行过程中记录的错误信息
            Map<String, String> billNoReasonMap = getResourceUseContext().getErrorInfMap();
            if (!billNoReasonMap.isEmpty() && billNoReasonMap.containsKey(row.getString("billno").concat("@").concat(row.getString("seq")))) {
                reasonStr.append(billNoReasonMap.get(row.getString("billno").concat("@").concat(row.getString("seq"))));
            }
            collectDiff.setBillType(row.getString("billtype"));
            if (reasonStr.length() > 0) {
                collectDiff.setReason(reasonStr.toString());
            } else {
                collectDiff.setReason(ResManager.loadKDString("未知原因", "ResourceUseDiffAction_5", "macc-cad-mservice", new Object[0]));
            }
            hbzytzDiffs.add(collectDiff);
        }
        if (hbzytzDiffs.size() > 0) {
            getResourceUseContext().getCollectReport().getCollectDiffs().addAll(hbzytzDiffs);
            getResourceUseContext().getCollectReport().setError(true);
        }
        return hbzytzDiffs.size();
    }

    /**
     * 计算差异工序汇报单
     */
    private int diffGxhbData(Map<Long, String> costCenterRangeMap, String appNum) {
        // Counts process report lines with no resource-use row; these are loaded even when the
        // user has no permitted production organizations.
        List<CollectDiff> gxhbDiffs = Lists.newArrayListWithExpectedSize(8);
        DataSet gxhbData = getGxhbData();
        if (gxhbData == null || gxhbData.isEmpty()) {
            return 0;
        }
        Set<Long> ids = Sets.newHashSetWithExpectedSize(8);
        Set<Long> sourceBillEntryIds = Sets.newHashSetWithExpectedSize(8);
        DataSet copy = gxhbData.copy();
        for (Row row : copy) {
            ids.add(row.getLong("id"));
            sourceBillEntryIds.add(row.getLong("probillentryid"));
        }
        // 查询已生成的资源耗用量
        DataSet resourceData = getResourceUseData(ids, appNum);
        // 关联源单与资源耗用量
        DataSet allData = gxhbData.leftJoin(resourceData).on("id", "srcbillid")
                .select(gxhbData.getRowMeta().getFieldNames(), resourceData.getRowMeta().getFieldNames())
                .finish();
        // 过滤出未生成资源耗用量的数据
        DataSet unMatchedData = allData.filter("srcbillid is null or srcbillid=0").orderBy(new String[]{"id desc"});
        if (unMatchedData.isEmpty()) {
            return 0;
        }
        // 根据源单分录查询成本核算对象
        DataSet costObjDataSet = getCostObjDataSet(sourceBillEntryIds);
        if (!costObjDataSet.isEmpty()) {
            // 先去掉占位的probill字段，再关联成本核算对象
            unMatchedData = unMatchedData.removeFields(new String[]{"probill"});
            unMatchedData = unMatchedData.leftJoin(costObjDataSet).on("probillentryid", "probill")
                    .select(unMatchedData.getRowMeta().getFieldNames(), costObjDataSet.getRowMeta().getFieldNames()).finish();
        }
        for (Row row : unMatchedData) {
            String billStatus = row.getString("billstatus");
            Long proBill = row.getLong("probill");
            row.getDate("bookdate");
            StringBuilder reasonStr = new StringBuilder();
            CollectDiff collectDiff = new CollectDiff(row.getString("billno"), row.getInteger("seq"), row.getString("billtype"), row.getDate("bookdate"));
            if (!"C".equals(billStatus)) {
                reasonStr.append(ResManager.loadKDString("单据状态不等于“已审核”。", "ResourceUseDiffAction_2", "macc-cad-mservice", new Object[0])).append(";");
            }
            if (CadEmptyUtils.isEmpty(proBill)) {
                reasonStr.append(ResManager.loadKDString("未找到成本核算对象。", "ResourceUseDiffAction_3", "macc-cad-mservice", new Object[0])).append(";");
            }
            // PROCESSREPORT must appear in the range text of the matched cost center, or the
            // missing-range reason is given.
            String srcErrorMsg = checkCostCenterSrc(costCenterRangeMap, row, "PROCESSREPORT", ResManager.loadKDString("工序汇报单", "ResourceUseDiffAction_8", "macc-cad-mservice", new Object[0]));
            if (!StringUtils.isEmpty(srcErrorMsg)) {
                reasonStr.append(srcErrorMsg).append("；");
            }
            // 执行过程中记录的错误信息
            Map<String, String> billNoReasonMap = getResourceUseContext().getErrorInfMap();
            if (!billNoReasonMap.isEmpty() && billNoReasonMap.containsKey(row.getString("billno").concat("@").concat(row.getString("seq")))) {
                reasonStr.append(billNoReasonMap.get(row.getString("billno").concat("@").concat(row.getString("seq"))));
            }
            collectDiff.setBillType(row.getString("billtype"));
            if (reasonStr.length() > 0) {
                collectDiff.setReason(reasonStr.toString());
            } else {
                collectDiff.setReason(ResManager.loadKDString("未知原因", "ResourceUseDiffAction_5", "macc-cad-mservice", new Object[0]));
            }
            gxhbDiffs.add(collectDiff);
        }
        if (gxhbDiffs.size() > 0) {
            getResourceUseContext().getCollectReport().getCollectDiffs().addAll(gxhbDiffs);
            getResourceUseContext().getCollectReport().setError(true);
        }
        return gxhbDiffs.size();
    }

    /**
     * 判断源单成本中心来源是否报错
     */
    private String checkCostCenterSrc(Map<Long, String> costCenterRangeMap, Row row, String billId, String billName) {
        // Checks run in a fixed order and the first failure wins: a source in a non-order-method
        // list, then no order-method source at all, then the center's range, then the selected
        // sources. A null return means the row passed, and callers test it with
        // StringUtils.isEmpty.
        Long workCenter = row.getLong("workcenter");
        Long org = row.getLong("org");
        Long produceDept = row.getLong("adminorg");
        // Each dimension is judged on its own: a work center found in roWc passes this test even
        // if the same row's organization then matches a PZ list and fails.
        boolean workCenterFlag = roWc.contains(workCenter);
        // A source in neither the ro lists nor the other lists passes this test; only a match in
        // the PZ or SO and FL lists without an ro match fails.
        if (!workCenterFlag && (pzWc.contains(workCenter) || notRoWc.contains(workCenter))) {
            // 工作中心匹配上非工单法成本中心来源
            return ResManager.loadKDString("匹配上非工单工单法成本中心来源，资源耗用量归集内部系统导入仅支持工单法。", "ResourceUseDiffAction_9", "macc-cad-mservice", new Object[]{});
        }
        boolean orgFlag = roOrg.contains(org);
        if (!orgFlag && (pzOrg.contains(org) || notRoOrg.contains(org))) {
            // 组织匹配上非工单法成本中心来源
            return ResManager.loadKDString("匹配上非工单工单法成本中心来源，资源耗用量归集内部系统导入仅支持工单法。", "ResourceUseDiffAction_9", "macc-cad-mservice", new Object[]{});
        }
        boolean adminOrgFlag = roAdmin.contains(produceDept);
        if (!adminOrgFlag && (pzAdmin.contains(produceDept) || notRoAdmin.contains(produceDept))) {
            // 生产部门匹配上非工单法成本中心来源
            return ResManager.loadKDString("匹配上非工单工单法成本中心来源，资源耗用量归集内部系统导入仅支持工单法。", "ResourceUseDiffAction_9", "macc-cad-mservice", new Object[]{});
        }
        // Reached only when no dimension hit a non-order-method list; failing here means none of
        // the three sources belongs to an order-method center.
        if (!workCenterFlag && !orgFlag && !adminOrgFlag) {
            return ResManager.loadKDString("成本中心来源匹配失败。", "ResourceUseDiffAction_13", "macc-cad-mservice", new Object[]{});
        }
        // 检查归集参数
        Map<Long, Long> srcCostCenterMap = getResourceUseContext().getCollectReport().getSrcCostCenterMap();
        // Later hits override earlier ones, so the admin organization wins over the organization,
        // which wins over the work center: with work center 11 mapped to center 501 and org 12 to
        // 502, cc ends as 502. It stays 0 when nothing matches or either map is null.
        Long cc = 0L;
        if (srcCostCenterMap != null && costCenterRangeMap != null) {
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

        // The range test is a substring search: a range of PROCESSREPORT,PROCESSADJUST passes
        // PROCESSREPORT and fails WGXHB. A center whose range text is empty passes.
        if (!CadEmptyUtils.isEmpty(cc)) {
            if (costCenterRangeMap != null) {
                String range = costCenterRangeMap.get(cc);
                if (CadEmptyUtils.isEmpty(costCenterRangeMap) || (!StringUtils.isEmpty(range) && range.indexOf(billId) == -1)) {
                    // The name comes from the map built over the grouped centers; when it is
                    // absent, the message leaves the center unnamed.
                    String ccName = costCenterNameMap.get(cc);
                    if (!StringUtils.isEmpty(ccName)) {
                        return String.format(ResManager.loadKDString("成本中心“%1$s”成本归集参数未设置归集%2$s。", "ResourceUseDiffAction_15", "macc-cad-mservice", new Object[]{}), ccName, billName);
                    }
                    return String.format(ResManager.loadKDString("成本归集参数未设置归集%s。", "ResourceUseDiffAction_11", "macc-cad-mservice", new Object[]{}), billName);
                }
            }
        }
        // Runs only in single-selected mode and only after every other check passed; one matching
        // dimension among the three is enough.
        if (getResourceUseContext().isSingleSelected()) {
            if (!selectedWc.contains(workCenter)
                    && !selectedOrg.contains(org)
                    && !selectedAdminOrg.contains(produceDept)) {
                return ResManager.loadKDString("未匹配上选中的成本中心来源，请选择不限进行导入。", "ResourceUseDiffAction_12", "macc-cad-mservice", new Object[]{});
            }
        }
        return null;
    }

    /**
     * 根据源单分录查询成本核算对象
     */
    private DataSet getCostObjDataSet(Set<Long> entryIds) {
        // Only probill is returned, so the join just tests whether a cost object of the accounting
        // organization exists for each source entry id.
        String costObjFields = "probill";
        QFilter orgQf = new QFilter("org", "=", getResourceUseContext().getResourceUseArgs().getAcctOrgId());
        QFilter bizTypeQf = new QFilter("probill", "in", entryIds);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_costobject", costObjFields, new QFilter[]{orgQf, bizTypeQf}, null);
    }

    /**
     * 获取资源耗用量数据集
     */
    private DataSet getResourceUseData(Set<Long> ids, String appNum) {
        // Only srcbillid is returned, and it is matched against bill header ids, so a bill counts
        // as collected once any of its lines produced a resource-use row for this organization and
        // app.
        QFilter orgQf = new QFilter("org", "=", getResourceUseContext().getResourceUseArgs().getAcctOrgId());
        QFilter sourceIdQF = new QFilter("srcbillid", "in", ids);
        QFilter appNumQf = new QFilter("appnum", "=", appNum);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "sca_resourceuse", "srcbillid", new QFilter[]{orgQf, sourceIdQF, appNumQf}, null);
    }

    /**
     * 汇报资源调整单
     */
    private DataSet getHbzytzData() {
        //获取可引入的生产组织列表
        Long orgId = getResourceUseContext().getResourceUseArgs().getAcctOrgId();
        String appNum = getResourceUseContext().getResourceUseArgs().getAppNum();
        // Only production organizations the user may import from for the resource-use entity are
        // queried; with none, null is returned and the caller reports no differences.
        List<Long> proOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "sca_resourceuse", appNum);
        if (proOrgs == null || proOrgs.isEmpty()) {
            return null;
        }
        QFilter orgQf = new QFilter("org", "in", proOrgs);
        QFilter timeQf = getResourceUseContext().getCollectReport().getTimeQf();
        // One row per summary entry: the work center comes from the entry, the admin organization
        // from the production workshop, and probill is a 0 placeholder later replaced by the
        // cost-object join.
        String selectFileds = "id, billno,sumentry.workcenter workcenter,org,productworkshop adminorg , billstatus, bookdate,sumentry.seq AS seq,sumentry.manufactureentryid AS probillentryid,0 probill,'hbzytz' billtype";
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "sfc_reportresource_adjust", selectFileds, new QFilter[]{orgQf, timeQf}, "id asc");
    }

    /**
     * 获取工单汇报单
     */
    private DataSet getGdhbData() {
        //获取可引入的生产组织列表
        Long orgId = getResourceUseContext().getResourceUseArgs().getAcctOrgId();
        String appNum = getResourceUseContext().getResourceUseArgs().getAppNum();
        List<Long> proOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "sca_resourceuse", appNum);
        if (proOrgs == null || proOrgs.isEmpty()) {
            return null;
        }
        QFilter orgQf = new QFilter("org", "in", proOrgs);
        QFilter timeQf = getResourceUseContext().getCollectReport().getTimeQf();
        // Order reports take the admin organization from the entry's production department and the
        // source entry from mftentryid, which diffGdhbData casts to Long.
        String selectFileds = "id, billno,sumentry.workcenter workcenter,org,sumentry.producedept adminorg,billstatus, bookdate,sumentry.seq AS seq,sumentry.mftentryid AS probillentryid,0 probill,'gdhb' billtype";
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "pom_mftorderreport", selectFileds, new QFilter[]{orgQf, timeQf}, "id asc");
    }

    /**
     * 获取工序汇报单
     */
    private DataSet getGxhbData() {
        //获取可引入的生产组织列表
        Long orgId = getResourceUseContext().getResourceUseArgs().getAcctOrgId();
        String appNum = getResourceUseContext().getResourceUseArgs().getAppNum();
        List<Long> proOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "sca_resourceuse", appNum);
        // Unlike the other loaders this does not return null: the empty organization list still
        // goes into the in filter and the query runs.
        if (proOrgs == null || proOrgs.isEmpty()) {
            proOrgs = Lists.newArrayListWithExpectedSize(0);
        }
        QFilter orgQf = new QFilter("org", "in", proOrgs);
        QFilter timeQf = getResourceUseContext().getCollectReport().getTimeQf();
        String selectFileds = "id, billno,sumentry.workcenter workcenter,org,productworkshop adminorg , billstatus, bookdate,sumentry.seq AS seq,sumentry.manufactureentryid AS probillentryid,0 probill,'gxhb' billtype";
        // timeQf is read back from the report, so it holds only what doExecute stored before
        // calling the diff methods.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "sfc_processreportbill", selectFileds, new QFilter[]{orgQf, timeQf}, "id asc");
    }

    @Override
    public void execute() {
        // The public entry point only delegates, so every early exit and the save live in
        // doExecute.
        doExecute();
    }
}

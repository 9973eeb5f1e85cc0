/*
 * Checks, after a material-use collection run, which production issue, outsourcing issue and
 * material requisition outbound bill entries in the collection period were not collected, and
 * records one difference with a reason for each. doExecute first fills the instance lists of cost
 * center sources per calculation method, the selected sources and cost center names, and stores
 * the time filter on the collect report. Only then does it run diffScll, diffWwll and diffLlck in
 * that order, because their queries read the time filter back from the report and their source
 * checks read the instance lists. Each diff method left-joins its bills to the collected entries
 * by entry id, keeps the rows with no match, and builds reasons through checkCostCenterSrcScWw or
 * checkCostCenterSrcLlck. The report, with all differences and summary lines, is saved once at the
 * end.
 */
package kd.macc.cad.mservice.matuse;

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
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.factedoutput.CompletionDiffAction;

/**
 * Description:材料耗用生成结果校验
 *
 */
public class MatUseDiffAction extends AbstractMatUseAction {
    /**
     * Receives the info messages written when doExecute stops early because configuration is
     * missing.
     */
    private final Log logger = LogFactory.getLog(CompletionDiffAction.class);
    // 对象法成本中心
    private List<Long> roCostCenters = Lists.newArrayListWithExpectedSize(8);
    // 批组法成本中心
    private List<Long> pzCostCenters = Lists.newArrayListWithExpectedSize(8);
    // 计算方法为非对象，非批组法的成本中心
    private List<Long> notRoWc = Lists.newArrayListWithExpectedSize(8);
    /**
     * Organizations and production departments resolved from the batch and classification method
     * cost centers, filled together with notRoWc. checkCostCenterSrcLlck counts a hit here as a
     * match, while checkCostCenterSrcScWw rejects a row whose only match is here.
     */
    private List<Long> notRoOrg = Lists.newArrayListWithExpectedSize(8);
    private List<Long> notRoAdmin = Lists.newArrayListWithExpectedSize(8);
    // 对象法归集范围内的工作中心、组织、部门
    private List<Long> roWc = Lists.newArrayListWithExpectedSize(8);
    /**
     * Each of the nine source lists starts empty and is replaced in doExecute only when its method
     * has cost centers, so for a method with none every contains check in the source checks finds
     * nothing.
     */
    private List<Long> roOrg = Lists.newArrayListWithExpectedSize(8);
    private List<Long> roAdmin = Lists.newArrayListWithExpectedSize(8);
    // 批组法归集范围内的工作中心、组织、部门
    private List<Long> pzWc = Lists.newArrayListWithExpectedSize(8);
    private List<Long> pzOrg = Lists.newArrayListWithExpectedSize(8);
    private List<Long> pzAdmin = Lists.newArrayListWithExpectedSize(8);

    /**
     * Sources of the cost centers the user picked. They are filled only when the run is flagged
     * single-selected, and the source checks read them only under that same flag.
     */
    private List<Long> selectedWc = Lists.newArrayListWithExpectedSize(8);
    private List<Long> selectedOrg = Lists.newArrayListWithExpectedSize(8);
    private List<Long> selectedAdminOrg = Lists.newArrayListWithExpectedSize(8);
    /**
     * Cost center id to display name for every method-mapped cost center. Range messages use it to
     * name the cost center and fall back to an unnamed wording when no name is found.
     */
    private Map<Long, String> costCenterNameMap = Maps.newHashMapWithExpectedSize(32);

    /**
     * Prepares the shared state and runs the three checks. It returns with nothing recorded when
     * the collect report is disabled, when specific production order entries were given, when no
     * collection time range is configured, or when no method-to-cost-center mapping exists. The
     * last of these exits comes after the single-selection flag may already be set.
     */
    @Override
    protected void doExecute() {


        // 是否存在归集结果报告
        if (CollectReportHelper.disableCollectReport()) {
            // When the helper reports the collect report as disabled, the whole check is skipped.
            return;
        }
        // 指定了生产订单分录时不校验归集
        if (!CadEmptyUtils.isEmpty(this.getMatUseContext().getMatUseArgs().getMftOrderEntryIds())) {
            // Runs limited to given production order entries skip the check, since it compares
            // against every bill of the period.
            return;
        }
        CollectReport collectReport = this.getMatUseContext().getCollectReport();
        // 单据日期过滤
        Long orgId = this.getMatUseContext().getCollectReport().getOrg();
        String appNum = this.getMatUseContext().getMatUseArgs().getAppNum();
        // Builds the bookdate filter from the org's configured collection range. The same filter
        // is stored on the report below and reused by all three bill queries.
        QFilter timeQf = DiffHelper.getCollectTimeRange(orgId, "bookdate", appNum, collectReport);
        // Without a time range no bill query can be built, so the check stops here.
        if (timeQf == null) {
            logger.info("未获取到核算组织配置的归集时间范围");
            return;
        }

        // Writes the detail line before any check runs, so it precedes the summary written after
        // the three checks.
        this.getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("检查材料耗用归集差异",
                "MatUseDiffAction_0", "macc-cad-mservice", new Object[]{}));
        List<Long> enableCostCenters;
        Map<String, List<Long>> calMethodCostCenters;
        // Only "sca" selects the sca_matusecollect entity; any other app number, including null,
        // uses aca_matusecollect. The same split recurs in every lookup and query below.
        if ("sca".equals(appNum)) {
            enableCostCenters = DiffHelper.getEnableCostCenters(orgId, "sca_matusecollect", appNum);
            calMethodCostCenters = DiffHelper.getCalMethodCostCenters(orgId, "sca_matusecollect", appNum);
        } else {
            enableCostCenters = DiffHelper.getEnableCostCenters(orgId, "aca_matusecollect", appNum);
            calMethodCostCenters = DiffHelper.getCalMethodCostCenters(orgId, "aca_matusecollect", appNum);
        }
        // 当前选中的成本中心
        List<Long> costCenters = this.getMatUseContext().getMatUseArgs().getCostCenterIds();
        // Import scope dates of this org, passed to every source lookup so they resolve against
        // the same period.
        List<Map<String, Date>> importScopeDate = this.getMatUseContext().getOrgImportScopeDate().get(orgId);
        // Flags a single selection only when some cost centers were chosen and their count differs
        // from the enabled count. For example, 2 chosen of 5 enabled sets the flag, while choosing
        // all 5, or none, leaves it unset and the selected-source check is skipped.
        if (!(costCenters == null || costCenters.isEmpty()) && (enableCostCenters.size() != costCenters.size())) {
            // 单指定成本中心校验
            this.getMatUseContext().setSingleSelected(true);
            // The selected lookups use the overload without the collect report, unlike the
            // per-method lookups below.
            selectedWc = CostCenterHelper.getWorkCenter(costCenters, importScopeDate);
            selectedOrg = CostCenterHelper.getBosOrgs(costCenters, importScopeDate);
            selectedAdminOrg = CostCenterHelper.getAdminOrg(costCenters, importScopeDate);
        }


        // 获取计算方法和成本中心关系
        if (calMethodCostCenters == null || calMethodCostCenters.isEmpty()) {
            // Returns before any source list is filled, so nothing is compared.
            logger.info("未获取到计算方法与成本中心的对应关系");
            return;
        }
        // Collects the cost centers of all four methods, which feed the name map and the range
        // map.
        List<Long> allCostCenters = Lists.newArrayListWithExpectedSize(32);
        List<Long> fpflCostCenters = Lists.newArrayListWithExpectedSize(8);
        // 对象法，成本中心来源：workcenter（工作中心）、org（核算组织）、adminorg（生产部门）
        List<Long> roCostCenters = calMethodCostCenters.get(orgId + CostObjectEnum.BIZTYPE_RO.getValue());
        // Sources are resolved only when the method has cost centers; otherwise roWc, roOrg and
        // roAdmin keep their empty defaults.
        if (!(roCostCenters == null || roCostCenters.isEmpty())) {
            this.roCostCenters.addAll(roCostCenters);
            allCostCenters.addAll(roCostCenters);
            // 对象法 归集来源范围
            roWc = CostCenterHelper.getWorkCenter(this.roCostCenters, importScopeDate, collectReport);
            roOrg = CostCenterHelper.getBosOrgs(this.roCostCenters, importScopeDate, collectReport);
            roAdmin = CostCenterHelper.getAdminOrg(this.roCostCenters, importScopeDate, collectReport);
        }
        // 批组法
        List<Long> pzmCostCenters = calMethodCostCenters.get(orgId + CostObjectEnum.BIZTYPE_PZ.getValue());
        if (!(pzmCostCenters == null || pzmCostCenters.isEmpty())) {
            pzCostCenters.addAll(pzmCostCenters);
            allCostCenters.addAll(pzmCostCenters);
            pzWc = CostCenterHelper.getWorkCenter(pzCostCenters, importScopeDate, collectReport);
            pzOrg = CostCenterHelper.getBosOrgs(pzCostCenters, importScopeDate, collectReport);
            pzAdmin = CostCenterHelper.getAdminOrg(pzCostCenters, importScopeDate, collectReport);
        }
        // 分批法、分类法
        List<Long> fpmCostCenters = calMethodCostCenters.get(orgId + CostObjectEnum.BIZTYPE_SO.getValue());
        if (!(fpmCostCenters == null || fpmCostCenters.isEmpty())) {
            fpflCostCenters.addAll(fpmCostCenters);
            allCostCenters.addAll(fpmCostCenters);
        }
        // Classification method cost centers join the batch method ones in the same list.
        List<Long> flmCostCenters = calMethodCostCenters.get(orgId + CostObjectEnum.BIZTYPE_FL.getValue());
        if (!(flmCostCenters == null || flmCostCenters.isEmpty())) {
            fpflCostCenters.addAll(flmCostCenters);
            allCostCenters.addAll(flmCostCenters);
        }
        // Batch and classification cost centers share one set of notRo source lists, so the source
        // checks treat both methods alike.
        if (!(fpflCostCenters == null || fpflCostCenters.isEmpty())) {
            notRoWc = CostCenterHelper.getWorkCenter(fpflCostCenters, importScopeDate, collectReport);
            notRoOrg = CostCenterHelper.getBosOrgs(fpflCostCenters, importScopeDate, collectReport);
            notRoAdmin = CostCenterHelper.getAdminOrg(fpflCostCenters, importScopeDate, collectReport);
        }
        // Built from all method cost centers, including the batch and classification ones.
        costCenterNameMap = DiffHelper.getCostCenterNameMap(allCostCenters);

        // This must happen before the diff methods, because getScllData, getWwllData and
        // getLlckData read the time filter from the report.
        collectReport.setTimeQf(timeQf);

        Map<String, Set<Long>> unNeedBillBizTypesMap;
        Map<String, Set<Long>> unNeedBillInvSchemesMap;
        // Both maps are keyed by bill entity number and hold the business type or inventory scheme
        // ids configured as not collected for that bill.
        if ("sca".equals(appNum)) {
            unNeedBillBizTypesMap = DiffHelper.getUnNeedBillBizTypesMap(orgId, "sca_matusecollect", appNum);
            unNeedBillInvSchemesMap = DiffHelper.getUnNeedBillInvSchemesMap(orgId, "sca_matusecollect", appNum);
        } else {
            unNeedBillBizTypesMap = DiffHelper.getUnNeedBillBizTypesMap(orgId, "aca_matusecollect", appNum);
            unNeedBillInvSchemesMap = DiffHelper.getUnNeedBillInvSchemesMap(orgId, "aca_matusecollect", appNum);
        }

        // Every excluded business type, whatever its bill, is also added to the report's business
        // type ids.
        if (!(unNeedBillBizTypesMap == null || unNeedBillBizTypesMap.isEmpty())) {
            for (Map.Entry<String, Set<Long>> billBizTypes : unNeedBillBizTypesMap.entrySet()) {

                Set<Long> bizTypesConf = billBizTypes.getValue();
                collectReport.getBizTypeIds().addAll(bizTypesConf);
            }
        }

        // Excluded inventory schemes of all bills are added to the report in the same way.
        if (!(unNeedBillInvSchemesMap == null || unNeedBillInvSchemesMap.isEmpty())) {
            for (Map.Entry<String, Set<Long>> billInvSchemes : unNeedBillInvSchemesMap.entrySet()) {
                Set<Long> invSchemesConfig = billInvSchemes.getValue();
                collectReport.getInvSchemeIds().addAll(invSchemesConfig);
            }
        }

        // 成本归集范围参数
        Map<Long, String> costCenterRangeMap = DiffHelper
                .getCostCenterRangeBillMap(orgId, allCostCenters, "matcollectrange", appNum);


        // 查询生产领料、委外领料、领料出库单的数据，与生成单据对比，找出差异。差异单据汇总，以便记录日志
        // 生产领料
        int scllSize = diffScll(unNeedBillBizTypesMap, unNeedBillInvSchemesMap, costCenterRangeMap);
        // 委外领料
        int wwllSize = diffWwll(unNeedBillBizTypesMap, unNeedBillInvSchemesMap, costCenterRangeMap);
        // 领料出库
        int llckSize = diffLlck(unNeedBillBizTypesMap, unNeedBillInvSchemesMap, costCenterRangeMap);
        // The three counts come from the checks run just above in the fixed order scll, wwll,
        // llck. Each check appends its rows to the report's difference list, so the report holds
        // the three groups in that order.
        this.getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager
                .loadKDString("生产领/退/补料单差异%1$s条数据，委外领退补料差异%2$s条数据。领料出库单差异%3$s条数据。",
                        "MatUseDiffAction_15", "macc-cad-mservice", new Object[]{}), scllSize, wwllSize, llckSize));
        // Saves the report once after all three checks, including the differences, the error flag
        // and the log lines.
        SaveServiceHelper.save(new DynamicObject[]{this.getMatUseContext().getCollectReport().transfer2Dynamic()});

    }

    /**
     * 处理领料出库单数据，已归集进入生成单据中的不在处理范围内，
     * 除此之外的单据均记录日志
     *
     * @param unNeedBillBizTypesMap    各单据不归集的业务类型
     * @param unNeedBillInvSchemesMap  不归集的库存事务类型
     * @param costCenterRangeMap       核算组织关键项范围与成本中心的对应关系
     */
    private int diffLlck(Map<String, Set<Long>> unNeedBillBizTypesMap, Map<String, Set<Long>> unNeedBillInvSchemesMap, Map<Long, String> costCenterRangeMap) {
        // Unlike the other two checks, exclusions are looked up once under the fixed key
        // im_materialreqoutbill rather than per row, because the llck query selects no entityid
        // column.
        List<CollectDiff> llckDiffs = Lists.newArrayListWithExpectedSize(8);
        Set<Long> bizTypeIds = Sets.newHashSetWithExpectedSize(8);
        // When the map lacks the key, the empty sets are kept, so the per-row contains checks
        // below find nothing.
        if (!(unNeedBillBizTypesMap == null || unNeedBillBizTypesMap.isEmpty()) && unNeedBillBizTypesMap.containsKey("im_materialreqoutbill")) {
            bizTypeIds = unNeedBillBizTypesMap.get("im_materialreqoutbill");
        }
        Set<Long> invSchemeIds = Sets.newHashSetWithExpectedSize(8);
        if (!(unNeedBillInvSchemesMap == null || unNeedBillInvSchemesMap.isEmpty()) && unNeedBillInvSchemesMap.containsKey("im_materialreqoutbill")) {
            invSchemeIds = unNeedBillInvSchemesMap.get("im_materialreqoutbill");
        }
        // 领料出库单
        DataSet llckData = getLlckData();
        // A null or empty result produces no differences and returns 0.
        if (llckData != null && !llckData.isEmpty()) {
            // Entry ids are read from a copy, so llckData itself is still unread when it is joined
            // below.
            DataSet llckCopy = llckData.copy();
            Set<Long> entryIds = Sets.newHashSetWithExpectedSize(8);
            for (Row row : llckCopy) {
                entryIds.add(row.getLong("entryid"));
            }
            // Fetches only collected entries whose source entry id is among these ids, limited to
            // the accounting org.
            DataSet matUseData = getMatUseData(entryIds);
            // 合并两个数据集，合并条件：llckData. entryid = matUseData. sourcebillentryid
            DataSet allData =
                    llckData.leftJoin(matUseData).on("entryid", "sourcebillentryid").select(llckData.getRowMeta().getFieldNames(), matUseData.getRowMeta().getFieldNames()).finish();
            // 差异数据
            DataSet unMatchedData = allData.filter("sourcebillentryid is null or sourcebillentryid = 0").orderBy(new String[]{"id desc"});
            // Rows come newest bill id first. Each one is an entry no collected entry points to,
            // and it becomes one CollectDiff.
            for (Row row : unMatchedData) {
                // C:已审核
                String billStatus = row.getString("billstatus");
                Long bizType = row.getLong("biztype");
                Long invScheme = row.getLong("invscheme");
                // Reasons are appended in a fixed order: status, business type, inventory scheme,
                // cost center source, then any stored error text. For example, an unaudited entry
                // with an excluded business type gets both messages, each followed by a semicolon.
                StringBuilder reasonStr = new StringBuilder();
                CollectDiff collectDiff = new CollectDiff(row.getString("billno"), row.getInteger("seq"), row.getString("billtype"), row.getDate("bookdate"));
                if (!"C".equals(billStatus)) {
                    reasonStr.append(ResManager.loadKDString("单据状态不等于“已审核”。", "MatUseDiffAction_2", "macc-cad-mservice", new Object[]{})).append(";");
                }
                if (!(bizTypeIds == null || bizTypeIds.isEmpty())) {
                    if (bizTypeIds.contains(bizType)) {
                        reasonStr.append(ResManager.loadKDString("业务类型设置为“不归集”。", "MatUseDiffAction_3", "macc-cad-mservice", new Object[]{})).append(";");
                    }
                }
                if (!(invSchemeIds == null || invSchemeIds.isEmpty())) {
                    if (invSchemeIds.contains(invScheme)) {
                        reasonStr.append(ResManager.loadKDString("库存事务设置为“不归集”。", "MatUseDiffAction_4", "macc-cad-mservice", new Object[]{})).append(";");
                    }
                }

                // Returns null when the row passes every source rule, so only a failure adds text.
                String srcErrorMsg = checkCostCenterSrcLlck(row, costCenterRangeMap);
                if (!StringUtils.isEmpty(srcErrorMsg)) {
                    reasonStr.append(srcErrorMsg).append("；");
                }

                Map<String, String> billNoReasonMap = this.getMatUseContext().getErrorInfMap();
                if (!billNoReasonMap.isEmpty() && billNoReasonMap.containsKey(row.getString("billno").concat("@").concat(row.getString("seq")))) {
                    reasonStr.append(billNoReasonMap.get(row.getString("billno").concat("@").concat(row.getString("seq"))));
                }
                // The bill type is the literal 'llck' selected by the query.
                collectDiff.setBillType(row.getString("billtype"));
                // An entry with no detected cause is still reported, with the unknown-reason text.
                if (reasonStr.length() > 0) {
                    collectDiff.setReason(reasonStr.toString());
                } else {
                    collectDiff.setReason(ResManager.loadKDString("未知原因", "MatUseDiffAction_5", "macc-cad-mservice", new Object[]{}));
                }
                llckDiffs.add(collectDiff);
            }
        }
        // Differences reach the report and mark it as in error only when at least one exists. The
        // count is returned either way for the summary line.
        if (llckDiffs.size() > 0) {
            this.getMatUseContext().getCollectReport().getCollectDiffs().addAll(llckDiffs);
            this.getMatUseContext().getCollectReport().setError(true);
        }
        return llckDiffs.size();
    }

    /**
     * 处理委外领料单数据，已归集进入生成单据中的不在处理范围内，
     * 除此之外的单据均记录日志
     *
     * @param unNeedBillBizTypesMap    各单据不归集的业务类型
     * @param unNeedBillInvSchemesMap  不归集的库存事务类型
     * @param costCenterRangeMap       核算组织关键项范围与成本中心的对应关系
     */
    private int diffWwll(Map<String, Set<Long>> unNeedBillBizTypesMap, Map<String, Set<Long>> unNeedBillInvSchemesMap, Map<Long, String> costCenterRangeMap) {
        // Same flow as diffLlck, but each row's exclusions are looked up by its entityid, the bill
        // form number of the row's inventory scheme.
        List<CollectDiff> wwllDiffs = Lists.newArrayListWithExpectedSize(8);
        // 委外领料单
        DataSet wwllData = getWwllData();
        // A null or empty result adds no differences and returns 0.
        if (wwllData != null && !wwllData.isEmpty()) {
            DataSet scllCopy = wwllData.copy();
            Set<Long> entryIds = Sets.newHashSetWithExpectedSize(8);
            for (Row row : scllCopy) {
                entryIds.add(row.getLong("entryid"));
            }
            // The left join below keeps every outsourcing entry; a row whose sourcebillentryid is
            // null or 0 had no collected entry.
            DataSet matUseData = getMatUseData(entryIds);
            // 合并两个数据集，合并条件：wwllData. entryid = matUseData. sourcebillentryid
            DataSet allData =
                    wwllData.leftJoin(matUseData).on("entryid", "sourcebillentryid").select(wwllData.getRowMeta().getFieldNames(), matUseData.getRowMeta().getFieldNames()).finish();
            // 差异数据
            DataSet unMatchedData = allData.filter("sourcebillentryid is null or sourcebillentryid = 0").orderBy(new String[]{"id desc"});
            for (Row row : unMatchedData) {
                // C:已审核
                String billStatus = row.getString("billstatus");
                Long bizType = row.getLong("biztype");
                Long invScheme = row.getLong("invscheme");
                // Key into both exclusion maps; a row whose entity has no entry there is never
                // flagged as excluded.
                String entityId = row.getString("entityid");
                StringBuilder reasonStr = new StringBuilder();
                CollectDiff collectDiff = new CollectDiff(row.getString("billno"), row.getInteger("seq"), row.getString("billtype"), row.getDate("bookdate"));
                if (!"C".equals(billStatus)) {
                    reasonStr.append(ResManager.loadKDString("单据状态不等于“已审核”。", "MatUseDiffAction_2", "macc-cad-mservice", new Object[]{})).append(";");
                }
                if (!(unNeedBillBizTypesMap == null || unNeedBillBizTypesMap.isEmpty())) {
                    if (unNeedBillBizTypesMap.containsKey(entityId) && unNeedBillBizTypesMap.get(entityId).contains(bizType)) {
                        reasonStr.append(ResManager.loadKDString("业务类型设置为“不归集”。", "MatUseDiffAction_3", "macc-cad-mservice", new Object[]{})).append(";");
                    }
                }
                if (!(unNeedBillInvSchemesMap == null || unNeedBillInvSchemesMap.isEmpty())) {
                    if (unNeedBillInvSchemesMap.containsKey(entityId) && unNeedBillInvSchemesMap.get(entityId).contains(invScheme)) {
                        reasonStr.append(ResManager.loadKDString("库存事务设置为“不归集”。", "MatUseDiffAction_4", "macc-cad-mservice", new Object[]{})).append(";");
                    }
                }


                // Passes WLL as the token the cost center's collection range must contain, and the
                // bill description used in the message.
                String srcErrorMsg = checkCostCenterSrcScWw(row, costCenterRangeMap, "WLL", ResManager.loadKDString("委外领/退/补料单", "MatUseDiffAction_6", "macc-cad-mservice", new Object[]{}));
                if (!StringUtils.isEmpty(srcErrorMsg)) {
                    reasonStr.append(srcErrorMsg).append("；");
                }

                // The same billno@seq key as in the other two checks, so one stored error can
                // appear in whichever check finds that entry.
                Map<String, String> billNoReasonMap = this.getMatUseContext().getErrorInfMap();
                if (!billNoReasonMap.isEmpty() && billNoReasonMap.containsKey(row.getString("billno").concat("@").concat(row.getString("seq")))) {
                    reasonStr.append(billNoReasonMap.get(row.getString("billno").concat("@").concat(row.getString("seq"))));
                }
                collectDiff.setBillType(row.getString("billtype"));
                if (reasonStr.length() > 0) {
                    collectDiff.setReason(reasonStr.toString());
                } else {
                    collectDiff.setReason(ResManager.loadKDString("未知原因", "MatUseDiffAction_5", "macc-cad-mservice", new Object[]{}));
                }
                wwllDiffs.add(collectDiff);
            }
        }
        // Appends after the scll differences already added by diffScll.
        if (wwllDiffs.size() > 0) {
            this.getMatUseContext().getCollectReport().getCollectDiffs().addAll(wwllDiffs);
            this.getMatUseContext().getCollectReport().setError(true);
        }
        return wwllDiffs.size();
    }

    /**
     * 处理生产领料单数据，已归集进入生成单据中的不在处理范围内，
     * 除此之外的单据均记录日志
     *
     * @param unNeedBillBizTypesMap    各单据不归集的业务类型
     * @param unNeedBillInvSchemesMap  不归集的库存事务类型
     * @param costCenterRangeMap       核算组织关键项范围与成本中心的对应关系
     */
    private int diffScll(Map<String, Set<Long>> unNeedBillBizTypesMap, Map<String, Set<Long>> unNeedBillInvSchemesMap, Map<Long, String> costCenterRangeMap) {
        // Same flow as diffWwll, applied to production issue, return and replenishment bills.
        List<CollectDiff> scllDiffs = Lists.newArrayListWithExpectedSize(8);
        // 生产领料单
        DataSet scllData = this.getScllData();
        // An empty result skips the join and returns 0.
        if (!scllData.isEmpty()) {
            DataSet scllCopy = scllData.copy();
            Set<Long> entryIds = Sets.newHashSetWithExpectedSize(8);
            for (Row row : scllCopy) {
                entryIds.add(row.getLong("entryid"));
            }
            DataSet matUseData = this.getMatUseData(entryIds);
            // 合并两个数据集，合并条件：scllData. entryid = matUseData. sourcebillentryid
            DataSet allData =
                    scllData.leftJoin(matUseData).on("entryid", "sourcebillentryid").select(scllData.getRowMeta().getFieldNames(), matUseData.getRowMeta().getFieldNames()).finish();
            // 差异数据
            DataSet unMatchedData = allData.filter("sourcebillentryid is null or sourcebillentryid = 0").orderBy(new String[]{"id desc"});
            for (Row row : unMatchedData) {
                // C:已审核
                String billStatus = row.getString("billstatus");
                Long bizType = row.getLong("biztype");
                String entityId = row.getString("entityid");
                Long invScheme = row.getLong("invscheme");
                StringBuilder reasonStr = new StringBuilder();
                CollectDiff collectDiff = new CollectDiff(row.getString("billno"), row.getInteger("seq"), row.getString("billtype"), row.getDate("bookdate"));
                if (!"C".equals(billStatus)) {
                    reasonStr.append(ResManager.loadKDString("单据状态不等于“已审核”。", "MatUseDiffAction_2", "macc-cad-mservice", new Object[]{})).append(";");
                }
                if (!(unNeedBillBizTypesMap == null || unNeedBillBizTypesMap.isEmpty())) {
                    if (unNeedBillBizTypesMap.containsKey(entityId) && unNeedBillBizTypesMap.get(entityId).contains(bizType)) {
                        reasonStr.append(ResManager.loadKDString("业务类型设置为“不归集”。", "MatUseDiffAction_3", "macc-cad-mservice", new Object[]{})).append(";");
                    }
                }
                if (!(unNeedBillInvSchemesMap == null || unNeedBillInvSchemesMap.isEmpty())) {
                    if (unNeedBillInvSchemesMap.containsKey(entityId) && unNeedBillInvSchemesMap.get(entityId).contains(invScheme)) {
                        reasonStr.append(ResManager.loadKDString("库存事务设置为“不归集”。", "MatUseDiffAction_4", "macc-cad-mservice", new Object[]{})).append(";");
                    }
                }
                // PRO_GET is the range token the overriding cost center must contain for
                // production issue bills.
                String srcErrorMsg = checkCostCenterSrcScWw(row, costCenterRangeMap, "PRO_GET", ResManager.loadKDString("生产领/退/补料单", "MatUseDiffAction_7", "macc-cad-mservice", new Object[]{}));
                if (!StringUtils.isEmpty(srcErrorMsg)) {
                    reasonStr.append(srcErrorMsg).append("；");
                }


                Map<String, String> billNoReasonMap = this.getMatUseContext().getErrorInfMap();
                if (!billNoReasonMap.isEmpty() && billNoReasonMap.containsKey(row.getString("billno").concat("@").concat(row.getString("seq")))) {
                    reasonStr.append(billNoReasonMap.get(row.getString("billno").concat("@").concat(row.getString("seq"))));
                }
                collectDiff.setBillType(row.getString("billtype"));
                if (reasonStr.length() > 0) {
                    collectDiff.setReason(reasonStr.toString());
                } else {
                    collectDiff.setReason(ResManager.loadKDString("未知原因", "MatUseDiffAction_5", "macc-cad-mservice", new Object[]{}));
                }
                scllDiffs.add(collectDiff);
            }
        }
        // These are the first differences added to the report, since doExecute runs this check
        // first.
        if (scllDiffs.size() > 0) {
            this.getMatUseContext().getCollectReport().getCollectDiffs().addAll(scllDiffs);
            this.getMatUseContext().getCollectReport().setError(true);
        }
        return scllDiffs.size();
    }

    /**
     * Returns null when the llck entry passes, otherwise the first failing reason. The llck query
     * sets workcenter to 0, so in practice the org or department decides the source match. Batch
     * and classification sources count as a match here.
     */
    private String checkCostCenterSrcLlck(Row row, Map<Long, String> costCenterRangeMap) {
        /*判断成本中心范围是否符合配置
         * 1、按工作中心、核算组织（成本中心）、生产部门，三者任意存在符合一种
         * 2、覆盖或指定成本中心校验
         * 3、按配置范围校验
         * */
        // 工作中心
        Long workCenter = row.getLong("workcenter");
        // 核算组织
        Long org = row.getLong("org");
        // 生产部门（管理部门）
        Long produceDept = row.getLong("adminorg");
        // Any method's list counts, unlike checkCostCenterSrcScWw, which rejects matches found
        // only in the notRo lists.
        boolean workCenterFlag = roWc.contains(workCenter) || pzWc.contains(workCenter) || notRoWc.contains(workCenter);
        boolean orgFlag = roOrg.contains(org) || pzOrg.contains(org) || notRoOrg.contains(org);
        boolean adminOrgFlag = roAdmin.contains(produceDept) || pzAdmin.contains(produceDept) || notRoAdmin.contains(produceDept);
        if (!(workCenterFlag || orgFlag || adminOrgFlag)) {
            return ResManager.loadKDString("成本中心来源匹配失败。", "MatUseDiffAction_11", "macc-cad-mservice", new Object[]{});
        }
        // 成本中心覆盖
        Map<Long, Long> srcCostCenterMap = this.getMatUseContext().getCollectReport().getSrcCostCenterMap();
        Long cc = 0L;
        if (!(srcCostCenterMap == null || costCenterRangeMap == null)) {
            // 工作中心
            if (srcCostCenterMap.containsKey(workCenter)) {
                // The lookups run in the order work center, org, department, each overwriting cc,
                // so the department wins over the org and the org over the work center when more
                // than one is mapped.
                cc = srcCostCenterMap.get(workCenter);
            }
            if (srcCostCenterMap.containsKey(org)) {
                cc = srcCostCenterMap.get(org);
            }
            if (srcCostCenterMap.containsKey(produceDept)) {
                cc = srcCostCenterMap.get(produceDept);
            }
        }
        // The range test runs only when a cost center was found and a range map exists.
        if (!CadEmptyUtils.isEmpty(cc) && !(costCenterRangeMap == null)) {
            String range = costCenterRangeMap.get(cc);
            // Fails when the range map is empty, or when the cost center's range is non-empty and
            // lacks GET_OUTSTORAGE. A cost center with no range entry passes; for example, a range
            // of PRO_GET fails and a missing range passes.
            if (CadEmptyUtils.isEmpty(costCenterRangeMap) || ((!StringUtils.isEmpty(range)) && range.indexOf("GET_OUTSTORAGE") == -1)) {
                // The name map holds only method-mapped cost centers; otherwise the unnamed
                // wording is used.
                String ccName = costCenterNameMap.get(cc);
                if (!StringUtils.isEmpty(ccName)) {
                    return String.format(ResManager.loadKDString("成本中心“%s”成本归集参数未设置归集领料出库单。", "MatUseDiffAction_17", "macc-cad-mservice", new Object[]{}), ccName);
                }
                return ResManager.loadKDString("成本归集参数未设置归集领料出库单。", "MatUseDiffAction_9", "macc-cad-mservice", new Object[]{});
            }
        }
        // 指定成本中心校验
        if (this.getMatUseContext().isSingleSelected()) {
            // Rejects only when none of the three sources is among the selected ones; one match is
            // enough.
            if (!this.selectedWc.contains(workCenter) && !this.selectedOrg.contains(org) && !this.selectedAdminOrg.contains(produceDept)) {
                return ResManager.loadKDString("未匹配上选中的成本中心来源，请选择不限进行导入。", "MatUseDiffAction_10", "macc-cad-mservice", new Object[]{});
            }
            return null;
        }
        return null;
    }

    /**
     * Same three stages as checkCostCenterSrcLlck, with billStr as the required range token and
     * desc in the messages. Before the general match, each dimension is checked in the order work
     * center, org, department, and a source found only in the batch/classification lists is
     * rejected with its own message.
     */
    private String checkCostCenterSrcScWw(Row row, Map<Long, String> costCenterRangeMap, String billStr, String desc) {
        /*判断成本中心范围是否符合配置
         * 1、按工作中心、核算组织（成本中心）、生产部门，三者任意存在符合一种
         * 2、覆盖或指定成本中心校验
         * 3、按配置范围校验
         * */
        // 工作中心
        Long workCenter = row.getLong("workcenter");
        // 核算组织
        Long org = row.getLong("org");
        // 生产部门（管理部门）
        Long produceDept = row.getLong("adminorg");
        boolean workCenterFlag = roWc.contains(workCenter) || pzWc.contains(workCenter);
        // Returns at once. For example, a work center found only in notRoWc is rejected even when
        // the row's org is in roOrg.
        if (!workCenterFlag && this.notRoWc.contains(workCenter)) {
            return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批/分类法单据来源为生产入/退库单", "MatUseDiffAction_12", "macc-cad-mservice", new Object[]{});
        }
        boolean orgFlag = roOrg.contains(org) || pzOrg.contains(org);
        if (!orgFlag && notRoOrg.contains(org)) {
            return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批/分类法单据来源为生产入/退库单", "MatUseDiffAction_12", "macc-cad-mservice", new Object[]{});
        }
        boolean adminOrgFlag = roAdmin.contains(produceDept) || pzAdmin.contains(produceDept);
        if (!adminOrgFlag && notRoAdmin.contains(produceDept)) {
            return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批/分类法单据来源为生产入/退库单", "MatUseDiffAction_12", "macc-cad-mservice", new Object[]{});
        }
        // Reached when no dimension matched any list of the object or batch-group method.
        if (!(workCenterFlag || orgFlag || adminOrgFlag)) {
            return ResManager.loadKDString("成本中心来源匹配失败。", "MatUseDiffAction_11", "macc-cad-mservice", new Object[]{});
        }
        // 成本中心覆盖
        Map<Long, Long> srcCostCenterMap = this.getMatUseContext().getCollectReport().getSrcCostCenterMap();
        // Same override lookup as in checkCostCenterSrcLlck: the department beats the org, which
        // beats the work center.
        Long cc = 0L;
        if (!(srcCostCenterMap == null || costCenterRangeMap == null)) {
            // 工作中心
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
        if (!CadEmptyUtils.isEmpty(cc) && !(costCenterRangeMap == null)) {
            String range = costCenterRangeMap.get(cc);
            // The range must contain billStr, for example WLL for outsourcing bills. An empty
            // range map fails, and a cost center with no range entry passes.
            if (CadEmptyUtils.isEmpty(costCenterRangeMap) || ((!StringUtils.isEmpty(range)) && range.indexOf(billStr) == -1)) {
                String ccName = costCenterNameMap.get(cc);
                if (!StringUtils.isEmpty(ccName)) {
                    // The message names both the cost center and the bill kind.
                    return String.format(ResManager.loadKDString("成本中心“%1$s”成本归集参数未设置归集%2$s。", "MatUseDiffAction_16", "macc-cad-mservice", new Object[]{}), ccName, desc);
                }
                return String.format(ResManager.loadKDString("成本归集参数未设置归集%s。", "MatUseDiffAction_14", "macc-cad-mservice", new Object[]{}), desc);
            }
        }
        // 指定成本中心校验
        if (this.getMatUseContext().isSingleSelected()) {
            // Rejects only when none of the three sources is among the user's selected sources.
            if (!this.selectedWc.contains(workCenter) && !this.selectedOrg.contains(org) && !this.selectedAdminOrg.contains(produceDept)) {
                return ResManager.loadKDString("未匹配上选中的成本中心来源，请选择不限进行导入。", "MatUseDiffAction_10", "macc-cad-mservice", new Object[]{});
            }
            return null;
        }
        return null;
    }

    /**
     * Queries production issue bills in the storage orgs the user may access for the accounting
     * org, within the time filter stored on the report by doExecute.
     */
    private DataSet getScllData() {
        Long orgId = this.getMatUseContext().getCollectReport().getOrg();
        String appNum = this.getMatUseContext().getMatUseArgs().getAppNum();
        List<Long> hasPermInvOrgs;
        if ("sca".equals(this.getMatUseContext().getMatUseArgs().getAppNum())) {
            hasPermInvOrgs = OrgHelper.getUserHasPermStoreOrgsByAccOrg(orgId, "sca_matusecollect", appNum);
        } else {
            hasPermInvOrgs = OrgHelper.getUserHasPermStoreOrgsByAccOrg(orgId, "aca_matusecollect", appNum);
        }
        // With no permitted org, the in filter is built on an empty list rather than on null.
        if (hasPermInvOrgs == null || hasPermInvOrgs.isEmpty()) {
            hasPermInvOrgs = Lists.newArrayListWithExpectedSize(0);
        }
        QFilter orgQf = new QFilter("org", "in", hasPermInvOrgs);
        QFilter timeQf = this.getMatUseContext().getCollectReport().getTimeQf();
        // The aliases give every bill query the same column names: workcenter, org, adminorg,
        // entryid, seq, a literal billtype, and entityid taken from the scheme's bill form.
        DataSet sclls = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "im_mdc_mftproorder",
                        "id,billno,biztype,invscheme,billentry.oprworkcenter workcenter,bizorg org,bizdept adminorg,billstatus,billentry.id entryid,billentry.Seq seq,bookdate,'scll' as billtype,invscheme.billform.number entityid",
                        new QFilter[]{orgQf, timeQf}, "id asc");
        return sclls;
    }

    /**
     * Same as getScllData for outsourcing issue bills; the billtype literal is 'wwll'.
     */
    private DataSet getWwllData() {
        Long orgId = this.getMatUseContext().getCollectReport().getOrg();
        String appNum = this.getMatUseContext().getMatUseArgs().getAppNum();
        List<Long> hasPermInvOrgs;
        if ("sca".equals(this.getMatUseContext().getMatUseArgs().getAppNum())) {
            hasPermInvOrgs = OrgHelper.getUserHasPermStoreOrgsByAccOrg(orgId, "sca_matusecollect", appNum);
        } else {
            hasPermInvOrgs = OrgHelper.getUserHasPermStoreOrgsByAccOrg(orgId, "aca_matusecollect", appNum);
        }
        // The same empty-list fallback as in getScllData.
        if (hasPermInvOrgs == null || hasPermInvOrgs.isEmpty()) {
            hasPermInvOrgs = Lists.newArrayListWithExpectedSize(0);
        }
        QFilter orgQf = new QFilter("org", "in", hasPermInvOrgs);
        QFilter timeQf = this.getMatUseContext().getCollectReport().getTimeQf();
        DataSet wwllbills = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "im_mdc_omoutbill",
                        "id,billno,biztype,invscheme,billentry.oprworkcenter workcenter,bizorg org,bizdept adminorg,billstatus,billentry.id entryid,billentry.Seq seq,bookdate,'wwll' as billtype,invscheme.billform.number entityid",
                        new QFilter[]{orgQf, timeQf}, "id asc");
        return wwllbills;
    }

    /**
     * Same as the other bill queries for material requisition outbound bills, but it selects 0 as
     * workcenter and no entityid, which is why diffLlck and checkCostCenterSrcLlck differ.
     */
    private DataSet getLlckData() {
        Long orgId = this.getMatUseContext().getCollectReport().getOrg();
        String appNum = this.getMatUseContext().getMatUseArgs().getAppNum();
        List<Long> hasPermInvOrgs;
        if ("sca".equals(this.getMatUseContext().getMatUseArgs().getAppNum())) {
            hasPermInvOrgs = OrgHelper.getUserHasPermStoreOrgsByAccOrg(orgId, "sca_matusecollect", appNum);
        } else {
            hasPermInvOrgs = OrgHelper.getUserHasPermStoreOrgsByAccOrg(orgId, "aca_matusecollect", appNum);
        }
        if (hasPermInvOrgs == null || hasPermInvOrgs.isEmpty()) {
            hasPermInvOrgs = Lists.newArrayListWithExpectedSize(0);
        }
        QFilter orgQf = new QFilter("org", "in", hasPermInvOrgs);
        QFilter timeQf = this.getMatUseContext().getCollectReport().getTimeQf();
        // The literal billtype is 'llck' for every row.
        DataSet wwllbills = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "im_materialreqoutbill",
                        "id,billno,biztype,invscheme,0 workcenter,bizorg org,bizdept adminorg,billstatus,billentry.id entryid,billentry.Seq seq,bookdate,'llck' as billtype",
                        new QFilter[]{orgQf, timeQf}, "id asc");
        return wwllbills;
    }

    /**
     * Uses the accounting org from the arguments rather than the report's org used by the bill
     * queries. It selects only sourcebillentryid, which serves as both the join key and the match
     * marker.
     */
    private DataSet getMatUseData(Set<Long> entryIds) {
        Long orgId = this.getMatUseContext().getMatUseArgs().getAcctOrgId();
        String appNum = this.getMatUseContext().getMatUseArgs().getAppNum();
        QFilter orgQf = new QFilter("org", "=", orgId);
        // Restricts the collected entries to those pointing at the given bill entries, so the join
        // does not scan unrelated entries.
        QFilter entryIdQf = new QFilter("entryentity.sourcebillentryid", "in", entryIds);
        if ("sca".equals(appNum)) {
            return QueryServiceHelper
                    .queryDataSet(this.getClass().getName(), "sca_matusecollect",
                            "entryentity.sourcebillentryid sourcebillentryid",
                            new QFilter[]{orgQf, entryIdQf}, null);
        } else {
            return QueryServiceHelper
                    .queryDataSet(this.getClass().getName(), "aca_matusecollect",
                            "entryentity.sourcebillentryid sourcebillentryid",
                            new QFilter[]{orgQf, entryIdQf}, null);
        }
    }
}

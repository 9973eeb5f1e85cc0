/*
 * Explains why inbound stock bills in the accounting period were not carried into completed-output
 * bills, producing one CollectDiff for each unmatched bill entry. Each diff method loads one kind
 * of inbound bill: production inbound, completion inbound or outsourced completion inbound. It
 * left-joins those rows to the cad_factnedoutputbill entries that point back through
 * sourcebillentry, keeps the rows nothing points to, and joins them to approved cost records.
 * Every kept row gets a reason string built from bill status, cost-record status, not-collected
 * business types and inventory schemes, a cost-center-source check and messages already stored in
 * the completion context. The diffs are appended to the shared collect report, which is then
 * flagged as an error, and the method returns their count.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The source checks read the id lists and name map held here, together with the collect report and
 * selection state in the completion context. Whatever those lists hold when a diff method runs
 * decides which reason each unmatched row receives.
 */
public class CompletionDiffAction extends AbstractCompletionAction {

    private final Log logger = LogFactory.getLog(CompletionDiffAction.class);

    private List<Long> roCostCenters = Lists.newArrayListWithExpectedSize(8);
    private List<Long> pzCostCenters = Lists.newArrayListWithExpectedSize(8);

    // 分批/分类法成本中心来源：工作中心、生产组织、生产部门
    private List<Long> notRoWc = Lists.newArrayListWithExpectedSize(8);
    /**
     * Read by all three source checks. In the completion and outsourced checks, an id found here
     * but in neither the matching ro nor pz list ends the check with the batch/classification
     * message. In the production inbound check, a hit here counts as a valid source match.
     */
    private List<Long> notRoOrg = Lists.newArrayListWithExpectedSize(8);
    private List<Long> notRoAdmin = Lists.newArrayListWithExpectedSize(8);

    // 工单法成本中心来源：工作中心、生产组织、生产部门
    private List<Long> roWc = Lists.newArrayListWithExpectedSize(8);
    /**
     * Plays the mirror role of the notRo lists. The production inbound check rejects an id found
     * only in an ro list, while the completion and outsourced checks accept it as a match.
     */
    private List<Long> roOrg = Lists.newArrayListWithExpectedSize(8);
    private List<Long> roAdmin = Lists.newArrayListWithExpectedSize(8);

    /**
     * A hit in any pz list sets the match flag in all three checks, so an id found here never
     * produces a method-mismatch message by itself.
     */
    private List<Long> pzWc = Lists.newArrayListWithExpectedSize(8);
    private List<Long> pzOrg = Lists.newArrayListWithExpectedSize(8);
    private List<Long> pzAdmin = Lists.newArrayListWithExpectedSize(8);

    // 选中的工作中心
    private List<Long> selectedWc = Lists.newArrayListWithExpectedSize(8);
    // 选中的生产组织
    private List<Long> selectedOrg = Lists.newArrayListWithExpectedSize(8);
    // 选中的生产部门
    private List<Long> selectedAdminOrg = Lists.newArrayListWithExpectedSize(8);
    // 成本中心名称 k-id v-name
    private Map<Long, String> costCenterNameMap = Maps.newHashMapWithExpectedSize(32);

    @Override
    protected void doExecute() {
    }

    /**
     * Collects diffs for production inbound bills (im_productinbill) and returns how many were
     * added to the collect report. Unlike the other two diff methods, it takes the not-collected
     * business types and inventory schemes from the fixed key "im_productinbill" rather than from
     * each row's entityid. It uses checkCostCenterSrcScrt for the source check.
     */
    private int diffScrk(Map<String, Set<Long>> unNeedBillBizTypesMap, Map<String, Set<Long>> unNeedBillInvSchemesMap, Map<Long, String> costCenterRangeMap, String appNum) {
        List<CollectDiff> scrkDiffs = Lists.newArrayListWithExpectedSize(8);
        // getScrkData does not throw when the user has no permitted store organizations; it
        // continues with an empty organization list.
        DataSet scrkData = getScrkData();
        Set<Long> bizTypeIds = Sets.newHashSetWithExpectedSize(8);
        if (unNeedBillBizTypesMap != null) {
            // If the map exists but has no entry for this key, get returns null, which is why the
            // membership tests further down check bizTypeIds and invSchemeIds for null first.
            bizTypeIds = unNeedBillBizTypesMap.get("im_productinbill");
        }
        Set<Long> invSchemeIds = Sets.newHashSetWithExpectedSize(8);
        if (unNeedBillInvSchemesMap != null) {
            invSchemeIds = unNeedBillInvSchemesMap.get("im_productinbill");
        }
        if (!scrkData.isEmpty()) {
            Set<Long> entryIds = Sets.newHashSetWithExpectedSize(32);
            // The ids are collected by walking a copy, so that scrkData itself stays intact for
            // the left join below.
            DataSet copy = scrkData.copy();
            for (Row row : copy) {
                entryIds.add(row.getLong("entryid"));
            }
            // Returns the entries already referenced by completed-output bills of the same
            // accounting organization and app number.
            DataSet gjDataSet = getCompleteDataSet(entryIds, appNum);

            // A left join keeps every inbound entry. Entries that no completed-output bill
            // references come back with no sourcebillentry value, and those are the ones this
            // method explains.
            DataSet resultDataSet = scrkData.leftJoin(gjDataSet).on("entryid", "sourcebillentry").select(scrkData.getRowMeta().getFieldNames(), gjDataSet.getRowMeta().getFieldNames()).finish();
            if (!resultDataSet.isEmpty()) {
                // Both null and 0 are treated as "no completed-output entry points here", so
                // either form of a missing join value counts as unmatched.
                DataSet unMatchData = resultDataSet.filter("sourcebillentry is null or sourcebillentry = 0");
                // unMatchData is consumed by the id loop just below, so the copy is the one joined
                // to the cost records and walked to build diffs.
                DataSet unMatchDataCopy = unMatchData.copy();

                Set<Long> srcIds = Sets.newHashSetWithExpectedSize(8);
                for (Row row : unMatchData) {
                    srcIds.add(row.getLong("id"));
                }
                DataSet costRecords = getCostRecords(srcIds);
                // The join is on bill id, so every entry row of the same bill receives the same
                // recordstatus. getCostRecords groups its rows, so this join does not multiply
                // entry rows.
                unMatchDataCopy = unMatchDataCopy.leftJoin(costRecords).on("id", "bizbillid").select(unMatchDataCopy.getRowMeta().getFieldNames(), costRecords.getRowMeta().getFieldNames()).finish();

                for (Row row : unMatchDataCopy) {
                    String billStatus = row.getString("billstatus");
                    String recordStatus = row.getString("recordstatus");
                    Long bizType = row.getLong("biztype");
                    Long invScheme = row.getLong("invscheme");
                    StringBuilder reasonStr = new StringBuilder();
                    CollectDiff collectDiff = new CollectDiff(row.getString("billno"), row.getInteger("seq"), row.getString("billtype"), row.getDate("bookdate"));
                    // "C" is the approved status, matching the text of the message appended here.
                    if (!"C".equals(billStatus)) {
                        // 单据状态不为已审核
                        reasonStr.append(ResManager.loadKDString("单据状态不等于“已审核”。", "CompletionDiffAction_2",
                                "macc-cad-mservice", new Object[0])).append(";");
                    }
                    // getCostRecords returns only records with status C, so an empty recordstatus
                    // here means the bill has no approved cost record.
                    if (StringUtils.isEmpty(recordStatus)) {
                        reasonStr.append(ResManager.loadKDString("未找到已审核的核算成本记录。", "CompletionDiffAction_3",
                                "macc-cad-mservice", new Object[0])).append(";");
                    } else if (!"C".equals(recordStatus)) {
                        reasonStr.append(ResManager.loadKDString("核算成本记录单据状态不等于“已审核”。", "CompletionDiffAction_4",
                                "macc-cad-mservice", new Object[0])).append(";");
                    }

                    if (bizTypeIds != null && bizTypeIds.contains(bizType)) {
                        // 业务类型设置不归集
                        reasonStr.append(ResManager.loadKDString("业务类型设置为不归集", "CompletionDiffAction_5",
                                "macc-cad-mservice", new Object[0])).append(";");
                    }
                    if (invSchemeIds != null && invSchemeIds.contains(invScheme)) {
                        // 库存事务设置不归集
                        reasonStr.append(ResManager.loadKDString("库存事务设置为不归集", "CompletionDiffAction_6",
                                "macc-cad-mservice", new Object[0])).append(";");
                    }

                    // Returns null when the row's cost-center source raises no problem. Otherwise
                    // it returns a single message, which is appended with a full-width semicolon.
                    String srcErrorMsg = this.checkCostCenterSrcScrt(costCenterRangeMap, row);

                    if (!StringUtils.isEmpty(srcErrorMsg)) {
                        reasonStr.append(srcErrorMsg).append("；");
                    }

                    // Messages stored earlier in the completion run are keyed by bill number and
                    // entry sequence joined with "@". For example, bill SC001 with seq 2 looks up
                    // "SC001@2". A found message is appended without a separator.
                    Map<String, String> billNoReasonMap = getCompletionContext().getErrorInfMap();
                    if (!billNoReasonMap.isEmpty()
                            && billNoReasonMap.containsKey(row.getString("billno").concat("@").concat(row.getString("seq")))) {
                        reasonStr.append(billNoReasonMap.get(row.getString("billno").concat("@").concat(row.getString("seq"))));
                    }

                    collectDiff.setBillType(row.getString("billtype"));
                    // If no check produced a reason, the diff still gets the localized "unknown
                    // reason" text, so no reported row is left without a reason.
                    if (reasonStr.length() > 0) {
                        collectDiff.setReason(reasonStr.toString());
                    } else {
                        collectDiff.setReason(ResManager.loadKDString("未知原因", "CompletionDiffAction_7",
                                "macc-cad-mservice", new Object[0]));
                    }

                    scrkDiffs.add(collectDiff);
                }
            }
        }

        // The report is touched only when at least one diff was found. setError(true) marks the
        // whole collect report as failed.
        if (scrkDiffs.size() > 0) {
            getCompletionContext().getCollectReport().getCollectDiffs().addAll(scrkDiffs);
            getCompletionContext().getCollectReport().setError(true);
        }
        return scrkDiffs.size();
    }

    /**
     * Collects diffs for outsourced completion inbound bills (im_mdc_omcmplinbill), following the
     * same join-filter-explain path as diffScrk. The not-collected lookups are keyed by each row's
     * entityid instead of a fixed form key. A missing cost record is reported as "no cost record
     * found", and the source check is checkCostCenterSrcWwWg.
     */
    private int diffOutCompleteInOut(Map<String, Set<Long>> unNeedBillBizTypesMap, Map<String, Set<Long>> unNeedBillInvSchemesMap, Map<Long, String> costCenterRangeMap, String appNum){
        List<CollectDiff> wwWgrkDiffs = Lists.newArrayListWithExpectedSize(8);
        // getWwWgrkData throws KDBizException when the user has no permitted store organizations,
        // which aborts this method before any diff is recorded.
        DataSet wgrkData = getWwWgrkData();
        if (!wgrkData.isEmpty()) {
            Set<Long> entryIds = Sets.newHashSetWithExpectedSize(32);
            DataSet copy = wgrkData.copy();
            for (Row row : copy) {
                entryIds.add(row.getLong("entryid"));
            }
            DataSet gjDataSet = getCompleteDataSet(entryIds, appNum);
            DataSet resultDataSet = wgrkData.leftJoin(gjDataSet).on("entryid", "sourcebillentry").select(wgrkData.getRowMeta().getFieldNames(), gjDataSet.getRowMeta().getFieldNames()).finish();
            if (!resultDataSet.isEmpty()) {
                DataSet unMatchData = resultDataSet.filter("sourcebillentry is null or sourcebillentry = 0");
                DataSet unMatchDataCopy = unMatchData.copy();
                Set<Long> srcIds = Sets.newHashSetWithExpectedSize(8);
                for (Row row : unMatchData) {
                    srcIds.add(row.getLong("id"));
                }
                DataSet costRecords = getCostRecords(srcIds);
                unMatchDataCopy = unMatchDataCopy.leftJoin(costRecords).on("id", "bizbillid").select(unMatchDataCopy.getRowMeta().getFieldNames(), costRecords.getRowMeta().getFieldNames()).finish();
                for (Row row : unMatchDataCopy) {
                    String billStatus = row.getString("billstatus");
                    String recordStatus = row.getString("recordstatus");
                    Long bizType = row.getLong("biztype");
                    Long invScheme = row.getLong("invscheme");
                    // entityid is the bill type's form number selected in getWwWgrkData. It
                    // selects which set of not-collected business types and inventory schemes
                    // applies to the row.
                    String entityId = row.getString("entityid");
                    StringBuilder reasonStr = new StringBuilder();
                    CollectDiff collectDiff = new CollectDiff(row.getString("billno"), row.getInteger("seq"), row.getString("billtype"), row.getDate("bookdate"));
                    if (!"C".equals(billStatus)) {
                        // 单据状态不为已审核
                        reasonStr.append(ResManager.loadKDString("单据状态不等于“已审核”。", "CompletionDiffAction_2",
                                "macc-cad-mservice", new Object[0])).append(";");
                    }
                    if (StringUtils.isEmpty(recordStatus)) {
                        reasonStr.append(ResManager.loadKDString("未找到核算成本记录。", "CompletionDiffAction_8",
                                "macc-cad-mservice", new Object[0])).append(";");
                    } else if (!"C".equals(recordStatus)) {
                        reasonStr.append(ResManager.loadKDString("核算成本记录单据状态不等于“已审核”。", "CompletionDiffAction_4",
                                "macc-cad-mservice", new Object[0])).append(";");
                    }
                    // The containsKey test comes before get, so a form with no configured settings
                    // adds no reason instead of failing on a null set.
                    if (unNeedBillBizTypesMap != null && unNeedBillBizTypesMap.containsKey(entityId) && unNeedBillBizTypesMap.get(entityId).contains(bizType)) {
                        // 业务类型设置不归集
                        reasonStr.append(ResManager.loadKDString("业务类型设置为不归集", "CompletionDiffAction_5",
                                "macc-cad-mservice", new Object[0])).append(";");
                    }
                    if (unNeedBillInvSchemesMap != null && unNeedBillInvSchemesMap.containsKey(entityId) && unNeedBillInvSchemesMap.get(entityId).contains(invScheme)) {
                        // 库存事务设置不归集
                        reasonStr.append(ResManager.loadKDString("库存事务设置为不归集", "CompletionDiffAction_6",
                                "macc-cad-mservice", new Object[0])).append(";");
                    }

                    // This check looks for "WWGRK" in the resolved cost center's range, the
                    // keyword for outsourced completion bills.
                    String srcErrorMsg = this.checkCostCenterSrcWwWg(costCenterRangeMap, row);

                    if (!StringUtils.isEmpty(srcErrorMsg)) {
                        reasonStr.append(srcErrorMsg).append("；");
                    }

                    // Uses the same "billno@seq" key scheme as diffScrk. For example, bill WW01
                    // with seq 1 maps to "WW01@1".
                    Map<String, String> billNoReasonMap = getCompletionContext().getErrorInfMap();
                    if (!billNoReasonMap.isEmpty()
                            && billNoReasonMap.containsKey(row.getString("billno").concat("@").concat(row.getString("seq")))) {
                        reasonStr.append(billNoReasonMap.get(row.getString("billno").concat("@").concat(row.getString("seq"))));
                    }

                    collectDiff.setBillType(row.getString("billtype"));
                    if (reasonStr.length() > 0) {
                        collectDiff.setReason(reasonStr.toString());
                    } else {
                        collectDiff.setReason(ResManager.loadKDString("未知原因", "CompletionDiffAction_7",
                                "macc-cad-mservice", new Object[0]));
                    }
                    wwWgrkDiffs.add(collectDiff);
                }
            }
        }
        if (wwWgrkDiffs.size() > 0) {
            getCompletionContext().getCollectReport().getCollectDiffs().addAll(wwWgrkDiffs);
            getCompletionContext().getCollectReport().setError(true);
        }
        return wwWgrkDiffs.size();
    }

    /**
     * Collects diffs for completion inbound bills (im_mdc_mftmanuinbill) in the same way as
     * diffOutCompleteInOut. The source check is checkCostCenterSrcWgRt, whose range keyword is
     * "WIPCOMPELETE". getWgrkData throws when no store organization is permitted.
     */
    private int diffCompleteInOut(Map<String, Set<Long>> unNeedBillBizTypesMap, Map<String, Set<Long>> unNeedBillInvSchemesMap, Map<Long, String> costCenterRangeMap, String appNum) {
        List<CollectDiff> wgrkDiffs = Lists.newArrayListWithExpectedSize(8);
        DataSet wgrkData = getWgrkData();
        if (!wgrkData.isEmpty()) {
            Set<Long> entryIds = Sets.newHashSetWithExpectedSize(32);
            DataSet copy = wgrkData.copy();
            for (Row row : copy) {
                entryIds.add(row.getLong("entryid"));
            }
            DataSet gjDataSet = getCompleteDataSet(entryIds, appNum);
            DataSet resultDataSet = wgrkData.leftJoin(gjDataSet).on("entryid", "sourcebillentry").select(wgrkData.getRowMeta().getFieldNames(), gjDataSet.getRowMeta().getFieldNames()).finish();
            if (!resultDataSet.isEmpty()) {
                DataSet unMatchData = resultDataSet.filter("sourcebillentry is null or sourcebillentry = 0");
                DataSet unMatchDataCopy = unMatchData.copy();
                Set<Long> srcIds = Sets.newHashSetWithExpectedSize(8);
                for (Row row : unMatchData) {
                    srcIds.add(row.getLong("id"));
                }
                DataSet costRecords = getCostRecords(srcIds);
                // The field names come from unMatchData rather than from its copy. Because the
                // copy has the same row meta, the selected columns are the same.
                unMatchDataCopy = unMatchDataCopy.leftJoin(costRecords).on("id", "bizbillid").select(unMatchData.getRowMeta().getFieldNames(), costRecords.getRowMeta().getFieldNames()).finish();
                for (Row row : unMatchDataCopy) {
                    String billStatus = row.getString("billstatus");
                    String recordStatus = row.getString("recordstatus");
                    Long bizType = row.getLong("biztype");
                    Long invScheme = row.getLong("invscheme");
                    String entityId = row.getString("entityid");
                    row.getDate("bookdate");
                    StringBuilder reasonStr = new StringBuilder();
                    CollectDiff collectDiff = new CollectDiff(row.getString("billno"), row.getInteger("seq"), row.getString("billtype"), row.getDate("bookdate"));
                    if (!"C".equals(billStatus)) {
                        // 单据状态不为已审核
                        reasonStr.append(ResManager.loadKDString("单据状态不等于“已审核”。", "CompletionDiffAction_2",
                                "macc-cad-mservice", new Object[0])).append(";");
                    }
                    if (StringUtils.isEmpty(recordStatus)) {
                        reasonStr.append(ResManager.loadKDString("未找到核算成本记录。", "CompletionDiffAction_8",
                                "macc-cad-mservice", new Object[0])).append(";");
                    } else if (!"C".equals(recordStatus)) {
                        reasonStr.append(ResManager.loadKDString("核算成本记录单据状态不等于“已审核”。", "CompletionDiffAction_4",
                                "macc-cad-mservice", new Object[0])).append(";");
                    }
                    // Business types are looked up per bill form. A row whose entityid has no
                    // entry in the map skips this reason.
                    if (unNeedBillBizTypesMap != null && unNeedBillBizTypesMap.containsKey(entityId) && unNeedBillBizTypesMap.get(entityId).contains(bizType)) {
                        // 业务类型设置不归集
                        reasonStr.append(ResManager.loadKDString("业务类型设置为不归集", "CompletionDiffAction_5",
                                "macc-cad-mservice", new Object[0])).append(";");
                    }
                    if (unNeedBillInvSchemesMap != null && unNeedBillInvSchemesMap.containsKey(entityId) && unNeedBillInvSchemesMap.get(entityId).contains(invScheme)) {
                        // 库存事务设置不归集
                        reasonStr.append(ResManager.loadKDString("库存事务设置为不归集", "CompletionDiffAction_6",
                                "macc-cad-mservice", new Object[0])).append(";");
                    }

                    // Returns the first source problem found, or null, following the order
                    // described on checkCostCenterSrcWgRt.
                    String srcErrorMsg = this.checkCostCenterSrcWgRt(costCenterRangeMap, row);

                    if (!StringUtils.isEmpty(srcErrorMsg)) {
                        reasonStr.append(srcErrorMsg).append("；");
                    }

                    Map<String, String> billNoReasonMap = getCompletionContext().getErrorInfMap();
                    if (!billNoReasonMap.isEmpty()
                            && billNoReasonMap.containsKey(row.getString("billno").concat("@").concat(row.getString("seq")))) {
                        reasonStr.append(billNoReasonMap.get(row.getString("billno").concat("@").concat(row.getString("seq"))));
                    }

                    collectDiff.setBillType(row.getString("billtype"));
                    if (reasonStr.length() > 0) {
                        collectDiff.setReason(reasonStr.toString());
                    } else {
                        collectDiff.setReason(ResManager.loadKDString("未知原因", "CompletionDiffAction_7",
                                "macc-cad-mservice", new Object[0]));
                    }
                    wgrkDiffs.add(collectDiff);
                }
            }
        }
        if (wgrkDiffs.size() > 0) {
            getCompletionContext().getCollectReport().getCollectDiffs().addAll(wgrkDiffs);
            getCompletionContext().getCollectReport().setError(true);
        }
        return wgrkDiffs.size();
    }

    /**
     * Loads approved cost records for the given bill ids and returns the id and status renamed to
     * recordstatus. Grouping by both columns leaves one row per bill id, because the status is
     * always C here. For example, bill 9 with three approved cost-record rows yields the single
     * row (9, C), so the left join in the diff methods adds one status to each entry row without
     * duplicating it.
     */
    private DataSet getCostRecords(Set<Long> srcIds) {
        QFilter idQf = new QFilter("bizbillid", "in", srcIds.toArray());
        QFilter billStatusQf = new QFilter("billstatus", "=", "C");
        DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", "bizbillid,billstatus recordstatus", new QFilter[]{idQf, billStatusQf}, null);
        return costRecordDs.groupBy(new String[]{"bizbillid", "recordstatus"}).finish();
    }

    /**
     * Source check for completion inbound rows. It tests the work center, then the production
     * organization, then the department against the ro, pz and notRo lists, and returns at the
     * first id that matches only a notRo list. If none of the three ids matched an ro or pz list,
     * it reports a failed match. Otherwise it resolves the row's cost center and tests whether its
     * collection range includes "WIPCOMPELETE". In single-select mode it last checks the selected
     * sources.
     */
    private String checkCostCenterSrcWgRt(Map<Long, String> costCenterRangeMap, Row row) {
        // 工作中心
        Long workCenter = row.getLong("workcenter");
        // 生产组织
        Long org = row.getLong("org");
        // 生产部门
        Long produceDept = row.getLong("adminorg");

        // The flag is true when the work center belongs to either accepted group. Only when it is
        // false can a notRo hit be reported as a method mismatch.
        boolean workCenterFlag = this.roWc.contains(workCenter) || this.pzWc.contains(workCenter);

        if (!workCenterFlag && this.notRoWc.contains(workCenter)) {
            return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批/分类法单据来源为生产入/退库单",
                    "CompletionDiffAction_9", "macc-cad-mservice", new Object[0]);
        }

        boolean orgFlag = this.roOrg.contains(org) || this.pzOrg.contains(org);

        if (!orgFlag && this.notRoOrg.contains(org)) {
            return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批/分类法单据来源为生产入/退库单",
                    "CompletionDiffAction_9", "macc-cad-mservice", new Object[0]);
        }

        boolean adminOrgFlag = this.roAdmin.contains(produceDept) || this.pzAdmin.contains(produceDept);

        if (!adminOrgFlag && this.notRoAdmin.contains(produceDept)) {
            return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批分类法单据来源为生产入/退库单",
                    "CompletionDiffAction_10", "macc-cad-mservice", new Object[0]);
        }
        // This is reached only when no notRo mismatch returned early. It fails the row when none
        // of its three ids appears in any ro or pz list.
        if (!workCenterFlag && !orgFlag && !adminOrgFlag) {
            return ResManager.loadKDString("成本中心来源匹配失败。",
                    "CompletionDiffAction_14", "macc-cad-mservice", new Object[0]);
        }

        // 依次按工作中心、生产组织、生产部门匹配来源成本中心，后匹配的覆盖先匹配的
        Map<Long, Long> srcCostCenterMap = this.getCompletionContext().getCollectReport().getSrcCostCenterMap();
        // cc starts at 0 and is replaced by whichever source id maps to a cost center. If both
        // maps are not available, no lookup runs and cc keeps its starting value.
        Long cc = 0L;
        if (srcCostCenterMap != null && costCenterRangeMap != null) {
            // Later lookups overwrite earlier ones. For example, if work center 101 maps to cost
            // center 5, the organization has no entry and department 301 maps to 8, cc ends as 8.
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
        if (!CadEmptyUtils.isEmpty(cc) && costCenterRangeMap != null) {
            String range = costCenterRangeMap.get(cc);
            // && binds tighter than ||, so a message is returned either when the range map is
            // empty, or when the cost center has a non-empty range lacking the keyword. For
            // example, range "PRODUCTCOMPELETE,WWGRK" lacks WIPCOMPELETE and gets the message. A
            // cost center missing from a non-empty range map has a null range and gets no message
            // here.
            if (CadEmptyUtils.isEmpty(costCenterRangeMap) || !StringUtils.isEmpty(range) && range.indexOf("WIPCOMPELETE") == -1) {
                // When the name map has no name for the cost center, the message without a
                // cost-center name is used instead.
                String ccName = this.costCenterNameMap.get(cc);
                if (!StringUtils.isEmpty(ccName)) {
                    return String.format(
                            ResManager.loadKDString("成本中心“%s”成本归集参数未设置归集完工入/退库单。", "CompletionDiffAction_11",
                                    "macc-cad-mservice", new Object[0]),
                            ccName);
                } else {
                    return ResManager.loadKDString("成本归集参数未设置归集完工入/退库单。", "CompletionDiffAction_12",
                            "macc-cad-mservice", new Object[0]);
                }
            }
        }
        // 单选中的成本中心来源数据过滤出来
        if (this.getCompletionContext().isSingleSelected()) {
            // This applies only in single-select mode. The row passes if any one of its work
            // center, organization or department is among the selected ids, and fails only when
            // all three are missing.
            if (!selectedWc.contains(workCenter) && !selectedOrg.contains(org) && !selectedAdminOrg.contains(produceDept)) {
                return ResManager.loadKDString("未匹配上选中的成本中心来源，请选择不限进行导入。", "CompletionDiffAction_13",
                        "macc-cad-mservice", new Object[0]);
            }
        }

        // null tells the calling diff method that the source raised no problem, and the caller
        // then adds no source reason.
        return null;
    }


    /**
     * Source check for outsourced completion inbound rows. It uses the same order and lists as
     * checkCostCenterSrcWgRt but requires "WWGRK" in the cost center's range and uses the
     * outsourced message texts. The rows come from getWwWgrkData with the constant '-1' as work
     * center, so the work-center tests compare that value.
     */
    private String checkCostCenterSrcWwWg(Map<Long, String> costCenterRangeMap, Row row) {
        // 工作中心
        Long workCenter = row.getLong("workcenter");
        // 生产组织
        Long org = row.getLong("org");
        // 生产部门
        Long produceDept = row.getLong("adminorg");

        // ro and pz hits count as a match here, just as in the completion check.
        boolean workCenterFlag = this.roWc.contains(workCenter) || this.pzWc.contains(workCenter);

        if (!workCenterFlag && this.notRoWc.contains(workCenter)) {
            return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批分类法单据来源为生产入/退库单",
                    "CompletionDiffAction_10", "macc-cad-mservice", new Object[0]);
        }

        boolean orgFlag = this.roOrg.contains(org) || this.pzOrg.contains(org);

        if (!orgFlag && this.notRoOrg.contains(org)) {
            return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批分类法单据来源为生产入/退库单",
                    "CompletionDiffAction_10", "macc-cad-mservice", new Object[0]);
        }

        boolean adminOrgFlag = this.roAdmin.contains(produceDept) || this.pzAdmin.contains(produceDept);

        if (!adminOrgFlag && this.notRoAdmin.contains(produceDept)) {
            return ResManager.loadKDString("匹配上分批/分类法成本中心来源，分批分类法单据来源为生产入/退库单",
                    "CompletionDiffAction_10", "macc-cad-mservice", new Object[0]);
        }
        if (!workCenterFlag && !orgFlag && !adminOrgFlag) {
            return ResManager.loadKDString("成本中心来源匹配失败。",
                    "CompletionDiffAction_14", "macc-cad-mservice", new Object[0]);
        }
        // 依次按工作中心、生产组织、生产部门匹配来源成本中心，后匹配的覆盖先匹配的
        Map<Long, Long> srcCostCenterMap = getCompletionContext().getCollectReport().getSrcCostCenterMap();
        Long cc = 0L;
        // The cost center is resolved the same way as in the completion check, with the department
        // overriding the organization and the organization overriding the work center.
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
        if (!CadEmptyUtils.isEmpty(cc) && costCenterRangeMap != null) {
            String range = costCenterRangeMap.get(cc);
            // The message is returned when the range map is empty, or when the cost center's
            // non-empty range does not contain "WWGRK". A null range produces no message.
            if (CadEmptyUtils.isEmpty(costCenterRangeMap) || !StringUtils.isEmpty(range) && range.indexOf("WWGRK") == -1) {
                String ccName = costCenterNameMap.get(cc);
                if (!StringUtils.isEmpty(ccName)) {
                    return String.format(
                            ResManager.loadKDString("成本中心“%s”成本归集参数未设置归集委外完工入/退库单。",
                                    "CompletionDiffAction_15", "macc-cad-mservice", new Object[0]),
                            ccName);
                } else {
                    return ResManager.loadKDString("成本归集参数未设置归集委外完工入/退库单。", "CompletionDiffAction_16",
                            "macc-cad-mservice", new Object[0]);
                }
            }
        }
        // 单选中的成本中心来源数据过滤出来
        if (getCompletionContext().isSingleSelected()) {
            // A row passes the single-select test if at least one of its three source ids was
            // selected.
            if (!selectedWc.contains(workCenter) && !selectedOrg.contains(org) && !selectedAdminOrg.contains(produceDept)) {
                return ResManager.loadKDString("未匹配上选中的成本中心来源，请选择不限进行导入。",
                        "CompletionDiffAction_13", "macc-cad-mservice", new Object[0]);
            }
        }

        return null;
    }

    /**
     * Source check for production inbound rows, with the list roles reversed. notRo and pz hits
     * count as a match, and an id found only in an ro list returns the work-order-method mismatch.
     * Its range keyword is "PRODUCTCOMPELETE". getScrkData sets the work center to the constant
     * '-1', so the work-center tests compare that value.
     */
    private String checkCostCenterSrcScrt(Map<Long, String> costCenterRangeMap, Row row) {
        // 工作中心
        Long workCenter = row.getLong("workcenter");
        // 生产组织
        Long org = row.getLong("org");
        // 生产部门
        Long produceDept = row.getLong("adminorg");

        // Because notRo counts as a match here, an id that the completion checks would reject can
        // pass this check, and the other way round.
        boolean workCenterFlag = this.notRoWc.contains(workCenter) || this.pzWc.contains(workCenter);

        if (!workCenterFlag && this.roWc.contains(workCenter)) {
            return ResManager.loadKDString("匹配上工单法成本中心来源，工单法单据来源不为生产入/退库单。",
                    "CompletionDiffAction_17", "macc-cad-mservice", new Object[0]);
        }

        boolean orgFlag = this.notRoOrg.contains(org) || this.pzOrg.contains(org);

        if (!orgFlag && this.roOrg.contains(org)) {
            return ResManager.loadKDString("匹配上工单法成本中心来源，工单法单据来源不为生产入/退库单。",
                    "CompletionDiffAction_17", "macc-cad-mservice", new Object[0]);
        }

        boolean adminOrgFlag = this.notRoAdmin.contains(produceDept) || this.pzAdmin.contains(produceDept);

        if (!adminOrgFlag && this.roAdmin.contains(produceDept)) {
            return ResManager.loadKDString("匹配上工单法成本中心来源，工单法单据来源不为生产入/退库单。",
                    "CompletionDiffAction_17", "macc-cad-mservice", new Object[0]);
        }

        // The row fails only if none of its three ids matched a notRo or pz list and no ro-only
        // mismatch returned earlier.
        if (!workCenterFlag && !orgFlag && !adminOrgFlag) {
            return ResManager.loadKDString("成本中心来源匹配失败。",
                    "CompletionDiffAction_14", "macc-cad-mservice", new Object[0]);
        }

        // 依次按工作中心、生产组织、生产部门匹配来源成本中心，后匹配的覆盖先匹配的
        Map<Long, Long> srcCostCenterMap = this.getCompletionContext().getCollectReport().getSrcCostCenterMap();
        // The row's cost center is resolved by the same override order as in the other two checks.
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

        if (!CadEmptyUtils.isEmpty(cc) && costCenterRangeMap != null) {
            String range = costCenterRangeMap.get(cc);
            // For example, a range of "WIPCOMPELETE" with no "PRODUCTCOMPELETE" produces the
            // message, named when costCenterNameMap has the cost center.
            if (CadEmptyUtils.isEmpty(costCenterRangeMap) || !StringUtils.isEmpty(range) && range.indexOf("PRODUCTCOMPELETE") == -1) {
                String ccName = costCenterNameMap.get(cc);
                if (!StringUtils.isEmpty(ccName)) {
                    return String.format(
                            ResManager.loadKDString("成本中心“%s”成本归集参数未设置归集生产入/退库单。",
                                    "CompletionDiffAction_18", "macc-cad-mservice", new Object[0]),
                            ccName);
                } else {
                    return ResManager.loadKDString("成本归集参数未设置归集生产入/退库单。", "CompletionDiffAction_19",
                            "macc-cad-mservice", new Object[0]);
                }
            }
        }
        // 单选中的成本中心来源数据过滤出来
        if (getCompletionContext().isSingleSelected()) {
            if (!selectedWc.contains(workCenter) && !selectedOrg.contains(org) && !selectedAdminOrg.contains(produceDept)) {
                return ResManager.loadKDString("未匹配上选中的成本中心来源，请选择不限进行导入。", "CompletionDiffAction_13",
                        "macc-cad-mservice", new Object[0]);
            }
        }
        return null;
    }

    /**
     * Queries the completed-output entries of the accounting organization whose sourcebillentry is
     * one of the given inbound entry ids and whose app number matches the value passed by the
     * caller. Only the sourcebillentry column is returned, since the diff methods need nothing
     * more for the join.
     */
    private DataSet getCompleteDataSet(Set<Long> entryIds,String appNum) {
        Long orgId = this.getCompletionContext().getCompletionArgs().getAcctOrgId();
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter sourceIdQf = new QFilter("sourcebillentry", "in", entryIds);
        QFilter appNumQf = new QFilter("appnum","=",appNum);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_factnedoutputbill", "sourcebillentry", new QFilter[]{orgFilter, sourceIdQf,appNumQf}, null);
    }

    /**
     * Loads completion inbound entries from the store organizations the user may access for the
     * accounting organization, limited by the report's time filter and ordered by bill id. The
     * aliases match the column names that the diff and source-check methods read.
     */
    private DataSet getWgrkData() {
        Long orgId = this.getCompletionContext().getCompletionArgs().getAcctOrgId();
        // Organizations are resolved with the cad_factnedoutputbill permission and the app number
        // stored in the completion arguments.
        List<Long> hasPermInvOrgs = OrgHelper.getUserHasPermStoreOrgsByAccOrg(orgId, "cad_factnedoutputbill",this.getCompletionContext().getCompletionArgs().getAppNum());

        // An empty or null organization list stops the whole diff with a business exception asking
        // for the organization delegation to be configured.
        if (hasPermInvOrgs == null || hasPermInvOrgs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未配置生产组织与库存组织委托关系或库存组织未启用仓库。",
                    "CompletionDiffAction_20", "macc-cad-mservice", new Object[]{}));
        }

        QFilter orgFilter = new QFilter("org", "in", hasPermInvOrgs);
        QFilter timeQf = this.getCompletionContext().getCollectReport().getTimeQf();
        // The literal 'wgrk' fills the billtype column that the diffs report. entityid carries the
        // bill form number used for the not-collected settings.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_mdc_mftmanuinbill", "id,billno,biztype,invscheme,billentry.workcenterid workcenter,productionorg org,billentry.producedept adminorg,billstatus,billentry.id entryid,billentry.Seq seq,bookdate,0 as probill,'wgrk' as billtype,billtype.billformid.number entityid", new QFilter[]{orgFilter, timeQf}, "id asc");
    }

    /**
     * Loads production inbound entries within the report's time filter. Unlike the other two
     * loaders, it neither throws on missing organizations nor orders the rows.
     */
    private DataSet getScrkData() {
        Long orgId = this.getCompletionContext().getCompletionArgs().getAcctOrgId();
        List<Long> hasPermInvOrgs = OrgHelper.getUserHasPermStoreOrgsByAccOrg(orgId, "cad_factnedoutputbill",this.getCompletionContext().getCompletionArgs().getAppNum());
        if (hasPermInvOrgs == null || hasPermInvOrgs.isEmpty()) {
            // With no permitted organizations, the filter is built from an empty list instead of
            // stopping the run.
            hasPermInvOrgs = Lists.newArrayListWithExpectedSize(0);
        }
        // The work center is the constant '-1', while the organization and department come from
        // the bill header's bizorg and bizdept. The literal 'scrk' fills billtype.
        String selectFields = "id,billno,billstatus,biztype,invscheme,billentry.Seq seq,billentry.id entryid,billentry.material,billentry.productnum,bookdate,billentry.mversion,billentry.auxpty,'-1' workcenter,bizorg org,bizdept adminorg,'scrk' as billtype";

        QFilter orgFilter = new QFilter("org", "in", hasPermInvOrgs);
        QFilter timeQf = this.getCompletionContext().getCollectReport().getTimeQf();
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_productinbill", selectFields, new QFilter[]{orgFilter, timeQf}, null);
    }

    /**
     * Loads outsourced completion inbound entries the same way as getWgrkData, throwing when no
     * store organization is permitted.
     */
    private DataSet getWwWgrkData() {
        Long orgId = this.getCompletionContext().getCompletionArgs().getAcctOrgId();
        List<Long> hasPermInvOrgs = OrgHelper.getUserHasPermStoreOrgsByAccOrg(orgId, "cad_factnedoutputbill",this.getCompletionContext().getCompletionArgs().getAppNum());

        if (hasPermInvOrgs == null || hasPermInvOrgs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未配置生产组织与库存组织委托关系或库存组织未启用仓库。",
                    "CompletionDiffAction_20", "macc-cad-mservice", new Object[]{}));
        }

        QFilter orgFilter = new QFilter("org", "in", hasPermInvOrgs);
        QFilter timeQf = getCompletionContext().getCollectReport().getTimeQf();
        // The organization comes from each entry's entryreqorg and the work center is the constant
        // '-1'. The literal 'wwwgrk' fills billtype.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_mdc_omcmplinbill", "id,billno,biztype,invscheme,'-1' workcenter,billentry.entryreqorg org,billentry.producedept adminorg,billstatus,billentry.id entryid,billentry.Seq seq,bookdate,0 as probill,'wwwgrk' as billtype,billtype.billformid.number entityid", new QFilter[]{orgFilter, timeQf}, "id asc");
    }
}

/*
 * Collects completion output for the variety costing method by turning stock-in and return source
 * bills into cad_factnedoutputbill records, one per source entry, for each accounting org.
 * doExecute finds each org's variety-method cost centers and groups the completion bills already
 * collected for them by business type, then hands off to getVarietySourceBills. That method walks
 * the three ranges in RANGES order. For each range it fetches the source bills for the cost
 * centers configured for that range, builds or updates completion bills, and passes the leftover
 * existing bills to deleteFactnedBillForNoSrource. New and changed bills are appended to the
 * shared completion context's factnedBills list together with add and update counts. Later ranges
 * and orgs read that same list to skip source entries that were already taken.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.EntityPropertyHelper;
import kd.macc.cad.common.helper.ImportInitCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.UUIDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 品种法 完工产量归集引入
 */
@Deprecated
public class AcaCompletionImportDataForPZAction extends AbstractCompletionAction {
    /**
     * Instance logger, used only for progress and skip messages; nothing here reads it for control
     * flow.
     */
    private Log logger = LogFactory.getLog(AcaCompletionImportDataForPZAction.class);

    /**
     * Range codes processed in this exact order; because each range appends to the context's
     * factnedBills, an entry claimed by an earlier range is skipped by later ones.
     */
    private static final String[] RANGES = {"WIPCOMPELETE", "PRODUCTCOMPELETE", "WWGRK"};

    /**
     * Entry point; runs once per accounting org found in the context and returns early for an org
     * with no variety-method cost centers, without stopping the others.
     */
    @Override
    protected void doExecute() {
        // 核算组织对应的成本中心
        Map<Long, Set<Long>> acctOrgCostCentersMap = getCompletionContext().getAcctOrgCostCentersMap();

        // Keyed by the org id as a string followed by a costing-method suffix, so one org can hold
        // separate cost center lists per method.
        Map<String, List<Long>> orgMethodCostCenters = getCompletionContext().getOrgMethodCostCenters();
        // 生产组织
        List<Long> manuOrgs = getCompletionContext().getCompletionArgs().getManuOrgs();

        // 订单分录id
        List<Long> mftOrderEntryIds = getCompletionContext().getCompletionArgs().getMftOrderEntryIds();
        // Passed unchanged to every lookup and stored on each generated bill as appnum.
        String appNum = getCompletionContext().getCompletionArgs().getAppNum();

        acctOrgCostCentersMap.forEach((org, costCenters) -> {
            // Builds the lookup key, for example org 100 gives "100" concatenated with the
            // variety-method suffix, and reads only that org's variety cost centers.
            List<Long> varietyCostCenters = orgMethodCostCenters.get(String.valueOf(org).concat(CostObjectEnum.BIZTYPE_PZ.getValue()));
            // With no variety cost centers this org is skipped; the return leaves only the lambda,
            // so the loop continues with the next org.
            if (CadEmptyUtils.isEmpty(varietyCostCenters)) {
                logger.info("核算组织:{},成本中心大小:{},未找到品种法、分步法成本中心", org, costCenters.size());
                return;
            }
            getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取品种法成本中心", "AcaCompletionImportDataForPZAction_0", "macc-cad-mservice"));
            // Called once per org with that org's list, so the report receives the list of each
            // org in map iteration order.
            getCompletionContext().getCollectReport().setPzCostCenters(varietyCostCenters);
            getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到品种法成本中心%s个。", "AcaCompletionImportDataForPZAction_22", "macc-cad-mservice"), varietyCostCenters.size()));

            // Ids of completion bills already collected for this org and its variety cost centers;
            // they drive update-versus-insert decisions further down.
            List<Long> existsCompletionIds = getExistsCompletion(org, varietyCostCenters, manuOrgs, null, appNum);
            // 查出已归集的单按业务类型归类
            Map<String, List<DynamicObject>> typeSourceBillsMap = getTypeSourceBillsCompletionMap(existsCompletionIds);

            // typeSourceBillsMap is built fresh per org and is then split by range inside this
            // call.
            getVarietySourceBills(org, varietyCostCenters, manuOrgs, mftOrderEntryIds, typeSourceBillsMap, appNum);
        });
    }

    /**
     * Fetches the range settings for the org, then handles each range with its own cost center
     * list, reusing the parameter variable for that list.
     */
    private void getVarietySourceBills(Long org, List<Long> varietyCostCenters, List<Long> manuOrgs, List<Long> mftOrderEntryIds,
                                       Map<String, List<DynamicObject>> typeSourceBillsMap, String appNum) {
        // Maps each range code to the cost centers configured to collect it; an absent range code
        // means that range is skipped.
        Map<String, List<Long>> rangeCcsMap = getInnerSys(org, varietyCostCenters, appNum);
        // With no range configuration at all, a REMIND status is logged and no range is processed,
        // not even the final progress refresh.
        if (rangeCcsMap == null || rangeCcsMap.isEmpty()) {
            getCompletionContext().getCollectReport().logStatusChange(CollectStatus.REMIND,
                    ResManager.loadKDString("未获取到完工产量归集单据范围，品种法完工产量归集结束。", "AcaCompletionImportDataForPZAction_3", "macc-cad-mservice"));
            logger.info("核算组织{}，成本中心{}，未设置成本归集参数", org, varietyCostCenters);
            return;
        }
        String[] ranges = RANGES;
        logger.info("品种法-完工产量归集开始。");
        // A fresh empty map is created per range, so a range that is skipped hands nothing to the
        // deletion step.
        for (String range : ranges) {
            // 源单id-分录id 对应已归集的完工产量归集单
            Map<String, DynamicObject> idEntryIdCompleteMap = Maps.newHashMapWithExpectedSize(8);
            switch (range) {
                case "WIPCOMPELETE":// 完工入/退库单
                    // The incoming varietyCostCenters is overwritten here, so the fetch, the bill
                    // generation and the logging below all use only the cost centers configured
                    // for this range.
                    varietyCostCenters = rangeCcsMap.get(range);
                    if (varietyCostCenters == null || varietyCostCenters.isEmpty()) {
                        break;
                    }
                    // Existing completion bills of both the stock-in and the return type are
                    // merged into one map keyed "sourceBillId-entryId", because both bill types
                    // are fetched together below.
                    idEntryIdCompleteMap = groupEntryIdCompleteMap(typeSourceBillsMap, Arrays.asList("WIPCOMPELETE", "WIPCOMPELETEBACK"));
                    getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("品种法-获取完工入/退库单", "AcaCompletionImportDataForPZAction_6", "macc-cad-mservice"));
                    DynamicObject[] wgrkSourceBills = getWgrkSourceBill(org, varietyCostCenters, manuOrgs, appNum);
                    getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("品种法：获取到完工入/退库单%s条。", "AcaCompletionImportDataForPZAction_23", "macc-cad-mservice"), wgrkSourceBills == null ? 0 : wgrkSourceBills.length));
                    // The entry entity name is passed so getCenterByBill can resolve cost centers
                    // from the fields of this bill type; matched keys are removed from
                    // idEntryIdCompleteMap during generation.
                    generateWgrkCompletion(org, varietyCostCenters, wgrkSourceBills, "im_mdc_mftmanuinbill", idEntryIdCompleteMap, appNum);
                    // Receives whatever keys generation did not remove. That includes existing
                    // bills whose source entry was not returned, and also entries skipped before
                    // the removal step for lacking a cost record, cost center or cost object.
                    deleteFactnedBillForNoSrource(idEntryIdCompleteMap);
                    break;
                case "PRODUCTCOMPELETE": // 生产入/退库单
                    // Same overwrite as the first range, but written as a positive check; an empty
                    // list falls through to the break.
                    varietyCostCenters = rangeCcsMap.get(range);
                    if (varietyCostCenters != null && !varietyCostCenters.isEmpty()) {
                        // Production stock-in and return bills share one lookup map, in the same
                        // way as the completion stock-in case.
                        idEntryIdCompleteMap = groupEntryIdCompleteMap(typeSourceBillsMap, Arrays.asList("PRODUCTCOMPELETE",
                                "PRODUCTCOMPELETEBACK"));
                        refreshProgress(ResManager.loadKDString("生产入/退库单正在处理中。", "AcaCompletionImportDataForPZAction_9", "macc-cad-mservice"), 1, 0, true);

                        getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("品种法-获取生产入/退库单", "AcaCompletionImportDataForPZAction_10", "macc-cad-mservice"));
                        DynamicObject[] scrkSourceBills = getScrkSourceBill(org, varietyCostCenters, manuOrgs, appNum);
                        getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("品种法：获取到生产入/退库单%s条。", "AcaCompletionImportDataForPZAction_24", "macc-cad-mservice"), scrkSourceBills == null ? 0 : scrkSourceBills.length));
                        // Production bills go through generateScrkCompletion instead of the shared
                        // stock-in generator; the final false is passed through as given.
                        generateScrkCompletion(org, varietyCostCenters, scrkSourceBills, idEntryIdCompleteMap, appNum, false);

                        // The leftovers are deleted only after generation has removed the entries
                        // it matched.
                        deleteFactnedBillForNoSrource(idEntryIdCompleteMap);
                        refreshProgress(ResManager.loadKDString("品种法的数据处理中，生产入/退库单处理完成。", "AcaCompletionImportDataForPZAction_12", "macc-cad-mservice"), 1, 0, true);
                    }
                    break;
                case "WWGRK": // 委外完工入/退库单
                    // The outsourced range uses its own cost center list; when it is empty,
                    // neither the progress messages nor the deletion step run.
                    varietyCostCenters = rangeCcsMap.get(range);
                    if (varietyCostCenters == null || varietyCostCenters.isEmpty()) {
                        break;
                    }
                    // Only one business type is looked up here, because outsourced returns are not
                    // split into a separate type.
                    idEntryIdCompleteMap = groupEntryIdCompleteMap(typeSourceBillsMap, Collections.singletonList("WWGRK"));
                    refreshProgress(ResManager.loadKDString("品种法的数据处理中，正在处理委外完工入/退库单。", "AcaCompletionImportDataForPZAction_13", "macc-cad-mservice"), 1, 0, true);

                    getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("品种法-获取委外完工入/退库单", "AcaCompletionImportDataForPZAction_14", "macc-cad-mservice"));
                    DynamicObject[] wwWgrkSourceBills = getWwWgrkSourceBill(org, varietyCostCenters, manuOrgs, appNum);
                    getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("品种法：获取到委外完工入/退库单%s条。", "AcaCompletionImportDataForPZAction_25", "macc-cad-mservice"), wwWgrkSourceBills == null ? 0 : wwWgrkSourceBills.length));

                    // This reuses the stock-in generator. Outsourced bills differ only in how the
                    // cost center and manufacturing org are resolved from the entry's receiving
                    // org.
                    generateWgrkCompletion(org, varietyCostCenters, wwWgrkSourceBills, "im_mdc_omcmplinbill", idEntryIdCompleteMap, appNum);
                    deleteFactnedBillForNoSrource(idEntryIdCompleteMap);

                    refreshProgress(ResManager.loadKDString("品种法的数据处理中，委外完工入/退库单处理完成。", "AcaCompletionImportDataForPZAction_16", "macc-cad-mservice"), 1, 0, true);
                    break;
                default:
                    break;
            }
        }

        // Runs once all three ranges are done, whether or not any of them had cost centers.
        refreshProgress(ResManager.loadKDString("品种法的数据处理完成。", "AcaCompletionImportDataForPZAction_4", "macc-cad-mservice"), 21, 0, false);
        logger.info("品种法-完工产量归集结束。");
    }

    /**
     * 完工入/退库单：生成完工产量归集单
     *
     * @param sourceBills          来源单
     * @param entryEntity          单据分录实体
     * @param idEntryIdCompleteMap 源单id-分录id 对应的已归集完工产量归集单
     * @param appNum               应用编码
     */
    private void generateWgrkCompletion(Long org, List<Long> varietyCostCenters, DynamicObject[] sourceBills,
                                        String entryEntity, Map<String, DynamicObject> idEntryIdCompleteMap, String appNum) {
        // Builds or refreshes one completion bill per eligible source entry and adds the results
        // to the shared context. Nothing is persisted in this method.
        getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("品种法-生成完工产量归集单", "AcaCompletionImportDataForPZAction_17", "macc-cad-mservice"));
        // With no source bills only a report line is written; the context counts are left
        // untouched.
        if (CadEmptyUtils.isEmpty(sourceBills)) {
            getCompletionContext().getCollectReport().logCheckDesc(ResManager.loadKDString("品种法-获取完工入/退库单数量为0，生成结束。", "AcaCompletionImportDataForPZAction_18", "macc-cad-mservice"));
            logger.info("核算组织{}，对应的成本中心{}，找不到源单，归集结束", org, varietyCostCenters);
            return;
        }
        // Cost records grouped by source entry id; an entry with no record is skipped before any
        // cost center lookup.
        Map<Long, List<DynamicObject>> costSyncInfoMap = ImportInitCostHelper.getEntryCostRecordMap(sourceBills);
        // Import date scopes for the org, which getCenterByBill uses to limit the cost center
        // candidates.
        List<Map<String, Date>> importScopeDate = getCompletionContext().getOrgImportScopeDate().get(org);
        // 成本中心
        Map<String, List<DynamicObject>> costInfo = getCenterByBill(entryEntity, sourceBills, varietyCostCenters, importScopeDate);

        // 物料和成本对象数据
        Map<String, DynamicObject> existCostObjectByFactnedBills =
                getCostObjectMapBySrcMaterial(org, varietyCostCenters, sourceBills, false);
        // Without any material-to-cost-object mapping no entry could match, so the whole batch
        // ends here and no counts are reported.
        if (CadEmptyUtils.isEmpty(existCostObjectByFactnedBills)) {
            logger.info("未找到物料和成本核算对象对应关系，完工入/退库单归集结束");
            return;
        }
        // The context's list holds bills produced earlier in this run by other ranges or orgs. Its
        // "sourcebill-sourcebillentry" keys mark entries that are already claimed.
        List<DynamicObject> factnedBills = getCompletionContext().getFactnedBills();
        // 待保存的单据编码
        Set<String> willSaveBillNoSet = factnedBills.stream().map(o -> o.getLong("sourcebill") + "-" + o.getLong("sourcebillentry")).collect(Collectors.toSet());
        // One user and one timestamp are shared by every bill built in this call, as auditor,
        // creator and their dates.
        Long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        List<DynamicObject> factnedBill = new ArrayList<>();
        // These counts cover only this call and are added to the context totals at the end.
        int updNum = 0;
        int addNum = 0;
        // 存放了物料id
        Set<Long> materialSet = new HashSet<>();
        for (DynamicObject sourceBill : sourceBills) {
            //来源单id
            Long sourceBillId = sourceBill.getLong("id");
            // 单据审核日期
            Date auditDate = sourceBill.getDate("auditdate");
            // The book date, not the audit date, picks the cost center version that applies on
            // that date.
            Date bookDate = sourceBill.getDate("bookdate");
            String sourceBillNo = sourceBill.getString("billno");
            // 单据类型
            String billType = sourceBill.getString("invscheme.billform.number");
            // 单据分录的属性
            Set<String> billentrySet = EntityPropertyHelper.getEntryPropertys(billType, "billentry");
            DynamicObjectCollection manuBillEntry = sourceBill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : manuBillEntry) {
                // Entry ids key both the cost record map and the existing-bill map.
                Long entryId = entry.getLong("id");
                // Source entries without a cost record are skipped.
                if (CollectionUtils.isEmpty(costSyncInfoMap.get(entryId))) {
                    logger.info("品种法生产完工产量归集单，未获取到核算成本记录。当前生成完工产量归集单结束,源单id{}", sourceBill.getPkValue());
                    continue;
                }
                // The key has the same "sourceId-entryId" form as the context list and
                // idEntryIdCompleteMap, so one key serves the duplicate check, the update lookup
                // and the removal.
                String key = sourceBillId + "-" + entryId;
                DynamicObject factned = null;
                DynamicObject centerInfo = null;
                String completetype = "";
                Long manuorg = 0L;
                // A new bill number is made from the source number, the entry Seq and five random
                // uppercase characters; it is also reassigned on updates.
                String billNo = sourceBill.getString("billno") + "-" + entry.getString("Seq") + "-" + UUIDUtils.getUUIDN(5).toUpperCase();
                /*如果存在于其他成本中心下,该单归集过*/
                if (willSaveBillNoSet.contains(key)) {
                    logger.info("完工产量归集-源单{}行号{}已在其他成本中心下引入，该单引入结束！", sourceBill.getString("billno"), entry.getString("Seq"));
                    continue;
                }
                // Stock-in cost center fallback order is production org, then work center, then
                // the entry's production department if the form has one and it is filled,
                // otherwise the header business department. Each candidate key is "id@entityType".
                if ("im_mdc_mftmanuinbill".equals(billType)) {
                    // 存在的取参数，不存在的取源单
                    // 取生产组织
                    centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(sourceBill.getLong("productionorg.id") + "@" + "bos_org"));
                    if (centerInfo == null) {
                        //取工作中心
                        centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(entry.getLong("workcenterid.id") + "@" + "mpdm_workcentre"));
                    }
                    if (centerInfo == null) {
                        //取生产部门
                        if (billentrySet.contains("producedept")) {
                            if (!CadEmptyUtils.isEmpty(entry.getDynamicObject("producedept"))) {
                                centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(entry.getLong("producedept.id") + "@" + "bos_adminorg"));
                            } else {
                                //取业务部门
                                centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(sourceBill.getLong("bizdept.id") + "@" + "bos_adminorg"));
                            }
                        } else {
                            //取业务部门
                            centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(sourceBill.getLong("bizdept.id") + "@" + "bos_adminorg"));
                        }
                    }
                    manuorg = sourceBill.getDynamicObject("productionorg").getLong("id");
                    completetype = "WIPCOMPELETE";
                }
                // Returns use the same fallback order, except that the department branch depends
                // only on whether the form has the producedept property.
                if ("im_mdc_mftreturnbill".equals(billType)) {
                    // 存在的取参数，不存在的取源单
                    // 取生产组织
                    centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(sourceBill.getLong("productionorg.id") + "@" + "bos_org"));
                    if (centerInfo == null) {
                        //取工作中心
                        centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(entry.getLong("workcenterid.id") + "@" + "mpdm_workcentre"));
                    }
                    // The department lookup runs only when both the org and the work center gave
                    // no match for the book date.
                    if (centerInfo == null) {
                        //取生产部门
                        if (billentrySet.contains("producedept")) {
                            centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(entry.getLong("producedept.id") + "@" + "bos_adminorg"));
                        } else {
                            //取业务部门
                            centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(sourceBill.getLong("bizdept.id") + "@" + "bos_adminorg"));
                        }
                    }
                    // The manufacturing org for return entries also comes from the header
                    // production org.
                    manuorg = sourceBill.getDynamicObject("productionorg").getLong("id");
                    completetype = "WIPCOMPELETEBACK";
                }
                // 委外完工入/退库
                if ("im_mdc_omcmplinbill".equals(billType)) {
                    // 存在的取参数，不存在的取源单 取收货组织
                    centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(entry.getLong("entryreqorg.id") + "@" + "bos_org"));
                    if (centerInfo == null) {
                        //取生产部门
                        centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(entry.getLong("producedept.id") + "@" + "bos_adminorg"));
                    }
                    // For outsourced entries the receiving org is used as the manufacturing org.
                    manuorg = entry.getDynamicObject("entryreqorg").getLong("id");
                    completetype = "WWGRK";
                }
                // An unknown bill type leaves centerInfo null as well, so such entries end up here
                // with an error recorded under "billno@Seq".
                if (centerInfo == null) {
                    logger.info("完工产量归集-源单{}行号{}未匹配上成本中心来源，该单引入结束！", sourceBill.getString("billno"), entry.getString("Seq"));
                    getCompletionContext().logErrorMsg(sourceBill.getString("billno").concat("@").concat(entry.getString("Seq")),
                            ResManager.loadKDString("未匹配上成本中心来源。", "AcaCompletionImportDataForPZAction_19", "macc-cad-mservice"));
                    continue;
                }
                //组装数据
                Long orgId = Long.valueOf(centerInfo.getLong("orgid"));
                // The resolved cost center id becomes part of the cost object key and is stored on
                // the bill.
                Long csCen = centerInfo.getLong("id");
                // The version stays 0 unless the material enables versions, so materials without
                // versions match cost objects keyed with version 0.
                Long version = 0L;
                if (entry.getBoolean("material.masterid.isenablematerialversion")) {
                    version = entry.getLong("mversion.id");
                }
                Long material = entry.getLong("material.masterid.masterid");
                // The cost-relevant auxiliary property is resolved from the material and the
                // entry's auxpty before it is put into the key.
                Long auxpty = CostObjectHelper.getEffectCostAuxpty(CostObjectHelper.getMaterialById(material),
                        entry.getDynamicObject("auxpty"));
                // 归集单分录对应的成本对象的key值
                String matKey = org + "@" + csCen + "@" + material + "@" + version + "@" + auxpty;
                // The key has the form org@costCenter@material@version@auxpty, for example
                // "100@200@300@0@0"; with no match the entry is skipped.
                DynamicObject costObject = existCostObjectByFactnedBills.get(matKey);
                if (costObject == null) {
                    logger.info("完工产量归集-没有对应成本核算对象，源单{}引入赋值结束", sourceBill.getString("billno"));
                    continue;
                }
                // This is computed before the remove below, so it still tells whether creator
                // fields must be set.
                boolean isNewBill = !idEntryIdCompleteMap.containsKey(key);
                // 分录已引入
                if (idEntryIdCompleteMap.containsKey(key)) {
                    logger.info("源单分录已归集，校验是否需要修改");
                    // The key is removed first, so even an unchanged bill is kept out of the
                    // deletion step that follows generation.
                    factned = idEntryIdCompleteMap.remove(key);
                    Date srcAuditDate = factned.getDate("nsrcauditdate");
                    // An existing bill is rewritten only when the source audit date differs from
                    // the one stored when it was last built.
                    if (srcAuditDate.compareTo(auditDate) == 0) {
                        logger.info("源单{}未改变，跳过", sourceBillNo);
                        continue;
                    }
                    // The existing bill object is modified in place and counted as an update.
                    updNum++;
                } else {
                    // A new completion bill is created empty, and every field is filled below.
                    factned = BusinessDataServiceHelper.newDynamicObject("cad_factnedoutputbill");
                    addNum++;
                }

                factned.set("billno", billNo);
                // The business and book dates go through getBizDate, while sourcebiztime keeps the
                // raw source timestamp.
                factned.set("bizdate", getBizDate(sourceBill.getDate("biztime")));
                factned.set("bookdate", getBizDate(sourceBill.getDate("bookdate")));
                factned.set("appnum", appNum);

                // The primary keys are parsed from their string form to long values for the source
                // link fields.
                factned.set("sourcebill", Long.parseLong(sourceBill.getPkValue().toString()));
                factned.set("sourcebillentry", Long.parseLong(entry.getPkValue().toString()));

                factned.set("sourcebiztime", sourceBill.getDate("biztime"));
                factned.set("producttype", entry.getString("producttype"));
                factned.set("qualitystatus", entry.getString("qualitystatus"));


                // The material master id is written to both material fields and also gathered for
                // setGradeProdGroup.
                long masterId = entry.getLong("material.masterid.masterid");
                factned.set("material_id", masterId);
                factned.set("material", masterId);
                materialSet.add(masterId);
                factned.set("baseunit", entry.getLong("baseunit.id"));
                // The completed quantity is the entry's base quantity, and the cost object row
                // below repeats it.
                BigDecimal completeqty = entry.getBigDecimal("baseqty");
                factned.set("completeqty", completeqty);

                factned.set("warehouse", entry.getLong("warehouse.id"));
                factned.set("location", entry.getLong("location.id"));

                factned.set("batch", entry.getString("lotnumber"));
                factned.set("wareinorg", entry.getLong("owner.id"));
                // Each bill is stamped as audited by the current user at build time.
                factned.set("billstatus", "C");

                // 审核
                factned.set("auditor", userId);
                factned.set("auditdate", now);
                factned.set("invtype", entry.getLong("invtype.id"));
                // srcauditdate holds a value derived from the audit and book dates, while
                // nsrcauditdate keeps the raw audit date that the change check compares against.
                factned.set("srcauditdate", DateUtils.getPriceDate(sourceBill.getDate("auditdate"),
                        sourceBill.getDate("bookdate")));
                factned.set("nsrcauditdate", sourceBill.getDate("auditdate"));

                factned.set("org_id", org);
                factned.set("org", org);
                factned.set("costcenter_id", csCen);
                factned.set("costcenter", csCen);
                factned.set("manuorg_id", manuorg);
                factned.set("manuorg", manuorg);

                // The creator and create time are set only for new bills, so updates keep their
                // original values.
                if (isNewBill) {
                    factned.set("creator", userId);
                    factned.set("createtime", now);
                }
                factned.set("srcbilltype", billType);
                factned.set("completetype", completetype);
                // 成本对象分录
                DynamicObjectCollection entryentity = factned.getDynamicObjectCollection("entryentity");
                // The entry rows are cleared so an updated bill holds exactly one cost object row,
                // not the rows left from its earlier build.
                entryentity.clear();
                DynamicObject newEntity = entryentity.addNew();
                newEntity.set("costobject", costObject.getLong("id"));
                newEntity.set("qty", entry.getBigDecimal("baseqty"));

                // The version and auxpty come from the matched cost object, not from the source
                // entry.
                factned.set("version", costObject.getLong("bomversion"));
                factned.set("auxpty", costObject.getLong("auxpty"));
                factnedBill.add(factned);

            }
            logger.info("完工产量归集源单:{}引入赋值结束", sourceBill.getString("billno"));
        }
        // The counts are reported even when nothing was built; they are 0 here, because every
        // counted bill is also added to the list.
        if (CadEmptyUtils.isEmpty(factnedBill)) {
            getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("品种法的生成完工产量归集单：新增%1$s条，更新%2$s条。", "AcaCompletionImportDataForPZAction_21", "macc-cad-mservice"),
                    addNum, updNum));
            logger.info("完工产量归集-没有需要引入的单据");
            return;
        }
        // Product group data is filled in for the gathered materials before the bills are handed
        // to the context.
        if (!materialSet.isEmpty()) {
            setGradeProdGroup(materialSet, factnedBill);
        }
        // The context totals are the sum over all ranges and orgs in the run.
        getCompletionContext().setAddNum(getCompletionContext().getAddNum() + addNum);
        getCompletionContext().setUpdateNum(getCompletionContext().getUpdateNum() + updNum);
        // Appending here makes these entries visible to the duplicate check of later calls.
        getCompletionContext().getFactnedBills().addAll(factnedBill);
        getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("品种法的生成完工产量归集单：新增%1$s条，更新%2$s条。", "AcaCompletionImportDataForPZAction_21", "macc-cad-mservice"),
                addNum, updNum));
    }
}

/*
 * Builds completed-output collection records (cad_factnedoutputbill) from the in-stock bills
 * im_mdc_mftmanuinbill and im_mdc_omcmplinbill. It covers the order-costing cost centers of each
 * accounting organization held in the completion context. doExecute resolves, per organization,
 * the bill ranges, outsourcing prices and cost types, then hands each range to importData.
 * importData loads the source bills for one manufacturing organization at a time under a
 * distributed lock. dealManuInBill matches every source entry to audited planned-output bills and
 * creates or updates one record per entry, queuing it in the context. The stale-record deletions
 * then remove records whose source no longer qualifies and subtract their quantities from planned
 * output before the queued records are saved and the queue is cleared.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.OutSourcePrice;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.EntityPropertyHelper;
import kd.macc.cad.common.helper.ImportInitCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 完工产量归集旧引入处理器，已废弃
 */
@Deprecated
public class CompletionImportDataAction extends AbstractCompletionAction {

    /**
     * Instance logger used for progress traces, skipped entries and the chunked batch summary in
     * importData.
     */
    private Log logger = LogFactory.getLog(CompletionImportDataAction.class);

    @Override
    protected void doExecute() {
        // 加载核算组织-成本中心
        Map<Long, Set<Long>> acctOrgCostCentersMap = getCompletionContext().getAcctOrgCostCentersMap();
        // All run arguments come from the shared completion context; mftOrderEntryIds switches
        // both the plan lookup and the deletion strategy further down.
        String appNum = getCompletionContext().getCompletionArgs().getAppNum();
        List<Long> manuOrgs = getCompletionContext().getCompletionArgs().getManuOrgs();
        List<Long> mftOrderEntryIds = getCompletionContext().getCompletionArgs().getMftOrderEntryIds();
        Map<String, Object> collectParamMap = getCompletionContext().getCompletionArgs().getCollectParamMap();
        // 【k:组织+生产成本核算方式 | v:成本中心】map
        Map<String, List<Long>> orgMethodCostCenters = getCompletionContext().getOrgMethodCostCenters();
        for (Map.Entry<Long, Set<Long>> orgAndCostCenter : acctOrgCostCentersMap.entrySet()) {
            Long accountOrg = orgAndCostCenter.getKey();
            // The lookup key is the organization id text with the BIZTYPE_RO value appended
            // directly, with no separator, matching how getOrgMethodCostCenters keys its map.
            List<Long> orderCostCenters = orgMethodCostCenters.get(String.valueOf(accountOrg).concat(CostObjectEnum.BIZTYPE_RO.getValue()));
            if (CadEmptyUtils.isEmpty(orderCostCenters)) {
                return;
            }
            getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取工单成本法成本中心", "CompletionImportDataAction_0", "macc-cad-mservice"));
            // The order-costing cost centers are written to the collect report before they are
            // narrowed by bill range below.
            getCompletionContext().getCollectReport().setReProCostCenters(orderCostCenters);
            getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到工单成本法成本中心%s个。",
                    "CompletionImportDataAction_26", "macc-cad-mservice"), orderCostCenters.size()));
            // 按单据范围获取成本中心
            Map<String, List<Long>> rangeCcsMap = getInnerSys(accountOrg, orderCostCenters, appNum);
            // 获取委外标准价格
            Map<Long, String> outSourcePrice = getOutSourcePrice(accountOrg, appNum);

            // 获取当前组织下，所有委外生产组织的成本类型id
            Map<String, Long> accountManuorgAndCosttype = getCosttypeMap(manuOrgs);
            //获取当前组织下的所有委外产品的有效标准价格
            Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice = getOurPriceMap(accountManuorgAndCosttype);
            // With no bill-range setting for these cost centers the run is marked REMIND and the
            // method ends without importing anything.
            if (rangeCcsMap == null || rangeCcsMap.size() == 0) {
                getCompletionContext().getCollectReport().logStatusChange(CollectStatus.REMIND,
                        ResManager.loadKDString("未获取到完工产量归集单据范围，工单法完工产量归集结束。", "CompletionImportDataAction_3", "macc-cad-mservice"));
                logger.info("核算组织{}，成本中心{}，未设置成本归集参数", accountOrg, orderCostCenters);
                return;
            }
            // Ranges are processed in a fixed order: production completions first, then outsourced
            // completions, each with the cost centers configured for that range only.
            String[] ranges = new String[]{"WIPCOMPELETE", "WWGRK"};
            for (String range : ranges) {
                switch (range) {
                    case "WIPCOMPELETE":
                        // orderCostCenters is reassigned here, so each range replaces the list
                        // rather than narrowing the organization-wide one.
                        orderCostCenters = rangeCcsMap.get(range);
                        if (orderCostCenters == null || orderCostCenters.isEmpty()) {
                            continue;
                        }
                        // WIPCOMPELETE ranges read im_mdc_mftmanuinbill; the outsourcing price and
                        // cost-type maps are passed along but are only consulted for outsourced
                        // bill types.
                        importData(accountOrg, orderCostCenters, manuOrgs, mftOrderEntryIds, outSourcePrice,
                                accountManuorgAndCosttype, costtypeAndMaterialAndOutPrice,
                                "im_mdc_mftmanuinbill", appNum, collectParamMap);
                        break;
                    case "WWGRK":
                        orderCostCenters = rangeCcsMap.get(range);
                        if (orderCostCenters == null || orderCostCenters.isEmpty()) {
                            continue;
                        }
                        // WWGRK ranges read im_mdc_omcmplinbill, whose entries carry the
                        // requesting organization used as the manufacturing organization.
                        importData(accountOrg, orderCostCenters, manuOrgs, mftOrderEntryIds, outSourcePrice,
                                accountManuorgAndCosttype, costtypeAndMaterialAndOutPrice,
                                "im_mdc_omcmplinbill", appNum, collectParamMap);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles one bill range for one accounting organization. Source bill ids come back grouped
     * first by bill type and then by manufacturing organization, and each group is processed in
     * its own lock, import, stale-delete and save cycle.
     */
    private void importData(Long accountOrg, List<Long> costCenters, List<Long> manuOrgs, List<Long> mftorderentryids, Map<Long, String> outSourcePrice, Map<String, Long> accountManuorgAndCosttype,
                            Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice, String entityName, String appNum, Map<String, Object> collectParamMap) {
        // 处理引入
        // 【k:billType单据类型 | v:<生产组织id，完工入库单id列表>】map
        Map<String, Map<Long, Set<Long>>> resultBillMap = getManuBill(entityName, accountOrg, costCenters, manuOrgs, mftorderentryids, appNum, collectParamMap);
        // The lambda runs groups one after another, so the context's factned list only ever holds
        // a single group's records when save is called.
        resultBillMap.forEach((billtype, manuOrgAndBillIds) -> {
            for (Map.Entry<Long, Set<Long>> manuOrgAndBills : manuOrgAndBillIds.entrySet()) {
                Long manuOrgId = manuOrgAndBills.getKey();
                Set<Long> sourceBillIds = manuOrgAndBills.getValue();

                // 按应用、核算组织、生产组织加锁，避免并发归集
                String lockId = "CompletionImportDataAction@" + appNum + "@" +
                        accountOrg + "@" + manuOrgId;
                // The lock key is "CompletionImportDataAction@" + appNum + "@" + accountOrg + "@"
                // + manuOrgId, for example CompletionImportDataAction@sca@100@200. Two runs for
                // the same application, organization and manufacturing organization therefore
                // exclude each other.
                DLock lock = DLock.create(lockId);
                try {
                    // tryLock does not wait; if another run holds the lock this manufacturing
                    // organization is skipped for this run with only an info log, and no error is
                    // reported.
                    boolean tryLock = lock.tryLock();
                    if (!tryLock) {
                        logger.info("完工产量归集-存在锁：" + lockId);
                        continue;
                    }
                    DynamicObject[] sourceBills = BusinessDataServiceHelper.load(sourceBillIds.toArray(), EntityMetadataCache.getDataEntityType(entityName));
                    // 完工产量归集
                    dealManuInBill(accountOrg, costCenters, Collections.singletonList(manuOrgId), sourceBills, outSourcePrice,
                            accountManuorgAndCosttype, costtypeAndMaterialAndOutPrice, entityName, billtype, appNum);
                    // 删除源单不存在的完工产量归集
                    deleteFactnedBillForNoSrource(accountOrg, costCenters, Collections.singletonList(manuOrgId), sourceBillIds, mftorderentryids, entityName, billtype, appNum);
                    String tmp = String.format(ResManager.loadKDString("完工产量归集，开始归集。源单类型：%1$s，核算组织：%2$s，实体：%3$s，成本中心：%4$s，生产组织：%5$s，符合条件的源单：%6$s。",
                            "CompletionImportDataAction_22", "macc-cad-mservice"), billtype, accountOrg, entityName, costCenters.toString(),
                            manuOrgs == null ? "null" : manuOrgs.toString(), sourceBillIds.toString());
                    // Long id lists are logged in 8000-character slices. For example, a
                    // 17000-character message prints as two 8000-character slices followed by the
                    // last 1000 characters.
                    while (tmp.length() > 8000) {
                        logger.info("完工产量归集-归集拼接：" + tmp.substring(0, 8000));
                        tmp = tmp.substring(8000, tmp.length());
                    }
                    logger.info("完工产量归集-归集拼接：" + tmp);
                    List<DynamicObject> factnedBills = getCompletionContext().getFactnedBills();
                    // Records queued by dealManuInBill are persisted here and the queue is
                    // cleared, so the next group starts with an empty list.
                    save(factnedBills, getCompletionContext().getCollectReport());
                    getCompletionContext().getFactnedBills().clear();
                } catch (Exception ex) {
                    throw ex;
                } finally {
                    // The lock is released in finally, so an exception from import, deletion or
                    // save still frees it before it propagates.
                    if (lock != null) {
                        lock.close();
                    }
                }
            }
        });
    }


    /**
     * 删除源单不存在的完工产量归集
     */
    private void deleteFactnedBillForNoSrource(Long accountOrg, List<Long> costCenters, List<Long> manuOrgId, Set<Long> resultIds, List<Long> mftorderentryids, String entityName,
                                               String billtype, String appNum) {
        // Reports and accumulates how many stale records were removed for this group. The strategy
        // depends on whether the run targets specific order entries.
        int delNum = 0;
        getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("请检查本批是否有需要删除的单据。",
                "CompletionImportDataAction_15", "macc-cad-mservice"));
        // Without order entry ids, records are removed when their source bill is no longer among
        // resultIds; with them, records are removed when their source bill is not audited.
        if (CadEmptyUtils.isEmpty(mftorderentryids)) {
            delNum = deleteFactBillForNotExistSourceBill(accountOrg, costCenters, manuOrgId, resultIds, billtype, appNum);
        } else {
            delNum = deleteFactBillForNotExistSourceBillWIP(accountOrg, mftorderentryids, entityName, billtype, appNum);
        }
        // delNum accumulates across all groups and ranges in the context rather than being reset
        // per call.
        getCompletionContext().setDelNum(getCompletionContext().getDelNum() + delNum);
        getCompletionContext().getCollectReport().logCheckDesc(
                String.format(ResManager.loadKDString("检查本批需要删除单据%s条。",
                        "CompletionImportDataAction_27", "macc-cad-mservice"), delNum));
    }


    /**
     * Turns one batch of loaded source bills into queued collection records. Plans and existing
     * records are fetched first, stale or changed existing records are sorted out, and cost
     * centers are resolved per entry. Each entry's quantity is split over matching plan bills,
     * with cost rows added for sca and absorption bills built for outsourced entries. Absorption
     * bills are saved here, while the collection records are only queued in the context.
     */
    private void dealManuInBill(Long accountOrg, List<Long> costCenters, List<Long> manuOrgs,
                                DynamicObject[] sourceBills, Map<Long, String> outSourcePrice,
                                Map<String, Long> accountManuorgAndCosttype, Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice, String entityName,
                                String srcBillType, String appNum) {
        // 获取计划产量归集单据

        getCompletionContext().getCollectReport().logReportDetail(String.format(
                ResManager.loadKDString("分批处理源单数据，本批源单%s条。",
                        "CompletionImportDataAction_28", "macc-cad-mservice"), sourceBills.length));
        // Plans are loaded for the whole batch once and then scanned for every source entry in the
        // loop below.
        DynamicObject[] planBills = getPlanBySourceBill(sourceBills, appNum, getCompletionContext().getCompletionArgs().getMftOrderEntryIds());
        // 查询当前已存在的完工归集单
        DynamicObject[] exitFacts = null;
        // When specific order entries are targeted, existing records are narrowed to the cost
        // objects of the loaded plans. This keeps records for other cost objects out of the stale
        // check in dealExitsData.
        if (!CadEmptyUtils.isEmpty(getCompletionContext().getCompletionArgs().getMftOrderEntryIds())) {
            Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(planBills.length);
            for (DynamicObject obj : planBills)
                costobjectIds.add(obj.getLong("costobject.id"));
            exitFacts = getExitFact(accountOrg, costCenters, manuOrgs, srcBillType, appNum, costobjectIds);
        } else {
            exitFacts = getExitFact(accountOrg, costCenters, manuOrgs, srcBillType, appNum, null);
        }
        //已存在的完工产量归集单，引入日志需要进行更新
        Map<String, DynamicObject> changeFactMap = new HashMap<>(16);
        //已存在的完工产量归集单，本次生成的单据，编号必须唯一
        List<String> existBillNos = new ArrayList<>(10);
        // 处理已存在的数据 - 有些数据要删除
        Set<String> existsIds = dealExitsData(sourceBills, planBills, exitFacts, changeFactMap, existBillNos);

        // The import date scope configured for the accounting organization limits which
        // cost-center mappings getCenterByBill returns.
        List<Map<String, Date>> importScopeDate = (List) getCompletionContext().getOrgImportScopeDate().get(accountOrg);
        // 获取所有 成本中心类型 和 企业 或 成本中心
        Map<String, List<DynamicObject>> costInfo = getCenterByBill(entityName, sourceBills, costCenters, importScopeDate);
        List<DynamicObject> factnedBill = new ArrayList<>();
        // Cost sync records keyed by source entry id; an entry with none is skipped before any
        // record is built.
        Map<Long, List<DynamicObject>> costSyncInfoMap = ImportInitCostHelper.getEntryCostRecordMap(sourceBills);
        //已使用的生产资源吸收单编号
        Set<String> existResoureceBillNos = new HashSet<>(16);
        //委外产品生产入库单可能产生对应的生产资源吸收单
        List<DynamicObject> outPutAbsorbList = new ArrayList<>(10);
        // Shared across every entry of the batch and handed to
        // ImportInitCostHelper.createEntryCost on each call.
        Map<Long, List<DynamicObject>> orgCostaccountMap = Maps.newHashMapWithExpectedSize(10);

        for (DynamicObject manu : sourceBills) {
            logger.info("完工产量归集-源单{}引入赋值开始", manu.getString("billno"));
            // The bill type is read from the bill's inventory scheme form rather than taken from
            // entityName, so return bills (im_mdc_mftreturnbill) are recognised and handled
            // separately.
            String billType = manu.getString("invscheme.billform.number");
            // 是否非退回
            boolean notBack = true;
            DynamicObjectCollection manuBillEntry = manu.getDynamicObjectCollection("billentry");
            Set<String> billentrySet = EntityPropertyHelper.getEntryPropertys(billType, "billentry");
            for (DynamicObject entry : manuBillEntry) {
                List<DynamicObject> costSyncInfos = costSyncInfoMap.get(entry.getLong("id"));
                if (CollectionUtils.isEmpty(costSyncInfos)) {
                    logger.info("源单{}没有生成成本核算记录!", manu.getString("billno"));
                    continue;
                }
                // The record number is derived from the source. For example, appNum "sca", bill
                // "X1" and entry seq 2 give "WGRK-SCA-X1-2", so re-importing the same entry
                // produces the same number.
                String billNo = "WGRK-" + appNum.toUpperCase() + "-" + manu.getString("billno") + "-" + entry.getString("Seq");
                // sourceId has the same "billid-entryid" form as the keys built in dealExitsData,
                // which lets the existence checks compare them directly.
                String sourceId = manu.getString("id") + "-" + entry.getString("id");
                Date bookDate = manu.getDate("bookdate");
                // 跳过已经引入的
                boolean isNeedChangeData = changeFactMap.containsKey(sourceId);
                // An already imported entry is rebuilt only when its source audit date changed;
                // otherwise it is left untouched.
                if (existsIds.contains(sourceId) && !isNeedChangeData) {
                    logger.info("源单{}已引入且没有变更。", manu.getString("billno"));
                    continue;
                }
                //跳过并发导致已生成的编码
                if (!existsIds.contains(sourceId) && existBillNos.contains(billNo)) {
                    logger.info("生成的归集单单据编号{}已存在。", billNo);
                    continue;
                }
                DynamicObject factned = BusinessDataServiceHelper.newDynamicObject("cad_factnedoutputbill");
                //修改记录
                if (changeFactMap.containsKey(sourceId)) {
                    // For a changed entry the existing record is reused and overwritten in place,
                    // keeping its id, creator and create time.
                    factned = changeFactMap.get(sourceId);
                }
                if (!isNeedChangeData) {
                    factned.set("id", ID.genLongId());
                }

                factned.set("billno", billNo);

                DynamicObject centerInfo = null;
                Long manuorg = 0L;
                if ("im_mdc_mftmanuinbill".equals(billType)) {
                    // Cost center resolution for completions tries the production organization,
                    // then the entry's work center, then the produce department, or the bill's
                    // business department when the entry lacks a producedept field. costInfo keys
                    // take the form "id@entity", for example "1001@bos_org", and each lookup is
                    // matched against the bookDate.
                    centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(manu.getLong("productionorg.id") + "@" + "bos_org"));
                    if (centerInfo == null) {
                        centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(entry.getLong("workcenterid.id") + "@" + "mpdm_workcentre"));
                    }
                    if (centerInfo == null) {
                        if (billentrySet.contains("producedept")) {
                            centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(entry.getLong("producedept.id") + "@" + "bos_adminorg"));
                        } else {
                            centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(manu.getLong("bizdept.id") + "@" + "bos_adminorg"));
                        }
                    }
                    // The header's production organization becomes manuorg, which the outsourced
                    // price filter and the lock grouping rely on.
                    manuorg = manu.getDynamicObject("productionorg").getLong("id");
                    factned.set("completetype", "WIPCOMPELETE");
                }
                if ("im_mdc_mftreturnbill".equals(billType)) {
                    // 归集给成本中心
                    centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(manu.getLong("productionorg.id") + "@" + "bos_org"));
                    if (centerInfo == null) {
                        centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(entry.getLong("workcenterid.id") + "@" + "mpdm_workcentre"));
                    }
                    if (centerInfo == null) {
                        if (billentrySet.contains("producedept")) {
                            centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(entry.getLong("producedept.id") + "@" + "bos_adminorg"));
                        } else {
                            centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(manu.getLong("bizdept.id") + "@" + "bos_adminorg"));
                        }
                    }
                    notBack = false;
                    manuorg = manu.getDynamicObject("productionorg").getLong("id");
                    factned.set("completetype", "WIPCOMPELETEBACK");
                }

                if ("im_mdc_omcmplinbill".equals(billType)) {
                    // Outsourced completions resolve by the entry's requesting organization, then
                    // its produce department, then its work center.
                    centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(entry.getLong("entryreqorg.id") + "@" + "bos_org"));
                    if (centerInfo == null) {
                        centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(entry.getLong("producedept.id") + "@" + "bos_adminorg"));
                    }
                    if (centerInfo == null) {
                        centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(entry.getLong("workcenter.id") + "@" + "mpdm_workcentre"));
                    }
                    // For outsourced completions manuorg comes from the entry, not the header, so
                    // one bill can yield records for different manufacturing organizations.
                    manuorg = entry.getDynamicObject("entryreqorg").getLong("id");
                    factned.set("completetype", "WWGRK");
                }
                // Business and book dates keep the source's calendar day and take the current time
                // of day, as computed by getBizDate.
                factned.set("bizdate", getBizDate(manu.getDate("biztime")));
                factned.set("bookdate", getBizDate(manu.getDate("bookdate")));
                factned.set("appnum", appNum);
                factned.set("sourcebill", Long.parseLong(manu.getPkValue().toString()));
                factned.set("sourcebillentry", Long.parseLong(entry.getPkValue().toString()));
                factned.set("sourcebiztime", manu.getDate("biztime"));
                factned.set("producttype", entry.getString("producttype"));
                factned.set("qualitystatus", entry.getString("qualitystatus"));

                // When no cost center matched the date, organization and cost center fall back to
                // 0; the cost center may still be filled from a matched plan below.
                Long acOrg = (centerInfo == null ? 0L : centerInfo.getLong("orgid"));
                Long csCen = (centerInfo == null ? 0L : centerInfo.getLong("id"));

                factned.set("material_id", entry.getLong("material.masterid.id"));
                factned.set("material", entry.getLong("material.masterid.id"));
                factned.set("baseunit", entry.getLong("baseunit.id"));
                BigDecimal completeqty = entry.getBigDecimal("baseqty");
                factned.set("completeqty", completeqty);
                factned.set("warehouse", entry.getLong("warehouse.id"));
                factned.set("location", entry.getLong("location.id"));
                factned.set("batch", entry.getString("lotnumber"));
                factned.set("wareinorg", entry.getLong("owner.id"));
                // Records are written directly as audited ("C") with the current user and time as
                // auditor and audit date.
                factned.set("billstatus", "C");
                factned.set("auditor", Long.valueOf(RequestContext.get().getUserId()));
                factned.set("auditdate", TimeServiceHelper.now());
                // srcauditdate is the price-effective date from DateUtils.getPriceDate and is
                // later checked against outsourcing price validity. nsrcauditdate keeps the raw
                // audit date, which dealExitsData compares to detect changes.
                factned.set("srcauditdate", DateUtils.getPriceDate(manu.getDate("auditdate"), manu.getDate("bookdate")));
                factned.set("nsrcauditdate", manu.getDate("auditdate"));
                factned.set("org_id", acOrg);
                factned.set("org", acOrg);
                factned.set("costcenter_id", csCen);
                factned.set("costcenter", csCen);
                factned.set("manuorg_id", manuorg);
                factned.set("manuorg", manuorg);

                // Creator fields are set only for new records, so an updated record keeps its
                // original creator.
                if (!isNeedChangeData) {
                    factned.set("creator", Long.valueOf(RequestContext.get().getUserId()));
                    factned.set("createtime", TimeServiceHelper.now());
                }
                factned.set("srcbilltype", billType);
                DynamicObjectCollection entryentity = factned.getDynamicObjectCollection("entryentity");
                // Plan rows are always rebuilt from scratch, so a reused record does not keep rows
                // from its previous import.
                entryentity.clear();
                BigDecimal curComplateQty = BigDecimal.ZERO;
                // 标志源单对应的成本对象是否委外
                Map<Long, Boolean> outSourceMaterialMap = new HashMap<>(16);

                for (DynamicObject plan : planBills) {
                    // A plan matches when its cost object's source bill number equals the entry's
                    // manubill, its source row equals the entry's manuentry (null read as ""), and
                    // its material equals the entry's master material.
                    if (plan.getString("costobject.srcbillnumber").equals(entry.getString("manubill")) &&
                            (entry.getString("manuentry") == null ? "" : entry.getString("manuentry")).equals(
                                    String.valueOf(plan.getInt("costobject.srcbillrow"))) &&
                            plan.getLong("material.id") == entry.getLong("material.masterid.id")) {

                        // Plans are added only while the running total is below the entry
                        // quantity. For example, with quantity 10 and matching plans of 6 and 6
                        // both are added (0<10, then 6<10), giving 12, and any third plan is
                        // skipped; doDiff later trims the excess.
                        if (curComplateQty.abs().compareTo(completeqty.abs()) < 0) {
                            DynamicObject newEntity = entryentity.addNew();
                            // With no date-matched cost center the header takes the cost center of
                            // each matched plan, so the last matched plan wins.
                            if (csCen.equals(0L)) {
                                factned.set("costcenter", plan.getLong("costcenter.id"));
                            }
                            newEntity.set("plannedoutput", plan);

                            if (centerInfo != null && centerInfo.getLong("id") != plan.getLong("costobject.costcenter.id")) {
                                logger.info("完工产量归集成本中心与成本核算对象上的成本中心不一致，写入发生成本中心。");
                            }
                            newEntity.set("costobject", plan.getLong("costobject.id"));
                            // 分录原字段 - 版本和辅助属性
                            DynamicObject costobject = plan.getDynamicObject("costobject");
                            if (costobject != null) {
                                DynamicObject bomVersion = costobject.getDynamicObject("bomversion");
                                if (bomVersion != null) {
                                    // Version and auxiliary property on the header come from the
                                    // matched plans' cost objects, so with several plans the last
                                    // non-null value is kept.
                                    factned.set("version", bomVersion.getLong("id"));
                                }
                                DynamicObject auxpty = costobject.getDynamicObject("auxpty");
                                if (auxpty != null) {
                                    factned.set("auxpty", auxpty.getLong("id"));
                                }
                                // 获取成本对象的产品和是否委外
                                long materialId = costobject.getLong("material.id");
                                boolean isOutSource = costobject.getBoolean("isoutsource");
                                // Records, per product material, whether its cost object is
                                // outsourced; createEntryCost receives this map for the sca cost
                                // rows.
                                outSourceMaterialMap.put(materialId, isOutSource);
                            }
                            BigDecimal qty = plan.getBigDecimal("qty");
                            curComplateQty = curComplateQty.add(qty);
                            // Return bills store the plan quantity negated, while curComplateQty
                            // still accumulates the positive value.
                            newEntity.set("qty", notBack ? qty : BigDecimal.ZERO.subtract(qty));
                        }
                    }
                }
                // sca 应用需创建成本明细分录，须在 doDiff 之前
                if ("sca".equals(appNum)) {
                    // Cost rows must exist before doDiff. An entry for which createEntryCost
                    // produces no rows is reported as an error and not queued.
                    DynamicObjectCollection entryEntity = factned.getDynamicObjectCollection("entrycost");
                    entryEntity.clear();
                    ImportInitCostHelper.createEntryCost(factned, costSyncInfos, outSourcePrice, outSourceMaterialMap, orgCostaccountMap);
                    DynamicObjectCollection entrycost = factned.getDynamicObjectCollection("entrycost");
                    if (CadEmptyUtils.isEmpty(entrycost)) {
                        getCompletionContext().logErrorMsg(manu.getString("billno").concat("@").concat(entry.getString("seq")),
                                ResManager.loadKDString("未找到源单对应的物料成本信息。", "CompletionImportDataAction_18", "macc-cad-mservice"));
                        logger.info("未找到源单对应的物料成本信息，创建entrycost失败，引入失败，源单:{}", manu.getString("billno"));
                        continue;
                    }
                }
                // After doDiff the row quantities sum exactly to the entry quantity. In the 6 + 6
                // example the first row becomes 6 + (10 − 12) = 4.
                doDiff(completeqty, entryentity, notBack);
                //产品对应的委外标准价格，包括发生对象
                Set<OutSourcePrice> effectOutSourcePrices = new HashSet<>(16);
                if ("im_mdc_omcmplinbill".equals(billType)) {
                    for (Map.Entry<String, Long> ele : accountManuorgAndCosttype.entrySet()) {
                        // Keys look like "costaccount-manuorg", for example "11-5"; a manuorg of 0
                        // marks a cost type that applies to every manufacturing organization.
                        String[] split = ele.getKey().split("-");
                        Long costaccount = Long.valueOf(split[0]);
                        Long manuorgId = Long.valueOf(split[1]);
                        if (manuorgId != 0L && !manuorgId.equals(factned.getLong("manuorg"))) {
                            continue;
                        }
                        Long costtype = ele.getValue();
                        // 物料id
                        Long material = factned.getLong("material");
                        // 产品对应的所有委外标准价格集合
                        Date srcAuditDate = factned.getDate("srcauditdate");
                        // costtype: 产品id-生效区间OutSourcePrice
                        Map<Long, Set<OutSourcePrice>> materialAndOutPrice = costtypeAndMaterialAndOutPrice.get(costtype);
                        // productId: 生效区间list
                        Set<OutSourcePrice> outSourcePrices = materialAndOutPrice.computeIfAbsent(material, v -> new HashSet<>(16));
                        for (OutSourcePrice materialPrice : outSourcePrices) {
                            //是否在价格生效范围内
                            if (srcAuditDate.getTime() >= materialPrice.getEffectDate().getTime()
                                    && srcAuditDate.getTime() < materialPrice.getExpDate().getTime()) {
                                effectOutSourcePrices.add(materialPrice);
                                DynamicObject resourceAbsorb = buildResourceAbsorbBill(factned, entryentity, costaccount, materialPrice);
                                // An absorption bill is kept only when it has rows, and its number
                                // is derived from the record's billno with existResoureceBillNos
                                // tracking numbers already used.
                                if (resourceAbsorb.getDynamicObjectCollection("entryentity").size() > 0) {
                                    resourceAbsorb.set("billno", getResourceAbsorbBillno(factned.getString("billno"), "1", existResoureceBillNos, 1));
                                    outPutAbsorbList.add(resourceAbsorb);
                                }

                            }
                        }
                        // Used numbers are cleared per cost account key, so numbering restarts for
                        // each cost type.
                        existResoureceBillNos.clear();
                    }
                }
                if (entryentity.size() > 0) {
                    // An outsourced entry with no effective price is reported and dropped, even
                    // though plans matched, and is counted neither as added nor as updated.
                    if (effectOutSourcePrices.size() == 0 && "im_mdc_omcmplinbill".equals(billType)) {
                        getCompletionContext().logErrorMsg(manu.getString("billno").concat("@").concat(entry.getString("seq")),
                                ResManager.loadKDString("委外产量归集未维护产品委外标准价目表。", "CompletionImportDataAction_30", "macc-cad-mservice"));
                        continue;
                    }
                    factnedBill.add(factned);
                    if (isNeedChangeData) {
                        // Update and add counters are kept in the context and accumulate across
                        // batches.
                        getCompletionContext().setUpdateNum(getCompletionContext().getUpdateNum() + 1);
                    } else {
                        getCompletionContext().setAddNum(getCompletionContext().getAddNum() + 1);
                    }
                } else {
                    // An entry that matched no plan is reported as an error and not queued.
                    getCompletionContext().logErrorMsg(manu.getString("billno").concat("@").concat(entry.getString("seq")),
                            ResManager.loadKDString("未找到已审核的计划产量归集。", "CompletionImportDataAction_19", "macc-cad-mservice"));
                }
            }
            logger.info("完工产量归集-源单{}引入赋值结束", manu.getString("billno"));
        }
        // Absorption bills are saved only when at least one record was queued; the records
        // themselves are saved later by importData from the context list.
        if (!CadEmptyUtils.isEmpty(factnedBill) && factnedBill.size() > 0) {
            SaveServiceHelper.save(outPutAbsorbList.toArray(new DynamicObject[0]));
            getCompletionContext().getFactnedBills().addAll(factnedBill);
            getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("分批处理源单数据，新增或修改完工产量归集单%s条。", "CompletionImportDataAction_29", "macc-cad-mservice"),
                    factnedBill.size()));
        } else {
            getCompletionContext().getCollectReport().logStatusChange(CollectStatus.REMIND,
                    ResManager.loadKDString("本批没有需要导入的单据。", "CompletionImportDataAction_20", "macc-cad-mservice"));
            logger.info("完工产量归集-没有需要引入的单据");
        }
    }

    /**
     * 处理已存在的数据
     */
    private Set<String> dealExitsData(DynamicObject[] sourceBill, DynamicObject[] planBills,
                                      DynamicObject[] exitFacts, Map<String, DynamicObject> changeFactMap, List<String> existBillNos) {
        // Splits the existing records for the batch into still-valid, changed and stale. Stale
        // records, meaning those holding a plan row whose plan is not among this batch's audited
        // plans, are deleted together with their change records. Settled ones go to the context
        // update list. The returned set holds the source keys that still count as imported.
        Set<Long> exitsPlanIds = new HashSet<>(200);
        Set<String> exitsSourceIds = new HashSet<>(200);
        Map<Long, Date> dateMap = new HashMap(16);
        for (DynamicObject manu : sourceBill) {
            // Audit dates of the current source bills, keyed by bill id, for detecting records
            // whose source was re-audited.
            dateMap.put(manu.getLong("id"), manu.getDate("auditdate"));
        }
        // With no existing records the empty set is returned and the output maps stay empty.
        if (exitFacts.length == 0) {
            return exitsSourceIds;
        }
        for (DynamicObject exitFact : exitFacts) {
            exitsSourceIds.add(exitFact.getString("sourcebill") + "-" + exitFact.getString("sourcebillentry"));
            // Every existing billno is recorded, including records later deleted here, so
            // dealManuInBill will not reuse those numbers in this batch.
            existBillNos.add(exitFact.getString("billno"));
        }
        Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(exitFacts);

        for (DynamicObject planBill : planBills) {
            exitsPlanIds.add(planBill.getLong("id"));
        }
        // 需要删除的完工归集
        Set<Long> deleteData = new HashSet<>(16);
        Set<Long> deleteSrcData = new HashSet<>(16);
        List<DynamicObject> costChangeRecords = new ArrayList<>(10);
        for (DynamicObject fact : exitFacts) {
            String factKey = fact.getString("sourcebill") + "-" + fact.getString("sourcebillentry");
            DynamicObjectCollection entryentity = fact.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                // A single plan row missing from the loaded plans marks the whole record for
                // deletion and removes its key from the valid set.
                if (!exitsPlanIds.contains(entry.getDynamicObject("plannedoutput").getLong("id"))) {
                    deleteData.add(fact.getLong("id"));
                    deleteSrcData.add(fact.getLong("sourcebill"));
                    exitsSourceIds.remove(factKey);
                    // Records whose cost object CostObjectHelper.isSettlement reports true are
                    // also handed to the context's update list after deletion.
                    if (CostObjectHelper.isSettlement(entry.getDynamicObject("costobject").getLong("id"))) {
                        costChangeRecords.add(fact);
                    }
                } else {
                    // 源单审核日期变化时需要更新
                    Long srcBillId = fact.getLong("sourcebill");
                    Date nsrcAuditDate = fact.getDate("nsrcauditdate");
                    // A record is queued for update only when both audit dates are known and
                    // differ; a null on either side leaves it unchanged.
                    if (nsrcAuditDate != null && dateMap.get(srcBillId) != null
                            && nsrcAuditDate.compareTo(dateMap.get(srcBillId)) != 0) {
                        changeFactMap.put(factKey, idEntryIdCompleteMap.get(factKey));
                    }
                }
            }
        }
        // 删除不存在的数据
        if (!CadEmptyUtils.isEmpty(deleteData) && !CadEmptyUtils.isEmpty(deleteSrcData)) {
            // deleteFactned reduces the related plans' totals before deleting, and delChangeRecord
            // then receives the affected source bill ids.
            deleteFactned(deleteData);
            delChangeRecord(deleteSrcData);
        }
        getCompletionContext().getUpdateFactnedBills().addAll(costChangeRecords);
        return exitsSourceIds;
    }

    /**
     * 按照当前时间处理业务日期
     */
    @Override
    protected Object getBizDate(Date date) {
        // With no source date the current time is returned as is. Otherwise the source's date is
        // kept and hour, minute and second are copied from now; for example a source date at
        // 00:00:00 and a current time of 14:30:05 give the same date at 14:30:05.
        if (date == null) {
            return TimeServiceHelper.now();
        }
        Calendar now = Calendar.getInstance();
        now.setTime(TimeServiceHelper.now());
        Calendar bizTime = Calendar.getInstance();
        bizTime.setTime(date);
        bizTime.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        bizTime.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
        bizTime.set(Calendar.SECOND, now.get(Calendar.SECOND));
        return bizTime.getTime();
    }

    /**
     * 调整完工产量归集分录分配
     */
    @Override
    protected void doDiff(BigDecimal completeqty, DynamicObjectCollection entryentity, Boolean notBack) {
        // Moves the rounding gap between the entry quantity and the sum of plan rows onto a single
        // row. For normal bills that is the largest positive row; for returns the start value is
        // the first row, so the row closest to zero among negatives is chosen.
        if (entryentity.size() == 0) {
            return;
        }
        BigDecimal maxVal = BigDecimal.ZERO;
        BigDecimal sumVal = BigDecimal.ZERO;
        BigDecimal curVal = BigDecimal.ZERO;
        int index = 0;
        for (int i = 0; i < entryentity.size(); i++) {
            curVal = entryentity.get(i).getBigDecimal("qty");
            sumVal = sumVal.add(curVal);
            if (!notBack) {
                // 退回的，遍历出绝对值最小的
                if (i == 0) {
                    maxVal = curVal;
                }
            }
            // Strictly greater only, so on ties the earliest row keeps the adjustment, as with two
            // rows of 6 where row 0 is chosen.
            if (maxVal.compareTo(curVal) < 0) {
                maxVal = curVal;
                index = i;
            }
        }
        // The selected row becomes its own value plus (completeqty − sum); for quantity 10 and
        // rows 4 and 5 the second row becomes 5 + (10 − 9) = 6.
        entryentity.get(index).set("qty", maxVal.add(completeqty.subtract(sumVal)));
    }

    /**
     * 获取所有该核算组织和成本中心相关的完工量
     */
    private DynamicObject[] getExitFact(Long accountOrg, List<Long> costCenters, List<Long> manuOrgs, String billType, String appNum, Set<Long> costobjectIds) {
        // Maps the source bill type to the stored completetype; any type other than the two
        // production bills is treated as outsourced (WWGRK).
        String completetype = "";
        if ("im_mdc_mftmanuinbill".equals(billType)) {
            completetype = "WIPCOMPELETE";
        } else if ("im_mdc_mftreturnbill".equals(billType)) {
            completetype = "WIPCOMPELETEBACK";
        } else {
            completetype = "WWGRK";
        }
        // An empty organization is replaced by -1 so that the filter matches nothing instead of
        // every organization.
        QFilter qfOrg = new QFilter("org", "=", CadEmptyUtils.isEmpty(accountOrg) ? -1L : accountOrg);
        QFilter qfCostCenter = new QFilter("costcenter", "in", costCenters);
        QFilter qfAppnum = new QFilter("appnum", "=", appNum);
        QFilter qfSource = new QFilter("completetype", "=", completetype);
        QFilter manuOrgQf = null;
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            manuOrgQf = new QFilter("manuorg", "in", manuOrgs);
        }
        // The cost object restriction is chained onto the cost center filter, so both conditions
        // apply through that single QFilter.
        if (costobjectIds != null)
            qfCostCenter.and("entryentity.costobject", "in", costobjectIds);
        //导入时间范围
        QFilter qfbizTime = SysParamHelper.getImportTimeScope(accountOrg, "bookdate", appNum);
        // The field list includes the entry and cost rows because dealExitsData reads plan rows
        // and reused records are overwritten and saved in full.
        String fields = "id,billno,bizdate,bookdate,appnum,org,manuorg,costcenter,srcauditdate,sourcebillentry,sourcebill," +
                "sourcebiztime,nsrcauditdate,billstatus,material,baseunit,version,auxpty,invtype,gradeprodgroup,completeqty," +
                "warehouse,location,batch,producttype,qualitystatus,wareinorg,srcauxpty," +
                "completetype,entrycost,entrycost.costaccount,entrycost.period,entrycost.costtype,entrycost.element," +
                "entrycost.subelement,entrycost.currency,entrycost.stdprice,entrycost.amount," +
                "entrycost.srcsyncdate,entryentity,entryentity.plannedoutput,entryentity.costobject," +
                "entryentity.qty,entryentity.lastqty,creator,createtime,modifier,modifytime,auditor,auditdate,srcbilltype";
        DynamicObject[] load = BusinessDataServiceHelper.load("cad_factnedoutputbill", fields,
                new QFilter[]{qfOrg, manuOrgQf, qfCostCenter, qfbizTime, qfAppnum, qfSource});
        return load;
    }

    /**
     * 获取源单对应的所有计划产量归集单
     */
    private DynamicObject[] getPlanBySourceBill(DynamicObject[] sourceBill, String appNum, List<Long> mftOrderEntryIds) {
        // Collects manufacturing bill numbers and master materials from every entry of the batch
        // to load candidate plans in one query.
        Set<String> manubi = new HashSet<>();
        Set<Long> materialIds = new HashSet<>();
        for (DynamicObject source : sourceBill) {
            DynamicObjectCollection billentry = source.getDynamicObjectCollection("billentry");
            billentry.forEach(entry -> {
                manubi.add(entry.getString("manubill"));
                materialIds.add(entry.getLong("material.masterid.id"));
            });
        }
        // Only audited ("C") plans of the same application are loaded, and their cost object must
        // have rule "SN" and a source bill number in the collected set.
        QFilter qfCostObject = new QFilter("costobject.rule", "=", "SN");
        QFilter qfCostObjectSource = new QFilter("costobject.srcbillnumber", "in", manubi.toArray());
        QFilter qfMaterial = new QFilter("material", "in", materialIds.toArray());
        QFilter qfBillStatu = new QFilter("billstatus", "=", "C");
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            // When order entries are targeted, plans are further limited to those order entries
            // through their sourcebillentry.
            qfCostObjectSource.and("sourcebillentry", "in", mftOrderEntryIds);
        }
        DynamicObject[] planBills = BusinessDataServiceHelper.load("cad_plannedoutputbill", "id,accountorg.id,costobject.srcbillnumber,"
                        + "costobject.srcbillrow,material.id,costobject.id,costcenter.id,qty",
                new QFilter[]{qfCostObject, qfCostObjectSource, qfMaterial, qfBillStatu, qfAppNum}, null);
        return planBills;
    }

    /***
     * 根据源单分录id分组
     */
    private Map<String, DynamicObject> groupEntryIdCompleteMap(DynamicObject[] exitFacts) {
        // Indexes records by "sourcebill-sourcebillentry"; if two share a key the later one in the
        // array wins.
        Map<String, DynamicObject> resultMap = new HashMap(16);
        if (CadEmptyUtils.isEmpty(exitFacts)) {
            return resultMap;
        }
        for (DynamicObject fact : exitFacts) {
            resultMap.put(fact.getString("sourcebill") + "-" + fact.getString("sourcebillentry"), fact);
        }
        return resultMap;
    }

    /**
     * 根据计划产量归集和分录，反查
     */
    private Set<Long> getNotExitsPlanned(DynamicObjectCollection exitFacts) {
        // Returns ids of the given rows whose "plan" id no longer exists in cad_plannedoutputbill.
        // Plan ids that are still found are removed from the map, and the fact ids left under the
        // remaining keys form the result.
        Set<Long> resultIds = new HashSet<>(16);
        Map<Long, Set<Long>> exitsMap = new HashMap<>(16);
        for (DynamicObject fact : exitFacts) {
            exitsMap.computeIfAbsent(fact.getLong("plan"), s -> new HashSet<>(16)).add(fact.getLong("id"));
        }
        if (exitsMap.size() == 0) {
            return resultIds;
        }
        QFilter idQf = new QFilter("id", "in", exitsMap.keySet());
        DynamicObjectCollection planneds = QueryServiceHelper.query("cad_plannedoutputbill", "id", new QFilter[]{idQf});
        for (DynamicObject plannd : planneds) {
            if (CadEmptyUtils.isEmpty(exitsMap.get(plannd.getLong("id")))) {
                continue;
            }
            exitsMap.remove(plannd.getLong("id"));
        }
        for (Set<Long> values : exitsMap.values()) {
            resultIds.addAll(values);
        }
        return resultIds;
    }

    @Override
    public void deleteFactned(Set<Long> deleteIds) {
        QFilter filter = new QFilter("id", "in", deleteIds);
        // The query flattens to one row per plan row of each record, so quantities are summed per
        // planned output across all deleted records.
        DynamicObjectCollection factOutputs = QueryServiceHelper.query("cad_factnedoutputbill", "id,entryentity.plannedoutput plannedoutputid,entryentity.qty qty", new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(factOutputs)) {
            return;
        }
        Map<Long, BigDecimal> planAndQty = new HashMap<>(16);
        for (DynamicObject factOutput : factOutputs) {
            long plannedoutputid = factOutput.getLong("plannedoutputid");
            if (planAndQty.get(plannedoutputid) == null) {
                planAndQty.put(plannedoutputid, factOutput.getBigDecimal("qty"));
            } else {
                BigDecimal qty = planAndQty.get(plannedoutputid).add(factOutput.getBigDecimal("qty"));
                planAndQty.put(plannedoutputid, qty);
            }
        }
        DynamicObject[] plannedOutputs = BusinessDataServiceHelper.load(planAndQty.keySet().toArray(), EntityMetadataCache.getDataEntityType("cad_plannedoutputbill"));
        //无对应的计划产量归集，可直接删除
        if (CadEmptyUtils.isEmpty(plannedOutputs)) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cad_factnedoutputbill"), deleteIds.toArray(new Long[0]));
            return;
        }
        //总数量减去删除的产量
        for (DynamicObject plan : plannedOutputs) {
            BigDecimal deleteQty = planAndQty.get(plan.getLong("id"));
            BigDecimal planQty = plan.getBigDecimal("qty");
            // The deleted quantity is taken back from the plan's in-stock total and the WIP
            // quantity is recomputed. For example, plan 100, total 80 and deleted 30 give total 50
            // and WIP 50; total 120 with deleted 10 gives 110, which is at least 100, so WIP is 0.
            BigDecimal totalinqty = plan.getBigDecimal("totalinqty").subtract(deleteQty);
            BigDecimal wipqty = planQty.subtract(totalinqty);
            if (totalinqty.compareTo(planQty) >= 0) {
                wipqty = BigDecimal.ZERO;
            }
            plan.set("totalinqty", totalinqty);
            plan.set("wipqty", wipqty);
        }
        // Plans are updated before the records are deleted, so the totals never count quantities
        // of records already gone.
        SaveServiceHelper.update(plannedOutputs);
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cad_factnedoutputbill"), deleteIds.toArray(new Long[0]));
    }

    /**
     * Deletes records in scope whose source bill is not among the bills of the current group and
     * returns the number of distinct records removed.
     */
    private int deleteFactBillForNotExistSourceBill(Long accountOrg, List<Long> costCenters, List<Long> manuOrgs, Set<Long> resultBill, String billtype, String appNum) {
        String completetype = "";
        if ("im_mdc_mftmanuinbill".equals(billtype)) {
            completetype = "WIPCOMPELETE";
        } else if ("im_mdc_mftreturnbill".equals(billtype)) {
            completetype = "WIPCOMPELETEBACK";
        } else {
            completetype = "WWGRK";
        }
        // With no current source bills every record in scope is removed through deleteAll, and the
        // method then returns 0 so that those removals are not added to the deleted count.
        if (CadEmptyUtils.isEmpty(resultBill)) {
            deleteAll(accountOrg, costCenters, completetype, appNum);
            return 0;
        }
        QFilter qfOrg = new QFilter("org", "=", CadEmptyUtils.isEmpty(accountOrg) ? -1L : accountOrg);
        QFilter qfCostCenter = new QFilter("costcenter", "in", costCenters);
        QFilter qfSourceBill = new QFilter("sourcebill", "not in", resultBill);
        QFilter qfSource = new QFilter("completetype", "=", completetype);
        QFilter qfManuOrg = null;
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            qfManuOrg = new QFilter("manuorg", "in", manuOrgs);
        }
        QFilter qfAppnum = new QFilter("appnum", "=", appNum);
        // Unlike getExitFact, this scope applies the import time range to bizdate, and the source
        // filter is also chained onto it.
        QFilter qfbizTime = SysParamHelper.getImportTimeScope(accountOrg, "bizdate", appNum);
        qfbizTime = qfbizTime.and(qfSourceBill);
        String selectfield = "id,org,billno,costcenter,sourcebill,sourcebillentry,bizdate biztime,bookdate,sourcebiztime," +
                "producttype producttype,qualitystatus qualitystatus,material material.masterid.id,baseunit.id unit.id,version.id mversion.id,auxpty.id," +
                "completeqty,warehouse.id,location.id,batch lotnumber,wareinorg.id productionorg.id,srcauditdate," +
                "entryentity.id entryid, entryentity.plannedoutput.id plan,entryentity.costobject costobject,entryentity.qty qty";
        // 查询源单已不在本批结果中的完工产量归集
        DynamicObjectCollection factBillForNotExistSourceBills = QueryServiceHelper.query("cad_factnedoutputbill", selectfield,
                new QFilter[]{qfOrg, qfCostCenter, qfManuOrg, qfSourceBill, qfSource, qfAppnum, qfbizTime});
        //收集成本计算进行中的数据
        List<DynamicObject> costChangeRecords = new ArrayList<>(10);

        Set<Long> factIdsByDel = new HashSet<>(16);
        Set<Long> srcIdsByDel = new HashSet<>(16);
        for (DynamicObject factBillForNotExistSourceBill : factBillForNotExistSourceBills) {
            factIdsByDel.add(factBillForNotExistSourceBill.getLong("id"));
            srcIdsByDel.add(factBillForNotExistSourceBill.getLong("sourcebill"));
            // Settled records are collected for the context's deleted list, which is separate from
            // the update list used in dealExitsData.
            if (CostObjectHelper.isSettlement(factBillForNotExistSourceBill.getLong("costobject"))) {
                costChangeRecords.add(factBillForNotExistSourceBill);
            }
        }
        if (!CadEmptyUtils.isEmpty(factIdsByDel) && !CadEmptyUtils.isEmpty(srcIdsByDel)) {
            deleteFactned(factIdsByDel);
            delChangeRecord(srcIdsByDel);
        }
        getCompletionContext().getDelFactnedBills().addAll(costChangeRecords);
        return factIdsByDel.size();
    }

    /**
     * Used when specific order entries are targeted. It finds every bill of entityName holding one
     * of those order entries, keeps the non-audited ones, and deletes their collection records
     * regardless of cost center.
     */
    private int deleteFactBillForNotExistSourceBillWIP(Long accountOrg, List<Long> mftorderentryids, String entityName, String billtype, String appNum) {
        List<DynamicObject> costChangeRecords = new ArrayList<>(10);
        String completetype = "";
        if ("im_mdc_mftmanuinbill".equals(billtype)) {
            completetype = "WIPCOMPELETE";
        } else if ("im_mdc_mftreturnbill".equals(billtype)) {
            completetype = "WIPCOMPELETEBACK";
        } else {
            completetype = "WWGRK";
        }
        Set<Long> factIdsByDel = new HashSet<>(16);
        Set<Long> srcIdsByDel = new HashSet<>(16);
        QFilter qfSourceBill = new QFilter("billentry.manuentryid", "in", mftorderentryids);
        // 所有当前子工单的入库单
        List<Object> sourceBillIds = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{qfSourceBill}, null, -1);
        // Bills are fully loaded only to read their status; only bills whose billstatus is not "C"
        // are selected.
        DynamicObject[] srcs = BusinessDataServiceHelper.load(sourceBillIds.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        List<Long> sourceBillsNotAudito = new ArrayList<>(10);
        for (DynamicObject src : srcs) {
            if (!"C".equals(src.getString("billstatus"))) {
                sourceBillsNotAudito.add(src.getLong("id"));
            }
        }
        // When every related source bill is audited nothing is deleted and 0 is returned.
        if (CadEmptyUtils.isEmpty(sourceBillsNotAudito)) {
            return 0;
        }
        String selectfield = "id,org,billno,costcenter,sourcebill,sourcebillentry,bizdate biztime,bookdate,"
                + "producttype producttype,qualitystatus qualitystatus,material material.masterid.id,baseunit.id unit.id,version.id mversion.id,auxpty.id,"
                + "completeqty baseqty,warehouse.id,location.id,batch lotnumber,wareinorg.id productionorg.id,srcauditdate,"
                + "entryentity.id entryid, entryentity.plannedoutput.id plan,entryentity.costobject costobject,entryentity.qty qty";
        QFilter qfSourceType = new QFilter("completetype", "=", completetype);
        QFilter qfAppnum = new QFilter("appnum", "=", appNum);
        QFilter qfSource = new QFilter("sourcebill", "in", sourceBillsNotAudito);
        // The organization only selects the import time scope; no org filter is applied to the
        // records themselves.
        QFilter qfbizTime = SysParamHelper.getImportTimeScope(accountOrg, "bookdate", appNum);
        DynamicObjectCollection sourceBills = QueryServiceHelper.query("cad_factnedoutputbill", selectfield,
                new QFilter[]{qfSource, qfSourceType, qfAppnum, qfbizTime});
        for (DynamicObject sourceBill : sourceBills) {
            factIdsByDel.add(sourceBill.getLong("id"));
            srcIdsByDel.add(sourceBill.getLong("sourcebill"));
            if (CostObjectHelper.isSettlement(sourceBill.getLong("costobject"))) {
                costChangeRecords.add(sourceBill);
            }
        }
        if (!CadEmptyUtils.isEmpty(factIdsByDel) && !CadEmptyUtils.isEmpty(srcIdsByDel)) {
            deleteFactned(factIdsByDel);
            delChangeRecord(srcIdsByDel);
        }
        getCompletionContext().getDelFactnedBills().addAll(costChangeRecords);
        return factIdsByDel.size();
    }

    /**
     * Removes every record of one completion type, organization and cost center set within the
     * bizdate import scope, across all manufacturing organizations, because no manuorg filter is
     * applied.
     */
    private void deleteAll(Long accountOrg, List<Long> costCenters, String completetype, String appNum) {
        QFilter qfSource = new QFilter("completetype", "=", completetype);
        QFilter qfAppnum = new QFilter("appnum", "=", appNum);
        QFilter qfOrg = new QFilter("org", "=", CadEmptyUtils.isEmpty(accountOrg) ? -1L : accountOrg);
        QFilter qfCostCenter = new QFilter("costcenter", "in", costCenters);
        QFilter qfbizTime = SysParamHelper.getImportTimeScope(accountOrg, "bizdate", appNum);
        String selectfield = "id,org,billno,costcenter,sourcebill,sourcebillentry,bizdate biztime,bookdate," +
                "producttype producttype,qualitystatus qualitystatus,material material.masterid.id,baseunit.id unit.id,version.id mversion.id,auxpty.id," +
                "completeqty baseqty,warehouse.id,location.id,batch lotnumber,wareinorg.id productionorg.id,srcauditdate," +
                "entryentity.id entryid, entryentity.plannedoutput.id plan,entryentity.costobject costobject,entryentity.qty qty";
        // 查询范围内的全部完工产量归集
        DynamicObjectCollection plannedBill = QueryServiceHelper.query("cad_factnedoutputbill", selectfield,
                new QFilter[]{qfSource, qfOrg, qfCostCenter, qfbizTime, qfAppnum});
        //收集成本计算进行中的数据
        List<DynamicObject> costChangeRecords = new ArrayList<>(10);
        Set<Long> deleteIds = new HashSet<>(16);
        Set<Long> deleteSrcIds = new HashSet<>(16);
        // Each queried row is one plan row, so ids are collected into sets to remove duplicates
        // before deletion.
        for (DynamicObject fact : plannedBill) {
            deleteIds.add(fact.getLong("id"));
            deleteSrcIds.add(fact.getLong("sourcebill"));
            if (CostObjectHelper.isSettlement(fact.getLong("costobject"))) {
                costChangeRecords.add(fact);
            }
        }
        if (!CadEmptyUtils.isEmpty(deleteIds) && !CadEmptyUtils.isEmpty(deleteSrcIds)) {
            deleteFactned(deleteIds);
            delChangeRecord(deleteSrcIds);
        }
        getCompletionContext().getDelFactnedBills().addAll(costChangeRecords);
    }

    /**
     * 获取成本账簿-生产组织对应的成本类型，未指定生产组织时生产组织记为0
     */
    private Map<String, Long> getCosttypeMap(List<Long> manuOrgs) {
        // Keys take the form "costaccount-manuorg". For example, cost account 11 with manuOrgs [5,
        // 6] yields "11-5" and "11-6"; with no manufacturing organizations it yields "11-0".
        // Combinations with no cost type are left out.
        Map<String, Long> accountManuorgAndCosttype = new HashMap<>();
        Long acctOrgId = getCompletionContext().getCompletionArgs().getAcctOrgId();
        // Cost accounts come from initialised entries of sca_startstdcost for the run's accounting
        // organization, not from the organization being looped in doExecute.
        QFilter startQF = new QFilter("org", "=", acctOrgId);
        startQF.and("entryentity.isinit", "=", Boolean.TRUE);
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount costaccount", startQF.toArray());
        Set<Long> costaccountSet = startStdCosts.stream().map(v -> v.getLong("costaccount"))
                .collect(Collectors.toSet());
        for (Long costaccount : costaccountSet) {
            if (!manuOrgs.isEmpty()) {
                for (Long manuOrg : manuOrgs) {
                    Long costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costaccount, acctOrgId, manuOrg);
                    if (costtypeId != null) {
                        accountManuorgAndCosttype.put(costaccount + "-" + manuOrg, costtypeId);
                    }
                }
                continue;
            }
            Long costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costaccount, acctOrgId, null);
            if (costtypeId != null) {
                accountManuorgAndCosttype.put(costaccount + "-0", costtypeId);
            }
        }
        return accountManuorgAndCosttype;
    }

    /**
     * 获取各组织所有的委外标准价格
     */
    private Map<Long, Map<Long, Set<OutSourcePrice>>> getOurPriceMap(Map<String, Long> accountManuorgAndCosttype) {
        // costtype: <material_id: <>>
        Map<Long, Map<Long, Set<OutSourcePrice>>> costtypeAndMaterialAndOutPrice = new HashMap<>(16);
        // One query per cost type value; cost types shared by several keys are queried again and
        // their map is replaced with an equal result.
        for (Long costtype : accountManuorgAndCosttype.values()) {
            // Only audited ("C") price lists of the given cost type are read; the query returns
            // one row per entry line of each price list.
            QFilter filter = QFilter.of("billstatus ='C' and costtype =?", new Object[]{costtype});
            DynamicObjectCollection allOutSourcePrice = QueryServiceHelper.query("cad_outsourceprice",
                    "id,material,element,subelement,price,effectdate,expdate,keycol,keycolid," +
                            "entryentity.extelement extelement,entryentity.extsubelement extsubelement,entryentity.amount amount", new QFilter[]{filter});
            Map<Long, Set<OutSourcePrice>> map = new HashMap<>();
            for (DynamicObject outPriceDO : allOutSourcePrice) {
                long material = outPriceDO.getLong("material");
                Set<OutSourcePrice> set = map.computeIfAbsent(material, s -> new HashSet<>());
                Long element = outPriceDO.getLong("element");
                Long subElement = outPriceDO.getLong("subelement");
                BigDecimal price = outPriceDO.getBigDecimal("price");
                Date effectDate = outPriceDO.getDate("effectdate");
                Date expDate = outPriceDO.getDate("expdate");
                String keycol = outPriceDO.getString("keycol");
                Long keycolid = outPriceDO.getLong("keycolid");

                //1 主价格，2 扩展要素价格
                OutSourcePrice outSource = new OutSourcePrice(material, 1, element, subElement, price,
                        effectDate, expDate, keycol, keycolid);
                set.add(outSource);

                Long extElement = outPriceDO.getLong("extelement");
                // Rows without an extension element contribute only the main price.
                if (CadEmptyUtils.isEmpty(extElement)) {
                    continue;
                }
                Long extSubElement = outPriceDO.getLong("extsubelement");
                BigDecimal extPrice = outPriceDO.getBigDecimal("amount");
                OutSourcePrice extOutPrice = new OutSourcePrice(material, 2, extElement,
                        extSubElement, extPrice, effectDate, expDate, keycol, keycolid);
                set.add(extOutPrice);
            }
            costtypeAndMaterialAndOutPrice.put(costtype, map);
        }
        return costtypeAndMaterialAndOutPrice;
    }

}

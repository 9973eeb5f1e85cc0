/*
 * Builds or refreshes completed-output collection bills (cad_factnedoutputbill) from production
 * inbound bills for cost centers that use the batch method. doExecute walks each accounting org
 * and its cost centers from the completion context. For each org it loads the batch cost objects,
 * the existing completion bills and the planned-output records. getBatchSourceBills checks the
 * configured collection ranges and loads the source bills; generateScrkCompletion turns each
 * source entry into a new or updated bill. A map of existing bills keyed by source bill and entry
 * is shared along this path: matched entries are removed from it, and what remains is passed to
 * deleteFactnedBillForNoSrource.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.ImportInitCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Completion action for the batch cost method; the base class calls doExecute, and all results go
 * into the shared completion context rather than being saved here.
 */
@Deprecated
public class CompletionImportDataForFPAction extends AbstractCompletionAction {
    private Log logger = LogFactory.getLog(CompletionImportDataForFPAction.class);

    /**
     * Does nothing when the completion args carry any manufacturing-order entry ids; otherwise
     * each accounting org is handled on its own, and a return inside the lambda only skips the
     * current org.
     */
    @Override
    protected void doExecute() {
        Map<Long, Set<Long>> acctOrgCostCentersMap = getCompletionContext().getAcctOrgCostCentersMap();
        Map<String, List<Long>> orgMethodCostCenters = getCompletionContext().getOrgMethodCostCenters();
        List<Long> manuOrgs = getCompletionContext().getCompletionArgs().getManuOrgs();
        String appNum = getCompletionContext().getCompletionArgs().getAppNum();
        if (!CadEmptyUtils.isEmpty(getCompletionContext().getCompletionArgs().getMftOrderEntryIds()))
            return;
        acctOrgCostCentersMap.forEach((org, costCenters) -> {
            // The lookup key is the org id as text followed by the value of
            // CostObjectEnum.BIZTYPE_SO, so only cost centers registered under that combined key
            // count as batch-method centers.
            List<Long> batchCostCenters = orgMethodCostCenters.get(String.valueOf(org).concat(CostObjectEnum.BIZTYPE_SO.getValue()));
            if (CadEmptyUtils.isEmpty(batchCostCenters)) {
                this.logger.info("核算组织:{},成本中心大小:{},未找到分批法成本中心", org, Integer.valueOf(costCenters.size()));
                return;
            }
            getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取分批法成本中心", "CompletionImportDataForFPAction_0", "macc-cad-mservice", new Object[0]));
            getCompletionContext().getCollectReport().setFpCostCenters(batchCostCenters);
            getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到分批法成本中心%s个。", "CompletionImportDataForFPAction_11", "macc-cad-mservice", new Object[0]), new Object[] { Integer.valueOf(batchCostCenters.size()) }));
            DynamicObject[] batchCostObjects = getTypeCostObject(org, batchCostCenters);
            List<DynamicObject> batchObjList = Lists.newArrayList(batchCostObjects);
            if (CadEmptyUtils.isEmpty(batchObjList)) {
                this.logger.info("核算组织:{},成本中心大小:{},未找到成本核算对象", org, Integer.valueOf(batchCostCenters.size()));
                return;
            }
            // These ids limit the planned-output query in getMethodPlanned to this org's batch
            // cost objects.
            Set<Long> costObjectIds = batchObjList.stream().map(dynamicObject -> Long.valueOf(dynamicObject.getLong("id"))).collect(Collectors.toSet());
            List<Long> existsCompletionIds = getExistsCompletion(org, batchCostCenters, manuOrgs, null, appNum);
            Map<String, List<DynamicObject>> typeSourceBillsMap = getTypeSourceBillsCompletionMap(existsCompletionIds);
            // The key is the material master id joined directly to the produce number with no
            // separator, e.g. master id 12 and produce number "P3" give "12P3";
            // generateScrkCompletion must build the same key from each source entry. On a
            // duplicate key the later cost object wins.
            Map<String, DynamicObject> matProNoObjMap = batchObjList.stream().collect(Collectors.toMap(costObject -> String.valueOf(costObject.getDynamicObject("material").getLong("masterid")).concat(costObject.getString("producenum")), costObject -> costObject, (oldData, newData) -> newData));
            DynamicObject[] batchPlans = getMethodPlanned(costObjectIds, appNum);
            if (CadEmptyUtils.isEmpty(batchPlans)) {
                this.logger.info("核算组织:{}根据分批法成本核算对象未找到生成的计划产量归集", org);
                return;
            }
            // Plans are indexed by cost object id so each completion row can find its plan; if two
            // plans share a cost object, the later one is kept.
            Map<Long, DynamicObject> costObjPlanMap = Arrays.<DynamicObject>stream(batchPlans).collect(Collectors.toMap(plan -> Long.valueOf(plan.getLong("costobject.id")), plan -> plan, (oldData, newData) -> newData));
            getBatchSourceBills(org, batchCostCenters, batchPlans, typeSourceBillsMap, matProNoObjMap, costObjPlanMap, appNum);
        });
    }

    
    /**
     * Gets the cost-center ranges and outsource prices, then, for each supported range, loads
     * source bills, builds completion bills and finally hands the unmatched existing bills to
     * deleteFactnedBillForNoSrource.
     */
    private void getBatchSourceBills(Long accountOrg, List<Long> batchCostCenters, DynamicObject[] batchPlans, Map<String, List<DynamicObject>> typeSourceMap, Map<String, DynamicObject> matProNoObjMap, Map<Long, DynamicObject> costObjPlanMap, String appNum) {
        Map<String, List<Long>> rangeCcsMap = getInnerSys(accountOrg, batchCostCenters, appNum);
        Map<Long, String> outSourcePrice = getOutSourcePrice(accountOrg, appNum);
        // With no configured range the report is marked REMIND and no bills are loaded for this
        // org.
        if (rangeCcsMap == null || rangeCcsMap.size() == 0) {
            getCompletionContext().getCollectReport().logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("未获取到配置范围。", "CompletionImportDataForFPAction_3", "macc-cad-mservice", new Object[0]));
            this.logger.info("核算组织{}，成本中心{}，未设置成本归集参数", accountOrg, batchCostCenters);
            return;
        }
        // Only the product-completion range is handled, and batchCostCenters is replaced by the
        // centers configured for that range, so centers outside it are ignored.
        String[] ranges = { "PRODUCTCOMPELETE" };
        for (String range : ranges) {
            batchCostCenters = rangeCcsMap.get(range);
            if (batchCostCenters != null && !batchCostCenters.isEmpty())
                switch (range) {
                    case "PRODUCTCOMPELETE": {
                        // Existing bills of both completion types are merged into one map, so a
                        // source entry that switches between inbound and return still finds its
                        // earlier bill; lookups in generateScrkCompletion use keys of the form
                        // sourceBillId-entryId.
                        Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(typeSourceMap, Arrays.asList(new String[] { "PRODUCTCOMPELETE", "PRODUCTCOMPELETEBACK" }));
                        getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("分批法-获取生入/退库单", "CompletionImportDataForFPAction_6", "macc-cad-mservice", new Object[0]));
                        DynamicObject[] completeBills = getProCompleteBills(accountOrg, batchCostCenters, batchPlans, appNum);
                        getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("分批法：获取到生入/退库单%s条。", "CompletionImportDataForFPAction_12", "macc-cad-mservice", new Object[0]), new Object[] { Integer.valueOf((completeBills == null) ? 0 : completeBills.length) }));
                        generateScrkCompletion(accountOrg, completeBills, matProNoObjMap, costObjPlanMap, idEntryIdCompleteMap, outSourcePrice, appNum);
                        // Must run after generateScrkCompletion, which removes every matched key;
                        // entries still in the map had no matching source entry in this run.
                        deleteFactnedBillForNoSrource(idEntryIdCompleteMap);
                        break;
                    }
                    default:
                        break;
                }
        }
    }

    
    /**
     * For each entry of each source bill, finds or creates a completion bill, fills its header
     * from the bill and entry, and builds one row linked to the cost object's plan. Bills are
     * added to the context only when that row survives. It increments the context's add or update
     * counter, and the collected bills are appended to the context's factned bill list.
     */
    private void generateScrkCompletion(Long org, DynamicObject[] sourceBills, Map<String, DynamicObject> matProNoObjMap, Map<Long, DynamicObject> costObjPlanMap, Map<String, DynamicObject> idEntryIdCompleteMap, Map<Long, String> outSourcePrice, String appNum) {
        if (CadEmptyUtils.isEmpty(sourceBills)) {
            this.logger.info("核算组织{}，找不到源单，归集结束", org);
            return;
        }
        getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("根据源单生成完工产量归集。", "CompletionImportDataForFPAction_9", "macc-cad-mservice", new Object[0]));
        // Cost records are grouped by source entry id; the loop below reads them per entry.
        Map<Long, List<DynamicObject>> costSyncInfoMap = ImportInitCostHelper.getEntryCostRecordMap(sourceBills);
        Long userId = Long.valueOf(RequestContext.get().getCurrUserId());
        Date now = TimeServiceHelper.now();
        List<DynamicObject> factnedBill = new ArrayList<>();
        // Shared across all entries: records whether each cost object's material is outsourced,
        // and is passed to createEntryCost with the price map.
        Map<Long, Boolean> outSourceMaterialMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> orgCostaccountMap = Maps.newHashMapWithExpectedSize(10);
        for (DynamicObject sourceBill : sourceBills) {
            long sourceBillId = sourceBill.getLong("id");
            Date auditDate = sourceBill.getDate("auditdate");
            String sourceBillNo = sourceBill.getString("billno");
            // Bills whose inventory scheme number equals "330" become PRODUCTCOMPELETE with a
            // positive row quantity; all others become PRODUCTCOMPELETEBACK with a negated
            // quantity.
            boolean notBack = "330".equals(sourceBill.getString("invscheme.number"));
            DynamicObjectCollection billEntries = sourceBill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billEntries) {
                Long entryId = Long.valueOf(entry.getLong("id"));
                // Source entries without cost records are skipped.
                List<DynamicObject> costSyncInfos = costSyncInfoMap.get(entryId);
                if (CollectionUtils.isEmpty(costSyncInfos)) {
                    this.logger.info("从生产入库单引入，未获取到核算成本记录。当前生成完工产量归集单结束,源单id{}", sourceBill.getPkValue());
                    continue;
                }
                // Same key format as the existing-bill map, e.g. bill 501 and entry 9 give
                // "501-9".
                String key = sourceBillId + "-" + entryId;
                DynamicObject factned = null;
                if (idEntryIdCompleteMap.containsKey(key)) {
                    this.logger.info("源单分录已归集，校验是否需要修改");
                    // The key is removed before the unchanged check, so an unchanged bill is also
                    // kept out of the set passed on for deletion.
                    factned = idEntryIdCompleteMap.remove(key);
                    Date srcAuditDate = factned.getDate("nsrcauditdate");
                    // Change detection rests only on the raw audit date stored in nsrcauditdate;
                    // if the source was re-audited the dates differ and the bill is rebuilt.
                    if (srcAuditDate.compareTo(auditDate) == 0) {
                        this.logger.info("源单{}未改变，跳过", sourceBillNo);
                        continue;
                    }
                } else {
                    factned = BusinessDataServiceHelper.newDynamicObject("cad_factnedoutputbill");
                }
                Long matId = Long.valueOf(entry.getLong("material.masterid.id"));
                String proNo = entry.getString("productnum");
                // Built from the entry exactly as the cost-object key was built from the cost
                // object; if no cost object matches, the entry is skipped.
                DynamicObject costObject = matProNoObjMap.get(String.valueOf(matId).concat(proNo));
                if (CadEmptyUtils.isEmpty(costObject)) {
                    this.logger.info("根据物料id:{}生产编号:{}未找到成本核算对象，生成完工入库单结束！", matId, proNo);
                    continue;
                }
                // For example, appNum "sca", bill number "IN001" and entry seq 2 give
                // "SCRK-SCA-IN001-2".
                String billNo = "SCRK-" + appNum.toUpperCase() + "-" + sourceBill.getString("billno") + "-" + entry.getString("Seq");
                this.logger.info("从生产工单引入，开始创建完工产量归集单，源单编号:{}", billNo);
                factned.set("billno", billNo);
                factned.set("bizdate", getBizDate(sourceBill.getDate("biztime")));
                factned.set("bookdate", getBizDate(sourceBill.getDate("bookdate")));
                factned.set("appnum", appNum);
                factned.set("sourcebill", sourceBill.getPkValue());
                factned.set("sourcebillentry", entry.getPkValue());
                factned.set("sourcebiztime", sourceBill.getDate("biztime"));
                factned.set("material_id", entry.getLong("material.masterid.id"));
                factned.set("material", entry.getLong("material.masterid.id"));
                factned.set("baseunit", entry.getLong("baseunit.id"));
                factned.set("version", entry.getLong("mversion.id"));
                factned.set("auxpty", entry.get("auxpty"));
                BigDecimal completeqty = entry.getBigDecimal("baseqty");
                factned.set("completeqty", completeqty);
                factned.set("warehouse", entry.getLong("warehouse.id"));
                factned.set("location", entry.getLong("location.id"));
                factned.set("batch", entry.getString("lotnumber"));
                factned.set("wareinorg", sourceBill.getLong("org.id"));
                factned.set("completetype", notBack ? "PRODUCTCOMPELETE" : "PRODUCTCOMPELETEBACK");
                factned.set("billstatus", "C");
                factned.set("auditor", userId);
                factned.set("auditor_id", userId);
                factned.set("auditdate", now);
                // srcauditdate holds the date chosen by DateUtils.getPriceDate from the audit and
                // book dates, while nsrcauditdate keeps the raw audit date for the comparison
                // above.
                factned.set("srcauditdate", DateUtils.getPriceDate(sourceBill.getDate("auditdate"), sourceBill.getDate("bookdate")));
                factned.set("nsrcauditdate", sourceBill.getDate("auditdate"));
                factned.set("org_id", org);
                factned.set("org", org);
                factned.set("costcenter_id", costObject.get("costcenter.id"));
                factned.set("costcenter", costObject.get("costcenter.id"));
                factned.set("manuorg_id", Long.valueOf(sourceBill.getDynamicObject("bizorg").getLong("id")));
                factned.set("manuorg", Long.valueOf(sourceBill.getDynamicObject("bizorg").getLong("id")));
                if (!idEntryIdCompleteMap.containsKey(key)) {
                    factned.set("creator", userId);
                    factned.set("createtime", now);
                }
                factned.set("producttype", "C");
                factned.set("qualitystatus", "A");
                factned.set("srcbilltype", "im_productinbill");
                DynamicObjectCollection entryentity = factned.getDynamicObjectCollection("entryentity");
                // Rows are cleared so that an updated bill is rebuilt from scratch rather than
                // gaining a second row.
                entryentity.clear();
                DynamicObject plan = costObjPlanMap.get(Long.valueOf(costObject.getLong("id")));
                // A row is added only when the cost object has a plan and the source base quantity
                // is non-zero.
                if (plan != null && completeqty.abs().compareTo(BigDecimal.ZERO) > 0) {
                    DynamicObject completionEntry = entryentity.addNew();
                    completionEntry.set("plannedoutput", plan);
                    completionEntry.set("costobject", Long.valueOf(costObject.getLong("id")));
                    long materialId = costObject.getLong("material.id");
                    boolean isOutSource = costObject.getBoolean("isoutsource");
                    outSourceMaterialMap.put(Long.valueOf(materialId), Boolean.valueOf(isOutSource));
                    // The row takes its quantity from the plan, not from the entry: wipqty for
                    // inbound and the negated totalinqty for returns, e.g. totalinqty 5 gives -5.
                    BigDecimal qty = notBack ? plan.getBigDecimal("wipqty") : plan.getBigDecimal("totalinqty");
                    completionEntry.set("qty", notBack ? qty : BigDecimal.ZERO.subtract(qty));
                }
                // For the "sca" app, cost entries are created from the entry's cost records; a
                // bill that ends up with none is dropped, and because its key was already removed
                // it is not passed on for deletion either.
                if ("sca".equals(appNum)) {
                    ImportInitCostHelper.createEntryCost(factned, costSyncInfos, outSourcePrice, outSourceMaterialMap, orgCostaccountMap);
                    DynamicObjectCollection entrycost = factned.getDynamicObjectCollection("entrycost");
                    if (CadEmptyUtils.isEmpty(entrycost))
                        continue;
                }
                // Receives the source quantity together with the rows just built; it runs only
                // after the cost step above has succeeded.
                doDiff(completeqty, entryentity, notBack);
                // Bills without a row are never collected; a zero or empty id counts as a new bill
                // for the add counter.
                if (entryentity.size() > 0) {
                    this.logger.info("从生产入库单引入，完工入库单创建完成，源单编号:{}", billNo);
                    if (CadEmptyUtils.isEmpty(Long.valueOf(factned.getLong("id")))) {
                        getCompletionContext().setAddNum(getCompletionContext().getAddNum() + 1);
                    } else {
                        getCompletionContext().setUpdateNum(getCompletionContext().getUpdateNum() + 1);
                    }
                    factnedBill.add(factned);
                }
            }
        }
        // When nothing was built, the report records zero and the context's bill list is left
        // untouched.
        if (CadEmptyUtils.isEmpty(factnedBill)) {
            getCompletionContext().getCollectReport().logCheckDesc(ResManager.loadKDString("根据源单新增或修改完工产量归集单0条数据。", "CompletionImportDataForFPAction_10", "macc-cad-mservice", new Object[0]));
            this.logger.info("完工产量归集分批法->未找到符合条件的生产入库、生产退库单");
            return;
        }
        // Bills are not saved here; they are appended to the context for a later step.
        getCompletionContext().getFactnedBills().addAll(factnedBill);
        getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("根据源单生成完工产量归集，新增或更新“%s”条数据。", "CompletionImportDataForFPAction_13", "macc-cad-mservice", new Object[0]), new Object[] { Integer.valueOf(factnedBill.size()) }));
    }
    
    /**
     * Returns null when the cost centers have no source filter for production inbound bills;
     * generateScrkCompletion treats that like an empty result.
     */
    private DynamicObject[] getProCompleteBills(Long org, List<Long> batchCostCenters, DynamicObject[] batchPlans, String appNum) {
        QFilter costCenterSourceQf = getCostCenterSourceQf(org, batchCostCenters, "im_productinbill", appNum);
        if (costCenterSourceQf == null) {
            this.logger.info("成本中心:{}未设置来源，此成本中心引入结束!", batchCostCenters);
            return null;
        }
        List<Long> matIds = new ArrayList<>();
        List<String> proNos = new ArrayList<>();
        // Material master ids and cost-object source bill numbers are gathered from every plan;
        // the source bill number is later matched against the entry's production number.
        for (DynamicObject batchPlan : batchPlans) {
            DynamicObject costObject = batchPlan.getDynamicObject("costobject");
            DynamicObject material = costObject.getDynamicObject("material");
            Long materialId = Long.valueOf(material.getLong("masterid"));
            if (!CadEmptyUtils.isEmpty(materialId))
                matIds.add(materialId);
            String srcBillNumber = costObject.getString("srcbillnumber");
            if (!CadEmptyUtils.isEmpty(srcBillNumber))
                proNos.add(srcBillNumber);
        }
        // Business types and inventory schemes set as not to be collected are turned into "not in"
        // filters; either set may be empty.
        Map<String, Set<Long>> notNeedCollectBillBizIdsMap = SysParamHelper.getNotNeedCollectBillBizIdsMap(org, "cad_factnedoutputbill", "im_productinbill", "bizsettingentry.biztype.fbasedataid.id,bizsettingentry.invscheme.fbasedataid.id", appNum);
        Set<Long> bizTypeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.biztype.fbasedataid.id");
        Set<Long> invSchemeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.invscheme.fbasedataid.id");
        QFilter bizQf = null;
        if (!CadEmptyUtils.isEmpty(bizTypeIds))
            bizQf = new QFilter("biztype", "not in", bizTypeIds);
        if (!CadEmptyUtils.isEmpty(invSchemeIds))
            if (bizQf == null) {
                bizQf = new QFilter("invscheme", "not in", invSchemeIds);
            } else {
                bizQf.and(new QFilter("invscheme", "not in", invSchemeIds));
            }
        // Material and production number are filtered separately, so an entry whose pairing
        // belongs to no cost object can still load; the map lookup in generateScrkCompletion then
        // skips it.
        QFilter matQf = new QFilter("billentry.material.masterid", "in", matIds);
        QFilter proNoQf = new QFilter("billentry.productnum", "in", proNos);
        // Only bills in status "C" are loaded, limited to the import time scope on the book date.
        QFilter billStatusQf = new QFilter("billstatus", "=", "C");
        QFilter bizTimeQf = SysParamHelper.getImportTimeScope(org, "bookdate", appNum);
        // The field list must include every property read later, such as invscheme.number,
        // auditdate, bizorg and billentry.Seq.
        return BusinessDataServiceHelper.load("im_productinbill", "id,billno,invscheme,invscheme.number,billentry.Seq,billentry.material,billentry.productnum,biztime,bookdate,billentry.baseunit,billentry.mversion,billentry.auxpty,billentry.warehouse,billentry.location,billentry.lotnumber,billentry.baseqty,org,auditdate,bizorg", new QFilter[] { costCenterSourceQf, matQf, proNoQf, billStatusQf, bizTimeQf, bizQf });
    }
}

/*
 * Collects completion output for cost accounting: it reads finished-goods inventory bills
 * (completion receipts and returns, outsourced completion receipts, production receipts), maps
 * each entry to a cost center and a cost object, and builds, updates or deletes
 * cad_factnedoutputbill records. Subclasses implement doExecute and call these protected helpers,
 * and execute reaches doExecute only after setContext has supplied a CompletionContext whose
 * continue flag is set. That context is the shared state: pending bills, add/update/delete/success
 * counters, the per-entry error map and the collect report all build up there across calls.
 * Existing bills are grouped under "sourcebill-sourcebillentry" keys, generation steps remove the
 * keys they handle, and the leftovers can be passed to deleteFactnedBillForNoSrource.
 */
package kd.macc.cad.mservice.factedoutput;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.OutSourcePrice;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.EntityPropertyHelper;
import kd.macc.cad.common.helper.ImportInitCostHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.UUIDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Subclasses supply doExecute. Every helper here reads and writes the single CompletionContext
 * field, so one instance serves one context at a time.
 */
public abstract class AbstractCompletionAction implements ICompletionAction {

    private Log logger = LogFactory.getLog(AbstractCompletionAction.class);

    /**
     * Stays null until setContext runs. Every helper reaches it through getCompletionContext, so
     * calling execute or any helper first fails with a NullPointerException.
     */
    private CompletionContext completionContext;
    /**
     * Projection for flat queries. Entry fields get short aliases (entryId, material, baseqty and
     * so on), so each result row, one per bill entry, exposes them as top-level columns.
     */
    protected static final String SELECT_PRO =
            "id,billno,invscheme,billentry.Seq,billentry"
                    + ".id entryId,billentry.material"
                    + " material"
                    + ",billentry.productnum"
                    + " productnum"
                    + ",biztime"
                    + ",bookdate"
                    + ",billentry.baseunit baseunit"
                    + ",billentry.mversion mversion"
                    + ",billentry.auxpty auxpty"
                    + ",billentry.warehouse warehouse"
                    + ",billentry.location location"
                    + ",billentry.lotnumber lotnumber"
                    + ",billentry.baseqty baseqty"
                    + ",org,auditdate,bizorg";

    /**
     * The same bill and entry fields without aliases, plus invscheme.number, in the dotted form a
     * full load expects, where entries stay nested under billentry.
     */
    protected static final String LOAD_PRO =
            "id,billno,invscheme,invscheme.number,billentry.Seq,"
                    + "billentry.material"
                    + ",billentry.productnum"
                    + ",biztime"
                    + ",bookdate"
                    + ",billentry.baseunit"
                    + ",billentry.mversion"
                    + ",billentry.auxpty"
                    + ",billentry.warehouse"
                    + ",billentry.location"
                    + ",billentry.lotnumber"
                    + ",billentry.baseqty"
                    + ",org,auditdate,bizorg";

    @Override
    public void execute() {
        // The context's continue flag lets an earlier step stop the later ones. When the flag is
        // false the action does nothing at all.
        if (completionContext.isContinueExecute()) {
            doExecute();
        }
    }

    @Override
    public void setContext(CompletionContext completionContext) {
        this.completionContext = completionContext;
    }

    /**
     * Subclass work for one step. It runs only through execute, and only while the context allows
     * continuing.
     */
    protected abstract void doExecute();

    public CompletionContext getCompletionContext() {
        return completionContext;
    }

    /**
     * Maps each bill-range code to the cost centers that collect it, and records each cost
     * center's raw range string on the report. A cost center's own cad_sysparam row wins, and cost
     * centers without one fall back to the org row (costcenter 0). Example: centers 11, 12 and 13;
     * the row for 11 has "A,B", the row for 12 is blank and the org row has "C". The result is
     * A→[11], B→[11], blank→[12], C→[13].
     */
    protected Map<String, List<Long>> getInnerSys(Long accountOrg, List<Long> costCenters, String appNum) {
        // Working copy. Matched cost centers are removed from it, leaving only those that need the
        // org default, and the caller's list is not touched.
        List<Long> costCentersCopy = Lists.newArrayList(costCenters);
        Map<String, List<Long>> billCostCentersMap = Maps.newHashMapWithExpectedSize(8);
        Map<Long, String> ccRangeMap = Maps.newHashMapWithExpectedSize(8);
        List<QFilter> filters = new ArrayList<>();
        // orgQf is built even for an empty org because the org-level lookup below always uses it.
        // In this first query it is added only when an org is given.
        QFilter orgQf = new QFilter("accountorg", "=", accountOrg);
        if (!CadEmptyUtils.isEmpty(accountOrg)) {
            filters.add(orgQf);
        }
        // With no cost centers given, the query is not limited by cost center. Rows for every cost
        // center of the app then come back, the org row with costcenter 0 included.
        if (!CadEmptyUtils.isEmpty(costCentersCopy)) {
            filters.add(new QFilter("costcenter", "in", costCentersCopy));
        }
        filters.add(new QFilter("appnum", "=", appNum));
        // Per-cost-center rows, each giving a cost center and its comma-separated billrange
        // string.
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", "costcenter,completetype,billrange", filters.toArray(new QFilter[0]));
        filters.clear();
        filters.add(orgQf);
        filters.add(new QFilter("appnum", "=", appNum));
        // costcenter 0 selects the org-wide default row. When queryOne gives null, both fallback
        // branches below are skipped.
        filters.add(new QFilter("costcenter", "=", 0L));
        DynamicObject orgSysParam = QueryServiceHelper.queryOne("cad_sysparam", "costcenter,completetype,billrange", filters.toArray(new QFilter[0]));
        if (sysParams != null && sysParams.size() > 0) {
            for (DynamicObject sysParam : sysParams) {
                String completeCollectRange = sysParam.getString("billrange");
                long costCenter = sysParam.getLong("costcenter");
                // A non-blank range is split on commas and the cost center is listed under every
                // code. A blank range is kept as a single key holding the blank value itself.
                if (StringUtils.isNotBlank(completeCollectRange)) {
                    ccRangeMap.put(costCenter, completeCollectRange);
                    String[] ranges = completeCollectRange.split(",");
                    for (String range : ranges) {
                        billCostCentersMap.computeIfAbsent(range, cc -> new ArrayList<>()).add(costCenter);
                    }
                    // costCenter is a primitive long, so it is boxed and List.remove(Object)
                    // removes it by value, not by index.
                    costCentersCopy.remove(costCenter);
                } else {
                    ccRangeMap.put(costCenter, completeCollectRange);
                    billCostCentersMap.computeIfAbsent(completeCollectRange, cc -> new ArrayList<>()).add(costCenter);
                    costCentersCopy.remove(costCenter);
                }
            }
            // Only cost centers still left without a row of their own take the org range. When
            // that range is blank they are recorded in the report map but not added to the
            // returned map.
            if (!costCentersCopy.isEmpty() && orgSysParam != null) {
                String completeCollectRange = orgSysParam.getString("billrange");
                if (StringUtils.isNotBlank(completeCollectRange)) {
                    String[] ranges = completeCollectRange.split(",");
                    for (String range : ranges) {
                        billCostCentersMap.computeIfAbsent(range, cc -> new ArrayList<>()).addAll(costCentersCopy);
                    }
                    for (Long costCenter : costCentersCopy) {
                        ccRangeMap.put(costCenter, completeCollectRange);
                    }
                } else {
                    for (Long costCenter : costCentersCopy) {
                        ccRangeMap.put(costCenter, completeCollectRange);
                    }
                }
            }
        } else if (!costCentersCopy.isEmpty() && orgSysParam != null) {
            String completeCollectRange = orgSysParam.getString("billrange");
            if (StringUtils.isNotBlank(completeCollectRange)) {
                String[] ranges = completeCollectRange.split(",");
                for (String range : ranges) {
                    billCostCentersMap.computeIfAbsent(range, cc -> new ArrayList<>()).addAll(costCentersCopy);
                }
                for (Long costCenter : costCentersCopy) {
                    ccRangeMap.put(costCenter, completeCollectRange);
                }
            } else {
                billCostCentersMap.computeIfAbsent(completeCollectRange, cc -> new ArrayList<>()).addAll(costCentersCopy);
                for (Long costCenter : costCentersCopy) {
                    ccRangeMap.put(costCenter, completeCollectRange);
                }
            }
        }
        // Side effect: the report's range map is merged with each cost center's range string. This
        // needs the context and its collect report to be set.
        this.getCompletionContext().getCollectReport().getCcRangeMap().putAll(ccRangeMap);
        return billCostCentersMap;
    }

    /**
     * This base version has no price lookup and returns null, so callers must accept a null map.
     */
    protected Map<Long, String> getOutSourcePrice(long accountOrg, String appNum) {
        return null;
    }

    /**
     * Finds completion bills with status "C" for the cost centers' sources and groups their ids as
     * invscheme billform number → production org → bill ids. For im_mdc_mftmanuinbill the query
     * also admits return bills (billform im_mdc_mftreturnbill) with their own exclusions. For
     * im_mdc_omcmplinbill the org comes from the entry's request org. Returns an empty map when
     * the cost centers have no source configured or nothing is found.
     */
    protected Map<String, Map<Long, Set<Long>>> getManuBill(String entityName, Long org, List<Long> costCenterId, List<Long> manuOrgs, List<Long> mftorderentryids, String appNum, Map<String, Object> collectParamMap) {
        // entityDesc stays blank for any other entity name. It is only used in report text.
        String entityDesc = "";
        if ("im_mdc_mftmanuinbill".equals(entityName)) {
            entityDesc = ResManager.loadKDString("完工入/退库单", "AbstractCompletionAction_0", "macc-cad-mservice", new Object[0]);
        } else if ("im_mdc_omcmplinbill".equals(entityName)) {
            entityDesc = ResManager.loadKDString("委外完工入/退库单", "AbstractCompletionAction_1", "macc-cad-mservice", new Object[0]);
        }
        this.getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("工单法-获取%s", "AbstractCompletionAction_2", "macc-cad-mservice", new Object[0]), entityDesc));
        Map<String, Map<Long, Set<Long>>> resultBillMap = new HashMap(16);
        List<QFilter> filters = new ArrayList<>();
        // The import-scope windows for this org come from the context. They limit which
        // cost-center source mappings count when resolving work centers, orgs and admin orgs.
        List<Map<String, Date>> importScopeDate = (List) this.getCompletionContext().getOrgImportScopeDate().get(org);
        List<Long> workCenter = CostCenterHelper.getWorkCenter(costCenterId, importScopeDate, this.getCompletionContext().getCollectReport());
        List<Long> dataId = CostCenterHelper.getBosOrgs(costCenterId, importScopeDate, this.getCompletionContext().getCollectReport());
        List<Long> adminOrgIds = CostCenterHelper.getAdminOrg(costCenterId, importScopeDate, this.getCompletionContext().getCollectReport());
        QFilter wcOrOrgOrAoQF = this.getWcOrOrgOrAoQFByWay(workCenter, dataId, adminOrgIds, entityName);
        // Null means no work center, org or admin org resolved for these cost centers, or that the
        // entity is not one of the three handled, so no bill could match.
        if (wcOrOrgOrAoQF == null) {
            this.getCompletionContext().getCollectReport().logStatusChange(CollectStatus.REMIND, String.format(ResManager.loadKDString("工单成本法成本中心未设置来源，工单成本法获取%s结束。", "AbstractCompletionAction_3", "macc-cad-mservice", new Object[0]), entityDesc));
            this.logger.info("成本中心:{}未设置来源，此成本中心引入结束!", costCenterId);
            return resultBillMap;
        }
        filters.add(wcOrOrgOrAoQF);
        // Bill-type alternatives. billQf is the main type and wgtkQf the return type; each gets
        // its own exclusions, and they are joined with OR further down.
        QFilter billQf = new QFilter("billtype.billformid.number", "=", "im_mdc_mftmanuinbill");
        QFilter wgtkQf = new QFilter("billtype.billformid.number", "=", "im_mdc_mftreturnbill");
        if ("im_mdc_mftmanuinbill".equals(entityName)) {
            // Order entry ids and manufacturing orgs narrow the query only when supplied. An empty
            // list means no restriction rather than no match.
            if (!CadEmptyUtils.isEmpty(mftorderentryids)) {
                filters.add(new QFilter("billentry.manuentryid", "in", mftorderentryids));
            }
            if (!CadEmptyUtils.isEmpty(manuOrgs)) {
                QFilter manuOrgsQf = new QFilter("productionorg", "in", manuOrgs);
                filters.add(manuOrgsQf);
            }
        }
        if ("im_mdc_omcmplinbill".equals(entityName)) {
            if (!CadEmptyUtils.isEmpty(mftorderentryids)) {
                filters.add(new QFilter("billentry.manuentryid", "in", mftorderentryids));
            }
            if (!CadEmptyUtils.isEmpty(manuOrgs)) {
                QFilter manuOrgsQf = new QFilter("billentry.entryreqorg", "in", manuOrgs);
                filters.add(manuOrgsQf);
            }
            // For outsourced bills, billQf is swapped to the outsourced form. wgtkQf keeps its
            // plain return-type condition without exclusions and is still ORed in below.
            billQf = new QFilter("billtype.billformid.number", "=", "im_mdc_omcmplinbill");
        }
        filters.add(new QFilter("billstatus", "=", "C"));

        // Biz types and inv schemes marked as not collected for this entity are excluded from the
        // main bill type. They are also recorded on the report.
        Map<String, Set<Long>> notNeedCollectBillBizIdsMap = SysParamHelper.getNotNeedCollectBillBizIdsMap(org, "cad_factnedoutputbill",
                entityName, "bizsettingentry.biztype.fbasedataid.id,bizsettingentry.invscheme.fbasedataid.id", appNum);
        Set<Long> bizTypeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.biztype.fbasedataid.id");
        Set<Long> invSchemeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.invscheme.fbasedataid.id");
        if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
            this.getCompletionContext().getCollectReport().setBizTypeIds(bizTypeIds);
            billQf.and(new QFilter("biztype", "not in", bizTypeIds));
        }
        if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
            this.getCompletionContext().getCollectReport().setInvSchemeIds(invSchemeIds);
            billQf.and(new QFilter("invscheme", "not in", invSchemeIds));

        }

        // Return bills have their own exclusion settings, looked up under the return bill's form
        // number rather than the receipt's.
        if ("im_mdc_mftmanuinbill".equals(entityName)) {
            notNeedCollectBillBizIdsMap = SysParamHelper.getNotNeedCollectBillBizIdsMap(org, "cad_factnedoutputbill",
                    "im_mdc_mftreturnbill", "bizsettingentry.biztype.fbasedataid.id,bizsettingentry.invscheme.fbasedataid.id", appNum);
            bizTypeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.biztype.fbasedataid.id");
            invSchemeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.invscheme.fbasedataid.id");
            if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
                wgtkQf.and(new QFilter("biztype", "not in", bizTypeIds));
            }
            if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
                wgtkQf.and(new QFilter("invscheme", "not in", invSchemeIds));

            }
        }
        QFilter billTypeQf = billQf.or(wgtkQf);
        filters.add(billTypeQf);
        // The system import time scope on bookdate is always applied. startDate and endDate narrow
        // it only when both are present in collectParamMap.
        QFilter timeQf = SysParamHelper.getImportTimeScope(org, "bookdate", appNum, this.getCompletionContext().getCollectReport());
        if (!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate") != null && collectParamMap.get("endDate") != null) {
            QFilter collectTimeQFilter = new QFilter("bookdate", ">=", collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter("bookdate", "<=", collectParamMap.get("endDate")));
            timeQf.and(collectTimeQFilter);
        }
        filters.add(timeQf);
        this.getCompletionContext().getCollectReport().setTimeQf(timeQf);
        DynamicObjectCollection bills = null;
        // The outsourced bill's org sits on its entries, so billentry.entryreqorg is aliased to
        // productionorg and the grouping loop reads one column name for both cases. Selecting an
        // entry field returns one row per entry, so a bill id may repeat; the HashSet keeps it
        // once.
        if ("im_mdc_mftmanuinbill".equals(entityName)) {
            bills = QueryServiceHelper.query(entityName, "id,invscheme.billform.number invscheme,productionorg", filters.toArray(new QFilter[0]));
        } else {
            bills = QueryServiceHelper.query(entityName, "id,invscheme.billform.number invscheme,billentry.entryreqorg productionorg", filters.toArray(new QFilter[0]));
        }
        if (bills == null) {
            this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("工单法-获取到%s数据0条。", "AbstractCompletionAction_4", "macc-cad-mservice", new Object[0]), entityDesc));
            return resultBillMap;
        }
        this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("工单法获取到“%1$s”数据%2$s条。", "AbstractCompletionAction_17", "macc-cad-mservice", new Object[0]), entityDesc, bills.size()));
        // Grouping example: bills 5 and 6 with billform "im_mdc_mftmanuinbill" and production org
        // 100 give {"im_mdc_mftmanuinbill": {100: [5, 6]}}.
        for (DynamicObject bill : bills) {
            Map<Long, Set<Long>> sourceBillMap = resultBillMap.computeIfAbsent(bill.getString("invscheme"), p -> new HashMap<>(16));
            sourceBillMap.computeIfAbsent(bill.getLong("productionorg"), p -> new HashSet<>(200)).add(bill.getLong("id"));
        }
        // Missing expected keys get a placeholder that maps org 0 to an empty set, so callers can
        // read every expected key without a null check. The two completion keys share this one map
        // instance.
        Map<Long, Set<Long>> emptyMap = Maps.newHashMapWithExpectedSize(1);
        emptyMap.put(0L, Sets.newHashSetWithExpectedSize(0));
        if ("im_mdc_mftmanuinbill".equals(entityName)) {
            if (!resultBillMap.containsKey("im_mdc_mftmanuinbill")) {
                resultBillMap.put("im_mdc_mftmanuinbill", emptyMap);
            }
            if (!resultBillMap.containsKey("im_mdc_mftreturnbill")) {
                resultBillMap.put("im_mdc_mftreturnbill", emptyMap);
            }
        } else if (!resultBillMap.containsKey("im_mdc_omcmplinbill")) {
            resultBillMap.put("im_mdc_omcmplinbill", emptyMap);
        }
        return resultBillMap;
    }

    /**
     * Returns a Date: the current time for null input, otherwise the given day at the current time.
     */
    protected Object getBizDate(Date date) {
        if (date == null) {
            return TimeServiceHelper.now();
        } else {
            Calendar now = Calendar.getInstance();
            now.setTime(TimeServiceHelper.now());
            Calendar bizTime = Calendar.getInstance();
            bizTime.setTime(date);
            // Fields 11, 12 and 13 are Calendar.HOUR_OF_DAY, MINUTE and SECOND, and the
            // milliseconds keep the input's value. Example: a day at 00:00:00.250 processed at
            // 14:05:09 becomes that day at 14:05:09.250.
            bizTime.set(11, now.get(11));
            bizTime.set(12, now.get(12));
            bizTime.set(13, now.get(13));
            return bizTime.getTime();
        }
    }

    /**
     * Makes the entry qty values add up to completeqty by giving the whole difference to the
     * largest entry. Example: completeqty 10 with qty 3, 4 and 2 (sum 9): the largest, 4 at index
     * 1, becomes 4 + (10 - 9) = 5, so the total is 10. Requires non-null qty values and a non-null
     * notBack.
     */
    protected void doDiff(BigDecimal completeqty, DynamicObjectCollection entryentity, Boolean notBack) {
        if (entryentity.size() == 0) {
            return;
        }
        BigDecimal maxVal = BigDecimal.ZERO;
        BigDecimal sumVal = BigDecimal.ZERO;
        BigDecimal curVal = BigDecimal.ZERO;
        int index = 0;

        for (int i = 0; i < entryentity.size(); ++i) {
            curVal = entryentity.get(i).getBigDecimal("qty");
            sumVal = sumVal.add(curVal);
            // When notBack is false, the search starts from the first entry's value, so the
            // largest entry wins even if all are negative. When true, it starts from zero, so only
            // a positive entry can take over from index 0.
            if (!notBack && i == 0) {
                maxVal = curVal;
            }
            // The comparison is strict, so on ties the earlier entry keeps the difference.
            if (maxVal.compareTo(curVal) < 0) {
                maxVal = curVal;
                index = i;
            }
        }

        // Example with notBack false: completeqty -9 with qty -3 and -5 (sum -8). Entry 0 stays
        // the largest and becomes -3 + (-9 + 8) = -4, giving a total of -9.
        entryentity.get(index).set("qty", maxVal.add(completeqty.subtract(sumVal)));
    }

    /**
     * Loads full cost objects with status "C" for the org and the given cost centers, with
     * material, source number, produce number and cost center fields.
     */
    protected DynamicObject[] getTypeCostObject(Long org, List<Long> typeCostCenters) {
        QFilter orgQf = new QFilter("org", "=", org);
        QFilter costCenterQf = new QFilter("costcenter", "in", typeCostCenters);
        QFilter billStatus = new QFilter("billstatus", "=", "C");
        return BusinessDataServiceHelper.load("cad_costobject", "id,material,srcbillnumber,producenum,costcenter", new QFilter[]{orgQf, costCenterQf, billStatus});
    }

    /**
     * Returns the ids of existing completion bills for the org, cost centers and app within the
     * import time scope. When there are none it returns null rather than an empty list.
     */
    protected List<Long> getExistsCompletion(Long org, List<Long> methodCostCenters, List<Long> manuOrgs, String[] completetypes, String appNum) {
        QFilter orgQf = new QFilter("org", "in", org);
        QFilter costObjectQf = new QFilter("costcenter", "in", methodCostCenters);
        QFilter AppnumQf = new QFilter("appnum", "=", appNum);
        // Complete types and manufacturing orgs are ANDed onto orgQf only when given, so empty
        // arrays or lists leave them unrestricted.
        if (!CadEmptyUtils.isEmpty(completetypes)) {
            orgQf.and(new QFilter("completetype", "in", completetypes));
        }
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            orgQf.and(new QFilter("manuorg", "in", manuOrgs));
        }

        QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, "bookdate", appNum);
        List<DynamicObject> completionList = QueryServiceHelper.query("cad_factnedoutputbill", "id", new QFilter[]{orgQf, costObjectQf, bookDateQf, AppnumQf});
        return CadEmptyUtils.isEmpty(completionList) ? null : (List) completionList.stream().map((dynamicObject) -> {
            return dynamicObject.getLong("id");
        }).collect(Collectors.toList());
    }

    /**
     * Queries existing completion bills as a DataSet of id, sourcebillentry (as sourcebillentryid)
     * and nsrcauditdate. A non-null allCollconfigIds switches to every config except those, and
     * srcBillType and configId are then ignored. Otherwise the source type must match and, when
     * configId is non-zero, the config too. Only bills whose vouchertype equals a single-space
     * string are returned.
     */
    protected DataSet getExistsCompletBill(Long org, List<Long> methodCostCenters, List<Long> manuOrgs, String srcBillType, String appNum, Map<String, Object> collectParamMap, long configId, Set<Long> allCollconfigIds) {
        QFilter orgQf = new QFilter("org", "in", org);
        if (allCollconfigIds != null) {
            orgQf.and(new QFilter("collconfig", "not in", allCollconfigIds));
        } else {
            orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
            if (!CadEmptyUtils.isEmpty(configId)) {
                orgQf.and(new QFilter("collconfig", "=", configId));
            }
        }
        QFilter costObjectQf = new QFilter("costcenter", "in", methodCostCenters);
        QFilter appnumQf = new QFilter("appnum", "=", appNum);
        QFilter voucherTypeQf = new QFilter("vouchertype", "=", " ");
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            orgQf.and(new QFilter("manuorg", "in", manuOrgs));
        }

        QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, "bookdate", appNum);
        // Same optional narrowing as in getManuBill: both startDate and endDate are needed before
        // the bookdate range is tightened.
        if (!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate") != null && collectParamMap.get("endDate") != null) {
            QFilter collectTimeQFilter = new QFilter("bookdate", ">=", collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter("bookdate", "<=", collectParamMap.get("endDate")));
            bookDateQf.and(collectTimeQFilter);
        }
        logger.info("查询已存在的单据条件：{},{}.{}.{},{}", orgQf, costObjectQf, bookDateQf, voucherTypeQf, appnumQf);
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "factnedoutputbill",
                "cad_factnedoutputbill",
                "id,sourcebillentry sourcebillentryid,nsrcauditdate",
                new QFilter[]{orgQf, costObjectQf, bookDateQf, appnumQf, voucherTypeQf},
                null);
        return dataSet;
    }

    /**
     * Flattens the existing-bill DataSet into its id column, in query order.
     */
    protected List<Long> getExistsCompletBillIds(Long org, List<Long> methodCostCenters, List<Long> manuOrgs, String srcBillType, String appNum, Map<String, Object> collectParamMap, long configId, Set<Long> allCollconfigIds) {
        DataSet resultDs = getExistsCompletBill(org, methodCostCenters, manuOrgs, srcBillType, appNum, collectParamMap, configId, allCollconfigIds);
        List<Long> ids = new ArrayList<>(10);
        for (Row row : resultDs) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Order-entry-aware version. It runs the ten-argument getExistsCompletBill overload and
     * collects that result's id column.
     */
    protected List<Long> getExistsCompletBillIds(Long org, List<Long> methodCostCenters, List<Long> manuOrgs, List<Long> mftOrderEntryIds, Map<String, String> configRuleMappingMap, String srcBillType, String appNum, Map<String, Object> collectParamMap, long configId, Set<Long> allCollconfigIds) {
        DataSet resultDs = getExistsCompletBill(org, methodCostCenters, manuOrgs, mftOrderEntryIds, configRuleMappingMap, srcBillType, appNum, collectParamMap, configId, allCollconfigIds);
        List<Long> ids = new ArrayList<>(10);
        for (Row row : resultDs) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Chooses among three outcomes. With no order entry ids and no collect parameters it falls
     * back to the plain query. Otherwise, if the rule mapping has no "probill" entry, it returns
     * null. Otherwise it queries with the same filters plus, when ids are given, cost object
     * probill in those ids. configRuleMappingMap must be non-null whenever the first case does not
     * apply.
     */
    protected DataSet getExistsCompletBill(Long org, List<Long> methodCostCenters, List<Long> manuOrgs, List<Long> mftOrderEntryIds, Map<String, String> configRuleMappingMap, String srcBillType, String appNum, Map<String, Object> collectParamMap, long configId, Set<Long> allCollconfigIds) {
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds) && CadEmptyUtils.isEmpty(collectParamMap)) {
            return getExistsCompletBill(org, methodCostCenters, manuOrgs, srcBillType, appNum, collectParamMap, configId, allCollconfigIds);
        } else if (CadEmptyUtils.isEmpty(configRuleMappingMap.get("probill"))) {
            return null;
        } else {
            QFilter orgQf = new QFilter("org", "in", org);
            if (allCollconfigIds != null) {
                orgQf.and(new QFilter("collconfig", "not in", allCollconfigIds));
            } else {
                orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
                if (!CadEmptyUtils.isEmpty(configId)) {
                    orgQf.and(new QFilter("collconfig", "=", configId));
                }
            }

            QFilter costObjectQf = new QFilter("costcenter", "in", methodCostCenters);
            QFilter voucherTypeQf = new QFilter("vouchertype", "=", " ");
            QFilter appnumQf = new QFilter("appnum", "=", appNum);
            QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, "bookdate", appNum);
            if (!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate") != null && collectParamMap.get("endDate") != null) {
                QFilter collectTimeQFilter = new QFilter("bookdate", ">=", collectParamMap.get("startDate"));
                collectTimeQFilter.and(new QFilter("bookdate", "<=", collectParamMap.get("endDate")));
                bookDateQf.and(collectTimeQFilter);
            }
            // When only collect parameters are given, the probill condition is skipped and the
            // date range alone narrows the result.
            if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
                QFilter sourceBillQf = new QFilter("entryentity.costobject.probill", "in", mftOrderEntryIds);
                bookDateQf.and(sourceBillQf);
            }

            logger.info("查询已存在的单据条件：{},{}.{}.{},{}", orgQf, costObjectQf, bookDateQf, voucherTypeQf, appnumQf);
            DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "factnedoutputbill",
                    "cad_factnedoutputbill",
                    "id,sourcebillentry sourcebillentryid,nsrcauditdate",
                    new QFilter[]{orgQf, costObjectQf, bookDateQf, appnumQf, voucherTypeQf},
                    null);
            return dataSet;
        }
    }

    /**
     * Loads the given completion bills and keys them "sourcebill-sourcebillentry"; for example,
     * source bill 900 with entry 901 gives "900-901". Each bill number is also added to
     * existBillNos when that set is given. Bills without a source bill are left out of the map,
     * and for a repeated key the later bill replaces the earlier one.
     */
    protected Map<String, DynamicObject> groupEntryIdCompleteMap(List<Long> sourceBillIds, Set<String> existBillNos, Set<String> srcFields) {
        Map<String, DynamicObject> idEntryIdCompleteMap = Maps.newHashMapWithExpectedSize(1024);
        if (CadEmptyUtils.isEmpty(sourceBillIds)) {
            return idEntryIdCompleteMap;
        }
        // The caller's extra fields are merged with the fixed set that the matching and update
        // code reads. The HashSet drops duplicates, and the order of fields in the list does not
        // affect the load.
        Set<String> selectFieldSet = new HashSet<>(10);
        if (srcFields != null) {
            selectFieldSet.addAll(srcFields);
        }
        Set<String> fields = Sets.newHashSet("id", "billno", "org", "costcenter", "material", "sourcebill", "sourcebillentry", "srcauditdate", "nsrcauditdate", "auditor", "auditdate", "appnum", "entryentity.costobject", "entryentity.plannedoutput");
        selectFieldSet.addAll(fields);
        String selectFields = String.join(",", selectFieldSet);
        DynamicObject[] completionList = BusinessDataServiceHelper.load("cad_factnedoutputbill", selectFields, new QFilter[]{new QFilter("id", "in", sourceBillIds)});
        if (CadEmptyUtils.isEmpty(completionList)) {
            return idEntryIdCompleteMap;
        }
        Arrays.stream(completionList).forEach((complet) -> {
            if (existBillNos != null) {
                existBillNos.add(complet.getString("billno"));
            }

            if (!CadEmptyUtils.isEmpty(complet.getLong("sourcebill"))) {
                idEntryIdCompleteMap.put(complet.getLong("sourcebill") + "-" + complet.get("sourcebillentry"), complet);
            }

        });
        return idEntryIdCompleteMap;
    }

    /**
     * Groups full completion bills by completetype. It returns an empty map for no ids but null
     * when ids were given and nothing loaded, so callers must handle both.
     */
    @Deprecated
    protected Map<String, List<DynamicObject>> getTypeSourceBillsCompletionMap(List<Long> existsCompletionIds) {
        Map<String, List<DynamicObject>> typeSourceBills = Maps.newHashMapWithExpectedSize(512);
        if (!CadEmptyUtils.isEmpty(existsCompletionIds)) {
            DynamicObject[] completionList = BusinessDataServiceHelper.load(existsCompletionIds.toArray(), EntityMetadataCache.getDataEntityType("cad_factnedoutputbill"));
            if (CadEmptyUtils.isEmpty(completionList)) {
                return null;
            }

            for (DynamicObject dynamicObject : completionList) {
                typeSourceBills.computeIfAbsent(dynamicObject.getString("completetype"), (key) -> new ArrayList<>()).add(dynamicObject);
            }
        }

        return typeSourceBills;
    }

    /**
     * Maps each work-order entry id (manuentryid) found on the source bills' entries to the cost
     * object with status "C" whose probill is that id, within the account org. When two cost
     * objects share a probill, the later row overwrites the earlier one.
     */
    protected Map<Long, DynamicObject> getExistCostObjectByFactnedBills(Long accountOrg, List<Long> costCenters, DynamicObject[] sourceBills) {
        Map<Long, DynamicObject> costObjectMap = new HashMap<>(200);
        Set<Long> manuEntryIds = new HashSet<>(200);

        for (DynamicObject sourceBill : sourceBills) {
            DynamicObjectCollection billentry = sourceBill.getDynamicObjectCollection("billentry");
            billentry.forEach((entry) -> {
                manuEntryIds.add(entry.getLong("manuentryid"));
            });
        }

        logger.info("完工产量归集-完工入/退库单对应的工单分录id：{}", manuEntryIds);
        QFilter orgFilter = new QFilter("org", "=", accountOrg);
        QFilter srcBillIdFilter = new QFilter("probill", "in", manuEntryIds);
        // The "in" operator with a single value matches status "C" only.
        QFilter statusFilter = new QFilter("billstatus", "in", "C");
        DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", "id,costcenter,probill,bomversion,auxpty", new QFilter[]{orgFilter, srcBillIdFilter, statusFilter});

        for (DynamicObject costObject : costObjects) {
            costObjectMap.put(costObject.getLong("probill"), costObject);
        }

        return costObjectMap;
    }

    //根据源单物料找成本核算对象
    protected Map<String, DynamicObject> getCostObjectMapBySrcMaterial(Long org, List<Long> costCenters, DynamicObject[] srcBills, Boolean isFP) {
        // The key format is org@costcenter@material@bomversion@auxpty, plus @producenum when isFP
        // is true, for example 1@2@3@0@0 or 1@2@3@0@0@P1. generateScrkCompletion builds the same
        // format from the source entry, so both sides must change together. A later cost object
        // with the same key replaces the earlier one.
        Map<String, DynamicObject> costObjectMap = new HashMap<>();
        Set<Long> materialId = new HashSet<>(1000);

        for (DynamicObject srcBill : srcBills) {
            DynamicObjectCollection billentry = srcBill.getDynamicObjectCollection("billentry");
            billentry.forEach((p) -> {
                // Materials are taken at master-id level, matching the material column the cost
                // objects are filtered on.
                materialId.add(p.getLong("material.masterid.masterid"));
            });
        }

        // No materials means no query. An empty map is returned, which generateScrkCompletion
        // treats as no cost object found for any entry.
        if (CadEmptyUtils.isEmpty(materialId)) {
            logger.info("获取成本核算对象-物料集合大小：{}", materialId.size());
            return costObjectMap;
        } else {
            QFilter qfMat = new QFilter("material", "in", materialId.toArray());
            QFilter qfOrg = new QFilter("org", "=", org);
            QFilter qfCostenters = new QFilter("costcenter", "in", costCenters);
            QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
            DynamicObjectCollection dyCostObject = QueryServiceHelper.query("cad_costobject", "id,srcbillnumber,producenum,srcbillrow,org,costcenter,material,bomversion,auxpty,producttype", new QFilter[]{qfMat, qfOrg, qfCostenters, qfBillStatus});

            for (DynamicObject cost : dyCostObject) {
                String key = cost.getLong("org") + "@" + cost.getLong("costcenter") + "@" + cost.getLong("material") + "@" + cost.getLong("bomversion") + "@" + cost.getLong("auxpty");
                if (isFP) {
                    key = key + "@" + cost.getString("producenum");
                }

                costObjectMap.put(key, cost);
            }

            return costObjectMap;
        }
    }

    /**
     * Returns planned output bills with status "C" for the cost objects and app, newest audit date
     * first. A caller that takes the first match per cost object therefore gets the latest one.
     */
    protected DynamicObject[] getMethodPlanned(Set<Long> methodCostObjectIds, String appNum) {
        QFilter costObjectQf = new QFilter("costobject", "in", methodCostObjectIds);
        QFilter billStatus = new QFilter("billstatus", "=", "C");
        QFilter appNumQf = new QFilter("appnum", "=", appNum);
        return BusinessDataServiceHelper.load("cad_plannedoutputbill", "id,costobject,material,qty,wipqty,totalinqty,auditdate", new QFilter[]{costObjectQf, billStatus, appNumQf}, "auditdate desc");
    }

    /**
     * Resolves the cost centers' work centers, orgs and admin orgs valid in the org's import
     * scope, then turns them into a source filter for the entity. Returns null when none resolve.
     */
    protected QFilter getCostCenterSourceQf(Long acctOrg, List<Long> costCenters, String entityName, String appNum) {
        List<Map<String, Date>> importScopeDate = (List) this.getCompletionContext().getOrgImportScopeDate().get(acctOrg);
        List<Long> workCenter = CostCenterHelper.getWorkCenter(costCenters, importScopeDate, this.getCompletionContext().getCollectReport());
        List<Long> dataId = CostCenterHelper.getBosOrgs(costCenters, importScopeDate, this.getCompletionContext().getCollectReport());
        List<Long> adminOrgIds = CostCenterHelper.getAdminOrg(costCenters, importScopeDate, this.getCompletionContext().getCollectReport());
        return this.getWcOrOrgOrAoQFByWay(workCenter, dataId, adminOrgIds, entityName);
    }

    /**
     * Builds an OR filter matching bills that belong to any of the sources, with field names that
     * depend on the entity. Completion receipts use the entry work center, the production org and
     * the production or business department. Production receipts use the business org and
     * department only. Outsourced receipts use the entry work center, request org and production
     * department. Any other entity gives null, as does an empty source list for every kind.
     */
    protected QFilter getWcOrOrgOrAoQFByWay(List<Long> workCenter, List<Long> dataId, List<Long> adminOrgIds, String entityName) {
        QFilter wcOrOrgOrAoQF = null;
        if ("im_mdc_mftmanuinbill".equals(entityName)) {
            if (!CadEmptyUtils.isEmpty(workCenter)) {
                wcOrOrgOrAoQF = new QFilter("billentry.workcenterid", "in", workCenter);
            }

            if (!CollectionUtils.isEmpty(dataId)) {
                if (wcOrOrgOrAoQF == null) {
                    wcOrOrgOrAoQF = new QFilter("productionorg", "in", dataId.toArray());
                } else {
                    wcOrOrgOrAoQF = wcOrOrgOrAoQF.or(new QFilter("productionorg", "in", dataId.toArray()));
                }
            }

            if (!CollectionUtils.isEmpty(adminOrgIds)) {
                // producedept exists on the entry only in some entity configurations, so the
                // entry's properties are checked before filtering on it. The header bizdept is
                // always ORed in.
                Set<String> billentrySet = EntityPropertyHelper.getEntryPropertys(entityName, "billentry");
                if (wcOrOrgOrAoQF == null) {
                    if (billentrySet.contains("producedept")) {
                        wcOrOrgOrAoQF = new QFilter("billentry.producedept", "in", adminOrgIds);
                        wcOrOrgOrAoQF.or("bizdept", "in", adminOrgIds);
                    } else {
                        wcOrOrgOrAoQF = new QFilter("bizdept", "in", adminOrgIds);
                    }
                } else {
                    if (billentrySet.contains("producedept")) {
                        wcOrOrgOrAoQF = wcOrOrgOrAoQF.or(new QFilter("billentry.producedept", "in", adminOrgIds));
                    }
                    wcOrOrgOrAoQF.or("bizdept", "in", adminOrgIds);
                }
            }
        } else if ("im_productinbill".equals(entityName)) {
            // Production receipts carry no work center, so work centers play no part in their
            // filter.
            if (CollectionUtils.isNotEmpty(dataId)) {
                wcOrOrgOrAoQF = new QFilter("bizorg", "in", dataId.toArray());
            }

            if (!CollectionUtils.isEmpty(adminOrgIds)) {
                if (wcOrOrgOrAoQF == null) {
                    wcOrOrgOrAoQF = new QFilter("bizdept", "in", adminOrgIds);
                } else {
                    wcOrOrgOrAoQF.or(new QFilter("bizdept", "in", adminOrgIds));
                }
            }
        } else if ("im_mdc_omcmplinbill".equals(entityName)) {
            if (!CadEmptyUtils.isEmpty(workCenter)) {
                wcOrOrgOrAoQF = new QFilter("billentry.workcenter", "in", workCenter);
            }

            if (!CollectionUtils.isEmpty(dataId)) {
                if (wcOrOrgOrAoQF == null) {
                    wcOrOrgOrAoQF = new QFilter("billentry.entryreqorg", "in", dataId.toArray());
                } else {
                    wcOrOrgOrAoQF = wcOrOrgOrAoQF.or(new QFilter("billentry.entryreqorg", "in", dataId.toArray()));
                }
            }

            if (!CollectionUtils.isEmpty(adminOrgIds)) {
                if (wcOrOrgOrAoQF == null) {
                    wcOrOrgOrAoQF = new QFilter("billentry.producedept", "in", adminOrgIds);
                } else {
                    wcOrOrgOrAoQF = wcOrOrgOrAoQF.or(new QFilter("billentry.producedept", "in", adminOrgIds));
                }
            }
        }

        return wcOrOrgOrAoQF;
    }

    /**
     * Looks up the cost-center source-map rows that could own these bills. It gathers the org,
     * work-center and admin-org ids the bills reference. It then queries enabled
     * bos_costcentersourcemap rows with orgduty 4 for the given cost centers whose validity
     * overlaps the import windows, and groups them by "sourcedata@sourcetype", for example
     * "100@bos_org". Returns an empty map when the bills reference nothing, when no import window
     * is given, or when no row matches.
     */
    protected Map<String, List<DynamicObject>> getCenterByBill(String entityName, DynamicObject[] bill, List<Long> costCenters, List<Map<String, Date>> importScopeDate) {
        Map<String, List<DynamicObject>> costCenterSourceDataListMap = new HashMap<>(16);
        Set<Long> org = new HashSet<>();
        Set<Long> workCenters = new HashSet<>();
        Set<Long> adminOrgs = new HashSet<>();
        Set<String> billentrySet = EntityPropertyHelper.getEntryPropertys(entityName, "billentry");
        if ("im_mdc_mftmanuinbill".equals(entityName)) {
            for (DynamicObject manu : bill) {
                // An id of 0 means no production org was set, so it is not collected.
                if (manu.getLong("productionorg.id") != 0L) {
                    org.add(manu.getLong("productionorg.id"));
                }
                DynamicObjectCollection billentrys = manu.getDynamicObjectCollection("billentry");

                for (DynamicObject billentry : billentrys) {
                    DynamicObject workcenter = billentry.getDynamicObject("workcenterid");
                    if (workcenter != null) {
                        workCenters.add(billentry.getLong("workcenterid.id"));
                    }
                }

                // With producedept on the entry, each entry contributes its own department,
                // falling back to the header bizdept when the entry has none. Without it, the
                // header bizdept is used once per bill.
                if (billentrySet.contains("producedept")) {
                    for (DynamicObject billentry : billentrys) {
                        if (!CadEmptyUtils.isEmpty(billentry.getLong("producedept.id"))) {
                            adminOrgs.add(billentry.getLong("producedept.id"));
                        } else {
                            DynamicObject bizDept = manu.getDynamicObject("bizdept");
                            if (bizDept != null) {
                                adminOrgs.add(bizDept.getLong("id"));
                            }
                        }
                    }
                } else {
                    DynamicObject bizDept = manu.getDynamicObject("bizdept");
                    if (bizDept != null) {
                        adminOrgs.add(bizDept.getLong("id"));
                    }
                }
            }
        }

        if ("im_productinbill".equals(entityName)) {
            for (DynamicObject manu : bill) {
                DynamicObject manuOrg = manu.getDynamicObject("bizorg");
                if (manuOrg != null) {
                    org.add(manu.getLong("bizorg.id"));
                }

                DynamicObject bizdept = manu.getDynamicObject("bizdept");
                if (bizdept != null) {
                    adminOrgs.add(manu.getDynamicObject("bizdept").getLong("id"));
                }
            }
        }

        if ("im_mdc_omcmplinbill".equals(entityName)) {
            for (DynamicObject manu : bill) {
                DynamicObjectCollection billentrys = manu.getDynamicObjectCollection("billentry");

                for (DynamicObject billentry : billentrys) {
                    if (!CadEmptyUtils.isEmpty(billentry.getLong("entryreqorg.id"))) {
                        org.add(billentry.getLong("entryreqorg.id"));
                    }

                    if (!CadEmptyUtils.isEmpty(billentry.getLong("producedept.id"))) {
                        adminOrgs.add(billentry.getLong("producedept.id"));
                    }

                    if (!CadEmptyUtils.isEmpty(billentry.getDynamicObject("workcenter"))) {
                        workCenters.add(billentry.getLong("workcenter.id"));
                    }
                }
            }
        }

        if (CadEmptyUtils.isEmpty(org) && CadEmptyUtils.isEmpty(workCenters) && CadEmptyUtils.isEmpty(adminOrgs)) {
            return costCenterSourceDataListMap;
        } else {
            // The org clause is always present, even when the org set is empty. Work centers and
            // admin orgs are ORed in only when found, each tied to its own source type.
            QFilter qfDataId = new QFilter("entryentity.sourcedata", "in", org.toArray());
            qfDataId.and("entryentity.sourcetype", "=", "bos_org");
            if (CollectionUtils.isNotEmpty(workCenters)) {
                QFilter qfWorkCenter = new QFilter("entryentity.sourcedata", "in", workCenters.toArray());
                qfWorkCenter.and("entryentity.sourcetype", "=", "mpdm_workcentre");
                qfDataId.or(qfWorkCenter);
            }

            if (CollectionUtils.isNotEmpty(adminOrgs)) {
                QFilter qfAdminOrg = new QFilter("entryentity.sourcedata", "in", adminOrgs.toArray());
                qfAdminOrg.and("entryentity.sourcetype", "=", "bos_adminorg");
                qfDataId.or(qfAdminOrg);
            }

            QFilter ccFilter = new QFilter("costcenter", "in", costCenters);
            QFilter enableFilter = new QFilter("costcenter.enable", "=", Boolean.TRUE);
            QFilter qfOrgduty = new QFilter("costcenter.orgduty", "=", 4L);
            // Only the first two import windows are used. A row qualifies when its effectdate is
            // before a window's end and its expdate is after that window's start, meaning the
            // periods overlap.
            if (!CadEmptyUtils.isEmpty(importScopeDate)) {
                Date startDate = (Date) importScopeDate.get(0).get("start");
                Date endDate = (Date) importScopeDate.get(0).get("end");
                QFilter dateFilter = (new QFilter("effectdate", "<", endDate)).and(new QFilter("expdate", ">", startDate));
                if (importScopeDate.size() > 1) {
                    Date nextStartDate = (Date) importScopeDate.get(1).get("start");
                    Date nextEndDate = (Date) importScopeDate.get(1).get("end");
                    QFilter nextDateFilter = (new QFilter("effectdate", "<", nextEndDate)).and(new QFilter("expdate", ">", nextStartDate));
                    dateFilter = dateFilter.or(nextDateFilter);
                }

                DynamicObjectCollection centerSourceMap = QueryServiceHelper.query("bos_costcentersourcemap", "costcenter as id,costcenter.accountorg orgid,effectdate,expdate,entryentity,entryentity.sourcetype,entryentity.sourcedata", new QFilter[]{qfDataId, ccFilter, enableFilter, qfOrgduty, dateFilter});
                if (CadEmptyUtils.isEmpty(centerSourceMap)) {
                    return costCenterSourceDataListMap;
                } else {
                    for (DynamicObject sourceMap : centerSourceMap) {
                        // Lookups use the same "id@sourcetype" form; for example,
                        // generateScrkCompletion passes the bizorg id plus "@bos_org".
                        String mapKey = sourceMap.getLong("entryentity.sourcedata") + "@" + sourceMap.getString("entryentity.sourcetype");
                        costCenterSourceDataListMap.computeIfAbsent(mapKey, (s) -> new ArrayList<>()).add(sourceMap);
                    }

                    return costCenterSourceDataListMap;
                }
            } else {
                return costCenterSourceDataListMap;
            }
        }
    }

    /**
     * Builds completion bills from production receipt entries that have a cost record. For each
     * entry it skips keys already pending in the context, resolves the cost center from the bizorg
     * mapping (then the bizdept one) valid at the book date, and finds the cost object by the
     * material key. It then either updates the existing bill for that entry or creates a new one.
     * New and updated bills get their grade product group, join the context's pending list and
     * raise its add and update counters.
     */
    protected void generateScrkCompletion(Long accountOrg, List<Long> batchCostCenters, DynamicObject[] sourceBills, Map<String, DynamicObject> idEntryIdCompleteMap, String appNum, Boolean isFP) {
        if (CadEmptyUtils.isEmpty(sourceBills)) {
            logger.info("核算组织{}，对应的成本中心{}，找不到源单，归集结束", accountOrg, batchCostCenters);
        } else {
            this.getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("根据源单生成完工产量归集", "AbstractCompletionAction_8", "macc-cad-mservice", new Object[0]));
            // Cost records keyed by source entry id. An entry without one is not collected.
            Map<Long, List<DynamicObject>> costSyncInfoMap = ImportInitCostHelper.getEntryCostRecordMap(sourceBills);
            List<Map<String, Date>> importScopeDate = (List) this.getCompletionContext().getOrgImportScopeDate().get(accountOrg);
            Map<String, List<DynamicObject>> costInfo = this.getCenterByBill("im_productinbill", sourceBills, batchCostCenters, importScopeDate);
            Map<String, DynamicObject> existCostObjectByInvBills = this.getCostObjectMapBySrcMaterial(accountOrg, batchCostCenters, sourceBills, isFP);
            if (CadEmptyUtils.isEmpty(existCostObjectByInvBills)) {
                this.getCompletionContext().getCollectReport().logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("根据源单生成完工产量归集,未找到物料和成本核算对象对应关系，归集结束。", "AbstractCompletionAction_9", "macc-cad-mservice", new Object[0]));
                this.logger.info("未找到物料和成本核算对象对应关系，生产入/退库单归集结束");

                // No cost object exists at all for these materials, so every entry gets the
                // not-found error. Entries whose billno@seq key already has an error recorded are
                // left as they are.
                for (DynamicObject sourceBill : sourceBills) {
                    String billNo = sourceBill.getString("billno");
                    DynamicObjectCollection billentry = sourceBill.getDynamicObjectCollection("billentry");

                    for (DynamicObject entry : billentry) {
                        String key = billNo.concat("@").concat(entry.getString("seq"));
                        Map<String, String> errorInfMap = this.getCompletionContext().getErrorInfMap();
                        if (!errorInfMap.containsKey(key)) {
                            this.getCompletionContext().logErrorMsg(key, ResManager.loadKDString("未找到已审核的成本核算对象。", "AbstractCompletionAction_7", "macc-cad-mservice", new Object[0]));
                        }
                    }
                }

            } else {
                List<DynamicObject> factnedBills = this.getCompletionContext().getFactnedBills();
                // Pending bills in the context, keyed "sourcebill-sourcebillentry", so an entry
                // already built for another cost-center batch is not built again.
                Set<String> willSaveBillNoSet = factnedBills.stream().map((o) -> {
                    return o.getLong("sourcebill") + "-" + o.getLong("sourcebillentry");
                }).collect(Collectors.toSet());
                Long userId = RequestContext.get().getCurrUserId();
                Date now = TimeServiceHelper.now();
                List<DynamicObject> factnedBill = new ArrayList<>();
                int updNum = 0;
                int addNum = 0;
                Set<Long> materialSet = new HashSet<>();

                for (DynamicObject sourceBill : sourceBills) {
                    // A bill none of whose entries has a cost record is skipped whole, with only a
                    // log line.
                    if (sourceBill.getDynamicObjectCollection("billentry").stream().noneMatch(e -> costSyncInfoMap.containsKey(e.getLong("id")))) {
                        this.logger.info("从生产入/退库单引入，未获取到核算成本记录。当前生成完工产量归集单结束,源单id{}", sourceBill.getPkValue());
                    } else {
                        long sourceBillId = sourceBill.getLong("id");
                        Date auditDate = sourceBill.getDate("auditdate");
                        Date bookDate = sourceBill.getDate("bookdate");
                        String sourceBillNo = sourceBill.getString("billno");
                        // The completetype is PRODUCTCOMPELETE when the bill's inv scheme number
                        // equals "330", otherwise PRODUCTCOMPELETEBACK.
                        boolean notBack = "330".equals(sourceBill.getString("invscheme.number"));
                        DynamicObjectCollection billEntries = sourceBill.getDynamicObjectCollection("billentry");

                        for (DynamicObject entry : billEntries) {
                            Long entryId = entry.getLong("id");
                            if (!costSyncInfoMap.containsKey(entryId)) {
                                continue;
                            }
                            String key = sourceBillId + "-" + entryId;
                            DynamicObject factned = null;
                            // Bill number format: source number, "-", entry Seq, "-", then an
                            // upper-cased random suffix. save() splits failed bill numbers back on
                            // the last hyphens, so this shape must be kept.
                            String billNo = sourceBill.getString("billno") + "-" + entry.getString("Seq") + "-" + UUIDUtils.getUUIDN(5).toUpperCase();
                            if (willSaveBillNoSet.contains(key)) {
                                this.logger.info("完工产量归集-源单{}行号{}已在其他成本中心下引入，该单引入结束！", sourceBill.getString("billno"), entry.getString("Seq"));
                            } else {
                                // The org mapping is tried first, and the department mapping only
                                // when it gives nothing. CostObjectHelper picks the row valid at
                                // the bill's book date.
                                DynamicObject centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(sourceBill.getLong("bizorg.id") + "@" + "bos_org"));
                                if (centerInfo == null && sourceBill.getDynamicObject("bizdept") != null) {
                                    centerInfo = CostObjectHelper.getCostCenterBySrcBillDate(bookDate, costInfo.get(sourceBill.getDynamicObject("bizdept").getLong("id") + "@" + "bos_adminorg"));
                                }

                                // Without a matching mapping, both org and cost center become 0
                                // and the key below carries those zeros. Unless a cost object was
                                // stored under them, the entry ends with the not-found error.
                                Long acOrg = (centerInfo == null ? 0L : centerInfo.getLong("orgid"));
                                Long csCen = (centerInfo == null ? 0L : centerInfo.getLong("id"));
                                String proNo = entry.getString("productnum");
                                Long version = 0L;
                                // The version counts only when the material enables versions.
                                // Otherwise it is 0, so the key matches cost objects stored with
                                // bomversion 0.
                                if (entry.getBoolean("material.masterid.isenablematerialversion")) {
                                    version = entry.getLong("mversion.id");
                                }

                                Long material = entry.getLong("material.masterid.masterid");
                                DynamicObject srcAuxpty = entry.getDynamicObject("auxpty");
                                DynamicObject mat = CostObjectHelper.getMaterialById(material);
                                Long auxpty = 0L;
                                // The aux property id is used only when the material record could
                                // be loaded; otherwise the key carries 0.
                                if (srcAuxpty != null && mat != null) {
                                    auxpty = srcAuxpty.getLong("id");
                                }

                                // Must match the key format built in
                                // getCostObjectMapBySrcMaterial, including the optional produce
                                // number when isFP is true.
                                String matKey = acOrg + "@" + csCen + "@" + material + "@" + version + "@" + auxpty;
                                if (isFP) {
                                    matKey = matKey + "@" + proNo;
                                }

                                DynamicObject costObject = existCostObjectByInvBills.get(matKey);
                                if (costObject == null) {
                                    this.getCompletionContext().logErrorMsg(sourceBill.getString("billno").concat("@").concat(entry.getString("seq")), ResManager.loadKDString("未找到已审核的成本核算对象。", "AbstractCompletionAction_7", "macc-cad-mservice", new Object[0]));
                                    this.logger.info("根据源单:{}获取的key{}未找到成本核算对象，生成完工入库单结束！", sourceBill.getString("billno"), matKey);
                                } else {
                                    // An existing bill for this entry is taken out of
                                    // idEntryIdCompleteMap, so whatever remains after all bills
                                    // are processed has no matching source left. If its stored
                                    // source audit date equals the current one, the source has not
                                    // changed and nothing is rewritten. This requires
                                    // nsrcauditdate to be set on existing bills.
                                    if (idEntryIdCompleteMap.containsKey(key)) {
                                        this.logger.info("源单分录已归集，校验是否需要修改");
                                        factned = (DynamicObject) idEntryIdCompleteMap.remove(key);
                                        Date srcAuditDate = factned.getDate("nsrcauditdate");
                                        if (srcAuditDate.compareTo(auditDate) == 0) {
                                            this.logger.info("源单{}未改变，跳过", sourceBillNo);
                                            continue;
                                        }

                                        ++updNum;
                                    } else {
                                        factned = BusinessDataServiceHelper.newDynamicObject("cad_factnedoutputbill");
                                        ++addNum;
                                    }

                                    this.logger.info("从生产入/退库单引入，开始创建完工产量归集单，源单编号:{}", billNo);
                                    factned.set("billno", billNo);
                                    // The business and book dates keep the source day but take the
                                    // current time of day, via getBizDate.
                                    factned.set("bizdate", this.getBizDate(sourceBill.getDate("biztime")));
                                    factned.set("bookdate", this.getBizDate(sourceBill.getDate("bookdate")));
                                    factned.set("appnum", appNum);
                                    long masterId = entry.getLong("material.masterid.masterid");
                                    factned.set("material_id", masterId);
                                    factned.set("material", masterId);
                                    materialSet.add(masterId);
                                    factned.set("baseunit", entry.getLong("baseunit.id"));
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
                                    factned.set("invtype", entry.getLong("invtype.id"));
                                    // srcauditdate gets the price date derived from the audit and
                                    // book dates. nsrcauditdate keeps the raw audit date, which
                                    // later runs compare to detect source changes.
                                    factned.set("srcauditdate", DateUtils.getPriceDate(sourceBill.getDate("auditdate"), sourceBill.getDate("bookdate")));
                                    factned.set("nsrcauditdate", sourceBill.getDate("auditdate"));
                                    factned.set("org_id", accountOrg);
                                    factned.set("org", accountOrg);
                                    factned.set("costcenter_id", csCen);
                                    factned.set("costcenter", csCen);
                                    // The bill's bizorg is read without a null check, so a
                                    // production receipt must carry one.
                                    factned.set("manuorg_id", sourceBill.getDynamicObject("bizorg").getLong("id"));
                                    factned.set("manuorg", sourceBill.getDynamicObject("bizorg").getLong("id"));
                                    factned.set("producttype", costObject.getString("producttype"));
                                    factned.set("qualitystatus", "A");
                                    factned.set("sourcebill", sourceBill.getPkValue());
                                    factned.set("sourcebillentry", entry.getPkValue());
                                    factned.set("sourcebiztime", sourceBill.getDate("biztime"));
                                    if (!idEntryIdCompleteMap.containsKey(key)) {
                                        factned.set("creator", userId);
                                        factned.set("createtime", now);
                                    }

                                    factned.set("srcbilltype", "im_productinbill");
                                    DynamicObjectCollection entryentity = factned.getDynamicObjectCollection("entryentity");
                                    // The entry collection is cleared first, so an updated bill
                                    // ends with a single entry carrying the current cost object
                                    // and the full base quantity.
                                    entryentity.clear();
                                    DynamicObject completionEntry = entryentity.addNew();
                                    completionEntry.set("costobject", costObject.getLong("id"));
                                    completionEntry.set("qty", entry.getBigDecimal("baseqty"));
                                    factned.set("version", costObject.getLong("bomversion"));
                                    factned.set("auxpty", costObject.getLong("auxpty"));
                                    factnedBill.add(factned);
                                    this.logger.info("从生产入/退库单引入，完工入库单创建完成，源单编号:{}", billNo);
                                }
                            }
                        }
                    }
                }

                // Even when nothing was built, the add and update counts are written to the
                // report, so it always shows this step's totals.
                if (CadEmptyUtils.isEmpty(factnedBill)) {
                    this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("根据源单生成完工产量归集，新增%1$s条，更新%2$s条。", "AbstractCompletionAction_18", "macc-cad-mservice", new Object[0]), addNum, updNum));
                    this.logger.info("完工产量归集->未找到符合条件的生产入库单、生产退库单");
                } else {
                    // Grade product groups are looked up once for all materials of this batch,
                    // then set on every new or updated bill.
                    if (!materialSet.isEmpty()) {
                        this.setGradeProdGroup(materialSet, factnedBill);
                    }
                    this.getCompletionContext().setAddNum(this.getCompletionContext().getAddNum() + addNum);
                    this.getCompletionContext().setUpdateNum(this.getCompletionContext().getUpdateNum() + updNum);
                    this.getCompletionContext().getFactnedBills().addAll(factnedBill);
                    this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("根据源单生成完工产量归集，新增%1$s条，更新%2$s条。", "AbstractCompletionAction_18", "macc-cad-mservice", new Object[0]), addNum, updNum));
                }
            }
        }
    }

    /**
     * Strips aux properties that do not affect price from the source's aux value and returns the
     * aux id. It returns 0 when the source has no aux property or the material has no such
     * properties. Example: the value {"f1":"red","f2":"L"}, where f2's property does not affect
     * price, becomes {"f1":"red"}. The passed auxpty object is modified in place.
     */
    protected Long getEffectCostAuxpty(DynamicObject mat, DynamicObject sourceBill) {
        Set<Long> auxptyIdSet = new HashSet<>(16);
        DynamicObject auxpty = (DynamicObject) sourceBill.get("auxpty");
        if (auxpty == null) {
            return 0L;
        } else {
            DynamicObjectCollection isaffectprices = mat.getDynamicObjectCollection("auxptyentry");

            for (DynamicObject price : isaffectprices) {
                Long auxptyId = price.getLong("auxpty.id");
                if (!price.getBoolean("isaffectprice")) {
                    auxptyIdSet.add(auxptyId);
                }
            }

            if (CadEmptyUtils.isEmpty(auxptyIdSet)) {
                return 0L;
            }

            // The value at property index 1 of the aux object is read as a JSON string and parsed
            // with fastjson. The keys named by each non-price property's flexfield are then
            // removed.
            String auxStr = (String) auxpty.get(1);
            JSONObject auxptyJsonObject = (JSONObject) JSON.parse(auxStr);
            DynamicObject[] auxproperty = BusinessDataServiceHelper.load("bd_auxproperty", "flexfield", new QFilter[]{new QFilter("id", "in", auxptyIdSet)});

            for (DynamicObject aux : auxproperty) {
                auxptyJsonObject.remove(aux.getString("flexfield"));
            }

            String jsonString = auxptyJsonObject.toJSONString();
            auxpty.set("value", jsonString);
            return auxpty.getLong("id");
        }
    }

    /**
     * Handles completion bills whose source entry is gone or changed. The map is re-keyed by bill
     * id; a duplicate id makes Collectors.toMap throw. ResourceAbsorbHelper.delOrRevertEntity
     * processes those ids against completeqty and qty and returns a set of ids. Those ids are
     * dropped from the map and added to the context's delete count, which is also the return
     * value. The bills that remain go to the context's delete list, and their source bills' change
     * records are deleted.
     */
    protected int deleteFactnedBillForNoSrource(Map<String, DynamicObject> idEntryIdCompleteMap) {
        if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap)) {
            return 0;
        } else {
            Collection<DynamicObject> completeCollection = idEntryIdCompleteMap.values();
            Map<Long, DynamicObject> idCompleteCollectMap = completeCollection.stream().collect(Collectors.toMap((dynamicObject) -> {
                return dynamicObject.getLong("id");
            }, (dynamicObject) -> {
                return dynamicObject;
            }));
            Set<Long> delResourceIds = ResourceAbsorbHelper.delOrRevertEntity(idCompleteCollectMap.keySet(), "cad_factnedoutputbill", this.getCompletionContext().getCompletionArgs().getAppNum(), Sets.newHashSet(new String[]{"completeqty"}), Sets.newHashSet(new String[]{"qty"}));

            for (Long delResourceId : delResourceIds) {
                idCompleteCollectMap.remove(delResourceId);
            }

            Collection<DynamicObject> delDynamicObjs = idCompleteCollectMap.values();
            // The delete count grows by the helper's result size, while the delete list receives
            // the bills the helper did not return.
            this.getCompletionContext().setDelNum(this.getCompletionContext().getDelNum() + delResourceIds.size());
            this.getCompletionContext().getDelFactnedBills().addAll(delDynamicObjs);
            Set<Long> deleteSrcData = new HashSet<>(10);
            delDynamicObjs.forEach((p) -> {
                deleteSrcData.add(p.getLong("sourcebill"));
            });
            // Change records are removed per source bill id, not per entry, so every entry of an
            // affected source bill loses its records.
            this.delChangeRecord(deleteSrcData);
            return delResourceIds.size();
        }
    }

    /**
     * Loads outsourced completion receipts with status "C" in the import time scope whose sources
     * belong to the cost centers. When manuOrgs is given, it limits the results to those request
     * orgs. Returns null, with a remind on the report, when the cost centers have no source.
     */
    protected DynamicObject[] getWwWgrkSourceBill(Long org, List<Long> costCenters, List<Long> manuOrgs, String appNum) {
        String selectProperties = "id,billno,invscheme,invscheme.billform.number,billentry.Seq,billentry.material,biztime,bookdate,billentry.baseunit,billentry.mversion,billentry.auxpty,billentry.warehouse,billentry.location,billentry.lotnumber,billentry.baseqty,billentry.producttype,billentry.qualitystatus,billentry.baseunit,billentry.owner,org,auditdate,bizorg,billentry.entryreqorg,billentry.producedept,billentry.invtype";
        QFilter costCenterSourceQf = this.getCostCenterSourceQf(org, costCenters, "im_mdc_omcmplinbill", appNum);
        if (costCenterSourceQf == null) {
            this.getCompletionContext().getCollectReport().logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("成本中心未配置来源，完工产量归集结束。", "AbstractCompletionAction_13", "macc-cad-mservice", new Object[0]));
            this.logger.info("成本中心:{}未设置来源，此成本中心引入结束!", costCenters);
            return null;
        } else {
            if (!CadEmptyUtils.isEmpty(manuOrgs)) {
                costCenterSourceQf.and(new QFilter("billentry.entryreqorg", "in", manuOrgs));
            }

            Set<Long> notNeedCollectBillBizIds = SysParamHelper.getNotNeedCollectBillBizIds(org, "cad_factnedoutputbill", "im_mdc_omcmplinbill", "bizsettingentry.invscheme.fbasedataid.id", appNum);
            // Inv schemes marked as not collected are excluded. With none, bizQf stays null and is
            // passed in the filter array as it is.
            QFilter bizQf = null;
            if (!CadEmptyUtils.isEmpty(notNeedCollectBillBizIds)) {
                bizQf = new QFilter("invscheme", "not in", notNeedCollectBillBizIds);
            }

            QFilter billStatusQf = new QFilter("billstatus", "=", "C");
            QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, "bookdate", appNum);
            return BusinessDataServiceHelper.load("im_mdc_omcmplinbill", selectProperties, new QFilter[]{costCenterSourceQf, billStatusQf, bookDateQf, bizQf});
        }
    }

    /**
     * Loads production receipts with status "C" in the import time scope for the cost centers'
     * sources. When manuOrgs is given, it limits the results to those business orgs, and it
     * excludes the configured biz types and inv schemes. Returns null with a report remind when no
     * source is configured.
     */
    protected DynamicObject[] getScrkSourceBill(Long org, List<Long> costCenters, List<Long> manuOrgs, String appNum) {
        String selectProperties = "id,billno,invscheme,invscheme.number,billentry.Seq,billentry.material,billentry.productnum,biztime,bookdate,billentry.baseunit,billentry.mversion,billentry.auxpty,billentry.warehouse,billentry.location,billentry.lotnumber,billentry.baseqty,billentry.invtype,org,auditdate,bizorg,bizdept";
        QFilter costCenterSourceQf = this.getCostCenterSourceQf(org, costCenters, "im_productinbill", appNum);
        if (costCenterSourceQf == null) {
            this.getCompletionContext().getCollectReport().logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("成本中心未配置来源，完工产量归集单结束。", "AbstractCompletionAction_14", "macc-cad-mservice", new Object[0]));
            this.logger.info("成本中心:{}未设置来源，此成本中心引入结束!", costCenters);
            return null;
        } else {
            if (!CadEmptyUtils.isEmpty(manuOrgs)) {
                costCenterSourceQf.and(new QFilter("bizorg", "in", manuOrgs));
            }

            Map<String, Set<Long>> notNeedCollectBillBizIdsMap = SysParamHelper.getNotNeedCollectBillBizIdsMap(org,
                    "cad_factnedoutputbill", "im_productinbill",
                    "bizsettingentry.biztype.fbasedataid.id,bizsettingentry.invscheme.fbasedataid.id",
                    appNum);
            Set<Long> bizTypeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.biztype.fbasedataid.id");
            Set<Long> invSchemeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.invscheme.fbasedataid.id");
            QFilter bizQf = null;

            if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
                bizQf = new QFilter("biztype", "not in", bizTypeIds);
            }

            if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
                // The excluded inv schemes are added to the report's existing set, which must
                // already be non-null.
                this.getCompletionContext().getCollectReport().getInvSchemeIds().addAll(invSchemeIds);
                if (bizQf == null) {
                    bizQf = new QFilter("invscheme", "not in", invSchemeIds);
                } else {
                    bizQf.and("invscheme", "not in", invSchemeIds);
                }
            }

            QFilter billStatusQf = new QFilter("billstatus", "=", "C");
            QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, "bookdate", appNum);
            return BusinessDataServiceHelper.load("im_productinbill", selectProperties, new QFilter[]{costCenterSourceQf, billStatusQf, bookDateQf, bizQf});
        }
    }

    /**
     * Loads completion receipts and, through the bill-type OR filter, completion returns, with
     * status "C" in the import time scope for the cost centers' sources. When manuOrgs is given,
     * it limits the results to those production orgs. Each bill type has its own excluded biz
     * types and inv schemes. Returns null with a report remind when no source is configured.
     */
    protected DynamicObject[] getWgrkSourceBill(Long org, List<Long> costCenters, List<Long> manuOrgs, String appNum) {
        String selectProperties = "id,billno,invscheme,invscheme.billform.number,billentry.Seq,billentry.material,biztime,bookdate,billentry.baseunit,billentry.mversion,billentry.auxpty,billentry.warehouse,billentry.location,billentry.lotnumber,billentry.baseqty,billentry.producttype,billentry.qualitystatus,billentry.baseunit,billentry.owner,billentry.workcenterid,productionorg,bizdept,org,auditdate,bizorg,billentry.manuentryid,billentry.invtype";
        Set<String> billentrySet = EntityPropertyHelper.getEntryPropertys("im_mdc_mftmanuinbill", "billentry");
        // producedept is selected only when the entry has that property, so the load never asks
        // for a missing field.
        if (billentrySet.contains("producedept")) {
            selectProperties = selectProperties + ",billentry.producedept";
        }

        QFilter costCenterSourceQf = this.getCostCenterSourceQf(org, costCenters, "im_mdc_mftmanuinbill", appNum);
        if (costCenterSourceQf == null) {
            this.getCompletionContext().getCollectReport().logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("成本中心未设置来源，归集结束。", "AbstractCompletionAction_15", "macc-cad-mservice", new Object[0]));
            this.logger.info("成本中心:{}未设置来源，此成本中心引入结束!", costCenters);
            return null;
        } else {
            if (!CadEmptyUtils.isEmpty(manuOrgs)) {
                costCenterSourceQf.and(new QFilter("productionorg", "in", manuOrgs));
            }

            QFilter wgrkQf = new QFilter("billtype.billformid.number", "=", "im_mdc_mftmanuinbill");
            QFilter wgtkQf = new QFilter("billtype.billformid.number", "=", "im_mdc_mftreturnbill");

            Map<String, Set<Long>> notNeedCollectBillBizIdsMap = SysParamHelper.getNotNeedCollectBillBizIdsMap(org,
                    "cad_factnedoutputbill", "im_mdc_mftmanuinbill",
                    "bizsettingentry.biztype.fbasedataid.id,bizsettingentry.invscheme.fbasedataid.id", appNum);
            Set<Long> bizTypeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.biztype.fbasedataid.id");
            Set<Long> invSchemeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.invscheme.fbasedataid.id");

            if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
                wgrkQf.and(new QFilter("biztype", "not in", bizTypeIds));
            }
            if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
                wgrkQf.and(new QFilter("invscheme", "not in", invSchemeIds));
            }

            notNeedCollectBillBizIdsMap = SysParamHelper.getNotNeedCollectBillBizIdsMap(org,
                    "cad_factnedoutputbill", "im_mdc_mftreturnbill",
                    "bizsettingentry.biztype.fbasedataid.id,bizsettingentry.invscheme.fbasedataid.id", appNum);
            bizTypeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.biztype.fbasedataid.id");
            invSchemeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.invscheme.fbasedataid.id");

            if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
                wgtkQf.and(new QFilter("biztype", "not in", bizTypeIds));
            }

            if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
                wgtkQf.and(new QFilter("invscheme", "not in", invSchemeIds));
            }

            // A bill passes when it is a completion receipt clear of the receipt exclusions, or a
            // completion return clear of the return exclusions.
            QFilter billTypeQf = wgrkQf.or(wgtkQf);
            QFilter billStatusQf = new QFilter("billstatus", "=", "C");
            QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, "bookdate", appNum);
            return BusinessDataServiceHelper.load("im_mdc_mftmanuinbill", selectProperties, new QFilter[]{costCenterSourceQf, billStatusQf, bookDateQf, billTypeQf});
        }
    }

    /**
     * Collects existing completion bills of the listed complete types and keys them
     * "sourcebill-sourcebillentry". Ranges without bills are skipped, and a repeated key keeps the
     * later bill. Example: ranges [A, B], with A holding a bill for source 7 entry 8, give {"7-8":
     * that bill}.
     */
    protected Map<String, DynamicObject> groupEntryIdCompleteMap(Map<String, List<DynamicObject>> typeSourceBillsMap, List<String> ranges) {
        Map<String, DynamicObject> idEntryIdCompleteMap = Maps.newHashMapWithExpectedSize(1024);
        if (CadEmptyUtils.isEmpty(typeSourceBillsMap)) {
            return idEntryIdCompleteMap;
        } else {
            List<DynamicObject> sourceBills = new ArrayList<>(200);

            for (String range : ranges) {
                if (typeSourceBillsMap.get(range) != null) {
                    sourceBills.addAll(typeSourceBillsMap.get(range));
                }
            }

            if (CadEmptyUtils.isEmpty(sourceBills)) {
                return idEntryIdCompleteMap;
            } else {
                idEntryIdCompleteMap = sourceBills.stream().collect(Collectors.toMap((dynamicObject) -> {
                    return dynamicObject.getLong("sourcebill") + "-" + dynamicObject.get("sourcebillentry");
                }, (dynamicObject) -> {
                    return dynamicObject;
                }, (oldData, newData) -> {
                    return newData;
                }));
                return idEntryIdCompleteMap;
            }
        }
    }

    /**
     * Builds an unsaved cost object from a cost-object rule and a source entry. Returns null when
     * no rule is given or a cost object with the built number already exists. The number is the
     * optional rule prefix and "-", the cost center number and "-", and the material number. It
     * then adds "-" and the produce number for the BIZTYPE_SO biz type, and "-" and the model
     * number when the rule lists CR_GGXH. Example: prefix "R", center "CC01", material "M1" and
     * produce number "P9" give "R-CC01-M1-P9".
     */
    protected DynamicObject wrapMaterialObject4Save(Long manuOrg, Long costCenterId, DynamicObject ruleItem, DynamicObject entry) {
        if (ruleItem == null) {
            this.logger.info("完工产量归集-没有对应的成本核算对象规则,自动生成成本核算对象结束！");
            return null;
        } else {
            DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache(costCenterId, "bos_costcenter");
            String ruleAss = ruleItem.getString("objruleass");
            String ccNumber = costCenter.getString("number") + "-";
            ruleAss = kd.bos.util.StringUtils.isEmpty(ruleAss) ? ccNumber : ruleAss + "-" + ccNumber;
            String ruleNameAss = ruleItem.getString("objrulenameass");
            String ccName = costCenter.getLocaleString("name").getLocaleValue() + "-";
            ruleNameAss = kd.bos.util.StringUtils.isEmpty(ruleNameAss) ? ccName : ruleNameAss + "-" + ccName;
            DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject("cad_costobject");
            // The id is set at build time from DB.genGlobalLongId rather than at save.
            costObject.set("id", DB.genGlobalLongId());
            costObject.set("costobjectrule", ruleItem.get("id"));
            costObject.set("org", ruleItem.get("accountorg"));
            costObject.set("billstatus", "C");
            costObject.set("costcenter", costCenter.getPkValue());
            costObject.set("bizstatus", CostObjectEnum.BIZSTATUS_UNSETTLE.getValue());
            costObject.set("sotype", ruleItem.getString("sotype"));
            costObject.set("rule", ruleItem.getString("rule"));
            costObject.set("originype", CostObjectEnum.ORIGINYPE_RULE.getValue());
            costObject.set("biztype", ruleItem.getString("biztype"));
            costObject.set("manuorg", manuOrg);
            String srcNo = "";
            if (CostObjectEnum.BIZTYPE_SO.getValue().equals(ruleItem.getString("biztype"))) {
                costObject.set("srcbillnumber", entry.getString("productnum"));
                costObject.set("srcbillrow", 1);
                srcNo = entry.getString("productnum");
            } else {
                costObject.set("srcbillnumber", (Object) null);
                costObject.set("srcbillrow", (Object) null);
            }

            costObject.set("material", entry.getLong("material.masterid.masterid"));
            String matNumber = entry.getString("material.masterid.number");
            String modelnum = entry.getString("material.masterid.modelnum");
            // rulenumberext and rulenameext are split on commas, so both must be non-null.
            String[] ruleNumberExt = ruleItem.getString("rulenumberext").split(",");
            String[] ruleNameExt = ruleItem.getString("rulenameext").split(",");
            String billNo = ruleAss + matNumber;
            if (!CadEmptyUtils.isEmpty(srcNo)) {
                billNo = billNo + "-" + srcNo;
            }

            if (Arrays.asList(ruleNumberExt).contains("CR_GGXH") && !CadEmptyUtils.isEmpty(modelnum)) {
                billNo = billNo + "-" + modelnum;
            }

            QFilter billNoFiler = new QFilter("billno", "=", billNo);
            if (QueryServiceHelper.exists("cad_costobject", new QFilter[]{billNoFiler})) {
                return null;
            } else {
                // The number and the name are each cut to 255 characters before being set.
                if (billNo.length() > 255) {
                    billNo = billNo.substring(0, 255);
                }

                costObject.set("billno", billNo);
                String matName = entry.getString("material.masterid.name");
                String billName = ruleNameAss + matName;
                if (!CadEmptyUtils.isEmpty(srcNo)) {
                    billName = billName + "-" + srcNo;
                }

                // The name gets the model number when the name extension lists CRN_GGXH,
                // independently of the number rule.
                if (Arrays.asList(ruleNameExt).contains("CRN_GGXH") && !CadEmptyUtils.isEmpty(modelnum)) {
                    billName = billName + "-" + modelnum;
                }

                if (billName.length() > 255) {
                    billName = billName.substring(0, 255);
                }

                costObject.set("name", billName);
                costObject.set("producttype", "C");
                costObject.set("weight", 1);
                costObject.set("creator", RequestContext.get().getUserId());
                costObject.set("createtime", new Date());
                Long version = 0L;
                if (entry.getBoolean("material.masterid.isenablematerialversion")) {
                    version = entry.getLong("mversion.id");
                }

                costObject.set("bomversion", version);
                // The aux id comes from CostObjectHelper's version of the price-affecting filter,
                // not from this class's getEffectCostAuxpty.
                Long auxpty = CostObjectHelper.getEffectCostAuxpty(CostObjectHelper.getMaterialById(entry.getLong("material.masterid.masterid")), entry.getDynamicObject("auxpty"));
                costObject.set("auxpty", auxpty);
                // BIZTYPE_FL cost objects stay in status "A" with no auditor. All others keep
                // status "C" and get the current user and time as auditor.
                if (CostObjectEnum.BIZTYPE_FL.getValue().equals(ruleItem.getString("biztype"))) {
                    costObject.set("billstatus", "A");
                } else {
                    costObject.set("auditor", RequestContext.get().getUserId());
                    costObject.set("auditdate", new Date());
                }

                return costObject;
            }
        }
    }

    /**
     * Saves the bills through the "save" operation, adds the number saved to the context and
     * returns it. On failure, each failed bill gets an error keyed "source number@seq@source
     * type". A second message is added when another completion bill already exists for the same
     * source entry. The context and report are then flagged with the error text.
     */
    protected int save(List<DynamicObject> factnedBills, CollectReport report) {
        if (CollectionUtils.isEmpty(factnedBills)) {
            return 0;
        } else {
            List<String> billNos = factnedBills.stream().map((dynamicObject1) -> {
                return dynamicObject1.getString("billno");
            }).collect(Collectors.toList());
            this.logger.info("完工产量归集-引入的归集单编号：{}", JSON.toJSONString(billNos));
            OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_factnedoutputbill", factnedBills.toArray(new DynamicObject[0]), OperateOption.create());
            int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
            // Adds this batch's count to the context's success count, like the other counters.
            this.getCompletionContext().setSuccessNum(this.getCompletionContext().getSuccessNum() + successQty);
            if (!operateResult.isSuccess()) {
                String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
                ValidateResultCollection validateResult = operateResult.getValidateResult();
                HashSet<Integer> errorDataIndexs = validateResult.getErrorDataIndexs();
                Map<Long, DynamicObject> entryIdErrorDynamicMap = new HashMap<>(16);

                for (Integer errorDataIndex : errorDataIndexs) {
                    // errorDataIndexs index the array built from factnedBills, which keeps the
                    // list's order, so each index picks the failed bill.
                    DynamicObject errorDynamic = factnedBills.get(errorDataIndex);
                    String billno = errorDynamic.getString("billno");
                    Object srcBillTypeObj = errorDynamic.get("srcbilltype");
                    String srcbilltype = "";
                    // srcbilltype may come back as a reference object or as a plain value, so both
                    // are turned into its number text.
                    if (srcBillTypeObj instanceof DynamicObject) {
                        srcbilltype = ((DynamicObject) srcBillTypeObj).getString("number");
                    } else {
                        srcbilltype = srcBillTypeObj.toString();
                    }

                    if (!kd.bos.dataentity.utils.StringUtils.isEmpty(billno)) {
                        // Parses the number format written at creation. Example: "SRC-1-AB12C"
                        // drops "-AB12C" to give "SRC-1", which splits at its last hyphen into
                        // source "SRC" and seq "1", giving the key "SRC@1@im_productinbill". Only
                        // the last two hyphens are used, so source numbers that contain hyphens
                        // still parse.
                        int i = billno.lastIndexOf("-");
                        if (i != -1) {
                            String srcBillNo = billno.substring(0, i);
                            if (srcBillNo.lastIndexOf("-") != -1) {
                                int index = srcBillNo.lastIndexOf("-");
                                srcBillNo = srcBillNo.substring(0, srcBillNo.lastIndexOf("-"));
                                String seq = billno.substring(index + 1, i);
                                this.getCompletionContext().logErrorMsg(srcBillNo.concat("@").concat(seq).concat("@").concat(srcbilltype), ResManager.loadKDString("生成完工产量归集失败。", "AbstractCompletionAction_41", "macc-cad-mservice", new Object[0]));
                            }
                        }
                    }

                    // Failed bills that have a source entry are checked against completion bills
                    // already stored for that entry in the same app.
                    long billEntryId = errorDynamic.getLong("sourcebillentry");
                    if (!CadEmptyUtils.isEmpty(billEntryId)) {
                        entryIdErrorDynamicMap.put(billEntryId, errorDynamic);
                    }
                }

                if (!entryIdErrorDynamicMap.isEmpty()) {
                    Set<Long> entryIds = entryIdErrorDynamicMap.keySet();
                    QFilter entryIdQf = new QFilter("sourcebillentry", "in", entryIds);
                    QFilter appNumQf = new QFilter("appnum", "=", report.getAppNum());
                    DynamicObjectCollection exists = QueryServiceHelper.query("cad_factnedoutputbill", "bookdate,sourcebillentry", new QFilter[]{entryIdQf, appNumQf});
                    if (exists != null && !exists.isEmpty()) {
                        for (DynamicObject exist : exists) {
                            long sourceBillEntry = exist.getLong("sourcebillentry");
                            DynamicObject dynamicObject = entryIdErrorDynamicMap.get(sourceBillEntry);
                            String billNo = dynamicObject.getString("billno");
                            // Here the suffix is removed by length: the last six characters, a
                            // hyphen plus the suffix, are dropped. Example: "SRC-1-AB12C" becomes
                            // "SRC-1", which splits into "SRC" and "1".
                            if (!CadEmptyUtils.isEmpty(billNo) && billNo.length() > 6) {
                                billNo = billNo.substring(0, billNo.length() - 6);
                                int splitIndex = billNo.lastIndexOf("-");
                                String sourceBillNo = billNo.substring(0, splitIndex);
                                String seq = billNo.substring(splitIndex + 1);
                                String srcBillType = dynamicObject.getString("srcbilltype");
                                Date bizDate = exist.getDate("bookdate");
                                String bizDateStr = "";
                                if (bizDate != null) {
                                    bizDateStr = DateUtils.formatDate(bizDate, "yyyy-MM-dd");
                                }

                                this.getCompletionContext().logErrorMsg(sourceBillNo.concat("@").concat(seq).concat("@").concat(srcBillType), String.format(ResManager.loadKDString("源单已正常归集，记账日期“%s”。", "AbstractCompletionAction_39", "macc-cad-mservice", new Object[0]), bizDateStr));
                            }
                        }
                    }
                }

                this.logger.error("保存失败。" + errorInfo);
                // These flags mark the run as having validation errors and the report as failed.
                // successQty still counts the bills that did save.
                this.getCompletionContext().setValidate(true);
                report.setError(true);
                report.logTip(ResManager.loadKDString("数据保存发现异常。", "AbstractCompletionAction_40", "macc-cad-mservice", new Object[0]), errorInfo);
            }

            return successQty;
        }
    }

    /**
     * Updates the shared progress record and then the report row. With isAddNum, nowComplete is
     * added to the stored count; otherwise it replaces it. A non-zero total replaces the stored
     * total, and a nowComplete of -1 means finished and sets complete to total. Example: stored 3,
     * nowComplete 2, isAddNum true and total 10 give 5 of 10. Nothing happens when no progress
     * record exists for the id.
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum) {
        CompletionContext completionContext = this.getCompletionContext();
        String progressId = completionContext.getCompletionArgs().getProgressId();
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "AbstractCompletionAction_16", "macc-cad-mservice", new Object[0]));
        paramDto.setDurationTimes(0);
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
        setReportPressAndDur(progressId);
    }

    /**
     * Writes the percentage and the elapsed whole seconds since the report's coldate to
     * t_cad_colreport. A positive elapsed time under one second counts as 1; otherwise the value
     * is truncated, so 2.7 s gives 2 and 0.3 s gives 1. The duration is left out when the report
     * or its coldate is missing.
     */
    private void setReportPressAndDur(String progressId) {
        int progress = getProgress(progressId);
        Long id = this.getCompletionContext().getCollectReport().getId();
        String duration = "";
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_colreport", "coldate", qFilter.toArray());
        if (dynamicObject != null) {
            Date coldate = dynamicObject.getDate("coldate");
            if (coldate != null) {
                double time = (double) (System.currentTimeMillis() - coldate.getTime()) / 1000.0;
                if (0.0D < time && time < 1.0D) {
                    time = 1.0D;
                }
                duration = String.valueOf((int) time);
            }
        }

        // TX.requiresNew runs the update in a new transaction of its own, separate from any
        // surrounding one.
        try (TXHandle handle = TX.requiresNew()) {
            DB.execute(DBRoute.of("cal"), "update t_cad_colreport set fprogress=" + progress + (duration.isEmpty() ? "" : ",fduration=" + duration) + " where fid =" + id);
        }
    }

    /**
     * Percentage of complete over total, truncated, so 3 of 7 gives 42. Returns 0 for a blank id,
     * a missing record, or a zero or missing total or complete.
     */
    public int getProgress(String progressId) {
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(progressId)) {
            return 0;
        }
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return 0;
        }
        if (CadEmptyUtils.isEmpty(paramDto.getTotal()) || CadEmptyUtils.isEmpty(paramDto.getComplete())) {
            return 0;
        }
        return (int) ((double) paramDto.getComplete() / (double) paramDto.getTotal() * 100);
    }

    /**
     * Assigns each bill the product group that contains its material. Groups are read only for the
     * first bill's org, and must be enabled, in status "C", of grouptype "2" and effective now. If
     * a material sits in several groups, the last row read wins. Bills whose material has no group
     * keep their current value.
     */
    protected void setGradeProdGroup(Set<Long> materialSet, List<DynamicObject> factnedBill) {
        Map<Long, Long> mateGroupMap = new HashMap<>(16);
        if (factnedBill.size() > 0) {
            QFilter filter = new QFilter("enable", "=", "1");
            DynamicObject fact = factnedBill.get(0);
            Long orgId = 0L;
            // org may be loaded as a reference object or hold the bare id, depending on how the
            // bill was built, so both forms are read.
            if (fact.get("org") instanceof DynamicObject) {
                orgId = fact.getLong("org.id");
            } else {
                orgId = fact.getLong("org");
            }
            filter.and("org", "=", orgId);
            filter.and("status", "=", "C");
            filter.and("grouptype", "=", "2");
            filter.and("entryentity.material", "in", materialSet);
            filter.and("effectdate", "<=", TimeServiceHelper.now());
            filter.and("expdate", ">", TimeServiceHelper.now());
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_productintogroup", "id,entryentity.material material", new QFilter[]{
                    filter});
            for (DynamicObject dynamicObject : dynamicObjects) {
                mateGroupMap.put(dynamicObject.getLong("material"), dynamicObject.getLong("id"));
            }
            if (!mateGroupMap.isEmpty()) {
                for (DynamicObject dynamicObject : factnedBill) {
                    long material = dynamicObject.getLong("material");
                    Long groupId = mateGroupMap.get(material);
                    if (groupId != null) {
                        dynamicObject.set("gradeprodgroup", groupId);
                    }
                }
            }
        }
    }

    /**
     * 根据配置获取源单获取计划产量归集单
     */
    public DynamicObject[] getPlanBySourceBill(
            Long accountOrg, List<Long> costCenters, String appNum,
            List<Long> mftOrderEntryIds, Set<Long> entryIds, Map<String, Object> collectParamMap) {
        // Gathers ids from two queries and loads those planned output bills with status "C". The
        // first matches the org, cost centers and app inside the bizdate time scope, narrowed to
        // source entries in mftOrderEntryIds when given. The second runs only when entryIds is
        // given and swaps the time scope for cost object probill in entryIds. The union of ids is
        // loaded with the fields callers read.
        QFilter orgQf = new QFilter("accountorg", "=", accountOrg);
        QFilter costCenterQf = new QFilter("costcenter", "in", costCenters);
        QFilter qfBillStatu = new QFilter("billstatus", "=", "C");
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            // The source-entry condition is ANDed onto qfAppNum, so it applies to the second query
            // as well.
            qfAppNum.and("sourcebillentry", "in", mftOrderEntryIds);
        }
        QFilter bookDateQf = SysParamHelper.getImportTimeScope(accountOrg, "bizdate", appNum);
        if (!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate") != null && collectParamMap.get("endDate") != null) {
            QFilter collectTimeQFilter = new QFilter("bizdate", ">=", collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter("bizdate", "<=", collectParamMap.get("endDate")));
            bookDateQf.and(collectTimeQFilter);
        }
        Set<Long> ids = new HashSet<>();
        DataSet resultDs = QueryServiceHelper.queryDataSet("planbill", "cad_plannedoutputbill", "id",
                new QFilter[]{orgQf, costCenterQf, bookDateQf, qfBillStatu, qfAppNum}, null);
        for (Row row : resultDs) {
            ids.add(row.getLong("id"));
        }

        if (!CadEmptyUtils.isEmpty(entryIds)) {
            // The second query drops the date limits, so planned bills for these order entries are
            // found whatever their business date.
            bookDateQf = new QFilter("costobject.probill", "in", entryIds);
            resultDs = QueryServiceHelper.queryDataSet("planbill", "cad_plannedoutputbill", "id",
                    new QFilter[]{orgQf, costCenterQf, bookDateQf, qfBillStatu, qfAppNum}, null);
            for (Row row : resultDs) {
                ids.add(row.getLong("id"));
            }
        }

        // An empty id set still runs the load, with an empty in-list.
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] planBills = BusinessDataServiceHelper.load("cad_plannedoutputbill",
                "id,accountorg.id,costobject.srcbillnumber,costobject.srcbillrow,costobject.probill,material.id,costobject.id,costcenter.id,qty",
                idFilter.toArray()
                , null);
        return planBills;
    }

    /**
     * Fills pre-converted target completion bills from their source rows. For each source row of
     * sourceEntity it skips or reports rows with no target, unchanged existing bills, number
     * clashes, no cost record, a missing or out-of-batch cost center, and no cost object.
     * Otherwise it sets the cost object and its attributes on the target. For sca, targets also
     * get quantities and a rebuilt entrycost; for other apps they go to the returned list.
     * Afterwards, replaced bills are deleted, grade groups are set for aca, key columns are
     * generated and counters are updated.
     */
    protected List<DynamicObject> generateMaterialCompletion(Long accountOrg, List<Long> costCenters,
                                                             Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                             Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> collConfigRuleMappingMap, Map<String, String> configMappingMap,
                                                             Map<String, DynamicObject> idEntryIdCompleteMap, Map<Long, String> outSourcePrice, Set<String> existBillNos,
                                                             String sourceEntity, String appNum) {
        List<DynamicObject> factnedBill = new ArrayList<>();
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            logger.info("核算组织{}，找不到源单，归集结束", accountOrg);
            return factnedBill;
        }
        Map<String, DynamicObject> changeFactMap = new HashMap<>(16);
        //处理已存在的数据是否需要删除重新归集
        dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap.keySet().toArray(new DynamicObject[0]), changeFactMap, appNum);
        // Cost records keyed by source entry id, read below through each row's entryId.
        Map<Long, List<DynamicObject>> costSyncInfoMap = ImportInitCostHelper.getCostRecordMap(srcAndTargetBillsMap.keySet().toArray(new DynamicObject[0]));
        int updNum = 0;
        int addNum = 0;
        List<DynamicObject> factnedBills = getCompletionContext().getFactnedBills();
        //已存在编号保存前效验
        Set<String> willSaveBillNoSet = factnedBills.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
        Set<Long> materialSet = new HashSet<>(200);
        // existsIds is a live view of idEntryIdCompleteMap's keys, so removing a key from the map
        // below also removes it here. Keys still present at the end are bills no source row
        // claimed.
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        Map<Long, Boolean> outSourceMaterialMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> orgCostaccountMap = Maps.newHashMapWithExpectedSize(10);
        Map<String, DynamicObject> needDelDynMap = new HashMap<>(10);
        //需要生成关键要素的成本核算对象
        Map<Long, Tuple2<String, String>> costobjectKeyColMap = new HashMap<>(10);
        // Cost objects whose keycolfield is blank. They are passed to CalcKeycolHelper together
        // with the key-column generation map.
        Set<Long> keycolfieldUpdateSet = new HashSet<>(10);
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
            DynamicObject sourceBill = srcAndTargetBills.getKey();
            DynamicObject targetBill = srcAndTargetBills.getValue();
            // Rows of other bill types are left for a call with their own sourceEntity.
            if (!sourceEntity.equals(sourceBill.getString("billtype"))) {
                continue;
            }
            if (targetBill == null) {
                getCompletionContext().logErrorMsg(sourceBill.getString("billno").concat("@").concat(sourceBill.getString("entryseq")).concat("@").concat(sourceBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的完工产量归集单据。",
                                "AbstractCompletionAction_30", "macc-cad-mservice", new Object[0]), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                continue;
            }
            // Uses the same "id-entryId" form as idEntryIdCompleteMap; for example, bill 7 entry 8
            // gives "7-8".
            String sourceId = sourceBill.getString("id") + "-" + sourceBill.getString("entryId");
            //是否需要修改数据
            boolean isNeedChangeData = changeFactMap.containsKey(sourceId);
            // An existing bill whose source audit date has not changed is kept. Its key is removed
            // so it is not treated as unclaimed, and no new bill is built.
            if (existsIds.contains(sourceId) && !isNeedChangeData) {
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AbstractCompletionAction_20", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在完工产量归集单据，且没有数据变化，该单导入结束。",
                        "AbstractCompletionAction_31", "macc-cad-mservice", new Object[0]), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                logger.info("源单{}已引入且没有变更。", sourceBill.getString("billno"));
                idEntryIdCompleteMap.remove(sourceId);
                continue;
            }
            String billNo = targetBill.getString("billno");
            // A target number already pending in the context, for example from another cost-center
            // batch, is not added twice.
            if (willSaveBillNoSet.contains(billNo)) {
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AbstractCompletionAction_20", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在相同编号的完工产量归集单，该单导入结束。",
                        "AbstractCompletionAction_32", "macc-cad-mservice", new Object[0]), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                logger.info("完工产量归集-源单{}行号{}已在其他成本中心下引入，该单引入结束！", sourceBill.getString("billno"), sourceBill.getString("entryseq"));
                continue;
            }
            //校验用，单据编号
            else if (!existsIds.contains(sourceId) && existBillNos.contains(sourceBill.getString("billno") + "-" + sourceBill.getString("entryseq"))) {
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AbstractCompletionAction_20", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在相同编号的完工产量归集单，该单导入结束。",
                        "AbstractCompletionAction_32", "macc-cad-mservice", new Object[0]), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在相同编号的计划产量归集单，该单引入结束！", sourceBill.getString("billno"), sourceBill.getString("entryseq"));
                continue;

            }
            // Without a cost record there is no cost to carry, so the row ends with an error.
            List<DynamicObject> costSyncInfos = costSyncInfoMap.get(sourceBill.getLong("entryId"));
            if (CollectionUtils.isEmpty(costSyncInfos)) {
                getCompletionContext().logErrorMsg(sourceBill.getString("billno").concat("@").concat(sourceBill.getString("entryseq")).concat("@").concat(sourceBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有生成成本核算记录。",
                                "AbstractCompletionAction_33", "macc-cad-mservice", new Object[0]), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                logger.info("从生产入库单引入，未获取到核算成本记录。当前生成完工产量归集单结束,源单分录id{}", sourceBill.getLong("entryId"));
                continue;
            }
            // A missing cost center is reported as an error. Target bills converted for cost
            // centers outside this batch are skipped without an error.
            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                getCompletionContext().logErrorMsg(sourceBill.getString("billno").concat("@").concat(sourceBill.getString("entryseq")).concat("@").concat(sourceBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。",
                                "AbstractCompletionAction_34", "macc-cad-mservice", new Object[0]), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                continue;
            } else if (!costCenters.contains(costCenterId)) {
                continue;
            }
            DynamicObject costObject = null;
            // A cost object already set on the target's first entry is used as it is. Otherwise it
            // is looked up by the source row's hash key.
            if (targetBill.containsProperty("costobject") && (!CadEmptyUtils.isEmpty(targetBill.getDynamicObjectCollection("entryentity")))
                    && targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject") != null) {
                costObject = targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject");
            } else {
                String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBill(sourceBill, collConfigRuleMappingMap);
                // The outer key is the org id followed directly by the cost center id, with no
                // separator, so 12 and 345 give "12345".
                Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(accountOrg).concat(String.valueOf(costCenterId)));
                costObject = matInfoList == null ? null : matInfoList.get(srcStr);
            }
            if (costObject == null) {
                // sca and the other apps log different message keys for a missing cost object. The
                // row is skipped either way.
                if ("sca".equals(appNum)) {
                    getCompletionContext().logErrorMsg(sourceBill.getString("billno").concat("@").concat(sourceBill.getString("entryseq")).concat("@").concat(sourceBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核且未结算的成本核算对象。",
                                    "AbstractCompletionAction_35", "macc-cad-mservice", new Object[0]), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                } else {
                    getCompletionContext().logErrorMsg(sourceBill.getString("billno").concat("@").concat(sourceBill.getString("entryseq")).concat("@").concat(sourceBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象。",
                                    "AbstractCompletionAction_36", "macc-cad-mservice", new Object[0]), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                }
                continue;
            }
            // A cost object missing its calc key column or key column field is queued for
            // CalcKeycolHelper with the first cost record's caldimension and noupdatecalfields.
            // putIfAbsent keeps the first row seen per cost object.
            Long keycol = costObject.getLong("calckeycol");
            String keycolfield = costObject.getString("keycolfield");
            if (CadEmptyUtils.isEmpty(keycol) || kd.bos.util.StringUtils.isEmpty(keycolfield)) {
                // Only a blank keycolfield adds the id to the update set. A missing keycol alone
                // only queues generation.
                if (kd.bos.util.StringUtils.isEmpty(keycolfield)) {
                    keycolfieldUpdateSet.add(costObject.getLong("id"));
                }
                costobjectKeyColMap.putIfAbsent(costObject.getLong("id"), new Tuple2<>(costSyncInfos.get(0).getString("caldimension"),
                        costSyncInfos.get(0).getString("noupdatecalfields")));
            }
            // A changed existing bill is removed from the map and queued in needDelDynMap, and the
            // target is counted as a new bill.
            if (isNeedChangeData) {
                DynamicObject factned = idEntryIdCompleteMap.remove(sourceId);
                if (factned != null) {
                    needDelDynMap.put(sourceId, factned);
                }
                ++addNum;
            } else {
                ++addNum;
            }

            DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
            DynamicObject newEntity = null;
            // A target without entries gets one; otherwise its first entry receives the cost
            // object.
            if (CadEmptyUtils.isEmpty(entryentity)) {
                newEntity = entryentity.addNew();
            } else {
                newEntity = entryentity.get(0);
            }
            newEntity.set("costobject", costObject.getLong("id"));
            // Records whether each cost object's material is outsourced. ImportInitCostHelper
            // reads this map when building sca cost rows.
            outSourceMaterialMap.put(costObject.getLong("material.id"), costObject.getBoolean("isoutsource"));
            targetBill.set("version", costObject.getLong("bomversion"));
            targetBill.set("auxpty", costObject.getLong("auxpty"));
            targetBill.set("configuredcode", costObject.getLong("configuredcode"));
            targetBill.set("tracknumber", costObject.getLong("tracknumber"));
            targetBill.set("project", costObject.getLong("projectnumber"));
            targetBill.set("lot", costObject.getString("lot"));
            // Creator and auditor are set to the current user and time, also for bills that
            // replace a changed one.
            targetBill.set("creator", Long.valueOf(RequestContext.get().getUserId()));
            targetBill.set("createtime", TimeServiceHelper.now());
            targetBill.set("auditor", Long.valueOf(RequestContext.get().getUserId()));
            targetBill.set("auditdate", TimeServiceHelper.now());
            materialSet.add(targetBill.getLong("material"));
            // sca entries with no qty or a zero qty take the header completeqty. entrycost is then
            // cleared and rebuilt from the cost records, outsource prices and outsource flags.
            if (("sca".equals(appNum))) {
                DynamicObjectCollection entryEntity = targetBill.getDynamicObjectCollection("entryentity");
                BigDecimal completeqty = targetBill.getBigDecimal("completeqty");
                for (DynamicObject entry : entryEntity) {
                    long materialId = costObject.getLong("material");
                    boolean isOutSource = costObject.getBoolean("isoutsource");
                    outSourceMaterialMap.put(materialId, isOutSource);
                    if (entry.get("qty") == null || entry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0) {
                        entry.set("qty", completeqty);
                    }
                }
                DynamicObjectCollection entryCostEntity = targetBill.getDynamicObjectCollection("entrycost");
                entryCostEntity.clear();
                //生成物料成本
                ImportInitCostHelper.createEntryCost(targetBill, costSyncInfos, outSourcePrice, outSourceMaterialMap, orgCostaccountMap);
                // An entrycost still empty after the helper means no cost information matched, so
                // the bill is reported and not kept.
                DynamicObjectCollection entrycost = targetBill.getDynamicObjectCollection("entrycost");
                if (CadEmptyUtils.isEmpty(entrycost)) {
                    getCompletionContext().logErrorMsg(sourceBill.getString("billno").concat("@").concat(sourceBill.getString("entryseq")).concat("@").concat(sourceBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”未找到源单对应的物料成本信息。",
                                    "AbstractCompletionAction_37", "macc-cad-mservice", new Object[0]), sourceBill.getString("billno"), sourceBill.getString("entryseq")));
                    logger.info("未找到源单对应的物料成本信息，创建entrycost失败，引入失败，源单:{}", sourceBill.getString("billno"));
                } else {
                    // For sca the bill goes straight into the context list, and only when cost
                    // rows were built. It is never added to the returned list. So this method
                    // returns only non-sca bills, and its callers add just those to the context.
                    factnedBills.add(targetBill);
                }
            } else {
                factnedBill.add(targetBill);
            }
        }
        //删除完工产量归集单
        if (!needDelDynMap.isEmpty()) {
            // Old bills replaced by changed sources go through the same delete path as unclaimed
            // ones. This runs after the loop, once every replacement is known.
            deleteFactnedBillForNoSrource(needDelDynMap);
        }
        // Grade product groups are set only for aca, and only on the returned list.
        if ("aca".equals(appNum) && !materialSet.isEmpty()) {
            setGradeProdGroup(materialSet, factnedBill);
        }
        //更新成本核算对象中关键要素
        CalcKeycolHelper.costobjectGenKeyCol(accountOrg, null, appNum, costobjectKeyColMap, keycolfieldUpdateSet);
        // The add count builds up in the context across calls, together with the update count.
        getCompletionContext().setAddNum(getCompletionContext().getAddNum() + addNum);
        getCompletionContext().setUpdateNum(getCompletionContext().getUpdateNum() + updNum);
        // Non-sca bills join the context's pending list here as well as being returned to the
        // caller.
        getCompletionContext().getFactnedBills().addAll(factnedBill);
        return factnedBill;
    }

    /**
     * Marks existing bills whose source bill's audit date differs from the stored nsrcauditdate,
     * putting them into changeFactMap under their key. A bill is not marked when either date is
     * missing or when its source bill is not among the given bills.
     */
    protected void dealExitsData(Map<String, DynamicObject> idEntryIdCompleteMap, DynamicObject[] sourceBill, Map<String, DynamicObject> changeFactMap, String appNum) {
        if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap) || CadEmptyUtils.isEmpty(sourceBill)) {
            return;
        }
        Map<Long, Date> dateMap = new HashMap<>(16);
        // Keyed by bill id, so source rows of the same bill overwrite each other with that bill's
        // audit date.
        for (DynamicObject manu : sourceBill) {
            dateMap.put(manu.getLong("id"), manu.getDate("auditdate"));
        }
        for (Map.Entry<String, DynamicObject> idEntryIdComplete : idEntryIdCompleteMap.entrySet()) {
            String factKey = idEntryIdComplete.getKey();
            DynamicObject fact = idEntryIdComplete.getValue();
            if (fact == null) {
                continue;
            }
            Long srcBillId = fact.getLong("sourcebill");
            Date nsrcAuditDate = fact.getDate("nsrcauditdate");
            //源单审核日期变化时需要重新归集
            if (nsrcAuditDate != null && dateMap.get(srcBillId) != null) {
                if (nsrcAuditDate.compareTo(dateMap.get(srcBillId)) != 0) {
                    changeFactMap.put(factKey, fact);
                }
            }
        }

    }

    /**
     * Deletes completion bills by id through the entity's metadata.
     */
    protected void deleteFactned(Set<Long> deleteIds) {
        DeleteServiceHelper.delete(
                EntityMetadataCache.getDataEntityType("cad_factnedoutputbill"),
                deleteIds.toArray(new Long[0]));
    }

    /**
     * Deletes sca_costchangerecord rows for the given source bills, except those with bizstatus
     * "B".
     */
    protected void delChangeRecord(Set<Long> srcBillIds) {
        QFilter filter = new QFilter("sourcebill", "in", srcBillIds);
        filter.and("bizstatus", "!=", "B");
        DeleteServiceHelper.delete("sca_costchangerecord", new QFilter[]{filter});
    }

    /**
     * Builds an unsaved sca_resourceabsorb bill from a completion bill for one cost account, with
     * one entry per outsource price whose [effect, expiry) range contains the bill's srcauditdate.
     * Amount is qty × price rounded half-up to the currency's amount precision, so 3 × 2.345 =
     * 7.035 gives 7.04 at precision 2. keycol and keycolid come from the last matching price.
     * Returns null when no cost-account control row exists; with no matching price the bill has no
     * entries.
     */
    protected DynamicObject buildResourceAbsorbBill(DynamicObject factned, DynamicObjectCollection entryentity, Long costaccount, Set<OutSourcePrice> outSourcePrices) {
        DynamicObject costAccountDO = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.calpolicy.currency currency,entry.calpolicy.currency.amtprecision amtprecision,entry.currentperiod currentperiod",
                new QFilter("entry.costaccount", "=", costaccount).toArray());
        if (costAccountDO == null) {
            return null;
        }

        DynamicObject resourceAbsorb = BusinessDataServiceHelper.newDynamicObject("sca_resourceabsorb");
        resourceAbsorb.set("billno", factned.getString("billno"));
        resourceAbsorb.set("org", this.getCompletionContext().getCompletionArgs().getAcctOrgId());
        resourceAbsorb.set("costaccount", costaccount);
        resourceAbsorb.set("costcenter", factned.getLong("costcenter.id"));
        // The period is the cost account's period that contains the book date.
        resourceAbsorb.set("period", PeriodHelper.getPeriodByDate(factned.getDate("bookdate"), costaccount).getLong("id"));
        resourceAbsorb.set("currency", costAccountDO.getLong("currency"));
        resourceAbsorb.set("sourcetype", "F");
        resourceAbsorb.set("outputbillno", factned.getString("billno"));
        resourceAbsorb.set("businessdate", factned.getDate("bizdate"));
        resourceAbsorb.set("bookdate", factned.getDate("bookdate"));
        resourceAbsorb.set("costobject", getDyLong(entryentity.get(0).get("costobject")));
        resourceAbsorb.set("sourcebill", factned.getLong("id"));
        // The source is the completion bill header, so the source entry is 0.
        resourceAbsorb.set("sourcebillentry", 0L);
        resourceAbsorb.set("material", getDyLong(factned.get("material")));
        resourceAbsorb.set("auxpty", getDyLong(factned.get("auxpty")));

        resourceAbsorb.set("creator", RequestContext.get().getCurrUserId());
        resourceAbsorb.set("modifier", RequestContext.get().getCurrUserId());
        resourceAbsorb.set("auditor", RequestContext.get().getCurrUserId());
        resourceAbsorb.set("createtime", TimeServiceHelper.now());
        resourceAbsorb.set("modifytime", TimeServiceHelper.now());
        resourceAbsorb.set("auditdate", TimeServiceHelper.now());
        resourceAbsorb.set("billstatus", "C");
        Date srcAuditDate = factned.getDate("srcauditdate");
        DynamicObjectCollection entryEntity = resourceAbsorb.getDynamicObjectCollection("entryentity");
        //根据完工产量日期获取正确的分录
        for (OutSourcePrice materialPrice : outSourcePrices) {
            // The start is inclusive and the end exclusive, so a date equal to one price's expiry
            // matches only the next range.
            if (srcAuditDate.getTime() >= materialPrice.getEffectDate().getTime() && srcAuditDate.getTime() < materialPrice.getExpDate().getTime()) {
                BigDecimal qty = factned.getBigDecimal("completeqty");
                BigDecimal unitPrice = materialPrice.getPrice();
                int amtprecision = costAccountDO.getInt("amtprecision");
                // Rounding uses the precision of the cost account's currency, read from the
                // control row.
                BigDecimal amount = unitPrice.multiply(qty).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
                long element = materialPrice.getElement();
                long subElement = materialPrice.getSubElement();
                resourceAbsorb.set("keycol", materialPrice.getKeycol());
                resourceAbsorb.set("keycolid", materialPrice.getKeycolid());
                DynamicObject raEntry = entryEntity.addNew();
                raEntry.set("element", element);
                raEntry.set("subelement", subElement);
                raEntry.set("qty", qty);
                raEntry.set("unitprice", unitPrice);
                raEntry.set("amount", amount);
                raEntry.set("baseunit", getDyLong(factned.get("baseunit")));
            }
        }
        return resourceAbsorb;
    }

    /**
     * Single-price version. It always adds one entry from the given price, with no date check, and
     * expects the control row to exist. It sets neither billno nor the keycol fields.
     */
    protected DynamicObject buildResourceAbsorbBill(DynamicObject factned, DynamicObjectCollection entryentity, Long costaccount, OutSourcePrice materialPrice) {
        DynamicObject costAccountDO = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.calpolicy.currency currency,entry.calpolicy.currency.amtprecision amtprecision,entry.currentperiod currentperiod",
                new QFilter("entry.costaccount", "=", costaccount).toArray());
        DynamicObject resourceAbsorb = BusinessDataServiceHelper.newDynamicObject("sca_resourceabsorb");
        resourceAbsorb.set("org", this.getCompletionContext().getCompletionArgs().getAcctOrgId());
        resourceAbsorb.set("costaccount", costaccount);
        resourceAbsorb.set("costcenter", factned.getLong("costcenter.id"));
        resourceAbsorb.set("period", PeriodHelper.getPeriodByDate(factned.getDate("bookdate"), costaccount).getLong("id"));
        resourceAbsorb.set("currency", costAccountDO.getLong("currency"));
        resourceAbsorb.set("sourcetype", "F");
        resourceAbsorb.set("outputbillno", factned.getString("billno"));
        resourceAbsorb.set("businessdate", factned.getDate("bizdate"));
        resourceAbsorb.set("bookdate", factned.getDate("bookdate"));
        resourceAbsorb.set("costobject", getDyLong(entryentity.get(0).get("costobject")));
        resourceAbsorb.set("sourcebill", factned.getLong("id"));
        resourceAbsorb.set("sourcebillentry", 0L);
        resourceAbsorb.set("material", getDyLong(factned.get("material")));
        resourceAbsorb.set("auxpty", getDyLong(factned.get("auxpty")));

        resourceAbsorb.set("creator", RequestContext.get().getCurrUserId());
        resourceAbsorb.set("modifier", RequestContext.get().getCurrUserId());
        resourceAbsorb.set("auditor", RequestContext.get().getCurrUserId());
        resourceAbsorb.set("createtime", TimeServiceHelper.now());
        resourceAbsorb.set("modifytime", TimeServiceHelper.now());
        resourceAbsorb.set("auditdate", TimeServiceHelper.now());
        resourceAbsorb.set("billstatus", "C");
        DynamicObjectCollection entryEntity = resourceAbsorb.getDynamicObjectCollection("entryentity");
        BigDecimal qty = factned.getBigDecimal("completeqty");
        BigDecimal unitPrice = materialPrice.getPrice();
        int amtprecision = costAccountDO.getInt("amtprecision");
        BigDecimal amount = unitPrice.multiply(qty).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
        long element = materialPrice.getElement();
        long subElement = materialPrice.getSubElement();
        DynamicObject raEntry = entryEntity.addNew();
        raEntry.set("element", element);
        raEntry.set("subelement", subElement);
        raEntry.set("qty", qty);
        raEntry.set("unitprice", unitPrice);
        raEntry.set("amount", amount);
        raEntry.set("baseunit", getDyLong(factned.get("baseunit")));
        return resourceAbsorb;
    }

    private Long getDyLong(Object obj) {
        Long id;
        //基础资料可能为动态对象，可能为long类型，所以需要做判断
        if (obj instanceof DynamicObject) {
            id = ((DynamicObject) obj).getLong("id");
        } else {
            // A value that is not a reference object is cast to Long, and null stays null.
            id = (Long) obj;
        }
        return id;
    }

    /**
     * Returns resourceBillno-entryseq-i, raising i until the number is not in exitBillNo, and adds
     * the result to that set so the next call in the batch skips it. Example: with "R1-2-0" taken,
     * a call with i 0 returns "R1-2-1". Each taken number adds one level of recursion.
     */
    protected String getResourceAbsorbBillno(String resourceBillno, String entryseq, Set<String> exitBillNo, int i) {
        String billno = resourceBillno + "-" + entryseq + "-" + i;
        if (exitBillNo.contains(billno)) {
            i++;
            return getResourceAbsorbBillno(resourceBillno, entryseq, exitBillNo, i);
        } else {
            exitBillNo.add(billno);
            return billno;
        }
    }

}

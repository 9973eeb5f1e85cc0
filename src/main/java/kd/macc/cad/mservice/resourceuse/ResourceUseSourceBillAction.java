/*
 * Turns grouped report source rows into sca_resourceuse collection bills. doExecute first queries
 * existing bills matching the run's filters and loads them in full into the context. It then
 * builds one bill per source row, reusing the first entry row of an existing bill with the same
 * bill number and source id. The built bills are appended to the context's importBillList and
 * counted in the collect report. The order is required: getResourceUseBill reads the oldBills that
 * getResourceBills stores, so building before querying would match nothing and create only new
 * entry rows.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class ResourceUseSourceBillAction extends AbstractResourceUseAction {
    private static final Log logger = LogFactory.getLog(ResourceUseSourceBillAction.class);

    @Override
    protected void doExecute() {
        Map<String, List<DynamicObject>> sourceBillMap = this.getResourceUseContext().getSourceBillMap();
        Map<Long, DynamicObject> costObjectMap = this.getResourceUseContext().getCostObjectMap();
        ResourceUseArgs resourceUseArgs = getResourceUseContext().getResourceUseArgs();
        Long acctOrgId = resourceUseArgs.getAcctOrgId();
        List<Long> manuOrgs = resourceUseArgs.getManuOrgs();
        String appNum = resourceUseArgs.getAppNum();
        List<Long> mftOrderEntryIds = resourceUseArgs.getMftOrderEntryIds();
        Set<Long> sourceIds = this.getResourceUseContext().getSourceIds();
        Set<Long> costCenterIdSet = this.getResourceUseContext().getCostCenterIdSet();

        // 查询原先已有的归集单据
        DynamicObjectCollection oldBillList = getResourceBills(mftOrderEntryIds, sourceIds, acctOrgId, manuOrgs, costCenterIdSet, appNum);
        this.getResourceUseContext().setOldBillList(oldBillList);
        logger.info("资源耗用量归集-已经存在的对象列表数目" + oldBillList.size());
        this.getResourceUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("生成资源耗用归集单", "ResourceUseSourceBillAction_0", "macc-cad-mservice", new Object[0]));
        // 拼装对应的耗用量归集单据
        List<DynamicObject> importBillList = getResourceUseBill(sourceBillMap, costObjectMap, appNum);
        this.getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("生成资源耗用归集单“%s”条。", "ResourceUseSourceBillAction_5", "macc-cad-mservice", new Object[0]), importBillList == null ? 0 : importBillList.size()));
        // 将解析过后的单据设置上下文
        if (importBillList != null && !importBillList.isEmpty()) {
            logger.info("资源耗用量归集-即将导入的对象条数：{}", importBillList.size());
            this.getResourceUseContext().getImportBillList().addAll(importBillList);
        }else{
            logger.info("【工序汇报单】、【汇报资源调整单】、【工单汇报单】和【委外工序汇报单】未生成资源耗用量归集单。");
        }
    }

    /**
     * 获取源单对应的耗用量归集单据
     *
     * @param sourceBillMap
     * @param costObjectMap
     * @param appNum
     * @return sourceBillList
     */
    private List<DynamicObject> getResourceUseBill(Map<String, List<DynamicObject>> sourceBillMap, Map<Long, DynamicObject> costObjectMap, String appNum) {
        List<DynamicObject> sourceBillList = new ArrayList<>();
        String userId = RequestContext.get().getUserId();
        Date currDate = TimeServiceHelper.now();
        // Flattens every group so that cost centers for all source rows are resolved in one call,
        // keyed by each row's id.
        List<DynamicObject> sourceBills = Lists.newArrayListWithCapacity(32);
        for (Map.Entry<String, List<DynamicObject>> stringListEntry : sourceBillMap.entrySet()) {
            sourceBills.addAll(stringListEntry.getValue());
        }
        Map<Long, Long> idCostCenterMap = CostCenterHelper.getCostCenterBySource(getResourceUseContext().getResourceUseArgs().getAcctOrgId(), sourceBills, appNum);
        Map<String, DynamicObject> oldBillMap = new HashMap<>(16);
        DynamicObject[] oldBills = getResourceUseContext().getOldBills();
        // 旧单据Map
        for (DynamicObject resourceBill : oldBills) {
            if (!CadEmptyUtils.isEmpty(resourceBill.getLong("srcbillid"))) {
                // key格式 billno@srcbillid
                oldBillMap.put(resourceBill.getString("billno") + "@" + resourceBill.getString("srcbillid"), resourceBill);
            }
        }
        for (Map.Entry<String, List<DynamicObject>> sourceBillEntry : sourceBillMap.entrySet()) {
            List<DynamicObject> reportBills = sourceBillEntry.getValue();
            // Only the first row decides the cost object and cost center, so every row in the
            // group gets the same ones. If either lookup fails, the whole group is skipped and
            // only logged, without a collect report entry.
            DynamicObject reportBillSE = reportBills.get(0);
            DynamicObject costObject = costObjectMap.get(reportBillSE.getLong("probillentryid"));
            if (costObject == null) {
                logger.info("分录:{}未找到成本核算对象", reportBillSE.getLong("probillentryid"));
                continue;
            }
            Long costCenterId = idCostCenterMap.get(reportBillSE.getLong("id"));
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                logger.info("通过源单找成本中心失败!请检查");
                continue;
            }
            for (DynamicObject reportBill : reportBills) {
                DynamicObject resourceUse = BusinessDataServiceHelper.newDynamicObject("sca_resourceuse");
                // 拼接归集单单据编号 规则：归集源单编号+“-”+归集源头分录行序号+“-”+子分录行号。
                String billNo = reportBill.getString("billno") + '-' + reportBill.getString("seq") + '-' + reportBill.getString("subseq");
                resourceUse.set("srcbillid", reportBill.get("id"));
                resourceUse.set("billno", billNo);
                resourceUse.set("manuorg", reportBill.getLong("manuorg"));
                resourceUse.set("bizdate", reportBill.get("bizdate"));
                resourceUse.set("bookdate", reportBill.get("bookdate"));
                resourceUse.set("org", costObject.getLong("org"));
                resourceUse.set("costcenter", costCenterId);
                resourceUse.set("resource", reportBill.get("entryresource"));
                // The same fixed source value is used as a filter in getResourceBills, so only
                // bills created this way are found as old bills.
                resourceUse.set("source", SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue());
                // The price date is derived by DateUtils.getPriceDate from the source row's audit
                // date and book date.
                resourceUse.set("pricedate", DateUtils.getPriceDate(reportBill.getDate("auditdate"), reportBill.getDate("bookdate")));
                String remark = reportBill.getString("remark");
                // A null or empty remark is stored as a single space.
                if (remark == null || "".equals(remark)) {
                    remark = " ";
                }
                resourceUse.set("remark", remark);
                // 归集表中的应用编码
                resourceUse.set("appnum", appNum);
                // Status "C", together with the auditor and audit date set below, means every
                // built bill is created already audited by the current user at the current time.
                resourceUse.set("billstatus", "C");
                resourceUse.set("creator", userId);
                resourceUse.set("createtime", currDate);
                resourceUse.set("modifier", userId);
                resourceUse.set("modifytime", currDate);
                resourceUse.set("srcbilltype", reportBill.getString("billtype"));

                DynamicObjectCollection entryEntity = resourceUse.getDynamicObjectCollection("entryentity");
                DynamicObject addNew = new DynamicObject();
                // Built like the old-bill keys: the new bill number plus the source row id as
                // text, so a row already collected before maps to its earlier bill.
                String key = billNo + "@" + reportBill.get("id");
                if (oldBillMap.containsKey(key)) {
                    // 已经存在，使用老的分录行id
                    entryEntity = oldBillMap.get(key).getDynamicObjectCollection("entryentity");
                    addNew = entryEntity.get(0);
                    addNew.set("workhour", reportBill.get("subentryunit"));
                    addNew.set("facthour", reportBill.getBigDecimal("subentrysumqty"));
                    addNew.set("factuse", reportBill.get("entrycompletqty"));
                    // The batch is always blanked, on both the reuse path and the new-row path.
                    addNew.set("factbatch", "");
                    addNew.set("costobject", costObject.get("id"));
                    addNew.set("opra", reportBill.get("opra"));
                    addNew.set("material", costObject.get("material"));
                    addNew.set("auxpty", costObject.get("auxpty"));
                    addNew.set("version", costObject.get("bomversion"));
                    // 拼装单据
                    resourceUse.getDynamicObjectCollection("entryentity").add(addNew);
                } else {
                    // No earlier bill matches, so a fresh entry row is created in the new bill's
                    // own entry collection.
                    addNew = entryEntity.addNew();
                    addNew.set("workhour", reportBill.get("subentryunit"));
                    addNew.set("facthour", reportBill.getBigDecimal("subentrysumqty"));
                    addNew.set("factuse", reportBill.get("entrycompletqty"));
                    addNew.set("factbatch", "");
                    addNew.set("costobject", costObject.get("id"));
                    addNew.set("opra", reportBill.get("opra"));
                    addNew.set("material", costObject.get("material"));
                    addNew.set("auxpty", costObject.get("auxpty"));
                    addNew.set("version", costObject.get("bomversion"));
                }
                resourceUse.set("auditor", userId);
                resourceUse.set("auditdate", currDate);
                sourceBillList.add(resourceUse);
            }
        }
        return sourceBillList;
    }

    /**
     * 查询已经存在的资源耗用量归集单
     *
     * @param mftorderentryids
     * @param sourceIds
     * @param acctOrgId
     * @param manuOrgs
     * @param costCenterIds
     * @param appNum
     * @return resUesBills
     */
    private DynamicObjectCollection getResourceBills(List<Long> mftorderentryids, Set<Long> sourceIds, Long acctOrgId, List<Long> manuOrgs, Set<Long> costCenterIds, String appNum) {
        String fields = "id,srcbillid,bizdate,bookdate,billno,manuorg,resource,org,costcenter,createtime,creator,pricedate," +
                "entryentity.id AS entryid,entryentity.costobject AS costobject,entryentity.workhour AS workhour,entryentity.facthour AS facthour,entryentity.factuse AS factuse";
        // Starts from the import time window on bookdate for this accounting org and app number,
        // then narrows it step by step.
        QFilter commonQF = SysParamHelper.getImportTimeScope(acctOrgId, "bookdate", appNum);
        if (acctOrgId != null) {
            commonQF.and("org", "=", acctOrgId);
        }
        // With no cost center ids the condition becomes costcenter = -1 instead of being dropped,
        // so the query is not widened to every cost center.
        if (costCenterIds != null && !costCenterIds.isEmpty()) {
            commonQF.and("costcenter", "in", costCenterIds);
        } else {
            commonQF.and("costcenter", "=", -1L);
        }
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            commonQF.and("manuorg", "in", manuOrgs);
        }

        commonQF.and(new QFilter("source", "=", SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue()));

        // Without order entry ids, any bill with a positive srcbillid qualifies; otherwise bills
        // are limited to those whose entry cost object belongs to one of the given production
        // order entries.
        if (CadEmptyUtils.isEmpty(mftorderentryids)) {
            commonQF.and(new QFilter("srcbillid", ">", 0L));
        } else {
            commonQF.and("entryentity.costobject.probill", "in", mftorderentryids);
        }

        commonQF.and("appnum", "=", appNum);


        logger.info("查询已有的归集单参数" + commonQF.toString());
        // Flat row query with aliased entry columns; this collection is what the method returns
        // and what doExecute stores as oldBillList.
        DynamicObjectCollection resUesBills = QueryServiceHelper.query("sca_resourceuse", fields, new QFilter[]{commonQF});


        String fields2 = "id,srcbillid,bizdate,bookdate,billno,manuorg,resource,org,costcenter,createtime,creator,pricedate,entryentity,entryentity.id,entryentity.workhour," +
                "entryentity.facthour,entryentity.factuse,entryentity.factbatch,entryentity.costobject,entryentity.opra,entryentity.material,entryentity.auxpty,entryentity.version";

        // Loads full bill objects with entry rows under the same filter, so their entry rows can
        // be reused; this is a second database round trip alongside the flat query.
        DynamicObject[] oldBills = BusinessDataServiceHelper.load("sca_resourceuse", fields2, new QFilter[]{commonQF});
        this.getResourceUseContext().setOldBills(oldBills);
        return resUesBills;
    }
}

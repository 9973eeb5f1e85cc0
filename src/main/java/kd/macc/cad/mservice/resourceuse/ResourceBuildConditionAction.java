/*
 * Gathers the source bills that feed resource-usage collection under the work-order costing
 * method, then loads the cost objects for the work-order entries those bills reference. doExecute
 * first narrows the cost centers by system parameters and data permissions. It then keeps the ones
 * grouped under the order-method rule. getInnerSys maps each configured range code to its cost
 * centers, and getSourceBill runs one getSrcBill query per code, grouping rows by bill id and
 * entry seq. The bill ids, grouped rows and work-order entry ids are written into the shared
 * resource-use context, and getCostObjectMap reads those entry ids back. Early exits clear the
 * context's continue flag and put a tip message into the response map.
 */
package kd.macc.cad.mservice.resourceuse;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.servicehelper.CostObjectServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 跟据成本中心、【生产组织】与其他筛选条件，根据约定的源单规则，获取到相关的功能中心的工序汇报单、汇报资源调整单、工单汇报单和委外工序汇报单。源单缓存到成本归集上下文；功能中心MAP继续传递
 */
@Deprecated
public class ResourceBuildConditionAction extends AbstractResourceUseAction {
    private static final Log logger = LogFactory.getLog(ResourceBuildConditionAction.class);
    private final String sourceFields1 = "id, billno, docbilltype.billformid AS billtype ,org as manuorg,productworkshop.workshoporg adminorg, billstatus, reportdate AS bizdate, remark, bookdate, auditdate,sumentry.workcenter AS workcenter,sumentry.seq AS seq,sumentry.completqty AS entrycompletqty,sumentry.manufactureid AS probillid,sumentry.manufactureentryid AS probillentryid,sumentry.manufacturenun AS srcbillnumber,sumentry.manufacturerow AS srcbillrow,sumentry.opra AS opra,sumentry.repsubentryentity.seq AS subseq,sumentry.repsubentryentity.represources AS entryresource,sumentry.repsubentryentity.repactivity.unit AS subentryunit,sumentry.repsubentryentity.repactualqty AS subentrysumqty";
    private final String sourceFields2 = "id, billno, docbilltype.billformid AS billtype ,org as manuorg,productworkshop.workshoporg adminorg, billstatus, adjustdate AS bizdate, remark, bookdate, auditdate,sumentry.workcenter AS workcenter,sumentry.seq AS seq,sumentry.completqty AS entrycompletqty,sumentry.orderid AS probillid,sumentry.manufactureentryid AS probillentryid,sumentry.manufacturenun AS srcbillnumber,sumentry.manufacturerow AS srcbillrow,sumentry.oproperation AS opra,sumentry.repsubentryentity.seq AS subseq,sumentry.repsubentryentity.represources AS entryresource,sumentry.repsubentryentity.unit AS subentryunit,sumentry.repsubentryentity.adjustactualqty AS subentrysumqty";
    /**
     * Select list for work-order report bills. The administrative org is read from the entry's
     * producing department, and the entry's mftentryid is aliased as probillentryid. probillid and
     * opra are selected as the constant 0L, so these rows expose the same alias names that
     * getSourceBill and fillIdAndBillMap read from the other bill types.
     */
    private String sourceFields3 = "id, billno, docbilltype.billformid AS billtype ,org as manuorg,sumentry.producedept adminorg, billstatus, reportdate AS bizdate, remark, bookdate, auditdate,sumentry.workcenter AS workcenter,sumentry.seq AS seq,sumentry.completqty AS entrycompletqty,0L AS probillid,sumentry.mftentryid AS probillentryid,sumentry.manufacturenun AS srcbillnumber,sumentry.manufacturerow AS srcbillrow,0L AS opra,sumentry.subentryentity.seq AS subseq,sumentry.subentryentity.represources AS entryresource,sumentry.subentryentity.repactivity.unit AS subentryunit,sumentry.subentryentity.repactualqty AS subentrysumqty";
    /**
     * Select list for outsourced process report bills. It reads resources and quantities from
     * sumentry.repsubentryentity under the same aliases as the process-report query, so its rows
     * can be grouped together with them in one source-bill map.
     */
    private String oMsourceFields = "id, billno,docbilltype.billformid AS billtype ,org as manuorg,productworkshop.workshoporg adminorg, billstatus, reportdate AS bizdate, remark, bookdate, auditdate,sumentry.workcenter AS workcenter,sumentry.seq AS seq,sumentry.completqty AS entrycompletqty,sumentry.manufactureid AS probillid,sumentry.manufactureentryid AS probillentryid,sumentry.manufacturenun AS srcbillnumber,sumentry.manufacturerow AS srcbillrow,sumentry.opra AS opra,sumentry.repsubentryentity.seq AS subseq,sumentry.repsubentryentity.represources AS entryresource,sumentry.repsubentryentity.repactivity.unit AS subentryunit,sumentry.repsubentryentity.repactualqty AS subentrysumqty";
    /**
     * Range codes compared against the comma-separated resourcerange values that getInnerSys
     * splits. A code outside these four matches no case in getSourceBill and contributes no bills.
     */
    private static final String PROCESS_REPORT = "PROCESSREPORT";
    private static final String PROCESS_ADJUST = "PROCESSADJUST";
    private static final String MFT_ORDER_REPORT = "MFTORDERREPORT";
    private static final String OM_PROCESS_REPORT = "WGXHB";

    @Override
    protected void doExecute() {
        // All filters come from the context's args. mftOrderEntryIds switches the action between a
        // run restricted to given work-order entries and a run over the whole accounting org.
        ResourceUseArgs resourceUseArgs = this.getResourceUseContext().getResourceUseArgs();
        Long acctOrgId = resourceUseArgs.getAcctOrgId();
        List<Long> costCenterIds = resourceUseArgs.getCostCenterIds();
        String appNum = resourceUseArgs.getAppNum();
        List<Long> manuOrgs = resourceUseArgs.getManuOrgs();
        List<Long> mftOrderEntryIds = resourceUseArgs.getMftOrderEntryIds();
        Map<String, String> responseInfo = this.getResourceUseContext().getResponseInfo();
        // Returns the configured cost centers for the org, intersected with any requested ones and
        // then with the user's data-rule cost centers. It is empty when acctOrgId is null.
        Set<Long> costCenterIs = getCostCenters(acctOrgId, costCenterIds, appNum);
        // The "no cost center" exit applies only when no work-order entry ids were passed. With
        // explicit entries the flow continues even with an empty set, and getRulesMap then
        // receives an empty list.
        if(CadEmptyUtils.isEmpty(mftOrderEntryIds)){
                if (CadEmptyUtils.isEmpty(costCenterIs)) {
                    logger.info("没有在成本参数中配置需要内部系统引入的成本中心。");
                    MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有在成本参数中配置需要内部系统引入的成本中心。", "ResourceBuildConditionAction_0", "macc-cad-mservice"), responseInfo);
                    this.getResourceUseContext().setContinueExecute(false);
                    return;
                }
            }

        List<Long> costCenterList = new ArrayList<>(costCenterIs);
        Map<String, DynamicObject> rulesMap = CostObjectHelper.getRulesMap(acctOrgId, costCenterList);
        // Without any cost-object rule no cost center can be classified by method, so the run
        // stops here and tells later actions not to continue.
        if (CadEmptyUtils.isEmpty(rulesMap)) {
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有可用的成本核算对象规则。", "ResourceBuildConditionAction_1", "macc-cad-mservice"), responseInfo);
            this.getResourceUseContext().setContinueExecute(false);
            return;
        }
        //组织+规则
        Map<String, List<Long>> orgMethodCostCenters =
                CostObjectHelper.groupCostCenterByRules(acctOrgId, costCenterList, rulesMap);
        // Group keys are the org id string followed by the business-type value. For example, org
        // 100 looks up "100" concatenated with the BIZTYPE_RO value. Only cost centers in that
        // group are treated as order-method cost centers.
        List<Long> orderCostCenters =
                orgMethodCostCenters.get(String.valueOf(acctOrgId).concat(CostObjectEnum.BIZTYPE_RO.getValue()));
        //orderCostCenters的成本中心来自于选中的，也来自于权限
        if (orderCostCenters == null || orderCostCenters.isEmpty()) {
            logger.info("没有找到工单法成本中心。");
            MsgUtils.putMsg2Map("tip", ResManager.loadKDString("没有找到工单法成本中心。", "ResourceBuildConditionAction_2", "macc-cad-mservice"), responseInfo);
            this.getResourceUseContext().setContinueExecute(false);
            return;
        }

        this.getResourceUseContext().getCollectReport().logReportDetail(
                ResManager.loadKDString("获取工单成本法成本中心",
                        "ResourceBuildConditionAction_3", "macc-cad-mservice"));
        // 记录报告的工单法成本中心
        this.getResourceUseContext().getCollectReport().setReProCostCenters(orderCostCenters);
        this.getResourceUseContext().getCollectReport().logCheckDesc(String.format(
                ResManager.loadKDString("获取到工单成本法成本中心“%s”个。", "ResourceBuildConditionAction_15",
                        "macc-cad-mservice"), orderCostCenters.size()));
        // 成本中心权限过滤后
        this.getResourceUseContext().getCostCenterIdSet().addAll(costCenterIs);
        Set<Long/*成本中心ID*/> orderCostCenterSet = new HashSet<>(orderCostCenters);
        Set<Long> sourceIds = new HashSet<>();
        // sourceIds is an out parameter that getSourceBill fills with bill ids. The call also
        // appends each row's work-order entry id to the context's probillentryids, which the
        // cost-object check below depends on.
        Map<String, List<DynamicObject>> sourceBillMap = getSourceBill(acctOrgId, manuOrgs, orderCostCenterSet,mftOrderEntryIds,appNum, sourceIds);

        // Unlike the earlier exits, this return leaves the continue flag as it was and writes no
        // tip message.
        if (sourceBillMap == null || sourceBillMap.isEmpty()) {
            logger.info("引入的数据没有找到相应的【工序汇报单】、【汇报资源调整单】、【工单汇报单】和【委外工序汇报单】。");
            return;
        }
        this.getResourceUseContext().getSourceIds().addAll(sourceIds);
        this.getResourceUseContext().getSourceBillMap().putAll(sourceBillMap);
        // Cost objects are keyed by work-order entry id (the probill field), which is the key the
        // loop below probes.
        Map<Long, DynamicObject> costObjectMap =getCostObjectMap(mftOrderEntryIds,acctOrgId,manuOrgs);
        //判断单据是否存在未生成成本核算对象
        boolean needGenerateCostObject = false;
        // The loop scans every entry id the context holds, including those added by getSourceBill.
        // It stops at the first entry without a cost object, since one gap is enough to trigger
        // generation.
        for (Long proBillEntryId : this.getResourceUseContext().getProbillentryids()) {
            if (costObjectMap.get(proBillEntryId) == null) {
                //需要重新生成成本核算对象
                needGenerateCostObject = true;
                break;
            }
        }

        // Automatic generation only runs for org-wide runs. When explicit work-order entries were
        // given, missing cost objects are left missing and the map holds only what already exists.
        if (needGenerateCostObject&&(CadEmptyUtils.isEmpty(mftOrderEntryIds))) {

            this.getResourceUseContext().getCollectReport().logReportDetail(
                    ResManager.loadKDString("调用成本核算对象导入服务，生成成本核算对象。",
                    "ResourceBuildConditionAction_14", "macc-cad-mservice"));
            logger.info("工单成本法下，自动生成成本核算对象-需要生成成本核算对象");
            // Initialised before the call so the catch block and the report line below still read
            // a map if the import throws. A missing key then yields null.
            Map<String, String> resultInfo = Maps.newHashMapWithExpectedSize(8);
            try {
                // The service result is cast from a raw Map. Note that it receives the originally
                // requested costCenterIds, not the permission-filtered set.
                resultInfo = (Map) CostObjectServiceHelper.importCostObject(null, acctOrgId, costCenterIds, manuOrgs, appNum, null);

            } catch (Exception e) {
                // On failure resultInfo keeps its initial empty map, so the second log line prints
                // null for msg. Execution continues with the re-query below.
                logger.error("自动生成成本核算对象失败", e);
                logger.info("自动生成成本核算对象失败，原因：{}", resultInfo.get("msg"));
            }
            // The count is read from the result map under the key ResourceBuildConditionAction_16.
            // String.format renders an absent entry as the text null.
            this.getResourceUseContext().getCollectReport().logCheckDesc(String.format(
                    ResManager.loadKDString("调用成本核算对象导入服务生成成本核算对象“%s”个。", "ResourceBuildConditionAction_16",
                            "macc-cad-mservice"), resultInfo.get("ResourceBuildConditionAction_16")));
            logger.info("调用自动生成成本核算对象服务，返回结果:{}", SerializationUtils.toJsonString(resultInfo));
            // Re-runs the same lookup so that cost objects created by the import are picked up
            // before the map is copied into the context.
            costObjectMap =getCostObjectMap(mftOrderEntryIds,acctOrgId,manuOrgs);
        }
        // putAll merges into the context map, so entries already present with the same work-order
        // entry id are overwritten.
        this.getResourceUseContext().getCostObjectMap().putAll(costObjectMap);
    }

    /**
     * Worked example: configured {1,2,3} and requested {2,4} gives {2}. With no request it gives
     * {1,2,3}. If the data-rule set is then {3}, the first case ends empty and the second ends as
     * {3}. A null or empty data-rule set applies no permission filter at all.
     */
    private static Set<Long>  getCostCenters(Long orgId, List<Long> costCenters, String appId){
        Set<Long> costCenterIs = new HashSet<>();
        if (orgId!=null) {
            List<Long> sysImpCostCenterIdList = new ArrayList<>();
            //获取参数中配置的成本中心
            List<Long> allSysImpCostCenterIdList = getSysImpCostCenter(orgId.toString(), appId);
            //如果传入了筛选成本中心，判断是否属于参数中的成本中心
            if (costCenters != null && !costCenters.isEmpty()) {
                for (Long costCenter : costCenters) {
                    if (allSysImpCostCenterIdList.contains(costCenter)) {
                        sysImpCostCenterIdList.add(costCenter);
                    }
                }
            }else{
                sysImpCostCenterIdList.addAll(allSysImpCostCenterIdList);
            }
            // Each id is rebuilt through toString and Long.valueOf, so the set holds Long values
            // whatever numeric type the list elements carry at runtime.
            sysImpCostCenterIdList.forEach(id ->{
                costCenterIs.add(Long.valueOf(id.toString()));
            });
                //考虑成本中心的授权，有授权的话，只保留有授权的成本中心
                    Set<Long> dyDataRuleCostCenterIds = ImportServiceHelper.getDyDataRuleCostCenter(Long.parseLong(
                            RequestContext.get().getUserId()), appId, "sca_resourceuse", "4730fc9f000003ae",
                            Collections.singletonList(orgId));
                    // Cost centers outside the user's data-rule set are collected first and
                    // removed afterwards, instead of being removed while costCenterIs is being
                    // iterated.
                    if (!CadEmptyUtils.isEmpty(dyDataRuleCostCenterIds)) {
                        Set<Long> notInDataRules = new HashSet<>(10);
                        costCenterIs.forEach(p -> {
                            if (!dyDataRuleCostCenterIds.contains(Long.parseLong(p.toString()))) {
                                notInDataRules.add(p);
                            }
                        });
                        if(!CadEmptyUtils.isEmpty(costCenterIs))
                            costCenterIs.removeAll(notInDataRules);
                    }
        }
        return costCenterIs;
    }

    /**
     * 获取系统参数中配置的成本中心
     *
     * @param orgId 核算组织id
     * @param appId 应用编码
     * @return 成本中心id集合
     */
    private static List<Long>  getSysImpCostCenter(String orgId, String appId) {
        // Reads the cost centers listed in the system parameters under the resourceusetype field
        // for the object-rule component type of this app.
        List<Object> sysImpCostCenterIdList =
                SysParamHelper.getSysParamCostCenter(orgId, "resourceusetype", SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue(),
                        appId);
        // With nothing configured, the method returns at once and skips the cost-center base
        // query.
        if(CadEmptyUtils.isEmpty(sysImpCostCenterIdList)){
            return new ArrayList<>();
        }
        // Keeps only ids that are also cost centers of this accounting org with orgduty 4.
        // queryPrimaryKeys is capped at 9999 ids, so a configured id beyond that cap is dropped by
        // retainAll.
        QFilter orgDutyQf = new QFilter("orgduty", "=", 4L);
        QFilter orgQf = new QFilter("accountorg", "=", Long.parseLong(orgId));
        List<Object> baseCostCenterIdList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter",
                new QFilter[]{orgQf, orgDutyQf}, null, 9999);
        sysImpCostCenterIdList.retainAll(baseCostCenterIdList);
        List<Long> tempIds = new ArrayList<>(10);
        for (Object sysImpCostCenterId : sysImpCostCenterIdList) {
            // Null entries in the parameter list are skipped rather than parsed.
            if (sysImpCostCenterId == null) {
                continue;
            }
            tempIds.add(Long.valueOf(sysImpCostCenterId.toString()));
        }
        return tempIds;
    }


    /**
     * Returns rows keyed "billId@entrySeq", pooled across every bill type whose range code is
     * configured. An empty map means no range matched or no query returned rows.
     */
    private Map<String, List<DynamicObject>> getSourceBill(Long acctOrgId, List<Long> manuOrgs,
                                                           Set<Long/*成本中心ID*/> costCenterIds, List<Long> mftorderentryids, String appId, Set<Long> sourceIds) {
        Map<String, List<DynamicObject>> sourceBillMap = new HashMap<>(16);
        // Each range code maps to the subset of cost centers whose parameters include that code.
        // The same cost center can therefore appear under several codes and be queried once per
        // bill type.
        Map<String, Set<Long>> rangeCostCentersMap = getInnerSys(acctOrgId, costCenterIds,appId);
        List<Long> newMftorderentryids = new ArrayList<>();
        for (Map.Entry<String, Set<Long>> rangeCostCenters : rangeCostCentersMap.entrySet()) {
            String range = rangeCostCenters.getKey();
            // The parameter is reassigned inside the loop, so each getSrcBill call filters by that
            // range's own cost centers and not by the full order-method set.
            costCenterIds = rangeCostCenters.getValue();
            switch (range) {
                case PROCESS_REPORT:
                    this.getResourceUseContext().getCollectReport().logReportDetail(
                            ResManager.loadKDString("工单法-获取工序汇报单",
                            "ResourceBuildConditionAction_5", "macc-cad-mservice"));
                    logger.info("开始查询工序汇报单");
                    // A null result means getSrcBill found no source setting for these cost
                    // centers. It is logged and reported as 0 bills, just like an empty result.
                    DynamicObjectCollection reportBills =
                            getSrcBill(acctOrgId, manuOrgs, costCenterIds, mftorderentryids, "sfc_processreportbill",appId,
                                    "id, billno, docbilltype.billformid AS billtype ,org as manuorg,productworkshop.workshoporg adminorg, billstatus, reportdate AS bizdate, remark, bookdate, auditdate,sumentry.workcenter AS workcenter,sumentry.seq AS seq,sumentry.completqty AS entrycompletqty,sumentry.manufactureid AS probillid,sumentry.manufactureentryid AS probillentryid,sumentry.manufacturenun AS srcbillnumber,sumentry.manufacturerow AS srcbillrow,sumentry.opra AS opra,sumentry.repsubentryentity.seq AS subseq,sumentry.repsubentryentity.represources AS entryresource,sumentry.repsubentryentity.repactivity.unit AS subentryunit,sumentry.repsubentryentity.repactualqty AS subentrysumqty");
                    logger.info("查询到工序汇报单：{}条", reportBills == null ? 0 : reportBills.size());
                    if (reportBills != null) {
                        // Each row is one sub-entry, so an entry id is added once per sub-entry
                        // row. The list can therefore hold repeats.
                        reportBills.forEach(s -> newMftorderentryids.add(s.getLong("probillentryid")));
                        fillIdAndBillMap(sourceIds, sourceBillMap, reportBills);
                    }
                    this.getResourceUseContext().getCollectReport().logCheckDesc(String.format(
                            ResManager.loadKDString("工单法：获取到工序汇报单%s条。", "ResourceBuildConditionAction_17",
                                    "macc-cad-mservice"), reportBills == null ? 0 : reportBills.size()));
                    break;
                // Adjustment bills take adjustdate as bizdate and orderid as probillid. The rows
                // still come out under the same aliases as process reports.
                case PROCESS_ADJUST:
                    this.getResourceUseContext().getCollectReport().logReportDetail(
                            ResManager.loadKDString("工单法-获取汇报资源调整单",
                            "ResourceBuildConditionAction_7", "macc-cad-mservice"));
                    logger.info("开始查询汇报资源调整单");
                    DynamicObjectCollection reportResourceBills =
                            getSrcBill(acctOrgId, manuOrgs, costCenterIds, mftorderentryids, "sfc_reportresource_adjust",appId,
                                    "id, billno, docbilltype.billformid AS billtype ,org as manuorg,productworkshop.workshoporg adminorg, billstatus, adjustdate AS bizdate, remark, bookdate, auditdate,sumentry.workcenter AS workcenter,sumentry.seq AS seq,sumentry.completqty AS entrycompletqty,sumentry.orderid AS probillid,sumentry.manufactureentryid AS probillentryid,sumentry.manufacturenun AS srcbillnumber,sumentry.manufacturerow AS srcbillrow,sumentry.oproperation AS opra,sumentry.repsubentryentity.seq AS subseq,sumentry.repsubentryentity.represources AS entryresource,sumentry.repsubentryentity.unit AS subentryunit,sumentry.repsubentryentity.adjustactualqty AS subentrysumqty");
                    logger.info("查询到资源调整单：{}条", reportResourceBills == null ? 0 : reportResourceBills.size());
                    if (reportResourceBills != null) {
                        reportResourceBills.forEach(s -> newMftorderentryids.add(s.getLong("probillentryid")));
                        fillIdAndBillMap(sourceIds, sourceBillMap, reportResourceBills);
                    }
                    this.getResourceUseContext().getCollectReport().logCheckDesc(String.format(
                            ResManager.loadKDString("工单法：获取到汇报资源调整单%s条。", "ResourceBuildConditionAction_18",
                                    "macc-cad-mservice"), reportResourceBills == null ? 0 : reportResourceBills.size()));
                    break;
                // Work-order reports go through getSrcBill's isOrderReport branches:
                // producing-department filter, string entry ids, and sub-entry paths under
                // subentryentity.
                case MFT_ORDER_REPORT:
                    this.getResourceUseContext().getCollectReport().logReportDetail(
                            ResManager.loadKDString("工单法-获取工单汇报单",
                            "ResourceBuildConditionAction_9", "macc-cad-mservice"));
                    logger.info("开始查询工单汇报单");
                    DynamicObjectCollection orderBills =
                            getSrcBill(acctOrgId, manuOrgs, costCenterIds, mftorderentryids, "pom_mftorderreport", appId,sourceFields3);
                    logger.info("查询到工单汇报单：{}条", orderBills == null ? 0 : orderBills.size());
                    if (orderBills != null) {
                        orderBills.forEach(s -> newMftorderentryids.add(s.getLong("probillentryid")));
                        fillIdAndBillMap(sourceIds, sourceBillMap, orderBills);
                    }
                    this.getResourceUseContext().getCollectReport().logCheckDesc(String.format(
                            ResManager.loadKDString("工单法：获取到工单汇报单%s条。", "ResourceBuildConditionAction_19",
                                    "macc-cad-mservice"), orderBills == null ? 0 : orderBills.size()));
                    break;
                // Outsourced process reports take the same filter paths as process reports, with
                // their own warehouse-point branch in getSrcBill.
                case OM_PROCESS_REPORT:
                    this.getResourceUseContext().getCollectReport().logReportDetail(
                            ResManager.loadKDString("工单法-获取委外工序汇报单",
                            "ResourceBuildConditionAction_11", "macc-cad-mservice"));
                    logger.info("开始查询委外工序汇报单");
                    DynamicObjectCollection omReportBills =
                            getSrcBill(acctOrgId, manuOrgs, costCenterIds, mftorderentryids, "om_processreport",appId,oMsourceFields);
                    logger.info("查询到委外工序汇报单：{}条", omReportBills == null ? 0 : omReportBills.size());
                    if (omReportBills != null) {
                        omReportBills.forEach(s -> newMftorderentryids.add(s.getLong("probillentryid")));
                        fillIdAndBillMap(sourceIds, sourceBillMap, omReportBills);
                    }
                    this.getResourceUseContext().getCollectReport().logCheckDesc(String.format(
                            ResManager.loadKDString("工单法：获取到委外工序汇报单%s条。", "ResourceBuildConditionAction_20",
                                    "macc-cad-mservice"), omReportBills == null ? 0 : omReportBills.size()));
                default:
                    break;
            }
        }
        // 采集更新下上下文
        this.getResourceUseContext().getProbillentryids().addAll(newMftorderentryids);
        return sourceBillMap;
    }

    /**
     * Worked example: bill 1001 with entry seq 2 and three sub-entry rows gives one key "1001@2"
     * with a list of three rows. The rows are in query order, which getSrcBill sorts by entry seq
     * and then sub-entry seq. Every row's bill id is added to sourceIds, and a null or empty
     * collection changes nothing.
     */
    private void fillIdAndBillMap(Set<Long> sourceIds, Map<String/*单据ID@分录序号*/, List<DynamicObject>> sourceBillMap,
                                  DynamicObjectCollection bills) {
        if (CollectionUtils.isNotEmpty(bills)) {
            for (DynamicObject srcbill : bills) {
                // 采集更新下上下文
                sourceIds.add(srcbill.getLong("id"));
                // 按单据ID和分录序号分组
                String entryKey = srcbill.getString("id") + "@" + srcbill.getString("seq");
                sourceBillMap.computeIfAbsent(entryKey, s -> new ArrayList<>()).add(srcbill);
            }
        }
    }

    // 获取要操作的单据
    private DynamicObjectCollection getSrcBill(Long acctOrgId, List<Long> manuOrgs,
                                               Set<Long/*成本中心id*/> costCenterIds,
                                               List<Long> mftorderentryids,
                                               String entityNum, String appId, String selectFields) {
        List<QFilter> commonQF = new ArrayList<>(10);
        commonQF.add(new QFilter("billstatus", "=", "C"));

        boolean isOrderReport = "pom_mftorderreport".equals(entityNum);
        // 参数设置影响的字段要按条件过滤
        //获取导入的时间范围
        QFilter timeQf = SysParamHelper.getImportTimeScope(acctOrgId, "bookdate", appId,
                this.getResourceUseContext().getCollectReport());
        this.getResourceUseContext().getCollectReport().setTimeQf(timeQf);
        commonQF.add(timeQf);
        // The cost-center filter is an OR of up to three sources: entry work center, header org,
        // and producing department or workshop. A bill matching any one of them is kept.
        if (costCenterIds != null&&!costCenterIds.isEmpty()) {
            List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(acctOrgId,appId);
            // 确定工作中心-[pbd_workcentre]-[org(所属组织),productworkshop-productworkshop(生产车间)]
            List<Long> dataIds = CostCenterHelper.getBosOrgs(costCenterIds,importScopeDate, getResourceUseContext().getCollectReport());
            QFilter wcOrBuOrAoQf = null;
            List<Long> workCenter = CostCenterHelper.getWorkCenter(costCenterIds,importScopeDate, getResourceUseContext().getCollectReport());
            if (!CadEmptyUtils.isEmpty(workCenter)) {
                wcOrBuOrAoQf = new QFilter("sumentry.workcenter", "in", workCenter);
            }
            // org表头保持不变
            if (CollectionUtils.isNotEmpty(dataIds)) {
                if (wcOrBuOrAoQf == null) {
                    wcOrBuOrAoQf = new QFilter("org", "in", dataIds.toArray());
                } else {
                    wcOrBuOrAoQf = wcOrBuOrAoQf.or(new QFilter("org", "in", dataIds.toArray()));
                }
            }
            //成本中心对应的调整单上的生产部门是行政组织
            List<Long> adminOrgIds = CostCenterHelper.getAdminOrg(costCenterIds,importScopeDate,
                    getResourceUseContext().getCollectReport());
            // Work-order reports carry the producing department on the entry, so administrative
            // orgs are matched directly. Other bill types carry a workshop instead, so the admin
            // orgs are first mapped to workshop ids through mpdm_workshopsetup.
            if (isOrderReport) {
                if (CollectionUtils.isNotEmpty(adminOrgIds)) {
                    if (wcOrBuOrAoQf == null) {
                        wcOrBuOrAoQf = new QFilter("sumentry.producedept", "in", adminOrgIds);
                    } else {
                        wcOrBuOrAoQf = wcOrBuOrAoQf.or(new QFilter("sumentry.producedept", "in", adminOrgIds));
                    }
                }
            } else {
                if (CollectionUtils.isNotEmpty(adminOrgIds)) {
                    // 生产车间查的是行政组织
                    DynamicObjectCollection collection =
                            QueryServiceHelper.query("mpdm_workshopsetup", "id", new QFilter[] {
                                    new QFilter("workshoporg", "in", adminOrgIds) });
                    if (CollectionUtils.isNotEmpty(collection)) {
                        List<Long> workshopIds = collection.stream()
                                .map(workshop -> workshop.getLong("id"))
                                .collect(Collectors.toList());
                        if (wcOrBuOrAoQf == null) {
                            wcOrBuOrAoQf = new QFilter("productworkshop", "in", workshopIds);
                        } else {
                            wcOrBuOrAoQf = wcOrBuOrAoQf.or(new QFilter("productworkshop", "in",
                                    workshopIds));
                        }
                    }
                }
            }
            // When no source condition could be built, the query is skipped and null is returned.
            // Running without the filter would select bills from every cost center.
            if (wcOrBuOrAoQf == null) {
                this.getResourceUseContext().getCollectReport().logStatusChange(CollectStatus.REMIND,
                        ResManager.loadKDString("成本中心未设置来源，获取来源单据结束。",
                                "ResourceBuildConditionAction_13",
                        "macc-cad-mservice"));
                logger.info("成本中心未设置来源，资源耗用量归集寻找源单结束！");
                return null;
            }
            commonQF.add(wcOrBuOrAoQf);
        }

        // 表头-业务组织
        if(!CadEmptyUtils.isEmpty(manuOrgs)){
            commonQF.add(new QFilter("org", "in", manuOrgs));
        }

        if(!CadEmptyUtils.isEmpty(mftorderentryids)){
            // 工单汇报单的工单分录字段是mftentryid（字符串），需要分开处理
            if (isOrderReport) {
                // Work-order reports hold the entry id as a string in mftentryid, so each Long is
                // converted first. For example, 123L becomes "123".
                List<String> entryStrIds = new ArrayList<>(mftorderentryids.size());
                for (Long id : mftorderentryids) {
                    entryStrIds.add(String.valueOf(id));
                }
                commonQF.add(new QFilter("sumentry.mftentryid", "in", entryStrIds));
            } else {
                commonQF.add(new QFilter("sumentry.manufactureentryid", "in", mftorderentryids));
            }
        }


        //获取“参数设置”页面设置的各集成单据是否仓库点

        QFilter acctOrgFilter = new QFilter("accountorg", "=", acctOrgId);
        QFilter costCenterFilter =null ;
        QFilter appNumFilter = new QFilter("appnum", "=", appId);
        if (CollectionUtils.isNotEmpty(costCenterIds)) {
            costCenterFilter =new QFilter("costcenter", "in", costCenterIds);
        }
        DynamicObject sysParam =
                QueryServiceHelper.queryOne("cad_sysparam", "warehousepoint", new QFilter[] {acctOrgFilter,costCenterFilter,appNumFilter});
        if (sysParam==null){
            costCenterFilter =new QFilter("costcenter", "=", 0L);
            sysParam =
                    QueryServiceHelper.queryOne("cad_sysparam", "warehousepoint", new QFilter[] {acctOrgFilter,costCenterFilter,appNumFilter});
        }
        // Decides whether the bill-specific conditions below apply. When it is false, entries are
        // taken regardless of their warehouse-point flag and quantities.
        boolean warehousepoint = sysParam.getBoolean("warehousepoint");

        // 单据级属性过滤
        switch (entityNum) {
            case "om_processreport":
                if (warehousepoint) {
                    commonQF.add(new QFilter("sumentry.warehousepoint", "=", true));
                    commonQF.add(new QFilter("sumentry.repsubentryentity.represources", ">",
                            0L));
                    commonQF.add(new QFilter("sumentry.repsubentryentity.repactualqty", ">",
                            0));
                }
                break;
            case "sfc_reportresource_adjust":
                if (warehousepoint) {
                    commonQF.add(new QFilter("sumentry.warehousepoint", "=", true));
                    commonQF.add(new QFilter("sumentry.repsubentryentity.represources", ">",
                            0L));
                    commonQF.add(new QFilter("sumentry.repsubentryentity.adjustactualqty", ">",
                            0));
                }
                break;
            case "sfc_processreportbill":
                if (warehousepoint) {
                    commonQF.add(new QFilter("sumentry.warehousepoint", "=", true));
                    commonQF.add(new QFilter("sumentry.repsubentryentity.represources", ">",
                            0L));
                    commonQF.add(new QFilter("sumentry.repsubentryentity.repactualqty", ">",
                            0));
                }
                break;
            case "pom_mftorderreport":
                if (warehousepoint) {
                    commonQF.add(new QFilter("sumentry.warehousepoint", "=", true));
                    commonQF.add(new QFilter("sumentry.subentryentity.represources", ">",
                            0L));
                    commonQF.add(new QFilter("sumentry.subentryentity.repactualqty", ">",
                            0));
                }
                break;
            default:
                break;
        }
        // 先按分录序号、再按子分录序号升序排序
        String orderBy = isOrderReport
                ? "sumentry.seq ASC,sumentry.subentryentity.seq ASC" :
                "sumentry.seq ASC,sumentry.repsubentryentity.seq ASC";
        logger.info(entityNum + ":" + commonQF.toString());
        return QueryServiceHelper.query(entityNum, selectFields, commonQF.toArray(new QFilter[0]),
                orderBy);
    }

    // 查找成本核算对象
    private Map<Long, DynamicObject> getCostObjectMap(List<Long> mftorderentryids,Long acctOrgId,List<Long> manuOrgs) {
        List<QFilter> qf = new ArrayList<>();
        qf.add(new QFilter("billstatus", "=", "C"));
        if(mftorderentryids!=null&& !mftorderentryids.isEmpty()){
            qf.add(new QFilter("probill", "in", mftorderentryids));
        }else{
            List<Long> probillentryids =this.getResourceUseContext().getProbillentryids();
            logger.info("资源耗用量归集查询成本核算对象工单分录id:{}", SerializationUtils.toJsonString(probillentryids));
            // 按批次分段构造in条件
            qf.add(InFilterHelper.getQFilterByBachSize("probill",new ArrayList<>(probillentryids), "in",20000));
            qf.add(new QFilter("org","=",acctOrgId));
        }
        if(!CadEmptyUtils.isEmpty(manuOrgs)){
            qf.add(new QFilter("manuorg","in",manuOrgs));
        }

        String costObjectFields = "id, bizstatus, costcenter, org,probill, srcbillnumber, srcbillrow, material, bomversion, auxpty";
        DynamicObjectCollection costObjects =
                QueryServiceHelper.query("cad_costobject", costObjectFields, qf.toArray(new QFilter[0]));
        Map<Long, DynamicObject> costObjectMap = new HashMap<>(16);
        // The map is keyed by probill. If several cost objects share a work-order entry, the one
        // returned last replaces the earlier ones.
        for (DynamicObject costObject : costObjects) {
            costObjectMap.put(costObject.getLong("probill"), costObject);
        }
        return costObjectMap;
    }


    /**
     * 获取内部系统配置的成本中心
     * @param accountOrg   核算组织
     * @param costCenters  成本中心
     * @param appNum       应用编码
     * @return             单据类型 -> 成本中心集合
     */
    protected Map<String/*单据类型*/, Set<Long/*成本中心*/>> getInnerSys(Long accountOrg, Set<Long> costCenters, String appNum) {
        // Works on a copy so that removing configured cost centers below never changes the
        // caller's set.
        List<Long> costCentersCopy = Lists.newArrayList(costCenters);
        Map<String/*单据类型*/, Set<Long/*成本中心*/>> billCostCentersMap = Maps.newHashMapWithExpectedSize(8);
        //成本中心的【资源耗用集成范围】map
        Map<Long, String> ccRangeMap = Maps.newHashMapWithExpectedSize(8);

        List<QFilter> filters = new ArrayList<>();
        QFilter orgQf = new QFilter("accountorg", "=",accountOrg);
        // The org condition is skipped for the per-cost-center query when the org is empty, but
        // the default-row query below always includes it.
        if (!CadEmptyUtils.isEmpty(accountOrg)){
            filters.add(orgQf);
        }
        if(!CadEmptyUtils.isEmpty(costCentersCopy)){
            filters.add(new QFilter("costcenter", "in", costCentersCopy));
        }
        filters.add(new QFilter("appnum", "=", appNum));
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", "costcenter,resourcerange",
                filters.toArray(new QFilter[0]));
        filters.clear();
        filters.add(orgQf);
        filters.add(new QFilter("appnum", "=", appNum));
        filters.add(new QFilter("costcenter", "=", 0L));
        DynamicObject orgSysParam = QueryServiceHelper.queryOne("cad_sysparam", "costcenter,resourcerange",
                filters.toArray(new QFilter[0]));

        // Worked example: cost center 11 has range "PROCESSREPORT,WGXHB", cost center 12 has a
        // blank range, and the default row has "MFTORDERREPORT". The result is PROCESSREPORT→{11},
        // WGXHB→{11}, MFTORDERREPORT→{12}.
        if(sysParams!=null&&sysParams.size()>0){
            for (DynamicObject sysParam : sysParams) {
                String completeCollectRange = sysParam.getString("resourcerange");
                long costCenter = sysParam.getLong("costcenter");
                if (StringUtils.isNotBlank(completeCollectRange)) {
                    ccRangeMap.put(costCenter, completeCollectRange);
                    String[] ranges = completeCollectRange.split(",");
                    for (String range : ranges) {
                        billCostCentersMap.computeIfAbsent(range, cc -> new HashSet<>()).add(costCenter);
                    }
                    // Only cost centers with a non-blank own range are removed. Those left over,
                    // including ones whose own row is blank, fall back to the org default below.
                    costCentersCopy.remove(costCenter);
                }
            }
            // 还余下未配置范围的成本中心，取默认值成本中心=0的参数
            if (!costCentersCopy.isEmpty() && orgSysParam != null) {
                String completeCollectRange = orgSysParam.getString("resourcerange");
                if (StringUtils.isNotBlank(completeCollectRange)) {
                    String[] ranges = completeCollectRange.split(",");
                    for (String range : ranges) {
                        billCostCentersMap.computeIfAbsent(range, cc -> new HashSet<>()).addAll(costCentersCopy);
                    }
                    for (Long costCenter : costCentersCopy) {
                        ccRangeMap.put(costCenter, completeCollectRange);
                    }
                }
            }
        }else {
            // 余下未配置范围的成本中心，直接取默认值成本中心=0的参数
            if (!costCentersCopy.isEmpty() && orgSysParam != null) {
                String completeCollectRange = orgSysParam.getString("resourcerange");
                if (StringUtils.isNotBlank(completeCollectRange)) {
                    String[] ranges = completeCollectRange.split(",");
                    for (String range : ranges) {
                        billCostCentersMap.computeIfAbsent(range, cc -> new HashSet<>()).addAll(costCentersCopy);
                    }
                    for (Long costCenter : costCentersCopy) {
                        ccRangeMap.put(costCenter, completeCollectRange);
                    }
                }
            }
        }
        //保存单据类型成本中心范围，后续做单据分组使用
        this.getResourceUseContext().getCollectReport().getCcRangeMap().putAll(ccRangeMap);
        return billCostCentersMap;
    }
}

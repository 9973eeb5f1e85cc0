/*
 * Gathers material-consumption source bills for cost centers on the work-order (RO) cost method
 * and turns them into material-use collection bills. doExecute groups the RO cost centers from the
 * shared context by source range and queries one family of inventory bills per range. It adds the
 * rows to the context's source bills, then passes them either to the cover transfer, which matches
 * existing collection bills and attaches cost objects, or to the accumulate transfer, which saves
 * new bills. Counters, old-bill snapshots, cost-object lookups and per-entity results stay in the
 * context for later steps. Further helpers refill bills from fully loaded source bills, find
 * changed rows by comparing text snapshots, delete allocation bills of changed rows and write cost
 * change records.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Sets;

import java.util.ArrayList;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.SysImpEnum;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostChangeRecHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.MsgUtils;

import org.apache.commons.lang3.ArrayUtils;

/**  
 * <p>
 * 工单成本法
 * </p>
 */
@Deprecated
public class MatUseSourceBillAction extends BaseImportDataAction {
    
    private static final Log logger = LogFactory.getLog(MatUseSourceBillAction.class);
    
    /**
     * Runs the RO part of the collection. If the context holds no RO cost centers, it returns
     * before any logging or progress. Otherwise it records the centers on the collect report and
     * walks the ranges returned by getRangeCostCenters, where each known range fetches its bills
     * with that range's cost centers and converts them. When no range map is found, it logs a
     * remind status, puts an error into the response map, reports progress -1 and clears
     * continueExecute so the run does not go on.
     */
    @Override
    protected void doExecute() {
        // 获取工单成本中心
        List<Long> roCostCenterIds = (List<Long>) getMatUseContext().getCostCenterMap().get(CostObjectEnum.BIZTYPE_RO.getValue());
        // An empty RO list means no work-order cost centers apply; nothing is reported and
        // continueExecute is left as it was.
        if (CadEmptyUtils.isEmpty(roCostCenterIds)) {
            // 工单成本法成本中心为空
            return;
        }
        getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取工单成本法成本中心", "MatUseSourceBillAction_0", "macc-cad-mservice", new Object[0]));
        // The report keeps the full RO list, independent of the per-range subsets used below.
        getMatUseContext().getCollectReport().setReProCostCenters(roCostCenterIds);
        getMatUseContext()
            .getCollectReport()
            .logCheckDesc(String.format(ResManager.loadKDString("获取到工单成本法成本中心%s个。", "MatUseSourceBillAction_26", "macc-cad-mservice", new Object[0]), roCostCenterIds.size()));
        
        // Import arguments are read once here and handed to the getters as parameters; the getters
        // still read the cost-center and work-center maps from the context themselves.
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        Long acctOrgId = matUseArgs.getAcctOrgId();
        String appNum = matUseArgs.getAppNum();
        String importType = matUseArgs.getImportType();
        List<Long> manuOrgIds = matUseArgs.getManuOrgs();
        // When this list is non-empty, the pick and outsourcing queries match by manufacturing
        // order entry id instead of by work center or organisation, and the requisition-out range
        // is skipped.
        List<Long> mftOrderEntryIds = matUseArgs.getMftOrderEntryIds();
        Map<String, Object> collectParamMap = matUseArgs.getCollectParamMap();
        // 成本中心与业务单元映射关系
        Map<Long, List<Long>> costCenterBizUnitMap = getMatUseContext().getCostCenterBizUnitMap();
        // 工作中心与成本中心对应关系
        Map<Long, Long> workCenterMap = getMatUseContext().getWorkCenterMap();
        // Written to only in the branch where no range map exists.
        Map<String, String> responseInfo = getMatUseContext().getResponseInfo();
        refreshProgress(ResManager.loadKDString("正在处理工单成本法的数据，请稍候。", "MatUseSourceBillAction_30", "macc-cad-mservice", new Object[0]), 1, 0, true);
        // Multi-factory orgs get an extra production-organisation condition in each query.
        boolean isMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
        // 按来源范围分组的成本中心
        Map<String, List<Long>> rangeCostCentersMap = getRangeCostCenters(acctOrgId, roCostCenterIds, appNum);
        // A null or empty map is treated as missing collection settings for the org and ends the
        // RO collection in the else branch.
        if (rangeCostCentersMap != null && !rangeCostCentersMap.isEmpty()) {
            for (Map.Entry<String, List<Long>> rangeCostCenters : rangeCostCentersMap.entrySet()) {
                // 范围枚举
                String range = rangeCostCenters.getKey();
                // 范围中的成本中心
                List<Long> costCenters = rangeCostCenters.getValue();
                // Each case follows the same order: query, append the rows to the context's source
                // bills, then run the cover transfer when the import type is SYSIMPORTCOVER and
                // the accumulate transfer otherwise. Keys other than the three listed fall to
                // default and are ignored.
                switch (range) {
                    case "PRO_GET":
                        refreshProgress(ResManager.loadKDString("工单成本法的数据处理中，正在处理生产领料单。", "MatUseSourceBillAction_32", "macc-cad-mservice", new Object[0]),
                            1, 0, true);
                        DynamicObjectCollection sourceBills = getScltbBill(acctOrgId, costCenters,
                            manuOrgIds, isMultiFactory, importType, appNum, mftOrderEntryIds,
                            collectParamMap);
                        // Rows are appended before conversion, so the context holds every fetched
                        // row, including rows that the transfer later skips.
                        getMatUseContext().getSourceBills().addAll(sourceBills);
                        if (SysImpEnum.SYSIMPORTCOVER.getValue().equals(importType)) {
                            // The entity key passed here becomes srcbilltype and part of the
                            // result map key; this range passes im_mdc_mftproorder for every row
                            // its query returns, including return and feed bills.
                            transferToCollectBillCover("im_mdc_mftproorder", sourceBills, workCenterMap, acctOrgId, appNum);
                        } else {
                            transferToCollectBill("im_mdc_mftproorder", sourceBills,
                                costCenterBizUnitMap, workCenterMap);
                        }
                        refreshProgress(ResManager.loadKDString("工单成本法的数据处理中，生产领料单处理完成。", "MatUseSourceBillAction_33", "macc-cad-mservice", new Object[0]),
                            1, 0, true);
                        break;
                    // getLlckBill has no manufacturing-entry condition, so when specific entry ids
                    // are requested this range is left out rather than fetched for the whole
                    // organisation.
                    case "GET_OUTSTORAGE":
                        // 分录id不为空
                        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
                            break;
                        } else {
                            refreshProgress(ResManager.loadKDString("工单成本法的数据处理中，正在处理领料出库单。", "MatUseSourceBillAction_34", "macc-cad-mservice", new Object[0]), 1, 0, true);                    
                            DynamicObjectCollection llckBills = getLlckBill(acctOrgId, costCenters, manuOrgIds, isMultiFactory, importType, appNum, collectParamMap);
                            getMatUseContext().getSourceBills().addAll(llckBills);
                            if (SysImpEnum.SYSIMPORTCOVER.getValue().equals(importType)) {
                                transferToCollectBillCover("im_materialreqoutbill", llckBills, workCenterMap, acctOrgId, appNum);
                            } else {
                                transferToCollectBill("im_materialreqoutbill", llckBills, costCenterBizUnitMap, workCenterMap);
                            }
                            refreshProgress(ResManager.loadKDString("工单成本法的数据处理中，领料出库单处理完成。", "MatUseSourceBillAction_35", "macc-cad-mservice", new Object[0]), 1, 0, true);  
                        }
                        break;
                    case "WLL":
                        refreshProgress(ResManager.loadKDString("工单成本法的数据处理中，正在处理委外领料单。", "MatUseSourceBillAction_36", "macc-cad-mservice", new Object[0]), 1, 0, true);
                        DynamicObjectCollection wwlls = getWwll(acctOrgId, costCenters, manuOrgIds, isMultiFactory, importType, appNum, mftOrderEntryIds, collectParamMap);
                        getMatUseContext().getSourceBills().addAll(wwlls);
                        if (SysImpEnum.SYSIMPORTCOVER.getValue().equals(importType)) {
                            transferToCollectBillCover("im_mdc_omoutbill", wwlls, workCenterMap, acctOrgId, appNum);
                        } else {
                            transferToCollectBill("im_mdc_omoutbill", wwlls, costCenterBizUnitMap, workCenterMap);
                        }
                        refreshProgress(ResManager.loadKDString("工单成本法的数据处理中，委外领料单处理完成。", "MatUseSourceBillAction_37", "macc-cad-mservice", new Object[0]), 1, 0, true);  
                        break;
                    default:
                        break;
                }
            }
            // Progress 9 with the flag false marks the end after all ranges; the failure branch
            // below reports -1 instead.
            refreshProgress(ResManager.loadKDString("工单成本法的数据处理完成。", "MatUseSourceBillAction_31",
                "macc-cad-mservice", new Object[0]), 9, 0, false);
        } else {
            // No range map: the collection stops here for the RO method.
            getMatUseContext().getCollectReport().logStatusChange(CollectStatus.REMIND,
                ResManager.loadKDString("未获取到材料耗用归集单据范围，工单法材料耗用归集结束。",
                    "MatUseSourceBillAction_2", "macc-cad-mservice", new Object[0]));
            logger.info("引入失败。组织%s在成本参数中未设置成本归集参数。");
            MsgUtils.putMsg2Map("error",
                String.format(
                    ResManager.loadKDString("导入失败，组织%s在成本参数中未设置成本归集参数。", "MatUseSourceBillAction_3", "macc-cad-mservice", new Object[0]),
                    getOrgName(acctOrgId)), responseInfo);
            refreshProgress(ResManager.loadKDString("工单成本法的数据处理完成。", "MatUseSourceBillAction_31",
                "macc-cad-mservice", new Object[0]), -1, 0, false);
            // Tells the caller to skip the later steps of this run.
            getMatUseContext().setContinueExecute(false);
        }
    }

    /**
     * 获取委外领 / 退 / 补料单
     *
     * @param acctOrgId 会计主体
     * @param wwllCostCenters 委外领料成本中心
     * @param manuOrgIds 生产组织
     * @param isMultiFactory 是否启用多工厂
     * @param importType 引入方式
     * @param appNum 引入应用
     * @param mftOrderEntryIds 分录id
     * @param collectParamMap 执行方案归集日期参数
     * @return 委外领/退/补料单集合
     */
    private DynamicObjectCollection getWwll(Long acctOrgId, List<Long> wwllCostCenters, List<Long> manuOrgIds, boolean isMultiFactory, String importType, String appNum, List<Long> mftOrderEntryIds, Map<String, Object> collectParamMap) {
        // The query ANDs five filters: the source match (manufacturing entry ids, or work center
        // OR business unit OR admin department), the three outsourcing bill forms, the optional
        // time scope, billstatus C, and a per-form exclusion of business types and inventory
        // schemes. When no source match can be built, an empty collection is returned without
        // querying.
        getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("工单法-获取委外领/退/补料单", "MatUseSourceBillAction_4", "macc-cad-mservice", new Object[0]));
        // 成本中心与业务单元映射关系
        Map<Long, List<Long>> costCenterBizUnitMap = getMatUseContext().getCostCenterBizUnitMap();
        // 工作中心与成本中心对应关系
        Map<Long, Long> workCenterMap = getMatUseContext().getWorkCenterMap();
        
        // 业务单元
        List<Long> bizOrgIds = new ArrayList<>();
        // Business units come from the range's cost centers; when the range gives no centers,
        // every unit in the context map is used. Units may repeat, which does not change an IN
        // condition.
        if(!CadEmptyUtils.isEmpty(wwllCostCenters)) {
            for(Long cc : wwllCostCenters) {
               List<Long> bizOrgIdList = costCenterBizUnitMap.get(cc);
               if(!CadEmptyUtils.isEmpty(bizOrgIdList)) {
                   bizOrgIds.addAll(bizOrgIdList);
               }
            }
        } else {
            for(List<Long> orgIds : costCenterBizUnitMap.values()) {
                bizOrgIds.addAll(orgIds);
            }
        }
        
        // 获取行政组织
        List<Map<String, Date>> importScopeDate = (List<Map<String, Date>>) getMatUseContext().getOrgImportScopeDate().get(acctOrgId);
        // Admin departments depend on the range's cost centers and the org's import scope dates;
        // they feed the bizdept alternative of the source match.
        List<Long> adminOrgIds = CostCenterHelper.getAdminOrg(wwllCostCenters, importScopeDate);
        
        // 仅覆盖引入时按引入时间范围过滤
        QFilter impTypeQf = null;
        // Only cover imports are limited to the configured time scope; for other import types
        // impTypeQf stays null and the filter array carries a null entry.
        if(SysImpEnum.SYSIMPORTCOVER.getValue().equals(importType)) {
            // 获取引入时间范围
            impTypeQf = SysParamHelper.getImportTimeScope(acctOrgId, "bookdate", appNum);
        }
        
        // 有执行方案归集日期时，与引入时间范围取交集
        if(!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate") != null && collectParamMap.get("endDate") != null && impTypeQf != null) {
            // Plan dates narrow the time scope only when a scope exists. Example: a scope covering
            // three months and plan dates spanning one of them leave only rows booked in that
            // month. In accumulate mode the plan dates are not applied.
            QFilter collectTimeQFilter = new QFilter("bookdate", ">=", collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter("bookdate", "<=", collectParamMap.get("endDate")));
            impTypeQf.and(collectTimeQFilter);
        }
        
        // 委外领料/委外退料/委外补料
        QFilter schemeQf = new QFilter("invscheme.billform.number", "in", new String[] {"im_mdc_omoutbill", "im_mdc_omreturnbill", "im_mdc_omfeedbill" });
        // Entry fields carry the billentry prefix, so each returned row stands for one entry of a
        // bill; the transfers read billentry.Seq, billentry.manuentryid and
        // billentry.oprworkcenter from these flat rows.
        String selectProps = "id,billno,billstatus,biztype,invscheme,invscheme.billform.number,bizorg,biztime,bookdate,auditdate,settleorg,"
            + "billentry.material.masterid.id,billentry.id, billentry.seq, billentry.mversion, "
            + "billentry.auxpty, billentry.lotnumber,billentry.outinvtype,billentry.unit, billentry.baseqty, billentry.qty, "
            + "billentry.warehouse, billentry.location,"
            + "billentry.manubillid, billentry.manuentryid, billentry.manubill, billentry.manuentry,"
            + "billentry.isrework,billentry.oprworkcenter,bizdept";

        // 工作中心/业务组织/分录id/行政组织
        QFilter wcOrOrgOrAoQf = null;
        // 通过分录id进行过滤时，不过滤工作中心/业务组织/行政组织
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            // Entry ids replace the whole organisational match, so only rows tied to those
            // manufacturing order entries come back.
            wcOrOrgOrAoQf = new QFilter("billentry.manuentryid", "in", mftOrderEntryIds);
        } else {
            // Work center, business unit and admin department conditions are ORed, so a row
            // matching any one of them is kept. The work centers are all keys of the context's
            // work-center map, not only those of this range.
            if (workCenterMap.size() > 0) {
                wcOrOrgOrAoQf = new QFilter("billentry.oprworkcenter", "in", workCenterMap.keySet());
            }
            if (!CollectionUtils.isEmpty(bizOrgIds)) {
                if (wcOrOrgOrAoQf == null) {
                    wcOrOrgOrAoQf = new QFilter("bizorg", "in", bizOrgIds);
                } else {
                    wcOrOrgOrAoQf = wcOrOrgOrAoQf.or(new QFilter("bizorg", "in", bizOrgIds));
                }
            }
            if (!CadEmptyUtils.isEmpty(adminOrgIds)) {
                if (wcOrOrgOrAoQf == null) {
                    wcOrOrgOrAoQf = new QFilter("bizdept", "in", adminOrgIds);
                } else {
                    wcOrOrgOrAoQf = wcOrOrgOrAoQf.or(new QFilter("bizdept", "in", adminOrgIds));
                }
            }
        }
        // With no source match at all, the query is not run.
        if(wcOrOrgOrAoQf == null) {
            getMatUseContext().getCollectReport().logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("工单成本法成本中心未设置来源，工单成本法获取委外领/退/补料单结束。", "MatUseSourceBillAction_5", "macc-cad-mservice", new Object[0]));
            logger.info("未配置成本中心来源匹配条件,材料耗用归集寻找委外领/退/补结束");
            return new DynamicObjectCollection();
        }
        
        // 启用多工厂的组织按生产组织过滤；未指定生产组织时，取当前用户有权限的生产组织
        if (isMultiFactory) {
            // For multi-factory orgs the source match is ANDed with bizorg in the given production
            // orgs or, when none are given, in the production orgs the current user may access for
            // this app's entity.
            if (!StringUtils.isEmpty(manuOrgIds)) {
                wcOrOrgOrAoQf = wcOrOrgOrAoQf.and(new QFilter("bizorg", "in", manuOrgIds));
            } else {
                // 生产组织
                List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, getEntityId(appNum), appNum);
                wcOrOrgOrAoQf = wcOrOrgOrAoQf.and(new QFilter("bizorg", "in", manuorgList));
            }
        }
        
        // 获取源单与业务类型、库存事务匹配关系
        Map<String, Map<String, Set<Long>>> notNeedCollectBillBizIdsMap = getMatUseContext().getNotNeedCollectBillBizIdsMap();
        // 委外领料单/委外退料单/委外补料单的业务类型/库存事务为不需归集的类型时，不进行归集
        QFilter bizGetQf = new QFilter("invscheme.billform.number", "=", "im_mdc_omoutbill");
        // A form with no configuration yields null sets, which leave its clause as a plain
        // form-number match.
        Map<String, Set<Long>> bizIdsMap = notNeedCollectBillBizIdsMap.get("im_mdc_omoutbill");
        Set<Long> bizTypeIds = bizIdsMap == null ? null : bizIdsMap.get("biztype");
        Set<Long> invSchemeIds = bizIdsMap == null ? null : bizIdsMap.get("invscheme");
        if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
            bizGetQf.and(new QFilter("biztype", "not in", bizTypeIds));
            // Only the pick form's excluded sets are recorded on the collect report; the return
            // and feed sets are applied to the query but not recorded.
            getMatUseContext().getCollectReport().setBizTypeIds(bizTypeIds);
        }
        if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
            bizGetQf.and(new QFilter("invscheme", "not in", invSchemeIds));
            getMatUseContext().getCollectReport().setInvSchemeIds(invSchemeIds);
        }
        QFilter bizRutQf = new QFilter("invscheme.billform.number", "=", "im_mdc_omreturnbill");
        bizIdsMap = notNeedCollectBillBizIdsMap.get("im_mdc_omreturnbill");
        bizTypeIds = bizIdsMap == null ? null : bizIdsMap.get("biztype");
        invSchemeIds = bizIdsMap == null ? null : bizIdsMap.get("invscheme");
        if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
            bizRutQf.and(new QFilter("biztype", "not in", bizTypeIds));
        }
        if(!CadEmptyUtils.isEmpty(invSchemeIds)) {
            bizRutQf.and(new QFilter("invscheme", "not in", invSchemeIds));
        }
        
        QFilter bizSupQf = new QFilter("invscheme.billform.number", "=", "im_mdc_omfeedbill");
        bizIdsMap = notNeedCollectBillBizIdsMap.get("im_mdc_omfeedbill");
        bizTypeIds = bizIdsMap == null ? null : bizIdsMap.get("biztype");
        invSchemeIds = bizIdsMap == null ? null : bizIdsMap.get("invscheme");
        if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
            bizSupQf.and(new QFilter("biztype", "not in", bizTypeIds));
        }
        if(!CadEmptyUtils.isEmpty(invSchemeIds)) {
            bizSupQf.and(new QFilter("invscheme", "not in", invSchemeIds));
        }
        
        // Because the three clauses are ORed, each bill is judged only by its own form's
        // exclusions. Example: a business type excluded for returns drops a return bill, while a
        // pick bill of the same type stays unless the pick form excludes it too.
        QFilter bizFilter = bizGetQf.or(bizRutQf).or(bizSupQf);
        
        // 单据状态
        QFilter billStatusQf = new QFilter("billstatus", "=", "C");
        
        // The query ANDs all five; impTypeQf is null outside cover mode.
        QFilter[] filters = new QFilter[] { wcOrOrgOrAoQf, schemeQf, impTypeQf, billStatusQf, bizFilter};
        // Rows come back newest bill id first.
        DynamicObjectCollection sourceBills = QueryServiceHelper.query("im_mdc_omoutbill", selectProps, filters, "id desc");
        // A null result is reported as zero rows and returned as null.
        if(sourceBills == null) {
            getMatUseContext().getCollectReport().logCheckDesc(ResManager.loadKDString("工单法：获取到委外领/退/补料数据0条。", "MatUseSourceBillAction_6", "macc-cad-mservice", new Object[0]));
        } else {
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("工单法：获取到委外领/退/补料数据%s条。", "MatUseSourceBillAction_27", "macc-cad-mservice", new Object[0]), sourceBills.size()));
        }
        return sourceBills;
    }

    /**
     * 获取领料出库单
     * @param acctOrgId 会计主体
     * @param llckCostCenters 领料出库单范围过滤成本中心
     * @param manuOrgIds 生产组织
     * @param isMultiFactory 是否启用多工厂
     * @param importType 引入方式
     * @param appNum 引入应用
     * @param collectParamMap 执行方案归集日期
     * @return 领料出库单集合
     */
    private DynamicObjectCollection getLlckBill(Long acctOrgId, List<Long> llckCostCenters, List<Long> manuOrgIds, boolean isMultiFactory, String importType, String appNum, Map<String, Object> collectParamMap) {
        // Builds a requisition-out query like the outsourcing one, but the source match uses only
        // business unit OR admin department, with no work-center or entry-id condition, and the
        // exclusion clause covers this single form. When neither business units nor admin
        // departments are found, an empty collection is returned without querying.
        getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("工单法-获取领料出库单", "MatUseSourceBillAction_8", "macc-cad-mservice", new Object[0]));
        // 成本中心与业务单元映射关系
        Map<Long, List<Long>> costCenterBizUnitMap = getMatUseContext().getCostCenterBizUnitMap();
        
        // 业务单元
        List<Long> bizOrgIds = new ArrayList<>();
        // Same fallback as the other getters: a range without centers means all business units in
        // the context map.
        if(!CadEmptyUtils.isEmpty(llckCostCenters)) {
            for(Long cc : llckCostCenters) {
               List<Long> bizOrgIdList = costCenterBizUnitMap.get(cc);
               if(!CadEmptyUtils.isEmpty(bizOrgIdList)) {
                   bizOrgIds.addAll(bizOrgIdList);
               }
            }
        } else {
            for(List<Long> orgIds : costCenterBizUnitMap.values()) {
                bizOrgIds.addAll(orgIds);
            }
        }
        
        // 业务组织
        QFilter acctOrgFilter = null;
        // Business-unit match on bizorg; it stays null when the unit list is empty.
        if(!CollectionUtils.isEmpty(bizOrgIds)) {
            acctOrgFilter = new QFilter("bizorg", "in", bizOrgIds);
        }
        
        // 获取行政组织
        List<Map<String, Date>> importScopeDate = (List<Map<String, Date>>) getMatUseContext().getOrgImportScopeDate().get(acctOrgId);
        List<Long> adminOrgIds = CostCenterHelper.getAdminOrg(llckCostCenters, importScopeDate);
        
        // Stays null unless the import type is cover.
        QFilter impTypeQf = null;
        if(SysImpEnum.SYSIMPORTCOVER.getValue().equals(importType)) {
            // 获取引入时间范围
            impTypeQf = SysParamHelper.getImportTimeScope(acctOrgId, "bookdate", appNum);
        }
        
        // 有执行方案归集日期时，与引入时间范围取交集
        if(!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate") != null && collectParamMap.get("endDate") != null && impTypeQf != null) {
            // Plan dates are ANDed into the time scope, so they apply only in cover mode.
            QFilter collectTimeQFilter = new QFilter("bookdate", ">=", collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter("bookdate", "<=", collectParamMap.get("endDate")));
            impTypeQf.and(collectTimeQFilter);
        }
        // 获取源单与业务类型、库存事务匹配关系
        Map<String, Map<String, Set<Long>>> notNeedCollectBillBizIdsMap = getMatUseContext().getNotNeedCollectBillBizIdsMap();
        QFilter schemeQf = new QFilter("invscheme.billform.number", "in", new String[] {"im_materialreqoutbill"});
        // No manufacturing entry, manufacturing bill or work-center field is selected; the
        // transfers treat this entity separately and give its rows no cost object.
        String selectProps = "id,billno,billstatus,biztype,invscheme,invscheme.billform.number,bizorg,bizdept,biztime,bookdate,auditdate,settleorg,"
            + "billentry.material.masterid.id,billentry.id,billentry.seq,billentry.mversion,"
            + "billentry.auxpty,billentry.lotnumber,billentry.outinvtype,billentry.unit, billentry.baseqty, billentry.qty,"
            + "billentry.warehouse,billentry.location,billentry.isrework";      
        
        // 业务组织/行政组织
        if(!CadEmptyUtils.isEmpty(adminOrgIds)) {
            // Admin departments extend the match with OR, so a bill is kept if either its bizorg
            // or its bizdept fits.
            if(acctOrgFilter != null) {
                acctOrgFilter = acctOrgFilter.or(new QFilter("bizdept", "in", adminOrgIds));
            } else {
                acctOrgFilter = new QFilter("bizdept", "in", adminOrgIds);
            }
        } 
        // Neither business units nor admin departments were found, so nothing is queried.
        if(acctOrgFilter == null) {
            getMatUseContext().getCollectReport().logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("工单成本法成本中心未设置来源，工单成本法获取领料出库单结束。", "MatUseSourceBillAction_9", "macc-cad-mservice", new Object[0]));
            logger.info("获取到领料出库单的成本中心来源过滤条件为空，领料出库单查询结束");
            return new DynamicObjectCollection();
        }
        
        // 启用多工厂的组织按生产组织过滤；未指定生产组织时，取当前用户有权限的生产组织
        if (isMultiFactory) {
            // Same multi-factory rule as the other getters: given production orgs, else the orgs
            // the user may access.
            if (!StringUtils.isEmpty(manuOrgIds)) {
                acctOrgFilter= acctOrgFilter.and(new QFilter("bizorg", "in", manuOrgIds));
            } else {
                // 生产组织
                List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, getEntityId(appNum), appNum);
                acctOrgFilter = acctOrgFilter.and(new QFilter("bizorg", "in", manuorgList));
            }
        }
        
        // 领料出库单的业务类型/库存事务为不需归集的类型时，不进行归集
        Map<String, Set<Long>> bizIdsMap = notNeedCollectBillBizIdsMap.get("im_materialreqoutbill");
        // Sets missing from the configuration stay null and add no condition.
        Set<Long> bizTypeIds = bizIdsMap == null ? null : bizIdsMap.get("biztype");
        Set<Long> invSchemeIds = bizIdsMap == null ? null : bizIdsMap.get("invscheme");
        // bizQf stays null when neither set has ids, which puts a null entry in the filter array.
        QFilter bizQf = null;
        if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
            bizQf = new QFilter("biztype", "not in", bizTypeIds);
        }
        if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
            if (bizQf == null) {
                bizQf = new QFilter("invscheme", "not in", invSchemeIds);
            } else {
                // Both exclusions must hold: business type not excluded AND scheme not excluded.
                bizQf.and(new QFilter("invscheme", "not in", invSchemeIds));
            }
        }
        
        // 单据状态
        QFilter billStatusQf = new QFilter("billstatus", "=", "C");
        
        // Forms, status, optional time scope and optional exclusion are ANDed with the source
        // match.
        QFilter[] filters = new QFilter[] { acctOrgFilter, schemeQf, impTypeQf, billStatusQf, bizQf};
        // Queried against the requisition-out entity, newest ids first; a null result is logged as
        // zero rows and returned as is.
        DynamicObjectCollection sourceBills = QueryServiceHelper.query("im_materialreqoutbill",selectProps, filters, "id desc");
        if(sourceBills == null) {
            getMatUseContext().getCollectReport().logCheckDesc(ResManager.loadKDString("工单法-获取到领料出库单数据0条。", "MatUseSourceBillAction_10", "macc-cad-mservice", new Object[0]));
        } else {
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("工单法：获取到领料出库单数据%s条。", "MatUseSourceBillAction_28", "macc-cad-mservice", new Object[0]), sourceBills.size()));
        }
        return sourceBills;
    }

    /**
     * Fetches production pick, return and feed bills for the given cost centers. It mirrors
     * getWwll: entry ids, or work center OR business unit OR admin department, as the source
     * match; the three production forms; billstatus C; per-form exclusions; and the multi-factory
     * production-org condition. In cover mode it also passes the report to the time-scope lookup
     * and keeps the scope filter on the report. When no source match exists, it returns an empty
     * collection without querying.
     */
    private DynamicObjectCollection getScltbBill(Long acctOrgId, List<Long> scltbCostCenters, List<Long> manuOrgIds, boolean isMultiFactory, String importType, String appNum, List<Long> mftOrderEntryIds, Map<String, Object> collectParamMap) {
        getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("工单法-获取生产领/退/补料单", "MatUseSourceBillAction_12", "macc-cad-mservice", new Object[0]));
        // 成本中心与业务单元映射关系
        Map<Long, List<Long>> costCenterBizUnitMap = getMatUseContext().getCostCenterBizUnitMap();
        // 工作中心与成本中心对应关系
        Map<Long, Long> workCenterMap = getMatUseContext().getWorkCenterMap();
        
        // 业务单元
        List<Long> bizOrgIds = new ArrayList<>();
        // Business units of the range's centers, or of every cost center in the context map when
        // the range has none.
        if(!CadEmptyUtils.isEmpty(scltbCostCenters)) {
            for(Long cc : scltbCostCenters) {
               List<Long> bizOrgIdList = costCenterBizUnitMap.get(cc);
               if(!CadEmptyUtils.isEmpty(bizOrgIdList)) {
                   bizOrgIds.addAll(bizOrgIdList);
               }
            }
        } else {
            for(List<Long> orgIds : costCenterBizUnitMap.values()) {
                bizOrgIds.addAll(orgIds);
            }
        }
        
        // 获取行政组织
        List<Map<String, Date>> importScopeDate = (List<Map<String, Date>>) getMatUseContext().getOrgImportScopeDate().get(acctOrgId);
        List<Long> adminOrgIds = CostCenterHelper.getAdminOrg(scltbCostCenters, importScopeDate);
        
        // 仅覆盖引入时按引入时间范围过滤
        QFilter impTypeQf = null;
        // Here the time scope is loaded together with the collect report, and the same filter
        // object is kept on the report through setTimeQf.
        if(SysImpEnum.SYSIMPORTCOVER.getValue().equals(importType)) {
            // 获取引入时间范围
            impTypeQf = SysParamHelper.getImportTimeScope(acctOrgId, "bookdate", appNum, getMatUseContext().getCollectReport());
            getMatUseContext().getCollectReport().setTimeQf(impTypeQf);
        }
        // 有执行方案归集日期时，与引入时间范围取交集
        if(!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate") != null && collectParamMap.get("endDate") != null && impTypeQf != null) {
            // Plan dates narrow the cover-mode time scope; outside cover mode they are not used.
            QFilter collectTimeQFilter = new QFilter("bookdate", ">=", collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter("bookdate", "<=", collectParamMap.get("endDate")));
            impTypeQf.and(collectTimeQFilter);
        }
        
        // 获取源单与业务类型、库存事务匹配关系
        Map<String, Map<String, Set<Long>>> notNeedCollectBillBizIdsMap = getMatUseContext().getNotNeedCollectBillBizIdsMap();
        // 生产领料/生产退料/生产补料
        QFilter schemeQf = new QFilter("invscheme.billform.number", "in", new String[] {"im_mdc_mftproorder", "im_mdc_mftreturnorder", "im_mdc_mftfeedorder" });
        
        // Extends the outsourcing field list with workshopid; billentry.manuentryid and
        // billentry.manubill feed cost-object matching in the two transfers.
        String selectProps = "id,billno,billstatus,biztype,invscheme,invscheme.billform.number,bizorg,biztime,bookdate,auditdate,settleorg,"
           + "billentry.material.masterid.id,billentry.id, billentry.seq, billentry.mversion, "
           + "billentry.auxpty, billentry.lotnumber,billentry.outinvtype,billentry.unit, billentry.baseqty, billentry.qty, "
           + "billentry.warehouse, billentry.location,"
           + "billentry.manubillid, billentry.manuentryid, billentry.manubill, billentry.manuentry,"
           + "billentry.oprworkcenter,billentry.isrework,workshopid,bizdept";
        
        // 通过分录id进行过滤时，不过滤工作中心/业务组织/行政组织
        QFilter wcOrOrgOrAoQf = null;
        // Entry ids bypass work center, business unit and admin department matching entirely.
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            wcOrOrgOrAoQf = new QFilter("billentry.manuentryid", "in", mftOrderEntryIds);
        } else {
            // Any one of the three organisational conditions is enough for a row to match.
            if (workCenterMap.size() > 0) {
                wcOrOrgOrAoQf = new QFilter("billentry.oprworkcenter", "in", workCenterMap.keySet());
            }
            if (!CollectionUtils.isEmpty(bizOrgIds)) {
                if (wcOrOrgOrAoQf == null) {
                    wcOrOrgOrAoQf = new QFilter("bizorg", "in", bizOrgIds);
                } else {
                    wcOrOrgOrAoQf = wcOrOrgOrAoQf.or(new QFilter("bizorg", "in", bizOrgIds));
                }
            }
            if (!CadEmptyUtils.isEmpty(adminOrgIds)) {
                if (wcOrOrgOrAoQf == null) {
                    wcOrOrgOrAoQf = new QFilter("bizdept", "in", adminOrgIds);
                } else {
                    wcOrOrgOrAoQf = wcOrOrgOrAoQf.or(new QFilter("bizdept", "in", adminOrgIds));
                }
            }
        }
        
        // No source match could be built, so the query is not run.
        if(wcOrOrgOrAoQf == null) {
            getMatUseContext().getCollectReport().logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("工单成本法成本中心未设置来源，工单成本法获取生产领/退/补料单结束。", "MatUseSourceBillAction_13", "macc-cad-mservice", new Object[0]));
            logger.info("未配置成本中心来源匹配条件,材料耗用归集寻找源单结束");
            return new DynamicObjectCollection();
        }
        
        // 启用多工厂的组织按生产组织过滤；未指定生产组织时，取当前用户有权限的生产组织
        if (isMultiFactory) {
            // Multi-factory orgs are limited to the given production orgs or, when none are given,
            // to those the user may access.
            if (!StringUtils.isEmpty(manuOrgIds)) {
                wcOrOrgOrAoQf = wcOrOrgOrAoQf.and(new QFilter("bizorg", "in", manuOrgIds));
            } else {
                // 生产组织
                List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId, getEntityId(appNum), appNum);
                wcOrOrgOrAoQf = wcOrOrgOrAoQf.and(new QFilter("bizorg", "in", manuorgList));
            }
        }
        
        // 生产领料单
        QFilter bizGetQf = new QFilter("invscheme.billform.number", "=", "im_mdc_mftproorder");
        // Exclusions for the pick form; as in getWwll, only this form's sets are recorded on the
        // report.
        Map<String, Set<Long>> bizIdsMap = notNeedCollectBillBizIdsMap.get("im_mdc_mftproorder");
        Set<Long> bizTypeIds = null == bizIdsMap ? null : bizIdsMap.get("biztype");
        Set<Long> invSchemeIds = null == bizIdsMap ? null : bizIdsMap.get("invscheme");
        if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
            bizGetQf.and(new QFilter("biztype", "not in", bizTypeIds));
            getMatUseContext().getCollectReport().setBizTypeIds(bizTypeIds);
        }
        if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
            bizGetQf.and(new QFilter("invscheme", "not in", invSchemeIds));
            getMatUseContext().getCollectReport().setInvSchemeIds(invSchemeIds);
        }
        
        // 生产退料单
        QFilter bizRutQf = new QFilter("invscheme.billform.number", "=", "im_mdc_mftreturnorder");
        // Exclusions for the return form, applied to the query but not recorded on the report.
        bizIdsMap = notNeedCollectBillBizIdsMap.get("im_mdc_mftreturnorder");
        bizTypeIds = null == bizIdsMap ? null : bizIdsMap.get("biztype");
        invSchemeIds = null == bizIdsMap ? null : bizIdsMap.get("invscheme");
        if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
            bizRutQf.and(new QFilter("biztype", "not in", bizTypeIds));
        }
        if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
            bizRutQf.and(new QFilter("invscheme", "not in", invSchemeIds));
        }
        
        // 生产补料单
        QFilter bizSupQf = new QFilter("invscheme.billform.number", "=", "im_mdc_mftfeedorder");
        // Exclusions for the feed form, applied to the query but not recorded on the report.
        bizIdsMap = notNeedCollectBillBizIdsMap.get("im_mdc_mftfeedorder");
        bizTypeIds = null == bizIdsMap ? null : bizIdsMap.get("biztype");
        invSchemeIds = null == bizIdsMap ? null : bizIdsMap.get("invscheme");
        if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
            bizSupQf.and(new QFilter("biztype", "not in", bizTypeIds));
        }
        if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
            bizSupQf.and(new QFilter("invscheme", "not in", invSchemeIds));
        }

        // Each bill is tested only against the exclusions of its own form.
        QFilter bizFilter = bizGetQf.or(bizRutQf).or(bizSupQf);
        
        // 单据状态
        QFilter billStatusQf = new QFilter("billstatus", "=", "C");
        
        // Outside cover mode the null time scope leaves status, forms, source match and
        // exclusions.
        QFilter[] filters = new QFilter[] { wcOrOrgOrAoQf, schemeQf, impTypeQf, billStatusQf, bizFilter};
        // Rows are flat, one per entry, with the newest bill first.
        DynamicObjectCollection sourceBills = QueryServiceHelper.query("im_mdc_mftproorder", selectProps, filters, "id desc");
        if(sourceBills == null) {
            getMatUseContext().getCollectReport().logCheckDesc(ResManager.loadKDString("工单法-获取到生产领/退/补料数据0条。", "MatUseSourceBillAction_14", "macc-cad-mservice", new Object[0]));
        } else {
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("工单法：获取到生产领/退/补料数据%s条。", "MatUseSourceBillAction_29", "macc-cad-mservice", new Object[0]), sourceBills.size()));
        }
        return sourceBills;
    }
    
    
    /**
     * Loads whole production pick bills, not flat rows, for the given manufacturing order entries,
     * limited to status C and the org's import time scope. Because the bills are loaded whole,
     * billentry is a collection of entry rows, which is the shape fillMatUseBill and dealImpCover
     * read.
     */
    private DynamicObject[] querySrcBill(Long org, List<Long> mfgEntryIds, String appId) {
        // The time scope is applied here whatever the import type, and no plan dates are added.
        QFilter impTypeQf = SysParamHelper.getImportTimeScope(org, "bookdate", appId);
        QFilter mftOrderEntryIdQf = new QFilter("billentry.manuentryid", "in", mfgEntryIds);
        QFilter billStatusQf = new QFilter("billstatus", "=", "C");
        String selectProps = "billno,billstatus,biztype,invscheme,bizorg,biztime,auditdate,settleorg,"
            + "billentry.material," 
            + "billentry, billentry.seq, billentry.mversion, "
            + "billentry.auxpty, billentry.lotnumber,billentry.outinvtype,billentry.unit, billentry.baseqty, billentry.qty, "
            + "billentry.warehouse, billentry.location,"
            + "billentry.manubillid, billentry.manuentryid, billentry.manubill, billentry.manuentry, billentry.oprworkcenter";
        QFilter[] filters = new QFilter[]{ mftOrderEntryIdQf, billStatusQf, impTypeQf };
        DynamicObject[] srcBills = BusinessDataServiceHelper.load("im_mdc_mftproorder", selectProps, filters);
        return srcBills;
    }


    /**
     * 覆盖引入
     */
    private void transferToCollectBillCover(String entity, DynamicObjectCollection srcBills,Map<Long, Long> workCenterMap , Long acctOrgId, String appNum) {
        // 是否启用多工厂
        boolean isMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
        // 工单成本中心
        List<Long> roCostCenterIds = (List<Long>) getMatUseContext().getCostCenterMap().get(CostObjectEnum.BIZTYPE_RO.getValue());
        // With no source rows, the method calls delMatUseAndAllocBillByCostCenter with this
        // entity, all RO cost centers, the requested entry ids and the plan dates, then returns
        // without building bills.
        if (CadEmptyUtils.isEmpty(srcBills)) {
            logger.info("源单为空，结束");
            delMatUseAndAllocBillByCostCenter(entity, Sets.newHashSet(roCostCenterIds),
                getMatUseContext().getMatUseArgs().getMftOrderEntryIds(),
                getMatUseContext().getMatUseArgs().getCollectParamMap());
            return;
        }
        getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("工单法-生成材料耗用归集单", "MatUseSourceBillAction_16", "macc-cad-mservice", new Object[0]));
        // 源单id
        Set<Long> aduitedSrcBillIds = new HashSet<>(16);
        // Numbers are collected as billno-seq, the same form later used for collection bill
        // numbers. Example: bill number A100 with entry seq 2 gives A100-2.
        Set<String> aduitedSrcBillnos =  new HashSet<>(16);
        // 待引入单据对应的成本中心
        Set<Long> impCostCenters = new HashSet<>(16);
        // Manufacturing order entry ids, used to look up cost objects through their probill field.
        List<Long> proBillEntryIds = new ArrayList<>();
        // The first pass only gathers keys: source ids, numbers, resolved cost centers and entry
        // ids.
        for (DynamicObject srcBill : srcBills) {
            aduitedSrcBillIds.add(srcBill.getLong("id"));
            aduitedSrcBillnos.add(srcBill.getString("billno").concat("-").concat(srcBill.getString("billentry.Seq")));
            // The cost center is resolved for the row from the entity and the work-center map;
            // empty results are not collected.
            Long costCenterId = srcBizOrgOrWorkCenterToCostCenterId(entity, srcBill, workCenterMap);
            if (!CadEmptyUtils.isEmpty(costCenterId)) {
                impCostCenters.add(costCenterId);
            }
            // 除领料出库单外，委外/生产领补退单都可以找到对应的生产订单分录id
            if(!"im_materialreqoutbill".equals(entity)) {
                // Requisition-out rows have no billentry.manuentryid in their field list, so they
                // add no entry id.
                proBillEntryIds.add(srcBill.getLong("billentry.manuentryid"));
            }
        }
        
        // 待引入中心与成本中心取交集
        impCostCenters.retainAll(roCostCenterIds);
        // Only cost centers that the sources hit and that are also on the RO list go on; if none
        // remain, nothing is created or deleted.
        if(CadEmptyUtils.isEmpty(impCostCenters)) {
            logger.info("源单对应的成本中心与规则为重复生产成本中心交集为空，结束");
            getMatUseContext().getCollectReport().logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("源单对应的成本中心与规则为重复生产成本中心交集为空。", "MatUseSourceBillAction_17", "macc-cad-mservice", new Object[0]));
            return;
        }
        // 按源单id索引已生成的材料耗用归集单
        Map<String, DynamicObject>  repeatCollecMap = new HashMap<>(16);
        // 按单号索引已生成的材料耗用归集单
        Map<String, DynamicObject>  billNoCollectMap = new HashMap<>(16);
        // 已生成的材料耗用归集单
        DynamicObject[]  matUseCollects = getCurrMatUseBills(aduitedSrcBillIds, appNum, aduitedSrcBillnos);
        // 保存旧的单据
        DynamicObject[] oldMatUseCollects = getCurrMatUseBills(aduitedSrcBillIds, appNum, aduitedSrcBillnos);
        // The second load, not matUseCollects, is appended to the context's old bills and later
        // put into the result args; the bills edited below come from the first load.
        getMatUseContext().setOldMatUseCollects(ArrayUtils.addAll(getMatUseContext().getOldMatUseCollects(), oldMatUseCollects));
        for(DynamicObject bill : matUseCollects) {
            // The key is sourcebillid@billno, so a collection bill is reused only when both its
            // source id and its billno-seq number match the source row.
            repeatCollecMap.put(bill.getString("sourcebillid").concat("@").concat(bill.getString("billno")), bill);
            billNoCollectMap.put(bill.getString("billno"), bill);
        }
        // 获取已审核的成本核算对象
        DynamicObjectCollection existCostObjects = getExistCostObjects(acctOrgId, impCostCenters, proBillEntryIds, getMatUseContext().getMatUseArgs().getManuOrgs());
        // Keyed as RO type@org@probill; the copy in the context lets setRowsBySrcBillCostObject
        // find the same cost objects while rows are filled.
        Map<String, DynamicObject> existCostObjectMap = wrapCostObjectMap(existCostObjects);
        getMatUseContext().getExistCostObjectMap().putAll(existCostObjectMap);
        
        // Bills to hand on, with counts of additions and updates for the report.
        List<DynamicObject> newBillList = new ArrayList<>();
        int addNum = 0;
        int updNum = 0;
        // The second pass builds or updates one collection bill per source entry row.
        for (DynamicObject srcBill : srcBills) {
            // 查找源单对应的成本中心
            Long costCenterId = srcBizOrgOrWorkCenterToCostCenterId(entity, srcBill, workCenterMap);
            Long billId = srcBill.getLong("id");
            // Rows without a cost center are dropped with no error entry.
            if (costCenterId == null) {
                logger.info("源单:{}未找到成本中心，跳过此单", billId);
                continue;
            }
            // 生产领/退/补料单才需要找到对应的生产订单成本核算对象
            if(!"im_materialreqoutbill".equals(entity)) {
                boolean isSrcBillExistCostObject = false;
                // key : costobjecttype(生产订单成本核算对象类型)@org(会计主体)@manuentryid(生产订单分录)
                StringBuilder key = new StringBuilder();
                // The key has the form RO type@account org@manufacturing entry id, the same shape
                // wrapCostObjectMap builds from org and probill. Example: org 100 and entry 555
                // give RO value@100@555, so a cost object whose org is not the account org is
                // never found.
                key.append(CostObjectEnum.BIZTYPE_RO.getValue()).append("@").append(acctOrgId).append("@").append(srcBill.getString("billentry.manuentryid"));
                String costObjectKey = key.toString();
                DynamicObject existCostObject = existCostObjectMap.get(costObjectKey);
                // Without an audited cost object the row is skipped and logged under billno@seq
                // for the user.
                if(existCostObject == null){
                    getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("billentry.Seq")), ResManager.loadKDString("未找到已审核的成本核算对象。", "MatUseSourceBillAction_18", "macc-cad-mservice", new Object[0]));
                    logger.info("源单:{}未找到对应的成本核算对象，跳过此单", billId);
                    continue;
                } else{
                    isSrcBillExistCostObject = true;
                }
                if (!isSrcBillExistCostObject) {
                    logger.info("源单:{}未生成对应的成本核算对象，跳过此单", billId);
                    continue;
                }
            } else {
                // 领料出库单
                Long bizorg = srcBill.getLong("bizorg");
                // 启用多工厂时，校验需求组织是否有生产组织
                if (isMultiFactory) {
                    // Production orgs are looked up with the bill's own business org; a
                    // requisition-out bill whose business org has none is rejected with an error
                    // keyed billno@0.
                    List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg, getEntityId(appNum), appNum);
                    if(CadEmptyUtils.isEmpty(manuorgList)) {
                        getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@").concat("0"), ResManager.loadKDString("需求组织无生产组织职能，或无委托生产组织。", "MatUseSourceBillAction_25", "macc-cad-mservice", new Object[0]));
                        logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", billId);
                        continue;
                    }
                }
            }
            // This number matches the billno-seq keys gathered in the first pass.
            String collectBillNo = srcBill.getString("billno").concat("-").concat(srcBill.getString("billentry.Seq"));
            // The lookup uses the string form of the source id plus the collection number.
            DynamicObject matUseCollect = repeatCollecMap.get(srcBill.getString("id").concat("@").concat(collectBillNo));
            if (matUseCollect == null) {
                // 同单号的材料耗用归集单已存在时跳过
                if (billNoCollectMap.get(collectBillNo) != null) {
                    continue;
                } else {
                    // A new bill object is counted as an addition.
                    matUseCollect = BusinessDataServiceHelper.newDynamicObject(getEntity(appNum));
                    addNum ++;
                }
            } else {
                Date sourceDate = srcBill.getDate("auditdate");
                Date oldDate = matUseCollect.getDate("nsrcauditdate");
                boolean auditDateIsNotChanged = false;
                // The bill counts as unchanged only when both audit dates are present and equal; a
                // missing date on either side counts as a change, so the bill is refilled and
                // counted as an update.
                auditDateIsNotChanged = oldDate == null || sourceDate == null || sourceDate.compareTo(oldDate) != 0 ? false :  true;
                if(auditDateIsNotChanged) {
                    // 源单审核日期未变化，不更新
                    continue;
                } else {
                    updNum ++;
                }
            }
            logger.info("源单:{}开始创建材料耗用归集单", billId);
            
            // srcbilltype records the entity key passed by the caller, not the form of the
            // individual row.
            matUseCollect.set("srcbilltype", entity);
            // For an existing bill the id is kept, so copyProperties sets modifier fields instead
            // of creator fields and replaces its row.
            copyProperties(entity, srcBill, matUseCollect, costCenterId);
            newBillList.add(matUseCollect);
        }
        // The report shows the counts of this call only.
        getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("新增材料耗用归集单%1$s条，更新%2$s条。", "MatUseSourceBillAction_20", "macc-cad-mservice", new Object[0]), addNum, updNum));
        // Context counters add up across ranges and entities in cover mode.
        getMatUseContext().setAddNum(getMatUseContext().getAddNum() + addNum);
        getMatUseContext().setUpdateNum(getMatUseContext().getUpdateNum() + updNum);
        // New and updated bills go to the context; this method does not save them.
        getMatUseContext().getNewBillList().addAll(newBillList);
        
        // <bizType@entity, MatUseResultArgs>
        StringBuilder mapKey = new StringBuilder();
        // Example key: RO value@im_mdc_mftproorder; a later call with the same entity replaces the
        // earlier entry.
        mapKey.append(CostObjectEnum.BIZTYPE_RO.getValue()).append("@").append(entity);
        MatUseResultArgs matUseResultArgs = new MatUseResultArgs();
        matUseResultArgs.setExistCostObjects(existCostObjects);
        matUseResultArgs.setNewBillList(newBillList);
        matUseResultArgs.setOldMatUseCollects(oldMatUseCollects);
        matUseResultArgs.setImpCostCenters(impCostCenters); 
        getMatUseContext().getMatUseResultMap().put(mapKey.toString(), matUseResultArgs);
    }

    /**
     * Queries audited cost objects of type PB or WPB whose probill is one of the given
     * manufacturing order entry ids, limited to the org and, when given, to the production orgs.
     */
    private DynamicObjectCollection getExistCostObjects(Long orgId, Set<Long> impCostCenters, List<Long> proBillEntryIds, List<Long> manuOrgIds) {
        List<QFilter> qfList = new ArrayList<>();
        // A null org adds no org condition.
        if (orgId != null) {
            qfList.add(new QFilter("org", "=", orgId));
        }
        
        // Production orgs restrict the result only when the list is non-empty.
        if(!CadEmptyUtils.isEmpty(manuOrgIds)) {
            qfList.add(new QFilter("manuorg", "in", manuOrgIds));
        }
        qfList.add(new QFilter("billstatus", "=", "C"));
        qfList.add(new QFilter("sotype", "in", new String[] {"PB", "WPB"}));
        // 按生产订单分录id过滤
        qfList.add(new QFilter("probill", "in", proBillEntryIds));
        // Returns flat rows with id, org, production org, cost center, probill and source fields.
        return QueryServiceHelper.query("cad_costobject",
            "id, org, manuorg, costcenter, probill, srcbillnumber, srcbillrow, bomversion, auxpty",
            qfList.toArray(new QFilter[0]));
    }

    /**
     * Indexes cost objects by RO type@org@probill; when two rows share a key, the later one wins.
     */
    private Map<String, DynamicObject> wrapCostObjectMap(DynamicObjectCollection existCostObjects) {
        Map<String, DynamicObject> costObjectMap = new HashMap<>(16);
        existCostObjects.forEach(existCostObject -> {
            StringBuilder sb = new StringBuilder();
            sb.append(CostObjectEnum.BIZTYPE_RO.getValue()).append("@").append(existCostObject.get("org")).append("@")
               .append(existCostObject.get("probill"));
            costObjectMap.put(sb.toString(), existCostObject);
        });
        return costObjectMap;
    }

    /**
     * 源单属性赋值新增单据属性
     *
     * @param entity 源单表名
     * @param srcBill 一个源单
     * @param matUseCollect 新的材料耗用归集单
     * @param costCenterId 成本中心
     */
    private void copyProperties(String entity, DynamicObject srcBill, DynamicObject matUseCollect, Long costCenterId) {
        // The collection bill number is the source billno-seq, one bill per source entry.
        matUseCollect.set("billno", srcBill.getString("billno").concat("-").concat(srcBill.getString("billentry.Seq")));
        matUseCollect.set("bizdate", srcBill.getDate("biztime"));
        matUseCollect.set("bookdate", srcBill.getDate("bookdate"));
        // org is the account org from the arguments, while manuorg below is the source bill's
        // business org.
        matUseCollect.set("org", getMatUseContext().getMatUseArgs().getAcctOrgId());
        
        matUseCollect.set("manuorg", srcBill.getLong("bizorg"));
        matUseCollect.set("costcenter", costCenterId);
        matUseCollect.set("appnum", getMatUseContext().getMatUseArgs().getAppNum());
        matUseCollect.set("sourcebillid", srcBill.getLong("id"));
        // Source and business type are taken from the source bill.
        setSourceAndBiztype(matUseCollect, srcBill);
        Date now = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        
        // 创建相关
        if (CadEmptyUtils.isEmpty(matUseCollect.getLong("id"))) {
            // A bill without id is new and gets creator fields; createtime takes its own new Date
            // rather than now.
            matUseCollect.set("creator", userId);
            matUseCollect.set("createtime", new Date());
        } else { // 修改相关
            matUseCollect.set("modifier", userId);
            matUseCollect.set("modifytime", now);
        }
        // Collection bills are written as already audited by the current user; setEntry may still
        // lower the status to A.
        matUseCollect.set("auditor", userId);
        matUseCollect.set("auditdate", now);
        matUseCollect.set("billstatus", "C");
        // srcauditdate holds the price date derived from the audit and book dates; nsrcauditdate
        // keeps the raw audit date that the cover transfer compares on the next run.
        matUseCollect.set("srcauditdate", DateUtils.getPriceDate(srcBill.getDate("auditdate"), srcBill.getDate("bookdate")));
        matUseCollect.set("nsrcauditdate", srcBill.getDate("auditdate"));
        
        // Rows are set last so that a status change made inside setEntry is not overwritten by the
        // C set above.
        setEntry(srcBill, entity, costCenterId, matUseCollect);
    }


    /**
     * Replaces the rows with exactly one row per call, so a source entry always becomes a new row
     * and is never merged.
     */
    protected void setEntry(DynamicObject srcBill, String entity, Long costCenterId, DynamicObject matUseCollect) {
        // Material master id from the flat source row; the material is loaded from cache to check
        // its version and auxiliary settings.
        Long materialId = srcBill.getLong("billentry.material.masterid.id");
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
        DynamicObjectCollection entryEntity = matUseCollect.getDynamicObjectCollection("entryentity");
        entryEntity.clear();
        DynamicObject row = entryEntity.addNew();
        // The row seq copies the source entry's seq.
        row.set("seq", srcBill.getInt("billentry.seq"));
        row.set("material", materialId);
        // 版本
        if(material != null) {
            if(BomRouterHelper.isEnableMatversion(material)) {
                row.set("matversion", srcBill.get("billentry.mversion"));
            }
            // 辅助属性
            if(BomRouterHelper.isEnableAuxprop(material)) {
                // 领料出库单启用辅助属性但未填写时，单据置为暂存状态，待人工修改
                if("im_materialreqoutbill".equals(entity) && StringUtils.isEmpty(srcBill.get("billentry.auxpty"))) {
                    // copyProperties set C before calling here, so this A stays on the bill.
                    matUseCollect.set("billstatus", "A");
                }
                row.set("auxpty", srcBill.get("billentry.auxpty"));
            }
        }
        row.set("lotcoderule", srcBill.get("billentry.lotnumber"));
        row.set("unit", srcBill.get("billentry.unit"));
        // qty takes the base quantity, while unit is the source entry's unit.
        row.set("qty", srcBill.get("billentry.baseqty"));
        row.set("warehouse", srcBill.get("billentry.warehouse"));
        row.set("location", srcBill.get("billentry.location"));
        row.set("outinvtype", srcBill.get("billentry.outinvtype"));
        // Only non-requisition entities get a cost object on the row.
        if(!"im_materialreqoutbill".equals(entity)) {
            setRowsBySrcBillCostObject(srcBill, costCenterId, matUseCollect, row);
        }
        // Links the row back to the source entry id.
        row.set("sourcebillentryid", srcBill.getLong("billentry.id"));
        row.set("isrework", srcBill.get("billentry.isrework"));
    }
    
    /**
     * 根据源单获取对应的成本核算对象
     * @param srcBill 源单据
     * @param costCenterId 成本中心
     * @param matUseCollect 材料耗用归集单
     * @param row 材料耗用归集单明细
     */
    private void setRowsBySrcBillCostObject(DynamicObject srcBill, Long costCenterId, DynamicObject matUseCollect, DynamicObject row) {
        // Reads the context map that the cover transfer filled before calling copyProperties.
        Map<String, DynamicObject> existCostObjectMap = getMatUseContext().getExistCostObjectMap();
        StringBuilder costObjectKey = new StringBuilder();
        // Same key as in transferToCollectBillCover, built from the account org and the flat
        // billentry.manuentryid.
        costObjectKey.append(CostObjectEnum.BIZTYPE_RO.getValue()).append("@")
            .append(getMatUseContext().getMatUseArgs().getAcctOrgId()).append("@")
            .append(srcBill.getString("billentry.manuentryid"));
        DynamicObject existCostObject = existCostObjectMap.get(costObjectKey.toString());
        // A missing cost object is written as 0L rather than left empty.
        if(existCostObject == null){
            row.set("costobject", 0L);
        } else {
            row.set("costobject", existCostObject.getLong("id"));
        }
    }
    
    /**
     * Compares old and new collection bills row by row and records, per source bill id, the ids of
     * old rows whose snapshot text changed. Snapshots come from getRowEffeValueMap, keyed by
     * sourcebillid and then seq. Results go into the context's changeEntryIdMap, which
     * dealMatAlloc and wrapRecs read.
     */
    private void countCostUpdate() {
        DynamicObject[] oldMatUseCollects = getMatUseContext().getOldMatUseCollects();
        List<DynamicObject> newMatUseCollects = getMatUseContext().getNewBillList();
        // With no new bills there is nothing to compare.
        if(newMatUseCollects == null || newMatUseCollects.isEmpty()) {
            return;
        }
        // <sourcebillid, <seq, 变更信息上下文>>
        Map<Long, Map<Integer, String>> oldRowEffeValueMap = getRowEffeValueMap(oldMatUseCollects);
        Map<Long, Map<Integer, String>> newRowEffeValueMap = getRowEffeValueMap(newMatUseCollects.toArray(new DynamicObject[0]));
        // Only source bills present among the old bills are checked; new bills with no old
        // counterpart record nothing.
        for(Map.Entry<Long, Map<Integer, String>> currOldBillEntry : oldRowEffeValueMap.entrySet()) {
            Map<Integer, String> currOldBillMap = currOldBillEntry.getValue();
            Map<Integer, String> currNewBillMap = newRowEffeValueMap.get(currOldBillEntry.getKey());
            // An old bill whose source was not rebuilt is left out.
            if(currNewBillMap == null) {
                continue;
            }

            // Iterates over the old row count with seqs 1..n; rows that exist only in the new bill
            // are not visited.
            int rowCount = currOldBillMap  .size();
            for(int i = 0; i < rowCount; i ++) {
                // 行序从1开始
                int seq = i + 1;
                // A gap in the old seqs compares as an empty string.
                String oldValueStr = currOldBillMap.get(seq)  == null ? "" : currOldBillMap.get(seq);
                String newValueStr = "";
                if(i < newRowEffeValueMap.size()) {
                    newValueStr = currNewBillMap.get(seq);
                }
                // The snapshot text starts with the row id, so a row rebuilt with a new id counts
                // as changed even when its values are equal.
                boolean isChanged = !oldValueStr.equals(newValueStr);
                if (isChanged) {
                    Set<Long> entryIds = getMatUseContext().getChangeEntryIdMap().computeIfAbsent(currOldBillEntry.getKey(),k -> new HashSet<>());
                    // The first @ part is the old row id put in front by getRowEffeValueMap; an
                    // empty part becomes 0.
                    String[] oldValueArr = oldValueStr.split("@");
                    if(oldValueArr != null && oldValueArr.length > 0){
                        Long entryId = Long.parseLong(StringUtils.isEmpty(oldValueArr[0]) ? "0" : oldValueArr[0]);
                        // 记录变更行的分录id
                        entryIds.add(entryId); 
                    }
                }
            }
        }
    }
    
    
    /**
     * 获取单据行对应生效值
     * @param matUseCollects 材料耗用归集单
     */
    private  Map<Long, Map<Integer, String>> getRowEffeValueMap(DynamicObject[] matUseCollects){
        // Builds sourcebillid → (seq → snapshot), where each snapshot is
        // rowId@billno@bizdate@seq@matversion@unit@qty@location@warehouse. Bills sharing a source
        // id overwrite one another and the last one is kept; rows sharing a seq do the same.
        Map<Long, Map<Integer, String>> rowEffeValueMap = new HashMap<>(16);
        // A null array gives an empty map.
        if(matUseCollects == null) {
            return rowEffeValueMap;
        }
        for(DynamicObject matUseBill : matUseCollects) {
          Map<Integer, String> currBillMap = new HashMap<>(16);
          DynamicObjectCollection rows =  matUseBill.getDynamicObjectCollection("entryentity");
          for(DynamicObject row : rows) {
              String changeText = getChangeText(matUseBill, row);
              changeText = row.getLong("id") + "@" + changeText;
              currBillMap.put(row.getInt("seq"), changeText);
           }
           rowEffeValueMap.put(matUseBill.getLong("sourcebillid"), currBillMap);
        } 
        return rowEffeValueMap;
    }
    
    
    /**
     * Joins billno, bizdate, seq, material version id, unit id, quantity, location id and
     * warehouse id with @. Each value is appended as its string form, and a null value appends as
     * null; these strings are compared for change detection and stored in change records.
     */
    private String getChangeText(DynamicObject bill, DynamicObject row ) {
        String join = "@";
        StringBuilder sg = new StringBuilder(bill.getString("billno"));
        sg.append(join);
        sg.append(bill.getDate("bizdate"));
        sg.append(join);
        sg.append(row.getString("seq"));
        sg.append(join);
        sg.append(row.getString("matversion.id"));
        sg.append(join);
        sg.append(row.getString("unit.id"));
        sg.append(join);
        sg.append(row.getString("qty"));
        sg.append(join);
        sg.append(row.getString("location.id"));
        sg.append(join);
        sg.append(row.getString("warehouse.id"));
        return sg.toString();
    }
    
    /**
     * 删除变更行对应的材料分配单
     */
    private void dealMatAlloc(String entity) {
        // Reads the changed row ids gathered by countCostUpdate; if there are none, nothing is
        // deleted.
        Map<Long, Set<Long>> changeEntryIdMap = getMatUseContext().getChangeEntryIdMap();
        if (changeEntryIdMap == null || changeEntryIdMap.isEmpty()) {
            return;
        }
        // Changed row ids from all source bills are merged, and allocation bills are matched on
        // matcollect against them together with the app number.
        Set<Long> allocSrcBillIds = new HashSet<>();
        for (Set<Long> changeEntryIdSet : changeEntryIdMap.values()) {
            allocSrcBillIds.addAll(changeEntryIdSet);
        }

        String appNum = getMatUseContext().getMatUseArgs().getAppNum();
        List<QFilter> qf = new ArrayList<>();
        qf.add(new QFilter("matcollect", "in", allocSrcBillIds));
        qf.add(new QFilter("appnum", "=", appNum));

        // For the sca app, allocation bill ids are read first so that change records can be
        // written before the bills are deleted; other apps delete from aca_matalloc without
        // records.
        if("sca".equals(getMatUseContext().getMatUseArgs().getAppNum())) {
            DynamicObjectCollection allocBills = QueryServiceHelper.query("sca_matalloc",
                "id", qf.toArray(new QFilter[0]));
            // Change records are written only for non-requisition entities and only when at least
            // one allocation bill matched.
            if (!"im_materialreqoutbill".equals(entity) && allocBills != null && allocBills.size() > 0) {
                Set<Long> allocBillIds = DynamicObjectHelper.getIdSet(allocBills, "id");
                logger.info("记录删除的分配单的成本变更记录（包含删除未结算的成本变更记录）");
                CostChangeRecHelper.writeCostChangeRecForAllocDel(allocBillIds);
            }
            DeleteServiceHelper.delete("sca_matalloc", qf.toArray(new QFilter[0]));
        } else {
            DeleteServiceHelper.delete("aca_matalloc", qf.toArray(new QFilter[0]));  
        }
    }
    
    /**
     * 根据源单，获取对应的成本核算对象
     * @param srcBillEntryRow 源单分录id行
     * @param costCenterId 成本中心
     * @return  对应的成本核算对象id
     */
    private long getSrcBillCostObject(DynamicObject srcBillEntryRow, Long costCenterId) {
        // Same key as setRowsBySrcBillCostObject, but manuentryid is read from an entry row of a
        // fully loaded bill; the result is 0 when no cost object is found.
        Map<String, DynamicObject> existCostObjectMap = getMatUseContext().getExistCostObjectMap();
        StringBuilder costObjectKey = new StringBuilder();
        costObjectKey.append(CostObjectEnum.BIZTYPE_RO.getValue()).append("@")
            .append(getMatUseContext().getMatUseArgs().getAcctOrgId()).append("@")
            .append(srcBillEntryRow.getString("manuentryid"));
        DynamicObject existCostObject = existCostObjectMap.get(costObjectKey.toString());
        return existCostObject == null ? 0L : existCostObject.getLong("id");
    }
    

    /**
     * 累积引入
     */
    private void transferToCollectBill(String entity, DynamicObjectCollection sourceBills,
        Map<Long, List<Long>> costCenterBizUnitMap, Map<Long, Long> workCenterMap) {
        // An empty list sets the context add count to 0 first.
        if(CadEmptyUtils.isEmpty(sourceBills)) {
            getMatUseContext().setAddNum(0);
        }
        String appId = getMatUseContext().getMatUseArgs().getAppNum();
        Long currentOrgId = getMatUseContext().getMatUseArgs().getAcctOrgId();
        String importType = getMatUseContext().getMatUseArgs().getImportType();
        // Existing collection numbers are read once per call for this app.
        List<String> existBillNoList = getExistCollectBillNOList(appId);
        List<DynamicObject> targetbills = new ArrayList<>();
        for (DynamicObject sourceBill : sourceBills) {
            // Only plain system imports skip source rows whose billno-seq already exists as a
            // collection bill.
            if(SysImpEnum.SYSIMPORT.getValue().equals(importType)) {
                if (existBillNoList.contains(sourceBill.getString("billno").concat("-").concat(sourceBill.getString("billentry.Seq")))) {
                   continue;
                }
            }
            // 查找源单对应的成本中心
            Long costCenterId = srcBizOrgOrWorkCenterToCostCenterId(entity, sourceBill, workCenterMap);
            // Non-requisition rows need an audited PB cost object for this org and cost center
            // whose source number equals the manufacturing bill; otherwise the row is skipped.
            if (!"im_materialreqoutbill".equals(entity)) {
                // 是否已生成对应的成本核算对象
                if (!isCostObjectExsits(currentOrgId, costCenterId,
                    sourceBill.getString("billentry.manubill"))) {
                    continue;
                }
            }
            DynamicObject matusecollect =
                BusinessDataServiceHelper.newDynamicObject(getEntity(appId));
            copyProperties(entity, sourceBill, matusecollect, costCenterId);
            // costcenter holds costCenterId, so rows whose center could not be resolved are not
            // saved.
            if(matusecollect.get("costcenter") != null ) {
                targetbills.add(matusecollect);
            }
        }
        // Saved in one call here, unlike the cover path, which hands bills to the context.
        Object[] results = SaveServiceHelper.save(targetbills.toArray(new DynamicObject[0]));
        // Replaces the context add count with the number saved in this call.
        getMatUseContext().setAddNum(results.length);
    }

    /**
     * Returns the bill numbers of this app's collection bills whose source starts with SYSIMPORT,
     * matched by prefix.
     */
    private List<String> getExistCollectBillNOList(String appId) {
        QFilter sourceFilter = new QFilter("source", "like","SYSIMPORT%");
        QFilter appnumFilter = new QFilter("appnum", "=", appId);
        DynamicObjectCollection matuseCollects = QueryServiceHelper.query(getEntity(appId),  "billno",
            new QFilter[] {sourceFilter, appnumFilter});
        
        List<String> billnoList = matuseCollects.stream()
            .map(e -> e.getString("billno")).collect(Collectors.toList());
        
        return billnoList;
    }

    /**
     * 成本核算对象是否存在
     * @param orgId 会计主体
     * @param costcenterId 成本中心
     * @param sourceBillno 生产订单号
     */
    private Boolean isCostObjectExsits(Long orgId, Long costcenterId, String sourceBillno) {
        // Checks existence only, with type PB; the cover path accepts both PB and WPB.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter costcenterFilter = new QFilter("costcenter", "=", costcenterId);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter sotypeFilter = new QFilter("sotype", "=", "PB");
        QFilter numberFilter = new QFilter("srcbillnumber", "=", sourceBillno);
        return QueryServiceHelper.exists("cad_costobject", new QFilter[] {orgFilter, costcenterFilter, statusFilter, sotypeFilter, numberFilter});
    }
    
    /**
     * 处理覆盖引入
     */
    private void dealImpCover(List<DynamicObject> srcBills,
        List<Long> mftOrderEntryIds, String appId) {
        // Fixed to the production pick entity for allocation deletion and entry cleanup.
        String entity = "im_mdc_mftproorder";
        // 源单id
        Set<Long> aduitedSrcBillIds = new HashSet<>(16);
        Set<String> aduitedSrcBillnos = new HashSet<>(16);
        // Matching here works per whole source bill: numbers are the plain billno, not billno-seq,
        // because each source is a loaded bill with an entry collection.
        for (DynamicObject srcBill : srcBills) {
            aduitedSrcBillIds.add(srcBill.getLong("id"));
            aduitedSrcBillnos.add(srcBill.getString("billno"));
        }
        // 按源单id索引已生成的材料耗用归集单
        Map<String, DynamicObject> repeatCollecMap = new HashMap<>(16);
        // 按单号索引已生成的材料耗用归集单
        Map<String, DynamicObject> billNoCollectMap = new HashMap<>(16);
        DynamicObject[] oldMatUseCollects = getCurrMatUseBills(aduitedSrcBillIds, appId, aduitedSrcBillnos);
        if (oldMatUseCollects != null && oldMatUseCollects.length > 0) {
            for (DynamicObject bill : oldMatUseCollects) {
                // Keyed by source id alone.
                repeatCollecMap.put(bill.getString("sourcebillid"), bill);
                billNoCollectMap.put(bill.getString("billno"), bill);
            }
        }
        // 保存旧的单据
        getMatUseContext()
            .setOldMatUseCollects(ArrayUtils.addAll(
                getMatUseContext().getOldMatUseCollects(), oldMatUseCollects));
        List<DynamicObject> newBillList = new ArrayList<>(10);
        getMatUseContext().getNewBillList().addAll(newBillList);
        for (DynamicObject srcBill : srcBills) {
            DynamicObject matUseCollect = repeatCollecMap.get(srcBill.getString("id"));
            if (matUseCollect == null) {
                // A collection bill with the same number but another source id blocks creation.
                if (billNoCollectMap.get(srcBill.getString("billno")) != null) {
                    continue;
                } else {
                    matUseCollect =
                        BusinessDataServiceHelper.newDynamicObject(getEntity(appId));
                }
            } else {
                Date sourceDate = srcBill.getDate("auditdate");
                Date oldDate = matUseCollect.getDate("srcauditdate");
                boolean auditDateIsNotChanged = false;
                DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection("billentry");
                DynamicObjectCollection matBillEntrys = matUseCollect.getDynamicObjectCollection("entryentity");
                // A bill is skipped only when both audit dates are present and equal and the entry
                // counts match. Example: equal dates with 3 source entries and 2 collection rows
                // still refill the bill.
                auditDateIsNotChanged = oldDate == null || sourceDate == null || sourceDate.compareTo(oldDate) != 0
                    || srcBillEntrys.size() != matBillEntrys.size() ? false : true;
                // 判断主表是否有修改
                if (auditDateIsNotChanged) {
                    continue;
                }
            }
            // A null result means no entry had a cost object, and the bill is left out.
            DynamicObject matUseCollectTemp = fillMatUseBill(srcBill, matUseCollect);
            if (matUseCollectTemp != null) {
                newBillList.add(matUseCollectTemp);
            }
        }
        // 找出材料耗用归集单变更的行
        countCostUpdate();
        // 删除变更行对应的材料分配单
        dealMatAlloc(entity);
        
        // 记录成本变更记录
        if ("sca".equals(appId)) {
            // Change records are written only for the sca app, after changed rows are found and
            // their allocation bills deleted.
            dealCostUpdateRec();
        }
        
        // Saving comes after change detection and allocation deletion.
        Object[] saveArray = SaveServiceHelper.save(newBillList.toArray(new DynamicObject[0]));
        // 删除生产订单分录对应的材料耗用归集单及分配单
        delMatUseAndAllocBillByMfgEntryId(entity, mftOrderEntryIds);
        // Adds the saved count to the context total.
        getMatUseContext().setAddNum(getMatUseContext().getAddNum() + saveArray.length);
    }

    /**
     * 单据填值
     * @param srcBill 源单据
     * @param matUseCollect 源单据对应的材料耗用归集单(可能为新增，也可能是已有的)
     * @return 新增或更改后的材料耗用归集单
     */
    private DynamicObject fillMatUseBill(DynamicObject srcBill, DynamicObject matUseCollect) {
        // Maps each manufacturing order entry id to its cost object, taken from the context.
        Map<Long,DynamicObject> mfgEntryIdToCostObjectMap = getMatUseContext().getMfgEntryIdToCostObjectMap();
        DynamicObjectCollection matUseBillEntry = matUseCollect.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection srcBillEntry = srcBill.getDynamicObjectCollection("billentry");
        // 填值一单一核算对象
        DynamicObject costObject = null;
        // The first source entry with a known cost object decides the bill's org, production org
        // and cost center: one bill, one cost object.
        for(DynamicObject billentry : srcBillEntry) {
            Long manuentryid = billentry.getLong("manuentryid");
            if(mfgEntryIdToCostObjectMap.containsKey(manuentryid)) {
                costObject = mfgEntryIdToCostObjectMap.get(manuentryid);
                break;
            }
        } 
        // The error is logged with the first entry's manufacturing entry id.
        if(costObject == null) {
            logger.error("归集单填值出现错误：通过分录id找不到对应的核算对象，分录id"+((DynamicObject)srcBillEntry.get(0)).getLong("manuentryid"));
            return null;
        }
       
        String appNum = getMatUseContext().getMatUseArgs().getAppNum();
        Date now = new Date();
        // The user id is parsed from the request's user id string.
        Long currentUserId = Long.parseLong(RequestContext.get().getUserId());
        matUseCollect.set("billno", srcBill.getString("billno"));
        matUseCollect.set("bizdate", srcBill.getDate("biztime"));
        // Header org fields come from the cost object, not from the arguments.
        matUseCollect.set("org", costObject.getLong("org"));
        matUseCollect.set("manuorg", costObject.getLong("bizorg"));
        matUseCollect.set("costcenter", costObject.getLong("costcenter"));
        matUseCollect.set("appnum", appNum);
        matUseCollect.set("sourcebillid", srcBill.getPkValue());
        setSourceAndBiztype(matUseCollect, srcBill);
        if (CadEmptyUtils.isEmpty(matUseCollect.getLong("id"))) { // 创建相关
            matUseCollect.set("creator", currentUserId);
            matUseCollect.set("createtime", now);
        } else { // 修改相关
            matUseCollect.set("modifier", currentUserId);
            matUseCollect.set("modifytime", now);
        }
        matUseCollect.set("auditor", currentUserId);
        matUseCollect.set("auditdate", now);
        matUseCollect.set("billstatus", "C");
        // Stores the raw audit date, which dealImpCover compares on its next run.
        matUseCollect.set("srcauditdate", srcBill.getDate("auditdate"));

        // 先找出源单中已不存在的行
        Set<Long> srcBillEntryIds = DynamicObjectHelper.getIdSet(srcBillEntry, "id");
        // Rows whose source entry no longer exists in the source bill are collected and then
        // removed.
        List<DynamicObject> delEntry = new ArrayList<>();
        for(DynamicObject row : matUseBillEntry) {
          if(!srcBillEntryIds.contains(row.getLong("sourcebillentryid"))) {
              delEntry.add(row);
          }
        }
        // 删除差集
        matUseBillEntry.removeAll(delEntry);
        // 当前已有的序号
        int currSeq = matUseBillEntry.size();
        // Existing rows are updated in place; entries without a matching row become new rows.
        for (DynamicObject srcEntry : srcBillEntry) {
            boolean isCover = false;
            for (DynamicObject row : matUseBillEntry) {
                if (srcEntry.getLong("id") == row.getLong("sourcebillentryid")) {
                    setMatUseEntry(srcEntry, row);
                    // 序号也需要同步
                    row.set("seq", srcEntry.get("seq"));
                    isCover = true;
                    break;
                }
            }
            // 新增行
            if (!isCover) {
                // A new entry is added only when its own manufacturing entry has a cost object;
                // other entries are dropped.
                DynamicObject mtCostObject = mfgEntryIdToCostObjectMap.get(srcEntry.getLong("manuentryid"));
                if(mtCostObject != null) {
                    DynamicObject entry = matUseBillEntry.addNew();
                    setMatUseEntry(srcEntry, entry);
                    entry.set("costobject", mtCostObject.getLong("id"));
                    // 序号累加
                    currSeq++;
                    entry.set("seq", currSeq);
                }
            }
        }
        return matUseCollect;
    }

    /**
     * 设置材料耗用明细字段值
     * @param srcEntry 源单明细row
     * @param row 归集单明细row
     */
    private void setMatUseEntry(DynamicObject srcEntry, DynamicObject row) {
        // Field names lack the billentry prefix because srcEntry is a row of a loaded entry
        // collection; seq and cost object are set by the callers.
        row.set("sourcebillentryid", srcEntry.getPkValue());
        row.set("material", srcEntry.get("material.masterid.id"));
        row.set("matversion", srcEntry.get("mversion"));
        row.set("auxpty", srcEntry.get("auxpty"));
        row.set("lotcoderule", srcEntry.get("lotnumber"));
        row.set("unit", srcEntry.get("unit"));
        row.set("qty", srcEntry.get("baseqty"));
        row.set("warehouse", srcEntry.get("warehouse"));
        row.set("location", srcEntry.get("location"));
        row.set("outinvtype", srcEntry.get("outinvtype"));
    }
    
    
    /**
     * 删除生产订单对应的材料耗用归集单
     */
    private void delMatUseAndAllocBillByMfgEntryId(String entity, List<Long> mftOrderEntryIds) {
        // Finds collection bills by row source entry id and deletes them, together with their
        // allocation bills, through delMatUseAndAllocBill.
        Long acctOrgId = getMatUseContext().getMatUseArgs().getAcctOrgId();
        String appNum = getMatUseContext().getMatUseArgs().getAppNum();
        // Selects collection bills with a row whose sourcebillentryid is in the given ids and
        // whose source bill id is non-zero.
        QFilter commonQf = new QFilter("entryentity.sourcebillentryid", "in", mftOrderEntryIds);
        // 只取有源单的归集单
        commonQf.and(new QFilter("sourcebillid", "!=", 0L));
        // When an account org is set, bills are also limited to the org's import time scope on
        // bookdate.
        if (!StringUtils.isEmpty(acctOrgId)) {
            commonQf.and(
                SysParamHelper.getImportTimeScope(acctOrgId, "bookdate", appNum));
        }
        // Rows are flat per entry; getIdSet reduces them to distinct source bill ids before
        // deletion.
        DynamicObjectCollection coverMatUseBills = QueryServiceHelper.query(getEntity(appNum),
            "id, sourcebillid, entryentity.id AS entryId", new QFilter[] {commonQf});
        Set<Long> srcBillIds = DynamicObjectHelper.getIdSet(coverMatUseBills, "sourcebillid");
        delMatUseAndAllocBill(entity, srcBillIds);
    }
    
    // 记录覆盖引入更新的成本变更记录
    private void dealCostUpdateRec() {
        // Every cost object in the manufacturing entry map is included here; wrapRecs later keeps
        // only rows of new or changed bills.
        Set<Long> costObjectIds = new HashSet<>(10);
        Map<Long,DynamicObject> mfgEntryIdToCostObjectMap = getMatUseContext().getMfgEntryIdToCostObjectMap();
        for(DynamicObject costObject : mfgEntryIdToCostObjectMap.values()) {
            costObjectIds.add(costObject.getLong("id"));
        }
        
        DynamicObjectCollection costObjectAccounts = getCostObjectAccount(costObjectIds);
        writeCostChangeRecForNewAndUpdate(costObjectAccounts);
    }
    

    /*
     * 按成本核算对象对应的成本账簿生成并保存成本变更记录
     */
    private void writeCostChangeRecForNewAndUpdate(DynamicObjectCollection costObjectAccounts) {
        // Groups cost account ids by cost object id.
        Map<Long, Set<Long>> costObjectAccountMap = new HashMap<>(16);
        costObjectAccounts.forEach(e -> {
            costObjectAccountMap.computeIfAbsent(e.getLong("costobject"), k -> new HashSet<>())
                .add(e.getLong("costaccount"));
        });
        
        List<DynamicObject> costUpdateRecs = wrapRecs(costObjectAccountMap);
        // The records are saved here directly.
        SaveServiceHelper.save(costUpdateRecs.toArray(new DynamicObject[0]));
    }

    // <costobject, Set<costaccount>>
    private List<DynamicObject> wrapRecs(Map<Long, Set<Long>> costObjectAccountMap) {
        // Reads the context's new bills, old bills and the changed source ids left by
        // countCostUpdate.
        List<DynamicObject> newBillList = getMatUseContext().getNewBillList();
        DynamicObject[] matUseCollects = getMatUseContext().getOldMatUseCollects();
        List<DynamicObject> costChangedRecs = new ArrayList<>(10);
        if(newBillList == null || newBillList.isEmpty()) {
           return costChangedRecs;
        }
        Map<Long, Set<Long>> changeEntryIdMap = getMatUseContext().getChangeEntryIdMap();
        // The keys are source bill ids.
        Set<Long> changeIds = changeEntryIdMap.keySet();
        
        for(DynamicObject newBill : newBillList) {
            // 已有单据只处理有变更的
            if (!CadEmptyUtils.isEmpty(newBill.getLong("id")) && !changeIds.contains(newBill.getLong("sourcebillid"))) {
                // An existing bill with no changed row is skipped; new bills without id are always
                // processed.
                continue;
            }
            DynamicObjectCollection rows = newBill.getDynamicObjectCollection("entryentity");
            for(DynamicObject row : rows) {
                // The cost object may be a loaded object or a raw id, depending on how the row was
                // filled.
                Object costobject = row.get("costobject");
                Long costObjectId = null;
                if( costobject == null) {
                    continue;
                }
                if(costobject instanceof DynamicObject) {
                    costObjectId = (Long) ((DynamicObject)costobject).getPkValue();
                } else {
                    costObjectId = (Long) costobject;
                }
                // Cost objects without accounts produce no record.
                Set<Long> costAccounts = costObjectAccountMap.get(costObjectId);
                if(costAccounts == null) {
                    continue;
                }
                // One record is made per cost account per row. Example: a row whose cost object
                // has two accounts gives two records.
                for(Long costAccountId : costAccounts) {
                    DynamicObject rec = generateRec(newBill, matUseCollects, row.getInt("seq"));
                    if(rec != null) {
                        rec.set("costobject", costObjectId);
                        rec.set("costaccount", costAccountId);
                        costChangedRecs.add(rec);
                    }
                }
            }
        }
        return costChangedRecs;
    }

    /**
     * Pairs a saved bill with the old bill of the same source id. A new bill is recorded on its
     * own; null when neither applies.
     */
    private DynamicObject generateRec(DynamicObject newBill,
        DynamicObject[] matUseCollects,int seq) {
        // 通过sourceBillId找到oldbill
        Long srcId = newBill.getLong("sourcebillid");
        // Stays null unless one of the cases below applies.
        DynamicObject costChange = null;
        if (matUseCollects == null || matUseCollects.length == 0) {
            // Without old bills, only an unsaved bill gets a record, and that record carries new
            // text only.
            return CadEmptyUtils.isEmpty(newBill.getLong("id")) ? getCostChangeRec(newBill, null, seq) : null;
        }
        for (DynamicObject oldBill : matUseCollects) {
            // An unsaved new bill is never paired: an old bill of its source belongs to another entry.
            if (srcId == oldBill.getLong("sourcebillid") && !CadEmptyUtils.isEmpty(newBill.getLong("id"))) {
                // A saved bill pairs with the first old bill of its source, and both texts are
                // recorded.
                costChange = getCostChangeRec(newBill, oldBill, seq);
                break;
            } else {
                // 新增单据
                if (CadEmptyUtils.isEmpty(newBill.getLong("id"))) {
                    // An unsaved bill is handled on the first pass of the loop and records new
                    // text only.
                    costChange = getCostChangeRec(newBill, null, seq);
                    break;
                }
            }
        }
        return costChange;
    }

    /**
     * 生成成本变更记录：新旧单据都存在时记录新旧行内容对比，仅有新单据时只记录新行内容
     */
    private DynamicObject getCostChangeRec(DynamicObject newBill, DynamicObject oldBill, int seq) {
        // The header comes from getCostChangeObject for the new bill; only changecontext is filled
        // here.
        DynamicObject costChange = getCostChangeObject(newBill);
        if (oldBill != null && newBill != null) {
            DynamicObjectCollection newRows = newBill.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection oldRows = oldBill.getDynamicObjectCollection("entryentity");
            // The loop bound is the larger of the two row counts.
            int size = newRows.size() > oldRows.size() ? newRows.size() : oldRows.size();
            for (int i = 0; i < size; i++) {
                // 跳过无关行
                if (((DynamicObject)newRows.get(i)).getInt("seq") != seq) {
                    continue;
                }
                // 可能新行比旧行多
                StringBuilder sb = new StringBuilder();
                if (i < newRows.size()) {
                    String changeText = getChangeText(newBill, (DynamicObject)newRows.get(i));
                    sb.append(changeText);
                }
                // The context reads new text||old text, and the old row is taken at the same index
                // position, not looked up by seq.
                sb.append("||");
                if (i < oldRows.size()) {
                    String changeText = getChangeText(oldBill, (DynamicObject)oldRows.get(i));
                    sb.append(changeText);
                }
                // Only the first row with the requested seq is recorded.
                costChange.set("changecontext", sb.toString());
                break;
            }
        } else if (newBill != null && oldBill == null) {
            DynamicObjectCollection newRows = newBill.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < newRows.size(); i++) {
                if (((DynamicObject)newRows.get(i)).getInt("seq") != seq) {
                    continue;
                }
                String changeText = getChangeText(newBill, (DynamicObject)newRows.get(i));
                // New-only records end with || and have no old part.
                costChange.set("changecontext", changeText + "||");
                break;
            }
        }
        return costChange;
    }
}

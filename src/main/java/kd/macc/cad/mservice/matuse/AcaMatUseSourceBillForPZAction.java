/*
 * Gathers material-consumption source bills for cost centers that use the variety (PZ) costing
 * method and turns them into material-use collection bills held in the shared matUse context.
 * doExecute reads the PZ cost centers and import arguments from the context and builds one filter
 * set for each configured source range: material requisition outbound, production
 * pick/return/feed, and outsourced pick/return/feed. It queries each range and, for a full-cover
 * system import, passes the result to transferToCollectBillCover. That method matches each source
 * bill to an existing collection bill by source id or bill number and skips bills that have not
 * changed. It fills new or changed bills through copyProperties, setEntry and
 * setRowsBySrcBillCostObject. New bills, counters, old bills, cost objects and per-range results
 * are written back into the context for later steps.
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
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.SysImpEnum;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.MsgUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 品种法下材料耗用获取源单
 *
 */
@Deprecated
public class AcaMatUseSourceBillForPZAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(AcaMatUseSourceBillForPZAction.class);

    /**
     * Keys of the filter map returned by getQFilter. Each key selects which source document type
     * doExecute queries for that map entry.
     */
    private static final String PRODUCTRANGE = "productRange";
    private static final String INVRANGE = "invRange";
    private static final String OMVRANGE = "omRange";

    /**
     * Does nothing when the context holds no PZ cost centers. Source bills are fetched only for a
     * system import. Collection bills are built or deleted only when the import type is
     * SYSIMPORTCOVER. For any other system import type, the bills are queried, logged and stored
     * in the context but not converted.
     */
    @Override
    protected void doExecute() {
        // The cost-center map is keyed by cost object type, so this takes the list registered
        // under the PZ type value. A missing list counts as empty in the check below.
        List<Long> pzCostCenterIds = getMatUseContext().getCostCenterMap().get(CostObjectEnum.BIZTYPE_PZ.getValue());
        if (CadEmptyUtils.isEmpty(pzCostCenterIds)) {
            // 没有品种法成本中心
            return;
        }
        getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取品种法成本中心",
            "AcaMatUseSourceBillForPZAction_0", "macc-cad-mservice", new Object[0]));
        // Done before any query, so the report carries the PZ cost centers even when the run stops
        // at the missing-parameter check below.
        getMatUseContext().getCollectReport().setPzCostCenters(pzCostCenterIds);

        getMatUseContext().getCollectReport()
                .logCheckDesc(String.format(ResManager.loadKDString("获取到品种法成本中心%s个。",
                    "AcaMatUseSourceBillForPZAction_15", "macc-cad-mservice", new Object[0]),
                    pzCostCenterIds.size()));
        // 刷新进度
        refreshProgress(
            ResManager.loadKDString("正在处理品种法的数据，请稍候。", "AcaMatUseSourceBillForPZAction_20", "macc-cad-mservice", new Object[0]),
            1, 0, true);

        // All import settings come from the context arguments. Nothing is passed into this method
        // directly.
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        Long acctOrgId = matUseArgs.getAcctOrgId(); // 核算组织
        String appNum = matUseArgs.getAppNum(); // 应用
        String importType = matUseArgs.getImportType();
        // When this list is empty in a multi-factory org, each branch falls back to the user's
        // permitted manufacturing orgs instead.
        List<Long> manuOrgIds = matUseArgs.getManuOrgs(); // 组织权限过滤生产组织
        Map<Long, List<Long>> costCenterBizUnitMap = getMatUseContext().getCostCenterBizUnitMap();
        Map<Long, Long> workCenterMap = getMatUseContext().getWorkCenterMap();
        Map<String, String> responseInfo = getMatUseContext().getResponseInfo();
        // Only a system import queries anything. Other imports fall through to the final progress
        // refresh.
        if (matUseArgs.isSysImport()) {
            // 获取成本中心来源范围
            getRangeCostCenters(acctOrgId, pzCostCenterIds,appNum);
            // 非多工厂系统内引入规则过滤去获取单据执行
            boolean isMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
            // getQFilter returns one scheme filter for each source range that has collection
            // parameters. An empty map means no range is configured. The run then reports an
            // error, refreshes progress as finished, clears continueExecute in the shared context
            // and returns.
            Map<String, QFilter> map = getQFilter(acctOrgId, pzCostCenterIds,appNum);
            if (map.size() == 0) {
                logger.info("引入失败。组织%s在成本参数中未设置成本归集参数。");
                MsgUtils.putMsg2Map("error",
                    String.format(
                        ResManager.loadKDString("导入失败，组织%s在成本参数中未设置成本归集参数。", "AcaMatUseSourceBillForPZAction_2",
                            "macc-cad-mservice", new Object[0]),
                        getOrgName(acctOrgId)),
                    responseInfo);
                // 刷新进度
                refreshProgress(ResManager.loadKDString("品种法的数据处理完成。", "AcaMatUseSourceBillForPZAction_21", "macc-cad-mservice", new Object[0]), -1, 0, false);
                getMatUseContext().setContinueExecute(false);
                return;
            }
            // 业务组织<-成本中心
            List<Long> bizOrgIds = new ArrayList<>();
            // Unions the business units mapped to each PZ cost center. A cost center with no
            // mapped units adds nothing, and a unit shared by two centers is added twice, which an
            // "in" condition tolerates.
            if (!CadEmptyUtils.isEmpty(pzCostCenterIds)) {
                // 根据成本中心过滤业务组织
                for (Long cc : pzCostCenterIds) {
                    List<Long> bizOrgIdList = costCenterBizUnitMap.get(cc);
                    if (!CadEmptyUtils.isEmpty(bizOrgIdList)) {
                        bizOrgIds.addAll(bizOrgIdList);
                    }
                }
            } else {// 没有品种法成本中心
                for (List<Long> orgIds : costCenterBizUnitMap.values()) {
                    bizOrgIds.addAll(orgIds);
                }
            }
            // Stays null when no business unit was found. Each range then relies on work centers
            // or admin orgs alone for its org condition.
            QFilter acctOrgFilter = null;
            if (!CollectionUtils.isEmpty(bizOrgIds)) {
                acctOrgFilter = new QFilter("bizorg", "in", bizOrgIds);
            }
            // The import scope dates of the account org are passed with the cost centers to
            // getAdminOrg, which returns the admin orgs used as bizdept conditions below.
            List<Map<String, Date>> importScopeDate = getMatUseContext().getOrgImportScopeDate().get(acctOrgId);

            // 通过成本中心查询生产管理组织和组织
            List<Long> adminOrgIds = CostCenterHelper.getAdminOrg(pzCostCenterIds, importScopeDate);

            // Only source bills in status C are queried. This is the same status copyProperties
            // writes on the collection bills it marks as audited.
            QFilter billStatusQf = new QFilter("billstatus", "=", "C");
            // 引入类型为时间段的，根据参数配置的时间范围过滤单据
            QFilter impTypeQf = null;
            // For a full-cover import, source bills are limited to the bookdate window configured
            // for the app. For other import types, impTypeQf stays null.
            if (SysImpEnum.SYSIMPORTCOVER.getValue().equals(importType)) {
                impTypeQf = SysParamHelper.getImportTimeScope(acctOrgId, "bookdate", appNum);
            }
            // Reassigned by whichever branch matches. After the branch it is stored in the context
            // and, for a full-cover import, converted.
            DynamicObjectCollection sourceBills = new DynamicObjectCollection();
            // For each source entity name, holds sets of biztype and invscheme ids whose bills
            // must not yield collection bills. Each branch turns them into "not in" conditions.
            Map<String, Map<String, Set<Long>>> notNeedCollectBillBizIdsMap = getMatUseContext().getNotNeedCollectBillBizIdsMap();
            for (Map.Entry<String, QFilter> entry : map.entrySet()) {
                String entity = null;
                QFilter schemeFilter = entry.getValue();// 获取方案
                if (INVRANGE.equals(entry.getKey())) {
                    refreshProgress(ResManager.loadKDString("品种法的数据处理中，正在处理领料出库单。", "AcaMatUseSourceBillForPZAction_22", "macc-cad-mservice", new Object[0]), 1, 0, true);
                    // 领料出库单
                    entity = "im_materialreqoutbill";
                    // 校验报告明细
                    getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("品种法-获取领料出库单",
                        "AcaMatUseSourceBillForPZAction_3", "macc-cad-mservice", new Object[0]));
                    // Requisition outbound rows carry a product and the material master id. The
                    // product forms the cost object key, and the master id is the material that
                    // setEntry loads.
                    String selectProps =
                        "id,billno,billstatus,biztype,invscheme,invscheme.billform.number,bizorg,bizdept,biztime,bookdate,auditdate,"
                            + "settleorg,billentry.material.masterid.id,billentry.id,billentry.seq,billentry.mversion,"
                            + "billentry.auxpty,billentry.lotnumber,"
                            + "billentry.outinvtype,billentry.product,billentry.unit, billentry.baseqty, billentry.qty,"
                            + "billentry.warehouse,billentry.location,billentry.isrework";
                    // 品种法：对于生产/代/补料单，使用生产管理组织+组织+组织权限
                    // 品种法：对于领料出库单，使用生产管理组织+组织（因为没有生产车间这个字段）
                    // acctOrgFilter直接加生产管理组织
                    if (!CadEmptyUtils.isEmpty(adminOrgIds)) {
                        // The admin org condition is OR-ed onto the business unit condition, so a
                        // bill matches on either field. Example: bizOrgIds [10] and adminOrgIds
                        // [20] match bizorg 10 or bizdept 20.
                        if (acctOrgFilter != null) {
                            acctOrgFilter = acctOrgFilter.or("bizdept", "in", adminOrgIds);
                        } else {
                            acctOrgFilter = new QFilter("bizdept", "in", adminOrgIds);
                        }
                    }
                    // With neither business units nor admin orgs there is no org condition. The
                    // range is skipped with a reminder status instead of querying every bill.
                    if (acctOrgFilter == null) {
                        getMatUseContext().getCollectReport().logStatusChange(
                            CollectStatus.REMIND,
                            ResManager.loadKDString("品种法成本中心未设置来源，品种法获取领料出库单结束。",
                                "AcaMatUseSourceBillForPZAction_4", "macc-cad-mservice", new Object[0]));
                        continue;
                    }
                    // In a multi-factory org, the OR condition is AND-ed with the manufacturing
                    // orgs from the arguments, or, when none were passed, with the orgs the user
                    // may access for this app's entity.
                    if (isMultiFactory) {
                        if (!StringUtils.isEmpty(manuOrgIds)) {
                            acctOrgFilter = acctOrgFilter.and("bizorg", "in", manuOrgIds);
                        } else {
                            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId,
                                getEntityId(appNum), appNum);
                            acctOrgFilter = acctOrgFilter.and("bizorg", "in", manuorgList);
                        }
                    }
                    // 生产类不需要生成材料耗用归集单的业务类型、收发类别过滤
                    Map<String, Set<Long>> bizIdsMap = notNeedCollectBillBizIdsMap.get("im_materialreqoutbill");// 当前单据需要过滤的业务类型或收发类别
                    // When the notNeedCollect map has no entry for this entity, both sets are null
                    // and bizQf stays null, so no bill is excluded.
                    Set<Long> bizTypeIds = bizIdsMap == null ? null : bizIdsMap.get("biztype");
                    Set<Long> invSchemeIds = bizIdsMap == null ? null : bizIdsMap.get("invscheme");
                    QFilter bizQf = null;
                    if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
                        bizQf = new QFilter("biztype", "not in", bizTypeIds);
                    }
                    if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
                        if (bizQf == null) {
                            bizQf = new QFilter("invscheme", "not in", invSchemeIds);
                        } else {
                            bizQf.and("invscheme", "not in", invSchemeIds);
                        }
                    }
                    // Combines the org, scheme, time window, status and exclusion conditions.
                    // Results come back in descending id order.
                    QFilter[] filters = new QFilter[] {acctOrgFilter, schemeFilter, impTypeQf, billStatusQf, bizQf};
                    sourceBills = QueryServiceHelper.query(entity, selectProps, filters, "id desc");
                    getMatUseContext().getCollectReport().logCheckDesc(String
                        .format(ResManager.loadKDString("品种法：获取到领料出库单%s条。", "AcaMatUseSourceBillForPZAction_16", "macc-cad-mservice", new Object[0]), sourceBills.size()));
                    refreshProgress(ResManager.loadKDString("品种法的数据处理中，领料出库单处理完成。", "AcaMatUseSourceBillForPZAction_23", "macc-cad-mservice", new Object[0]), 1, 0, true);
                } else if (PRODUCTRANGE.equals(entry.getKey())) {
                    refreshProgress(ResManager.loadKDString("品种法的数据处理中，正在处理生产领料单。", "AcaMatUseSourceBillForPZAction_24", "macc-cad-mservice", new Object[0]), 1, 0, true);
                    // 生产领/退/补料单
                    entity = "im_mdc_mftproorder";
                    // 校验报告明细
                    getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("品种法-获取生产领/退/补料单",
                        "AcaMatUseSourceBillForPZAction_6", "macc-cad-mservice", new Object[0]));
                    // Selects manubillid and manuentryid of each row. transferToCollectBillCover
                    // looks up order products by manubillid and keys the product map by manubillid
                    // followed by manuentryid.
                    String selectProps =
                        "billno,billstatus,biztype,invscheme,bizorg,biztime,bookdate,auditdate,"
                            + "settleorg,billentry.material,billentry, "
                            + "billentry.seq, billentry.mversion, billentry.auxpty, billentry.lotnumber,"
                            + "billentry.outinvtype,billentry.unit, billentry.baseqty, billentry.qty,"
                            + " billentry.warehouse, billentry.location,"
                            + "billentry.manubillid, billentry.manuentryid, billentry.manubill, billentry.manuentry, billentry.oprworkcenter,workshopid,bizdept,billentry.isrework";
                    // 生产订单行上车间查询
                    // 品种法：对于生产/代/补料单，使用生产管理组织+组织+组织权限
                    // 品种法：对于领料出库单，使用生产管理组织
                    QFilter wcOrOrgOrAoQf = null;
                    // Operation work centers from the context map are the first possible
                    // condition. Business units and admin orgs are OR-ed onto it, so a bill
                    // matching any one of the three qualifies.
                    if (workCenterMap.size() > 0) {
                        wcOrOrgOrAoQf = new QFilter("billentry.oprworkcenter", "in", workCenterMap.keySet());
                    }
                    if (!CollectionUtils.isEmpty(bizOrgIds)) {
                        if (wcOrOrgOrAoQf == null) {
                            wcOrOrgOrAoQf = new QFilter("bizorg", "in", bizOrgIds);
                        } else {
                            wcOrOrgOrAoQf = wcOrOrgOrAoQf.or("bizorg", "in", bizOrgIds);
                        }

                    }
                    // acctOrgFilter直接加上生产管理组织
                    if (!CadEmptyUtils.isEmpty(adminOrgIds)) {
                        if (wcOrOrgOrAoQf == null) {
                            wcOrOrgOrAoQf = new QFilter("bizdept", "in", adminOrgIds);
                        } else {
                            wcOrOrgOrAoQf = wcOrOrgOrAoQf.or("bizdept", "in", adminOrgIds);
                        }

                    }
                    // As in the requisition range, having no org condition at all skips this range
                    // with a reminder.
                    if (wcOrOrgOrAoQf == null) {
                        getMatUseContext().getCollectReport().logStatusChange(
                            CollectStatus.REMIND,
                            ResManager.loadKDString("品种法成本中心未设置来源，品种法获取生产领/退/补料单结束。",
                                "AcaMatUseSourceBillForPZAction_7", "macc-cad-mservice", new Object[0]));
                        logger.info("未配置成本中心来源匹配条件,材料耗用归集寻找源单结束");
                        continue;
                    }
                    // Same multi-factory narrowing as the requisition range, applied to the
                    // combined work center, business unit and admin org condition.
                    if (isMultiFactory) {
                        if (!StringUtils.isEmpty(manuOrgIds)) {
                            wcOrOrgOrAoQf = wcOrOrgOrAoQf.and("bizorg", "in", manuOrgIds);
                        } else {
                            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId,
                                getEntityId(appNum), appNum);
                            wcOrOrgOrAoQf = wcOrOrgOrAoQf.and("bizorg", "in", manuorgList);
                        }
                    }
                    // 品种法按单据类型过滤
                    QFilter bizGetQf = new QFilter("invscheme.billform.number", "=", "im_mdc_mftproorder");
                    // One entity holds pick, return and feed bills, told apart by the form number
                    // of their inventory scheme. Each type gets its own business type and scheme
                    // exclusions before the three are OR-ed together.
                    Map<String, Set<Long>> bizIdsMap = notNeedCollectBillBizIdsMap.get("im_mdc_mftproorder");// 当前单据需要过滤的业务类型或收发类别
                    Set<Long> bizTypeIds = bizIdsMap == null ? null : bizIdsMap.get("biztype");
                    Set<Long> invSchemeIds = bizIdsMap == null ? null : bizIdsMap.get("invscheme");
                    if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
                        bizGetQf.and("biztype", "not in", bizTypeIds);
                    }
                    if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
                        bizGetQf.and("invscheme", "not in", invSchemeIds);
                    }
                    QFilter bizRutQf = new QFilter("invscheme.billform.number", "=", "im_mdc_mftreturnorder");
                    bizIdsMap = notNeedCollectBillBizIdsMap.get("im_mdc_mftreturnorder");// 当前单据需要过滤的业务类型或收发类别
                    bizTypeIds = bizIdsMap == null ? null : bizIdsMap.get("biztype");
                    invSchemeIds = bizIdsMap == null ? null : bizIdsMap.get("invscheme");
                    if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
                        bizRutQf.and("biztype", "not in", bizTypeIds);
                    }
                    if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
                        bizRutQf.and("invscheme", "not in", invSchemeIds);
                    }

                    // 3代补料单
                    QFilter bizSupQf = new QFilter("invscheme.billform.number", "=", "im_mdc_mftfeedorder");
                    bizIdsMap = notNeedCollectBillBizIdsMap.get("im_mdc_mftfeedorder");// 当前单据需要过滤的业务类型或收发类别
                    bizTypeIds = bizIdsMap == null ? null : bizIdsMap.get("biztype");
                    invSchemeIds = bizIdsMap == null ? null : bizIdsMap.get("invscheme");
                    if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
                        bizSupQf.and("biztype", "not in", bizTypeIds);
                    }
                    if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
                        bizSupQf.and("invscheme", "not in", invSchemeIds);
                    }

                    // A bill passes if it is a pick, return or feed bill not excluded for its own
                    // type. A bill whose scheme form is none of the three never matches.
                    QFilter bizFilter = bizGetQf.or(bizRutQf).or(bizSupQf);

                    QFilter[] filters =
                        new QFilter[] {wcOrOrgOrAoQf, schemeFilter, impTypeQf, billStatusQf, bizFilter};
                    // The source entity here is the production pick/return/feed entity set above,
                    // filtered by org, scheme, time window, status and bill type.
                    sourceBills = QueryServiceHelper.query(entity, selectProps, filters, "id desc");
                    getMatUseContext().getCollectReport().logCheckDesc(String
                        .format(ResManager.loadKDString("品种法：获取到生产领/退/补料单%s条。", "AcaMatUseSourceBillForPZAction_17", "macc-cad-mservice", new Object[0]),
                            sourceBills.size()));
                    refreshProgress(ResManager.loadKDString("品种法的数据处理中，生产领料单处理完成。", "AcaMatUseSourceBillForPZAction_25", "macc-cad-mservice", new Object[0]), 1, 0, true);
                } else if (OMVRANGE.equals(entry.getKey())) {
                    refreshProgress(ResManager.loadKDString("品种法的数据处理中，正在处理委外领料单。", "AcaMatUseSourceBillForPZAction_26", "macc-cad-mservice", new Object[0]), 1, 0, true);
                    // 委外领/退/补料单
                    entity = "im_mdc_omoutbill";
                    // 校验报告明细
                    getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("品种法-获取委外领/退/补料单",
                        "AcaMatUseSourceBillForPZAction_9", "macc-cad-mservice", new Object[0]));
                    // Outsourced rows also carry manubillid and manuentryid, used to read products
                    // from the outsourcing manufacturing orders.
                    String selectProps = "billno,billstatus,biztype,invscheme,bizorg,biztime,bookdate,auditdate,"
                        + "settleorg,billentry.material,billentry, "
                        + "billentry.seq, billentry.mversion, billentry.auxpty, "
                        + "billentry.lotnumber,billentry.outinvtype,billentry.unit, billentry.baseqty, "
                        + "billentry.qty, billentry.warehouse, billentry.location,"
                        + "billentry.manubillid, billentry.manuentryid, billentry.manubill, "
                        + "billentry.manuentry,billentry.isrework, billentry.oprworkcenter,bizdept";

                    // 品种法：对于生产/代/补料单，使用生产管理组织+组织+组织权限
                    // 品种法：对于领料出库单，使用生产管理组织
                    QFilter wcOrOrgOrAoQf = null;
                    // Unlike the production range, work centers are not used here. Only business
                    // units and admin orgs form the OR condition.
                    if (!CollectionUtils.isEmpty(bizOrgIds)) {
                        wcOrOrgOrAoQf = new QFilter("bizorg", "in", bizOrgIds);
                    }
                    // acctOrgFilter加上生产管理组织
                    if (!CadEmptyUtils.isEmpty(adminOrgIds)) {
                        if (wcOrOrgOrAoQf == null) {
                            wcOrOrgOrAoQf = new QFilter("bizdept", "in", adminOrgIds);
                        } else {
                            wcOrOrgOrAoQf = wcOrOrgOrAoQf.or("bizdept", "in", adminOrgIds);
                        }

                    }
                    if (wcOrOrgOrAoQf == null) {
                        getMatUseContext().getCollectReport().logStatusChange(
                            CollectStatus.REMIND,
                            ResManager.loadKDString("品种法成本中心未设置来源，品种法获取委外领/退/补料单结束。",
                                "AcaMatUseSourceBillForPZAction_10", "macc-cad-mservice", new Object[0]));
                        logger.info("未配置成本中心来源匹配条件,材料耗用归集寻找源单结束");
                        continue;
                    }
                    if (isMultiFactory) {
                        if (!StringUtils.isEmpty(manuOrgIds)) {
                            wcOrOrgOrAoQf = wcOrOrgOrAoQf.and("bizorg", "in", manuOrgIds);
                        } else {
                            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId,
                                getEntityId(appNum), appNum);
                            wcOrOrgOrAoQf = wcOrOrgOrAoQf.and("bizorg", "in", manuorgList);
                        }
                    }
                    // No business type or scheme exclusion is applied to outsourced bills, so the
                    // notNeedCollect map is not read for this range.
                    QFilter[] filters = new QFilter[] {wcOrOrgOrAoQf, schemeFilter, impTypeQf, billStatusQf};
                    sourceBills = QueryServiceHelper.query(entity, selectProps, filters, "id desc");
                    getMatUseContext().getCollectReport().logCheckDesc(String
                        .format(ResManager.loadKDString("品种法：获取到委外领/退/补料单%s条。", "AcaMatUseSourceBillForPZAction_18", "macc-cad-mservice", new Object[0]),
                            sourceBills.size()));
                    refreshProgress(ResManager.loadKDString("品种法的数据处理中，委外领料单处理完成。", "AcaMatUseSourceBillForPZAction_27", "macc-cad-mservice", new Object[0]), 1, 0, true);
                }
                // The context keeps only the latest range's bills because each iteration replaces
                // them. The conversion below runs immediately, so each range is processed before
                // the next overwrites them.
                logger.info("品种法下材料耗用归集，元数据:{},源单条数：{}", entity, sourceBills == null ? 0 : sourceBills.size());
                // 各类型的校验方案，获取数据以后，都放到上下文的SourceBills中
                getMatUseContext().setSourceBills(sourceBills);
                // Only a full-cover import creates, updates or deletes collection bills. Other
                // import types stop after storing the source bills.
                if (SysImpEnum.SYSIMPORTCOVER.getValue().equals(importType)) {
                    // 全量覆盖
                    transferToCollectBillCover(entity, sourceBills, workCenterMap, acctOrgId, appNum);
                }
            }

        }
        // 刷新进度
        refreshProgress(
            ResManager.loadKDString("品种法的数据处理完成。", "AcaMatUseSourceBillForPZAction_21", "macc-cad-mservice", new Object[0]),
            17, 0, false);
    }

    /**
     * 根据源单生成或更新材料耗用归集单
     * 
     * @param entity
     * @param srcBills
     */
    private void transferToCollectBillCover(String entity, DynamicObjectCollection srcBills,
        Map<Long, Long> workCenterMap, Long acctOrgId, String appNum) {
        // Needed because requisition bills are filtered per bill below by the manufacturing orgs
        // permitted for their bizorg.
        boolean isMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
        List<Long> pzCostCenterIds = getMatUseContext().getCostCenterMap().get(CostObjectEnum.BIZTYPE_PZ.getValue());
        // An empty result is handled as source bills that no longer exist or qualify. Collection
        // and allocation bills of this entity are then removed for every PZ cost center, limited
        // by the manufacturing order entries and collection parameters from the arguments.
        if (CadEmptyUtils.isEmpty(srcBills)) {
            // 单据不存在，或者已经被取消
            delMatUseAndAllocBillByCostCenter(entity, Sets.newHashSet(pzCostCenterIds),
                getMatUseContext().getMatUseArgs().getMftOrderEntryIds(),
                getMatUseContext().getMatUseArgs().getCollectParamMap());
            return;
        }
        // 生成材料耗用
        getMatUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("品种法-生成材料耗用归集单",
            "AcaMatUseSourceBillForPZAction_12", "macc-cad-mservice", new Object[0]));
        // 单据id或编号
        Set<Long> aduitedSrcBillIds = new HashSet<>(16);
        Set<String> aduitedSrcBillnos = new HashSet<>(16);
        // 影响中心
        Set<Long> impCostCenters = new HashSet<>(16);
        // 生产订单id（领料出库单以外的源单）
        Set<Long> proBillEntryIds = new HashSet<>(16);
        // First pass. Gathers ids and bill numbers to find existing collection bills, the cost
        // centers the bills map to, and the manufacturing order ids used to fetch products.
        for (DynamicObject srcBill : srcBills) {
            aduitedSrcBillIds.add(srcBill.getLong("id"));
            aduitedSrcBillnos.add(srcBill.getString("billno"));
            // Resolves the cost center from the bill's org or work center through the work center
            // map. A bill without one is left out of impCostCenters.
            Long costCenterId = srcBizOrgOrWorkCenterToCostCenterId(entity, srcBill, workCenterMap);
            if (!CadEmptyUtils.isEmpty(costCenterId)) {
                impCostCenters.add(costCenterId);
            }
            // 领料出库单没有生产订单id
            if (!"im_materialreqoutbill".equals(entity)) {
                // 源单分录上的生产订单id
                DynamicObjectCollection billentry = srcBill.getDynamicObjectCollection("billentry");
                for (DynamicObject row : billentry) {
                    // Only the order id is kept. The entry id is added later when the
                    // sourceProductMap keys are built.
                    proBillEntryIds.add(row.getLong("manubillid"));
                }
            }
        }
        // 获取在品种法成本中心内的中心 交集
        impCostCenters.retainAll(pzCostCenterIds);
        // When no bill maps to a PZ cost center, nothing is created, updated or deleted for this
        // entity, not even the deletion done for an empty result.
        if (CadEmptyUtils.isEmpty(impCostCenters)) {
            return;
        }
        // Existing collection bills keyed by source bill id. A hit means update, a miss means
        // create.
        Map<String, DynamicObject> repeatCollecMap = new HashMap<>(16);
        Map<String, DynamicObject> billNoCollectMap = new HashMap<>(16);// 单据编号map
        // 查询已有的材料耗用归集单（状态无变更日期）
        // 这里查询了最后确认日期，在后面需要判断
        DynamicObject[] matUseCollects = getCurrMatUseBills(aduitedSrcBillIds, appNum, aduitedSrcBillnos);
        // 重新引入前的归集单
        DynamicObject[] oldMatUseCollects = getCurrMatUseBills(aduitedSrcBillIds, appNum, aduitedSrcBillnos);// 重新查询，解决后续修改影响逻辑
        // The second query returns separate objects. The snapshot appended to the context's old
        // bills therefore keeps its original entries while matUseCollects entries are cleared and
        // rewritten below.
        getMatUseContext().setOldMatUseCollects(ArrayUtils.addAll(getMatUseContext().getOldMatUseCollects(),
            oldMatUseCollects));
        // If two existing bills share a source id or bill number, the later one in the array
        // replaces the earlier in the map.
        for (DynamicObject bill : matUseCollects) {
            repeatCollecMap.put(bill.getString("sourcebillid"), bill);
            billNoCollectMap.put(bill.getString("billno"), bill);
        }

        // 生成和已有台账和已有材料耗用单
        // 品种法获取成本核算对象时先获取所有的成本核算对象，然后缓存到context中，最后使用
        // 缓存key = 成本对象类型@核算组织@成本中心@产品
        // 成本对象本来就不是根据工艺区分
        // 领料出库单不需要根据产品，生产订单，生产分录查询成本核算对象，需要注意，否则如果领料出库单没找到产品，而查询成本核算对象就报错
        Map<String, Long> sourceProductMap = new HashMap<>(16);
        DynamicObjectCollection existCostObjects;
        Map<String, DynamicObject> existCostObjectMap;
        // 领料出库单
        if ("im_materialreqoutbill".equals(entity)) {
            // Requisition bills need no order lookup because their product is on the entry. Cost
            // object lookups below expect keys of the form type@org@costcenter@product.
            existCostObjects = getExistCostObjectsByProduct(acctOrgId, impCostCenters, null,
                getMatUseContext().getMatUseArgs().getManuOrgs());
            existCostObjectMap = wrapCostObjectMapByProduct(existCostObjects);
        } else {
            // 生产订单id
            QFilter filter = new QFilter("id", "in", proBillEntryIds);
            // Reads the product (material master) of each order entry so that pick, return and
            // feed entries can be tied to the product they were issued for.
            String selectFields = "id,treeentryentity.id as entryId,treeentryentity.material.masterid as materialId";
            DynamicObjectCollection manuBills;
            // Outsourced bills refer to outsourcing manufacturing orders. Pick, return and feed
            // bills refer to production orders.
            if ("im_mdc_omoutbill".equals(entity)) {
                manuBills = QueryServiceHelper.query("om_mftorder", selectFields, filter.toArray());
            } else {
                manuBills = QueryServiceHelper.query("pom_mftorder", selectFields, filter.toArray());
            }
            for (DynamicObject manuBill : manuBills) {
                // The key is the order id text followed by the entry id text. For example, order
                // 100 and entry 7 give "1007". The same concatenation is used when reading the
                // map.
                String billAndEntryId = manuBill.getString("id").concat(manuBill.getString("entryId"));
                Long sourceMaterialId = manuBill.getLong("materialId");
                sourceProductMap.put(billAndEntryId, sourceMaterialId);
            }
            existCostObjects = getExistCostObjectsByProduct(acctOrgId, impCostCenters, null,
                getMatUseContext().getMatUseArgs().getManuOrgs());
            existCostObjectMap = wrapCostObjectMapByProduct(existCostObjects);
        }
        // Merged into the context because setRowsBySrcBillCostObject reads cost objects only from
        // the context map, not from this local one.
        getMatUseContext().getExistCostObjectMap().putAll(existCostObjectMap);
        List<DynamicObject> newBillList = new ArrayList<>();
        // Per-range counts. They are added to the context totals and reported after the loop.
        int addNum = 0;// 新增
        int updNum = 0;// 更新
        getMatUseContext().getCreateCostObjectBillMap();
        Set<Long> createCostObjectMaterials = new HashSet<>(16);
        // Second pass. Yields at most one collection bill per source bill row that passes the cost
        // center, cost object and duplicate checks.
        for (DynamicObject srcBill : srcBills) {
            Long costCenterId = srcBizOrgOrWorkCenterToCostCenterId(entity, srcBill, workCenterMap);
            Long billId = srcBill.getLong("id");
            // srcBizOrgOrWorkCenterToCostCenterId is called again, so a bill that produced no cost
            // center in the first pass is skipped here.
            if (costCenterId == null) {// 其实上面过滤过，这里再过滤一遍
                logger.info("源单:{}未找到成本中心，跳过此单", billId);
                continue;
            }
            // 求源单是否存在成本核算对象
            if (!"im_materialreqoutbill".equals(entity)) {
                // 只要存在一个成本核算对象就创建一单
                boolean isSrcBillExistCostObject = false;
                // A production or outsourced bill qualifies when at least one entry has a cost
                // object for its product. Entries without one are logged as billno@seq errors but
                // do not disqualify the bill.
                DynamicObjectCollection billentry = srcBill.getDynamicObjectCollection("billentry");
                for (DynamicObject row : billentry) {
                    StringBuilder key = new StringBuilder();
                    long productId = sourceProductMap.get(row.getString("manubillid").concat(row.getString("manuentryid")));
                    // 四个条件找成本核算对象: 成本类型@核算组织@成本中心@产品
                    key.append(CostObjectEnum.BIZTYPE_PZ.getValue()).append("@").append(acctOrgId).append("@").append(costCenterId).append("@").append(productId);
                    DynamicObject existCostObject = existCostObjectMap.get(key.toString());
                    if (existCostObject == null) {
                        getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(row.getString("seq")),
                            ResManager.loadKDString("未找到已审核的成本核算对象。", "AcaMatUseSourceBillForPZAction_19", "macc-cad-mservice", new Object[0]));
                        logger.info("源单:{}未找到对应的成本核算对象，跳过此单", billId);
                        continue;
                    }
                    isSrcBillExistCostObject = true;
                }
                // Only bills where every entry lacked a cost object are skipped.
                if (isSrcBillExistCostObject == false) { // 没有找到该源单的任何成本核算对象
                    logger.info("源单:{}未生成对应的成本核算对象，跳过此单", billId);
                    continue;
                }

            } else {
                // 领料出库单需要根据组织权限
                Long bizorg = srcBill.getLong("bizorg.id");
                // In a multi-factory org, a requisition bill whose bizorg yields no permitted
                // manufacturing org is skipped.
                if (isMultiFactory) {
                    List<Long> manuorgList =
                        ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg, getEntityId(appNum), appNum);
                    if (manuorgList.size() <= 0) {
                        logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", billId);
                        continue;
                    }
                }
                // Requisition bills take the product straight from the entry. With no product, no
                // cost object key can be built, so the bill is skipped.
                long productId = srcBill.getLong("billentry.product");
                if (CadEmptyUtils.isEmpty(productId)) {
                    // 没有产品，后面不查找成本核算对象了
                    logger.info("源单:{},分录id:{},未找到产品，不生成成本核算对象", billId,
                        srcBill.getLong("billentry.id"));
                    continue;
                }
                StringBuilder key = new StringBuilder();
                // 四个条件查找map取成本核算对象
                key.append(CostObjectEnum.BIZTYPE_PZ.getValue()).append("@").append(acctOrgId).append("@").append(costCenterId).append("@")
                    .append(productId);
                DynamicObject existCostObject = existCostObjectMap.get(key.toString());
                // Unlike production bills, a missing cost object only logs an error. The bill is
                // still collected, and its entry gets cost object 0 in setRowsBySrcBillCostObject.
                if (existCostObject == null) {
                    getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("billentry.seq")),
                        ResManager.loadKDString("未找到已审核的成本核算对象。", "AcaMatUseSourceBillForPZAction_19", "macc-cad-mservice", new Object[0]));
                }
            }

            // A match by source id means update. With no match, an existing bill with the same
            // bill number blocks creation, so each bill number is collected once.
            DynamicObject matUseCollect = repeatCollecMap.get(srcBill.getString("id"));
            if (matUseCollect == null) {
                // 物料跟着分录走，所以生成的多条数据里，根据billno就可以判重
                // 有多个成本中心会重复校验
                matUseCollect = billNoCollectMap.get(srcBill.getString("billno"));
                if (matUseCollect != null) {
                    continue;
                }
                // Created from the app's collection entity. It has no id yet, which copyProperties
                // uses to set creator instead of modifier.
                matUseCollect = BusinessDataServiceHelper.newDynamicObject(getEntity(appNum));
                addNum++;
            } else {
                // An existing bill is rebuilt only when the source audit date differs from the
                // nsrcauditdate saved last time. If either date is null, the bill is rebuilt.
                Date sourceDate = srcBill.getDate("auditdate");
                Date oldDate = matUseCollect.getDate("nsrcauditdate");
                boolean auditDateIsNotChanged = oldDate != null && sourceDate != null && sourceDate.compareTo(oldDate) == 0;
                if (auditDateIsNotChanged) {
                    // 源单审核日期没有变化则忽略
                    continue;
                }
                updNum++;
                matUseCollect.getDynamicObjectCollection("entryentity").clear();
            }
            logger.info("源单:{}开始创建材料耗用归集单", billId);
            // Records which source entity the bill came from, so bills from the three ranges can
            // be told apart.
            matUseCollect.set("srcbilltype", entity);
            // On an update the existing entryentity rows are cleared above, because setEntry
            // calls addNew to append the row.
            copyProperties(entity, srcBill, matUseCollect, costCenterId, sourceProductMap);
            newBillList.add(matUseCollect);
        }
        // Reports this range's counts. Bills skipped as unchanged or duplicate count in neither
        // figure.
        getMatUseContext().getCollectReport().logCheckDesc(
            String.format(ResManager.loadKDString("品种法-新增材料耗用归集单%1$s条，更新材料耗用归集单%2$s条。",
                "AcaMatUseSourceBillForPZAction_14", "macc-cad-mservice", new Object[0]),
                addNum, updNum));
        getMatUseContext().getCreateCostObjectMaterials().addAll(createCostObjectMaterials);
        // Added to the running context totals because this method runs once per queried range.
        getMatUseContext().setAddNum(getMatUseContext().getAddNum() + addNum);
        getMatUseContext().setUpdateNum(getMatUseContext().getUpdateNum() + updNum);
        // The bills are only collected here. Nothing in this class saves them.
        getMatUseContext().getNewBillList().addAll(newBillList);

        // Results are stored per range under PZ type value@entity, for example T@im_mdc_omoutbill,
        // so the three ranges keep separate entries.
        StringBuilder mapKey = new StringBuilder();
        mapKey.append(CostObjectEnum.BIZTYPE_PZ.getValue()).append("@").append(entity);
        MatUseResultArgs matUseResultArgs = new MatUseResultArgs();
        matUseResultArgs.setExistCostObjects(existCostObjects);
        matUseResultArgs.setNewBillList(newBillList);
        matUseResultArgs.setOldMatUseCollects(oldMatUseCollects);
        matUseResultArgs.setImpCostCenters(impCostCenters);
        getMatUseContext().getMatUseResultMap().put(mapKey.toString(), matUseResultArgs);
    }

    /**
     * Copies header fields from the source bill and marks the collection bill audited by the
     * current user, then adds one entry row. billstatus is set to C before setEntry, which may
     * lower it to A.
     */
    private void copyProperties(String entity, DynamicObject srcBill, DynamicObject matUseCollect, Long costCenterId,
        Map<String, Long> sourceProductMap) {
        matUseCollect.set("billno", srcBill.getString("billno"));
        matUseCollect.set("bizdate", srcBill.getDate("biztime"));
        matUseCollect.set("bookdate", srcBill.getDate("bookdate"));
        // The org is the account org from the arguments. The source bill's own org goes to manuorg
        // below.
        matUseCollect.set("org", getMatUseContext().getMatUseArgs().getAcctOrgId());
        matUseCollect.set("manuorg", srcBill.getLong("bizorg"));
        matUseCollect.set("costcenter", costCenterId);
        matUseCollect.set("appnum", getMatUseContext().getMatUseArgs().getAppNum());
        matUseCollect.set("sourcebillid", srcBill.getLong("id")); // 源单id
        // 设置源单类型和业务类型
        setSourceAndBiztype(matUseCollect, srcBill);
        Date now = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        // 新建时设置创建人，否则设置修改人和修改时间
        if (CadEmptyUtils.isEmpty(matUseCollect.getLong("id"))) {
            matUseCollect.set("creator", userId);
            matUseCollect.set("createtime", new Date());
        } else {
            matUseCollect.set("modifier", userId);
            matUseCollect.set("modifytime", now);
        }
        // 字段设置
        matUseCollect.set("auditor", userId);
        matUseCollect.set("auditdate", now);
        matUseCollect.set("billstatus", "C");
        // srcauditdate holds the date DateUtils.getPriceDate derives from the source audit date
        // and book date. nsrcauditdate keeps the raw audit date that the next run compares to skip
        // unchanged sources.
        matUseCollect.set("srcauditdate",
            DateUtils.getPriceDate(srcBill.getDate("auditdate"), srcBill.getDate("bookdate")));
        matUseCollect.set("nsrcauditdate", srcBill.getDate("auditdate"));
        // 设置分录
        setEntry(matUseCollect, srcBill, entity, costCenterId, sourceProductMap);
    }

    /**
     * 设置分录信息
     * 
     * @param matUseCollect
     * @param srcBill
     * @param entity
     */
    protected void setEntry(DynamicObject matUseCollect, DynamicObject srcBill, String entity, Long costCenterId,
        Map<String, Long> sourceProductMap) {
        // 查基础资料物料，需判断多版本多辅助属性
        Long materialId = srcBill.getLong("billentry.material.masterid.id");
        // The cached material decides whether version and auxiliary property are copied. If it
        // cannot be loaded, neither is copied.
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
        DynamicObjectCollection entryEntity = matUseCollect.getDynamicObjectCollection("entryentity");
        // Each call adds exactly one entry row built from the current source row.
        DynamicObject row = entryEntity.addNew();
        row.set("seq", srcBill.getInt("billentry.seq"));
        row.set("material", materialId);
        if (material != null) {
            // 物料没开多版本，不带源单的版本信息到归集单
            if (BomRouterHelper.isEnableMatversion(material)) {
                row.set("matversion", srcBill.get("billentry.mversion"));
            }
            // 物料没启用辅助属性，不带源单的辅助属性到归集单
            if (BomRouterHelper.isEnableAuxprop(material)) {
                // 领料出库单启用辅助属性的物料未填辅助属性时，归集单保存为暂存状态
                if ("im_materialreqoutbill".equals(entity) && StringUtils.isEmpty(srcBill.get("billentry.auxpty"))) {
                    // Downgrades the whole bill to status A, replacing the C set in
                    // copyProperties. This applies only to requisition outbound bills whose
                    // material uses auxiliary properties but whose entry has none.
                    matUseCollect.set("billstatus", "A");
                }
                row.set("auxpty", srcBill.get("billentry.auxpty"));
            }
        }
        row.set("lotcoderule", srcBill.get("billentry.lotnumber"));
        row.set("unit", srcBill.get("billentry.unit"));
        // 基本数量
        row.set("qty", srcBill.get("billentry.baseqty"));
        row.set("warehouse", srcBill.get("billentry.warehouse"));
        row.set("location", srcBill.get("billentry.location"));
        row.set("outinvtype", srcBill.get("billentry.outinvtype"));
        // 根据源单产品设置成本核算对象
        setRowsBySrcBillCostObject(srcBill, costCenterId, entity, sourceProductMap, row);
        // Links the entry back to the source entry id so the collection row can be traced to its
        // origin.
        row.set("sourcebillentryid", srcBill.getLong("billentry.id"));
        // 重工
        row.set("isrework", srcBill.get("billentry.isrework"));
    }

    /**
     * 设置分录上匹配的成本核算对象
     * 同一组织、成本中心、产品下存在多个成本核算对象时不设置
     * 
     * @param srcBill 源单
     * @param costCenterId 成本中心
     * @param entity 实体标识
     * @param sourceProductMap 生产订单id+分录id -> 产品
     * @param row 归集单分录
     */
    private void setRowsBySrcBillCostObject(DynamicObject srcBill, Long costCenterId, String entity,
        Map<String, Long> sourceProductMap, DynamicObject row) {
        // Reads the context map filled by transferToCollectBillCover, so it must run after
        // existCostObjectMap was merged there.
        Map<String, DynamicObject> existCostObjectMap = getMatUseContext().getExistCostObjectMap();
        StringBuilder costObjectKey = new StringBuilder();
        long productId;
        // Requisition rows carry the product directly. Other rows resolve it through
        // sourceProductMap with the order id plus entry id key.
        if (entity.equals("im_materialreqoutbill")) {
            productId = srcBill.getLong("billentry.product");
        } else {
            productId = sourceProductMap.get(srcBill.getString("billentry.manubillid").concat(srcBill.getString("billentry.manuentryid")));
        }
        long orgId = getMatUseContext().getMatUseArgs().getAcctOrgId();
        costObjectKey.append(CostObjectEnum.BIZTYPE_PZ.getValue()).append("@").append(orgId).append("@").append(costCenterId).append("@")
            .append(productId);
        DynamicObject existCostObject = existCostObjectMap.get(costObjectKey.toString());
        if (existCostObject == null) {
            // No cost object for the key leaves the entry with cost object id 0.
            row.set("costobject", 0L);
        } else {
            boolean isExistMulCostObjects = false;
            // The extra query runs only for products with versions or auxiliary properties, where
            // several audited cost objects can share org, cost center and product.
            DynamicObject product = BusinessDataServiceHelper.loadSingleFromCache(productId, "bd_material");
            // 品种法中同一组织、成本中心、产品下只能存在一个成本核算对象
            if (product != null
                && (BomRouterHelper.isEnableMatversion(product) || BomRouterHelper.isEnableAuxprop(product))) {
                QFilter qFilter = new QFilter("org", "=", orgId);
                qFilter.and("costcenter", "=", costCenterId);
                qFilter.and("billstatus", "=", "C");
                qFilter.and("material", "=", productId);
                List<Object> primaryKeys =
                    QueryServiceHelper.queryPrimaryKeys("cad_costobject", qFilter.toArray(), null, -1);
                // Example: two audited cost objects for org 1, cost center 5 and product 9 return
                // two keys, so costobject is left at 0 rather than picking one.
                if (!CadEmptyUtils.isEmpty(primaryKeys) && primaryKeys.size() > 1) {
                    logger.info("核算组织:{},成本中心:{},产品:{},找到多个成本核算对象",
                        orgId, costCenterId, productId);
                    isExistMulCostObjects = true;
                }
            }
            if (isExistMulCostObjects) {
                row.set("costobject", 0L);
            } else {
                // With no ambiguity, the single cost object found in the context map is used.
                row.set("costobject", existCostObject.getLong("id"));
            }
        }
    }

    /**
     * 返回源单分录上的成本核算对象id（与上方关联，修改其一时同时修改该方法，保持逻辑统一）
     * 
     * @param srcBillEntryRow 源单分录
     * @param costCenterId 成本中心
     * @return 成本核算对象id
     */
    private long getSrcBillCostObject(DynamicObject srcBillEntryRow, Long costCenterId,
        Map<String, Long> sourceProductMap) {
        // Builds the same key as setRowsBySrcBillCostObject for a production or outsourced entry
        // row, but without the check for multiple cost objects. Returns 0 when the key is absent.
        Map<String, DynamicObject> existCostObjectMap = getMatUseContext().getExistCostObjectMap();
        StringBuilder costObjectKey = new StringBuilder();
        // Both ids are read as text and concatenated to match the sourceProductMap key format.
        long productId = sourceProductMap.get(srcBillEntryRow.getString("manubillid").concat(srcBillEntryRow.getString("manuentryid")));
        // 四个条件找成本核算对象
        costObjectKey.append(CostObjectEnum.BIZTYPE_PZ.getValue()).append("@").append(
            getMatUseContext().getMatUseArgs().getAcctOrgId()).append("@").append(costCenterId).append("@")
            .append(productId);
        DynamicObject existCostObject = existCostObjectMap.get(costObjectKey.toString());
        return existCostObject == null ? 0L : existCostObject.getLong("id");
    }

}

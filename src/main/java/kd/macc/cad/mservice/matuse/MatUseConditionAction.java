/*
 * Prepares the shared context for material-usage collection: it reads the run arguments, checks a
 * specific permission, and works out which cost centers take part. Those cost centers are narrowed
 * by system parameters and data rules. For them it loads cost-object rules, groups the centers by
 * rule business type, and fills the import-scope dates, the work-center map and the
 * cost-center-to-business-unit map. On failure doExecute writes a tip into the response info,
 * reports final progress and clears the continue flag. On success it may generate cost objects.
 * Other helpers take existing cost objects, nested by org and then cost center, and narrow them by
 * system parameters and data rules to one object per production-order entry.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * Runs as one action over the shared material-use context: every result is written into context
 * maps rather than returned.
 */
public class MatUseConditionAction extends AbstractMatUseAction {
    private static final Log logger = LogFactory.getLog(MatUseConditionAction.class);
    /**
     * Bill codes that count as a production-order range; a matcollectrange value containing any
     * one of them qualifies an org in filterCostObjectBySysParam.
     */
    private static String[] bill = {"PRO_GET", "PRO_FALLBACK", "PRO_ADD"};
    /**
     * Business-type codes read from a cost-object rule's biztype; they are both the switch labels
     * and the keys of the context cost-center map.
     */
    private static final String RO = "RO";
    private static final String SO = "SO";
    private static final String PZ = "PZ";
    private static final String FL = "FL";

    @Override
    protected void doExecute() {
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        Long acctOrgId = matUseArgs.getAcctOrgId();
        List<Long> costCenterIds = matUseArgs.getCostCenterIds();
        List<Long> manuOrgIds = matUseArgs.getManuOrgs();
        String appNum = matUseArgs.getAppNum();
        String importType = matUseArgs.getImportType();
        // 进度
        int totalNum = "aca".equals(appNum) ? 24 : 16;
        refreshProgress(ResManager.loadKDString("构建条件，归集开始。",
              "MatUseConditionAction_5",
              "macc-cad-mservice", new Object[0]), 1, totalNum, false);

        List<Long> mftOrderEntryIds = matUseArgs.getMftOrderEntryIds();
        Map<String, String> responseInfo = getMatUseContext().getResponseInfo();

        // 从系统参数中查询出哪种单据维度下维度下不进行物料耗用量归集
        // 根据会计主体，当前执行的核算
        Map<String, Map<String, Set<Long>>> notNeedCollectBillBizIdsMap =
              SysParamHelper.getNotNeedCollectBillBizIdsMap(acctOrgId,
              "sca".equals(appNum) ?
                    "sca_matusecollect" :
                    "aca_matusecollect", appNum);

        // Copies the per-dimension bill sets that must not be collected into the context, so they
        // stay available after this method returns.
        getMatUseContext().getNotNeedCollectBillBizIdsMap().putAll(notNeedCollectBillBizIdsMap);

        logger.info("材料耗用量归集覆盖引入-参数：" + acctOrgId + "#" + manuOrgIds.size() + "#"
              + costCenterIds.size() + "#" + importType + "#" + appNum);

        // 校验权限，如果没有权限，要给出提示
        if (!checkPerm(appNum, responseInfo)) {
            // checkPerm has already put an error message into responseInfo; this adds a separate
            // tip entry to the same map.
            MsgUtils.putMsg2Map("tip",
                  ResManager.loadKDString("没有权限，引入失败。",
                        "MatUseConditionAction_0",
                        "macc-cad-mservice", new Object[0]), responseInfo);
            refreshProgress(ResManager.loadKDString("操作完成，归集结束。",
                  "MatUseConditionAction_6",
                  "macc-cad-mservice", new Object[0]), -1, 0, false);
            // Both failure paths end the same way: tip message, final progress report, then the
            // context is marked not to continue and the method returns.
            getMatUseContext().setContinueExecute(false);
            return;
        }

        // 成本中心和工作中心映射关系
        Map<Long, Long> workCenterMap = getMatUseContext().getWorkCenterMap();

        // 管理组织存放的变量
        List<Long> adminOrgList = new ArrayList<>(8);

        // 构建成本中心和事业部对应关系
        Map<Long, List<Long>> costCenterBizUnitMap =
              getCostCenterBizUnitMap(acctOrgId, costCenterIds, appNum, workCenterMap, adminOrgList);
        // Null comes back only when cost centers remain after filtering but no cost-object rule
        // exists for them; an empty map (no cost centers left) is not null and execution goes on.
        if (costCenterBizUnitMap == null) {
            MsgUtils.putMsg2Map("tip",
                  ResManager.LoadKDString(ResManager.loadKDString("没有可用的成本核算对象规则。", "MatUseConditionAction_1",
                        "macc-cad-mservice", new Object[0]),
                        "BuildConditionAction_0"), getMatUseContext().getResponseInfo());
            refreshProgress(ResManager.loadKDString("操作完成，归集结束。",
                  "MatUseConditionAction_6",
                  "macc-cad-mservice", new Object[0]), -1, 0, false);
            getMatUseContext().setContinueExecute(false);
            return;
        }
        getMatUseContext().getCostCenterBizUnitMap().putAll(costCenterBizUnitMap);
        // Cost objects are generated automatically only for a broad run, with neither specific
        // order entry ids nor a collect-param map given. The background parameter defaults to "1",
        // so generation is on unless it is set to something else.
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds) && CadEmptyUtils.isEmpty(
              matUseArgs.getCollectParamMap())) {
            // 参数，系统参数，权限等条件校验通过后，自动生成成本核算对象
            if ("1".equals(
                  CadBgParamUtils.getCadBgParamForString("autoGenCostObject",
                        "1"))) {
                // Passes the cost-center list object taken from the args. When that list was
                // non-empty, getCostCenterBizUnitMap has already narrowed it in place through
                // retainAll and removeAll.
                CostObjectService.generateCostObject(acctOrgId, costCenterIds,
                      matUseArgs.getManuOrgs(),
                      null, appNum, getMatUseContext().getCollectReport());
            }
        }


    }


    /**
     * Asks the permission service whether the current request user holds the fixed permission item
     * on this app's collect entity. On a no it records an error message and returns false.
     */
    private boolean checkPerm(String appId, Map<String, String> responseInfo) {
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                appId, this.getEntity(appId), "47156aff000000ac");
        if (!hasPerm) {
            MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString(
                    "没有操作权限。", "MatUseConditionAction_4", "macc-cad-mservice", new Object[0])), responseInfo);
            return false;
        }
        return true;
    }

    /**
     * Maps the app number to its collect entity. Only "aca" yields aca_matusecollect; "sca", null
     * and any other value all yield sca_matusecollect.
     */
    private String getEntity(String appNum) {
        if ("sca".equals(appNum)) {
            return "sca_matusecollect";
        } else {
            return "aca".equals(appNum) ? "aca_matusecollect" : "sca_matusecollect";
        }
    }


    /**
     * 构建出来成本中心和事业部对应的关系
     *
     * @param workCenterMap 成本中心和工作中心映射关系
     */
    private Map<Long, List<Long>> getCostCenterBizUnitMap(Long acctOrgId, List<Long> costCenterIds, String appId,
                                                          Map<Long, Long> workCenterMap, List<Long> adminOrgList) {
        // Stays empty and is returned as-is when no cost center survives the filters; that differs
        // from the null returned when rules are missing.
        Map<Long, List<Long>> costcenterBizunitMap = new HashMap<>();
        // 查询成本中心，成本中心依赖会计主体
        if (CadEmptyUtils.isEmpty(costCenterIds)) {
            // With no cost centers given, every cost center of the accounting org with orgduty 4
            // is loaded, capped at 9999 keys. The parameter is then rebound to a new list, so the
            // caller's list is not touched in this case.
            QFilter orgDutyFilter = new QFilter("orgduty", "=", 4L);
            QFilter orgFilter = new QFilter("accountorg", "=", acctOrgId);
            List<Object> allCostCenterIds = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", new QFilter[]{orgFilter, orgDutyFilter}, null, 9999);
            costCenterIds = new ArrayList<>(10);
            for (Object costCenterId : allCostCenterIds) {
                costCenterIds.add((Long) costCenterId);
            }
        }
        // 过滤系统参数中选择了内部系统引入的成本中心
        List<Long> sysImpCostCenterIds = filterByAddWay(costCenterIds, acctOrgId, appId);
        // An empty result means no data rule restricts the user, so the list is filtered only when
        // the set has entries.
        Set<Long> dyDataRuleCostCenterIds = ImportServiceHelper.getDyDataRuleCostCenter(Long.parseLong(RequestContext.get().getUserId()), appId,
                getEntity(appId), "4730fc9f000003ae", Collections.singletonList(acctOrgId));
        if (!CadEmptyUtils.isEmpty(dyDataRuleCostCenterIds)) {
            // 过滤掉不在数据规则范围内的成本中心
            List<Object> notInDataRules = new ArrayList<>(10);
            sysImpCostCenterIds.forEach(p -> {
                // Ids not covered by the data rule are gathered first and removed afterwards,
                // because removing inside forEach would modify the list while it is being
                // iterated.
                if (!dyDataRuleCostCenterIds.contains(Long.parseLong(p.toString()))) {
                    notInDataRules.add(p);
                }
            });
            if (! CadEmptyUtils.isEmpty(sysImpCostCenterIds)) {
                sysImpCostCenterIds.removeAll(notInDataRules);
            }
        }

        // When nothing survives filtering, no rule, grouping, scope or business-unit work is done
        // and the empty map is returned.
        if (!CollectionUtils.isEmpty(sysImpCostCenterIds)) {
            // 查询成本核算对象规则
            Map<String, DynamicObject> rulesMap = CostObjectHelper.getRulesMap(acctOrgId, sysImpCostCenterIds);
            if (CadEmptyUtils.isEmpty(rulesMap)) { // 如果该会计主体维度下没有找到成本核算对象规则数据，就直接返回
                return null;
            }

            // Rules are shared through the context keyed exactly as getRulesMap built them, so
            // later lookups must use the same key scheme.
            getMatUseContext().getCostObjectRuleMap().putAll(rulesMap);

            // 按照业务类型对成本中心分组，为了后续单据关联成本核算对象时，只关联当前成本中心的规则
            Map<String, List<Long>> costCenterMap = getMatUseContext().getCostCenterMap();
            List<Long> roCostCenter = new ArrayList<>();
            List<Long> soCostCenter = new ArrayList<>();
            List<Long> pzCostCenter = new ArrayList<>();
            List<Long> flCostCenter = new ArrayList<>();
            sysImpCostCenterIds.forEach(costCenterId -> {
                // The rule key is the org id text followed by the cost center id, with the org id
                // alone as fallback. For example, org 100 and cost center 7 first try "1007", then
                // "100".
                DynamicObject costObjectRule = rulesMap.get(String.valueOf(acctOrgId) + costCenterId);
                if (costObjectRule == null) { // 当前成本中心，没有成本核算对象规则，取会计主体的规则
                    costObjectRule = rulesMap.get(String.valueOf(acctOrgId));
                }
                if (costObjectRule != null) {
                    String bizType = costObjectRule.getString("biztype");
                    // A rule whose biztype matches none of the four codes leaves its cost center
                    // out of every group; a cost center with no rule at all is skipped too.
                    switch (bizType) {
                        case RO:
                            roCostCenter.add(costCenterId);
                            break;
                        case SO:
                            soCostCenter.add(costCenterId);
                            break;
                        case PZ:
                            pzCostCenter.add(costCenterId);
                            break;
                        case FL:
                            flCostCenter.add(costCenterId);
                            break;
                        default:
                            break;
                    }
                }
            });
            // All four groups are always written, even when empty, replacing any lists stored
            // earlier under the same keys.
            costCenterMap.put(RO, roCostCenter);
            costCenterMap.put(SO, soCostCenter);
            costCenterMap.put(PZ, pzCostCenter);
            costCenterMap.put(FL, flCostCenter);

            // 查询引入周期
            List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(acctOrgId, appId);
            getMatUseContext().getOrgImportScopeDate().put(acctOrgId, importScopeDate);
            // workCenterMap is the context's own map passed in by doExecute, so entries added here
            // are visible through the context.
            workCenterMap.putAll(CostCenterHelper.getWorkCenterAndCostCenter(sysImpCostCenterIds, importScopeDate));

            // 查询工作中心
            CostCenterHelper.getWorkCenter(sysImpCostCenterIds, importScopeDate, getMatUseContext().getCollectReport());

            // 查询管理组织
            adminOrgList.addAll(CostCenterHelper.getAdminOrg(sysImpCostCenterIds, importScopeDate, getMatUseContext().getCollectReport()));

            // Only source-map entries whose source type is bos_org and that fall inside the import
            // periods are read; each entry's source data is taken as a business-unit id.
            QFilter costCenterFilter = new QFilter("costcenter", "in", sysImpCostCenterIds);
            QFilter sourcetypeFilter = new QFilter("entryentity.sourcetype", "=", "bos_org");
            QFilter dateFilter = CostCenterHelper.getImportScopeDateFilter(importScopeDate);
            DynamicObjectCollection centerSourceMap = QueryServiceHelper.query("bos_costcentersourcemap",
                    "id,costcenter,entryentity.sourcedata",
                    new QFilter[]{costCenterFilter, sourcetypeFilter, dateFilter});

            for (DynamicObject sourceMap : centerSourceMap) {
                Long costCenterId = sourceMap.getLong("costcenter");
                Long bizUnitId = sourceMap.getLong("entryentity.sourcedata");
                // A cost center with several matching entries gets several business units, in
                // query order, and repeated ids are kept.
                costcenterBizunitMap.computeIfAbsent(costCenterId, s -> new ArrayList<>()).add(bizUnitId);
            }
            getMatUseContext().getCollectReport().logOrgMap(costcenterBizunitMap);
        }
        return costcenterBizunitMap;
    }

    /**
     *
     * @param costCenters 成本中心的主键
     * @param orgId 核算主体的主键
     * @param appId 执行的核算
     * @return 返回系统参数中本业务单元下设置了内部系统引入的成本中心主键
     */
    private List<Long> filterByAddWay(List<Long> costCenters, Long orgId, String appId) {

        // aca skips the collect-way filter and gets its input list back unchanged.
        if ("aca".equals(appId)) { // aca不过滤
            return costCenters;
        }
        // 通过系统参数过滤出系统内部引入的成本中心
        List<Object> centers = getCostCenterByCollectWay(Lists.newArrayList(orgId), "matcollectway",
                "INNERSYSIMPORT", appId);
        // Keeps only ids also found in the parameter result, mutating the passed list. For
        // example, [1, 2, 3] against [2, 3, 9] leaves [2, 3].
        costCenters.retainAll(centers);
        return costCenters;
    }


    /**
     * 查询内部系统引入的成本中心
     *
     * @param acctOrgIds 会计主体id
     * @param collectWayKey 维度标识
     * @param collectWay 维度
     * @param appId 应用
     */
    public List<Object> getCostCenterByCollectWay(List<Long> acctOrgIds, String collectWayKey,
                                                  String collectWay, String appId) {
        // May hold duplicates, because one cost center can come both from its own parameter row
        // and from an org-wide row.
        List<Object> ids = new ArrayList<>();
        QFilter orgFilter = null;
        if (CollectionUtils.isEmpty(acctOrgIds)) {
            // An empty or null org list turns into accountorg > 0, so parameters of every
            // accounting org are read.
            orgFilter = new QFilter("accountorg", ">", 0);
        } else {
            orgFilter = new QFilter("accountorg", "in", acctOrgIds);
        }
        QFilter wayFitler = new QFilter(collectWayKey, "=", collectWay);
        QFilter appFilter = new QFilter("appnum", "=", appId);
        DynamicObjectCollection params = QueryServiceHelper.query("cad_sysparam", "accountorg,costcenter",
                new QFilter[]{orgFilter, wayFitler, appFilter});
        for (DynamicObject param : params) {
            Object costcenter = param.get("costcenter");
            Object accountorg = param.get("accountorg");
            // A row whose cost center is null or 0 applies to the whole org and is expanded into
            // all of that org's cost centers.
            if (costcenter != null && (Long) costcenter != 0) {
                ids.add(costcenter);
            } else {
                List<Object> costcenters = getAllCostCenterByAcctOrg(accountorg);
                ids.addAll(costcenters);
            }
        }
        return ids;
    }


    private List<Object> getAllCostCenterByAcctOrg(Object acctOrgId) {
        // Unlike the default lookup in getCostCenterBizUnitMap, this has no orgduty condition and
        // a much higher cap.
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("bos_costcenter",
                new QFilter[]{new QFilter("accountorg", "=", acctOrgId)},
                null, 9999999);

        return primaryKeys;
    }

    /**
     * 查询会计主体的名称
     */
    private String getOrgName(Long orgId) {
        // Reads the org's name field straight off the single row returned for that id.
        return QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", orgId)})
                .getString("name");
    }

    /**
     * 查询数据库中已经存在的成本核算对象
     */
    private DynamicObjectCollection getExistCostObjects(Long orgId, Set<Long> impCostCenters,
                                                        List<Long> proBillEntryIds,
                                                        String manuorg) {
        // Org, cost-center and manufacturing-org conditions are added only when given; manuorg
        // arrives as text and is parsed to a Long.
        List<QFilter> qfList = new ArrayList<>();
        if (orgId != null) {
            qfList.add(new QFilter("org", "=", orgId));
        }
        if (impCostCenters != null) {
            qfList.add(new QFilter("costcenter", "in", impCostCenters));
        }
        if (!CadEmptyUtils.isEmpty(manuorg)) {
            qfList.add(new QFilter("manuorg", "=", Long.valueOf(manuorg)));
        }
        // The status, source-type and probill conditions always apply, so only cost objects with
        // status C, sotype PB and one of the given production-order entries are returned.
        qfList.add(new QFilter("billstatus", "=", "C"));
        qfList.add(new QFilter("sotype", "=", "PB"));
        qfList.add(new QFilter("probill", "in", proBillEntryIds));
        return QueryServiceHelper.query("cad_costobject",
              "id, org, manuorg, costcenter, probill, srcbillnumber, srcbillrow", qfList.toArray(new QFilter[0]));
    }

    /**
     * 将已经存在的成本核算对象根据会计主体和成本中心维度组装
     */
    private void wrapCostObjectCollection(DynamicObjectCollection existCostObjects,
                                          Map<Long, Map<Long, List<DynamicObject>>> costObjectToOrgMap,
                                          Set<Long> costCenterIds) {
        // Builds org to cost center to list-of-cost-objects, and also adds each cost center id
        // into the caller's set for the system-parameter filtering below.
        existCostObjects.forEach(e -> {
            Long orgId = e.getLong("org");
            Long costCenterId = e.getLong("costcenter");
            // 会计主体维度
            Map<Long, List<DynamicObject>> costCenter2CostObjectMap = costObjectToOrgMap.computeIfAbsent(orgId,
                  s -> new HashMap<>());
            // 成本中心维度
            costCenter2CostObjectMap.computeIfAbsent(costCenterId, s -> new ArrayList<>()).add(e);
            // 收集成本中心的id
            costCenterIds.add(costCenterId);
        });
    }

    /**
     * 过滤系统参数中没有设置系统内部引入的数据，并且还需要过滤成本核算对象范围的系统参数中范围没有设置生产订单
     */
    private Map<Long, Map<Long, List<DynamicObject>>> filterCostObjectBySysParam(
          Map<Long, Map<Long, List<DynamicObject>>> costObjectToOrgMap, Set<Long> costCenterIds, String appId) {
        // 系统参数的过滤条件
        List<QFilter> sysParamQf = new ArrayList<>();

        // 过滤系统参数中维度不是内部系统引入的成本中心
        sysParamQf.add(new QFilter("appnum", "=", appId));
        // The first pass finds cost centers whose parameters for this app use a collect way other
        // than internal import.
        sysParamQf.add(new QFilter("matcollectway", "!=", "INNERSYSIMPORT"));
        sysParamQf.add(new QFilter("costcenter", "in", costCenterIds));

        DynamicObjectCollection sysParamsToNotSysImp = QueryServiceHelper.query("cad_sysparam",
              "costcenter", sysParamQf.toArray(new QFilter[0]));

        Set<Long> notSysImpCostCenterIds = new HashSet<>(16);

        sysParamsToNotSysImp.forEach(e -> {
            notSysImpCostCenterIds.add(e.getLong("costcenter"));
        });

        // 剔除成本核算对象根据系统参数中的成本中心过滤的数据，不是内部系统引入的成本中心
        costCenterIds.removeAll(notSysImpCostCenterIds);

        // The filter list is reused, so it must be cleared before the second query is built.
        sysParamQf.clear();

        // 过滤系统参数中维度是内部系统引入的成本中心
        sysParamQf.add(new QFilter("appnum", "=", appId));
        sysParamQf.add(new QFilter("matcollectway", "=", "INNERSYSIMPORT"));
        // Cost center 0 stands for an org-wide parameter row, so those rows are matched as well as
        // rows for the remaining cost centers.
        sysParamQf.add(new QFilter("costcenter", "in", costCenterIds)
              .or("costcenter", "=", Long.valueOf(0L)));
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam",
              "accountorg AS org, costcenter, matcollectrange", sysParamQf.toArray(new QFilter[0]));

        // 以业务单元建立系统参数的映射关系，在根据会计主体过滤系统参数之后运行
        Map<Long, DynamicObject> sysPamraToOrgMap = new HashMap<>(16);

        sysParams.forEach(e -> {
            // Keyed by org only: when an org has several matching rows, the later row replaces the
            // earlier one and only one range is checked per org.
            sysPamraToOrgMap.put(e.getLong("org"), e);
        });

        // 过滤会计主体下的成本核算对象
        Set<String> billNums = new HashSet<>(Arrays.asList(bill));

        Set<Long> costCenters = new HashSet<>();

        Map<Long, Map<Long, List<DynamicObject>>> costObjectQfSysParamMap = new HashMap<>(16);

        // 迭代
        for (Map.Entry<Long, Map<Long, List<DynamicObject>>> orgToCostObjectMapEntry : costObjectToOrgMap.entrySet()) {
            // 获取会计主体
            Long orgId = orgToCostObjectMapEntry.getKey();
            // 获取存在系统参数的会计主体
            DynamicObject sysParam = sysPamraToOrgMap.get(orgId);
            if (sysParam == null) {
                continue; // 会计主体不存在系统参数中，过滤
            }
            // 过滤单据类型类型
            String matcollectrange = sysParam.getString("matcollectrange");
            // The range is a comma-separated list of bill codes. For example, "PRO_GET,OTHER"
            // contains PRO_GET, so the org counts as a production-order range.
            String[] ranges = matcollectrange.split(",");
            // 判断是否包含生产订单
            boolean isProRange = false;
            for (String range : ranges) {
                if (billNums.contains(range)) {
                    isProRange = true;
                    break;
                }
            }
            if (isProRange) {
                //这里过滤成本中心，将成本中心被业务单元设置为内部系统引入的成本中心过滤出来
                Map<Long, List<DynamicObject>> costCenterToMap = orgToCostObjectMapEntry.getValue();
                for (Map.Entry<Long, List<DynamicObject>> costCenterToMapEntry : costCenterToMap.entrySet()) {
                    Long costCenterId = costCenterToMapEntry.getKey();
                    // Cost centers dropped in the first pass, or never collected, are skipped even
                    // when their org qualifies.
                    if (!costCenterIds.contains(costCenterId)) {
                        continue;
                    }
                    Map<Long, List<DynamicObject>> costCenter2CostObjectMap =
                          costObjectQfSysParamMap.computeIfAbsent(orgId,
                                s -> new HashMap<>());
                    // The cost-object lists are placed into the result without copying.
                    costCenter2CostObjectMap.put(costCenterId, costCenterToMapEntry.getValue());
                    costCenters.add(costCenterId);
                }
            }
        }
        logger.info("成本核算对象的成本中心列表:" + costCenters);
        return costObjectQfSysParamMap;
    }


    /**
     * 主体内 成本中心 生产订单分录行 对应唯一的成本核算对象
     */
    private Map<Long, DynamicObject> filterCostObjectByDataRule(Map<Long, Map<Long, List<DynamicObject>>> costObjectQfSysParamMap, String appId) {
        // 收集会计主体集合
        Set<Long> sysImpOrgIds = costObjectQfSysParamMap.keySet();
        // Data rules are read for every org that survived the system-parameter filter, in one
        // call.
        List<Long> sysImpOrgIdList = new ArrayList<>(sysImpOrgIds);
        Set<Long> dataRuleCostCenterIds = ImportServiceHelper.getDyDataRuleCostCenter(Long.parseLong(RequestContext.get().getUserId()), appId,
                getEntity(appId), "4730fc9f000003ae", sysImpOrgIdList);
        logger.info("数据规则设置的成本中心过滤,成本中心范围:" + dataRuleCostCenterIds);

        // key为生产订单，value为系统参数过滤出来的成本核算对象
        Map<Long, DynamicObject> mfgEntryIdToCostObjectMap = new HashMap<>(16);

        // 维度下成本中心----会计主体
        for (Map<Long, List<DynamicObject>> costCenterToMap : costObjectQfSysParamMap.values()) {
            // 维度下，会计主体-----生产订单
            for (Map.Entry<Long, List<DynamicObject>> costCenterToMapEntry : costCenterToMap.entrySet()) {
                Long costCenterId = costCenterToMapEntry.getKey();
                // 用数据规则中的成本中心过滤
                if (dataRuleCostCenterIds.isEmpty() || dataRuleCostCenterIds.contains(costCenterId)) {
                    List<DynamicObject> costObjects = costCenterToMapEntry.getValue();
                    // 生产订单分录行--成本核算对象(多个成本核算对象对应的是同一个生产订单分录行id，后面的会把前面的覆盖掉)
                    for (DynamicObject costObject : costObjects) {
                        // Keyed by the production-order entry id. When several cost objects share
                        // one entry, the one iterated last wins, and the order follows the hash
                        // maps being walked.
                        mfgEntryIdToCostObjectMap.put(costObject.getLong("probill"), costObject);
                    }
                }
            }
        }
        return mfgEntryIdToCostObjectMap;
    }


}

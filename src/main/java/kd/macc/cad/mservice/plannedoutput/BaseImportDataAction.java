/*
 * Builds planned-output collection bills (cad_plannedoutputbill) from production orders,
 * outsourced orders, their change and split logs, and completed-output collection bills, and
 * reconciles them with bills already stored. Source queries such as getAllManuBill also load the
 * order logs into the context's log maps. The dealExists* methods and dealExitsData then compare
 * stored bills with fresh source data by string fingerprints, deleting stale bills and filling
 * change maps; getPlannedBillBySrcBill, getPlannedBillByFactned and generateMftOrderLogs turn the
 * results into new or updated bill objects, and save persists them. State crosses methods through
 * getPlannedContext(): the add, update and delete counters, the list of bills to save, change
 * records, the collect report and the log maps. Stored bills that match current source data are
 * removed from idEntryIdCompleteMap as they are handled, so what remains there is what
 * deletePlannedBillForNoSrource deletes.
 */
package kd.macc.cad.mservice.plannedoutput;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.MftOrderLog;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Base for planned-output import actions. Its protected helpers are called by subclasses, and its
 * own doExecute only checks that the production-order metadata can be read. Instances hold no
 * state of their own; everything they produce goes into the context returned by
 * getPlannedContext().
 */
public class BaseImportDataAction extends AbstractPlannedAction {
    private static final Log logger = LogFactory.getLog(BaseImportDataAction.class);
    /**
     * Entity numbers for a production order, its change log and its split log. dealExistsManu
     * picks this array when the first source row carries sotype "PB", which getAllManuBill writes
     * into every row it selects.
     */
    private static final String[] pomAndLog = {"pom_mftorder","pom_xmftorderlog","pom_mftorder_splitlog"};
    /**
     * Counterpart of pomAndLog for outsourced orders, whose rows are tagged "WPB". The split-log
     * number om_mftorder_splitog is the same literal used by getAllOutSourceManuBill,
     * setChangeAndSplitLog, getExistsCompletBill and generateMftOrderLogs, so a change here has to
     * be made in all of them.
     */
    private static final String[] omAndLog = {"om_mftorder","om_xmftorderlog","om_mftorder_splitog"};
    /**
     * Permission probe: loading the metadata of pom_mftorder_f7 throws when the current user may
     * not read it. The exception is logged and an "error" entry is put into the context's response
     * info so the caller can show the reason. On success the method does nothing else.
     */
    @Override
    protected void doExecute() {


        try {
            // Called only for its side effect of throwing; the returned metadata is not used.
            MetadataServiceHelper.getDataEntityType("pom_mftorder_f7");
        } catch (Exception e) {
            logger.error("生产工单没有权限", e);
            getPlannedContext().getResponseInfo().put("error", ResManager.loadKDString("生产工单没有权限查看，请联系管理员。", "BaseImportDataAction_0", "macc-cad-mservice", new Object[0]));
            return;
        }


    }
    /**
     * 获取所有的待建计划产量归集单根据日志
     * */
    protected DynamicObjectCollection getAllManuBill(Long accountOrg, List<Long> costCenters,List<Long> manuOrgs, String appNum,List<Long>mftorderentryids, Map<String, Object> collectParamMap) {
        // Queries production-order entries that belong to the given cost centers and import
        // window. As a side effect it loads their change and split logs into the context's
        // createPlanDataByLogMap. Filters are collected in a list and passed together, so every
        // one of them must hold for a row to be returned.
        List<QFilter> filters = new ArrayList<>();
        // Import date ranges configured for this account org. The same list goes to each
        // CostCenterHelper call, so work centers, orgs and admin orgs are all resolved for the
        // same periods.
        List<Map<String, Date>> importScopeDate = getPlannedContext().getOrgImportScopeDate().get(accountOrg);
        List<Long> workCenter = CostCenterHelper.getWorkCenter(costCenters, importScopeDate, getPlannedContext().getCollectReport());
        List<Long> entryIds = CostCenterHelper.getOrderEntryIds(workCenter);
        List<Long> orgs = CostCenterHelper.getBosOrgs(costCenters, importScopeDate, getPlannedContext().getCollectReport());
        List<Long> adminOrgIds = CostCenterHelper.getAdminOrg(costCenters, importScopeDate, getPlannedContext().getCollectReport());
        // Builds an OR of entry-id, org and admin-org matches from the cost centers' sources; it
        // comes back null when none of them is configured.
        QFilter wcOrOrgOrAoQF = CostObjectHelper.getWcOrOrgOrAoQFByWay(entryIds, orgs, adminOrgIds,true);
        // Second way an order can match: an entry produced at one of the cost centers' work
        // centers whose transaction type is not a procedure type.
        QFilter subQF = new QFilter("treeentryentity.workcenter", "in", workCenter).and(new QFilter("transactiontype.isprocedure", "=", false));
        // With no source filter and no work center the cost centers have no configured source. A
        // REMIND status is logged, but the query below still runs with subQF alone.
        if(wcOrOrgOrAoQF == null && (workCenter == null ||workCenter.isEmpty())){
            getPlannedContext().getCollectReport().logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("成本中心未设置来源，成本中心获取生产工单结束。","BaseImportDataAction_1","macc-cad-mservice",new Object[0]));
        }
        // A row passes if it matches either route. For example, a cost center tied only to org 10
        // gives "org matches 10 OR work center in the empty list", so only the org branch can
        // match.
        if (wcOrOrgOrAoQF == null){
            wcOrOrgOrAoQF = subQF;
        } else {
            wcOrOrgOrAoQF = wcOrOrgOrAoQF.or(subQF);
        }
        filters.add(wcOrOrgOrAoQF);
        // When the caller asks for specific entries, only those entries are returned, on top of
        // all the other filters.
        if(!CadEmptyUtils.isEmpty(mftorderentryids)){
            filters.add(new QFilter("treeentryentity.id", "in", mftorderentryids));
        }
        // Optional collection window on beginbookdate, inclusive at both ends. It is applied only
        // when the map holds both startDate and endDate, so a map with just one bound adds
        // nothing.
        if(!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate")!=null && collectParamMap.get("endDate")!=null){
            QFilter collectTimeQFilter = new QFilter("treeentryentity.beginbookdate", ">=", collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter("treeentryentity.beginbookdate", "<=", collectParamMap.get("endDate")));
            filters.add(collectTimeQFilter);

        }
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            filters.add(new QFilter("org", "in", manuOrgs));
        }
        // Transaction types excluded for cost objects and for planned output are merged into one
        // set. The set is stored on the collect report and filtered out with "not in" only when it
        // is not empty.
        Set<Long> notNeedCollectBillBizIdsForCo = SysParamHelper.getNotNeedCollectBillBizIds(accountOrg, "cad_costobject", "pom_mftorder", "bizsettingentry.transactiontype.fbasedataid.id", appNum);
        Set<Long> notNeedCollectBillBizIdsForPo = SysParamHelper.getNotNeedCollectBillBizIds(accountOrg, "cad_plannedoutputbill", "pom_mftorder", "bizsettingentry.transactiontype.fbasedataid.id", appNum);
        notNeedCollectBillBizIdsForPo.addAll(notNeedCollectBillBizIdsForCo);
        getPlannedContext().getCollectReport().setTransactionTypes(notNeedCollectBillBizIdsForPo);
        //排除不需要归集的事务类型
        if (!CadEmptyUtils.isEmpty(notNeedCollectBillBizIdsForPo)){
            filters.add(new QFilter("transactiontype", "not in", notNeedCollectBillBizIdsForPo));
        }
        // The system parameter object is read once and reused for the time scope and for the log
        // queries at the end of the method.
        DynamicObject sysParamDynamicObject = SysParamHelper.getSysParamDynamicObject(accountOrg, appNum);

        // Import window on beginbookdate taken from the system parameters. It is also stored on
        // the collect report through setTimeQf.
        QFilter timeQf = SysParamHelper.getImportTimeScope("treeentryentity.beginbookdate",sysParamDynamicObject, getPlannedContext().getCollectReport(), accountOrg.longValue(), appNum);
        filters.add(timeQf);
        getPlannedContext().getCollectReport().setTimeQf(timeQf);
        logger.info("计划数量归集内部系统引入-查找生产工单条件："+filters.toArray());
        // Several fields are selected twice under different aliases: entry id as nodeId and
        // entryId, seq as seq and entryseq, material master as matmasterid and material, bom
        // version as bom and bomversion, auxproperty as auxpty and auxproperty. Later code reads
        // each of these names. The constant 'PB' marks every row as a production-order row for
        // dealExistsManu. beginbookdate is exposed as transmittime and planbaseqty as qty, the
        // names getJoinManuInfo reads.
        String selectFields1 = "id,billno,billtype.billformid AS billtype,org,createtime,treeentryentity.id AS nodeId,treeentryentity.pid AS pnodeId,treeentryentity.id AS entryId,"
                + "treeentryentity.seq AS seq,treeentryentity.seq AS entryseq,treeentryentity.producttype AS producttype,treeentryentity.producedept AS producedept,"
                +"treeentryentity.material.masterid AS matmasterid,treeentryentity.material.masterid AS material,treeentryentity.material.masterid.number AS materialNumber,"+
                "treeentryentity.material.masterid.name AS materialName,treeentryentity.material.masterid.modelnum AS materialModelnum,"+
                "treeentryentity.material.masterid.isenablematerialversion AS isenablematerialversion,"+
                 "treeentryentity.bomid.version AS bom,treeentryentity.bomid.version AS bomversion,treeentryentity.bomid AS bomid,treeentryentity.planendtime AS planendtime,"
                +"treeentryentity.baseunit AS unit,treeentryentity.auxproperty AS auxpty,treeentryentity.auxproperty AS auxproperty,treeentryentity.planstatus AS planstatus,treeentryentity.bizstatus AS bizstatus,"+
                "treeentryentity.taskstatus AS taskstatus,treeentryentity.closetime AS closetime,"
                +"treeentryentity.closebookdate AS closebookdate,treeentryentity.beginbookdate AS transmittime,treeentryentity.planbaseqty AS qty,"
                +"treeentryentity.workcenter AS workcenter,treeentryentity.configuredcode AS configuredcode,treeentryentity.tracknumber AS tracknumber,'PB' AS sotype,"
                +"transactiontype.isprocedure AS isprocedure,transactiontype.isrework AS isrework";

        DynamicObjectCollection srcs = QueryServiceHelper.query("pom_mftorder",selectFields1, filters.toArray(new QFilter[0]));
        Map<String, Set<MftOrderLog>> createPlanDataByLogMap = getPlannedContext().getCreatePlanDataByLogMap();
        // Order ids and entry ids of the returned rows. They decide which log rows attach to these
        // orders and which go to the context's separate diff-date map.
        HashSet<Long> srcIdSet = new HashSet<>(srcs.size());
        HashSet<Long> srcEntryIdSet = new HashSet<>(srcs.size());
        for (DynamicObject src : srcs) {
            srcIdSet.add( src.getLong("id"));
            srcEntryIdSet.add( src.getLong("entryId"));
        }
        // Must run after the id sets are complete. Change logs come from pom_xmftorderlog and get
        // source "6"; split logs come from pom_mftorder_splitlog and get source "7". Both write
        // into the shared log map held by the context.
        getChangeLogDataToCreatePlanDataByLogMap(createPlanDataByLogMap, sysParamDynamicObject, srcIdSet, srcEntryIdSet, "pom_xmftorderlog",manuOrgs,mftorderentryids,accountOrg,appNum,collectParamMap);
        getSplitLogDataToCreatePlanDataByLogMap(createPlanDataByLogMap, sysParamDynamicObject, srcIdSet, srcEntryIdSet, "pom_mftorder_splitlog",manuOrgs,mftorderentryids,accountOrg,appNum,collectParamMap);
        return srcs;
    }
    /**
     * 获取所有的待建计划产量归集单根据日志
     * */
    protected DynamicObjectCollection getAllOutSourceManuBill(Long accountOrg,List<Long> costCenters, List<Long> manuOrgs, String appNum,List<Long>mftorderentryids, Map<String, Object> collectParamMap) {
        // Same steps as getAllManuBill, for outsourced orders (om_mftorder). The CostCenterHelper
        // overloads here take no collect report, the time scope is built from the account org and
        // not stored on the report, every row is tagged 'WPB', and split logs are read only when
        // their entity exists.
        List<QFilter> filters = new ArrayList<>();
        List<Map<String, Date>> importScopeDate = getPlannedContext().getOrgImportScopeDate().get(accountOrg);
        List<Long> workCenter = CostCenterHelper.getWorkCenter(costCenters, importScopeDate);
        List<Long> entryIds = CostCenterHelper.getOrderEntryIds(workCenter);
        List<Long> orgs = CostCenterHelper.getBosOrgs(costCenters, importScopeDate);
        List<Long> adminOrgIds = CostCenterHelper.getAdminOrg(costCenters, importScopeDate);
        QFilter wcOrOrgOrAoQF = CostObjectHelper.getWcOrOrgOrAoQFByWay(entryIds, orgs, adminOrgIds,true);
        QFilter subQF = new QFilter("treeentryentity.workcenter", "in", workCenter).and(new QFilter("transactiontype.isprocedure", "=", false));
        // Same REMIND as for production orders, with the outsourced-order message; the query still
        // runs afterwards.
        if(wcOrOrgOrAoQF == null && (workCenter == null ||workCenter.isEmpty())){
            getPlannedContext().getCollectReport().logStatusChange(CollectStatus.REMIND, ResManager.loadKDString("成本中心未设置来源，成本中心获取委外工单结束。","BaseImportDataAction_2","macc-cad-mservice",new Object[0]));
        }
        if (wcOrOrgOrAoQF == null){
            wcOrOrgOrAoQF = subQF;
        } else {
            wcOrOrgOrAoQF = wcOrOrgOrAoQF.or(subQF);
        }
        filters.add(wcOrOrgOrAoQF);
        if(!CadEmptyUtils.isEmpty(mftorderentryids)){
            filters.add(new QFilter("treeentryentity.id", "in", mftorderentryids));
        }
        if(!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate")!=null && collectParamMap.get("endDate")!=null){
            QFilter collectTimeQFilter = new QFilter("treeentryentity.beginbookdate", ">=", collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter("treeentryentity.beginbookdate", "<=", collectParamMap.get("endDate")));
            filters.add(collectTimeQFilter);

        }
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            filters.add(new QFilter("org", "in", manuOrgs));
        }
        Set<Long> notNeedCollectBillBizIdsForCo = SysParamHelper.getNotNeedCollectBillBizIds(accountOrg, "cad_costobject", "om_mftorder", "bizsettingentry.transactiontype.fbasedataid.id", appNum);
        Set<Long> notNeedCollectBillBizIdsForPo = SysParamHelper.getNotNeedCollectBillBizIds(accountOrg, "cad_plannedoutputbill", "om_mftorder", "bizsettingentry.transactiontype.fbasedataid.id", appNum);
        notNeedCollectBillBizIdsForPo.addAll(notNeedCollectBillBizIdsForCo);
        getPlannedContext().getCollectReport().setTransactionTypes(notNeedCollectBillBizIdsForPo);
        //排除不需要归集的事务类型
        if (!CadEmptyUtils.isEmpty(notNeedCollectBillBizIdsForPo)){
            filters.add(new QFilter("transactiontype", "not in", notNeedCollectBillBizIdsForPo));
        }
        // Import window on beginbookdate from the account org's parameters. Unlike getAllManuBill,
        // it is not saved on the collect report.
        filters.add(SysParamHelper.getImportTimeScope(accountOrg, "treeentryentity.beginbookdate", appNum));
        logger.info("计划数量归集内部系统引入-查找委外工单条件："+filters.toArray());
        // Field list and aliases match the production-order query, so downstream methods read both
        // kinds of rows by the same names; only the 'WPB' tag differs.
        String selectFields2 = "id,billno,billtype.billformid AS billtype,org,createtime,treeentryentity.id AS nodeId,treeentryentity.pid AS pnodeId,treeentryentity.id AS entryId,"
                + "treeentryentity.seq AS seq,treeentryentity.seq AS entryseq,treeentryentity.producttype AS producttype,treeentryentity.producedept AS producedept,"
                +"treeentryentity.material.masterid AS matmasterid,treeentryentity.material.masterid AS material,treeentryentity.material.masterid.number AS materialNumber,"+
                "treeentryentity.material.masterid.name AS materialName,treeentryentity.material.masterid.modelnum AS materialModelnum,"+
                "treeentryentity.material.masterid.isenablematerialversion AS isenablematerialversion,"+
                "treeentryentity.bomid.version AS bom,treeentryentity.bomid.version AS bomversion,treeentryentity.bomid AS bomid,treeentryentity.planendtime AS planendtime,"
                +"treeentryentity.baseunit AS unit,treeentryentity.auxproperty AS auxpty,treeentryentity.auxproperty AS auxproperty,treeentryentity.taskstatus AS taskstatus,"
                +"treeentryentity.planstatus AS planstatus,treeentryentity.bizstatus AS bizstatus,treeentryentity.closetime AS closetime,"
                +"treeentryentity.closebookdate AS closebookdate,treeentryentity.beginbookdate AS transmittime,treeentryentity.planbaseqty AS qty,"
                +"treeentryentity.workcenter AS workcenter,treeentryentity.configuredcode AS configuredcode,treeentryentity.tracknumber AS tracknumber,'WPB' AS sotype,"
                +"transactiontype.isprocedure AS isprocedure,transactiontype.isrework AS isrework";

        DynamicObjectCollection omsrcs = QueryServiceHelper.query("om_mftorder",selectFields2, filters.toArray(new QFilter[0]));
        Map<String, Set<MftOrderLog>> createPlanDataByLogMap = getPlannedContext().getCreatePlanDataByLogMap();
        // The system parameter object is read after the main query here, because only the log
        // queries below need it.
        DynamicObject sysParamDynamicObject = SysParamHelper.getSysParamDynamicObject(accountOrg, appNum);
        HashSet<Long> srcIdSet = new HashSet<>(omsrcs.size());
        HashSet<Long> srcEntryIdSet = new HashSet<>(omsrcs.size());
        for (DynamicObject src : omsrcs) {
            srcIdSet.add( src.getLong("id"));
            srcEntryIdSet.add( src.getLong("entryId"));
        }
        // Change logs from om_xmftorderlog get source "8" in setCreatePlanDataByLogMap.
        getChangeLogDataToCreatePlanDataByLogMap(createPlanDataByLogMap, sysParamDynamicObject, srcIdSet, srcEntryIdSet, "om_xmftorderlog",manuOrgs,mftorderentryids,accountOrg,appNum,collectParamMap);
        // The split-log entity om_mftorder_splitog is queried only when its number is registered
        // in metadata. Otherwise the outsourced split logs are skipped and only change logs are
        // loaded.
        boolean metaDataExist = MetadataDao.checkNumber("om_mftorder_splitog");
        if (metaDataExist) {
            getSplitLogDataToCreatePlanDataByLogMap(createPlanDataByLogMap, sysParamDynamicObject, srcIdSet, srcEntryIdSet, "om_mftorder_splitog",manuOrgs,mftorderentryids,accountOrg,appNum,collectParamMap);
        }

        return omsrcs;
    }

    /**
     * 获取所有的待建计划产量归集单根据完工产量归集单
     * */
    protected DynamicObjectCollection getAllFactnedOutPutBill(Long accountOrg, List<Long> costCenters, List<Long> manuOrgs, String appNum) {
        // Reads completed-output bills with billstatus "C" for one account org, the given cost
        // centers, optional manufacturing orgs and the bookdate import window. Each returned row
        // is one entry, with its cost object and quantity.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", accountOrg));
        filters.add(new QFilter("costcenter", "in", costCenters));
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            filters.add(new QFilter("manuorg", "in", manuOrgs));
        }
        filters.add(SysParamHelper.getImportTimeScope(accountOrg, "bookdate", appNum));
        filters.add(new QFilter("billstatus", "in", "C"));
        logger.info("计划数量归集内部系统引入-查找完工产量归集单条件："+filters.toArray());
        // "1 as seq" gives every row the constant sequence 1. getPlannedBillByFactned therefore
        // numbers each resulting planned bill "<billno>-1", and dealExistsFactned looks for the
        // same number.
        String selectFields2 = "id,billno,org,manuorg,costcenter,bookdate,bizdate,material AS matmasterid,baseunit AS unit,auxpty,auditdate,entryentity.costobject AS costobject,entryentity.qty AS qty,1 as seq";

        return QueryServiceHelper.query("cad_factnedoutputbill", selectFields2, filters.toArray(new QFilter[0]));
    }



    /**
     * 计划产量归集数据引入 - 完工引入
     * 完工引入：此处被引入的完工产量归集单
     */
    protected int collectImportByFactnedBills(Long accountOrg, Set<Long> costCenters, List<Long> manuOrgs, DynamicObjectCollection factnedOutPutBills, String appNum) {
        // Turns completed-output rows into planned bills and appends them to the context's
        // planOutPutBills; nothing is saved here. Returns how many bills were appended. It returns
        // 0 when the account org, the cost centers or appNum is empty, or when nothing was
        // produced.
        logger.info("计划产量归集获取到完工产量归集单:{}", factnedOutPutBills == null ? null : factnedOutPutBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.toList()));
        if (CadEmptyUtils.isEmpty(accountOrg)) {
            logger.info("核算组织未传入，根据完工引入计划结束！");
            return 0;
        }
        if (CadEmptyUtils.isEmpty(costCenters)) {
            logger.info("成本中心未传入，根据完工引入计划结束！");
            return 0;
        }
        if (CadEmptyUtils.isEmpty(appNum)) {
            logger.info("业务标识未传入，根据完工引入计划结束！");
            return 0;
        }

        // Also deletes planned bills whose completed-output source is no longer present, through
        // dealExistsFactned.
        List<DynamicObject> plannedBill = getPlannedBillByFactned(accountOrg, costCenters, manuOrgs, factnedOutPutBills, appNum);
        if (plannedBill == null || plannedBill.isEmpty()) {
            logger.info("核算组织:{},品种法下的成本中心没有生成计划产量归集单，计划产量归集结束！", accountOrg);
            return 0;

        }

        // The bills are only queued; save is called elsewhere with this list.
        getPlannedContext().getPlanOutPutBills().addAll(plannedBill);
        return plannedBill.size();
    }
    /**
     * 根据完工产量归集单据获取差异的计划产量归集单
     * */
    private List<DynamicObject> getPlannedBillByFactned(Long acctOrg,Set<Long> costCenters, List<Long> manuOrgs, List<DynamicObject> manuBill,String appNum) {
        // Keyed by the completed-output bill id as a string. dealExistsFactned fills it with
        // stored planned bills whose source audit time has changed.
        Map<String, DynamicObject> changePlannedMap = new HashMap<>(16);

        // User and time are taken once, so all bills built in this call share the same creator,
        // auditor and timestamps.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date date = TimeServiceHelper.now();
        // 通过以下方法获取生成的计划产量归集单
        List<DynamicObject> plannedBill = new ArrayList<>(10);
        List<String> existBillNos = new ArrayList<>(10);
        // Returns the source ids that already have a planned bill, deletes stale bills, and fills
        // changePlannedMap and existBillNos. It must run before the loop, which reads all three.
        Set<String> existsManu = dealExistsFactned(acctOrg, costCenters, manuOrgs, manuBill, changePlannedMap,existBillNos,appNum);
        int updNum = 0;
        int addNum = 0;
        for (DynamicObject manu : manuBill) {
            String srcId = manu.getString("id");
            boolean isNeedChangeData = changePlannedMap.containsKey(srcId);
            // A fresh object is created on each pass. It is replaced by the stored bill when the
            // source needs an update.
            DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cad_plannedoutputbill");
            Long curCostObject = manu.getLong("costobject");
            // The source already has a bill and its audit time is unchanged, so there is nothing
            // to do.
            if (existsManu.contains(srcId) && !isNeedChangeData) {
                logger.info("完工产量归集单{}已存在计划产量归集单据，且没有数据变化，该单引入结束！", manu.getString("billno"));
                continue;
            }
            // No bill is linked to this source id, but a bill with the number it would get already
            // exists, for example "CP001-1". The row is skipped so that bill numbers stay unique.
            if (!existsManu.contains(srcId) && existBillNos.contains(manu.getString("billno")+"-"+manu.getString("seq"))) {
                logger.info("完工产量归集单{}已存在相同编号的计划产量归集单，该单引入结束！", manu.getString("billno"));
                continue;
            }
            // id 0 marks a new bill. save sends zero-id bills through the "save" operation and all
            // others through a direct update.
            if (!isNeedChangeData) {
                addNum++;
                plan.set("id", 0L);

            } else {
                updNum++;

                // The stored, fully loaded bill is reused, so the update keeps its id and any
                // fields not set below.
                plan = changePlannedMap.get(srcId);
            }
            // The number is "<source billno>-<seq>"; "CP001" with the constant seq 1 gives
            // "CP001-1".
            plan.set("billno", manu.getString("billno").concat("-").concat(manu.getString("seq")));
            // The book date drives both the business date and srctransmittime of the planned bill.
            Date bookdate = manu.getDate("bookdate");
            plan.set("bizdate", bookdate);
            plan.set("srctransmittime", bookdate);
            plan.set("appnum", appNum);
            plan.set("accountorg_id", manu.getLong("org"));

            plan.set("costcenter_id", manu.getLong("costcenter"));
            //制造组织
            plan.set("manuorg_id", manu.getLong("manuorg"));
            // 创建人
            plan.set("creator", userId);
            plan.set("createtime", date);

            // The bill is created directly in status "C" with the current user as auditor. It is
            // tagged source "5" with srcbilltype cad_factnedoutputbill, the pair dealExistsFactned
            // searches for. Its sourcebiztime is set to the source audit time, the value
            // dealExistsFactned compares on the next run.
            plan.set("billstatus", "C");

            // 审核人
            plan.set("auditor", userId);
            // 审核日期
            plan.set("auditdate", date);

            // 计划单来源||冗余计划单的来源数据
            plan.set("source", "5");
            // 计划单来源单据||冗余计划单的来源数据
            plan.set("srcbilltype", "cad_factnedoutputbill");
            //源单id
            plan.set("sourcebill", manu.getLong("id"));
            //业务时间，产量归集单据审核时间
            plan.set("sourcebiztime", manu.getDate("auditdate"));

            // The cost object comes straight from the completed-output entry; no rule matching is
            // done for this source.
            plan.set("costobject_id", curCostObject);
            // 物料
            plan.set("material_id", manu.getLong("matmasterid"));
            // 计量单位
            plan.set("baseunit", manu.getLong("unit"));
            // 辅助属性
            plan.set("auxpty", manu.getLong("auxpty"));
            // 计划数量
            plan.set("qty",manu.getBigDecimal("qty") );

            plannedBill.add(plan);
        }
        // Counters on the context accumulate across calls and are not reset here.
        getPlannedContext().setAddNum(getPlannedContext().getAddNum() + addNum);
        getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum() + updNum);
        logger.info("新增的计划产量归集单:{}", plannedBill.size());
        return plannedBill;

    }
    /**
     * 根据源单据获取差异的计划产量归集单
     * */
    protected List<DynamicObject> getPlannedBillBySrcBill(Long acctOrg,List<Long>costCenters,
                                                          Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                          Map<String,Map< String,DynamicObject >> existCostObjectMap,
                                                          TreeMap<String,String> collConfigRuleMappingMap,
                                                          Map<String, String> configMappingMap,
                                                          Map<String, DynamicObject> idEntryIdCompleteMap,
                                                          Set<String> existBillNos,
                                                          String sourceBill,String appNum) {
        // Builds the planned bills for one source bill type from pairs of source row and converted
        // bill. Each pair is skipped, reported as an error, used to update a stored bill, or added
        // as new. Stored bills that are handled are removed from idEntryIdCompleteMap, so the
        // leftovers can be deleted later. The result is both returned and appended to the
        // context's planOutPutBills.
        List<DynamicObject> plannedBill = new ArrayList<>(10);
        // Empty input returns an empty list and leaves the counters and the context list
        // untouched.
        if(CadEmptyUtils.isEmpty(srcAndTargetBillsMap)){
            return plannedBill;
        }
        // Filled by the next call, which compares each stored bill with its converted bill on the
        // configMappingMap keys. With null status maps, only this map receives entries, keyed
        // "<id>-<entryId>".
        Map<String, DynamicObject> changePlannedMap = new HashMap<>(16);
        // 处理已经存在的计划产量归集单
        dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changePlannedMap, null, new HashSet<>(configMappingMap.keySet()), appNum, null);
        logger.info("已经存在的计划产量归集单:{}", existBillNos);
        int updNum = 0;
        int addNum = 0;
        PlannedContext context = getPlannedContext();
        List<DynamicObject> planOutPutList = getPlannedContext().getPlanOutPutBills();
        // Bill numbers already queued in this run, possibly by an earlier call for another bill
        // type. A source row whose number is already queued is not added a second time.
        Set<String> willSaveBillNoSet = planOutPutList.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
        // keySet is backed by the map, so removing entries from idEntryIdCompleteMap below also
        // removes them from existsIds.
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBills.getKey();
            DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
            // Pairs of other bill types are left for a call with the matching sourceBill.
            if(!sourceBill.equals(srcBill.getString("billtype"))){
                continue;
            }

            // Conversion produced no target bill. The error is keyed "billno@entryseq@billtype",
            // the same key format that the save errors use.
            if (targetBill == null) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的计划产量归集单据。", "BaseImportDataAction_65", "macc-cad-mservice", new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                continue;
            }
            // The key format matches groupEntryIdCompleteMap for bills not created from a log; id
            // 1001 and entry 2001 give "1001-2001".
            String idAndEntryId = srcBill.getString("id") + "-" + srcBill.getString("entryId");

            boolean isNeedChangeData = changePlannedMap.containsKey(idAndEntryId);
            // The bill is stored and unchanged. A tip is logged and the entry is removed from the
            // map, so deletePlannedBillForNoSrource does not delete it.
            if (existsIds.contains(idAndEntryId) && !isNeedChangeData) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在计划产量归集单据，且没有数据变化，该单导入结束。", "BaseImportDataAction_66", "macc-cad-mservice", new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在计划产量归集单据，且没有数据变化，该单引入结束！",srcBill.getString("billno"),srcBill.getString("entryseq"));
                idEntryIdCompleteMap.remove(idAndEntryId);
                continue;
            }

            if (willSaveBillNoSet.contains(srcBill.getString("billno") +"-"+ srcBill.getString("entryseq"))) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已导入，该单导入结束。", "BaseImportDataAction_67", "macc-cad-mservice", new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                continue;
            }

            // A bill with the same number exists but is not linked to this entry, so no new bill
            // is created.
            if (!existsIds.contains(idAndEntryId) && existBillNos.contains(srcBill.getString("billno")+"-"+srcBill.getString("entryseq"))) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”已存在相同编号的计划产量归集单，该单导入结束。", "BaseImportDataAction_68", "macc-cad-mservice", new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                logger.info("源单{}行号{}的已存在相同编号的计划产量归集单，该单引入结束！",srcBill.getString("billno"),srcBill.getString("entryseq"));
                continue;
            }

            // The converted bill must carry a cost center. Rows whose cost center is outside
            // costCenters are skipped without any message.
            Long costCenterId = targetBill.getLong("costcenter.id");
            if(CadEmptyUtils.isEmpty(costCenterId)){
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "BaseImportDataAction_59", "macc-cad-mservice", new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                continue;
            }
            if(!costCenters.contains(costCenterId)){
                continue;
            }
            // The cost object set on the converted bill wins. Otherwise a hash of the source row,
            // built from the rule mapping, is looked up among existing cost objects keyed by
            // account org id followed by cost center id; org 10 and cost center 20 give "1020".
            DynamicObject costObject = null;
            //优先使用目标单据上的成本对象，否则按规则从已存在的成本对象中匹配
            if (targetBill.containsProperty("costobject") && targetBill.getDynamicObject("costobject") != null) {
                costObject = targetBill.getDynamicObject("costobject");
            } else {
                //根据规则获取一个hashcode
                String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, collConfigRuleMappingMap);
                Map<String, DynamicObject> matInfoList = existCostObjectMap.get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));

                costObject = matInfoList == null ? null : matInfoList.get(srcStr);
            }

            // No cost object was found. For appNum "sca" the message asks for an audited and
            // unsettled cost object; for other apps it asks for an audited one.
            if (costObject == null) {
                if ("sca".equals(appNum)) {
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核且未结算的成本核算对象。", "BaseImportDataAction_69", "macc-cad-mservice", new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                }else{
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到已审核的成本核算对象。", "BaseImportDataAction_70", "macc-cad-mservice", new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                }

                continue;
            }

            // Update path: the stored bill is taken out of the map, and every mapped field plus
            // the three close fields are copied from the converted bill. The stored bill then
            // replaces targetBill, so it is the object that gets saved.
            if (isNeedChangeData) {
                // 这里没有使用removeAll
                DynamicObject plan = idEntryIdCompleteMap.remove(idAndEntryId);
                for(Map.Entry<String,String> configMapping:configMappingMap.entrySet()){
                    String cost = configMapping.getKey();
                    plan.set(cost, targetBill.get(cost));
                }
                //关闭状态
                plan.set("closestatu",targetBill.get("closestatu"));
                plan.set("closestyle",targetBill.get("closestyle"));
                plan.set("closeuser",targetBill.get("closeuser"));
                targetBill = plan;

                updNum++;
            } else {
                // Add path: the converted bill is completed with cost center, cost object,
                // auxiliary property, WIP quantity, and creator and auditor data.
                targetBill.set("costcenter_id", costCenterId);//成本中心，一个或者多个
                targetBill.set("costobject_id", costObject.getLong("id"));//成本对象
                long auxptyId=0;
                // The cost object's auxpty may be a loaded object or a plain id, so both shapes
                // are handled.
                if(costObject.get("auxpty")!=null && costObject.get("auxpty") instanceof DynamicObject ){
                    auxptyId = costObject.getDynamicObject("auxpty").getLong("id");
                }else{
                    auxptyId = costObject.getLong("auxpty");
                }
                targetBill.set("auxpty",auxptyId);//辅助属性
                //在制数量 = 计划数量 - 累计入库数量，不小于0
                BigDecimal totalinQty = targetBill.getBigDecimal("totalinqty");
                // Example: qty 100 and totalinqty 30 give 70; qty 20 and totalinqty 30 give 0; a
                // null totalinqty counts as 0.
                totalinQty =targetBill.getBigDecimal("qty").subtract(totalinQty == null ? BigDecimal.ZERO: totalinQty);
                targetBill.set("wipqty", totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty);
                targetBill.set("creator", RequestContext.get().getCurrUserId());
                targetBill.set("createtime", TimeServiceHelper.now());
                targetBill.set("auditor", RequestContext.get().getCurrUserId());
                targetBill.set("auditdate", TimeServiceHelper.now());

                addNum++;
            }
            plannedBill.add(targetBill);
        }


        getPlannedContext().setAddNum(getPlannedContext().getAddNum() + addNum);
        getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum() + updNum);
        getPlannedContext().getPlanOutPutBills().addAll(plannedBill);
        logger.info("新增的计划产量归集单:{}", plannedBill.size());
        return plannedBill;

    }
    /**
     *  根据完工产量归集单处理其他导入创建单据
     * */
    private Set<String> dealExistsFactned(Long acctOrg, Set<Long> costCenters, List<Long> manuOrgs, List<DynamicObject> manuBill, Map<String, DynamicObject> changePlannedMap,List<String> existBillNos,String appNum) {
        // Finds planned bills with source "5" that belong to the given completed-output rows.
        // Bills whose source bill is no longer among the rows are deleted. Bills are marked for
        // update when the source's audit time differs from the stored one. Returns, as strings,
        // the source ids that keep a planned bill.
        Set<String> needReturnInfo = new HashSet<>(16);

        Set<Long> ids = new HashSet<>(16);
        Map<Long,Date> dateMap =new HashMap<>(16);
        Set<String> srcBillno = new HashSet<>(16);
        // Collects the source ids, the numbers new bills would get ("<billno>-<seq>"), and each
        // source's audit date for the later comparison.
        for (DynamicObject manu : manuBill) {

            ids.add(manu.getLong("id"));
            srcBillno.add( manu.getString("billno")+"-"+manu.getString("seq"));
            dateMap.put(manu.getLong("id"), manu.getDate("auditdate"));
        }

        // No input rows: every non-manual planned bill from completed-output bills in the import
        // window is deleted through deleteAll, and an empty set is returned.
        if (ids.size() == 0) {
            // 如果源数据为0，删除已存在的数据
            deleteAll(acctOrg, costCenters,appNum,new String[]{"cad_factnedoutputbill"});
            return needReturnInfo;
        }
        // 计划单来源
        QFilter qfSource = new QFilter("source", "=", "5");
        QFilter qfSourceBill = new QFilter("sourcebill", "in", ids);
        QFilter qfBillNo = new QFilter("billno", "in", srcBillno);
        // A stored bill matches if it points to one of the sources or already carries one of the
        // expected numbers.
        qfSourceBill= qfSourceBill.or(qfBillNo);
        // 核算组织和成本中心
        QFilter qfOrgAndCostCenter = new QFilter("accountorg", "in", acctOrg);
        qfOrgAndCostCenter.and(new QFilter("costcenter", "in", costCenters));
        if (!CadEmptyUtils.isEmpty(manuOrgs)){
            qfOrgAndCostCenter.and(new QFilter("manuorg", "in", manuOrgs));
        }
        //业务标识
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        //计划单时间范围判断，或者为源单时
        QFilter qfbizTime = SysParamHelper.getImportTimeScope(acctOrg, "bizdate",appNum);
        // Bills outside the import window are still found when they match a source id or an
        // expected number.
        qfbizTime = qfbizTime.or(qfSourceBill);
        QFilter[] qFilters = {qfSource, qfOrgAndCostCenter, qfbizTime, qfAppNum};
        DynamicObjectCollection plannedBill = QueryServiceHelper.query("cad_plannedoutputbill","id"
                + ",accountorg,accountorg accountorg_id,costobject,costobject costobject_id"
                + ",costcenter,costcenter costcenter_id,billno,billno Seq,bizdate transmittime"
                +",sourcebiztime,planneddate planendtime,material matmasterid,baseunit unit,auxpty auxproperty"
                +",qty,sourcebill,sourcebillentry,closestatu"
                ,qFilters);
        // Every found number is reported to the caller before any filtering, so
        // getPlannedBillByFactned can avoid duplicate numbers.
        plannedBill.forEach(p->existBillNos.add(p.getString("billno")));
        logger.info("计划产量归集-处理源单-已存在的计划产量归集单：{}",existBillNos);
        if(plannedBill.size()==0){
            return needReturnInfo;
        }
        // Loads full bill objects by id, because query rows cannot be saved. changePlannedMap
        // receives these loaded objects.
        Map<Long, DynamicObject> plannedMap = getPlannedMap(plannedBill);

        Set<Long> needDeleteIds = new HashSet<>(16);
        Set<Long> needDeleteSrcIds = new HashSet<>(16);
        List<DynamicObject> costChangeRecords = new ArrayList<>(16);
        for (DynamicObject planned : plannedBill) {

            Long sourcebillId = planned.getLong("sourcebill");
            // The bill is linked to a source that is not in the input, so it is deleted. If its
            // cost object is already settled, it is also kept as a change record.
            if (!CadEmptyUtils.isEmpty(planned.getLong("sourcebill")) && !ids.contains(sourcebillId)){
                needDeleteIds.add(planned.getLong("id"));
                needDeleteSrcIds.add(sourcebillId);
                needReturnInfo.remove(String.valueOf(sourcebillId));
                //判断原成本核算对象是否已经结算
                if (CostObjectHelper.isSettlement(planned.getLong("costobject"))){
                    costChangeRecords.add(planned);
                }
            } else {
                needReturnInfo.add(String.valueOf(sourcebillId));
                // A kept bill needs an update only when a stored audit time exists and differs
                // from the source's current audit time.
                if(planned.getDate("sourcebiztime")!=null && planned.getDate("sourcebiztime").compareTo(dateMap.get(sourcebillId))!=0) {
                    changePlannedMap.put(String.valueOf(sourcebillId), plannedMap.get(planned.getLong("id")));
                }
            }
        }

        logger.info("计划产量归集-处理源单-需要删除的计划产量归集单:{}", needDeleteIds);
        // Deletion removes the bills, then the cost change records of their source bills, and adds
        // the count to the context's delete counter.
        if(needDeleteIds.size()>0 &&needDeleteSrcIds.size() > 0) {
            logger.info("需要删除的计划产量归集单:{}", JSON.toJSONString(needDeleteIds));
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cad_plannedoutputbill"), needDeleteIds.toArray(new Long[0]));
            delChangeRecord(needDeleteSrcIds);
            getPlannedContext().setDelNum(getPlannedContext().getDelNum() + needDeleteIds.size());
        }
        logger.info("计划产量归集-处理源单-需要填写变更记录的条数:{}", costChangeRecords.size());
        // Bills of settled cost objects are passed on as change records for later processing.
        if (costChangeRecords.size()>0){
            getPlannedContext().getChangeRecords().addAll(costChangeRecords);
        }
        return needReturnInfo;
    }
    /**
     * Reconciles stored planned bills with production or outsourced order rows from getAllManuBill
     * or getAllOutSourceManuBill. Rows with planstatus "C" get a field fingerprint and a status
     * flag. Stored bills with no fingerprint are deleted; the rest go to changeStatusMap when only
     * the close status differs, and to changePlannedMap otherwise. Returns the keys of stored
     * bills that stay, with "-<fromlogid>" appended for bills made from logs.
     */
    protected Set<String> dealExistsManu(Long acctOrg, Set<Long> costCenters, List<Long> manuOrgs, List<DynamicObject> manuBill, Map<String, DynamicObject> changePlannedMap, Map<String, DynamicObject> changeStatusMap, List<String> existBillNos, String appNum) {
        Set<String> needReturnInfo = new HashSet<>(16);
        String sign = "-";
        String join= "@";
        Set<Long> ids = new HashSet<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        Set<String> srcBillno = new HashSet<>(16);
        Map<String, String> newManuInfo = new HashMap<>(16);
        Map<String, String> newManuInfoByStatus = new HashMap<>(16);
        // Reads the first row, so manuBill must not be empty. Its sotype picks the production or
        // the outsourced entity set.
        String[] sourceType = "PB".equals(manuBill.get(0).getString("sotype"))?pomAndLog : omAndLog;
        for (DynamicObject manu : manuBill) {
            ids.add(manu.getLong("id"));
            entryIds.add(manu.getLong("entryid"));
            // Only planstatus "C" rows get fingerprints. Stored bills of rows in any other plan
            // status find no fingerprint below and become deletion candidates.
            if ("C".equals(manu.getString("planstatus"))) {
                newManuInfo.put(manu.getString("id") + sign + manu.getString("entryid"), getJoinManuInfo(manu, join, true));
                newManuInfoByStatus.put(manu.getString("id") + sign + manu.getString("entryid"), getJoinManuInfoByStatus(manu, true));
                srcBillno.add( manu.getString("billno")+"-"+manu.getString("seq"));
            }

        }
        // No source rows: non-manual bills of all three entity types in the import window are
        // deleted, and an empty set is returned.
        if (ids.size() == 0||entryIds.size()==0) {
            // 如果源数据为0，删除已存在的数据
            deleteAll(acctOrg, costCenters, appNum, sourceType);
            return needReturnInfo;
        }
        //查询已存在的计划产量归集单，看哪些需要删除
        // 计划单来源
        QFilter qfSource = new QFilter("srcbilltype", "in", sourceType);
        // A stored bill matches on both source id and entry id, or on the expected number.
        QFilter qfSourceBill = new QFilter("sourcebill", "in", ids);
        qfSourceBill.and(new QFilter("sourcebillentry", "in", entryIds));
        QFilter qfBillNo = new QFilter("billno", "in", srcBillno);
        qfSourceBill= qfSourceBill.or(qfBillNo);
        //业务标识
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        // First query, without org or time limits, only to gather the keys of existing bills, such
        // as "1001-2001", or "1001-2001-3001" for a log bill.
        DynamicObjectCollection existPlans = QueryServiceHelper.query("cad_plannedoutputbill", "id,sourcebill,sourcebillentry,fromlogid"
                , new QFilter[]{qfSource, qfSourceBill,qfAppNum});
        existPlans.forEach(p->{
            Long fromlogid = p.getLong("fromlogid");
            if(CadEmptyUtils.isEmpty(fromlogid)){
                needReturnInfo.add(p.getString("sourcebill") + sign + p.getString("sourcebillentry"));
            }else{
                needReturnInfo.add(p.getString("sourcebill") + sign + p.getString("sourcebillentry")+sign+fromlogid);
            }

        });
        QFilter qfOrgAndCostCenter = new QFilter("accountorg", "=", acctOrg);
        if(!CadEmptyUtils.isEmpty(costCenters)) {
            qfOrgAndCostCenter = qfOrgAndCostCenter.and(new QFilter("costcenter", "in", costCenters));
        }
        // Without manufacturing orgs, any non-negative manuorg id passes this condition. This
        // keeps the filter array the same shape in both cases.
        QFilter manuOrgQf = new QFilter("manuorg",">=",0L);
        if (!CadEmptyUtils.isEmpty(manuOrgs)){
            manuOrgQf = new QFilter("manuorg","in",manuOrgs);
        }
        QFilter qfbizTime = SysParamHelper.getImportTimeScope(acctOrg, "bizdate",appNum);
        qfbizTime = qfbizTime.or(qfSourceBill);
        QFilter[] qFilters = {qfSource, qfOrgAndCostCenter, qfbizTime, qfAppNum,manuOrgQf};
        // The second query adds org, cost center, time window (or source match) and manufacturing
        // org. It selects the fields getJoinManuInfo needs under the same aliases as the source
        // rows.
        DynamicObjectCollection plannedBill = QueryServiceHelper.query("cad_plannedoutputbill","id"
                + ",accountorg,accountorg accountorg_id,costobject,costobject costobject_id"
                + ",costcenter,costcenter costcenter_id,billno,billno Seq,srctransmittime transmittime"
                +",sourcebiztime,planneddate planendtime,material matmasterid,baseunit unit,auxpty auxproperty"
                +",qty,sourcebill,sourcebillentry,closestatu,fromlogid,ismodifybizdate"
                ,qFilters);
        plannedBill.forEach(p->existBillNos.add(p.getString("billno")));
        logger.info("计划产量归集-处理源单-已存在的计划产量归集单：{}",existBillNos);
        if(plannedBill.size()==0){
            return needReturnInfo;
        }
        Map<Long, DynamicObject> plannedMap = getPlannedMap(plannedBill);

        Set<Long> needDeleteIds = new HashSet<>(16);
        Set<Long> needDeleteSrcIds = new HashSet<>(16);
        List<DynamicObject> costChangeRecords = new ArrayList<>(16);
        for (DynamicObject planned : plannedBill) {
            // The fingerprint is looked up with the plain entry key before fromlogid is appended,
            // so bills made from logs are compared with their entry's current data.
            String key = planned.getString("sourcebill") + sign + planned.getString("sourcebillentry");
            String newVal = newManuInfo.get(key);
            String newStatus = newManuInfoByStatus.get(key);
            Long fromLogId = planned.getLong("fromlogid");
            if (!CadEmptyUtils.isEmpty(fromLogId)){
                key =key + sign + fromLogId;
            }
            // The source entry is gone or not in plan status "C". Bills with a source and
            // ismodifybizdate false are deleted. A settled cost object is recorded as a change
            // either way.
            if (CadEmptyUtils.isEmpty(newVal)){
                //判断生成方式，如果是手动创建的计划产量归集单不参与计划数量归集
                if(!CadEmptyUtils.isEmpty(planned.getLong("sourcebill"))&& !planned.getBoolean("ismodifybizdate")) {
                    needDeleteIds.add(planned.getLong("id"));
                    needDeleteSrcIds.add(planned.getLong("sourcebill"));
                    needReturnInfo.remove(key);
                }
                //判断原成本核算对象是否已经结算
                if (CostObjectHelper.isSettlement(planned.getLong("costobject"))){
                    costChangeRecords.add(planned);
                }
            } else {
                needReturnInfo.add(key);
                // The stored side uses billno as it is, which already has the "<billno>-<seq>"
                // form the source side builds. An unchanged entry therefore yields the same string
                // on both sides, such as
                // "MO01-2@<transmittime>@<planendtime>@<material>@<unit>@<qty>".
                String oldVal = getJoinManuInfo(planned, join, false);
                String oldStatus = getJoinManuInfoByStatus(planned, false);
                // Only bills not made from a log, with equal fingerprints, can be status-only
                // changes. Log bills and any field difference go to changePlannedMap.
                if (CadEmptyUtils.isEmpty(fromLogId) && newVal.equals(oldVal) ) {
                    if (!newStatus.equals(oldStatus)) {
                        changeStatusMap.put(key, plannedMap.get(planned.getLong("id")));
                    }
                }else{
                    changePlannedMap.put(key, plannedMap.get(planned.getLong("id")));
                }
            }
        }

        logger.info("计划产量归集-处理源单-需要删除的计划产量归集单:{}", needDeleteIds);
        if(needDeleteIds.size()>0 &&needDeleteSrcIds.size() > 0) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cad_plannedoutputbill"), needDeleteIds.toArray(new Long[0]));
            delChangeRecord(needDeleteSrcIds);
            getPlannedContext().setDelNum(getPlannedContext().getDelNum() + needDeleteIds.size());
        }
        logger.info("计划产量归集-处理源单-需要填写变更记录的条数:{}", costChangeRecords.size());
        if (costChangeRecords.size()>0){
            getPlannedContext().getChangeRecords().addAll(costChangeRecords);
        }
        return needReturnInfo;
    }

    /**
     * Same reconciliation as the other overload, but on pairs of source row and converted bill.
     * The fingerprint comes from the converted bill's selectFields, and the status from its
     * closestatu. When mftOrderEntryIds is given, only those entries' stored bills are read and
     * nothing is deleted.
     */
    protected Set<String> dealExistsManu(Long acctOrg, List<Long> costCenters, List<Long> manuOrgs, Map<DynamicObject,DynamicObject> srcAndTargetBillsMap, Set<String> selectFields, Map<String, DynamicObject> changePlannedMap, Map<String, DynamicObject> changeStatusMap, List<String> existBillNos, String sourcebill, String appNum,List<Long> mftOrderEntryIds) {
        Set<String> needReturnInfo = new HashSet<>(16);
        String sign = "-";
        Set<Long> ids = new HashSet<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        Set<String> srcBillno = new HashSet<>(16);
        Map<String, String> newManuInfo = new HashMap<>(16);
        Map<String, String> newManuInfoByStatus = new HashMap<>(16);
        List<DynamicObject> manuBill=new ArrayList<>(srcAndTargetBillsMap.keySet());
        for (DynamicObject manu : manuBill) {
            DynamicObject targetBill = srcAndTargetBillsMap.get(manu);
            ids.add(manu.getLong("id"));
            entryIds.add(manu.getLong("entryId"));
            // Only planstatus "C" rows get fingerprints, so stored bills of other rows fall into
            // the deletion branch below.
            if ("C".equals(manu.getString("planstatus"))) {
                newManuInfo.put(manu.getString("id") + sign + manu.getString("entryId"),
                        CommonCollConfigService.getBillInfoBySelectFields(targetBill,selectFields));
                newManuInfoByStatus.put(manu.getString("id") + sign + manu.getString("entryId"),
                        targetBill.getString("closestatu"));
                srcBillno.add( manu.getString("billno")+"-"+manu.getString("entryseq"));
            }

        }
        // With no rows and no requested entries, non-manual bills of this source type are deleted
        // and an empty set is returned. With requested entries, the method goes on to the query.
        if (ids.size() == 0||entryIds.size()==0) {
            if(CadEmptyUtils.isEmpty(mftOrderEntryIds)){
                // 如果源数据为0，删除已存在的数据
                deleteAll(acctOrg, new HashSet<>(costCenters), appNum, new String[]{sourcebill});
                return needReturnInfo;
            }
        }
        //查询已存在的计划产量归集单，看哪些需要删除
        // 计划单来源
        QFilter qfSource = new QFilter("srcbilltype", "=", sourcebill);
        QFilter qfSourceBill = new QFilter("sourcebill", "in", ids);
        qfSourceBill.and(new QFilter("sourcebillentry", "in", entryIds));
        QFilter qfBillNo = new QFilter("billno", "in", srcBillno);
        qfSourceBill= qfSourceBill.or(qfBillNo);
        //业务标识
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        QFilter qfOrgAndCostCenter = new QFilter("accountorg", "=", acctOrg);
        if(!CadEmptyUtils.isEmpty(costCenters)) {
            qfOrgAndCostCenter = qfOrgAndCostCenter.and(new QFilter("costcenter", "in", costCenters));
        }
        QFilter manuOrgQf = new QFilter("manuorg",">=",0L);
        if (!CadEmptyUtils.isEmpty(manuOrgs)){
            manuOrgQf = new QFilter("manuorg","in",manuOrgs);
        }
        QFilter qfbizTime = SysParamHelper.getImportTimeScope(acctOrg, "bizdate",appNum);
        // Normal runs use the time window or a source match. A run for chosen entries replaces
        // both with a filter on those entry ids.
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            qfbizTime = qfbizTime.or(qfSourceBill);
        } else {
            qfbizTime = new QFilter("sourcebillentry","in",mftOrderEntryIds);
        }
        // Stored bills are read with the compared fields plus the fields this method needs for
        // keys, deletion and status.
        Set<String> costSelectFields = new HashSet<>(selectFields);
        costSelectFields.add("id");
        costSelectFields.add("billno");
        costSelectFields.add("costobject");
        costSelectFields.add("sourcebill");
        costSelectFields.add("sourcebillentry");
        costSelectFields.add("closestatu");
        costSelectFields.add("fromlogid");
        costSelectFields.add("ismodifybizdate");

        DynamicObjectCollection plannedBills = QueryServiceHelper.query("cad_plannedoutputbill", String.join(",",costSelectFields)
                ,new QFilter[]{qfSource, qfbizTime, qfOrgAndCostCenter, qfAppNum, manuOrgQf});
        if(CadEmptyUtils.isEmpty(plannedBills)){
            return needReturnInfo;
        }
        Map<Long, DynamicObject> plannedMap = getPlannedMap(plannedBills);

        // Each stored bill's number goes to existBillNos and its key to the result, with
        // "-<fromlogid>" added for log bills.
        for(DynamicObject planned:plannedBills){
            existBillNos.add( planned.getString("billno"));
            Long fromlogid = planned.getLong("fromlogid");
            if(CadEmptyUtils.isEmpty(fromlogid)){
                needReturnInfo.add(planned.getString("sourcebill") + sign + planned.getString("sourcebillentry"));
            }else{
                needReturnInfo.add(planned.getString("sourcebill") + sign + planned.getString("sourcebillentry")+sign+fromlogid);
            }
        }

        logger.info("计划产量归集-处理源单-已存在的计划产量归集单：{}",existBillNos);


        Set<Long> needDeleteIds = new HashSet<>(16);
        Set<Long> needDeleteSrcIds = new HashSet<>(16);
        List<DynamicObject> costChangeRecords = new ArrayList<>(16);
        for (DynamicObject planned : plannedBills) {
            // The lookup uses the plain entry key; fromlogid is appended only to the key recorded
            // in the maps.
            String key = planned.getString("sourcebill") + sign + planned.getString("sourcebillentry");
            String newVal = newManuInfo.get(key);
            String newStatus = newManuInfoByStatus.get(key);
            Long fromLogId = planned.getLong("fromlogid");
            if (!CadEmptyUtils.isEmpty(fromLogId)){
                key =key + sign + fromLogId;
            }
            if (CadEmptyUtils.isEmpty(newVal)){
                //判断生成方式，如果是手动创建的计划产量归集单不参与计划数量归集
                if(!CadEmptyUtils.isEmpty(planned.getLong("sourcebill"))&& !planned.getBoolean("ismodifybizdate")) {
                    needDeleteIds.add(planned.getLong("id"));
                    needDeleteSrcIds.add(planned.getLong("sourcebill"));
                    needReturnInfo.remove(key);
                }
                //判断原成本核算对象是否已经结算
                if (CostObjectHelper.isSettlement(planned.getLong("costobject"))){
                    costChangeRecords.add(planned);
                }
            } else {
                needReturnInfo.add(key);
                String oldVal = CommonCollConfigService.getBillInfoBySelectFields(planned, selectFields);
                String oldStatus = planned.getString("closestatu");
                if (CadEmptyUtils.isEmpty(fromLogId) && newVal.equals(oldVal) ) {
                    if (!newStatus.equals(oldStatus)) {
                        changeStatusMap.put(key, plannedMap.get(planned.getLong("id")));
                    }
                }else{
                    changePlannedMap.put(key, plannedMap.get(planned.getLong("id")));
                }
            }
        }

        logger.info("计划产量归集-处理源单-需要删除的计划产量归集单:{}", needDeleteIds);
        // Deletion is skipped when the run is limited to chosen entries, because stored bills
        // outside those entries were not part of the input.
        if(needDeleteIds.size()>0 &&needDeleteSrcIds.size() > 0 && CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cad_plannedoutputbill"), needDeleteIds.toArray(new Long[0]));
            delChangeRecord(needDeleteSrcIds);
            getPlannedContext().setDelNum(getPlannedContext().getDelNum() + needDeleteIds.size());
        }
        logger.info("计划产量归集-处理源单-需要填写变更记录的条数:{}", costChangeRecords.size());
        if (costChangeRecords.size()>0){
            getPlannedContext().getChangeRecords().addAll(costChangeRecords);
        }
        return needReturnInfo;
    }
    /**
     *  根据源单数据处理其他导入创建单据
     * */
    protected Set<String> dealExistBills(Long acctOrg, List<Long> costCenters, List<Long> manuOrgs, Map<DynamicObject,DynamicObject> srcAndTargetBillsMap, Set<String> selectFields, Map<String, DynamicObject> changePlannedMap, List<String> existBillNos, String sourceBill, String appNum) {
        // 需要返回的值，避免重复转换使用
        Set<String> needReturnInfo = new HashSet<>(16);
        // Reconciles stored bills of one source type with every converted bill, whatever its plan
        // status. Keys are always "<sourcebill>-<sourcebillentry>", and only field differences are
        // tracked. Returns the keys of stored bills that stay, so callers can avoid converting
        // them again.
        String sign = "-";
        Set<Long> ids = new HashSet<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        Set<String> srcBillno = new HashSet<>(16);
        Map<String, String> newManuInfo = new HashMap<>(16);
        List<DynamicObject> manuBill=new ArrayList<>(srcAndTargetBillsMap.keySet());
        for (DynamicObject manu : manuBill) {
            DynamicObject targetBill = srcAndTargetBillsMap.get(manu);
            ids.add(manu.getLong("id"));
            entryIds.add(manu.getLong("entryId"));
            newManuInfo.put(manu.getString("id") + sign + manu.getString("entryId"),
                    CommonCollConfigService.getBillInfoBySelectFields(targetBill,selectFields));
            srcBillno.add( manu.getString("billno")+"-"+manu.getString("entryseq"));
        }
        // No rows: non-manual bills of this source type in the import window are deleted through
        // deleteAll.
        if (ids.size() == 0||entryIds.size()==0) {
            // 如果源数据为0，删除已存在的数据
            deleteAll(acctOrg, new HashSet<>(costCenters), appNum, new String[]{sourceBill});
            return needReturnInfo;
        }
        //查询已存在的计划产量归集单，看哪些需要删除
        // 计划单来源
        QFilter qfSource = new QFilter("srcbilltype", "=", sourceBill);
        QFilter qfSourceBill = new QFilter("sourcebill", "in", ids);
        qfSourceBill.and(new QFilter("sourcebillentry", "in", entryIds));
        QFilter qfBillNo = new QFilter("billno", "in", srcBillno);
        qfSourceBill= qfSourceBill.or(qfBillNo);
        //业务标识
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        QFilter qfOrgAndCostCenter = new QFilter("accountorg", "=", acctOrg);
        if(!CadEmptyUtils.isEmpty(costCenters)) {
            qfOrgAndCostCenter = qfOrgAndCostCenter.and(new QFilter("costcenter", "in", costCenters));
        }
        QFilter manuOrgQf = new QFilter("manuorg",">=",0L);
        if (!CadEmptyUtils.isEmpty(manuOrgs)){
            manuOrgQf = new QFilter("manuorg","in",manuOrgs);
        }
        QFilter qfbizTime = SysParamHelper.getImportTimeScope(acctOrg, "bizdate",appNum);
        qfbizTime = qfbizTime.or(qfSourceBill);

        Set<String> costSelectFields = new HashSet<>(selectFields);
        costSelectFields.add("id");
        costSelectFields.add("billno");
        costSelectFields.add("costobject");
        costSelectFields.add("sourcebill");
        costSelectFields.add("sourcebillentry");
        costSelectFields.add("closestatu");
        costSelectFields.add("fromlogid");
        costSelectFields.add("ismodifybizdate");

        DynamicObjectCollection plannedBills = QueryServiceHelper.query("cad_plannedoutputbill", String.join(",",costSelectFields)
                ,new QFilter[]{qfSource, qfbizTime, qfOrgAndCostCenter, qfAppNum, manuOrgQf});
        if(CadEmptyUtils.isEmpty(plannedBills)){
            return needReturnInfo;
        }
        Map<Long, DynamicObject> plannedMap = getPlannedMap(plannedBills);
        for(DynamicObject planned:plannedBills){
            existBillNos.add( planned.getString("billno"));
            // For the same id, overwrites the object loaded by getPlannedMap with this query row,
            // so changePlannedMap below receives query rows.
            plannedMap.put(planned.getLong("id"), planned);
            needReturnInfo.add(planned.getString("sourcebill") + sign + planned.getString("sourcebillentry"));
        }

        logger.info("计划产量归集-处理源单-已存在的计划产量归集单：{}",existBillNos);


        Set<Long> needDeleteIds = new HashSet<>(16);
        Set<Long> needDeleteSrcIds = new HashSet<>(16);
        List<DynamicObject> costChangeRecords = new ArrayList<>(16);
        for (DynamicObject planned : plannedBills) {
            String key = planned.getString("sourcebill") + sign + planned.getString("sourcebillentry");
            String newVal = newManuInfo.get(key);
            if (CadEmptyUtils.isEmpty(newVal)){
                //判断生成方式，如果是手动创建的计划产量归集单不参与计划数量归集
                if(!CadEmptyUtils.isEmpty(planned.getLong("sourcebill"))&& !planned.getBoolean("ismodifybizdate")) {
                    needDeleteIds.add(planned.getLong("id"));
                    needDeleteSrcIds.add(planned.getLong("sourcebill"));
                    needReturnInfo.remove(key);
                }
                //判断原成本核算对象是否已经结算
                if (CostObjectHelper.isSettlement(planned.getLong("costobject"))){
                    costChangeRecords.add(planned);
                }
            } else {
                needReturnInfo.add(key);
                String oldVal = CommonCollConfigService.getBillInfoBySelectFields(planned,selectFields);
                // Any field difference marks the bill for update; there is no separate status-only
                // path here.
                if (!newVal.equals(oldVal) ) {
                    changePlannedMap.put(key, plannedMap.get(planned.getLong("id")));
                }
            }
        }

        logger.info("计划产量归集-处理源单-需要删除的计划产量归集单:{}", needDeleteIds);
        if(needDeleteIds.size()>0 &&needDeleteSrcIds.size() > 0) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cad_plannedoutputbill"), needDeleteIds.toArray(new Long[0]));
            delChangeRecord(needDeleteSrcIds);
            getPlannedContext().setDelNum(getPlannedContext().getDelNum() + needDeleteIds.size());
        }
        logger.info("计划产量归集-处理源单-需要填写变更记录的条数:{}", costChangeRecords.size());
        if (costChangeRecords.size()>0){
            getPlannedContext().getChangeRecords().addAll(costChangeRecords);
        }
        return needReturnInfo;
    }
    /**
     * 获取所有的待建计划产量归集对应的变更单和拆分单
     * */
    protected void setChangeAndSplitLog(Long acctOrg, List<Long> manuOrgs, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, String appNum, List<Long> mftorderentryids, Map<String, Object> collectParamMap){
        // Collects order and entry ids from the source rows and loads their change and split logs.
        // Empty input does nothing.
        if(CadEmptyUtils.isEmpty(srcAndTargetBillsMap)){
            return ;
        }
        Set<Long> ids = new HashSet<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        List<DynamicObject> manuBill=new ArrayList<>(srcAndTargetBillsMap.keySet());
        for (DynamicObject manu : manuBill) {
            ids.add(manu.getLong("id"));
            entryIds.add(manu.getLong("entryId"));
        }
        // The first row's billtype decides whether production or outsourced logs are read, so all
        // rows are taken to be of one type.
        String sourcebillEntity = manuBill.get(0).getString("billtype");
        setChangeAndSplitLog(acctOrg, manuOrgs,appNum,mftorderentryids,collectParamMap,sourcebillEntity,ids,entryIds);
    }

    /**
     * Reads change and split logs for the given orders into the context's log map. pom_mftorder
     * uses the production logs; any other entity uses the outsourced logs, whose split log is read
     * only when it is registered in metadata.
     */
    protected void setChangeAndSplitLog(Long acctOrg, List<Long> manuOrgs, String appNum,List<Long>mftorderentryids, Map<String, Object> collectParamMap,String sourcebillEntity, Set<Long> ids, Set<Long> entryIds) {
        DynamicObject sysParamDynamicObject = SysParamHelper.getSysParamDynamicObject(acctOrg, appNum);
        if("pom_mftorder".equals(sourcebillEntity)){
            getChangeLogDataToCreatePlanDataByLogMap(getPlannedContext().getCreatePlanDataByLogMap(), sysParamDynamicObject, ids, entryIds, "pom_xmftorderlog",manuOrgs,mftorderentryids,acctOrg,appNum,collectParamMap);
            getSplitLogDataToCreatePlanDataByLogMap(getPlannedContext().getCreatePlanDataByLogMap(), sysParamDynamicObject, ids, entryIds, "pom_mftorder_splitlog",manuOrgs,mftorderentryids,acctOrg,appNum,collectParamMap);
        }else{
            getChangeLogDataToCreatePlanDataByLogMap(getPlannedContext().getCreatePlanDataByLogMap(), sysParamDynamicObject, ids, entryIds, "om_xmftorderlog",manuOrgs,mftorderentryids,acctOrg,appNum,collectParamMap);
            boolean metaDataExist = MetadataDao.checkNumber("om_mftorder_splitog");
            if (metaDataExist) {
                getSplitLogDataToCreatePlanDataByLogMap(getPlannedContext().getCreatePlanDataByLogMap(), sysParamDynamicObject, ids, entryIds, "om_mftorder_splitog",manuOrgs,mftorderentryids,acctOrg,appNum,collectParamMap);
            }
        }
    }

    /**
     * Deletes the cost change records (sca_costchangerecord) of the given source bills, except
     * those with bizstatus "B".
     */
    protected void delChangeRecord(Set<Long> srcBillIds){

        QFilter filter = new QFilter("sourcebill", "in", srcBillIds);
        filter.and("bizstatus","!=","B");
        DeleteServiceHelper.delete("sca_costchangerecord",new QFilter[]{filter});
    }

    /**
     * Loads the full cad_plannedoutputbill objects for the query rows, keyed by id; duplicate ids
     * collapse through the set. Callers use these objects as update targets, because query rows
     * cannot be saved.
     */
    @Deprecated
    protected Map<Long, DynamicObject> getPlannedMap(DynamicObjectCollection plannedBill) {
        Map<Long, DynamicObject> resultMap = new HashMap<>(16);
        Set<Long> ids = new HashSet<>(16);
        plannedBill.forEach(p -> ids.add(p.getLong("id")));
        DynamicObject[] planneds = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("cad_plannedoutputbill"));
        for (DynamicObject planned : planneds) {
            resultMap.put(planned.getLong("id"), planned);
        }


        return resultMap;

    }
    /**
     * 需要判断单据是人工生成的数据还是算量/归集引入的数据，这些数据是不能删除的
     * @param acctOrg 核算组织
     * @param costCenters 成本中心
     * @param appNum 业务标识
     * @param sourceTypes 需要删除的源
     * */
    protected void deleteAll(Long acctOrg, Set<Long> costCenters,String appNum,String[] sourceTypes) {
        // 计划单来源
        QFilter qfSource = new QFilter("source", "not in", new String[]{"0", "1","2"});
		// Deletes generated planned bills in the import window. Sources "0", "1" and "2" are
		// excluded, source types are limited to sourceTypes when given, and bills with
		// ismodifybizdate true are kept. The number found is added to the context's delete
		// counter, which adds nothing when no bill matches.
		if (!CadEmptyUtils.isEmpty(sourceTypes)) {
			qfSource = qfSource.and(new QFilter("srcbilltype", "in", sourceTypes));
		}
        // When acctOrg is empty, the org condition stays accountorg = -1 instead of using the org.
        QFilter qfOrgAndCostCenter = new QFilter("accountorg", "=", -1L);
        QFilter qfbizTime = SysParamHelper.getImportTimeScope(acctOrg,"bizdate",appNum);
        if(!CadEmptyUtils.isEmpty(acctOrg)) {
            qfOrgAndCostCenter = new QFilter("accountorg", "=", acctOrg);
        }
        if (!CadEmptyUtils.isEmpty(costCenters) ) {
            qfOrgAndCostCenter = qfOrgAndCostCenter.and(new QFilter("costcenter", "in",costCenters));
        }
        //人工导入的计划产量归集单据数据不需要被清理
        QFilter qfIsmodifybizdate = new QFilter("ismodifybizdate", "=", Boolean.FALSE);
        // Only ids are read; the delete then goes through DeleteServiceHelper by id.
        DynamicObjectCollection plannedBill = QueryServiceHelper.query("cad_plannedoutputbill", "id",
                new QFilter[] { qfSource, qfOrgAndCostCenter ,qfbizTime,qfIsmodifybizdate});
        Set<Long> deleteIds = new HashSet<>(16);
        plannedBill.forEach(p -> deleteIds.add(p.getLong("id")));
        if(!CadEmptyUtils.isEmpty(deleteIds)){
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cad_plannedoutputbill"), deleteIds.toArray(new Long[0]));
        }
        getPlannedContext().setDelNum(getPlannedContext().getDelNum() + deleteIds.size());

    }

    /**
     * Reads split logs of the entity in the import window and adds them to the log maps. The date
     * field is createtime, unless the entity has beginbookdate, in which case the entry's
     * beginbookdate is used. orderstatus "C" is required only when that field exists.
     * collectParamMap is not read here.
     */
    private void getSplitLogDataToCreatePlanDataByLogMap(Map<String, Set<MftOrderLog>> createPlanDataByLogMap, DynamicObject sysParamDynamicObject, Set<Long> srcIdSet, Set<Long> srcEntryIdSet, String entity,List<Long> manuOrgs,List<Long>mftorderentryids,long acctOrg,String appNum, Map<String, Object> collectParamMap) {
        Set<String> propertys =getPropertys(entity);
        String dateField = "createtime";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
        if(mainEntityType.findProperty("beginbookdate")!=null){
            dateField = "billentry.beginbookdate";
        }
        QFilter changeStatusQf = null;
        if(propertys.contains("orderstatus")){
            changeStatusQf = new QFilter("orderstatus", "=","C");
        }
        QFilter importTimeScopeQf = SysParamHelper.getImportTimeScope(dateField,sysParamDynamicObject,acctOrg,appNum);
        // Limits the logs to the requested order entries when the caller passed any.
        if(!CadEmptyUtils.isEmpty(mftorderentryids)){
            importTimeScopeQf.and("orderentryid","in",mftorderentryids);
        }
        QFilter manuOrgsQf = null;
        if (!CadEmptyUtils.isEmpty(manuOrgs)){
            manuOrgsQf = new QFilter("org","in",manuOrgs);
        }
        // The array can hold null conditions when orderstatus or manufacturing orgs are absent.
        QFilter[] orderLogQf = new QFilter[]{changeStatusQf, importTimeScopeQf,manuOrgsQf};
        logger.info("查询拆分单的条件{}，{}，{}",changeStatusQf,importTimeScopeQf,manuOrgsQf);
        // Aliases give split rows the same names as change-log rows (srcbillid, srcbillentryid,
        // biztime, xbillno), so setCreatePlanDataByLogMap handles both. xbillno is the log id
        // itself, and distinct() drops duplicate rows.
        DataSet pom_xmftorderlog = QueryServiceHelper.queryDataSet("getSplitLogDataToCreatePlanDataByLogMap",
                entity, "id,orderid as srcbillid,orderentryid as srcbillentryid,aftsplitqty as aftqty,befsplitqty as befqty,id as xbillno,"+dateField+" as biztime",orderLogQf, null).distinct();
        // Split logs get source "7" for pom_mftorder_splitlog and "9" for any other entity;
        // generateMftOrderLogs maps these back to entity numbers.
        String source = "pom_mftorder_splitlog".equals(entity) ? "7" : "9";
        setCreatePlanDataByLogMap(pom_xmftorderlog, srcIdSet, srcEntryIdSet, createPlanDataByLogMap, source);
    }

   /**
    *  根据变更单 生成差异生产工单使用
    * 增加收集区间
    */
   private void getChangeLogDataToCreatePlanDataByLogMap(Map<String, Set<MftOrderLog>> createPlanDataByLogMap, DynamicObject sysParamDynamicObject, Set<Long> srcIdSet, Set<Long> srcEntryIdSet, String entity, List<Long> manuOrgs,List<Long>mftorderentryids,long acctOrg,String appNum, Map<String, Object> collectParamMap) {
        // Reads change logs with changestatus "B" in the import window, optionally limited to
        // manufacturing orgs, chosen entries and the collection window, and adds them to the log
        // maps. The date field is biztime unless the entity has beginbookdate.
        String dateField = "biztime";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
        if(mainEntityType.findProperty("beginbookdate")!=null){
            dateField = "beginbookdate";
        }
        QFilter changeStatusQf = new QFilter("changestatus", "=","B");
        if (!CadEmptyUtils.isEmpty(manuOrgs)){
            changeStatusQf.and("org","in",manuOrgs);
        }
        // Entry and window conditions are added to the time filter, so all of them must hold
        // together.
        QFilter importTimeScopeQf = SysParamHelper.getImportTimeScope(dateField,sysParamDynamicObject,acctOrg,appNum);
        if(!CadEmptyUtils.isEmpty(mftorderentryids)){
            importTimeScopeQf.and("srcbillentryid","in",mftorderentryids);
        }
        if(!CadEmptyUtils.isEmpty( collectParamMap)&& collectParamMap.get("startDate")!=null && collectParamMap.get("endDate")!=null){
            QFilter collectTimeQFilter = new QFilter(dateField, ">=", collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter(dateField, "<=", collectParamMap.get("endDate")));
            importTimeScopeQf.and(collectTimeQFilter);
        }
        QFilter[] orderLogQf = new QFilter[]{changeStatusQf, importTimeScopeQf};
        logger.info("查询变更单的条件{}，{}",changeStatusQf,importTimeScopeQf);
        // The quantity column holds the change as text; parseQty turns it into a difference later.
        DataSet pom_xmftorderlog = QueryServiceHelper.queryDataSet("getChangeLogDataToCreatePlanDataByLogMap",
                entity, "id,xbillno,srcbillid,srcbillentryid,"+dateField+" as biztime,entryentity.qty as qty", orderLogQf, null);
        // Change logs get source "6" for pom_xmftorderlog and "8" for any other entity.
        String source = "pom_xmftorderlog".equals(entity) ? "6" : "8";
        setCreatePlanDataByLogMap(pom_xmftorderlog, srcIdSet, srcEntryIdSet, createPlanDataByLogMap, source);
    }

    /**
     * Field names declared on the entity's metadata. getSplitLogDataToCreatePlanDataByLogMap uses
     * them to test whether orderstatus exists before filtering on it.
     */
    private Set<String> getPropertys(String entryName) {
        Set<String> propertys = EntityMetadataCache.getDataEntityType(entryName).getFields().keySet();
        return propertys;
    }

    /**
     * Turns each log row into an MftOrderLog with a quantity difference. It is added under
     * "<srcbillid>-<srcbillentryid>" to the passed map when the order and entry are among the
     * current source rows, and otherwise to the context's diff-date map. Rows without a usable
     * difference are reported as a tip and skipped. count and diffDateCount are local tallies
     * only.
     */
    private void setCreatePlanDataByLogMap(DataSet pom_xmftorderlog, Set<Long> srcIdSet, Set<Long> srcEntryIdSet, Map<String, Set<MftOrderLog>> createPlanDataByLogMap, String source) {
        int count = 0 ;
        int diffDateCount = 0;
        Map< String, Set<MftOrderLog>> createPlanDataDiffDateByLogMap = getPlannedContext().getCreatePlanDataDiffDateByLogMap();
        while (pom_xmftorderlog.hasNext()) {
            Row row = pom_xmftorderlog.next();
            BigDecimal changeQty = null;
            String billNo;

            // 变更日志解析数量字符串，拆分日志取拆分前后数量之差
            if ("6".equals(source) || "8".equals(source)) {
                // Change logs (sources "6" and "8") get their number with the "bg-" prefix.
                String qty = row.getString("qty");
                changeQty = parseQty(qty);
                billNo = "bg-";
            } else {
                // For split logs, 80 after and 100 before give −20. A missing side leaves the
                // difference null and is logged. Split-log numbers use the "cf-" prefix.
                BigDecimal aftqty = row.getBigDecimal("aftqty");
                BigDecimal befqty = row.getBigDecimal("befqty");
                if (aftqty != null && befqty != null) {
                    changeQty = aftqty.subtract(befqty);
                } else {
                    logger.error("存在拆分日志前后数量为空的情况 source{},id{}", source, row.get("id"));
                }

                billNo = "cf-";
            }
            // A null difference, from a failed parse or a missing split quantity, ends here with a
            // tip naming the log number.
            if (CadEmptyUtils.isEmpty(changeQty)) {
                getPlannedContext().getCollectReport().logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("拆分/变更单号：%s数量无变化，无需生成计划产量归集。", "BaseImportDataAction_23", "macc-cad-mservice", new Object[0]),row.getString("xbillno")));
                continue;
            }

            Long srcbillid = row.getLong("srcbillid");
            Long srcbillentryid = row.getLong("srcbillentryid");
            // 日志需要分组，如果源单分录存在两条日志，那么也需要创建两条计划。
            String xbillno = row.getString("xbillno");
            Long logId = row.getLong("id");
            Date biztime = row.getDate("biztime");
            // Same key format as idAndEntryId in generateMftOrderLogs, such as "1001-2001". One
            // entry can collect several logs, and each becomes its own planned bill later.
            String key = srcbillid + "-" + srcbillentryid;
            // Both the order id and the entry id must be among the current source rows. Logs of
            // orders outside this query go to the diff-date map instead.
            if (srcIdSet.contains(srcbillid) && srcEntryIdSet.contains(srcbillentryid)) {
                Set<MftOrderLog> mftOrderLogSet = createPlanDataByLogMap.computeIfAbsent(key, t -> new HashSet<>(10));
                mftOrderLogSet.add(new MftOrderLog(logId, changeQty, source, billNo + xbillno,biztime));
                count++;
            }else {
                Set<MftOrderLog> mftOrderLogSet = createPlanDataDiffDateByLogMap.computeIfAbsent(key, t -> new HashSet<>(10));
                mftOrderLogSet.add(new MftOrderLog(logId, changeQty, source, billNo + xbillno,biztime));
                diffDateCount++;
            }
        }
    }

    /**
     * 变更日志的数量处理，解析“变更前->变更后↑/↓”格式，返回变更后减变更前的差值
     */
    private BigDecimal parseQty(String qty) {
        // Examples: "100->120↑" gives 20, and "100 -> 80↓" gives −20 because spaces are removed
        // first. Returns null for empty text, text without "->", more or fewer than two parts, an
        // after-value without an arrow such as "100->120", or numbers that do not parse.
        if (StringUtils.isEmpty(qty)) {
            return null;
        }
        if (!qty.contains("->")) {
            return null;
        }
        String[] split = qty.trim().replace(" ","").split("->");
        if (split.length != 2) {
            return null;
        }
        String endQtyStr = split[1];
        if (endQtyStr.endsWith("↓") || endQtyStr.endsWith("↑")) {
            String substring = endQtyStr.substring(0, endQtyStr.length() - 1);
            try {
                BigDecimal endQty = new BigDecimal(substring);
                BigDecimal startQty = new BigDecimal(split[0]);
                return endQty.subtract(startQty);
            } catch (Exception e) {
                logger.error("数量字符串解析异常,可能导致部分差异单数量错误", e);
                return null;
            }

        }
        return null;
    }

    /**
     * Builds the field fingerprint
     * "<number>@<transmittime>@<planendtime>@<material>@<unit>@<qty>", with null fields written as
     * "0". For a source row the number is "<billno>-<seq>". A stored bill already has that form in
     * billno, so isSourceBill=false uses it unchanged, and both sides agree when nothing changed.
     */
    protected String getJoinManuInfo(DynamicObject manu, String join, boolean isSourceBill) {
        StringBuilder sg = new StringBuilder();
        if(isSourceBill){
            sg.append(manu.getString("billno"));
            sg.append("-");
            sg.append(getNotNullField(manu.getString("seq")));
        }else {
            sg.append(manu.getString("billno"));
        }
        sg.append(join);
        sg.append(getNotNullField(manu.getString("transmittime")));
        sg.append(join);
        sg.append(getNotNullField(manu.getString("planendtime")));
        sg.append(join);
        sg.append(getNotNullField(manu.getString("matmasterid")));
        sg.append(join);
        sg.append(getNotNullField(manu.getString("unit")));
        sg.append(join);
        sg.append(getNotNullField(manu.getString("qty")));
        return sg.toString();
    }
    /**
     * Returns "1" only for a bizstatus of exactly "C" or a closestatu that reads "true". A null
     * value becomes "0" through getNotNullField and so also yields "0".
     */
    protected String getJoinManuInfoByStatus(DynamicObject manu, boolean isSourceBill) {
        // 源单取业务状态，计划产量归集单取关闭状态，统一转为1/0
        String closeStatus = "";
        if(isSourceBill){
            closeStatus = "C".equals(getNotNullField(manu.getString("bizstatus")))?"1":"0";
        }else{
            closeStatus = "true".equals(getNotNullField(manu.getString("closestatu")))?"1":"0";
        }
        return closeStatus;
    }
    /**
     * null becomes "0", so a missing field and a field equal to "0" give the same fingerprint
     * part.
     */
    private String getNotNullField(String args) {
        return args == null ? "0" : args;
    }

    /**
     * Maps each org id and cost center id, concatenated as strings (org 10 and cost center 20 give
     * "1020"), to the probill ids of its cost objects.
     */
    protected Map<String, Set<Long>> getExistCostObjectProBillEntryids(Long acctOrgId, Set<Long> costCenterIds) {
        QFilter filter = new QFilter("org", "=", acctOrgId);
        filter.and(new QFilter("costcenter", "in", costCenterIds));

        DynamicObjectCollection rows = QueryServiceHelper.query("cad_costobject", "org,costcenter,probill", new QFilter[]{filter});
        Map<String, Set<Long>> proBIllIds = new HashMap<>(16);
        rows.forEach(p -> proBIllIds.computeIfAbsent(p.getString("org") + p.getString("costcenter"), r -> new HashSet<>()).add(p.getLong("probill")));
        return proBIllIds;
    }

    /**
     * Persists planned bills. Zero-id bills go through the "save" operation, which can validate
     * and fail per bill; others go through a direct update. Returns the update count plus the ids
     * the save operation reports as successful, so a partly failed save still counts its
     * successes.
     */
    protected int save(List<DynamicObject> plannedBills, CollectReport report) {
        int size = 0;
        List<DynamicObject> needSaves = new ArrayList<>();
        List<DynamicObject> needUpdates = new ArrayList<>();
        if(!CadEmptyUtils.isEmpty(plannedBills)) {
            for (DynamicObject plannedBill : plannedBills) {
                long id = plannedBill.getLong("id");
                if (CadEmptyUtils.isEmpty(id)) {
                    needSaves.add(plannedBill);
                } else {
                    needUpdates.add(plannedBill);
                }
            }
        }

        if(!CadEmptyUtils.isEmpty(needUpdates)){
            // 进行更新
            SaveServiceHelper.update(needUpdates.toArray(new DynamicObject[0]));
            size+=needUpdates.size();
        }
        if(!CadEmptyUtils.isEmpty(needSaves)){
            // 进行插入
            OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_plannedoutputbill", needSaves.toArray(new DynamicObject[0]), OperateOption.create());
            // On failure, every failing bill is reported against its source row. If a bill for the
            // same source entry and appNum already exists, its book date is reported too.
            if (!operateResult.isSuccess()) {
                String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
                ValidateResultCollection validateResult = operateResult.getValidateResult();
                // Error indexes refer to positions in needSaves, the same order as the array
                // passed to the operation.
                HashSet<Integer> errorDataIndexs = validateResult.getErrorDataIndexs();
                // 解析错误信息中的源头
                Map<Long,DynamicObject> entryIdErrorDynamicMap = new HashMap<>(16);
                for (Integer errorDataIndex : errorDataIndexs) {
                    DynamicObject errorDynamic = needSaves.get(errorDataIndex);
                    String billno = errorDynamic.getString("billno");
                    Object srcBillTypeObj = errorDynamic.get("srcbilltype");
                    String srcbilltype = "";
                    // srcbilltype may be a loaded object, whose number is used, or a plain value.
                    if(srcBillTypeObj instanceof DynamicObject){
                        srcbilltype = ((DynamicObject) srcBillTypeObj).getString("number");
                    }else {
                        srcbilltype = srcBillTypeObj.toString();
                    }
                    if (!StringUtils.isEmpty(billno)) {
                        // The number is split at its last "-". "MO01-2" gives source "MO01" and
                        // row "2"; a log bill "MO01-2-bg-X01" gives "MO01-2-bg" and "X01".
                        int i = billno.lastIndexOf("-");
                        if (i != -1) {
                            String srcBillNo = billno.substring(0, i);
                            String seq = billno.substring(i + 1);
                            getPlannedContext().logErrorMsg(srcBillNo.concat("@").concat(seq).concat("@").concat(srcbilltype), ResManager.loadKDString("生成计划产量归集失败。", "BaseImportDataAction_79", "macc-cad-mservice", new Object[0]));
                        }
                    }
                    long billEntryId = errorDynamic.getLong("sourcebillentry");
                    if (!CadEmptyUtils.isEmpty(billEntryId)) {
                        entryIdErrorDynamicMap.put(billEntryId, errorDynamic);
                    }
                }
                if (!entryIdErrorDynamicMap.isEmpty()) {
                    Set<Long> entryIds = entryIdErrorDynamicMap.keySet();
                    QFilter entryIdQf = new QFilter("sourcebillentry", "in", entryIds);
                    QFilter appNumQf = new QFilter("appnum", "=", report.getAppNum());
                    // Looks for bills that already exist for the failing source entries under the
                    // same appNum.
                    DynamicObjectCollection exists = QueryServiceHelper.query("cad_plannedoutputbill", "bizdate,sourcebillentry", new QFilter[]{entryIdQf, appNumQf});
                    if (exists != null && !exists.isEmpty()) {
                        for (DynamicObject exist : exists) {
                            long sourceBillEntry = exist.getLong("sourcebillentry");
                            DynamicObject dynamicObject = entryIdErrorDynamicMap.get(sourceBillEntry);

                            String billNo = dynamicObject.getString("billno");
                            int splitIndex = billNo.lastIndexOf("-");
                            String sourceBillNo = billNo.substring(0, splitIndex);
                            String seq = billNo.substring(splitIndex + 1);
                            if (!CadEmptyUtils.isEmpty(seq)) {
                                // A row part longer than 10 characters is replaced by "1". A
                                // split-log bill numbered with a long log id, such as
                                // "...-cf-1234567890123", is therefore reported as row 1.
                                if (seq.length() > 10) {
                                    seq = "1";
                                }
                            }
                            String srcBillType = "";
                            Object srcbilltypeObj = dynamicObject.get("srcbilltype");
                            if(srcbilltypeObj instanceof DynamicObject){
                                srcBillType = ((DynamicObject) srcbilltypeObj).getString("number");
                            }else {
                                srcBillType = dynamicObject.getString("srcbilltype");
                            }
                            Date bizDate = exist.getDate("bizdate");
                            String bizDateStr = "";
                            if (bizDate !=null){
                                // The date is shown as yyyy-MM-dd; an absent book date leaves the
                                // text empty.
                                bizDateStr = DateUtils.formatDate(bizDate,"yyyy-MM-dd");
                            }
                            getPlannedContext().logErrorMsg(sourceBillNo.concat("@").concat(seq).concat("@").concat(srcBillType),
                                    String.format(ResManager.loadKDString("源单已正常归集，记账日期“%s”。", "BaseImportDataAction_74", "macc-cad-mservice", new Object[0]), bizDateStr));
                        }
                    }

                }
                logger.error("保存失败。" + errorInfo);
                // The failure is flagged on the context and on the report, and the collected error
                // text is logged as a tip.
                getPlannedContext().setValidate(true);
                report.setError(true);
                report.logTip(ResManager.loadKDString("数据保存发现异常。", "BaseImportDataAction_75", "macc-cad-mservice", new Object[0]), errorInfo);
            }
            size+=operateResult.getSuccessPkIds().size();
        }
        return size;
    }

	/**
	 * Returns a DataSet (id, sourcebillentry) of stored planned bills for the org, cost centers,
	 * appNum and bizdate window. With allCollconfigIds set, bills of any other collection config
	 * match and the source type is not filtered. Otherwise only configId and the source type
	 * match, with the order types also covering their change and split logs. Entries in
	 * closeBillEntryIds not already found are then queried without the time and config limits and
	 * unioned in.
	 */
	protected DataSet getExistsCompletBill(Long org, List<Long> methodCostCenters, List<Long> manuOrgs, String srcBillType, String appNum, List<Long> closeBillEntryIds, String timeField, long configId, Set<Long> allCollconfigIds) {
		QFilter orgQf = new QFilter("accountorg", "in", org);
		QFilter collconfigFilter = new QFilter("collconfig", "=", configId);
		if (allCollconfigIds != null) {
			collconfigFilter = new QFilter("collconfig", "not in", allCollconfigIds);
		} else {
			if ("pom_mftorder".equals(srcBillType)) {
				orgQf.and(new QFilter("srcbilltype", "in", new String[] {srcBillType ,"pom_xmftorderlog","pom_mftorder_splitlog"}));
			} else if ("om_mftorder".equals(srcBillType)) {
				orgQf.and(new QFilter("srcbilltype", "in", new String[] {srcBillType ,"om_xmftorderlog","om_mftorder_splitog"}));
			} else {
				orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
			}
		}

		QFilter costObjectQf = new QFilter("costcenter", "in", methodCostCenters);
		QFilter appnumQf = new QFilter("appnum", "=", appNum);
		if (!CadEmptyUtils.isEmpty(manuOrgs)) {
			orgQf.and(new QFilter("manuorg", "in", manuOrgs));
		}
		QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, "bizdate", appNum);
		Set<Long> entryIdSet = new HashSet<>(32);
		if (!CadEmptyUtils.isEmpty(closeBillEntryIds)) {
			entryIdSet.addAll(closeBillEntryIds);
		}
		logger.info("查询已存在的单据条件："+"{},{}.{}.{},{}",orgQf,costObjectQf,bookDateQf,appnumQf,collconfigFilter);
		DataSet resultDs = QueryServiceHelper.queryDataSet("plannedoutputbill", "cad_plannedoutputbill", "id,sourcebillentry", new QFilter[] {orgQf, costObjectQf, bookDateQf, collconfigFilter, appnumQf}, null);
		if (!CadEmptyUtils.isEmpty(entryIdSet)) {
			// The copy is iterated so that resultDs itself can still be unioned and returned.
			DataSet resultCopyDs = resultDs.copy();
			Set<Long> existIds = new HashSet<>(32);
			for (Row dyn : resultCopyDs) {
				existIds.add(dyn.getLong("sourcebillentry"));
			}
			entryIdSet.removeAll(existIds);
			if (!CadEmptyUtils.isEmpty(entryIdSet)) {
				// Entry ids are queried in batches of 100000, and each batch is unioned into the
				// result.
				List<List<Long>> splitLists = Lists.partition(new ArrayList<>(entryIdSet), 100000);
				for (List<Long> list : splitLists) {
					bookDateQf = new QFilter("sourcebillentry","in",list);
					DataSet existIdDs = QueryServiceHelper.queryDataSet("plannedoutputbill", "cad_plannedoutputbill", "id,sourcebillentry",
															 new QFilter[] {orgQf, costObjectQf, bookDateQf, appnumQf}, null);
					resultDs = resultDs.union(existIdDs);
				}
			}
		}
		return resultDs;
	}

	/**
	 * Runs the 11-argument getExistsCompletBill and returns the distinct planned bill ids;
	 * srcBills is passed as the close-entry list.
	 */
	protected List<Long> getExistsCompletBillId(Long org, List<Long> methodCostCenters, List<Long> manuOrgs, List<Long> mftOrderEntryIds, String srcBillType, String appNum, List<Long> srcBills, String timeField, Map<String, Object> collectParamMap, long configId, Set<Long> allCollconfigIds) {
		DataSet resultDs = getExistsCompletBill(org, methodCostCenters, manuOrgs, mftOrderEntryIds, srcBillType, appNum,
												srcBills, timeField, collectParamMap, configId, allCollconfigIds);
		Set<Long> ids = new HashSet<>(128);
		if (resultDs != null) {
			for (Row row : resultDs) {
				ids.add(row.getLong("id"));
			}
		}
		return new ArrayList<Long>(ids);
	}

    /**
     * Like the 9-argument overload, but honoring requested entries and a collection window; when
     * neither is given it delegates to that overload. With entries, the main query is limited to
     * them minus the close entries. Otherwise bizdate must fall in the window, or in the import
     * scope when the window is incomplete.
     */
    protected DataSet getExistsCompletBill(Long org, List<Long> methodCostCenters, List<Long> manuOrgs, List<Long> mftOrderEntryIds, String srcBillType, String appNum, List<Long> closeBillEntryIds, String timeField, Map<String, Object> collectParamMap, long configId, Set<Long> allCollconfigIds) {
        if (timeField == null) {
            timeField = "treeentryentity.beginbookdate";
        }

        if (CadEmptyUtils.isEmpty(mftOrderEntryIds) && CadEmptyUtils.isEmpty(collectParamMap)) {
            return getExistsCompletBill(org, methodCostCenters, manuOrgs, srcBillType, appNum,
                    closeBillEntryIds, timeField, configId, allCollconfigIds);
        }
        QFilter orgQf = new QFilter("accountorg", "in", org);
        QFilter collconfigFilter = new QFilter("collconfig", "=", configId);
        if (allCollconfigIds != null) {
            collconfigFilter = new QFilter("collconfig", "not in", allCollconfigIds);
        } else {
        	if ("pom_mftorder".equals(srcBillType)) {
				orgQf.and(new QFilter("srcbilltype", "in", new String[] {srcBillType ,"pom_xmftorderlog","pom_mftorder_splitlog"}));
			} else if ("om_mftorder".equals(srcBillType)) {
				orgQf.and(new QFilter("srcbilltype", "in", new String[] {srcBillType ,"om_xmftorderlog","om_mftorder_splitog"}));
			} else {
				orgQf.and(new QFilter("srcbilltype", "=", srcBillType));
			}
        }
        QFilter costCenterQf = new QFilter("costcenter", "in", methodCostCenters);
        QFilter appnumQf = new QFilter("appnum", "=", appNum);
        Set<Long> entryIdSet = new HashSet<>(32);
        QFilter bookDateQf;
        // Example: requested entries {1, 2, 3} with close entries {3} query {1, 2} here. Entry 3
        // is then fetched separately below, without the config and date limits, if the main query
        // did not return it.
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            if (!CadEmptyUtils.isEmpty(closeBillEntryIds)) {
                entryIdSet.addAll(closeBillEntryIds);
            }

            Set<Long> billIds = new HashSet<>(mftOrderEntryIds);
            billIds.removeAll(entryIdSet);
            bookDateQf = new QFilter("sourcebillentry", "in", billIds);
        } else {
            // The window applies only with both bounds; a map holding just one of them falls back
            // to the import scope.
            if (!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate") != null && collectParamMap.get("endDate") != null) {
                bookDateQf = new QFilter("bizdate", ">=", collectParamMap.get("startDate"));
                bookDateQf.and(new QFilter("bizdate", "<=", collectParamMap.get("endDate")));
            } else {
                bookDateQf = SysParamHelper.getImportTimeScope(org, "bizdate", appNum);
            }
        }
        logger.info("查询已存在的单据条件："+"{},{}.{}.{},{}",orgQf,costCenterQf,bookDateQf,appnumQf,collconfigFilter);
        DataSet resultDs = QueryServiceHelper.queryDataSet("plannedoutputbill", "cad_plannedoutputbill", "id,sourcebillentry", new QFilter[]{orgQf, costCenterQf, bookDateQf, collconfigFilter, appnumQf}, null);
        if (!CadEmptyUtils.isEmpty(entryIdSet)) {
            DataSet resultCopyDs = resultDs.copy();
            Set<Long> existIds = new HashSet<>(32);
            for (Row dyn : resultCopyDs) {
                existIds.add(dyn.getLong("sourcebillentry"));
            }
            entryIdSet.removeAll(existIds);
            DataSet existIdDs = QueryServiceHelper.queryDataSet("plannedoutputbill", "cad_plannedoutputbill", "id,sourcebillentry", new QFilter[]{orgQf, costCenterQf, new QFilter("sourcebillentry", "in", entryIdSet), appnumQf}, null);
            resultDs = resultDs.union(existIdDs);
        }
        return resultDs;
    }


    /**
     * Loads stored planned bills by id, in batches of 100000, and indexes them by
     * "<sourcebill>-<sourcebillentry>", or by that key plus "-<fromlogid>" for bills made from
     * logs. Bills without a source bill only add their number to existBillNos. For log bills, the
     * long key is also listed under the entry key in identryidMftLogMap when that map is given.
     */
    protected Map<String, DynamicObject> groupEntryIdCompleteMap(List<Long> sourceBillIds, Set<String> existBillNos, Set<String> srcFields, Map<String, List<String>> identryidMftLogMap) {
        Map<String, DynamicObject> idEntryIdCompleteMap = Maps.newHashMapWithExpectedSize(1024);
        if(CadEmptyUtils.isEmpty(sourceBillIds)){
            return idEntryIdCompleteMap;
        }
        Set<String> selectFieldSet = new HashSet<>(10);
        if(srcFields!=null){
            selectFieldSet.addAll(srcFields);
        }
        // Fixed fields needed later to compare, update or delete the bills; they are merged with
        // the caller's fields.
        Set<String> fields = Sets.newHashSet("id", "billno", "costobject", "costcenter","sourcebill","sourcebillentry",
                "material","accountorg","qty","sourcebiztime","bizdate", "closestatu", "closestyle", "closeuser", "fromlogid", "appnum", "billstatus", "source", "totalinqty","creator", "createtime", "wipqty", "modifier", "modifytime", "auditor","auditdate","srcbilltype","collconfig","ismodifybizdate");
        selectFieldSet.addAll(fields);
        String selectFields = String.join(",", selectFieldSet);
       List<List<Long>> splitLists = Lists.partition(sourceBillIds, 100000);
       for(List<Long> list:splitLists){
           DynamicObject[] completionList = BusinessDataServiceHelper.load("cad_plannedoutputbill",selectFields ,new QFilter[]{new QFilter("id", "in", list)});
           if(CadEmptyUtils.isEmpty(completionList)){
               continue;
           }
           for (DynamicObject plan : completionList) {
               if (existBillNos != null) {
                   existBillNos.add(plan.getString("billno"));
               }
               if(CadEmptyUtils.isEmpty(plan.getLong("sourcebill"))){
                   continue;
               }
               String identryIdKey = plan.getLong("sourcebill") + "-" + plan.get("sourcebillentry");
               if (!CadEmptyUtils.isEmpty(plan.getString("fromlogid"))) {
                   String identryIdLogKey = identryIdKey + "-" + plan.get("fromlogid");
                   if (identryidMftLogMap != null) {
                       identryidMftLogMap.computeIfAbsent(identryIdKey, t -> new ArrayList<>(10)).add(identryIdLogKey);
                   }
                   // 拆分引入 分录id-变更id ，
                   idEntryIdCompleteMap.put(identryIdLogKey, plan);
               }else{
                   idEntryIdCompleteMap.put(identryIdKey, plan);
               }
           }
       }
        return idEntryIdCompleteMap;
    }




    /**
     * Compares stored bills with converted bills. Differing field fingerprints go to
     * changePlannedMap, and a differing closestatu goes to changeStatusMap when that map is given.
     * For appNum "sca", bills whose closestatu goes from "true" to "false" are grouped by cost
     * object and passed to planCancelCloseDeal when statusChangeCants is given.
     */
    protected void dealExitsData(Map<String, DynamicObject> idEntryIdCompleteMap, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, DynamicObject> changePlannedMap, Map<String, DynamicObject> changeStatusMap, Set<String> selectFields, String appNum, Map<String, List<String>> statusChangeCants) {
        if(CadEmptyUtils.isEmpty(idEntryIdCompleteMap)||CadEmptyUtils.isEmpty(srcAndTargetBillsMap)){
            return ;
        }
        Map<String, String> newManuInfo = new HashMap<>(16);
        Map<String, String> newManuInfoByStatus = new HashMap<>(16);
        List<DynamicObject> manuBill = new ArrayList<>(srcAndTargetBillsMap.keySet());
        for (DynamicObject manu : manuBill) {
            DynamicObject targetBill = srcAndTargetBillsMap.get(manu);
            if (targetBill == null) {
                continue;
            }
            // Keys are "<id>-<entryId>". Stored log bills, keyed with an extra "-<fromlogid>",
            // find no new values here and are not marked.
            newManuInfo.put(manu.getString("id")+"-"+manu.getString("entryId"), CommonCollConfigService.getBillInfoBySelectFields(targetBill, selectFields));
            newManuInfoByStatus.put(manu.getString("id")+"-"+manu.getString("entryId"), targetBill.getString("closestatu"));
        }
        //成本核算对象id -> 关闭状态由关闭变为未关闭的记录key
        Map<Long, List<String>> cbStatusChangeMaps = Maps.newHashMapWithExpectedSize(10);
        // 处理已经存在的计划产量归集单
        for (Map.Entry<String, DynamicObject> idEntryIdComplete : idEntryIdCompleteMap.entrySet()) {
            String key = idEntryIdComplete.getKey();
            DynamicObject planned = idEntryIdComplete.getValue();
            String newVal = newManuInfo.get(key);
            String newStatus = newManuInfoByStatus.get(key);
            String oldVal = CommonCollConfigService.getBillInfoBySelectFields(planned,selectFields);
            String oldStatus = planned.getString("closestatu");
            // A stored bill with no matching converted bill (newVal null) is left out of both
            // maps.
            if (newVal != null && !newVal.equals(oldVal) ) {
                changePlannedMap.put(key, planned);
            }

            if (changeStatusMap != null && newStatus != null && !newStatus.equals(oldStatus)) {
                changeStatusMap.put(key, planned);
            }
            if ("sca".equals(appNum) && "false".equals(newStatus) && "true".equals(oldStatus)) {

                Long costobjectId = planned.getLong("costobject.id");
                if (!CadEmptyUtils.isEmpty(costobjectId)) {
                    cbStatusChangeMaps.computeIfAbsent(costobjectId, t -> new ArrayList<>(2)).add(key);
                }
            }

        }
        if (statusChangeCants != null) {
            planCancelCloseDeal(cbStatusChangeMaps, statusChangeCants);
        }
    }

    /**
     * For cost objects whose planned bill was reopened, tries to undo cost confirmations. Those
     * that cannot be handled are reported through statusChangeCants as key mapped to cost account
     * names. It runs only when the background parameter cancelCloseDeal, which defaults to "true",
     * is "true".
     */
    private void planCancelCloseDeal(Map<Long, List<String>> cbStatusChangeMaps, Map<String, List<String>> statusChangeCants) {
        if (cbStatusChangeMaps.isEmpty()) {
            return;
        }
        String bgParam = CadBgParamUtils.getCadBgParamForString("cancelCloseDeal", "true");
        if (!"true".equals(bgParam)) {
            return;
        }
        /*
         * 1.只处理已结算的成本核算对象
         * 2.取成本核算对象已确认的成本核算账户及最小期间
         * 3.与成本核算账户当前期间不一致的，记录不能处理的账户名称并剔除
         * 4.当前期间一致的，取消确认
         * 5.取消确认后仍为已确认的，记录不能处理的账户名称
         * 6.取消确认成功的，删除确认记录
         */

        //批量获取成本核算对象的状态
        Set<Long> settleCostobjectIds = Sets.newHashSetWithExpectedSize(10);
        if (!cbStatusChangeMaps.isEmpty()){
            QFilter costAccountFilter = new QFilter("costobject","in",cbStatusChangeMaps.keySet());
            costAccountFilter.and("bizstatus","=","B");
            DataSet closeCostObjectDs = QueryServiceHelper.queryDataSet("costobjectaccount","cad_costobjectaccount","costobject",costAccountFilter.toArray(),null);
            for (Row row : closeCostObjectDs){
                Long costobjectId = row.getLong("costobject");
                settleCostobjectIds.add(costobjectId);
            }
        }
        if (settleCostobjectIds.isEmpty()){
            return;
        }
        // Cost objects without a cad_costobjectaccount row of bizstatus "B" are removed from the
        // map and take no further part.
        Set<Long> allocObjects = new HashSet<>(cbStatusChangeMaps.keySet());
        allocObjects.removeAll(settleCostobjectIds);
        for (Long costobjectId : allocObjects){
            cbStatusChangeMaps.remove(costobjectId);
        }
        Map<Long, String> costaccountNameMap = Maps.newHashMapWithExpectedSize(10);
        Map<Long, Map<Long, Long>> costobjectConfirmMap = Maps.newHashMapWithExpectedSize(10);
        Set<Long> costaccountIds = Sets.newHashSetWithExpectedSize(10);
        QFilter filter = new QFilter("costobject", "in", cbStatusChangeMaps.keySet());
        filter.and("bizstatus", "=", "B");
        DataSet dataSet = QueryServiceHelper.queryDataSet("costconfirm",
                "sca_costconfirm", "id,costobject,costaccount,costaccount.name costaccountName,period",
                new QFilter[] { filter }, null);
        // Keeps the earliest confirmed period per cost object and account; confirmations in
        // periods 5 and 6 for account A leave 5.
        for (Row row : dataSet) {
            Long costobject = row.getLong("costobject");
            Long costaccount = row.getLong("costaccount");
            Long period = row.getLong("period");
            costaccountIds.add(costaccount);
            Map<Long, Long> costaccountPeriodMap = costobjectConfirmMap.computeIfAbsent(costobject, t -> Maps.newHashMapWithExpectedSize(2));
            Long minPeriod = costaccountPeriodMap.get(costaccount);
            if (minPeriod == null || minPeriod > period) {
                minPeriod = period;
                costaccountPeriodMap.put(costaccount, minPeriod);
            }
            costaccountNameMap.put(costaccount, row.getString("costaccountName"));
        }
        //获取成本核算账户的当前期间
        Map<Long, Long> costaccountCurPeriodMap = PeriodHelper.getAccountCurrentPeriod(costaccountIds);
        //比较是否存在不一致，去除不一致的，回写原单据提示
        Set<Long> clearCostobjectIds = Sets.newHashSetWithExpectedSize(10);
        // A cost object whose earliest confirmed period differs from any of its accounts' current
        // period is reported with all its account names and left alone, for example earliest
        // period 5 while account A is in period 6.
        for (Map.Entry<Long, List<String>> entry : cbStatusChangeMaps.entrySet()) {
            Long costobjectId = entry.getKey();
            Map<Long, Long> costaccountPeriodMap = costobjectConfirmMap.get(costobjectId);
            // Without current periods or confirmations, the cost object stays in the map
            // unchanged.
            if (costaccountCurPeriodMap.isEmpty() || costaccountPeriodMap == null){
                continue;
            }
            boolean isClear = false;
            for (Map.Entry<Long, Long> subentry : costaccountPeriodMap.entrySet()) {
                Long periodId = costaccountCurPeriodMap.get(subentry.getKey());
                if (!subentry.getValue().equals(periodId)) {
                    isClear = true;
                    break;
                }
            }
            if (isClear) {
                List<String> accountNames = new ArrayList<>(10);
                for (Long account : costaccountPeriodMap.keySet()) {
                    String name = costaccountNameMap.get(account);
                    if (!CadEmptyUtils.isEmpty(name)){
                        accountNames.add(name);
                    }
                }
                for (String key : entry.getValue()) {
                    statusChangeCants.put(key, accountNames);
                }
                clearCostobjectIds.add(costobjectId);
            }
        }
        for (Long costobjectId : clearCostobjectIds) {
            cbStatusChangeMaps.remove(costobjectId);
        }
        if (cbStatusChangeMaps.isEmpty()){
            return;
        }
        // For each account and its current period, the remaining cost objects' confirmations are
        // unconfirmed with periodCheck "false" and read back. Those still in "B" are reported and
        // their cost object is dropped from the map, so later accounts skip it. The rest are
        // deleted.
        for (Map.Entry<Long, Long> entry : costaccountCurPeriodMap.entrySet()) {
            QFilter cffilter = new QFilter("costobject", "in", cbStatusChangeMaps.keySet());
            cffilter.and("costaccount", "=", entry.getKey());
            cffilter.and("period", "=", entry.getValue());
            DataSet costconfirmdataSet = QueryServiceHelper.queryDataSet("costconfirm", "sca_costconfirm",
                    "id,costobject,costaccount,period", cffilter.toArray(), null);
            Set<Long> ids = Sets.newHashSetWithExpectedSize(10);
            for (Row row : costconfirmdataSet) {
                ids.add(row.getLong("id"));
            }
            OperateOption operate = OperateOption.create();
            operate.setVariableValue("periodCheck", "false");
            OperationServiceHelper.executeOperate("op_unconfirm", "sca_costconfirm", ids.toArray(), operate);
            cffilter = new QFilter("id", "in", ids);
            costconfirmdataSet = QueryServiceHelper.queryDataSet("costconfirm", "sca_costconfirm",
                    "id,costobject,costaccount,costaccount.name costaccountname,bizstatus,period", cffilter.toArray(), null);
            ids = Sets.newHashSetWithExpectedSize(10);
            for (Row row : costconfirmdataSet) {
                Long costobejct = row.getLong("costobject");
                if("B".equals(row.getString("bizstatus"))){
                    List<String> keys = cbStatusChangeMaps.remove(costobejct);
                    if (keys != null) {
                        for (String key : keys) {
                            statusChangeCants.computeIfAbsent(key, t -> new ArrayList<>(10)).add(row.getString("costaccountname"));
                        }
                    }
                } else {
                    ids.add(row.getLong("id"));
                }
            }
            if (!ids.isEmpty()) {
                Object[] pks = ids.toArray();
                MainEntityType dt = EntityMetadataCache.getDataEntityType("sca_costconfirm");
                DeleteServiceHelper.delete(dt, pks);
            }
        }
    }


    /**
     * Creates or updates one planned bill per log recorded for the source entry in
     * createPlanDataByLogMap, and does nothing when the entry has no logs. Each bill carries the
     * log's quantity change, business time and source type and is added to plannedBill. The add
     * and update counts are added to the context.
     */
    protected void generateMftOrderLogs(Long acctOrg,
                                        Long costCenterId,
                                        DynamicObject costObject,
                                        Map<String, Set<MftOrderLog>> createPlanDataByLogMap,
                                        DynamicObject srcBill,
                                        DynamicObject targetBill,
                                        Set<String> existsIds,
                                        Map<String, DynamicObject> changePlannedMap,
                                        List<DynamicObject> plannedBill,
                                        Map<String, String> configMappingMap,
                                        Map<String, DynamicObject> idEntryIdCompleteMap
    ) {
        String idAndEntryId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
        Set<MftOrderLog> mftOrderLogs = createPlanDataByLogMap.get(idAndEntryId);
        if (mftOrderLogs==null){
            return;
        }
        int updNum = 0;
        int addNum = 0;
        //一个分录引入多条日志
        for(MftOrderLog mftOrderLog : mftOrderLogs){
            // Stored log bills are keyed "<id>-<entryId>-<logId>", such as "1001-2001-3001".
            String logKey = idAndEntryId + "-" + mftOrderLog.getLogId();
            boolean existsLogKey = existsIds.contains(logKey);
            // The change check uses the entry key, not the log key, so a change found on the
            // entry's converted bill updates every stored log bill of that entry.
            boolean isNeedChangeData = changePlannedMap.containsKey(idAndEntryId);

            // Stored and unchanged: the bill is removed from the map so it is not deleted later,
            // and is skipped.
            if (existsLogKey && !isNeedChangeData) {
                getPlannedContext().getCollectReport().logTip(ResManager.loadKDString("提示", "BaseImportDataAction_3", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”日志id“%3$s”已存在计划产量归集差异单据，且没有数据变化，该单导入结束。", "BaseImportDataAction_71", "macc-cad-mservice", new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq"),mftOrderLog.getLogId()));
                idEntryIdCompleteMap.remove(logKey);
                logger.info("工单{}行号{}日志id{}已存在计划产量归集差异单据，且没有数据变化，该单引入结束！",srcBill.getString("billno"),srcBill.getString("entryseq"),mftOrderLog.getLogId());
                continue;
            }

            // 克隆目标单据
            CloneUtils cloneUtils = new CloneUtils(true, true);
            // New log bills are deep copies of the converted bill with id 0. Existing ones are
            // taken out of the map and refreshed from the converted bill.
            DynamicObject logPlan = null;
            if (!existsLogKey) {
                logPlan = (DynamicObject) cloneUtils.clone(targetBill);
                logPlan.set("id", 0L);
                logPlan.set("creator",RequestContext.get().getCurrUserId());
                logPlan.set("creator_id",RequestContext.get().getCurrUserId());
                logPlan.set("createtime", TimeServiceHelper.now());
                logPlan.set("auditor", RequestContext.get().getCurrUserId());
                logPlan.set("auditor_id", RequestContext.get().getCurrUserId());
                logPlan.set("auditdate", TimeServiceHelper.now());
                addNum++;
            } else {
                updNum++;
                //理应移除
                logPlan = idEntryIdCompleteMap.remove(logKey);
                // Refreshes the mapped fields and the three close fields from the converted bill.
                for(Map.Entry<String,String> configMapping:configMappingMap.entrySet()){
                    String cost = configMapping.getKey();
                    logPlan.set(cost, targetBill.get(cost));
                }
                logPlan.set("closestatu", targetBill.get("closestatu"));
                logPlan.set("closestyle", targetBill.get("closestyle"));
                logPlan.set("closeuser", targetBill.get("closeuser"));
            }

            logPlan.set("accountorg_id",acctOrg);
            logPlan.set("costcenter_id",costCenterId);//成本中心
            logPlan.set("costobject_id",costObject.getLong("id"));//成本对象
            logPlan.set("auxpty_id", targetBill.getLong("auxpty"));//辅助属性
            logPlan.set("baseunit_id",targetBill.getLong("baseunit"));
            logPlan.set("bizdate",targetBill.getDate("bizdate"));
            // 单据编号：源单编号-行号-日志编号
            String billNo = srcBill.getString("billno").concat("-").concat(srcBill.getString("entryseq")).concat("-").concat(String.valueOf(mftOrderLog.getBillNo()));
            // The number has the form "<billno>-<entryseq>-<prefix><log no>", such as
            // "MO01-2-bg-X01", and is cut to its first 255 characters.
            if(billNo.length()>255){
                // 超出部分舍弃
                billNo= billNo.substring(0, 255);
            }
            logPlan.set("billno",billNo );
            // The quantity is the log's change, not the order's full quantity.
            logPlan.set("qty",mftOrderLog.getChangeQty());
            //在制数量 = 变更数量 - 累计入库数量，不小于0
            BigDecimal totalinQty = logPlan.getBigDecimal("totalinqty");
            // Example: a change of 20 with totalinqty 5 gives 15, and a change of −20 gives 0.
            totalinQty =mftOrderLog.getChangeQty().subtract(totalinQty == null ? BigDecimal.ZERO: totalinQty);
            logPlan.set("wipqty", totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty);
            logPlan.set("fromlogid",mftOrderLog.getLogId() );
            String billtype = "";
            // Maps the source back to its entity: "6" to pom_xmftorderlog, "7" to
            // pom_mftorder_splitlog, "8" to om_xmftorderlog, "9" to om_mftorder_splitog, and
            // anything else to an empty string.
            if("6".equals(mftOrderLog.getSource())){
                billtype = "pom_xmftorderlog";
            } else if ("7".equals(mftOrderLog.getSource())) {
                billtype = "pom_mftorder_splitlog";
            } else if ("8".equals(mftOrderLog.getSource())) {
                billtype = "om_xmftorderlog";
            } else if ("9".equals(mftOrderLog.getSource())) {
                billtype = "om_mftorder_splitog";
            }
            logPlan.set("srcbilltype",billtype );
            logPlan.set("srcbilltype_id",billtype );
            logPlan.set("collconfig_id",targetBill.get("collconfig") );
            // Overrides the bizdate set from the converted bill above, so the bill is dated by its
            // log.
            logPlan.set("bizdate",mftOrderLog.getBizTime());
            Object manuorg = targetBill.get("manuorg");
            if (manuorg != null) {
                logPlan.set("manuorg_id",manuorg);
            }
            plannedBill.add(logPlan);

        }
        getPlannedContext().setAddNum(getPlannedContext().getAddNum() + addNum);
        getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum() + updNum);
    }

    /**
     * Returns true, after logging an error for the source row, when the stored bill is closed and
     * its cost object is settled. The message depends on whether the source's bizstatus is "C".
     * Returns false otherwise, including when closestatu is null.
     */
    protected boolean checkPlanStatus(DynamicObject srcBill, DynamicObject curCostObject, DynamicObject plan) {
        if (plan.get("closestatu")!=null && plan.getBoolean("closestatu") && !"C".equals(srcBill.getString("bizstatus")) && CostObjectHelper.isSettlement(curCostObject.getLong("id"))){
            getPlannedContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”对应的计划产量归集单已关闭,但工单未关，核算对象已结算。","BaseImportDataAction_72","macc-cad-mservice",new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
            logger.info("工单{}行号{}的对应的计划产量归集单已关闭,但工单未关，核算对象已结算不再引入，该单引入结束！",srcBill.getString("billno"),srcBill.getString("entryseq"));
            return true;
        }
        if (plan.get("closestatu")!=null && plan.getBoolean("closestatu") && "C".equals(srcBill.getString("bizstatus")) && CostObjectHelper.isSettlement(curCostObject.getLong("id"))) {
            getPlannedContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”对应的计划产量归集单已关闭,工单关闭，核算对象已结算。","BaseImportDataAction_73","macc-cad-mservice",new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
            logger.info("工单{}行号{}的对应的计划产量归集单已关闭,工单关闭，核算对象已结算不再引入，该单引入结束！",srcBill.getString("billno"),srcBill.getString("entryseq"));
            return true;
        }
        return false;
    }

    /**
     * Deletes the stored bills still left in idEntryIdCompleteMap by running enable, unaudit and
     * delete in that order; the results of the first two are not checked. Returns the number of
     * deleted bills.
     */
    protected int deletePlannedBillForNoSrource(Map<String, DynamicObject> idEntryIdCompleteMap) {
        if(CadEmptyUtils.isEmpty(idEntryIdCompleteMap))
            return 0;
        Collection<DynamicObject> completeCollection = idEntryIdCompleteMap.values();
        List<Object> ids = new ArrayList<>(10);
        for(DynamicObject obj:completeCollection){
            ids.add(obj.getPkValue());
        }
        int size = 0;
        // TX.notSupported runs these operations outside any transaction of the caller.
        try(TXHandle handle = TX.notSupported()){
            OperationServiceHelper.executeOperate("enable", "cad_plannedoutputbill", ids.toArray(), OperateOption.create());
            OperationServiceHelper.executeOperate("unaudit", "cad_plannedoutputbill", ids.toArray(), OperateOption.create());
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "cad_plannedoutputbill", ids.toArray(), OperateOption.create());
            if (!operationResult.isSuccess()) {
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                StringBuilder errorInfo = new StringBuilder();
                for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                    errorInfo.append(operateInfo.getMessage()).append(";");
                }
                logger.info("计划产量归集单删除失败:{}", SerializationUtils.toJsonString(allErrorOrValidateInfo));
                // Messages are joined with ";", and the last separator is dropped before the
                // report tip.
                if (errorInfo.length() > 1) {
                    getPlannedContext().getCollectReport().logTip(ResManager.loadKDString("计划产量归集单删除失败。", "BaseImportDataAction_80", "macc-cad-mservice", new Object[0]), errorInfo.substring(0, errorInfo.length() - 1));
                }
            }
            size = operationResult.getSuccessPkIds().size();
            getPlannedContext().setDelNum(getPlannedContext().getDelNum()+size);
            // All leftover bills are passed on as change records, and the cost change records of
            // their source bills are deleted, whether or not every delete succeeded.
            getPlannedContext().getChangeRecords().addAll(completeCollection);
            Set<Long> deleteSrcData = new HashSet<>(10);
            completeCollection.forEach(p->deleteSrcData.add(p.getLong("sourcebill")));
            delChangeRecord(deleteSrcData);
        }
        return size;
    }


    /**
     * Removes every map key that contains the given entry key as a substring, which covers the
     * plain key and its "-<logId>" variants. Keys are collected first and removed afterwards, so
     * the map is not changed while it is iterated.
     */
    protected void removeExistMftOrderLog(String idAndEntryId, Map<String, DynamicObject> idEntryIdCompleteMap) {
        //移除key中包含该源单分录的已存在记录
        if(CadEmptyUtils.isEmpty(idEntryIdCompleteMap)){
            return ;
        }
        Set<String> existMftOrderLogKeys = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<String, DynamicObject> idEntryIdComplete : idEntryIdCompleteMap.entrySet()) {
            String key = idEntryIdComplete.getKey();
            if (key.contains(idAndEntryId)) {
                existMftOrderLogKeys.add(key);
            }
        }
        if(CadEmptyUtils.isEmpty(existMftOrderLogKeys)){
            return ;
        }
        for (String existMftOrderLogKey : existMftOrderLogKeys) {
            idEntryIdCompleteMap.remove(existMftOrderLogKey);
        }
    }
}

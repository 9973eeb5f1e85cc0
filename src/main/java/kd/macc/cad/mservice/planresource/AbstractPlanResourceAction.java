/*
 * Gives the plan resource collection actions a common run check and shared helpers. execute runs
 * the subclass step only while the injected PlanResourceContext allows it. The helpers query
 * existing sca_resourceuse bills, compare old and new bills, save bills while logging failed ones,
 * and report progress. setContext must be called before execute or any helper that reads the
 * context. Progress goes from refreshProgress into the progress cache, then as a percentage and
 * elapsed seconds into the t_cad_colreport row of the run's collect report.
 */
package kd.macc.cad.mservice.planresource;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;

public abstract class AbstractPlanResourceAction implements IPlanResourceAction {
    private Log logger = LogFactory.getLog(AbstractPlanResourceAction.class);
    /**
     * Shared run state, null until setContext is called, so execute and every helper that reads
     * the context depend on that call coming first.
     */
    private PlanResourceContext planResourceContext;

    /**
     * 子类实现具体的动作
     */
    protected abstract void doExecute();

    /**
     * 根据上下文前置是否继续执行动作
     * 默认实现了{@link AbstractPlanResourceAction}的子类需要调用{@link AbstractPlanResourceAction#doExecute()}方法， 具体由子类实现
     */
    @Override
    public void execute() {
        // 1.前置条件，如果前置条件有异常，该动作直接返回
        if (planResourceContext.isContinueExecute()){
            doExecute();
        }
    }

    public PlanResourceContext getPlanResourceContext() {
        return planResourceContext;
    }

    @Override
    public void setContext(PlanResourceContext planResourceContext){
        this.planResourceContext = planResourceContext;
    }

    /**
     * Returns existing sca_resourceuse bills keyed by billno@srcbillid. When both production order
     * entry ids and source ids are given, bills match by source bill id or by target bill number,
     * and the order entry ids only choose this mode. Otherwise the import time scope on bookdate
     * is narrowed by accounting org, cost centers and production orgs.
     */
    protected Map<String, DynamicObject> getExistResourceBills(Long acctOrgId, List<Long> manuOrgs,
        List<Long> costCenterIds, List<Long> mftorderentryids, Set<String> selectFields, Set<Long> sourceIds, List<String> targetBillNos, String appNum) {
        Map<String, DynamicObject> existResourceBillMap = new HashMap<>(16);
        // Works on a copy so the caller's field set is not changed; billno and srcbillid are added
        // because the map key is built from them.
        Set<String> costSelectFields = new HashSet<>(selectFields);
        costSelectFields.add("id");
        costSelectFields.add("billno");
        costSelectFields.add("srcbillid");
        costSelectFields.add("org");
        costSelectFields.add("entryentity.costobject");
        costSelectFields.add("costcenter");
        costSelectFields.add("bizdate");
        QFilter commonQF = null;
        //过滤条件：来源单据ID 或 目标单据编号；否则按核算组织、成本中心、生产组织过滤
        if (mftorderentryids != null && !mftorderentryids.isEmpty() && sourceIds != null && !sourceIds.isEmpty()) {
            commonQF =  new QFilter("srcbillid", "in", sourceIds);
            commonQF = commonQF.or(new QFilter("billno", "in", targetBillNos));
        } else {
            commonQF = SysParamHelper.getImportTimeScope(acctOrgId,"bookdate", appNum);
            if (acctOrgId != null) {
                commonQF.and("org", "=", acctOrgId);
            }
            if (costCenterIds != null && !costCenterIds.isEmpty()) {
                commonQF.and("costcenter", "in", costCenterIds);
            }else{
                // With no cost centers the filter asks for cost center -1 instead of leaving cost
                // center open, so only bills carrying that value can match.
                commonQF.and("costcenter", "=",(long) -1);
            }
            if (!CadEmptyUtils.isEmpty(manuOrgs)) {
                commonQF.and("manuorg", "in", manuOrgs);
            }
        }

        commonQF.and("appnum", "=", appNum);
        logger.info("查询已有的归集单参数" + commonQF.toString());
        DynamicObjectCollection resUesBills = QueryServiceHelper.query("sca_resourceuse",
            String.join(",", costSelectFields), new QFilter[] {commonQF});
        if (CadEmptyUtils.isEmpty(resUesBills)) {
            return existResourceBillMap;
        }
        for (DynamicObject resUesBill : resUesBills) {
            // Bills that share billno and srcbillid collapse to the last one returned.
            existResourceBillMap
                .put(resUesBill.getString("billno") + "@" + resUesBill.getString("srcbillid"), resUesBill);
        }
        return existResourceBillMap;
    }

    /**
     * Replaces the contents of the caller's list with the source bill ids that have a cost change
     * record in bizstatus B, and returns that same list. Ids without such a record are dropped,
     * and an id with several records appears several times.
     */
    protected List<Long> getChangeRecordBySettled(List<Long> srcbillIds) {
        QFilter filter = new QFilter("sourcebill", "in", srcbillIds);
        filter.and("bizstatus", "=", "B");
        DynamicObjectCollection sourceBills =
                QueryServiceHelper.query("sca_costchangerecord", "sourcebill", new QFilter[] {filter});
        // Clearing is possible here only because the query above has already run with the filter
        // built from this list.
        srcbillIds.clear();
        sourceBills.forEach(p -> srcbillIds.add(p.getLong("sourcebill")));
        return srcbillIds;
    }

    /**
     * Returns ids of sca_resourceuse bills for the org, source bill type, cost centers, import
     * time scope and app whose vouchertype is a single space, optionally limited to production
     * orgs. Returns null rather than an empty list when nothing matches, so callers must check for
     * null.
     */
    protected List<Long> getExistsCompletBill(Long org, List<Long> methodCostCenters, List<Long> manuOrgs,String srcBillType, String appNum){
        QFilter orgQf = new QFilter("org", "in", org);
        orgQf.and(new QFilter("srcbilltype","=",srcBillType));
        QFilter voucherTypeQf = new QFilter("vouchertype", "=", " ");
        QFilter costObjectQf = new QFilter("costcenter", "in", methodCostCenters);
        QFilter AppnumQf = new QFilter("appnum", "=", appNum);
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            orgQf.and(new QFilter("manuorg", "in", manuOrgs));
        }
        QFilter bookDateQf = SysParamHelper.getImportTimeScope(org,"bookdate", appNum);
        List<DynamicObject> completionList = QueryServiceHelper.query("sca_resourceuse", "id",
                new QFilter[] {orgQf, costObjectQf, bookDateQf,AppnumQf,voucherTypeQf});
        if (CadEmptyUtils.isEmpty(completionList)) {
            return null;
        }
        return completionList.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Order-scoped variant. With no order entry ids it falls back to the overload above. Otherwise
     * it needs a non-empty probill mapping, returns null without one, and adds a filter on the
     * cost object's probill; this branch does not filter on production orgs.
     */
    protected List<Long> getExistsCompletBill(Long org, List<Long> methodCostCenters, List<Long> manuOrgs,List<Long> mftOrderEntryIds, Map<String, String> configRuleMappingMap,String srcBillType, String appNum){
        if(CadEmptyUtils.isEmpty(mftOrderEntryIds)){
            return this.getExistsCompletBill(org, methodCostCenters, manuOrgs,srcBillType, appNum);
        }
        if(CadEmptyUtils.isEmpty(configRuleMappingMap.get("probill"))){
            return null;
        }

        QFilter orgQf = new QFilter("org", "in", org);
        orgQf.and(new QFilter("srcbilltype","=",srcBillType));
        QFilter costObjectQf = new QFilter("costcenter", "in", methodCostCenters);
        QFilter sourceBillQf = new QFilter("entryentity.costobject.probill", "in", mftOrderEntryIds);
        QFilter voucherTypeQf = new QFilter("vouchertype", "=", " ");
        QFilter AppnumQf = new QFilter("appnum", "=", appNum);
        QFilter bookDateQf = SysParamHelper.getImportTimeScope(org,"bookdate", appNum);
        List<DynamicObject> completionList =
                QueryServiceHelper.query("sca_resourceuse", "id", new QFilter[] {orgQf, costObjectQf,sourceBillQf, bookDateQf,AppnumQf,voucherTypeQf});
        if (CadEmptyUtils.isEmpty(completionList)) {
            return null;
        }
        return completionList.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 创建来源单据ENTRYID与计划资源归集单ID缓存数据
     * @param existResourceUse 已有的计划资源归集单
     * @return Map<Long,Long>
     */
    protected Map<Long,Long> entryIdResourceMap(DataSet existResourceUse){
        Map<Long,Long> idEntryIdResourceMap = Maps.newHashMapWithExpectedSize(128);
        if(existResourceUse == null || existResourceUse.isEmpty()){
            return idEntryIdResourceMap;
        }
        for (Row row : existResourceUse) {
            Long id = row.getLong("id");
            Long srcEntryId = row.getLong("srcentryid");
            idEntryIdResourceMap.put(srcEntryId, id);
        }
        return  idEntryIdResourceMap;
    }

    /**
     * For each new bill with an existing counterpart under the key billno-srcbillid, compares the
     * selectFields values of both bills as strings built by CommonCollConfigService. On any
     * difference the new bill goes into changeResourceMap, and the context records old#new under
     * the same key. Bills without a counterpart are skipped, and nothing happens if either map is
     * empty.
     */
    protected void dealExitsData(Map<String, DynamicObject> idEntryIdCompleteMap,
        Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String,DynamicObject> changeResourceMap, Set<String> selectFields,  String appNum){
        if(CadEmptyUtils.isEmpty(idEntryIdCompleteMap) || CadEmptyUtils.isEmpty(srcAndTargetBillsMap)){
            return ;
        }
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTartgetBill : srcAndTargetBillsMap
            .entrySet()) {
            DynamicObject newBill = srcAndTartgetBill.getValue();
            String key = newBill.getString("billno").concat("-").concat(newBill.getString("srcbillid"));
            DynamicObject oldBill = idEntryIdCompleteMap.get(key);
            if (oldBill == null) {
                continue;
            }
            String oldBillStr = CommonCollConfigService.getBillInfoBySelectFields(oldBill, selectFields);
            String newBillStr = CommonCollConfigService.getBillInfoBySelectFields(newBill, selectFields);
            if (!oldBillStr.equals(newBillStr)) {
                changeResourceMap.put(key, newBill);
                getPlanResourceContext().getCostChangeContentMap().put(key, oldBillStr + "#" + newBillStr);
            }
        }
    }
    /**
     * @Description 保存并记录保存错误日志
     * @return int
     */
    protected int save(List<DynamicObject> sourceBills, CollectReport report){
        if(CollectionUtils.isEmpty(sourceBills)){
            return  0;
        }
        List<String> billNos = sourceBills.stream()
                .map(dynamicObject -> dynamicObject.getString("billno"))
                .collect(Collectors.toList());
        logger.info("计划资源归集-引入的归集单编号：{}", JSON.toJSONString(billNos));
        OperationResult operateResult = OperationServiceHelper.executeOperate(
                "save",
                "cad_planresource",
                sourceBills.toArray(new DynamicObject[0]),
                OperateOption.create());
        int successQty = operateResult.getSuccessPkIds() == null ? 0: operateResult.getSuccessPkIds().size();
        // The context's success count is set, not added to, on each call.
        getPlanResourceContext().setSuccessNum(successQty);
        if (!operateResult.isSuccess()) {
            String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
            ValidateResultCollection validateResult = operateResult.getValidateResult();
            HashSet<Integer> errorDataIndexs = validateResult.getErrorDataIndexs();
            // Error indexes are positions in the array passed to the operation, which was built
            // from sourceBills in order, so they index sourceBills directly.
            for (Integer errorDataIndex : errorDataIndexs) {
                DynamicObject errorDynamic = sourceBills.get(errorDataIndex);
                String billno = errorDynamic.getString("billno");
                String srcBillNo = errorDynamic.getString("srcbillnum");
                Long srcBillEntryId = errorDynamic.getLong("srcentryid");
                Object srcBillTypeObj = errorDynamic.get("srcbilltype");
                String srcbilltype = "";
                // The source bill type may be a referenced object, whose number is used, or a
                // plain value, which is used as is.
                if(srcBillTypeObj instanceof DynamicObject){
                    srcbilltype = ((DynamicObject) srcBillTypeObj).getString("number");
                }else {
                    srcbilltype = srcBillTypeObj.toString();
                }
                if (!StringUtils.isEmpty(billno)) {
                    // The row sequence is looked up by source entry id, so the context's
                    // entry-to-seq map must hold every saved entry; the error key is
                    // srcbillnum@seq@srcbilltype.
                    int seq = getPlanResourceContext().getEntryIdAndSeqMap().get(srcBillEntryId);
                    getPlanResourceContext().logErrorMsg(srcBillNo.concat("@").concat(seq +"").concat("@").concat(srcbilltype),
                            ResManager.loadKDString("生成计划资源归集单失败。", "AbstractPlanResourceAction_0", "macc-cad-mservice", new Object[0]));
                }
            }
            logger.error("保存失败。" + errorInfo);
            // Any failure marks the context as having validation errors and the report as failed,
            // with the combined message as the tip.
            getPlanResourceContext().setValidate(true);
            report.setError(true);
            report.logTip(ResManager.loadKDString("数据保存发现异常。", "AbstractPlanResourceAction_2", "macc-cad-mservice", new Object[0]), errorInfo);
        }
        return successQty;
    }

    /**
     * @param opContent 阶段描述
     * @param nowComplete 当前处理量
     * @param total 待处理总量
     * @param isAddNum 是否累加完成量
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum) {
        PlanResourceContext planResourceContext = getPlanResourceContext();
        String progressId = planResourceContext.getPlanResourceArgs().getProgressId();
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
        if(!CadEmptyUtils.isEmpty(total)){
            paramDto.setTotal(total);
        }

        paramDto.setUnit(ResManager.loadKDString("步", "AbstractPlanResourceAction_3", "macc-cad-mservice", new Object[0]));
        paramDto.setDurationTimes(0);

        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }

        ProgressHelper.setProgressParam(progressId, paramDto);
        setReportPressAndDur(progressId);
    }

    /**
     * @Description 记录处理进度和耗时
     */
    private void setReportPressAndDur(String progressId){
        // Writes the current percentage and, when the report has a collect date, the whole seconds
        // elapsed since that date.
        int progress = getProgress(progressId);
        Long id = getPlanResourceContext().getCollectReport().getId();
        String duration = "";
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_colreport", "coldate", qFilter.toArray());
        if(dynamicObject != null){
            Date coldate = dynamicObject.getDate("coldate");
            if(coldate != null){
                // Elapsed seconds as a fraction. A run under one second is written as 1 so it
                // never shows 0, and longer times are truncated, so 2.9 becomes 2.
                double time = (System.currentTimeMillis() - coldate.getTime()) / 1000.0;
                if (0 < time && time < 1 ) {
                    time = 1;
                }
                duration = String.valueOf((int)time);
            }
        }

        // A new transaction commits the progress update on its own, apart from any transaction the
        // caller holds.
        try (TXHandle handle = TX.requiresNew()) {
            DB.execute(DBRoute.of("cal"), "update t_cad_colreport set fprogress=" + progress + (duration.isEmpty() ? "" : ",fduration=" + duration) + " where fid =" + id);
        }
    }

    /**
     * Percentage of complete over total, truncated toward zero, so 5 of 7 gives 71. Returns 0 when
     * the id is empty, when no entry is cached, or when CadEmptyUtils treats either count as
     * empty.
     */
    public int getProgress(String progressId) {
        if (StringUtils.isEmpty(progressId)) {
            return 0;
        }
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return 0;
        }
        if (CadEmptyUtils.isEmpty(paramDto.getTotal()) || CadEmptyUtils.isEmpty(paramDto.getComplete())) {
            return 0;
        }
        return (int)(((double)paramDto.getComplete() / paramDto.getTotal()) * 100);
    }

}

/*
 * Base class for resource use (sca_resourceuse) collection actions that share one
 * ResourceUseContext, which setContext must supply before any other method runs. execute runs the
 * subclass's doExecute only while the context still allows it. The helpers query existing
 * collection bills and cost change records, compare regenerated bills with stored ones, and fill
 * material data. save stores bills and sends failures to the context and the CollectReport,
 * refreshProgress updates the progress bar and the report row, and createResourceAbsorbBill only
 * builds sca_resourceabsorb objects into the parameter's save list, leaving their saving to the
 * caller.
 */
package kd.macc.cad.mservice.resourceuse;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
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
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.constants.ResourceAbsorbParam;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Subclasses supply the actual collection step in doExecute; every protected helper reads or
 * writes the shared ResourceUseContext, so setContext must run first or the helpers fail with a
 * null context.
 */
public abstract class AbstractResourceUseAction implements IResourceUseAction {

    private Log logger = LogFactory.getLog(AbstractResourceUseAction.class);

    /**
     * Shared by all helpers: it holds the continue flag, the error log keyed by bill number, the
     * success count, the validate flag, the cost change content map, the collect report and the
     * run arguments such as app number and progress id.
     */
    private ResourceUseContext resourceUseContext;

    protected abstract void doExecute();

    @Override
    public void execute() {
        // A step earlier in the run can clear the continue flag, and every later action then
        // becomes a no-op without any error being raised here.
        if (resourceUseContext.isContinueExecute()) {
            doExecute();
        }
    }

    public ResourceUseContext getResourceUseContext() {
        return resourceUseContext;
    }

    @Override
    public void setContext(ResourceUseContext resourceUseContext) {
        this.resourceUseContext = resourceUseContext;
    }

    /**
     * 获取已经存在的资源耗用量归集单
     *
     * @return 键为billno@srcbillid的归集单映射
     */
    protected Map<String, DynamicObject> getExistResourceBills(Long acctOrgId,
                                                               List<Long> manuOrgs,
                                                               List<Long> costCenterIds,
                                                               List<Long> mftorderentryids,
                                                               Set<String> selectFields,
                                                               Set<Long> sourceIds,
                                                               List<String> targetBillNos, String appNum) {
        // The result is keyed as billno@srcbillid, so two stored bills with the same number and
        // source bill collapse into one entry, and the last row returned wins.
        Map<String, DynamicObject> existResourceBillMap = new HashMap<>(16);
        // Copies the caller's field set so the required key and matching fields can be added
        // without changing the caller's set.
        Set<String> costSelectFields = new HashSet<>(selectFields);
        costSelectFields.add("id");
        costSelectFields.add("billno");
        costSelectFields.add("srcbillid");
        costSelectFields.add("org");
        costSelectFields.add("entryentity.costobject");
        costSelectFields.add("costcenter");
        costSelectFields.add("bizdate");

        QFilter commonQF = null ;

        // 指定了生产任务分录时，按源单ID或归集单编号查询
        if (mftorderentryids != null && !mftorderentryids.isEmpty() && sourceIds != null && !sourceIds.isEmpty()) {
            // With specific production task entries, the time scope, org and cost center filters
            // are skipped and only the source bill ids or the target bill numbers decide the
            // match.
            commonQF = new QFilter("srcbillid", QCP.in, sourceIds);
            // 同时按编号匹配已经生成的归集单
            commonQF = commonQF.or(new QFilter("billno", QCP.in, targetBillNos));
        }else{
            // Without task entries the search starts from the import time scope on bookdate for
            // this org and app, and is then narrowed by org, cost center and manufacturing org.
            commonQF = SysParamHelper.getImportTimeScope(acctOrgId, "bookdate", appNum);
            if (acctOrgId != null) {
                commonQF.and("org", "=", acctOrgId);
            }

            if (costCenterIds != null && !costCenterIds.isEmpty()){
                commonQF.and("costcenter", QCP.in, costCenterIds);
            }else{
                // With no cost centers the condition becomes costcenter = -1 instead of being
                // dropped, so the query does not widen to every cost center of the org.
                commonQF.and("costcenter",QCP.equals,-1L);
            }

            if (!CadEmptyUtils.isEmpty(manuOrgs)) {
                commonQF.and("manuorg", QCP.in, manuOrgs);
            }
        }

        // Both branches end with the app number condition, so bills collected by another app are
        // never returned.
        commonQF.and("appnum", QCP.equals, appNum);
        logger.info("查询已有的归集单参数" + commonQF.toString());
        DynamicObjectCollection resUesBills = QueryServiceHelper.query("sca_resourceuse", String.join(",", costSelectFields),
                new QFilter[]{commonQF});

        // An empty query result gives an empty map, never null, so callers can look up keys
        // without a null check.
        if (CadEmptyUtils.isEmpty(resUesBills)) {
            return existResourceBillMap;
        }
        for (DynamicObject resUesBill : resUesBills) {
            existResourceBillMap.put(resUesBill.getString("billno") + "@" + resUesBill.getString("srcbillid"), resUesBill);
        }
        return existResourceBillMap;
    }

    // 删除源单对应的未结算变更记录
    protected void delChangeRecord(Set<Long> srcBillIds) {
        // Only records not in bizstatus "B" are deleted, so settled change records for the same
        // source bills stay in place.
        QFilter filter = new QFilter("sourcebill", QCP.in, srcBillIds);
        filter.and("bizstatus", QCP.not_equals, "B");
        DeleteServiceHelper.delete("sca_costchangerecord", new QFilter[] { filter } );
    }

    // 获取已结算变更记录对应的源单
    protected List<Long> getChangeRecordBySettled(List<Long> srcbillIds) {
        // Only change records in bizstatus "B" are returned, which the comment above calls
        // settled.
        QFilter filter = new QFilter("sourcebill", QCP.in, srcbillIds);
        filter.and("bizstatus", QCP.equals, "B");
        DynamicObjectCollection sourceBills = QueryServiceHelper.query("sca_costchangerecord",
                "sourcebill",new QFilter[]{filter});
        // The caller's list is cleared and refilled in place, and that same list is returned; if a
        // source bill has several settled records its id appears once per record.
        srcbillIds.clear();
        sourceBills.forEach(p->srcbillIds.add(p.getLong("sourcebill")));
        return srcbillIds;
    }

    //获取已经生成的资源耗用量归集单ID
    protected List<Long> getExistsCompletBill(Long org, List<Long> methodCostCenters, List<Long> manuOrgs, String srcBillType, String appNum) {
        // Matching needs the org, source bill type, cost centers, the import time scope on
        // bookdate, the app number and a vouchertype equal to a single space; manuOrgs narrows the
        // search only when it is not empty.
        QFilter orgQf = new QFilter("org", QCP.in, org);
        orgQf.and(new QFilter("srcbilltype", QCP.equals, srcBillType));

        QFilter voucherTypeQf = new QFilter("vouchertype",QCP.equals," ");
        QFilter costObjectQf = new QFilter("costcenter", QCP.in, methodCostCenters);
        QFilter AppnumQf = new QFilter("appnum", QCP.equals, appNum);

        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            orgQf.and(new QFilter("manuorg", QCP.in, manuOrgs));
        }

        QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, "bookdate", appNum);
        List<DynamicObject> completionList = QueryServiceHelper.query("sca_resourceuse", "id",
        		new QFilter[]{ orgQf, costObjectQf, bookDateQf, AppnumQf, voucherTypeQf });
        // Returns null rather than an empty list when nothing matches, so callers must check for
        // null.
        if (CadEmptyUtils.isEmpty(completionList)) {
            return null;
        }
        return completionList.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
    }
    //获取已经生成的资源耗用量归集单ID（按生产任务分录过滤）
    protected List<Long> getExistsCompletBill(Long org, List<Long> methodCostCenters, List<Long> manuOrgs,
                                              List<Long> mftOrderEntryIds,
                                              Map<String, String> configRuleMappingMap, String srcBillType, String appNum) {
        // Without task entries this overload falls back to the org and cost center search above;
        // with task entries manuOrgs is not used in the query.
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            return getExistsCompletBill(org, methodCostCenters, manuOrgs, srcBillType, appNum);
        }

        // If the config rule mapping has no "probill" entry, the search by task entry cannot be
        // built, so null is returned, the same result as finding no bills.
        if (CadEmptyUtils.isEmpty(configRuleMappingMap.get("probill"))) {
            return null;
        }
        QFilter orgQf = new QFilter("org", QCP.in, org);
        orgQf.and(new QFilter("srcbilltype", QCP.equals, srcBillType));
        QFilter costObjectQf = new QFilter("costcenter", QCP.in, methodCostCenters);
        // Task entries are matched through the cost object's probill field on the bill entries, so
        // a bill is found when any of its entries points at one of the given task entries.
        QFilter sourceBillQf = new QFilter("entryentity.costobject.probill", QCP.in, mftOrderEntryIds);
        QFilter voucherTypeQf = new QFilter("vouchertype", QCP.equals, " ");
        QFilter AppnumQf = new QFilter("appnum", QCP.equals, appNum);
        QFilter bookDateQf = SysParamHelper.getImportTimeScope(org, "bookdate", appNum);
        List<DynamicObject> completionList = QueryServiceHelper.query("sca_resourceuse", "id",
        		new QFilter[]{ orgQf, costObjectQf, sourceBillQf, bookDateQf, AppnumQf, voucherTypeQf });
        if (CadEmptyUtils.isEmpty(completionList)) {
            return null;
        }
        return completionList.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Although the map name mentions id to entry id, the key is the source entry id and the value
     * is the collection bill id; rows with the same srcentryid overwrite one another, so the last
     * row wins.
     */
    protected Map<Long, Long> entryIdResourceMap(DataSet existResourceUse) {
        Map<Long, Long> idEntryIdResourceMap = Maps.newHashMapWithExpectedSize(128);
        if (existResourceUse == null || existResourceUse.isEmpty()) {
            return idEntryIdResourceMap;
        }
        for (Row row : existResourceUse) {
            Long id = row.getLong("id");
            Long srcEntryId = row.getLong("srcentryid");
            idEntryIdResourceMap.put(srcEntryId, id);
        }
        return idEntryIdResourceMap;
    }

    // 处理每次重算的数据
    protected void dealExitsData(Map<String, DynamicObject> idEntryIdCompleteMap, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
            Map<String, DynamicObject> changeResourceMap, Set<String> selectFields, String appNum) {
        // Nothing is compared when either map is empty, so changeResourceMap and the context's
        // change content stay untouched.
        if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap) || CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return;
        }
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTartgetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject newBill = srcAndTartgetBill.getValue();
            // 资源耗用量归集单billno-srcbillid当唯一键值
            String key = newBill.getString("billno").concat("-").concat(newBill.getString("srcbillid"));
            // A new bill with no stored counterpart under its key is skipped and is not treated as
            // a change.
            DynamicObject oldBill = idEntryIdCompleteMap.get(key);
            if (oldBill == null) {
                continue;
            }
            // 将生成的归集单和已有的归集单按指定列拼接字段值串进行对比，确定哪些单据发生了变更
            String oldBillStr = CommonCollConfigService.getBillInfoBySelectFields(oldBill, selectFields);
            String newBillStr = CommonCollConfigService.getBillInfoBySelectFields(newBill, selectFields);
            // 如果构造的字符串不同，则说明单据产生变更，记录变更单据及变更内容
            if (!oldBillStr.equals(newBillStr)) {
                changeResourceMap.put(key, newBill);
                // The change content is stored as the old string, a "#" and then the new string
                // under the same key, so a reader can split on "#" to get the before and after
                // values.
                getResourceUseContext().getCostChangeContentMap().put(key, oldBillStr + "#" + newBillStr);
            }
        }
    }

    /**
     * 设置料号信息
     *
     * @param resourceBill 资源耗用量归集单
     * @param costObject 成本对象
     */
    protected void updateMaterialInfo(DynamicObject resourceBill, DynamicObject costObject) {
        // A null cost object leaves the bill unchanged.
        if (costObject == null) {
            return;
        }
        // 成本对象的料号及辅助属性
        long material = 0;
        // A field may hold either a loaded reference object or a bare id, so the id is read
        // through "material.id" or directly from "material"; auxpty below and the entry fields are
        // read the same way.
        if(costObject.get("material") instanceof DynamicObject){
            material = costObject.getLong("material.id");
        }else{
            material = costObject.getLong("material");
        }
        long auxpty = 0;
        if(costObject.get("auxpty") instanceof DynamicObject){
            auxpty = costObject.getLong("auxpty.id");
        }else{
            auxpty = costObject.getLong("auxpty");
        }
        DynamicObjectCollection entryentity = resourceBill.getDynamicObjectCollection("entryentity");
        // Material and auxpty are filled separately: an entry with material 0 and auxpty 5, under
        // a cost object with material 1001 and auxpty 7, ends with material 1001 and keeps auxpty
        // 5.
        for (DynamicObject entry : entryentity) {
            long entryMaterial = 0;
            if(entry.get("material") instanceof DynamicObject){
                entryMaterial = entry.getLong("material.id");
            }else{
                entryMaterial = entry.getLong("material");
            }

            long entryAuxpty = 0;
            if(entry.get("auxpty") instanceof DynamicObject){
                entryAuxpty = entry.getLong("auxpty.id");
            }else{
                entryAuxpty = entry.getLong("auxpty");
            }
            // 没有料号的取成本对象料号
            if (CadEmptyUtils.isEmpty(entryMaterial)) {
                entry.set("material", material);
            }
            // 没有辅助属性的取成本对象辅助属性
            if (CadEmptyUtils.isEmpty(entryAuxpty)) {
                entry.set("auxpty", auxpty);
            }
        }
    }

    /**
     * 保存资源耗用量归集单
     *
     * @param sourceBills 归集单集合
     * @return 保存成功的数量
     */
    protected int save(List<DynamicObject> sourceBills, CollectReport report) {
        // An empty or null list saves nothing and returns 0 without touching the context's success
        // count.
        if (CollectionUtils.isEmpty(sourceBills)) {
            return 0;
        }
        // 资源耗用量归集单保存时加记录日志。
        List<String> billNos= sourceBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.toList());
        logger.info("资源耗用量归集-引入的归集单编号：{}", JSON.toJSONString(billNos));
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "sca_resourceuse",
                sourceBills.toArray(new DynamicObject[0]), OperateOption.create());
        // The count comes from the successful primary keys, so a partly failed batch still reports
        // its saved bills; setSuccessNum replaces any earlier count instead of adding to it.
        int successQty = (operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size());
        getResourceUseContext().setSuccessNum(successQty);
        if (!operateResult.isSuccess()) {
            String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
            ValidateResultCollection validateResult = operateResult.getValidateResult();
            // Error indexes point into the array passed to the save operation, which was built
            // from sourceBills in the same order, so sourceBills.get(index) returns the failed
            // bill.
            HashSet<Integer> errorDataIndexs = validateResult.getErrorDataIndexs();
            Map<Long, DynamicObject> idErrorDynamicMap = new HashMap<>(16);
            Set<Long> resourceUseIds = new HashSet<>(16);
            for (Integer errorDataIndex : errorDataIndexs) {
                DynamicObject errorDynamic = sourceBills.get(errorDataIndex);
                // 编号格式为 单号-序号
                String billno = errorDynamic.getString("billno");
                Object srcBillTypeObj = errorDynamic.get("srcbilltype");
                String srcbilltype = "";
                if(srcBillTypeObj instanceof DynamicObject){
                    srcbilltype = ((DynamicObject) srcBillTypeObj).getString("number");
                }else {
                    srcbilltype = srcBillTypeObj.toString();
                }
                if (!StringUtils.isEmpty(billno)) {
                    // For billno "WO1-3-2" the last "-" gives seq "2" and "WO1-3", which is cut
                    // again at its last "-" to "WO1", so the error key is "WO1@2@" plus the source
                    // bill type; "WO1-2" gives "WO1" and seq "2". A number without "-" logs no
                    // error here.
                    int i = billno.lastIndexOf("-");
                    // 分隔符存在
                    if (i != -1) {
                    	String srcBillNo = billno.substring(0, i);
                        // 如果编号中包含“-”则进一步分割，去掉编号后缀
                        if (srcBillNo.lastIndexOf("-") != -1) {
                        	srcBillNo = srcBillNo.substring(0, srcBillNo.lastIndexOf("-"));
                        }
                        String seq = billno.substring(i+1);
                    	getResourceUseContext().logErrorMsg(srcBillNo.concat("@").concat(seq).concat("@").concat(srcbilltype),
                                ResManager.loadKDString("生成资源耗用量归集单失败。", "AbstractResourceUseAction_2",
                                        "macc-cad-mservice", new Object[0]));
                    }
                }

                // Failed bills are remembered by source bill id, so a source bill that is already
                // stored under this app can be reported below.
                long billId = errorDynamic.getLong("srcbillid");
                if (!CadEmptyUtils.isEmpty(billId)) {
                    idErrorDynamicMap.put(billId, errorDynamic);
                }
                // Only failed bills that already carry an id are collected, because their absorb
                // data must be deleted.
                long id = errorDynamic.getLong("id");
                if (!CadEmptyUtils.isEmpty(id)) {
                    resourceUseIds.add(id);
                }
            }

            // 删除报错归集单对应的费用吸收数据
            if (!resourceUseIds.isEmpty()) {
                // Absorb bills built from a failed collection bill are removed so that no
                // sca_resourceabsorb row points at a bill that was not saved.
                DeleteServiceHelper.delete("sca_resourceabsorb", new QFilter[] {
                        new QFilter("sourcebill", QCP.in, resourceUseIds) });
            }

            if (!idErrorDynamicMap.isEmpty()) {
                Set<Long> ids = idErrorDynamicMap.keySet();
                // Searches for other stored collection bills of the same source bills under the
                // same app; each match explains the failure as the source already being collected.
                QFilter entryIdQf = new QFilter("srcbillid", QCP.in, ids);
                QFilter appNumQf = new QFilter("appnum", QCP.equals, report.getAppNum());
                DynamicObjectCollection exists = QueryServiceHelper.query("sca_resourceuse", "bookdate,srcbillid",
                        new QFilter[]{entryIdQf, appNumQf});
                Set<String> keySet = new HashSet<>(16);
                if (exists != null && !exists.isEmpty()) {
                    for (DynamicObject exist : exists) {
                        long sourceBillEntry = exist.getLong("srcbillid");
                        DynamicObject dynamicObject = idErrorDynamicMap.get(sourceBillEntry);
                        String billNo = dynamicObject.getString("billno");
                        if (!CadEmptyUtils.isEmpty(billNo)) {
                            // Here only the last "-" is cut, so "WO1-2" gives "WO1"; the key uses
                            // seq "0" because a source bill stands for several sub entries.
                            int splitIndex = billNo.lastIndexOf("-");
                            // 用最后一个“-”切断编号，取前半部分作为源单号
                            String sourceBillNo = billNo.substring(0, splitIndex);
                            // 这里用序号0，是因为每个单据对应多个子分录，没法设置具体的序号
                            Object srcBillTypeObj = dynamicObject.get("srcbilltype");
                            String srcBillType = "";
                            if(srcBillTypeObj instanceof DynamicObject){
                                srcBillType = ((DynamicObject) srcBillTypeObj).getString("number");
                            }else {
                                srcBillType = srcBillTypeObj.toString();
                            }
                            Date bizDate = exist.getDate("bookdate");
                            String bizDateStr = "";
                            if (bizDate != null) {
                                bizDateStr = DateUtils.formatDate(bizDate, "yyyy-MM-dd");
                            }
                            String key = sourceBillNo.concat("@").concat("0").concat("@").concat(srcBillType);
                            // 已经报错的不再重复报错，对同一个单据，不同子分录的输出不显示
                            if (keySet.contains(key)) {
                                continue;
                            }
                            keySet.add(key);
                            getResourceUseContext().logErrorMsg(key, String.format(
                                    ResManager.loadKDString("源单已正常归集，记账日期“%s”。",
                                            "AbstractResourceUseAction_0", "macc-cad-mservice", new Object[0]),
                                    bizDateStr));
                        }
                    }

                }
            }
            logger.error("保存失败。" + errorInfo);
            // Marks the context and the report as failed, so later steps and the report both show
            // that validation errors occurred during saving.
            getResourceUseContext().setValidate(true);
            report.setError(true);
            report.logTip(ResManager.loadKDString("数据保存发现异常。", "AbstractResourceUseAction_1",
                    "macc-cad-mservice", new Object[0]), errorInfo);
            // 应用为sca时抛出异常，中断整个流程
            if ("sca".equals(getResourceUseContext().getResourceUseArgs().getAppNum())) {
                // Only under app "sca" does a failed save stop the whole run by throwing; other
                // apps go on and receive the partial success count.
                throw new KDBizException(errorInfo);
            }
        }
        return successQty;
    }

    /**
     * opContent replaces the step text; with isAddNum, nowComplete is added to the stored count,
     * otherwise it replaces it; a nowComplete of -1 marks the run as finished.
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum) {
        ResourceUseContext resourceUseContext = getResourceUseContext();
        String progressId = resourceUseContext.getResourceUseArgs().getProgressId();

        // 获取进度参数
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        // No progress entry for this progress id means there is no bar to update, and the report
        // row is not touched either.
        if (paramDto == null) {
            return;
        }

        paramDto.setOpContent(opContent);
        // 累加
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }

        // A total of 0 keeps the total already stored, so callers can pass 0 when they only move
        // the completed count.
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }

        paramDto.setUnit(ResManager.loadKDString("步", "AbstractResourceUseAction_3",
                "macc-cad-mservice", new Object[0]));
        paramDto.setDurationTimes(0);
        // With -1 the completed count is set to the total, giving 100 percent; in add mode the
        // stored count first drops by one and is then overwritten.
        if (nowComplete == -1) {
            // 处理完成
            paramDto.setComplete(paramDto.getTotal());
        }
        // 更新进度条
        ProgressHelper.setProgressParam(progressId, paramDto);
        // 更新采集报告的进度和耗时
        setReportPressAndDur(progressId);

    }


    private void setReportPressAndDur(String progressId) {
        // The percentage is read back from the progress entry just stored, so it includes the
        // update made by refreshProgress.
        int progress = getProgress(progressId);
        Long id = getResourceUseContext().getCollectReport().getId();
        String duration = "";

        QFilter qFilter = new QFilter("id", QCP.equals, id);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_colreport", "coldate",  qFilter.toArray());
        if (dynamicObject != null) {
            Date coldate = dynamicObject.getDate("coldate");
            if (coldate != null) {
                // The duration is the number of whole seconds since the report's coldate: 12.7
                // seconds becomes 12 through the int cast.
                double time = (System.currentTimeMillis() - coldate.getTime()) / 1000d;
                // A positive time under one second is raised to 1, so a run that has just started
                // shows 1 second instead of 0.
                if (0 < time && time < 1) {
                    time = 1;
                }
                duration = String.valueOf((int) time);
            }
        }
        // 在独立事务中更新采集报告
        try (TXHandle handle = TX.requiresNew()) {
            // The update runs in its own new transaction, so the progress and duration are
            // committed even if the surrounding transaction rolls back; fduration is written only
            // when coldate was found.
            DB.execute(DBRoute.of("cal"),
                    "update t_cad_colreport set fprogress=" + progress
                            + (duration.isEmpty() ? "" : ",fduration=" + duration) + " where fid ="
                            + id);
        }

    }

    /**
     * 计算百分比，根据传入判断进度
     *
     * @param progressId 进度ID
     * @return 进度百分比
     */
    public int getProgress(String progressId) {
        // Returns 0 when the progress id is empty, the progress entry is missing, or either total
        // or completed is empty or 0.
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
        // The share is truncated to an int: 3 of 8 steps gives 37.5, which becomes 37.
        return (int) ((paramDto.getComplete() / (double) paramDto.getTotal()) * 100);
    }
    // 生成费用吸收成本单
    private static final String HOUR_UNIT = "10";
    /**
     * HOUR_UNIT and SECOND_UNIT are compared with the entry's work hour unit id and the resource's
     * unit id; the actual hours are first converted to minutes and then to the resource unit.
     */
    private static final String SECOND_UNIT = "8";
    /**
     * Builds one absorb bill per cost account from the first entry of the target bill and adds it
     * to the parameter's save list without saving it. It returns false only when the resource has
     * no price list entry, which stops the loop at once; skipped accounts still give true.
     */
    protected boolean createResourceAbsorbBill(
            ResourceUseContext context,
            DynamicObject srcBill,
            DynamicObject targetBill,
            ResourceAbsorbParam resourceSbsParam) {
        boolean flag = true;
        for (Long costAccount : resourceSbsParam.getCostAccountSet()) {
            Long period = resourceSbsParam.getCostAccountPeriodMap().get(costAccount);
            Date periodStart = resourceSbsParam.getPeriodTimeMap().get(period);
            Date bookDate = targetBill.getDate("bookdate");
            // No period start for the account's period, or a booking date before that start, skips
            // only this cost account; the other accounts are still tried.
            if (periodStart == null || bookDate.compareTo(periodStart) < 0 ) {
                if (srcBill != null) {
                    logger.info("单据==>{}记账日期在当前期间开始日期之前，不生成费用吸收成本单", srcBill.getString("billno"));
                }
                continue;
            }
            DynamicObjectCollection res = targetBill.getDynamicObjectCollection("entryentity");
            if(res.isEmpty()){
                continue;
            }
            // Only the first entry is used, so quantities and the row number come from that entry
            // alone.
            DynamicObject resEntry = res.get(0);
            // The resource's price data is looked up by the target bill number, so the parameter's
            // resourceMap must be keyed by collection bill number.
            DynamicObject resourceObj = resourceSbsParam.getResourceMap().get(targetBill.getString("billno"));
            if (resourceObj != null) {
                // 计算依据
                String calcBasis = resourceObj.getString("calcbasis");
                // 单价取决于计算依据
                BigDecimal unitPrice = resourceObj.getBigDecimal("amount");
                String resourceUnit = resourceObj.getString("resourceunit.id");
                BigDecimal qty ;
                // With basis "001" the price is the resource's "qty" field and the quantity is the
                // actual hours; with "002" it is factuse and otherwise factbatch, and in both of
                // these cases the price stays at "amount".
                if("001".equals(calcBasis)){
                    unitPrice = resourceObj.getBigDecimal("qty");
                    // 工时单位可能是对象，也可能是ID
                    String workHour = "";
                    if(resEntry.get("workhour") instanceof DynamicObject){
                        workHour = resEntry.getString("workhour.id");
                    }else{
                        workHour = resEntry.getString("workhour");
                    }
                    BigDecimal factHour = resEntry.getBigDecimal("facthour");
                    // A factHour of 0 skips the unit conversion and leads to the zero quantity
                    // check below, which skips this cost account.
                    if(factHour.compareTo(BigDecimal.ZERO)!=0) {
                        // 实际工时先统一换算为分钟：1分钟=60秒 1小时=60分钟
                        switch (workHour) {
                            // For example 2 with unit HOUR_UNIT becomes 120 minutes; with resource
                            // unit SECOND_UNIT this gives 7200, and with resource unit HOUR_UNIT
                            // it gives 2 again.
                            case HOUR_UNIT:
                                qty = factHour.multiply(new BigDecimal(60));
                                break;
                            case SECOND_UNIT:
                                // Seconds to minutes keeps 10 decimal places, so 45 seconds gives
                                // 0.75.
                                qty = factHour.divide(new BigDecimal(60), 10, BigDecimal.ROUND_HALF_UP );
                                break;
                            default:
                                qty = factHour;
                                break;
                        }
                        // 当资源的标准工时单位为小时时，实际工时转换为小时
                        if(HOUR_UNIT.equals(resourceUnit)){
                            qty = qty.divide(new BigDecimal(60),10,RoundingMode.HALF_UP);
                        }
                        // 资源的单位为秒，则数量为实际工时*60
                        if(SECOND_UNIT.equals(resourceUnit)){
                            qty = qty.multiply(new BigDecimal(60));
                        }
                    }else{
                        qty = factHour;
                    }
                }else if("002".equals(calcBasis)){
                    qty = resEntry.getBigDecimal("factuse");
                }else{
                    qty =  resEntry.getBigDecimal("factbatch");
                }
                // A zero quantity from any basis creates no absorb bill for this cost account and
                // does not change the returned flag.
                if(BigDecimal.ZERO.compareTo(qty) == 0){
                    logger.info("资源耗用量归集单==>{}对应的实际工时为0",targetBill.getString("billno"));
                    continue;
                }
                // 币别取决于成本账户
                Long currey = resourceSbsParam.getCostActCurrMap().get(costAccount);
                // The quantity is fixed at 10 decimal places before it is used in any amount, so
                // all entries multiply the same value.
                qty = qty.setScale(10,RoundingMode.HALF_UP);
                // The row number is the entry's seq plus 1, and it is used both in the absorb bill
                // number "billno-row" and in resourceuserow.
                int seq = resEntry.getInt("seq") + 1;
                DynamicObject resourceAbsorb = BusinessDataServiceHelper.newDynamicObject("sca_resourceabsorb");
                // 编号：归集单编号-行号
                resourceAbsorb.set("billno", targetBill.getString("billno")+"-"+seq);
                // 会计期间:
                resourceAbsorb.set("period", resourceSbsParam.getPeriodByDate(bookDate,costAccount).getLong("id") );
                // 会计主体
                resourceAbsorb.set("org", resourceSbsParam.getAccountOrg());
                // 成本账户
                resourceAbsorb.set("costaccount", costAccount);
                // 成本中心
                resourceAbsorb.set("costcenter", targetBill.getLong("costcenter.id"));
                // 费用吸收成本单的来源类型为费用R
                resourceAbsorb.set("sourcetype", "R");
                // The resource may be a loaded object or a bare id value, so its id is read either
                // way before it is stored.
                Object resource = targetBill.get("resource");
                long resourceId;
                if(resource instanceof DynamicObject){
                	resourceId = ((DynamicObject)resource).getLong("id");
                }else {
                	resourceId = (long)resource;
                }
                resourceAbsorb.set("resource", resourceId);
                resourceAbsorb.set("bizdate", targetBill.get("bizdate"));
                resourceAbsorb.set("bookdate", bookDate);
                // 来源单据号：归集单号
                resourceAbsorb.set("resourceusebillno", targetBill.get("billno"));
                // 来源单据分录行号：业务行号
                resourceAbsorb.set("resourceuserow", seq);
                // 成本对象
                resourceAbsorb.set("costobject", resourceSbsParam.getCostObject());
                // 工序
                resourceAbsorb.set("opra", resEntry.get("opra"));
                // 币别
                resourceAbsorb.set("currency", currey);
                resourceAbsorb.set("material", resEntry.get("material"));
                resourceAbsorb.set("auxpty", resEntry.get("auxpty"));
                // 单据状态
                resourceAbsorb.set("billstatus", "C");
                // 源单信息存入资源耗用量归集单ID
                resourceAbsorb.set("sourcebill", targetBill.getLong("id"));
                // 源单信息存入资源耗用量归集单分录ID
                resourceAbsorb.set("sourcebillentry", resEntry.getLong("id"));
                // 计算依据，方便后续归集
                resourceAbsorb.set("calcbasis", calcBasis);
                resourceAbsorb.set("route", targetBill.get("route"));
                resourceAbsorb.set("processseq", targetBill.get("processseq"));
                resourceAbsorb.set("operationno", targetBill.get("operationno"));
                if (resEntry.containsProperty("description")){
                    resourceAbsorb.set("description", resEntry.getString("description"));
                }

                // 创建者/修改人/审核人/创建时间/修改时间/审核时间
                long currUserId = RequestContext.get().getCurrUserId();
                // Creator, modifier and auditor are the current user, and all three timestamps
                // share one Date, so the bill is saved as already audited with status "C".
                Date date = new Date();
                resourceAbsorb.set("creator", currUserId);
                resourceAbsorb.set("modifier", currUserId);
                resourceAbsorb.set("auditor", currUserId);
                resourceAbsorb.set("createtime", date);
                resourceAbsorb.set("modifytime", date);
                resourceAbsorb.set("auditdate", date);
                // 费用吸收成本单有多个子分录
                DynamicObjectCollection entryEntity = resourceAbsorb.getDynamicObjectCollection("entryentity");
                // 第一个分录的成本要素、子要素均从资源本身带过来
                DynamicObject dynamicObject = entryEntity.addNew();
                dynamicObject.set("element", resourceObj.get("element"));
                dynamicObject.set("subelement", resourceObj.get("subelement"));
                dynamicObject.set("baseunit", resourceObj.get("resourceunit"));
                dynamicObject.set("qty", qty.setScale(10,RoundingMode.HALF_UP));

                // Price and amount are rounded with the currency's price and amount precision; the
                // amount uses the unrounded price, so quantity 1.5 at price 10.005, with both
                // precisions 2, gives price 10.01 and amount 15.0075 rounded to 15.01.
                dynamicObject.set("unitprice",
                        unitPrice.setScale(resourceSbsParam.getCurreyMap().get(currey).getInt("priceprecision"), RoundingMode.HALF_UP));
                dynamicObject.set("amount",
                        qty.multiply(unitPrice).setScale(resourceSbsParam.getCurreyMap().get(currey).getInt("amtprecision"), RoundingMode.HALF_UP));

                // 资源成本构成分录逐行生成子分录
                DynamicObjectCollection objs = resourceObj.getDynamicObjectCollection("entryentity");
                for(DynamicObject obj : objs){
                    // 成本构成子分录
                    DynamicObject subEntry = entryEntity.addNew();
                    subEntry.set("element", obj.get("attaelement"));
                    subEntry.set("subelement", obj.get("attasubelement"));
                    subEntry.set("baseunit", resourceObj.get("resourceunit"));
                    subEntry.set("qty", qty.setScale(10,RoundingMode.HALF_UP));
                    BigDecimal price = obj.getBigDecimal("attaqty");
                    // 外协加工费取金额
                    if(resourceObj.getLong("element.id") == ElementConstant.OUTWORK_ID.longValue()){
                        price = obj.getBigDecimal("attaamt");
                    }
                    subEntry.set("unitprice",
                            price.setScale(
                                    resourceSbsParam.getCurreyMap().get(currey).getInt("priceprecision"),
                                    RoundingMode.HALF_UP));
                    subEntry.set("amount",
                            qty.multiply(price).setScale(
                                    resourceSbsParam.getCurreyMap().get(currey).getInt("amtprecision"),
                                    RoundingMode.HALF_UP));
                }
                // 加入待保存集合
                resourceSbsParam.getSaveList().add(resourceAbsorb);

            } else {
                // 资源未维护标准价目表时写入报错提示
                try {
                    // The error key is the source bill number, the sub entry seq and the bill type
                    // joined with "@"; a missing field on the source bill only gets logged,
                    // because the try block catches the exception.
                    if (srcBill != null) {
                        context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("subentryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单“%1$s”子分录行号“%2$s”对应的资源未维护自制/外协资源标准价目表，按0费率计算吸收费用。",
                                        "AbstractResourceUseAction_4", "macc-cad-mservice", new Object[0]),srcBill.getString("billno"), srcBill.getString("subentryseq")));
                    }
                } catch (Exception e) {
                    logger.info("未配置子分录，写报告报错："+e);
                }
                // Breaking ends the loop over cost accounts, so the accounts after this one get no
                // absorb bill for this target bill.
                flag = false;
                break;
            }
        }
        return flag;
    }

}

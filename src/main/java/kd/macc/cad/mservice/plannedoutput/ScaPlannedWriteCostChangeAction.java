/*
 * Writes sca_costchangerecord entries for planned output bills. It runs once for the new planned
 * bills and once for the change records from the planned context, sums the written counts and logs
 * the total to the collect report. writeToCostChangeRecords keeps only bills whose cost object is
 * returned by CostObjectHelper.getSettlCostObject. For change records, it also requires an
 * existing cost change record with bizstatus B for the same source bill.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 写成本变更
 */
public class ScaPlannedWriteCostChangeAction extends AbstractPlannedAction {

    @Override
    protected void doExecute() {
        getPlannedContext().getCollectReport().logReportDetail(ResManager
                .loadKDString("写成本变更记录", "ScaPlannedWriteCostChangeAction_0", "macc-cad-mservice"));

        int count = 0;
        // 新增的计划产量单据
        List<DynamicObject> addRecords = getPlannedContext().getPlanOutPutBills();
        if (CollectionUtils.isNotEmpty(addRecords)) {
            // The false flag skips the status B check, and the material id comes from material_id
            // unless the collection configuration scheme is started.
            int addCount = writeToCostChangeRecords(addRecords, false);
            count += addCount;
        }

        // 变更的计划产量记录
        List<DynamicObject> changeRecords = getPlannedContext().getChangeRecords();
        if (CollectionUtils.isNotEmpty(changeRecords)) {
            int changeCount = writeToCostChangeRecords(changeRecords, true);
            count += changeCount;
        }

        getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager
                .loadKDString("写成本变更记录【%s】条", "ScaPlannedWriteCostChangeAction_1", "macc-cad-mservice"), count));
    }

    private int writeToCostChangeRecords(List<DynamicObject> plannedBills, boolean isDeleted) {
        //　写入成本变更记录
        List<DynamicObject> CostChangeRecords = new ArrayList<>(10);
        List<Long> srcbillIds = new ArrayList<>(10);
        List<Long> exitCostObject = new ArrayList<>(10);
        // The first pass gathers ids for the two batch lookups, so they run once per call rather
        // than once per bill.
        for (DynamicObject plannedBill : plannedBills) {
            exitCostObject.add(plannedBill.getLong("costobject_id"));
            srcbillIds.add(plannedBill.getLong("sourcebill"));
        }
        // Runs before any bill is filtered; it clears and refills srcbillIds, so that list holds
        // the query result from here on.
        List<Long> settlChangeRecords = getChangeRecordBySettled(srcbillIds);
        // matId is reassigned for every bill that passes the filters, so no value carries over
        // between bills.
        Long matId = 0L;
        // 只处理getSettlCostObject返回的成本核算对象
        List<Long> settlCostObjects = CostObjectHelper.getSettlCostObject(exitCostObject);
        for (DynamicObject plannedBill : plannedBills) {
            if(!settlCostObjects.contains(plannedBill.getLong("costobject_id"))){
                continue;
            }
            if(isDeleted && !settlChangeRecords.contains(plannedBill.getLong("sourcebill"))){
                continue;
            }
            // With the scheme started, material may be a loaded object or a raw id value.
            // Otherwise, change records read matmasterid and new bills read material_id.
            if (ImportServiceHelper.isStartCollConfigScheme()) {
                Object material = plannedBill.get("material");
                if (material instanceof DynamicObject) {
                    matId = ((DynamicObject) material).getLong("id");
                } else {
                    matId = Long.parseLong(String.valueOf(material));
                }
            } else if (isDeleted) {
                matId = plannedBill.getLong("matmasterid");
            } else {
                matId = plannedBill.getLong("material_id");
            }

            // 添加成本变更记录 <核算组织，成本核算对象，成本中心，变更信息：单据编码@物料id@数量>
            DynamicObject costChange = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
            costChange.set("org", plannedBill.getLong("accountorg_id"));
            costChange.set("costobject", plannedBill.getLong("costobject_id"));
            costChange.set("costcenter", plannedBill.getLong("costcenter_id"));
            costChange.set("businessbill", "cad_plannedoutputbill");
            costChange.set("sourcebiztime", plannedBill.getDate("bizdate"));
            // The change context is billno@material id@qty, e.g. bill P001 with material 100 and
            // quantity 5 gives P001@100@5.
            costChange.set("changecontext", plannedBill.getString("billno") + "@" + matId + "@"
                    + plannedBill.getString("qty"));
            costChange.set("sourcebill", plannedBill.getLong("sourcebill"));
            costChange.set("creator", RequestContext.get().getUserId());
            costChange.set("createtime", TimeServiceHelper.now());

            CostChangeRecords.add(costChange);
        }
        // 保存【成本变更记录】
        SaveServiceHelper.save(CostChangeRecords.toArray(new DynamicObject[0]));

        return CostChangeRecords.size();
    }

    /**
     * Returns source bill ids that already have a cost change record with bizstatus B, one entry
     * per matching record, so an id can appear more than once.
     */
    private static List<Long> getChangeRecordBySettled(List<Long> srcbillIds){
        QFilter filter = new QFilter("sourcebill", "in", srcbillIds);
        filter.and("bizstatus", "=", "B");
        DynamicObjectCollection sourceBills = QueryServiceHelper.query("sca_costchangerecord", "sourcebill",
                new QFilter[] { filter });
        // The caller's list is reused to hold the result.
        srcbillIds.clear();
        for(DynamicObject sourceBill : sourceBills){
            srcbillIds.add(sourceBill.getLong("sourcebill"));
        }
        return srcbillIds;

    }
}

/*
 * Writes cost change records (sca_costchangerecord) for the completion bills gathered in the
 * completion context, and logs a progress line and a count to the collect report. doExecute feeds
 * the updated, deleted and saved bill lists in turn to writeToCostChangeRecords. That method reads
 * each bill's cost object and source bill, keeps only bills whose cost object is returned by
 * CostObjectHelper.getSettlCostObject, and saves one new record per kept bill. For deleted-style
 * input, a bill is also dropped unless its source bill already has a change record with bizstatus
 * B, which getChangeRecordBySettled looks up.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.ArrayList;
import java.util.List;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.FactnedOutPutServiceImpl;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 填写成本变更记录表的操作
 */
public class ScaCompletionWriteCostChangeAction  extends  AbstractCompletionAction {
    /**
     * Log output goes under the FactnedOutPutServiceImpl category, not this class.
     */
    private static final Log logger = LogFactory.getLog(FactnedOutPutServiceImpl.class);
    @Override
    protected void doExecute() {
        this.getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("写成本变更记录","ScaCompletionWriteCostChangeAction_0","macc-cad-mservice",new Object[0]));

        //填写成本变更记录表
        int changeCount = 0;
        //更新
         List<DynamicObject> updateFactnedBills = this.getCompletionContext().getUpdateFactnedBills();
         // Updated bills are passed with isDeleted true, so their cost object and material come
         // from the bill header, the same way as for deleted bills.
         if (CollectionUtils.isNotEmpty(updateFactnedBills)) {
             changeCount = changeCount + updateFactnedBills.size();
             this.writeToCostChangeRecords(updateFactnedBills,true);
         }
         //删除
         List<DynamicObject> delFactnedBills = this.getCompletionContext().getDelFactnedBills();
         if (CollectionUtils.isNotEmpty(delFactnedBills)) {
             changeCount = changeCount + delFactnedBills.size();
             this.writeToCostChangeRecords(delFactnedBills,true);
         }
        //==========================已保存完工=============================
        List<DynamicObject> factnedBills = this.getCompletionContext().getFactnedBills();
        // Saved bills take the non-deleted path, which reads the cost object from the first entry
        // row.
        if (CollectionUtils.isNotEmpty(factnedBills)) {
            changeCount = changeCount + factnedBills.size();
            this.writeToCostChangeRecords(factnedBills,false);
        }

        // The count is the sum of the input list sizes, not the number of records saved. For
        // example, 3 updated and 2 saved bills report 5 even if the filter keeps only 1.
        this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("写成本变更记录【%s】条","ScaCompletionWriteCostChangeAction_1","macc-cad-mservice",new Object[0]),changeCount));

    }

    /**
     * 提供一个写成本变更记录的方法
     * @param factnedBills
     */
    private void writeToCostChangeRecords(List<DynamicObject> factnedBills,Boolean isDeleted){
        // Any failure, including a bill with no entry rows, is caught and logged with its message
        // only, so none of this list's records are saved and doExecute goes on to the next list.
        try {
            List<DynamicObject> costChangeRecords = new ArrayList<>(10);
            List<Long> srcbillIds = new ArrayList<>(10);
            List<Long> exitCostObject = new ArrayList<>(10);
            // This first pass only collects ids so that both lookups below run once per list
            // instead of once per bill.
            for (DynamicObject factnedBill : factnedBills) {
                Long costObjectId = 0L;
                if (isDeleted){
                     costObjectId = factnedBill.getLong("costobject");
                }else {
                    DynamicObject entryEntity = (DynamicObject) factnedBill.getDynamicObjectCollection("entryentity").get(0);
                    // The costobject field may hold a loaded reference object or a bare id, so the
                    // id is read by the path that matches.
                    costObjectId = entryEntity.get("costobject") instanceof DynamicObject ?
                            entryEntity.getLong("costobject.id") : entryEntity.getLong("costobject");
                }
                exitCostObject.add(costObjectId);
                srcbillIds.add(factnedBill.getLong("sourcebill"));
            }
            //查询已结算的成本变更记录和成本对象
            List<Long> settlChangeRecords = getChangeRecordBySettled(srcbillIds);
            List<Long> settlCostObjects = CostObjectHelper.getSettlCostObject(exitCostObject);
            for (DynamicObject factnedBill : factnedBills) {
                Long costObjectId = 0L;
                Long matId = 0L;
                if(isDeleted){
                    costObjectId = factnedBill.getLong("costobject");
                    // Deleted-style bills store the material's master id in the record, while
                    // saved bills store the material field directly.
                    matId = factnedBill.getLong("material.masterid.id");
                }else {
                    DynamicObject entryEntity = (DynamicObject) factnedBill.getDynamicObjectCollection("entryentity").get(0);
                    costObjectId = entryEntity.get("costobject") instanceof DynamicObject ?
                            entryEntity.getLong("costobject.id") : entryEntity.getLong("costobject");
                    matId = factnedBill.getLong("material");
                }
                // A bill is dropped when its cost object is not among the ids from
                // getSettlCostObject.
                if (!settlCostObjects.contains(costObjectId)) {
                    continue;
                } else if (isDeleted && !settlChangeRecords.contains(factnedBill.getLong("sourcebill"))) {
                    //如果是删除，且其产品成本核算单已经没有成本变更记录了，则过滤不做处理
                    continue;
                }
                DynamicObject costChange = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
                costChange.set("org", factnedBill.getLong("org"));
                costChange.set("costobject", costObjectId);
                costChange.set("costcenter", factnedBill.getLong("costcenter"));
                costChange.set("businessbill", "cad_factnedoutputbill");
                costChange.set("sourcebiztime", factnedBill.getDate("bookdate"));
                // The change context joins bill number, material id and completed quantity with
                // "@", e.g. bill WG-01, material 42 and quantity 10 give "WG-01@42@10".
                costChange.set("changecontext", factnedBill.getString("billno") + "@" + matId + "@" + factnedBill.getString("completeqty"));
                costChange.set("sourcebill", factnedBill.getLong("sourcebill"));
                costChange.set("creator", RequestContext.get().getUserId());
                costChange.set("createtime", TimeServiceHelper.now());
                costChangeRecords.add(costChange);
            }
            // Saving is skipped when every bill was filtered out.
            if (!CadEmptyUtils.isEmpty(costChangeRecords) && costChangeRecords.size() > 0) {
               SaveServiceHelper.save(costChangeRecords.toArray(new DynamicObject[]{}));
            }
        }catch (Exception e){
            logger.error("填写变更记录表失败。"+e.getMessage());
        }
    }

    /**
     * Returns the source bill ids that have a cost change record with bizstatus B, reusing the
     * caller's list as the result. A source bill with several such records appears once per
     * record.
     */
    private List<Long> getChangeRecordBySettled(List<Long> srcbillIds){
        QFilter filter = new QFilter("sourcebill", "in", srcbillIds);
        filter.and("bizstatus","=","B");
        DynamicObjectCollection sourceBills = QueryServiceHelper.query("sca_costchangerecord", "sourcebill", new QFilter[]{filter});
        srcbillIds.clear();
        for (DynamicObject sourceBill : sourceBills) {
            srcbillIds.add(sourceBill.getLong("sourcebill"));
        }
        return srcbillIds;
    }
}

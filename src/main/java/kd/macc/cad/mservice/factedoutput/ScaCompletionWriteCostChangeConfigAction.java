/*
 * Writes cost change records for newly saved and deleted completion bills, and reports how many
 * were actually saved. doExecute returns at once, without touching the report, when both lists are
 * empty. Otherwise it calls writeToCostChangeRecords for each non-empty list and sums the returned
 * counts. That method filters bills by the ids that CostObjectHelper.getSettlCostObject returns
 * and, for deleted bills, by existing change records with bizstatus B from
 * getChangeRecordBySettled. It then builds and saves one sca_costchangerecord per kept bill.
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

public class ScaCompletionWriteCostChangeConfigAction extends  AbstractCompletionAction {
    /**
     * Messages are logged under the FactnedOutPutServiceImpl category.
     */
    private static final Log logger = LogFactory.getLog(FactnedOutPutServiceImpl.class);
    @Override
    protected void doExecute() {
        List<DynamicObject> factnedBills = this.getCompletionContext().getFactnedBills();
        List<DynamicObject> delFactnedBills = this.getCompletionContext().getDelFactnedBills();
        // With both lists empty, nothing is written, and neither the detail line nor the count
        // appears in the report.
        if (CollectionUtils.isEmpty(factnedBills) && CollectionUtils.isEmpty(delFactnedBills)){
            return;
        }

        this.getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("写成本变更记录","ScaCompletionWriteCostChangeConfigAction_0","macc-cad-mservice",new Object[0]));
        int changeCount = 0;
        if (CollectionUtils.isNotEmpty(factnedBills)) {
            //如果添加的收集是空的就不用处理了
            changeCount = changeCount +  this.writeToCostChangeRecords(factnedBills,false);
        }
        if (CollectionUtils.isNotEmpty(delFactnedBills)) {
            //如果删除的收集是空的就不用处理了
            changeCount = changeCount +  this.writeToCostChangeRecords(delFactnedBills,true);
        }
        // Unlike a count of inputs, this sum counts only saved records, because
        // writeToCostChangeRecords returns 0 when it filters out everything or fails.
        this.getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("写成本变更记录%s条。","ScaCompletionWriteCostChangeConfigAction_1","macc-cad-mservice",new Object[0]),changeCount));

    }

    /**
     * 提供一个写成本变更记录的方法
     * @param factnedBills
     */
    private int writeToCostChangeRecords(List<DynamicObject> factnedBills,Boolean isDeleted){
        // Any exception, such as a bill with no entry rows, ends this list's processing, is logged
        // with its message only, and makes the method return 0.
        try {
            List<DynamicObject> costChangeRecords = new ArrayList<>(10);
            List<Long> srcbillIds = new ArrayList<>(10);
            List<Long> exitCostObject = new ArrayList<>(10);
            for (DynamicObject factnedBill : factnedBills) {
                // Both saved and deleted bills read the cost object from the first entry row only,
                // so later rows are ignored.
                DynamicObject entryEntity = (DynamicObject) factnedBill.getDynamicObjectCollection("entryentity").get(0);
                Long costObjectId = entryEntity.get("costobject") instanceof DynamicObject ?
                        entryEntity.getLong("costobject.id") : entryEntity.getLong("costobject");
                exitCostObject.add(costObjectId);
                srcbillIds.add(factnedBill.getLong("sourcebill"));
            }
            //查询已结算的成本变更记录和成本对象
            List<Long> settlChangeRecords = getChangeRecordBySettled(srcbillIds);
            List<Long> settlCostObjects = CostObjectHelper.getSettlCostObject(exitCostObject);
            for (DynamicObject factnedBill : factnedBills) {
                DynamicObject entryEntity = (DynamicObject) factnedBill.getDynamicObjectCollection("entryentity").get(0);
                Long costObjectId = entryEntity.get("costobject") instanceof DynamicObject ?
                        entryEntity.getLong("costobject.id") : entryEntity.getLong("costobject");
                // A bill is kept only if its cost object is returned by getSettlCostObject. A
                // deleted bill also needs an existing change record with bizstatus B for its
                // source bill.
                if (!settlCostObjects.contains(costObjectId)) {
                    continue;
                } else if (isDeleted && !settlChangeRecords.contains(factnedBill.getLong("sourcebill"))) {
                    //如果是删除，且其产品成本核算单已经没有成本变更记录了，则过滤不做处理
                    continue;
                }
                DynamicObject costChange = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
                Long org = 0L;
                // org, costcenter and material may each be a loaded reference object or a bare id,
                // so each is read by the path that matches.
                if (factnedBill.get("org") instanceof DynamicObject) {
                    org = factnedBill.getLong("org.id");
                }else {
                    org = factnedBill.getLong("org");
                }
                Long costcenter = 0L;
                if (factnedBill.get("costcenter") instanceof DynamicObject) {
                    costcenter = factnedBill.getLong("costcenter.id");
                }else {
                    costcenter = factnedBill.getLong("costcenter");
                }
                Long matId = 0L;
                if (factnedBill.get("material") instanceof DynamicObject) {
                    matId = factnedBill.getLong("material.id");
                }else {
                    matId = factnedBill.getLong("material");
                }
                costChange.set("org", org);
                costChange.set("costobject", costObjectId);
                costChange.set("costcenter", costcenter);
                costChange.set("businessbill", "cad_factnedoutputbill");
                costChange.set("sourcebiztime", factnedBill.getDate("bookdate"));
                // The change context is billno@materialId@completeqty, e.g. "WG-01@42@10" for bill
                // WG-01, material 42 and quantity 10.
                costChange.set("changecontext", factnedBill.getString("billno") + "@" + matId + "@" + factnedBill.getString("completeqty"));
                costChange.set("sourcebill", factnedBill.getLong("sourcebill"));
                costChange.set("creator", RequestContext.get().getUserId());
                costChange.set("createtime", TimeServiceHelper.now());
                costChangeRecords.add(costChange);
            }
            if (!CadEmptyUtils.isEmpty(costChangeRecords) && costChangeRecords.size() > 0) {
                SaveServiceHelper.save(costChangeRecords.toArray(new DynamicObject[]{}));
                // The returned size is the number of records just passed to save, and doExecute
                // adds it to the reported total.
                return costChangeRecords.size();
            }
        }catch (Exception e){
            logger.error("填写变更记录表失败。"+e.getMessage());
        }
        return 0;
    }

    /**
     * Looks up change records whose source bill is in srcbillIds and whose bizstatus is B. It then
     * overwrites the caller's list with their source bill ids, repeating an id once for each
     * matching record.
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

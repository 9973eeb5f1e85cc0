/*
 * Writes change records for cost objects that have already been settled. The cost objects queued
 * as change bills in the context are passed to saveObjectChanges, which asks CostObjectHelper
 * which ids are settled and builds one "sca_costchangerecord" for each settled object. The records
 * are saved, and the number saved goes into a report detail that is added to the collect report
 * even when it is zero.
 */
package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReportDetail;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.FactnedOutPutServiceImpl;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 生成成本核算对象的变更记录
 *
 */
public class ScaCostObjectWriteCostChangeAction extends AbstractCostObjectAction {

    private static final Log logger = LogFactory.getLog(FactnedOutPutServiceImpl.class);

    @Override
    protected void doExecute() {
        //生成变更记录
        CollectReportDetail collectReportDetail = new CollectReportDetail(
                ResManager.loadKDString("成本变更记录已保存。", "ScaCostObjectWriteCostChangeAction_0", "macc-cad-mservice", new Object[0]));
        List<DynamicObject> costObjectCostChangeBills = getCostObjectContext().getCostObjectCostChangeBills();
        logger.info("成本核算对象按规则引入-变更记录填写前的单据条数：{}", costObjectCostChangeBills.size());
        int count = 0;
        // With an empty list the count stays 0 and the helper is never called with an empty id
        // list.
        if (CollectionUtils.isNotEmpty(costObjectCostChangeBills))
            count = saveObjectChanges(costObjectCostChangeBills);
        String desc = ResManager.loadKDString("成功保存%s个成本变更记录。", "ScaCostObjectWriteCostChangeAction_1", "macc-cad-mservice", new Object[0]);
        collectReportDetail.logCheckDesc(String.format(desc, count));
        getCostObjectContext().getCollectReport().getEntryEntity().add(collectReportDetail);
    }

    /**
     * 为已结算的成本核算对象生成成本变更记录并保存
     *
     * @param costObjectItems 成本核算对象
     * @return 保存的变更记录条数
     */
    private int saveObjectChanges(List<DynamicObject> costObjectItems) {
        List<Long> costObjectIds = new ArrayList<>(10);
        costObjectItems.forEach(p -> {
            costObjectIds.add(p.getLong("id"));
        });
        // Only ids in this list get a change record; each list lookup is linear in the list size.
        List<Long> settlCostObject = CostObjectHelper.getSettlCostObject(costObjectIds);
        List<DynamicObject> objectChangeRecords = new ArrayList<>(16);
        for (DynamicObject costObjectItem : costObjectItems) {
            if (!settlCostObject.contains(costObjectItem.getLong("id"))) continue;
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
            // A field may hold a loaded reference object or a bare id, so the id is read through
            // "org.id" in the first case and directly in the second; cost center and material
            // below follow the same rule.
            if (costObjectItem.get("org") instanceof DynamicObject) {
                dynamicObject.set("org", costObjectItem.getLong("org.id"));
            } else {
                dynamicObject.set("org", costObjectItem.getLong("org"));
            }
            Long costcenter = 0L;
            if (costObjectItem.get("costcenter") instanceof DynamicObject) {
                costcenter = costObjectItem.getLong("costcenter.id");
            } else {
                costcenter = costObjectItem.getLong("costcenter");
            }
            dynamicObject.set("costcenter", costcenter);
            dynamicObject.set("costobject", costObjectItem.getLong("id"));
            Long material = 0L;
            if (costObjectItem.get("material") instanceof DynamicObject) {
                material = costObjectItem.getLong("material.id");
            } else {
                material = costObjectItem.getLong("material");
            }
            // The change context joins bill number, source row, material id and product type with
            // "@", for example "B1@3@77@X".
            dynamicObject.set("changecontext", costObjectItem.getString("billno") + "@" + costObjectItem.get("srcbillrow") + "@" + material + "@" + costObjectItem.getString("producttype"));
            dynamicObject.set("sourcebill", costObjectItem.getLong("probill"));
            // The record is credited to the user of the current request and stamped with the
            // current time.
            dynamicObject.set("creator", RequestContext.get().getUserId());
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("businessbill", "cad_costobject");
            objectChangeRecords.add(dynamicObject);
        }
        // When no object is settled, save is not called and 0 is returned.
        if (CadEmptyUtils.isEmpty(objectChangeRecords)) return 0;
        // The count reported is the length of the array that save returns, not the number of
        // records built.
        return SaveServiceHelper.save(objectChangeRecords.toArray(new DynamicObject[0])).length;
    }

}

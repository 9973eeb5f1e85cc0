/*
 * When collect reports are enabled, turns the cost object import's collect report into an entity
 * with the TRUE option and saves it; when they are disabled, it does nothing.
 */
package kd.macc.cad.mservice.matuse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.mservice.costobject.AbstractCostObjectAction;

/**
 * 保存成本对象引入的异常信息
 *
 */
public class CostObjectReportAction extends AbstractCostObjectAction {

    @Override
    protected void doExecute() {
        if (!CollectReportHelper.disableCollectReport()) {
            CollectReport collectReport = getCostObjectContext().getCollectReport();
            //异常信息生成异常报告和异常单据
            SaveServiceHelper.save(new DynamicObject[] {collectReport.transfer2Dynamic(Boolean.TRUE)});
        }
    }
}

/*
 * Runs as the first step. It reports progress 1 of 14, loads the cost-object split rules for the
 * accounting org and its cost centers through CostObjectHelper, and merges them into the context's
 * acctOrgObjRules map for later steps.
 */
package kd.macc.cad.mservice.workqty;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CostObjectHelper;

public class WorkQtyBuildConditionAction extends AbstractWorkQtyAction {

    @Override
    protected void doExecute() {
        //构建条件
        refreshProgress(ResManager.loadKDString("构建条件，归集开始。", "WorkQtyBuildConditionAction_0", "macc-cad-mservice"), 1, 14, false);

        WorkQtyArgs workQtyArgs = getWorkQtyContext().getWorkQtyArgs();
        // 查成本对象拆分规则
        Long accountOrgId = workQtyArgs.getAcctOrgId();
        List<Long> costCenterIds = workQtyArgs.getCostCenterIds();
        Map<String, DynamicObject> rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId, costCenterIds);
        // putAll overwrites any existing rule under the same key.
        getWorkQtyContext().getAcctOrgObjRules().putAll(rulesMap);
    }
}

/*
 * Opening step of the run, reported as step 1 of 14. It loads the cost-object rules for the
 * accounting org and cost centers given in the args. It then merges them into the context's
 * acctOrgObjRules map, where an entry with the same key is replaced.
 */
package kd.macc.cad.mservice.diycostdriver;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CostObjectHelper;

/**
 * 创建取数条件
 */
public class DiyCostDriverBuildConditionAction extends AbstractDiyCostDriverAction {

    /**
     * 创建取数条件
     */
    @Override
    protected void doExecute() {
        // 01-开始
        refreshProgress(ResManager.loadKDString("构建条件，归集开始。", "DiyCostDriverBuildConditionAction_0", "macc-cad-mservice"), 01, 14, false);
        // 1、从参数中获取查询条件
        DiyCostDriverArgs diyCostDriverArgs = getDiyCostDriverContext().getDiyCostDriverArgs();
        // The id stays boxed here and is passed to the helper as it is.
        Long accountOrgId = diyCostDriverArgs.getAcctOrgId();
        List<Long> costCenterIds = diyCostDriverArgs.getCostCenterIds();

        // 2、查询自定义动因：核算组织->成本对象规则 集合
        Map<String, DynamicObject> rulesMap = CostObjectHelper.getCostObjectRulesMap(accountOrgId, costCenterIds);

        // 3、写入到全局上下文
        getDiyCostDriverContext().getAcctOrgObjRules().putAll(rulesMap);

    }
}

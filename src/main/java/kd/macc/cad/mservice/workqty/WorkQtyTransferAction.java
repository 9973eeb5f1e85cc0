/*
 * Parses the collection configuration schemes into source and target bills for work quantity. A
 * CollConfigEngine is built from the accounting org, manufacturing orgs, cost centers, the target
 * entity sca_workqtycollec, the context's org object rules and the app number. The engine then
 * converts the context's collect report. Its three mapping results are merged into the context's
 * maps, and progress moves from step 3 to step 5 of 14.
 */
package kd.macc.cad.mservice.workqty;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;

/**
 * @Description: 作业数量-采集配置方案解析动作类
 **/
public class WorkQtyTransferAction extends AbstractWorkQtyAction {

    @Override
    protected void doExecute() {
        // 上下文
        WorkQtyContext context = getWorkQtyContext();

        // 作业数量归集对象
        WorkQtyArgs collectionArgs = context.getWorkQtyArgs();
        long acctOrgId = collectionArgs.getAcctOrgId();
        List<Long> costCenterIds = collectionArgs.getCostCenterIds();

        // 配置引擎
        CollConfigEngine configEngine = CollConfigEngine.buildEngine(acctOrgId, null, null,
                collectionArgs.getManuOrgs().toArray(new Long[0]),
                costCenterIds.toArray(new Long[0]), "sca_workqtycollec",
                context.getAcctOrgObjRules(), collectionArgs.getAppNum());

        // 归集配置方案获取源单。
        refreshProgress(ResManager.loadKDString("归集配置方案获取源单", "WorkQtyTransferAction_0",
                "macc-cad-mservice", new Object[0]),  3, 14, false);
        // The collect report must already be in the context, since the engine reads its source
        // data from it.
        TransferResult transferResult = configEngine.getTargetDynamicObject(context.getCollectReport(), null, null);
        // putAll merges into the existing context maps, so entries already there stay unless a key
        // repeats, in which case the new value replaces the old one.
        context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
        context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
        context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());
        //配置方案源单解析完成。
        refreshProgress(ResManager.loadKDString("归集配置方案源单解析完成。", "WorkQtyTransferAction_1",
                "macc-cad-mservice", new Object[0]),  5, 14, false);

    }
}

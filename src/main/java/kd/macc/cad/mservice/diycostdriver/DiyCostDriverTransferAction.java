/*
 * Second import step: it builds a collect configuration engine from the org, cost account,
 * manufacturing orgs and cost centers in the context. It asks the engine for source-to-target bill
 * data for the collect report, then copies three mappings into the context maps for later steps.
 * Progress moves from step 3 to step 5 of 14.
 */
package kd.macc.cad.mservice.diycostdriver;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;

/**
 * 
 *            描述获取归集配置单据数据类
 * 
 */
public class DiyCostDriverTransferAction extends AbstractDiyCostDriverAction {
	@Override
	protected void doExecute() {
		DiyCostDriverContext context = getDiyCostDriverContext();
		DiyCostDriverArgs collectionArgs = context.getDiyCostDriverArgs();
		long acctOrgId = collectionArgs.getAcctOrgId();
		long costAccountId = collectionArgs.getCostAccountId();
		List<Long> costCenterIds = collectionArgs.getCostCenterIds();
		CollConfigEngine configEngine = CollConfigEngine.buildEngine(acctOrgId, costAccountId, null,
				collectionArgs.getManuOrgs().toArray(new Long[0]), costCenterIds.toArray(new Long[0]),
				"sca_diycostdriver", context.getAcctOrgObjRules(), collectionArgs.getAppNum());
		refreshProgress(ResManager.loadKDString("归集配置方案获取源单。", "DiyCostDriverTransferAction_0",
				"macc-cad-mservice", new Object[0]), 3, 14, false);
		TransferResult transferResult = configEngine.getTargetDynamicObject(context.getCollectReport(), null, null);
		// putAll merges into the context maps rather than replacing them, so a key that is already
		// present is overwritten by the engine's value.
		context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
		context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
		context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());
		refreshProgress(ResManager.loadKDString("归集配置方案源单解析完成。", "DiyCostDriverTransferAction_1",
				"macc-cad-mservice", new Object[0]), 5, 14, false);
	}
}

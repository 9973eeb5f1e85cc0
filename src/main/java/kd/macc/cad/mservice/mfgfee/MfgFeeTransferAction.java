package kd.macc.cad.mservice.mfgfee;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.helper.CostObjectHelper;

/**
 *
 *            描述获取归集配置单据数据类
 *
 */
public class MfgFeeTransferAction extends AbstractMfgFeeAction {
	@Override
	protected void doExecute() {
		// For each cost account the collection config engine turns the source bills of the schemes
		// that collect into the target bill into target bills; a bill that its scheme gives no cost
		// account belongs to the cost account of the run. The source/target bill maps and the
		// schemes' mappings go into the context for the import step.
		MfgFeeContext context = getMfgFeeContext();
		MfgFeeArgs mfgFeeArgs = context.getMfgFeeArgs();
		// Rules are fetched once for the org's cost centers and shared by the engine of every cost
		// account.
		Map<String, DynamicObject> rulesMap = CostObjectHelper.getCostObjectRulesMap(mfgFeeArgs.getAccountOrgId(), mfgFeeArgs.getCostCenterIds());
		for (Long costAccountId : mfgFeeArgs.getCostAccountIds()) {
			// The period comes from the args map, so a cost account that is missing there gets an
			// engine with a null period.
			CollConfigEngine configEngine = CollConfigEngine.buildEngine(mfgFeeArgs.getAccountOrgId(), costAccountId,
					mfgFeeArgs.getCostAccountPeriodMap().get(costAccountId), mfgFeeArgs.getManuOrgs().toArray(new Long[0]),
					mfgFeeArgs.getCostCenterIds().toArray(new Long[0]), context.getTargetEntity(), rulesMap, mfgFeeArgs.getAppNum());
			TransferResult transferResult = configEngine.getTargetDynamicObject(context.getReport(), null, null);
			for (Map<DynamicObject, DynamicObject> srcAndTargetBills : transferResult.getConfigSrcAndTargetBillMap().values()) {
				for (DynamicObject mfgFeeBill : srcAndTargetBills.values()) {
					// Only a missing cost account is filled in; one that the scheme already set
					// stays.
					if (mfgFeeBill.get("costaccount") == null) {
						mfgFeeBill.set("costaccount", costAccountId);
					}
				}
			}
			// putAll does not merge: a config key equal to one from an earlier cost account
			// replaces that account's source-to-target map.
			context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
			context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
			context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());
		}
	}
}

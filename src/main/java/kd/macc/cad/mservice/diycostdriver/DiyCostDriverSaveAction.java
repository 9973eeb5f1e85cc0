/*
 * Final step of the import: it writes the built cost driver bills to "sca_diycostdriver" and makes
 * them take effect. It reads the bills and arguments from the shared context. Inside one
 * transaction it may first delete earlier imported bills in the same scope, then save the new
 * ones. It records the delete and add counts in the context, which the result builder reads later.
 * Progress is reported as step 11 of 14 on entry and as finished on exit.
 */
package kd.macc.cad.mservice.diycostdriver;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 
 *            描述引入后执行保存操作类
 * 
 */
public class DiyCostDriverSaveAction extends AbstractDiyCostDriverAction {

	private static final Log logger = LogFactory.getLog(DiyCostDriverSaveAction.class);

	/**
	 * 引入后执行保存操作
	 */
	@Override
	protected void doExecute() {
		refreshProgress(ResManager.loadKDString("自定义成本动因数值已保存并生效中。", "DiyCostDriverSaveAction_0",
				"macc-cad-mservice", new Object[0]), 11, 14, false);
		List<DynamicObject> diyCostDriverBills = getDiyCostDriverContext().getDiyCostDriverBills();
		DiyCostDriverArgs diyCostDriverArgs = getDiyCostDriverContext().getDiyCostDriverArgs();
		Set<Long> collectConfigIds = diyCostDriverArgs.getCollectConfigIds();
		// With nothing to save, the step ends the progress and returns before the transaction, so
		// neither delete nor add counts are set.
		if (CadEmptyUtils.isEmpty(diyCostDriverBills)) {
			refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "DiyCostDriverSaveAction_1", "macc-cad-mservice",
					new Object[0]), -1, 0, false);
			return;
		}
		logger.info("自定义成本动因内部系统引入-引入的归集单数量：{}", diyCostDriverBills.size());
		// 开启事务
		TXHandle txHandle = TX.required();
		try {
			// 删除之前的引入单据
			if (!SysParamHelper.getEnableEffectByOrg(diyCostDriverArgs.getAcctOrgId(),
					diyCostDriverArgs.getAppNum(), "sca_diycostdriver")) {
				if(!CadEmptyUtils.isEmpty(collectConfigIds)) {
					QFilter qFilter = new QFilter("org", "=", diyCostDriverArgs.getAcctOrgId());
					qFilter.and("costcenter", "in", diyCostDriverArgs.getCostCenterIds());
					qFilter.and("collconfig", "in", collectConfigIds);
					qFilter.and(SysParamHelper.getImportTimeScope(diyCostDriverArgs.getAcctOrgId(),
							"bookdate", diyCostDriverArgs.getAppNum()));
					int deleteSize = DeleteServiceHelper.delete("sca_diycostdriver", qFilter.toArray());
					getDiyCostDriverContext().setDelNum(deleteSize);
				}
			}
			int saveSize = diyCostDriverBills.size();
			int batchSize = 300;
			// Up to 900 bills go in one call; larger lists are cut into 300-bill slices. For 1000
			// bills, batchCount = 1000/300 + 1 = 4, giving ranges 0-300, 300-600, 600-900 and
			// 900-1000, because the last batch runs to saveSize.
			if (saveSize <= 3 * batchSize) {
				save(diyCostDriverBills);
			}else {
				// 保存数据
				// 分页每次执行300条记录
				int batchCount = (saveSize / batchSize) + 1;
				for (int i = 0; i < batchCount; i++) {
					int startCount = i * batchSize;
					int endCount = (i + 1) * batchSize;
					if (i == batchCount - 1) {
						endCount = saveSize;
					}
					List<DynamicObject> batchBillList = diyCostDriverBills.subList(startCount, endCount);
					save(batchBillList);
				}
			}
		} catch (Exception e) {
			// 回滚事务
			txHandle.markRollback();
			throw e;
		} finally {
			txHandle.close();
		}
		// The add count is the full bill list size, set only after the transaction has closed
		// without an exception.
		getDiyCostDriverContext().setAddNum(diyCostDriverBills.size());
		refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "DiyCostDriverSaveAction_1", "macc-cad-mservice",
				new Object[0]), -1, 0, false);
	}
	/**
	 * 保存操作
	 * @param diyCostDriverBills {@link List<DynamicObject>}
	 */
	private void save(List<DynamicObject> diyCostDriverBills) {
		// Runs "save" and then "effect" on the same bills. If either result fails, the message is
		// built from that result and a KDBizException is thrown, which makes the transaction in
		// doExecute roll back.
		OperationResult operateResult = OperationServiceHelper.executeOperate("save", "sca_diycostdriver",
				diyCostDriverBills.toArray(new DynamicObject[0]), OperateOption.create());
		if (!operateResult.isSuccess()) {
			String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
			logger.error("保存失败。" + errorInfo);
			throw new KDBizException(errorInfo);
		}
		OperationResult effectResult = OperationServiceHelper.executeOperate("effect", "sca_diycostdriver",
				diyCostDriverBills.toArray(new DynamicObject[0]), OperateOption.create());
		if (!effectResult.isSuccess()) {
			String errorInfo = OperationResultHelper.errorMsgHandle(effectResult);
			logger.error("生效失败。" + errorInfo);
			throw new KDBizException(errorInfo);
		}
	}
}

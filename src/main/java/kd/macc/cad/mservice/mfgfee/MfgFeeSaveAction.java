/*
 * Runs last among the three manufacturing fee actions. It takes the ids to delete and the bills to
 * save from the context and does both under one transaction handle. Only after that handle closes
 * does it write the counts back for the result builder.
 */
package kd.macc.cad.mservice.mfgfee;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.OperationResultHelper;

/**
 *
 *            描述引入后执行保存操作类
 *
 */
public class MfgFeeSaveAction extends AbstractMfgFeeAction {

	private static final Log logger = LogFactory.getLog(MfgFeeSaveAction.class);

	/**
	 * 引入后执行保存操作: the bills collected before and not collected again are deleted, the new ones
	 * saved as bills from a collection config (sourcetype CONFIG), in one transaction.
	 */
	@Override
	protected void doExecute() {
		MfgFeeContext context = getMfgFeeContext();
		String targetEntity = context.getTargetEntity();
		Set<Long> deleteMfgBillIds = context.getDeleteMfgBillIds();
		List<DynamicObject> mfgFeeBills = context.getMfgFeeBills();
		logger.info("制造费用归集引入-删除的归集单数量：{}，引入的归集单数量：{}", deleteMfgBillIds.size(), mfgFeeBills.size());
		// The delete and the save share this handle, so marking it for rollback when the save
		// fails undoes the deletion as well.
		try (TXHandle txHandle = TX.required()) {
			try {
				if (!deleteMfgBillIds.isEmpty()) {
					DeleteServiceHelper.delete(targetEntity, new QFilter[]{new QFilter("id", "in", deleteMfgBillIds)});
				}
				// One timestamp serves the whole batch, so every bill saved in a run gets the same
				// create time.
				Date now = TimeServiceHelper.now();
				for (DynamicObject mfgFeeBill : mfgFeeBills) {
					mfgFeeBill.set("sourcetype", "CONFIG");
					mfgFeeBill.set("createtime", now);
				}
				if (!mfgFeeBills.isEmpty()) {
					OperationResult operateResult = OperationServiceHelper.executeOperate("save", targetEntity,
							mfgFeeBills.toArray(new DynamicObject[0]), OperateOption.create());
					// A refused save becomes an exception carrying the handled error text, which
					// the catch below turns into a rollback.
					if (!operateResult.isSuccess()) {
						String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
						logger.error("保存失败。" + errorInfo);
						throw new KDBizException(errorInfo);
					}
				}
			} catch (Exception e) {
				// 回滚事务
				txHandle.markRollback();
				throw e;
			}
		}
		// Counts come from the sizes, not from the operation result; for example, 2 ids deleted
		// and 3 bills saved give "新增3条。删除2条。" and successQty 5.
		context.setDelNum(deleteMfgBillIds.size());
		context.setAddNum(mfgFeeBills.size());
	}
}

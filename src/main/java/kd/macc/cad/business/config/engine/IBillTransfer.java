package kd.macc.cad.business.config.engine;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据转换: turns the source rows of a collection configuration scheme into target bills, as the
 * scheme's field mappings say.
 */
public interface IBillTransfer {

	/**
	 * Makes one target bill from each source row.
	 *
	 * @param srcBills 源单行, as {@link kd.macc.cad.business.config.engine.helper.CollectEngineHelper#getSrcSelectFields} selects them
	 * @param config   归集方案
	 * @param context  归集配置上下文
	 * @return 转换结果
	 */
	BillTransferResult doTransfer(DynamicObject[] srcBills, DynamicObject config, CollConifgContext context);

	/**
	 * The transfer that makes bills of the target entity for the app.
	 *
	 * @param targetEntity 目标单据
	 * @param appNum       应用编码
	 * @return 单据转换
	 */
	static IBillTransfer getTransferInstance(String targetEntity, String appNum) {
		// Every target entity gets the common transfer, a new instance on each call.
		return new CommonBillTransfer(targetEntity);
	}
}

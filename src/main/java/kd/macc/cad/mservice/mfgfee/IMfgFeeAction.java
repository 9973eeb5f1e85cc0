package kd.macc.cad.mservice.mfgfee;

import java.util.ArrayList;
import java.util.List;

/**
 * 制造费用归集--引入执行接口类
 */
public interface IMfgFeeAction {
	/**
	 * 执行动作
	 */
	void execute();

	/**
	 * 设置上下文对象
	 *
	 * @param mfgFeeContext
	 *            {@link MfgFeeContext}
	 */
	void setContext(MfgFeeContext mfgFeeContext);

	/**
	 * 初始化引入动作
	 *
	 * @return 返回步骤实现类集合; empty for an app other than aca, sca and eca
	 */
	static List<IMfgFeeAction> initialize(String appNum) {
		// The order is needed: the transfer step fills the context maps that the import step
		// reads, and the save step writes what they produced. A null appNum throws
		// NullPointerException at the switch.
		List<IMfgFeeAction> mfgFeeActions = new ArrayList<>();
		switch (appNum) {
		case "aca":
		case "sca":
		case "eca":
			// 获取源单并解析
			mfgFeeActions.add(new MfgFeeTransferAction());
			// 根据取数策略取数转换
			mfgFeeActions.add(new MfgFeeImportDataConfigAction());
			// 保存数据
			mfgFeeActions.add(new MfgFeeSaveAction());
			break;
		default:
			break;
		}
		return mfgFeeActions;
	}
}

/*
 * Defines the contract for one import step and a factory that returns the steps in the order they
 * must run.
 */
package kd.macc.cad.mservice.diycostdriver;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 *            描述自定义成本动因--引入执行接口类
 */
public interface IDiyCostDriverAction {
	/**
	 * 执行动作
	 */
	void execute();

	/**
	 * 设置上下文对象
	 * 
	 * @param diyCostDriverContext
	 *            {@link DiyCostDriverContext}
	 */
	void setContext(DiyCostDriverContext diyCostDriverContext);

	/**
	 * 初始化引入动作
	 * 
	 * @return 返回步骤实现类集合
	 */
	static List<IDiyCostDriverAction> initialize(String appNum) {
		List<IDiyCostDriverAction> diyCostDriverActions = new ArrayList<>();
		// Only "aca", "sca" and "eca" get the four steps: condition, transfer, data config, save.
		// Any other value returns an empty list, and a null appNum throws NullPointerException
		// from the string switch.
		switch (appNum) {
		case "aca":
		case "sca":
		case "eca":
			// 创建过滤条件
			diyCostDriverActions.add(new DiyCostDriverBuildConditionAction());
			// 获取源单并解析
			diyCostDriverActions.add(new DiyCostDriverTransferAction());
			//根据取数策略取数转换
			diyCostDriverActions.add(new DiyCostDriverImportDataConfigAction());
			// 保存数据
			diyCostDriverActions.add(new DiyCostDriverSaveAction());
			break;
		default:
			break;
		}
		return diyCostDriverActions;
	}
}

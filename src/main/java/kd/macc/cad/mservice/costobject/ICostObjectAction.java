package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.List;

import kd.macc.cad.mservice.matuse.CostObjectReportAction;

/**
 * 成本核算对象引入动作接口
 */
public interface ICostObjectAction {

	/**
	 * 初始化成本核算对象引入的动作
	 *
	 * @param appNum
	 *            应用编码
	 * @return 按执行顺序排列的动作
	 */
	static List<ICostObjectAction> initialize(String appNum) {
		// Order matters: the report is saved first so the progress steps find it; the condition
		// step fills the rules and cost center groups that the transfer step (and the import
		// actions it runs per batch) read; the difference step writes the collected errors last.
		// Any other app code yields an empty list, so nothing runs.
		List<ICostObjectAction> costObjectActions = new ArrayList<>(4);
		// A null appNum throws NullPointerException in a string switch.
		switch (appNum) {
			case "sca":
			case "aca":
			case "eca":
				// 保存归集报告
				costObjectActions.add(new CostObjectReportAction());
				// 构建条件
				costObjectActions.add(new CostObjectBuildConditionAction());
				// 按归集配置方案转换源单并生成成本核算对象
				costObjectActions.add(new CostObjectTransferAction());
				// 归集差异
				costObjectActions.add(new CostObjectDiffAction());
				break;
			default:
				break;
		}
		// A new list is built on each call, so a caller may change it.
		return costObjectActions;
	}

	/**
	 * 设置上下文
	 *
	 * @param costObjectContext
	 *            成本核算对象引入上下文
	 */
	void setContext(CostObjectContext costObjectContext);

	/**
	 * 执行动作
	 */
	void execute();
}

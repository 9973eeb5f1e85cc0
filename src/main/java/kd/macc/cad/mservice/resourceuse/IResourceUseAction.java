/*
 * Defines the step contract for resource-usage collection: each action gets the shared
 * ResourceUseContext through setContext and then runs through execute. The static initialize
 * method builds the ordered list of steps for an application number. For "sca" and "aca" the list
 * depends on whether the collection configuration scheme is enabled, and any other application
 * number yields an empty list.
 */
package kd.macc.cad.mservice.resourceuse;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 资源耗用量归集单操作action
 * 
 */
public interface IResourceUseAction {

	/**
	 * 初始化生成单据的Action
	 * 
	 * @param appNum
	 *            应用编码
	 * @param startCollConfigScheme
	 *             是否启用采集配置方案
	 */
	static List<IResourceUseAction> initialize(String appNum, Boolean startCollConfigScheme) {
		// Only the initial capacity; no branch adds more than five actions.
		int size = 8;
		List<IResourceUseAction> resourceUseActions = new ArrayList<>(size);
		// A null appNum makes the switch throw NullPointerException, and a null
		// startCollConfigScheme fails when it is unboxed in either branch.
		switch (appNum) {
			case "sca":
				if (startCollConfigScheme) {
					resourceUseActions.add(new ResourceUseReportAction());
					resourceUseActions.add(new ResourceConditionAction());
					resourceUseActions.add(new ResourceTransferAction());
					resourceUseActions.add(new ResourceDiffForConfigAction());
				} else {
					resourceUseActions.add(new ResourceUseReportAction());
					resourceUseActions.add(new ResourceBuildConditionAction());
					resourceUseActions.add(new ResourceUseSourceBillAction());
					resourceUseActions.add(new ResourceHandleBillAction());
					// Only the "sca" path without the config scheme adds this fifth step; the
					// matching "aca" path stops at four.
					resourceUseActions.add(new ScaResourceWritCostChangeAction());
				}
				break;
			case "aca":
				if (startCollConfigScheme) {
					resourceUseActions.add(new ResourceUseReportAction());
					resourceUseActions.add(new ResourceConditionAction());
					resourceUseActions.add(new ResourceTransferAction());
					resourceUseActions.add(new ResourceDiffForConfigAction());
				} else {
					resourceUseActions.add(new ResourceUseReportAction());
					resourceUseActions.add(new ResourceBuildConditionAction());
					resourceUseActions.add(new ResourceUseSourceBillAction());
					resourceUseActions.add(new ResourceHandleBillAction());
				}
				break;
			default:
				break;
		}

		return resourceUseActions;
	}

	/**
	 * 
	 * 初始化上下文
	 * 
	 * @param resourceUseContext
	 */
	void setContext(ResourceUseContext resourceUseContext);

	/**
	 *
	 * 执行资源耗用量归集单项
	 */
	void execute();
}

/*
 * Defines one step of plan resource collection, which takes a context and then executes, plus a
 * factory that builds the ordered step list for an application.
 */
package kd.macc.cad.mservice.planresource;

import java.util.ArrayList;
import java.util.List;

public interface IPlanResourceAction {

    /**
     * 初始化的动作
     */
    public static List<IPlanResourceAction> initialize(String appNum, Boolean startCollConfigScheme) {
        List<IPlanResourceAction> planResourceActions = new ArrayList<>(8);
        // Steps are built only for app sca with the configuration scheme switched on, in the order
        // report, condition, transfer, config diff. Every other case returns an empty list, so
        // nothing runs.
        switch (appNum) {
            case "sca":
                if (startCollConfigScheme) {
                    planResourceActions.add(new PlanResourceReportAction());
                    planResourceActions.add(new PlanResourceConditionAction());
                    planResourceActions.add(new PlanResourceTransferAction());
                    planResourceActions.add(new PlanResourceDiffForConfigAction());
                }
                break;
            default:
                break;
        }
        return planResourceActions;
    }

    /**
     * @Description 设置动作的上下文
     * @param planResourceContext 计划资源归集上下文
     * @return void
     */
    void setContext(PlanResourceContext planResourceContext);

    /**
     * 动作的执行逻辑入口，由子类实现
     */
    void execute();
}

/*
 * Builds the ordered list of collection steps for an app code and config-scheme flag, and declares
 * the two calls each step exposes: setContext for the shared PlannedContext and execute. With the
 * scheme on, "sca" and "aca" get the same four steps; without it each gets its own import steps
 * between condition building and the save step. Any other app code gets an empty list.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.ArrayList;
import java.util.List;

public interface IPlannedAction {


    /**
     * 初始化计划产量归集的执行步骤
     * @param appNum 应用编码
     * @param startCollConfigScheme 是否启用了归集配置方案
     * @return 执行步骤
     */
    static List<IPlannedAction> initialize(String appNum, Boolean startCollConfigScheme){
        // Capacity 8 covers the longest list, the seven steps of "aca" without a scheme.
        List<IPlannedAction> plannedActions = new ArrayList<>(8);

        // A switch on a null appNum throws NullPointerException.
        switch (appNum){
            case "sca":
                // The Boolean is unboxed here, so a null flag throws NullPointerException.
                if (startCollConfigScheme){
                    // 如果有配置方案的，只执行以下
                    plannedActions.add(new PlannedReportAction());
                    plannedActions.add(new PlannedBuildConditionAction());
                    plannedActions.add(new PlannedOutPutTransferAction());
                    plannedActions.add(new PlannedDiffForConfigAction());
                }else {
                    plannedActions.add(new PlannedReportAction());
                    plannedActions.add(new PlannedBuildConditionAction());
                    plannedActions.add(new ScaPlannedImportDataAction());
                    plannedActions.add(new CompletionSaveAction());
                }
                break;
            case "aca":
                if (startCollConfigScheme){
                    // 如果有配置方案的，只执行以下
                    plannedActions.add(new PlannedReportAction());
                    plannedActions.add(new PlannedBuildConditionAction());
                    plannedActions.add(new PlannedOutPutTransferAction());
                    plannedActions.add(new PlannedDiffForConfigAction());
                }else {
                    plannedActions.add(new PlannedReportAction());
                    plannedActions.add(new PlannedBuildConditionAction());
                    // Four import actions run in this order before the save step.
                    plannedActions.add(new AcaPlannedImportDataAction());
                    plannedActions.add(new AcaPlannedImportDataForPZAction());
                    plannedActions.add(new AcaPlannedImportDataForFLAction());
                    plannedActions.add(new AcaPlannedImportDataForFPAction());
                    plannedActions.add(new CompletionSaveAction());
                }
                break;
            // Unknown app codes fall through to an empty list, so a caller running these steps
            // does nothing.
            default:
                break;
        }
        return plannedActions;
    }

    /**
     * 设置 上下文
     * @param context
     */
    void setContext(PlannedContext context);
    /**
     * 执行当前行为
     */
    void execute();


}

/*
 * Declares the completion steps, each run through execute after setContext gives it the shared
 * CompletionContext. initialize builds the ordered step list for an app number. Both "sca" and
 * "aca" start with the report and condition steps. With a config scheme, both apps use the same
 * transfer and difference steps; without one, each app has its own import steps ahead of the save.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.ArrayList;
import java.util.List;

public interface ICompletionAction {
    void execute();

    void setContext(CompletionContext context);

    static List<ICompletionAction> initialize(String appNum, Boolean startCollConfigScheme) {
        // The capacity of 8 covers the longest list built here, which has seven steps.
        List<ICompletionAction> actionList = new ArrayList<>(8);

        switch (appNum){
            case "sca":
                // The report action comes first in every list, so the report is saved before any
                // import or save step runs.
                if (startCollConfigScheme) {
                    actionList.add(new CompletionReportAction()); // 归集报告
                    actionList.add(new CompletionConditionAction()); // 参数设置
                    actionList.add(new CompeletionTransferAction());  // 源单转换
                    actionList.add(new CompletionDiffForConfigAction()); // 差异分析
                } else {
                    actionList.add(new CompletionReportAction()); // 归集报告
                    actionList.add(new CompletionConditionAction()); // 参数设置
                    actionList.add(new CompletionImportDataAction()); // 引入普通生产
                    actionList.add(new CompletionImportDataForFPAction()); // 引入分批法成本中心
                    actionList.add(new CompletionSaveAction()); // 保存归集结果
                    actionList.add(new ScaCompletionWriteCostChangeAction()); // 标准成本分摊
                }
                break;
            case "aca":
                if (startCollConfigScheme) {
                    actionList.add(new CompletionReportAction()); // 归集报告
                    actionList.add(new CompletionConditionAction()); // 参数设置
                    actionList.add(new CompeletionTransferAction());  // 源单转换
                    actionList.add(new CompletionDiffForConfigAction()); // 差异分析
                } else {
                    actionList.add(new CompletionReportAction()); // 归集报告
                    actionList.add(new CompletionConditionAction()); // 参数设置
                    actionList.add(new AcaCompletionImportDataAction()); // 引入普通生产
                    actionList.add(new AcaCompletionImportDataForFPAction()); // 引入分批法成本中心
                    actionList.add(new AcaCompletionImportDataForPZAction());  // 引入品种法
                    actionList.add(new AcaCompletionImportDataForFLAction());  // 引入分类法
                    actionList.add(new CompletionSaveAction()); // 保存归集结果
                }
                break;
            // Any other app number gets an empty list, so no steps run.
            default:
                break;
        }

        return actionList;
    }

}

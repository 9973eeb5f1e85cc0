/*
 * Builds the ordered list of material use actions for an application code; the caller sets the
 * context on each action and executes them in list order, since later actions read context state
 * written by earlier ones.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 材料耗用分配动作接口
 */
public interface IMatUseAction {

    /**
     * 动作初始化
     * @param appNum 应用编码
     * @param startCollConfigScheme 是否启用归集配置方案
     * @return 动作实现集
     */
    static List<IMatUseAction> initialize(String appNum, Boolean startCollConfigScheme) {
        List<IMatUseAction> matUseActions = new ArrayList<>(8);
        // Switching on a String throws NullPointerException when appNum is null.
        switch (appNum) {
            case "sca":
                // Unboxing the Boolean throws NullPointerException if it is null; only the sca and
                // aca branches read it.
                if (startCollConfigScheme) {
                    matUseActions.add(new MaterialReportAction());
                    matUseActions.add(new MaterialConditionAction());
                    matUseActions.add(new MaterialTransferAction());
                    matUseActions.add(new MaterialDiffForConfigAction());
                } else {
                    matUseActions.add(new MaterialReportAction());
                    matUseActions.add(new MatUseConditionAction());
                    matUseActions.add(new MatUseSourceBillAction());
                    matUseActions.add(new MatUseSourceBillForFPAction());
                    matUseActions.add(new MatUseSourceBillSaveAction());
                }
                break;
            // The aca config branch matches sca exactly. Without a config scheme, aca adds the PZ
            // and FL source-bill actions before the save action.
            case "aca":
                if (startCollConfigScheme) {
                    matUseActions.add(new MaterialReportAction());
                    matUseActions.add(new MaterialConditionAction());
                    matUseActions.add(new MaterialTransferAction());
                    matUseActions.add(new MaterialDiffForConfigAction());
                } else {
                    matUseActions.add(new MaterialReportAction());
                    matUseActions.add(new MatUseConditionAction());
                    matUseActions.add(new MatUseSourceBillAction());
                    matUseActions.add(new MatUseSourceBillForFPAction());
                    matUseActions.add(new AcaMatUseSourceBillForPZAction());
                    matUseActions.add(new AcaMatUseSourceBillForFLAction());
                    matUseActions.add(new MatUseSourceBillSaveAction());
                }
                break;
            // In eca the flag is ignored. The SW, SP and CU import actions fill the shared bill
            // list before the allocation, carry-over push and difference actions run.
            case "eca":
                matUseActions.add(new MaterialReportAction());
                matUseActions.add(new MatUseBuildConditionAction());
                matUseActions.add(new MaterialTransferAction());
                matUseActions.add(new EcaMatUseImportForSWAction());
                matUseActions.add(new EcaMatUseImportForSPAction());
                matUseActions.add(new EcaMatUseImportForCUAction());
                matUseActions.add(new MatUseAllocDirectAction());
                matUseActions.add(new MatUseAllocPublicAction());
                matUseActions.add(new EcaMatUseToCarryAction());
                matUseActions.add(new EcaMatDiffAction());
                break;
            // An unrecognized appNum returns an empty list, so no action runs.
            default:
                break;
        }

        return matUseActions;
    }

    /**
     * 设置上下文
     * @param context 动作执行上下文
     */
    void setContext(MatUseContext context);

    /**
     * 执行动作
     */
    void execute();
}

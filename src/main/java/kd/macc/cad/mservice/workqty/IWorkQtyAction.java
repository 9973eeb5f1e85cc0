/*
 * Defines the contract for one collection step and a factory for the run's ordered step list. For
 * app codes "aca", "sca" and "eca", the factory returns build-condition, transfer, import-config
 * and save steps; any other code gives an empty list.
 */
package kd.macc.cad.mservice.workqty;

import java.util.ArrayList;
import java.util.List;

/**
 * 归集报工任务接口
 */
public interface IWorkQtyAction {
    /**
     * 初始化归集动作
     * @return 需要执行的任务
     */
    static List<IWorkQtyAction> initialize(String appNum) {
        List<IWorkQtyAction> workQtyActions = new ArrayList<>();
        // appNum must not be null, because a switch on a null String throws NullPointerException.
        switch (appNum) {
            case "aca":
            case "sca":
            case "eca":
                // 构建动作
                workQtyActions.add(new WorkQtyBuildConditionAction());
                workQtyActions.add(new WorkQtyTransferAction());
                workQtyActions.add(new WorkQtyImportDataConfigAction());
                workQtyActions.add(new WorkQtySaveAction());
                break;
        }
        return workQtyActions;
    }

    void setContext(WorkQtyContext workQtyContext);

    void execute();
}

/*
 * Defines the steps of a material cost collection run. `initialize` returns the ordered step list
 * for an application, each step receives the shared context through `setContext`, and then it runs
 * through `execute`.
 */
package kd.macc.cad.mservice.matalloc;

import java.util.ArrayList;
import java.util.List;

/**
 * 材料成本采集核算对象对应的成本项目与费用项目action接口
 */
public interface IMatAllocAction {

    /**
     * action初始化
     */
    static List<IMatAllocAction> initialize(String appNum, Boolean startCollConfigScheme) {
        // Returns an empty list unless `appNum` is "aca" and the scheme flag is true; a null flag
        // throws on unboxing. The list order is condition, transfer, then difference check.
        List<IMatAllocAction> result = new ArrayList<>();
        // 应用为aca且启用采集配置方案时，进行三个处理
        if ("aca".equals(appNum) && startCollConfigScheme) {
            // 1、根据采集配置方案的取值规则与获取规则，获取源单信息的数据条件
            result.add(new MatAllocConditionAction());
            // 2、采集结果的转换处理
            result.add(new MatAllocTransferAction());
            // 3、生成采集差异的处理
            result.add(new MatAllocCheckDiffAction());
        }
        return result;
    }

    /**
     * 设置采集过程中需要的公共参数
     */
    void setContext(MatAllocContext matAllocContext);

    /**
     * 执行采集结果的处理
     */
    void execute();
}

/*
 * Turns the counters and collect report held in a ResourceUseContext into the response map
 * returned to the caller. buildResult writes a summary message only when no "type" entry is
 * already present, and always sets successQty. When collect reports are enabled it also adds the
 * report ID and, if the report has errors, a confirm prompt.
 */
package kd.macc.cad.mservice.resourceuse;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 资源耗用量归集结果构建
 */
public class ResourceResultBuilder {
    private ResourceUseContext resourceUseContext;

    /**
     * The context is used as-is; buildResult reads its counts and response map and writes its
     * messages into that same map.
     */
    public ResourceResultBuilder(ResourceUseContext resourceUseContext) {
        this.resourceUseContext = resourceUseContext;
    }

    public Map<String, String> buildResult() {
        Integer addCount = resourceUseContext.getAddCount();
        Integer updateCount = resourceUseContext.getUpdateCount();
        Integer delCount = resourceUseContext.getDelCount();
        Map<String, String> responseInfo = resourceUseContext.getResponseInfo();
        // A present "type" means an earlier step already wrote a message; only successQty is
        // filled in then.
        if (responseInfo.get("type") == null) {
            // With nothing added, updated or deleted, the message depends on the report switch: a
            // checklist tip when reports are disabled, a success note when enabled.
            if (addCount <= 0 && updateCount <= 0 && delCount <= 0) {
                if (CollectReportHelper.disableCollectReport()) {
                    MsgUtils.putMsg2Map("tip",
                            String.format(ResManager.loadKDString(
                                    "没有符合条件的引入数据。请检查：%1$s 1、来源单据已经全部引入；%2$s 2、成本中心对应关系维护的正确性；%3$s 3、数据规则方案配置的正确性；%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。",
                                    "ResourceResultBuilder_10", "macc-cad-mservice", new Object[0]), "\n", "\n", "\n", "\n"),
                            responseInfo);
                } else {
                    MsgUtils.putMsg2Map("success",
                            ResManager.loadKDString("归集配置范围内所有单据已正常归集。",
                                    "ResourceResultBuilder_16", "macc-cad-mservice", new Object[0]),
                            responseInfo);
                }
                responseInfo.put("successQty", "0");
            } else {
                // 引入成功。
                StringBuilder sb = new StringBuilder(ResManager.loadKDString("引入成功。",
                        "ResourceResultBuilder_21", "macc-cad-mservice", new Object[0]));
                // Each nonzero count appends its own sentence, so add 3, update 0 and delete 1
                // gives the success text plus the add and delete sentences.
                if (addCount > 0) {
                    // 新增%s条。
                    String info = String.format(
                            ResManager.loadKDString("新增%s条。",
                                    "ResourceResultBuilder_22", "macc-cad-mservice", new Object[0]),
                            addCount);
                    sb.append(info);
                }
                if (updateCount > 0) {
                    // 修改%s条。
                    String info = String.format(ResManager.loadKDString("修改%s条。", "ResourceResultBuilder_23",
                            "macc-cad-mservice", new Object[0]), updateCount);
                    sb.append(info);
                }
                if (delCount > 0) {
                    // 删除%s条。
                    String info = String.format(ResManager.loadKDString("删除%s条。", "ResourceResultBuilder_24",
                            "macc-cad-mservice", new Object[0]), delCount);
                    sb.append(info);
                }
                MsgUtils.putMsg2Map("success", sb.toString(), responseInfo);
                // successQty counts added plus updated rows but not deleted ones, so add 3, update
                // 2 and delete 1 gives "5".
                responseInfo.put("successQty", String.valueOf(addCount + updateCount));
            }
        } else {
            responseInfo.put("successQty", String.valueOf(addCount + updateCount));
        }
        // 启用归集报告时返回报告信息
        if (!CollectReportHelper.disableCollectReport()) {
            // With reports enabled, an error flag adds a confirm prompt, and the report ID is
            // returned either way.
            if (resourceUseContext.getCollectReport().isError()) {
                MsgUtils.putMsg2Map("confirm",
                        // 存在源单无法归集或归集异常，是否查看归集报告？
                        ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？",
                                "ResourceResultBuilder_17", "macc-cad-mservice", new Object[0]),
                        responseInfo);
            }
            // 返回生成的归集报告ID
            responseInfo.put("colReportId", String.valueOf(resourceUseContext.getCollectReport().getId()));
        }
        return responseInfo;
    }
}

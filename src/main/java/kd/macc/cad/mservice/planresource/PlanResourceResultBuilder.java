/*
 * Builds the response map returned after an import from the add, update and delete counts kept in
 * the plan-resource context. It fills the response with a tip or a success message and a
 * successQty value. When collect reports are enabled, it also adds an optional confirm prompt and
 * the report id. It writes into the context's own response map and returns that same map.
 */
package kd.macc.cad.mservice.planresource;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 引入结果构建
 */
public class PlanResourceResultBuilder {

    private PlanResourceContext planResourceContext;

    public PlanResourceResultBuilder(PlanResourceContext planResourceContext) {
        this.planResourceContext = planResourceContext;
    }

    public Map<String, String> buildResult() {
        Integer addCount = planResourceContext.getAddCount();
        Integer updateCount = planResourceContext.getUpdateCount();
        Integer delCount = planResourceContext.getDelCount();
        // 返回的信息
        Map<String, String> responseInfo = planResourceContext.getResponseInfo();

        // A non-null "type" entry means the response already carries a result, so no new message
        // is written and only successQty is filled.
        if (responseInfo.get("type") == null) {
            // This branch runs only when nothing was added, updated or deleted.
            if (addCount <= 0 && updateCount <= 0 && delCount <= 0) {
                // With reports disabled, the user gets a checklist tip whose four placeholders
                // each insert a newline; with reports enabled, the empty result is reported as
                // success.
                if (CollectReportHelper.disableCollectReport()) {
                    MsgUtils.putMsg2Map("tip", String.format(ResManager.loadKDString("没有符合条件的引入数据。请检查：%1$s 1、来源单据已经全部引入；%2$s 2、成本中心对应关系维护的正确性；%3$s 3、数据规则方案配置的正确性；%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。", "PlanResourceResultBuilder_4", "macc-cad-mservice"), "\n", "\n", "\n", "\n"), responseInfo);
                } else {
                    MsgUtils.putMsg2Map("success", ResManager.loadKDString("归集配置范围内所有单据已正常归集。","PlanResourceResultBuilder_5","macc-cad-mservice"), responseInfo);
                }
                responseInfo.put("successQty", "0");
            } else {
                // Only nonzero counts are appended, so 5 added, 0 updated and 1 deleted gives the
                // success text followed by the "added 5" and "deleted 1" parts.
                StringBuilder sb = new StringBuilder(ResManager.loadKDString("引入成功。","PlanResourceResultBuilder_0","macc-cad-mservice"));
                if (addCount > 0) {
                    String info = String.format(ResManager.loadKDString("新增%s条。","PlanResourceResultBuilder_1","macc-cad-mservice"), addCount);
                    sb.append(info);
                }
                if (updateCount > 0) {
                    String info = String.format(ResManager.loadKDString("修改%s条。","PlanResourceResultBuilder_2","macc-cad-mservice"), updateCount);
                    sb.append(info);
                }
                if (delCount > 0) {
                    String info = String.format(ResManager.loadKDString("删除%s条。","PlanResourceResultBuilder_3","macc-cad-mservice"), delCount);
                    sb.append(info);
                }

                MsgUtils.putMsg2Map("success", sb.toString(), responseInfo);
                // successQty counts added plus updated bills and leaves deletions out, so 5 added,
                // 2 updated and 1 deleted gives "7".
                responseInfo.put("successQty", String.valueOf(addCount + updateCount));
            }
        } else {
            responseInfo.put("successQty", String.valueOf(addCount + updateCount));
        }

        // When the report is enabled, the report id is always returned, and the confirm prompt is
        // added only when the report has an error.
        if (!CollectReportHelper.disableCollectReport()) {
            if (planResourceContext.getCollectReport().isError()) {
                MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？","PlanResourceResultBuilder_6","macc-cad-mservice"), responseInfo);
            }
            responseInfo.put("colReportId",String.valueOf(planResourceContext.getCollectReport().getId()));
        }

        return responseInfo;
    }
}

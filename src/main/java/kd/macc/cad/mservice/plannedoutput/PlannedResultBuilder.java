/*
 * Turns the add, update and delete counts in the planned context into the response map returned to
 * the caller. When nothing changed, it adds a tip or success message only if no message type is
 * present yet, and sets successQty to zero. Otherwise it builds a success text listing each
 * positive count and sets successQty to their sum. When collect reports are enabled, it also adds
 * a confirm prompt on report errors and the report id.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.MsgUtils;

public class PlannedResultBuilder {
    /**
     * The context must already hold the counts and the response map, and also the collect report
     * when reports are enabled.
     */
    private PlannedContext plannedContext;

    public PlannedResultBuilder(PlannedContext plannedContext){
        this.plannedContext = plannedContext;
    }

    public Map<String, String> buildResult(){
        int addNum = plannedContext.getAddNum();
        int updateNum = plannedContext.getUpdateNum();
        int delNum = plannedContext.getDelNum();
        Map<String, String> responseInfo = plannedContext.getResponseInfo();
        // All three counts must be zero or less to enter this branch; any single positive count
        // takes the else branch.
        if (addNum <= 0 && updateNum <= 0 && delNum <= 0) {
            // 若没有相关消息，且无执行结果
            if (responseInfo.get("type") == null) {
                // With the report disabled, the user gets a checklist of possible reasons; with it
                // enabled, finding nothing is reported as all bills in scope already being
                // collected.
                if(CollectReportHelper.disableCollectReport()){
                    MsgUtils.putMsg2Map("tip",
                            String.format(ResManager.loadKDString("没有符合条件的引入数据。请检查：%1$s 1、来源单据已经全部引入；%2$s "
                                    + "2、成本中心对应关系维护的正确性；%3$s 3、数据规则方案配置的正确性；%4$s "
                                    + "4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。",
                                    "PlannedResultBuilder_10", "macc-cad-mservice"),
                            "\n", "\n", "\n", "\n"), responseInfo);
                }else{
                    // 启用归集报告时
                    MsgUtils.putMsg2Map("success",
                            ResManager.loadKDString("归集配置范围内所有单据已正常归集。",
                                    "PlannedResultBuilder_16", "macc-cad-mservice"),
                            responseInfo);
                }
                responseInfo.put("successQty", "0");
            } else {
                // A message set by earlier actions is left untouched; only the quantity is set.
                responseInfo.put("successQty", "0");
            }
        } else {
            // 构建消息
            StringBuilder sb = new StringBuilder(
                    ResManager.loadKDString("引入成功。", "PlannedResultBuilder_21", "macc-cad-mservice"));
            // Only positive parts are appended, e.g. add 3, update 0, delete 1 gives the success
            // text plus 新增3条 and 删除1条, with successQty 4.
            if (addNum > 0) {
                String info = String.format(
                        ResManager.loadKDString("新增%s条。", "PlannedResultBuilder_22", "macc-cad-mservice"), addNum);
                sb.append(info);
            }
            if (updateNum > 0) {
                String info = String.format(
                        ResManager.loadKDString("修改%s条。", "PlannedResultBuilder_23", "macc-cad-mservice"), updateNum);
                sb.append(info);
            }
            if (delNum > 0) {
                String info = String.format(
                        ResManager.loadKDString("删除%s条。", "PlannedResultBuilder_24", "macc-cad-mservice"), delNum);
                sb.append(info);
            }
            MsgUtils.putMsg2Map("success", sb.toString(), responseInfo);
            responseInfo.put("successQty", String.valueOf(addNum + updateNum + delNum));
        }

        if (!CollectReportHelper.disableCollectReport()) {
            if (plannedContext.getCollectReport().isError()) {
                // 存在异常时，进行弹框提示
                MsgUtils.putMsg2Map("confirm",
                        ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？", "PlannedResultBuilder_17",
                                "macc-cad-mservice"),
                        responseInfo);
            }
            // The report id is added whether or not errors occurred, so the client can open the
            // saved report.
            responseInfo.put("colReportId", String.valueOf(plannedContext.getCollectReport().getId()));
        }
        return responseInfo;
    }

}

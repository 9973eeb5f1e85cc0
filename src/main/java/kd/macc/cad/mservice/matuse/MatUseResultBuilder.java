package kd.macc.cad.mservice.matuse;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * @Description 材料耗用归集结果构建: turns the counters and messages of the material usage context into
 * the message map returned to the caller.
 */
public class MatUseResultBuilder {

    /**
     * Set once by the constructor; buildResult reads the counters, response map and collect report
     * from it at call time.
     */
    private MatUseContext matUseContext;

    public MatUseResultBuilder(MatUseContext matUseContext) {
        this.matUseContext = matUseContext;
    }

    /**
     * A message that an action already put into the response is kept; otherwise the counters make a
     * success message (or, without any change, a tip when the collect report is off). A report with
     * errors adds the prompt to open it and its id.
     */
    public Map<String, String> buildResult() {
        int addNum = matUseContext.getAddNum();
        int updNum = matUseContext.getUpdateNum();
        int delNum = matUseContext.getDelNum();
        Map<String, String> responseInfo = matUseContext.getResponseInfo();
        // A message that an earlier step already put in the response wins: the counters are then
        // neither reported nor turned into "successQty".
        if (CadEmptyUtils.isEmpty(responseInfo)) {
            if (addNum > 0 || updNum > 0 || delNum > 0) {
                StringBuilder sb = new StringBuilder(ResManager.loadKDString("引入成功。", "MatUseResultBuilder_0", "macc-cad-mservice", new Object[0]));
                if (addNum > 0) {
                    sb.append(String.format(ResManager.loadKDString("新增%s条。", "MatUseResultBuilder_1", "macc-cad-mservice", new Object[0]), addNum));
                }
                if (updNum > 0) {
                    sb.append(String.format(ResManager.loadKDString("修改%s条。", "MatUseResultBuilder_2", "macc-cad-mservice", new Object[0]), updNum));
                }
                if (delNum > 0) {
                    sb.append(String.format(ResManager.loadKDString("删除%s条。", "MatUseResultBuilder_3", "macc-cad-mservice", new Object[0]), delNum));
                }
                MsgUtils.putMsg2Map("success", sb.toString(), responseInfo);
            } else if (CollectReportHelper.disableCollectReport()) {
                // The four "\n" arguments fill %1$s to %4$s, so each numbered check starts on its
                // own line.
                MsgUtils.putMsg2Map("tip", String.format(ResManager.loadKDString("没有符合条件的引入数据。请检查：%1$s 1、来源单据已经全部引入；%2$s 2、成本中心对应关系维护的正确性；%3$s 3、数据规则方案配置的正确性；%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。", "MatUseResultBuilder_4", "macc-cad-mservice", new Object[0]), "\n", "\n", "\n", "\n"), responseInfo);
            } else {
                MsgUtils.putMsg2Map("success", ResManager.loadKDString("归集配置范围内所有单据已正常归集。", "MatUseResultBuilder_5", "macc-cad-mservice", new Object[0]), responseInfo);
            }
            // Deletions are not counted here: 3 added, 2 updated and 4 deleted give "5".
            responseInfo.put("successQty", String.valueOf(addNum + updNum));
        }
        // Runs even when an earlier message was kept, so the confirm prompt and the report id are
        // added alongside it.
        if (!CollectReportHelper.disableCollectReport() && matUseContext.getCollectReport().isError()) {
            MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？", "MatUseResultBuilder_6", "macc-cad-mservice", new Object[0]), responseInfo);
            responseInfo.put("colReportId", String.valueOf(matUseContext.getCollectReport().getId()));
        }
        return responseInfo;
    }
}

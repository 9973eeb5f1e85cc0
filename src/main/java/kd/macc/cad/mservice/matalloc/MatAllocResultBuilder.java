/*
 * Turns the counters and messages gathered in a MatAllocContext into the response map returned to
 * the caller of a material allocation collection run. buildResult reads the add, update and delete
 * counts and the context's response map. It writes a success or hint message only when that map is
 * still empty, so a message placed earlier in the run is kept. Separately, whenever collect
 * reports are enabled and the run's report holds errors, it adds a prompt and the report id. The
 * map from the context is filled in place and returned.
 */
package kd.macc.cad.mservice.matalloc;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

public class MatAllocResultBuilder {

    private MatAllocContext matAllocContext;

    public MatAllocResultBuilder(MatAllocContext matAllocContext) {
        this.matAllocContext = matAllocContext;
    }

    public Map<String, String> buildResult() {
        int addNum = matAllocContext.getAddNum();
        int updNum = matAllocContext.getUpdateNum();
        int delNum = matAllocContext.getDelNum();
        Map<String, String> responseInfo = matAllocContext.getResponseInfo();

        // An empty map means no earlier step reported anything, so a summary must be built here;
        // otherwise the existing content is passed through untouched.
        if (CadEmptyUtils.isEmpty(responseInfo)) {
            if (addNum > 0 || updNum > 0 || delNum > 0) {
                // Each non-zero count adds its own sentence to the success text; for example
                // add=3, upd=0, del=2 gives the success phrase, then the added sentence with 3,
                // then the deleted sentence with 2, and no update sentence.
                StringBuilder sb = new StringBuilder(ResManager.loadKDString("引入成功。", "MatAllocResultBuilder_11", "macc-cad-mservice", new Object[0]));
                if (addNum > 0) {
                    String info = String.format(ResManager.loadKDString("新增“%s”条。", "MatAllocResultBuilder_12", "macc-cad-mservice", new Object[0]), addNum);
                    sb.append(info);
                }
                if (updNum > 0) {
                    String info = String.format(ResManager.loadKDString("修改%s条。", "MatAllocResultBuilder_13", "macc-cad-mservice", new Object[0]), updNum);
                    sb.append(info);
                }
                if (delNum > 0) {
                    String info = String.format(ResManager.loadKDString("删除%s条。", "MatAllocResultBuilder_14", "macc-cad-mservice", new Object[0]), delNum);
                    sb.append(info);
                }
                // successQty reports only the number of new bills, not updated or deleted ones.
                responseInfo.put("successQty", String.valueOf(addNum));
                MsgUtils.putMsg2Map("success", sb.toString(), responseInfo);
            } else {
                // Nothing changed: with collect reports disabled, the user gets a tip listing four
                // checks, each put on its own line by the "\n" arguments; with reports enabled,
                // the same outcome is reported as success.
                if (CollectReportHelper.disableCollectReport()) {
                    MsgUtils.putMsg2Map("tip", String.format(ResManager.loadKDString("没有符合条件的引入数据。请检查：%1$s 1、来源单据已经全部引入；%2$s 2、成本中心对应关系维护的正确性；%3$s 3、数据规则方案配置的正确性；%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。", "MatAllocResultBuilder_5", "macc-cad-mservice", new Object[0]), "\n", "\n", "\n", "\n"), responseInfo);
                } else {
                    MsgUtils.putMsg2Map("success", ResManager.loadKDString("归集配置范围内所有单据已正常归集。", "MatAllocResultBuilder_6", "macc-cad-mservice", new Object[0]), responseInfo);
                }

                responseInfo.put("successQty", "0");
            }
        }

        // This check runs whether or not the map was filled above, so an error report can sit next
        // to a success message; colReportId lets the caller open that report.
        if (!CollectReportHelper.disableCollectReport() && matAllocContext.getCollectReport().isError()) {
            MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？", "MatAllocResultBuilder_7", "macc-cad-mservice", new Object[0]), responseInfo);
            responseInfo.put("colReportId", String.valueOf(matAllocContext.getCollectReport().getId()));
        }

        return responseInfo;
    }


}

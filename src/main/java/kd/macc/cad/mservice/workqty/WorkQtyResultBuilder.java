/*
 * Builds the final result map of a run from the context's counters and resultInfo. If a "type"
 * entry is already present, it only sets successQty to "0". Otherwise successQty is added plus
 * updated plus deleted, and the success message lists each nonzero count. When that sum is not
 * positive, it writes an "all documents already collected" message with successQty "0".
 */
package kd.macc.cad.mservice.workqty;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.utils.MsgUtils;

public class WorkQtyResultBuilder {
    private WorkQtyContext workQtyContext;

    public WorkQtyResultBuilder(WorkQtyContext workQtyContext) {
        this.workQtyContext = workQtyContext;
    }

    public Map<String, String> buildResult() {

        int delNum = workQtyContext.getDelNum();
        int addNum = workQtyContext.getAddNum();
        int updNum = workQtyContext.getUpdateNum();
        Map<String, String> resultInfo = workQtyContext.getResultInfo();
        if (resultInfo.get("type") == null) {
            // For example, 3 added, 2 updated and 0 deleted give successQty "5" and a message
            // naming 3 added and 2 modified.
            int successNum = addNum + delNum + updNum;
            if (successNum > 0 || delNum > 0) {
                resultInfo.put("successQty", String.valueOf(successNum));
                StringBuilder sb = new StringBuilder(ResManager.loadKDString("引入成功。", "WorkQtyResultBuilder_9", "macc-cad-mservice"));
                if (addNum > 0 || updNum > 0 || delNum > 0) {
                    if (addNum > 0) {
                        String info = String.format(ResManager.loadKDString("新增%s条。", "WorkQtyResultBuilder_10", "macc-cad-mservice"), addNum);
                        sb.append(info);
                    }
                    if (updNum > 0) {
                        String info = String.format(ResManager.loadKDString("修改%s条。", "WorkQtyResultBuilder_11","macc-cad-mservice"), updNum);
                        sb.append(info);
                    }
                    if (delNum > 0) {
                        String info = String.format(ResManager.loadKDString("删除%s条。", "WorkQtyResultBuilder_12","macc-cad-mservice"), delNum);
                        sb.append(info);
                    }
                } else {
                    String info = String.format(ResManager.loadKDString("新增%s条。", "WorkQtyResultBuilder_10", "macc-cad-mservice"), successNum);
                    sb.append(info);
                }
                MsgUtils.putMsg2Map("success", sb.toString(), resultInfo);
            } else {
                MsgUtils.putMsg2Map("success", ResManager.loadKDString("归集配置范围内所有单据已正常归集。", "WorkQtyResultBuilder_5", "macc-cad-mservice"), resultInfo);
                resultInfo.put("successQty", "0");
            }
        }else{
            resultInfo.put("successQty", "0");
        }
        // The returned map is the same object the context holds, so later changes by either side
        // are shared.
        return resultInfo;
    }
}

/*
 * Turns the counts from an import run into the result map shown to the user. It reads the delete,
 * add and update counts and the shared result map from the context, and returns that same map.
 * Unless an earlier step has already set "type" in the map, it adds a "success" message and a
 * "successQty" entry.
 */
package kd.macc.cad.mservice.diycostdriver;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.utils.MsgUtils;

/**
 *
 * 构建引入结果类
 */
public class DiyCostDriverResultBuilder {

    private DiyCostDriverContext diyCostDriverContext;

    /**
     * 构建引入结果入参为上下文
     * @param diyCostDriverContext 上下文
     */
    public DiyCostDriverResultBuilder(DiyCostDriverContext diyCostDriverContext) {
        this.diyCostDriverContext = diyCostDriverContext;
    }
    /**
     * 构建引入结果
     * @return 引入结果
     */
    public Map<String,String> buildResult(){
        int delNum = diyCostDriverContext.getDelNum();
        int addNum = diyCostDriverContext.getAddNum();
        int updNum = diyCostDriverContext.getUpdateNum();
        Map<String, String> resultInfo = diyCostDriverContext.getResultInfo();
        // A non-null "type" entry means a result was already recorded, so only "successQty" is
        // forced to "0" and no success message is added.
        if(null == resultInfo.get("type")){
            int successNum = addNum + delNum + updNum;
            // With no added, updated or deleted bills, the message reports that every document in
            // the configured scope was already collected.
            if(successNum <= 0 && delNum <= 0) {
                MsgUtils.putMsg2Map("success", ResManager.loadKDString("归集配置范围内所有单据已正常归集。", "DiyCostDriverResultBuilder_5",
                        "macc-cad-mservice", new Object[0]),resultInfo);
                resultInfo.put("successQty", "0");
            }else{
                resultInfo.put("successQty", String.valueOf(successNum));
                StringBuilder sb = new StringBuilder(ResManager.loadKDString("引入成功。","DiyCostDriverResultBuilder_9","macc-cad-mservice", new Object[0]));
                String info;
                if(addNum <= 0 && updNum <= 0 && delNum <= 0){
                    info = String.format(ResManager.loadKDString("新增%s条。","DiyCostDriverResultBuilder_10","macc-cad-mservice", new Object[0]),successNum);
                    sb.append(info);
                }else{
                    // Each positive count adds one sentence, in the order add, update, delete; for
                    // add=5, upd=0, del=2 the map gets successQty "7" and the message
                    // "引入成功。新增5条。删除2条。".
                    if(addNum > 0){
                        info = String.format(ResManager.loadKDString("新增%s条。","DiyCostDriverResultBuilder_10","macc-cad-mservice", new Object[0]),addNum);
                        sb.append(info);
                    }
                    if(updNum > 0){
                        info = String.format(ResManager.loadKDString("修改%s条。","DiyCostDriverResultBuilder_11","macc-cad-mservice", new Object[0]),updNum);
                        sb.append(info);
                    }
                    if(delNum > 0){
                        info = String.format(ResManager.loadKDString("删除%s条。","DiyCostDriverResultBuilder_12","macc-cad-mservice", new Object[0]),delNum);
                        sb.append(info);
                    }
                }
                MsgUtils.putMsg2Map("success",sb.toString(),resultInfo);
            }
        }else{
            resultInfo.put("successQty", "0");
        }

        return resultInfo;
    }
}

/*
 * Turns the counters and resultInfo map held in CompletionContext into the final result map for
 * the caller. It sets "successQty" and passes a tip or success message to MsgUtils. When collect
 * reports are enabled, it also adds a confirm prompt on report errors and the report id.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.MsgUtils;

public class CompletionResultBuilder {
    private CompletionContext completionContext;

    public CompletionResultBuilder(CompletionContext completionContext) {
        this.completionContext = completionContext;
    }

    public Map<String, String> buildResult() {
        String appNum = completionContext.getCompletionArgs().getAppNum();
        int successNum = completionContext.getSuccessNum(); // 总条数
        int delNum = completionContext.getDelNum(); //删除条数
        int addNum = completionContext.getAddNum(); // 新增
        int updNum = completionContext.getUpdateNum(); // 修改
        Map<String,String> resultInfo = completionContext.getResultInfo();

        // A "type" already present in resultInfo means an outcome was recorded earlier. In that
        // case no count message is built, and successQty is forced to "0".
        if(resultInfo.get("type")==null){
            String matInfo = "";
            if("sca".equals(appNum)){
                matInfo = ResManager.loadKDString("5、未找到对应的物料成本信息。","CompletionResultBuilder_0","macc-cad-mservice",new Object[0]);
            }else{
                matInfo = ResManager.loadKDString("5、对应成本核算对象未维护产品组。","CompletionResultBuilder_1","macc-cad-mservice",new Object[0]);
            }
            // Deleted rows count as successes, so 10 saved and 2 deleted gives successQty "12".
            successNum += delNum;
            // Reaching this branch means nothing was saved or deleted. The tip lists checks to
            // make, with each "\n" breaking a line and matInfo as the fifth item. With reports
            // enabled, the run is instead reported as fully collected.
            if (successNum <= 0 && delNum <= 0) {
                if(CollectReportHelper.disableCollectReport()){
                    MsgUtils.putMsg2Map("tip", String.format(ResManager.loadKDString("没有符合条件的引入数据。请检查：%1$s "+
                                    "1、来源单据已经全部引入；%2$s "+
                                    "2、成本中心对应关系维护的正确性；%3$s "+
                                    "3、数据规则方案配置的正确性；%4$s "+
                                    "4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内；%5$s %6$s",
                            "CompletionResultBuilder_14", "macc-cad-mservice",
                            new Object[0]), "\n", "\n", "\n", "\n", "\n", matInfo), resultInfo);
                }else{
                    MsgUtils.putMsg2Map("success",
                            ResManager.loadKDString("归集配置范围内所有单据已正常归集。","CompletionResultBuilder_12",
                            "macc-cad-mservice", new Object[0]), resultInfo);
                }
                resultInfo.put("successQty","0");
            } else {
                resultInfo.put("successQty",String.valueOf(successNum));
                StringBuilder sb = new StringBuilder(ResManager.loadKDString("引入成功。", "CompletionResultBuilder_18",
                        "macc-cad-mservice", new Object[0]));
                // With no add, update or delete counts recorded, the whole success total is
                // reported as added. For example, success 5 with all three at 0 gives "新增5条".
                // Otherwise only the non-zero counts are appended, in the order add, update,
                // delete.
                if(addNum<=0 && updNum <=0 && delNum<=0){
                    String info = String.format(ResManager.loadKDString("新增%s条。","CompletionResultBuilder_19",
                            "macc-cad-mservice", new Object[0]),successNum);
                    sb.append(info);
                }else{
                    if(addNum>0){
                        String info = String.format(ResManager.loadKDString("新增%s条。","CompletionResultBuilder_19",
                                "macc-cad-mservice", new Object[0]),addNum);
                        sb.append(info);
                    }
                    if(updNum>0){
                        String info = String.format(ResManager.loadKDString("修改%s条。","CompletionResultBuilder_20",
                                "macc-cad-mservice", new Object[0]),updNum);
                        sb.append(info);
                    }

                    if(delNum>0){
                        String info = String.format(ResManager.loadKDString("删除%s条。","CompletionResultBuilder_21",
                                "macc-cad-mservice", new Object[0]),delNum);
                        sb.append(info);
                    }
                }


                MsgUtils.putMsg2Map("success", sb.toString(),
                        resultInfo);
            }
        }else{
            resultInfo.put("successQty","0");
        }
        // The report id is returned only when reports are enabled, so the caller can open the
        // report that was saved.
        if(!CollectReportHelper.disableCollectReport()){
            if(completionContext.getCollectReport().isError()){
                MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？","CompletionResultBuilder_13",
                        "macc-cad-mservice", new Object[0]), resultInfo);
            }
            resultInfo.put("colReportId",String.valueOf(completionContext.getCollectReport().getId()));
        }
        return resultInfo;
    }


}

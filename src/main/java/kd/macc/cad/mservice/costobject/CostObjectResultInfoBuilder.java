/*
 * Turns the counts and collections gathered in a CostObjectContext into the response map returned
 * after an import. buildResult writes into the context's own responseInfo map and returns that
 * same map, so callers see one shared result. A tip set earlier wins and ends the build. Otherwise
 * it reports either "nothing to import" or a success summary with successQty, then adds the
 * collect-report confirm message and report id when the collect report is enabled.
 */
package kd.macc.cad.mservice.costobject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 成本核算对象引入结果信息类
 *
 */
public class CostObjectResultInfoBuilder {

    private CostObjectContext costObjectContext;

    public CostObjectResultInfoBuilder(CostObjectContext costObjectContext) {
        this.costObjectContext = costObjectContext;
    }

    public Map<String, String> buildResult() {
        int addNum = costObjectContext.getAddNum();
        List<DynamicObject> updateCostObjectBills = costObjectContext.getUpdateCostObjectBills();
        Set<String> updateCenterObjs = costObjectContext.getUpdateCenterObjs();
        Map<String, String> responseInfo = costObjectContext.getResponseInfo();
        // A tip placed earlier in the response is returned as it is, with successQty "0", and
        // neither the counts nor the collect report are checked.
        if (StringUtils.isNotEmpty(responseInfo.get("type")) && "tip".equals(responseInfo.get("type"))) {
            responseInfo.put("successQty", "0");
            return responseInfo;
        }

        // 本次引入数据集为空
        if (addNum <= 0 && CadEmptyUtils.isEmpty(updateCostObjectBills) && CadEmptyUtils.isEmpty(updateCenterObjs)) {
            // With the collect report disabled, the user gets a checklist of causes to check. With
            // it enabled, a success message is shown and details are left to the report.
            if(CollectReportHelper.disableCollectReport()) {
                // 提示：没有符合条件的引入数据，并列出需检查的项目
                MsgUtils.putMsg2Map("tip", String.format(ResManager.loadKDString(
                        "没有符合条件的引入数据。请检查：%1$s 1、来源单据已经全部引入；%2$s 2、成本中心对应关系维护的正确性；"
                                + " %3$s 3、数据规则方案配置的正确性； %4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。 ","CostObjectResultInfoBuilder_11", "macc-cad-mservice"),"\n","\n","\n","\n"),
                        responseInfo);
            }else {
                // 提示：归集配置范围内所有单据已正常归集。
                MsgUtils.putMsg2Map("success",
                        ResManager.loadKDString("归集配置范围内所有单据已正常归集。","CostObjectResultInfoBuilder_9", "macc-cad-mservice"), responseInfo);
            }
            responseInfo.put("successQty", "0");
        } else {
            // The summary is built from parts, and successQty sums all of them. For example, 3
            // added, 2 updated bills and 1 changed center give "引入成功。新增3条。更新2条。修改成本中心1条。" and
            // successQty "6".
            StringBuilder stringBuilder = new StringBuilder();
            String infoMsg = ResManager.loadKDString("引入成功。", "CostObjectResultInfoBuilder_16", "macc-cad-mservice");
            stringBuilder.append(infoMsg);
            if (addNum > 0) {
                String info = String.format(ResManager.loadKDString("新增%s条。", "CostObjectResultInfoBuilder_13", "macc-cad-mservice"),
                        addNum);
                stringBuilder.append(info);
            }
            if (!CadEmptyUtils.isEmpty(updateCostObjectBills)) {
                String info = String.format(ResManager.loadKDString("更新%s条。", "CostObjectResultInfoBuilder_14", "macc-cad-mservice"),
                        updateCostObjectBills.size());
                stringBuilder.append(info);
                addNum = addNum + updateCostObjectBills.size();
            }
            if (!CadEmptyUtils.isEmpty(updateCenterObjs)) {
                String info = String.format(ResManager.loadKDString("修改成本中心%s条。","CostObjectResultInfoBuilder_15", "macc-cad-mservice"),
                        updateCenterObjs.size());
                stringBuilder.append(info);
                addNum = addNum + updateCenterObjs.size();
            }
            MsgUtils.putMsg2Map("success", stringBuilder.toString(), responseInfo);
            // 生成的成本核算对象条数
            responseInfo.put("successQty", String.valueOf(addNum));
        }
        // 归集报告启用时才处理归集报告信息
        if(!CollectReportHelper.disableCollectReport()) {
            // 信息提示：“存在源单无法归集或归集异常，是否查看归集报告？”
            // 查看提示，跳转归集报告
            if (costObjectContext.getCollectReport().isError()) {
                String info = ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？", "CostObjectResultInfoBuilder_10", "macc-cad-mservice");
                MsgUtils.putMsg2Map("confirm", info, responseInfo);
            }
            responseInfo.put("colReportId", String.valueOf(costObjectContext.getCollectReport().getId()));
        }
        return responseInfo;
    }

}

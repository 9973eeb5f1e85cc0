/*
 * Collects resource-usage bills for the custom costing method in one accounting organization.
 * doExecute reads the shared plan-resource context and takes the organization's custom-method cost
 * centers. It walks only configs whose calmethod is the custom value, and it builds each config's
 * rule string from its cost dimension object. getResourceBill then keeps the target bills in those
 * cost centers, stamps user and time fields on them, and appends them to the context's import list
 * and add count. Each step also writes to the collect report.
 */
package kd.macc.cad.mservice.planresource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 自定义方法资源耗用量归集引入
 *
 */

public class PlanResourceImportDataForCUConfigAction extends AbstractPlanResourceAction {

    private static final Log logger = LogFactory.getLog(PlanResourceImportDataForCUConfigAction.class);

    @Override
    protected void doExecute() {
        PlanResourceArgs resourceUseArgs = getPlanResourceContext().getPlanResourceArgs();

        Long acctOrgId = resourceUseArgs.getAcctOrgId();
        // 1、源单-计划产量归集单 过滤为引入
        // key:配置单，value：<key：源单数据，value：计划资源归集单>
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getPlanResourceContext().getConfigSrcAndTargetBillsMap();
        // 核算组织下的自定义成本的成本中心
        String key = acctOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
        // The key joins the organization id and the custom-method code with no separator, matching
        // how the work-order action builds its key.
        List<Long> cuProduceCostCenters = getPlanResourceContext().getOrgMethodCostCenters().get(key);


        // Without custom-method cost centers nothing could be kept, so the action ends before any
        // progress or report output.
        if (CadEmptyUtils.isEmpty(cuProduceCostCenters)) {
            logger.info("核算组织:{},没有自定义下的成本中心，资源耗用量归集引入结束！", acctOrgId);
            return;
        }

        refreshProgress(ResManager.loadKDString("自定义方法资源耗用量归集处理", "PlanResourceImportDataForCUConfigAction_0", "macc-cad-mservice"), 4,
                7, false);

        // 采集报告
        getPlanResourceContext().getCollectReport().setCuCostCenters(cuProduceCostCenters);


        // Configs of other methods are skipped, so a context holding both work-order and custom
        // configs is split between the two actions.
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            // 源单
            DynamicObject config = configSrcAndTargetBill.getKey();
            // Each source row's billtype must equal this id for the row to be collected.
            String sourceBill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");


            // 自定义方法
            if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))) {
                continue;
            }

            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());


            // 采集报告 查询计划资源数据
            getPlanResourceContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "PlanResourceImportDataForCUConfigAction_1", "macc-cad-mservice"), sourcebillName));

            getPlanResourceContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。", "PlanResourceImportDataForCUConfigAction_2", "macc-cad-mservice"), sourcebillName, srcBills.size()));

            // The rule is read from the config's own dimension object rather than from the
            // context's dimension-rule map.
            DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
            // 成本核算对象取值规则
            String dimension = costCalcDimension.getString("calcrule");
            DynamicObjectCollection entryentity = costCalcDimension.getDynamicObjectCollection("entryentity");
            String str = dimension;
            // Each entry field is appended with a trailing comma, so calcrule "R" with fields "f1"
            // and "f2" yields "Rf1,f2,".
            for (DynamicObject entry : entryentity) {
                str = str.concat(entry.getString("field")).concat(",");
            }

            dimension = str;

            // Because every entry adds at least a comma, this emptiness check can only fire when
            // calcrule is empty and the dimension has no entries.
            if (CadEmptyUtils.isEmpty(dimension)) {
                // 采集报告 添加提示信息
                getPlanResourceContext().getCollectReport().logTip(ResManager.loadKDString("提示", "PlanResourceImportDataForCUConfigAction_3", "macc-cad-mservice"), String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。", "PlanResourceImportDataForCUConfigAction_4", "macc-cad-mservice"), config.getString("number")));

                continue;
            }

            // 采集报告 归集配置方案处理源单
            getPlanResourceContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”,处理源单。", "PlanResourceImportDataForCUConfigAction_5", "macc-cad-mservice"), config.getString("number")));

            // 计划资源归集单据获取
            List<DynamicObject> resourceBills = getResourceBill(cuProduceCostCenters, srcAndTargetBillsMap, getPlanResourceContext().getSrcBillIdIdMap(), sourceBill);

            // The kept count can be lower than the source count because rows are dropped by bill
            // type, missing target, missing cost center or cost center outside the custom list.
            getPlanResourceContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。", "PlanResourceImportDataForCUConfigAction_6", "macc-cad-mservice"), resourceBills.size()));
        }
    }

    /**
     * 获取属于指定成本中心的资源耗用量归集单据,返回引入单据
     */
    private List<DynamicObject> getResourceBill(List<Long> costCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<Long, Long> srcBillIdIdMap, String sourceBill) {
        // 计划资源归集单据
        List<DynamicObject> resourceBills = new ArrayList<>(10);
        // An empty map returns an empty list and leaves the context counters untouched.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return resourceBills;
        }

        // addNum grows in step with resourceBills, so it ends equal to the list size.
        int addNum = 0;

        PlanResourceContext context = getPlanResourceContext();
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {

            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();


            // Rows whose billtype differs from the config's source bill are skipped without
            // logging.
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                continue;
            }
            // 未找到源单对应的归集单据
            if (targetBill == null) {
                // 日志记录
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的计划产量归集单据。", "PlanResourceImportDataForCUConfigAction_7", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));

                // The error key has the form billno@entryseq@billtype, so bill "A001", row "3",
                // type "B" becomes "A001@3@B".
                continue;
            }


            Long costCenterId = targetBill.getLong("costcenter.id");

            if (CadEmptyUtils.isEmpty(costCenterId)) {
                // 日志记录
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "PlanResourceImportDataForCUConfigAction_8", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));

                continue;
            }

            // Target bills outside the custom-method cost centers are dropped silently.
            if (!costCenters.contains(costCenterId)) {
                continue;
            }

            addNum++;
            // Each audit field is set to the current user or to the current time, and each time
            // field calls now separately.
            targetBill.set("creator", RequestContext.get().getCurrUserId());
            targetBill.set("createtime", TimeServiceHelper.now());
            targetBill.set("modifier", RequestContext.get().getCurrUserId());
            targetBill.set("modifytime", TimeServiceHelper.now());
            targetBill.set("auditor", RequestContext.get().getCurrUserId());
            targetBill.set("auditdate", TimeServiceHelper.now());

            resourceBills.add(targetBill);
        }

        // 记录新增的数量
        getPlanResourceContext().setAddCount(getPlanResourceContext().getAddCount() + addNum);
        // The add count and the import list are shared context state, so results from every config
        // and action add up here.
        getPlanResourceContext().getImportBillList().addAll(resourceBills);

        logger.info("新增的资源耗用量归集单:{}", resourceBills.size());

        return resourceBills;
    }
}

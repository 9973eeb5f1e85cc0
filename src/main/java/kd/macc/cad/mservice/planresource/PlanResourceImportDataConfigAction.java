/*
 * Collects plan-resource bills for the work-order costing method in one accounting organization.
 * doExecute reads shared state from the plan-resource context: the config-to-source/target map,
 * the dimension rule map and the organization's cost-center lists. It walks only configs whose
 * calmethod is the work-order value. For each one, getResourceBill keeps the target bills whose
 * cost center belongs to that organization's work-order list, stamps their user and time fields,
 * and appends them to the context's import list and add count. The collect report is written at
 * each step.
 */
package kd.macc.cad.mservice.planresource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 工单法计划资源归集引入
 *
 */

public class PlanResourceImportDataConfigAction extends AbstractPlanResourceAction {

    private static final Log logger = LogFactory.getLog(PlanResourceImportDataConfigAction.class);


    @Override
    protected void doExecute() {
        PlanResourceArgs resourceUseArgs = getPlanResourceContext().getPlanResourceArgs();

        Long acctOrgId = resourceUseArgs.getAcctOrgId();
        // 1、源单-计划产量归集单 过滤为引入
        // key:配置单，value：<key：源单数据，value：计划资源归集单>
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getPlanResourceContext().getConfigSrcAndTargetBillsMap();
        // key:成本核算维度id，value:成本核算维度中的成本核算对象
        Map<Long, String> dimensionAndRuleMap = getPlanResourceContext().getDimensionAndRuleMap();
        // 核算组织下的工单成本的成本中心
        String key = acctOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
        // The map key is the organization id followed directly by the method code, so the lookup
        // only matches an entry stored under that same concatenation.
        List<Long> reProduceCostCenters = getPlanResourceContext().getOrgMethodCostCenters().get(key);


        // With no work-order cost centers, no target bill could pass the cost-center filter, so
        // the action stops before it refreshes progress or touches the report.
        if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
            logger.info("核算组织:{},没有工单成本下的成本中心，计划资源归集引入结束！", acctOrgId);
            return;
        }

        // The custom-method action passes 4 and 7 here, while this action passes 3 and 7.
        refreshProgress(ResManager.loadKDString("工单法计划资源归集处理","PlanResourceImportDataConfigAction_0","macc-cad-mservice"), 3,
                7, false);

        // 采集报告
        getPlanResourceContext().getCollectReport().setReProCostCenters(reProduceCostCenters);


        // Every config is visited, but only work-order ones get past the calmethod check, so
        // configs of other methods add nothing to the report.
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            // 源单
            DynamicObject config = configSrcAndTargetBill.getKey();
            // The source bill id is later compared with each source row's billtype field, and only
            // rows that match are collected.
            String sourceBill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");


            // 只处理工单法
            if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))) {
                continue;
            }

            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // The copy is used only for the row count reported just below.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());


            // 采集报告 查询计划资源数据
            getPlanResourceContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s","PlanResourceImportDataConfigAction_1","macc-cad-mservice"), sourcebillName));

            getPlanResourceContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到“%1$s”%2$s条数据。","PlanResourceImportDataConfigAction_2","macc-cad-mservice"), sourcebillName, srcBills.size()));

            // The rule comes from the precomputed dimension map keyed by dimension id, whereas the
            // custom-method action builds its rule from the dimension object itself.
            long costcalcdimension = config.getLong("costcalcdimension.id");
            // 成本核算对象取值规则
            String dimension = dimensionAndRuleMap.get(costcalcdimension);

            // A config whose dimension has no rule in the map gets a tip and is skipped, and the
            // remaining configs are still processed.
            if (CadEmptyUtils.isEmpty(dimension)) {
                // 采集报告 添加提示信息
                getPlanResourceContext().getCollectReport().logTip(ResManager.loadKDString("提示","PlanResourceImportDataConfigAction_3","macc-cad-mservice"), String.format(ResManager.loadKDString("归集配置方案“%s”没有成本核算对象维度，归集结束。","PlanResourceImportDataConfigAction_4","macc-cad-mservice"), config.getString("number")));

                continue;
            }

            // 采集报告 归集配置方案处理源单
            getPlanResourceContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案“%s”，处理源单。","PlanResourceImportDataConfigAction_5","macc-cad-mservice"), config.getString("number")));

            // 计划资源归集单据获取
            List<DynamicObject> resourceBills = getResourceBill(reProduceCostCenters, srcAndTargetBillsMap, getPlanResourceContext().getSrcBillIdIdMap(), sourceBill);

            // This logs the number of bills this config kept, which can be smaller than the source
            // count above because rows are dropped by bill type, missing target, missing cost
            // center or foreign cost center.
            getPlanResourceContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据%s条。","PlanResourceImportDataConfigAction_6","macc-cad-mservice"), resourceBills.size()));
        }
    }

    /**
     * 获取属于指定成本中心的计划资源归集单据,返回引入单据
     */
    private List<DynamicObject> getResourceBill(List<Long> costCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<Long, Long> srcBillIdIdMap, String sourceBill) {
        // 计划资源归集单据
        List<DynamicObject> resourceBills = new ArrayList<>(10);
        // An empty map returns at once and leaves the context's add count and import list
        // untouched.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return resourceBills;
        }

        // addNum rises together with each add to resourceBills, so it always ends equal to the
        // list size.
        int addNum = 0;
        // 删除数量
        int delNum = 0;
        PlanResourceContext context = getPlanResourceContext();
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {

            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();


            // Rows of a different bill type are skipped silently and are not logged as errors.
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                continue;
            }

            // 未找到源单对应的归集单据
            if (targetBill == null) {
                // 日志记录
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应转换的计划产量归集单据。", "PlanResourceImportDataConfigAction_7","macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));

                // The error key joins bill number, row sequence and bill type with "@", so bill
                // "A001", row "3", type "B" gives "A001@3@B".
                continue;
            }

            Long costCenterId = targetBill.getLong("costcenter.id");

            if (CadEmptyUtils.isEmpty(costCenterId)) {
                // 日志记录
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单“%1$s”行号“%2$s”没有找到对应的成本中心。", "PlanResourceImportDataConfigAction_8","macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq")));

                continue;
            }

            // A bill whose cost center is outside the work-order list is dropped without any log
            // entry, unlike the two cases above.
            if (!costCenters.contains(costCenterId)) {
                continue;
            }

            addNum++;
            // Creator, modifier and auditor all become the current user, and each time field takes
            // its own call to now.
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
        // Both the add count and the import list accumulate across configs and across actions that
        // share the context; neither is reset here.
        getPlanResourceContext().getImportBillList().addAll(resourceBills);

        logger.info("新增的计划资源归集单:{}", resourceBills.size());

        return resourceBills;
    }
}

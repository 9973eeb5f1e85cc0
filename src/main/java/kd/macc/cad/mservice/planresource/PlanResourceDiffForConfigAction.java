/*
 * Records the differences found by plan-resource collection on the collect report and saves the
 * report, unless the collect report is disabled. doExecute turns each entry of the context's error
 * map into a CollectDiff, then passes the list to CollNumCheckHelper.getCostCenterDiff with the
 * plan scheme, date range and cost centers. A non-empty list marks the report as erroneous; the
 * count is logged and the report saved.
 */
package kd.macc.cad.mservice.planresource;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.numcheck.CollNumCheckHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;

/**
 * description: 数量对比差异
 *
 **/
public class PlanResourceDiffForConfigAction extends AbstractPlanResourceAction {
	
	private final Log logger = LogFactory.getLog(PlanResourceDiffForConfigAction.class);
    
    @Override
    protected void doExecute() {
        // When the report is disabled nothing is logged, compared or saved.
        if (!CollectReportHelper.disableCollectReport()) {
            CollectReport collectReport = getPlanResourceContext().getCollectReport();
            getPlanResourceContext().getCollectReport().logReportDetail(ResManager.loadKDString("检查计划资源归集差异",
                "PlanResourceDiffForConfigAction_0", "macc-cad-mservice", new Object[0]));
            refreshProgress(ResManager.loadKDString("检查计划资源归集差异", "PlanResourceDiffForConfigAction_0",
                "macc-cad-mservice", new Object[0]), -1, 7, false);
            Map<String, String> billNoReasonMap = getPlanResourceContext().getErrorInfMap();
            List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
            for (Map.Entry<String, String> billNoReason : billNoReasonMap.entrySet()) {
                String key = billNoReason.getKey();
                // Keys must hold three parts joined by "@" with an integer in the middle, e.g.
                // "A@2@B" gives "A", 2 and "B"; fewer parts or a non-numeric middle throws.
                String[] split = key.split("@");
                String value = billNoReason.getValue();
                CollectDiff collectDiff =
                    new CollectDiff(split[0], Integer.valueOf(Integer.parseInt(split[1])), split[2], value);
                collectDiff.setSrcbillType(split[2]);
                // An empty reason leaves whatever the constructor set untouched.
                if (value.length() > 0) {
                    collectDiff.setReason(value);
                }
                diffs.add(collectDiff);
            }

            // The same diffs list is handed to the helper, so anything it adds is counted and
            // saved below.
            getDiffReason(collectReport.getDateRange(), diffs);

            if (diffs.size() > 0) {
                getPlanResourceContext().getCollectReport().getCollectDiffs().addAll(diffs);
                getPlanResourceContext().getCollectReport().setError(true);
            }
            String desc =
                ResManager.loadKDString("共有差异数据%s条。", "PlanResourceDiffForConfigAction_1", "macc-cad-mservice",
                    new Object[0]);
            getPlanResourceContext().getCollectReport().logCheckDesc(String.format(desc, diffs.size()));
            // The report is saved even when no diffs were found, so the logged check description
            // is stored on every run.
            SaveServiceHelper.save(new DynamicObject[] {collectReport.transfer2Dynamic(Boolean.FALSE)});
        }
    }

 // 归集差异
 	private void getDiffReason(String daterange, List<CollectDiff> diffs) {
 		// Reads the org, app and the configured cost centers from the arguments, not the data-rule
 		// filtered list built in PlanResourceConditionAction.
 		Long accountOrgId = getPlanResourceContext().getPlanResourceArgs().getAcctOrgId();
 		String appNum = getPlanResourceContext().getPlanResourceArgs().getAppNum();
 		// 获取使用的成本中心
 		List<Long> costCenterIds = getPlanResourceContext().getPlanResourceArgs().getCostCenterIds();
 		CollNumCheckHelper.getCostCenterDiff("PLAN_RESOURCE", daterange, accountOrgId, appNum, costCenterIds, diffs,getPlanResourceContext().getPlanResourceArgs().getPlanSchemeId());
 	}
    
}

/*
 * Final step of a planned-output collection run. When collect reports are not disabled, it turns
 * each error-info entry into a CollectDiff and appends cost-center differences. If any differences
 * exist, it adds them to the report and marks it as an error, then logs their count and saves the
 * report. In every case it then pushes a finished progress message.
 */
package kd.macc.cad.mservice.plannedoutput;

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

public class PlannedDiffForConfigAction extends AbstractPlannedAction {
    private final Log logger = LogFactory.getLog(PlannedDiffForConfigAction.class);
    private static final String BIZ_TYPE_RO = "RO";

    @Override
    protected void doExecute() {
        String progressId = this.getPlannedContext().getPlannedArgs().getProgressId();
        // 检查计划差异
        if (!CollectReportHelper.disableCollectReport()) {
            CollectReport collectReport = getPlannedContext().getCollectReport();
            getPlannedContext().getCollectReport()
                    .logReportDetail(ResManager.loadKDString("检查计划产量归集差异", "PlannedDiffForConfigAction_0", "macc-cad-mservice", new Object[0]));
            // 构建差异信息
            Map<String, String> billNoReasonMap = getPlannedContext().getErrorInfMap();
            List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
            // Each key is split on "@": part 0 is the bill number, part 1 the sequence and part 2
            // the source bill type, so "B1@3@T" yields bill B1, sequence 3, type T.
            for (Map.Entry<String, String> billNoReason : billNoReasonMap.entrySet()) {
                String key = billNoReason.getKey();
                String[] split = key.split("@");
                String value = billNoReason.getValue();

                // If part 1 is not an integer, the parse fails, the error is logged and seq stays
                // 1; "B1@x@T" becomes bill B1, sequence 1.
                int seq = 1;
                try {
                    seq = Integer.parseInt(split[1]);
                } catch (Exception ex) {
                    // put dirty data here. give seq default value 1
                    logger.error("检查计划产量归集差异{}-异常:{}", key, ex);
                }
                CollectDiff collectDiff = new CollectDiff(split[0], seq, split[2], value);
                collectDiff.setSrcbillType(split[2]);
                // An empty reason is not set again here; the constructor has already received the
                // value.
                if (value.length() > 0) {
                    collectDiff.setReason(value);
                }
                diffs.add(collectDiff);
            }

            // 获取差异原因
            this.getDiffReason(collectReport.getDateRange(), diffs);

            // The report is flagged as an error only when at least one difference from either
            // source exists.
            if (diffs.size() > 0) {
                getPlannedContext().getCollectReport().getCollectDiffs().addAll(diffs);
                getPlannedContext().getCollectReport().setError(true);
            }
            String desc = ResManager.loadKDString("共有差异数据“%s”条。", "PlannedDiffForConfigAction_1", "macc-cad-mservice", new Object[0]);

            getPlannedContext().getCollectReport().logCheckDesc(String.format(desc, diffs.size()));
            // Saves only the report, converted with FALSE, after its diffs, flag and description
            // are set.
            SaveServiceHelper.save(new DynamicObject[] {collectReport.transfer2Dynamic(Boolean.FALSE)});
        }
        // 更新进度
        refreshProgress(ResManager.loadKDString("操作完成，归集结束", "PlannedDiffForConfigAction_2", "macc-cad-mservice", new Object[0]), -1, 0, false);
    }

    /**
     * Reads the account org, app number and cost centers from the run arguments and lets
     * CollNumCheckHelper add matches for the given date range to diffs.
     */
    private void getDiffReason(String daterange, List<CollectDiff> diffs) {

        Long accountOrgId = getPlannedContext().getPlannedArgs().getAccountOrgId();
        String appNum = getPlannedContext().getPlannedArgs().getAppNum();
        List<Long> costCenterIds = getPlannedContext().getPlannedArgs().getCostCenterIds();
        CollNumCheckHelper.getCostCenterDiff("B", daterange, accountOrgId, appNum, costCenterIds, diffs, null);
    }

}

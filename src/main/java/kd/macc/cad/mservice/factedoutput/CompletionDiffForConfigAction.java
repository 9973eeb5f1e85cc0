/*
 * Turns the collected error entries into CollectDiff records when the collect report is enabled.
 * It adds cost-center differences from CollNumCheckHelper and marks the report as an error if any
 * differences exist. It then logs the count and saves the report in a transaction of its own. The
 * final progress update runs whether or not the report is enabled.
 */
package kd.macc.cad.mservice.factedoutput;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.numcheck.CollNumCheckHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;

/**
 * @Title: CompletionDiffForConfigAction
 * @Description: 检查完工产量归集差异（考虑归集方案多来源单据对象差异检查）
 */
public class CompletionDiffForConfigAction extends AbstractCompletionAction{
    private final Log logger = LogFactory.getLog(CompletionDiffForConfigAction.class);
    @Override
    protected void doExecute() {
        // With the report disabled no differences are built or saved, and only the final progress
        // update runs.
        if (!CollectReportHelper.disableCollectReport()){
            CollectReport collectReport = getCompletionContext().getCollectReport();
            getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("检查完工产量归集差异", "CompletionDiffForConfigAction_0",
                    "macc-cad-mservice", new Object[0]));
            Map<String,String> billNoReasonMap = getCompletionContext().getErrorInfMap();
            List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
            for(Map.Entry<String,String> billNoReason : billNoReasonMap.entrySet()){
                String key = billNoReason.getKey();
                // Keys are expected to have three "@" parts with an integer in the middle:
                // "B1@2@T" gives "B1", 2 and "T". A key with fewer parts throws
                // ArrayIndexOutOfBoundsException, and a non-integer middle part throws
                // NumberFormatException.
                String[] split = key.split("@");
                String value = billNoReason.getValue();
                CollectDiff collectDiff = new CollectDiff(split[0],Integer.parseInt(split[1]),split[2], value);
                collectDiff.setSrcbillType(split[2]);
                // An empty reason is still passed to the constructor; only a non-empty one is also
                // set with setReason.
                if (value.length() > 0) {
                    collectDiff.setReason(value);
                }
                diffs.add(collectDiff);
            }
            //补充成本中心的差异原因
            getDiffReason(collectReport.getDateRange(),diffs);
            if (diffs.size() > 0) {
                getCompletionContext().getCollectReport().getCollectDiffs().addAll(diffs);
                getCompletionContext().getCollectReport().setError(true);
            }
            String desc = ResManager.loadKDString("共有差异数据“%s”条。", "CompletionDiffForConfigAction_1",
                    "macc-cad-mservice", new Object[0]);
            getCompletionContext().getCollectReport().logCheckDesc(String.format(desc, diffs.size()));
            // requiresNew saves the report in its own transaction, so the save does not depend on
            // whether an outer transaction commits.
            try (TXHandle handle = TX.requiresNew()) {
                SaveServiceHelper.save(new DynamicObject[]{collectReport.transfer2Dynamic(Boolean.FALSE)});
            }
        }
        // The -1 and 0 mark the end of the progress; this runs on both branches.
        this.refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "CompletionDiffForConfigAction_2",
                "macc-cad-mservice", new Object[0]), -1, 0,false);

    }

    /**
     * 补充差异原因
     * @param daterange 时间范围
     * @param diffs 差异数据
     */
    private void getDiffReason(String daterange,List<CollectDiff> diffs) {

        Long accountOrgId = getCompletionContext().getCompletionArgs().getAcctOrgId();
        String appNum = getCompletionContext().getCompletionArgs().getAppNum();
        List<Long> costCenterIds = getCompletionContext().getCompletionArgs().getCostCenterIds();
        // Passes the run's org, app and cost centers together with the report date range; any
        // differences found are added to the same diffs list.
        CollNumCheckHelper.getCostCenterDiff("C",daterange,accountOrgId,appNum,costCenterIds,diffs,null);
    }
}

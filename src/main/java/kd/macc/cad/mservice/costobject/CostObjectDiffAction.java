/*
 * Final pipeline step, which turns the collected error map into difference records on the collect
 * report and saves that report. The report is built only when collect reporting is enabled and the
 * run is not limited to specific order entries or collect parameters. Each error-map key is split
 * into a bill number, a number and a source bill type, with the map value as the reason. The
 * report is flagged as an error only when at least one difference exists. The final progress
 * refresh runs in every case.
 */
package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostObjectDiffAction extends AbstractCostObjectAction {

    private Log logger = LogFactory.getLog(CostObjectDiffAction.class);

    @Override
    protected void doExecute() {
        getCostObjectContext().getCostObjectArgs().getProgressId();
        List<Long> mftOrderEntryIds = getCostObjectContext().getCostObjectArgs().getMftOrderEntryIds();
        Map<String, Object> collectParamMap = getCostObjectContext().getCostObjectArgs().getCollectParamMap();

        // All three conditions must hold: collect reporting enabled, no order entry ids, and no
        // collect parameters.
        if (!CollectReportHelper.disableCollectReport() && CadEmptyUtils.isEmpty(mftOrderEntryIds) && CadEmptyUtils.isEmpty(collectParamMap)) {
            CollectReport collectReport = getCostObjectContext().getCollectReport();
            getCostObjectContext().getCollectReport().logReportDetail(ResManager.loadKDString("检查成本核算对象归集差异", "CostObjectDiffAction_0", "macc-cad-mservice"));
            //键按@拆分为三段
            Map<String, String> billNoReasonMap = getCostObjectContext().getErrorInfMap();
            List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
            for (Map.Entry<String, String> billNoReason : billNoReasonMap.entrySet()) {
                String key = billNoReason.getKey();
                logger.info("key:{}", key);
                // Every key must split into at least three parts. String.split drops trailing
                // empty strings, so "B01@@T" works while "B01@3@" would leave split[2] out of
                // range.
                String[] split = key.split("@");
                String value = billNoReason.getValue();
                // An empty middle segment becomes 0, so "B01@@T" gives 0, while any other
                // non-numeric middle makes parseInt throw.
                CollectDiff collectDiff = new CollectDiff(split[0], Integer.valueOf(Integer.parseInt(CadEmptyUtils.isEmpty(split[1]) ? "0" : split[1])), split[2], value);
                collectDiff.setSrcbillType(split[2]);
                // The reason is set again only for non-empty text, so an empty value keeps
                // whatever the constructor stored.
                if (value.length() > 0) {
                    collectDiff.setReason(value);
                }
                diffs.add(collectDiff);
            }
            //写入差异
            if (!diffs.isEmpty()) {
                getCostObjectContext().getCollectReport().getCollectDiffs().addAll(diffs);
                getCostObjectContext().getCollectReport().setError(true);
            }
            //描述
            String desc = ResManager.loadKDString("共有差异数据“%s”条。", "CostObjectDiffAction_10", "macc-cad-mservice");
            // The summary is logged even when there are no differences, in which case it reports a
            // count of 0.
            getCostObjectContext().getCollectReport().logCheckDesc(String.format(desc, diffs.size()));
            // The report is saved whether or not any differences were found.
            SaveServiceHelper.save(new DynamicObject[]{collectReport.transfer2Dynamic(Boolean.FALSE)});
        }

        // Runs outside the condition, so progress is closed even when the report was skipped.
        refreshProgress(ResManager.loadKDString("操作完成，归集结束", "CostObjectDiffAction_11", "macc-cad-mservice"), -1, 0, false);

    }

}

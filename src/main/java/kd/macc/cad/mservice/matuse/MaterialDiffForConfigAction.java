/*
 * Turns the error entries gathered during material usage collection into diff records on the
 * shared collect report, then logs a count and saves the report. Each error-map key is split on
 * "@" into a bill number, an integer and a source bill type, and its value becomes the reason. The
 * report is marked as an error only when at least one diff exists.
 */
package kd.macc.cad.mservice.matuse;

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

/**
 * 将材料耗用归集中记录的差异写入归集报告并保存；
 *
 */
public class MaterialDiffForConfigAction extends AbstractMatUseAction {
    private final Log logger = LogFactory.getLog(MaterialDiffForConfigAction.class);

    @Override
    protected void doExecute() {
        // When the collect report is disabled, nothing is logged, added or saved.
        if (CollectReportHelper.disableCollectReport()) {
            return;
        }
        CollectReport report = getMatUseContext().getCollectReport();
        getMatUseContext().getCollectReport().logReportDetail(
                ResManager.loadKDString("检查材料耗用归集差异", "MaterialDiffForConfigAction_0", "macc-cad-mservice", new Object[0]));
        // 累积差异
        Map<String, String> billNoReasonMap = getMatUseContext().getErrorInfMap();

        List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);

        for (Map.Entry<String, String> billNoReason : billNoReasonMap.entrySet()) {
            String key = billNoReason.getKey();
            String[] split = key.split("@");
            String value = billNoReason.getValue();

            // A key such as "B01@2@T" gives bill number "B01", integer 2 and type "T"; fewer than
            // three parts, or a non-numeric second part, throws.
            CollectDiff collectDiff = new CollectDiff(split[0], Integer.valueOf(Integer.parseInt(split[1])), split[2], value);
            collectDiff.setSrcbillType(split[2]);
            // An empty reason is passed to the constructor but is not set a second time.
            if (value.length() > 0) {
                collectDiff.setReason(value);
            }
            diffs.add(collectDiff);
        }
        if (diffs.size() > 0) {
            getMatUseContext().getCollectReport().getCollectDiffs().addAll(diffs);
            getMatUseContext().getCollectReport().setError(true);
        }
        this.refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "MatUseSourceBillSaveAction_5", "macc-cad-mservice", new Object[0]), -1, 0, false);

        String desc = ResManager.loadKDString("共有差异数据%s条。", "MaterialDiffForConfigAction_1", "macc-cad-mservice", new Object[0]);
        this.getMatUseContext().getCollectReport().logCheckDesc(String.format(desc, diffs.size()));
        // The report is saved even when there are no diffs, so the log and the zero count are
        // kept.
        SaveServiceHelper.save(new DynamicObject[] {report.transfer2Dynamic()});
    }

}

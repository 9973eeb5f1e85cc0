/*
 * Ends the collection chain. It converts the bill error map gathered in the shared context into
 * collect-difference records on the collect report and flags the report as errored when any exist.
 * It then completes the progress bar and saves the report. It does nothing when collect reporting
 * is disabled.
 */
package kd.macc.cad.mservice.matalloc;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;

/**
 * 判断是否需要生成差异数据
 */
public class MatAllocCheckDiffAction extends AbstractMatAllocAction {
    @Override
    protected void doExecute() {
        if (CollectReportHelper.disableCollectReport()) {
            return;
        }
        CollectReport collectReport = getMatAllocContext().getCollectReport();
        getMatAllocContext().getCollectReport().logReportDetail(ResManager.loadKDString("检查材料耗用归集差异",
                "MatAllocCheckDiffAction_0", "macc-cad-mservice"));
        // 取出差异map
        Map<String, String> billNoReasonMap = getMatAllocContext().getErrorInfMap();

        // 转换差异形式+记录差异
        List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
        // Each error key is split on "@" and needs at least three segments with an integer second
        // one. For example, "A001@3@bt" gives bill "A001", 3 and source type "bt". Fewer segments
        // throw `ArrayIndexOutOfBoundsException`, and a non-integer second segment throws
        // `NumberFormatException`.
        for (Map.Entry<String, String> billNoReason : billNoReasonMap.entrySet()) {
            String key = billNoReason.getKey();
            String[] split = key.split("@");
            String value = billNoReason.getValue();
            CollectDiff collectDiff = new CollectDiff(split[0], Integer.valueOf(Integer.parseInt(split[1])), split[2], value);
            collectDiff.setSrcbillType(split[2]);
            if (value.length() > 0) {
                collectDiff.setReason(value);
            }
            diffs.add(collectDiff);
        }

        // The report is flagged as errored only when at least one difference exists. Afterwards
        // the progress bar is forced to complete by passing -1.
        if (diffs.size() > 0) {
            getMatAllocContext().getCollectReport().getCollectDiffs().addAll(diffs);
            getMatAllocContext().getCollectReport().setError(true);
        }

        // 更新进度
        refreshProgress(
                ResManager.loadKDString("操作完成，归集结束。", "MatAllocCheckDiffAction_1", "macc-cad-mservice"), -1, 0,
                false);
        String desc = ResManager.loadKDString("共有差异数据%s条。", "MatAllocCheckDiffAction_2", "macc-cad-mservice");
        getMatAllocContext().getCollectReport().logCheckDesc(String.format(desc, diffs.size()));
        // The report is saved even when there are no differences, so the step count log is always
        // stored.
        SaveServiceHelper.save(new DynamicObject[] {collectReport.transfer2Dynamic()});
    }
}

/*
 * Turns the run's recorded errors into collect-difference entries on the collect report, then
 * passes them to CollNumCheckHelper's cost center check. It flags the report as erroneous when the
 * list is not empty, logs the count, and saves the report. Nothing runs when collect reporting is
 * disabled.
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
import kd.macc.cad.business.numcheck.CollNumCheckHelper;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class EcaMatDiffAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(EcaMatDiffAction.class);

    @Override
    protected void doExecute() {
        // 检查汇总差异
        if (!CollectReportHelper.disableCollectReport()) {
            MatUseContext matUseContext = this.getMatUseContext();
            CollectReport collectReport = getMatUseContext().getCollectReport();
            matUseContext.getCollectReport().logReportDetail(ResManager.loadKDString("检查材料耗用归集差异", "EcaMatDiffAction_0", "macc-cad-mservice", new Object[0]));
            Map<String, String> billNoReasonMap = matUseContext.getErrorInfMap();
            Map<String, String> billNoSuggestMap = matUseContext.getBillNoSuggestMap();
            List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
            for (Map.Entry<String, String> billNoReason : billNoReasonMap.entrySet()) {
                String key = billNoReason.getKey();
                // Error keys have the form billNo@seq@sourceBillType; a key with fewer than three
                // parts fails at split[2]. An empty seq part becomes 0.
                String[] split = key.split("@");
                String value = billNoReason.getValue();
                String billNo = split[0];
                int seqInt = Integer.parseInt(CadEmptyUtils.isEmpty(split[1]) ? "0" : split[1]);
                try{
                    // A number after the last '-' in the bill number replaces the key's seq:
                    // 'MO001-3' gives bill 'MO001' and seq 3. If that suffix does not parse, the
                    // error is logged and bill number and seq stay as they were.
                    int lastIndex = billNo.lastIndexOf("-");
                    String seq = billNo.substring(lastIndex + 1);
                    seqInt = Integer.parseInt(seq);
                    billNo = billNo.substring(0, lastIndex);
                }catch (Exception e) {
                    logger.error("deal billno error -> {}, {}", billNo, e.getMessage());
                }
                CollectDiff collectDiff = new CollectDiff(billNo, seqInt, split[2], value);
                collectDiff.setSrcbillType(split[2]);
                // The value already passed to the constructor is set again as the reason only when
                // it is non-empty.
                if (value.length() > 0) {
                    collectDiff.setReason(value);
                }
                // The suggestion is looked up by the same full key and may be null.
                collectDiff.setSuggest(billNoSuggestMap.get(key));
                diffs.add(collectDiff);
            }
            // This call comes before the size check, so the error flag and the logged count
            // reflect the list as it stands afterwards.
            this.getDiffReason(collectReport.getDateRange(), diffs);
            if (diffs.size() > 0) {
                matUseContext.getCollectReport().getCollectDiffs().addAll(diffs);
                matUseContext.getCollectReport().setError(true);
            }
            refreshProgress(ResManager.loadKDString("操作完成，归集结束。", "EcaMatDiffAction_1", "macc-cad-mservice", new Object[0]), -1, 0, false);
            String desc = ResManager.loadKDString("共有差异数据%s条。", "EcaMatDiffAction_2", "macc-cad-mservice", new Object[0]);
            matUseContext.getCollectReport().logCheckDesc(String.format(desc, diffs.size()));
            // The report is saved whether or not any difference was found.
            SaveServiceHelper.save(new DynamicObject[]{collectReport.transfer2Dynamic(Boolean.FALSE)});
        }
    }

    /**
     * 检查异常原因
     */
    private void getDiffReason(String daterange, List<CollectDiff> diffs) {
        Long accountOrgId = getMatUseContext().getMatUseArgs().getAcctOrgId();
        String appNum = getMatUseContext().getMatUseArgs().getAppNum();
        List<Long> costCenterIds = getMatUseContext().getMatUseArgs().getCostCenterIds();  // 生产车间
        // The check is scoped to the run's accounting organisation, application and cost centers,
        // plus the report's date range.
        CollNumCheckHelper.getCostCenterDiff("F", daterange, accountOrgId, appNum, costCenterIds, diffs, null);
    }
}

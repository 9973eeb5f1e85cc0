/*
 * Unless collect reporting is disabled, turns each entry of the context's error map into a
 * difference row and passes the list to a helper, together with the report's date range and the
 * run's org, app and cost centers. Any rows are then attached to the collect report, which is
 * flagged as in error. The difference count is logged, and the report is saved.
 */
package kd.macc.cad.mservice.resourceuse;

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

/**
 * @description: 比对源单与资源耗用量归集单的差异
 */
public class ResourceDiffForConfigAction extends AbstractResourceUseAction {
	private final Log logger = LogFactory.getLog(ResourceDiffForConfigAction.class);

	public ResourceDiffForConfigAction() {
	}

	@Override
	protected void doExecute() {
		// When reporting is disabled the whole step is skipped, so nothing is logged, checked or
		// saved.
		if (!CollectReportHelper.disableCollectReport()) {
			CollectReport collectReport = this.getResourceUseContext().getCollectReport();
			this.getResourceUseContext().getCollectReport()
					.logReportDetail(ResManager.loadKDString("检查资源耗用量归集差异",
							"ResourceDiffForConfigAction_0", "macc-cad-mservice", new Object[0]));
			this.refreshProgress(ResManager.loadKDString("检查资源耗用量归集差异",
					"ResourceDiffForConfigAction_0", "macc-cad-mservice", new Object[0]), -1, 7, false);
			Map<String, String> billNoReasonMap = this.getResourceUseContext().getErrorInfMap();
			List<CollectDiff> diffs = Lists.newArrayListWithExpectedSize(8);
			CollectDiff collectDiff;
			for (Map.Entry<String, String> billNoReason : billNoReasonMap.entrySet()) {
				String key = billNoReason.getKey();
				// Each key is read as three "@"-separated parts, with the middle part parsed as an
				// int and empty meaning 0; for example "A1@@X" splits into ["A1", "", "X"] and
				// gives ("A1", 0, "X").
				String[] split = key.split("@");
				String value = billNoReason.getValue();
				collectDiff = new CollectDiff(split[0],
						CadEmptyUtils.isEmpty(split[1]) ? 0 : Integer.parseInt(split[1]), split[2], value);
				collectDiff.setSrcbillType(split[2]);
				// The reason is only overwritten when the map value is non-empty; an empty value
				// keeps whatever the constructor set.
				if (value.length() > 0) {
					collectDiff.setReason(value);
				}
				diffs.add(collectDiff);
			}

			// Runs before the size check, so anything the helper leaves in the list is counted,
			// attached and logged below.
			this.getDiffReason(collectReport.getDateRange(), diffs);

			if (diffs.size() > 0) {
				this.getResourceUseContext().getCollectReport().getCollectDiffs().addAll(diffs);
				// The error flag is only set when at least one difference exists.
				this.getResourceUseContext().getCollectReport().setError(true);
			}

			String desc = ResManager.loadKDString("共有差异数据%s条。", "ResourceDiffForConfigAction_1",
					"macc-cad-mservice", new Object[0]);
			this.getResourceUseContext().getCollectReport()
					.logCheckDesc(String.format(desc, new Object[] { diffs.size() }));
			// The report is saved even when there are zero differences, so the logged count is
			// always persisted.
			SaveServiceHelper.save(new DynamicObject[] { collectReport.transfer2Dynamic(Boolean.FALSE) });
		}
	}

	/**
	 * Reads the accounting org, app number and cost center ids from the run arguments and hands
	 * them to the helper with the "D" flag, the shared diff list and a null final argument.
	 */
	private void getDiffReason(String daterange, List<CollectDiff> diffs) {
		Long accountOrgId = this.getResourceUseContext().getResourceUseArgs().getAcctOrgId();
		String appNum = this.getResourceUseContext().getResourceUseArgs().getAppNum();
		List<Long> costCenterIds = this.getResourceUseContext().getResourceUseArgs().getCostCenterIds();
		CollNumCheckHelper.getCostCenterDiff("D", daterange, accountOrgId, appNum, costCenterIds, diffs, (List) null);
	}

}

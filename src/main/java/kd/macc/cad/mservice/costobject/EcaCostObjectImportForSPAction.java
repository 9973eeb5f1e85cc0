package kd.macc.cad.mservice.costobject;

import java.util.List;

import kd.macc.cad.common.enums.CostObjectEnum;

/**
 * 成本核算对象数据引入动作（服务项目）: the software import's steps on the cost centers and configs of
 * the service project calculation method.
 */
public class EcaCostObjectImportForSPAction extends EcaCostObjectImportForSWAction {

	/**
	 * The steps are the same as for software, but only configs whose calmethod equals this value
	 * are processed.
	 */
	@Override
	protected String getCalMethod() {
		return CostObjectEnum.BIZTYPE_SP.getValue();
	}

	/**
	 * Service project cost centers go to their own report field, separate from the software ones.
	 */
	@Override
	protected void setReportCostCenters(List<Long> costCenters) {
		getCostObjectContext().getCollectReport().setSpCostCenters(costCenters);
	}
}

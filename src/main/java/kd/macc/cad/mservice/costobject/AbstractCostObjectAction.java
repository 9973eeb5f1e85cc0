/*
 * Base class for cost-object generation steps. execute runs the subclass's doExecute only while
 * the shared CostObjectContext allows the flow to continue, so setContext must be called before
 * execute. Subclasses report stage progress through refreshProgress. It updates the progress
 * record named by the context's progress id, then writes the resulting percentage and the elapsed
 * seconds onto the collection report row in a separate transaction.
 */
package kd.macc.cad.mservice.costobject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 生成成本核算对象抽象action
 *
 */
public abstract class AbstractCostObjectAction implements ICostObjectAction {
	
	private CostObjectContext costObjectContext;

	@Override
	public void execute() {
		if (costObjectContext.isContinueExecute()) {
			doExecute();
		}
	}

	protected abstract void doExecute();

	public CostObjectContext getCostObjectContext() {
		return costObjectContext;
	}

	@Override
	public void setContext(CostObjectContext costObjectContext) {
		this.costObjectContext = costObjectContext;
	}
	/**
	 * 
	 * @param opContent 阶段内容。
	 * @param nowComplete 当前进度。
	 * @param total 进度总数。
	 * @param isAddNum 当前实完成数是否累计上次进度，都是采用阶段进度，用于第一阶段累加。
	 */
	protected void refreshProgress(String opContent,int nowComplete,int total,Boolean isAddNum){
		CostObjectContext costObjectContext = getCostObjectContext();
		String progressId = costObjectContext.getCostObjectArgs().getProgressId();
		ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
		// With no progress record for this id there is nothing to refresh, so neither the record
		// nor the report row is touched.
		if (paramDto == null) {
			return;
		}
		paramDto.setOpContent(opContent);
		// In accumulating mode the new count is added to the stored one: stored 3 plus nowComplete
		// 2 gives 5. Otherwise the stored count is replaced.
		if (isAddNum){
			Integer complete = paramDto.getComplete();
			paramDto.setComplete(complete+nowComplete);
		}else {
			paramDto.setComplete(nowComplete);
		}
		// A total that CadEmptyUtils judges empty leaves the previously stored total in place.
		if (!CadEmptyUtils.isEmpty(total)){
			paramDto.setTotal(total);
		}
		paramDto.setUnit(ResManager.loadKDString("步","AbstractCostObjectAction_0",
				"macc-cad-mservice"));
		paramDto.setDurationTimes(0);
		// A value of -1 overrides whatever complete was set above with the total, so getProgress
		// yields 100 whenever that total is non-empty.
		if (nowComplete==-1){// 流程结束：直接将进度拉满。
			paramDto.setComplete(paramDto.getTotal());
		}
		ProgressHelper.setProgressParam(progressId, paramDto);
		setReportPressAndDur(progressId);
	}

	private void setReportPressAndDur(String progressId){
		// 更新进度
		int progress = getProgress(progressId);
		// 刷新执行时长
		Long id = getCostObjectContext().getCollectReport().getId();
		// Stays empty when the report row or its coldate is missing; fduration is then left as it is.
		String duration="";
		QFilter qFilter = new QFilter("id","=",id);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_colreport", "coldate", qFilter.toArray());
		if (dynamicObject!=null){
			Date coldate = dynamicObject.getDate("coldate");
			if (coldate!=null){
				// Seconds since coldate. A positive value under one second is raised to 1 and any
				// fraction is truncated: 0.4 s becomes 1 and 125.7 s becomes 125.
				double time=(System.currentTimeMillis()-coldate.getTime())/1000.0;
				if (0<time && time<1){
					time=1;
				}
				duration=String.valueOf((int)time);
			}
		}
		// requiresNew writes the report row in its own transaction, apart from any transaction the
		// caller has open.
		try (TXHandle handle = TX.requiresNew()) {
			DB.execute(DBRoute.of("cal"),
					"update t_cad_colreport set fprogress=" + progress + (duration.isEmpty() ? "" : ",fduration=" + duration) + " where fid =" + id);
		}
	}

	public int getProgress(String progressId) {
		if (StringUtils.isEmpty(progressId)) {
			return 0;
		}
		ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
		if (paramDto == null) {
			return 0;
		}
		if (CadEmptyUtils.isEmpty(paramDto.getTotal()) || CadEmptyUtils.isEmpty(paramDto.getComplete())) {
			return 0;
		}
		// The percentage is truncated toward zero: complete 3 of total 8 gives 37.5, stored as 37.
		// A missing id, record, total or count gives 0.
		return (int) ((double) paramDto.getComplete() / paramDto.getTotal() * 100);
	}
}

/*
 * Settles the cost objects of a period as a single pass, driven by executeTask: it loads the task,
 * reads the closed planned output bills, marks their unsettled cost objects, then hands the same
 * ids to saveCostObjectAccounts. The task is saved as finished only after the cost objects and
 * their accounts are saved. So a run that throws earlier leaves the task open to be run again, and
 * the bizstatus filter then skips cost objects already settled.
 */
package kd.macc.cad.business.settle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 月结任务执行引擎。
 * <p>
 * 月结任务（cad_calcsettletask）指定核算组织、成本账簿和期间；执行时，把该组织下计划产量已关闭
 * （关闭时间不晚于期间结束日）且未结算的成本核算对象结算：成本核算对象及其在该成本账簿下的核算账户
 * 业务状态置为已结算（B），任务记下结算数量并置为已完成（C）。
 */
public final class CalcSettleEngine {

	private static final Log logger = LogFactory.getLog(CalcSettleEngine.class);

	/** 月结任务 */
	public static final String ENTITY_SETTLE_TASK = "cad_calcsettletask";

	/** 业务状态：已结算 */
	private static final String BIZSTATUS_SETTLED = "B";

	/** 任务状态：已完成 */
	private static final String TASK_STATUS_FINISHED = "C";

	private CalcSettleEngine() {
	}

	/**
	 * 执行月结任务
	 *
	 * @param taskId 月结任务id
	 */
	public static void executeTask(Long taskId) {
		DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, ENTITY_SETTLE_TASK);
		if (task == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("月结任务“%s”不存在。",
					"CalcSettleEngine_0", "macc-cad-business"), taskId));
		}
		// A finished task is left untouched, so running it twice settles nothing more and keeps
		// its count and execute time.
		if (TASK_STATUS_FINISHED.equals(task.getString("status"))) {
			logger.info("月结任务已执行，不再执行：{}", taskId);
			return;
		}
		long orgId = task.getLong("org_id");
		long costAccountId = task.getLong("costaccount_id");
		Date periodEnd = task.getDate("period.enddate");
		// 计划产量已关闭、关闭时间不晚于期间结束日的成本核算对象
		QFilter planFilter = new QFilter("org", QCP.equals, orgId);
		planFilter.and("closestatu", QCP.equals, "1");
		// Adding one day and using less_than keeps closings made at any time on the end day. For
		// example, an end date at midnight of day D gives a bound of midnight of D+1, so a closing
		// at 18:00 on D passes.
		planFilter.and("closedatetime", QCP.less_than, new Date(periodEnd.getTime() + TimeUnit.DAYS.toMillis(1)));
		// A set, since several planned output bills may name the same cost object.
		Set<Long> closedCostObjectIds = new HashSet<>(16);
		for (DynamicObject plan : QueryServiceHelper.query("cad_plannedoutputbill", "costobject", new QFilter[]{planFilter})) {
			closedCostObjectIds.add(plan.getLong("costobject"));
		}
		QFilter costObjectFilter = new QFilter("id", QCP.in, closedCostObjectIds);
		// Already settled cost objects are left out, so they are neither saved again nor counted
		// in settlecount.
		costObjectFilter.and("bizstatus", QCP.not_equals, BIZSTATUS_SETTLED);
		DynamicObject[] costObjects = BusinessDataServiceHelper.load("cad_costobject", "id,bizstatus",
				new QFilter[]{costObjectFilter});
		List<Long> settleIds = new ArrayList<>(costObjects.length);
		for (DynamicObject costObject : costObjects) {
			costObject.set("bizstatus", BIZSTATUS_SETTLED);
			settleIds.add(costObject.getLong("id"));
		}
		SaveServiceHelper.save(costObjects);
		// Only the cost objects settled in this run get their accounts updated or created.
		saveCostObjectAccounts(settleIds, costAccountId, task.getLong("period_id"));
		task.set("status", TASK_STATUS_FINISHED);
		task.set("settlecount", settleIds.size());
		task.set("executetime", TimeServiceHelper.now());
		SaveServiceHelper.save(new DynamicObject[]{task});
		logger.info("月结任务{}结算成本核算对象：{}", taskId, settleIds);
	}

	/**
	 * 成本核算对象在成本账簿下的核算账户置为已结算，没有的新增
	 */
	private static void saveCostObjectAccounts(List<Long> costObjectIds, long costAccountId, long periodId) {
		QFilter filter = new QFilter("costobject", QCP.in, costObjectIds);
		filter.and("costaccount", QCP.equals, costAccountId);
		Map<Long, DynamicObject> accounts = new HashMap<>(16);
		for (DynamicObject account : BusinessDataServiceHelper.load("cad_costobjectaccount", "id,costobject,costaccount,bizstatus",
				new QFilter[]{filter})) {
			accounts.put(account.getLong("costobject_id"), account);
		}
		List<DynamicObject> saveList = new ArrayList<>(costObjectIds.size());
		for (Long costObjectId : costObjectIds) {
			DynamicObject account = accounts.get(costObjectId);
			// A missing account is created, so every cost object settled here ends with a settled
			// account under this cost account.
			if (account == null) {
				account = BusinessDataServiceHelper.newDynamicObject("cad_costobjectaccount");
				account.set("costobject_id", costObjectId);
				account.set("costaccount_id", costAccountId);
			}
			account.set("bizstatus", BIZSTATUS_SETTLED);
			// Records the task's period as the one in which the account was settled.
			account.set("settleperiod_id", periodId);
			saveList.add(account);
		}
		SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
	}
}

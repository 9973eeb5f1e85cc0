package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.CollectStatus;

/**
 * 归集报告: what one collection run did, step by step, and the source rows it could not collect. The
 * steps of a run write into it as they go; it is saved as a collection report (cad_colreport) under the
 * id it is given when the run starts, so saving it again replaces the earlier state.
 */
public class CollectReport implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed when the report is made, so every transfer2Dynamic writes the same id and a later save
	 * replaces the earlier one instead of adding a report.
	 */
	private final Long id = ID.genLongId();
	/** 归集日期: when the run started */
	private final Date collectDate = TimeServiceHelper.now();
	private Long org;
	private CollectObjectEnum colObj;
	private String appNum;
	/**
	 * Only logTip, logStatusChange and logError move it; logTip never lowers REMIND or FAILURE,
	 * but logStatusChange may set any value, even SUCCESS again.
	 */
	private CollectStatus status = CollectStatus.SUCCESS;
	private boolean error;
	private final List<CollectReportDetail> entryEntity = new ArrayList<>(16);
	private final List<CollectDiff> collectDiffs = new ArrayList<>(16);
	/** 引入时间范围条件 */
	private QFilter timeQf;
	private String dateRange;
	/** 计算方法 -> 本次归集的成本中心 */
	private final Map<String, List<Long>> methodCostCenters = new LinkedHashMap<>(8);
	/** 源单成本中心 -> 成本中心 */
	private final Map<Long, Long> srcCostCenterMap = new HashMap<>(16);
	/** 成本中心 -> 归集单据范围 */
	private final Map<Long, String> ccRangeMap = new HashMap<>(16);
	private Set<Long> bizTypeIds = new HashSet<>(8);
	private Set<Long> invSchemeIds = new HashSet<>(8);
	private Set<Long> transactionTypes = new HashSet<>(8);

	/** Records whose run this is: the accounting org, what it collects and the app. */
	public void logBaseInfo(Long org, CollectObjectEnum colObj, String appNum) {
		this.org = org;
		this.colObj = colObj;
		this.appNum = appNum;
	}

	/** Starts a new step of the report, described by the given text. */
	public void logReportDetail(String desc) {
		entryEntity.add(new CollectReportDetail(desc));
	}

	/** Records what the check of the current step found. */
	public void logCheckDesc(String checkDesc) {
		// With no step yet, currentDetail first adds an empty one, so the text is never lost.
		currentDetail().logCheckDesc(checkDesc);
	}

	/** Puts a tip for the user on the current step; a successful run then ends as a reminder. */
	public void logTip(String tipTitle, String tip) {
		currentDetail().logTip(tipTitle, tip);
		// Only a success becomes a reminder; a failure stays a failure.
		if (status == CollectStatus.SUCCESS) {
			status = CollectStatus.REMIND;
		}
	}

	/** Changes the status of the run, giving the reason as a step of the report. */
	public void logStatusChange(CollectStatus status, String desc) {
		// The status is set before the step is added, so the step describes the new status.
		this.status = status;
		logReportDetail(desc);
	}

	/** Records that the run failed with the given exception. */
	public void logError(Exception e, String errorMsg) {
		error = true;
		status = CollectStatus.FAILURE;
		logReportDetail(errorMsg);
		// String.valueOf turns a null message into the text "null" instead of failing.
		logCheckDesc(String.valueOf(e.getMessage()));
	}

	/** Records that the run failed with the given throwable. */
	public void logError(Throwable e, String errorMsg) {
		// A throwable that is not an Exception, such as an Error, is wrapped with itself as cause,
		// so its message still reaches the check text.
		logError(e instanceof Exception ? (Exception) e : new Exception(e.getMessage(), e), errorMsg);
	}

	/** Records the business units that each cost center takes its source bills from. */
	public void logOrgMap(Map<Long, List<Long>> costCenterOrgMap) {
		// One check line per cost center, e.g. 1001 with orgs 2001 and 2002 gives "1001: [2001,
		// 2002]".
		costCenterOrgMap.forEach((costCenter, orgs) -> logCheckDesc(costCenter + ": " + orgs));
	}

	/**
	 * The report as a collection report object (cad_colreport): with onlyHead true just the head, as a
	 * run saves it when it starts; otherwise with its steps and differences as well.
	 */
	public DynamicObject transfer2Dynamic(Boolean onlyHead) {
		DynamicObject report = BusinessDataServiceHelper.newDynamicObject("cad_colreport");
		report.set("id", id);
		report.set("org", org);
		// colObj is null when logBaseInfo has not been called.
		report.set("colobj", colObj == null ? null : colObj.getObj());
		report.set("appnum", appNum);
		report.set("coldate", collectDate);
		report.set("status", status.getValue());
		report.set("iserror", error);
		StringJoiner costCenters = new StringJoiner(";");
		// E.g. RO with [1, 2] and SO with [3] gives "RO:[1, 2];SO:[3]"; with no methods it is
		// empty.
		methodCostCenters.forEach((method, ids) -> costCenters.add(method + ":" + ids));
		report.set("costcenterinfo", costCenters.toString());
		// A null onlyHead counts as false and gives the whole report.
		if (Boolean.TRUE.equals(onlyHead)) {
			return report;
		}
		// Set on each full transfer, so a later save moves the end date.
		report.set("enddate", TimeServiceHelper.now());
		// Rows go into a new object each call, so repeated saves do not duplicate steps or
		// differences.
		DynamicObjectCollection details = report.getDynamicObjectCollection("entryentity");
		for (CollectReportDetail detail : entryEntity) {
			DynamicObject row = details.addNew();
			row.set("desc", detail.getDesc());
			row.set("checkdesc", detail.getCheckDesc());
			row.set("tiptitle", detail.getTipTitle());
			row.set("tip", detail.getTip());
			row.set("time", detail.getTime());
		}
		DynamicObjectCollection diffs = report.getDynamicObjectCollection("diffentry");
		for (CollectDiff diff : collectDiffs) {
			DynamicObject row = diffs.addNew();
			row.set("billno", diff.getBillNo());
			row.set("billseq", diff.getSeq());
			row.set("billtype", diff.getBillType());
			row.set("srcbilltype", diff.getSrcbillType());
			row.set("bizdate", diff.getBizDate());
			row.set("reason", diff.getReason());
			row.set("suggest", diff.getSuggest());
		}
		return report;
	}

	/** The whole report as a collection report object. */
	public DynamicObject transfer2Dynamic() {
		return transfer2Dynamic(Boolean.FALSE);
	}

	private CollectReportDetail currentDetail() {
		if (entryEntity.isEmpty()) {
			logReportDetail("");
		}
		// Always the last step added; never empty after the line above.
		return entryEntity.get(entryEntity.size() - 1);
	}

	public Long getId() {
		return id;
	}

	public Long getOrg() {
		return org;
	}

	public String getAppNum() {
		return appNum;
	}

	public Date getCollectDate() {
		return collectDate;
	}

	public boolean isError() {
		return error;
	}

	/**
	 * Changes only the flag; the status stays as it is.
	 */
	public void setError(boolean error) {
		this.error = error;
	}

	public List<CollectReportDetail> getEntryEntity() {
		return entryEntity;
	}

	public List<CollectDiff> getCollectDiffs() {
		return collectDiffs;
	}

	public QFilter getTimeQf() {
		return timeQf;
	}

	public void setTimeQf(QFilter timeQf) {
		this.timeQf = timeQf;
	}

	public String getDateRange() {
		return dateRange;
	}

	public void setDateRange(String dateRange) {
		this.dateRange = dateRange;
	}

	/** 工单法成本中心 */
	public void setReProCostCenters(List<Long> costCenters) {
		// Each setter owns one key, so a second call for the same method replaces its cost
		// centers.
		methodCostCenters.put("RO", costCenters);
	}

	/** 分批法成本中心 */
	public void setFpCostCenters(List<Long> costCenters) {
		methodCostCenters.put("SO", costCenters);
	}

	/** 品种法成本中心 */
	public void setPzCostCenters(List<Long> costCenters) {
		methodCostCenters.put("PZ", costCenters);
	}

	/** 分类法成本中心 */
	public void setFlCostCenters(List<Long> costCenters) {
		methodCostCenters.put("FL", costCenters);
	}

	/** 成本中心周转的成本中心 */
	public void setCuCostCenters(List<Long> costCenters) {
		methodCostCenters.put("CU", costCenters);
	}

	/** 软件归集的成本中心 */
	public void setSwCostCenters(List<Long> costCenters) {
		methodCostCenters.put("SW", costCenters);
	}

	/** 服务项目归集的成本中心 */
	public void setSpCostCenters(List<Long> costCenters) {
		methodCostCenters.put("SP", costCenters);
	}

	public Map<Long, Long> getSrcCostCenterMap() {
		return srcCostCenterMap;
	}

	public Map<Long, String> getCcRangeMap() {
		return ccRangeMap;
	}

	public Set<Long> getBizTypeIds() {
		return bizTypeIds;
	}

	public void setBizTypeIds(Set<Long> bizTypeIds) {
		this.bizTypeIds = bizTypeIds;
	}

	public Set<Long> getInvSchemeIds() {
		return invSchemeIds;
	}

	public void setInvSchemeIds(Set<Long> invSchemeIds) {
		this.invSchemeIds = invSchemeIds;
	}

	public Set<Long> getTransactionTypes() {
		return transactionTypes;
	}

	public void setTransactionTypes(Set<Long> transactionTypes) {
		this.transactionTypes = transactionTypes;
	}
}

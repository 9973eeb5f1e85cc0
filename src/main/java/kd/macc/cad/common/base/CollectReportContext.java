package kd.macc.cad.common.base;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.macc.cad.common.dto.CollectReport;

/**
 * The base of the contexts that the steps of a collection run share: the run's collection report, and
 * the reasons why source rows were not collected, which the difference step turns into report entries.
 */
public class CollectReportContext implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * One report per context, made with it and never replaced.
	 */
	private final CollectReport collectReport = new CollectReport();

	/** 源单标识（单据编号@行号@单据类型） -> 未归集原因 */
	private final Map<String, String> errorInfMap = new LinkedHashMap<>(16);

	/** 保存时数据校验不通过 */
	private boolean validate;

	/** 只勾选了部分成本中心 */
	private boolean singleSelected;

	public CollectReport getCollectReport() {
		return collectReport;
	}

	public Map<String, String> getErrorInfMap() {
		return errorInfMap;
	}

	/** Whether saving the run's bills failed their validation, so that the run ends as a failure. */
	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	/** Whether the run was asked for some, not all, of the enabled cost centers. */
	public boolean isSingleSelected() {
		return singleSelected;
	}

	public void setSingleSelected(boolean singleSelected) {
		this.singleSelected = singleSelected;
	}

	/**
	 * Records why a source row was not collected. The key names the row as "billno@seq@billtype"; a
	 * second reason for the same row is added after the first.
	 */
	public void logErrorMsg(String key, String msg) {
		// First reason stored as is; a later one is appended with no separator unless already
		// contained, so "A" then "B" gives "AB", and "AB" then "B" stays "AB".
		errorInfMap.merge(key, msg, (old, add) -> old.contains(add) ? old : old + add);
	}
}

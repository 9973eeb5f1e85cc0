package kd.macc.cad.common.dto;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 制造费用归集报告: the collection report of a manufacturing fee import. Besides the steps of a collection
 * report it keeps the source rows that the import could not collect, and the ranges it collected. A caller
 * may hand the same report to several imports, so that it gathers what all of them did.
 */
public class MfgFeeImportReport extends CollectReport {

	private static final long serialVersionUID = 1L;

	/** 源单标识（单据编号@行号@单据类型） -> 未归集原因 */
	private final Map<String, String> errorMsgMap = new LinkedHashMap<>(16);

	/** 归集范围 */
	private final Set<MfgFeeReportConfig> mfgFeeReportConfigSet = new HashSet<>(8);

	/**
	 * Records why a source row was not collected. The key names the row as "billno@seq@billtype"; a
	 * second reason for the same row is added after the first.
	 */
	public void logErrorMsg(String key, String msg) {
		// Reasons are joined without a separator: "A" then "B" gives "AB"; a reason already
		// contained in the text is not added again.
		errorMsgMap.merge(key, msg, (old, add) -> old.contains(add) ? old : old + add);
	}

	/**
	 * Keeps the order in which rows first failed.
	 */
	public Map<String, String> getErrorMsgMap() {
		return errorMsgMap;
	}

	/**
	 * MfgFeeReportConfig defines no equals, so the set drops only the same instance added twice,
	 * not equal values.
	 */
	public Set<MfgFeeReportConfig> getMfgFeeReportConfigSet() {
		return mfgFeeReportConfigSet;
	}
}

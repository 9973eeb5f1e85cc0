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

	private final CollectReport collectReport = new CollectReport();

	/** 源单标识（单据编号@行号@单据类型） -> 未归集原因 */
	private final Map<String, String> errorInfMap = new LinkedHashMap<>(16);

	public CollectReport getCollectReport() {
		return collectReport;
	}

	public Map<String, String> getErrorInfMap() {
		return errorInfMap;
	}

	/**
	 * Records why a source row was not collected. The key names the row as "billno@seq@billtype"; a
	 * second reason for the same row is added after the first.
	 */
	public void logErrorMsg(String key, String msg) {
		errorInfMap.merge(key, msg, (old, add) -> old.contains(add) ? old : old + add);
	}
}

package kd.macc.cad.common.helper;

import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * Switches of the collection report.
 */
public class CollectReportHelper {

	/**
	 * Whether collection runs write no collection report: the background parameter
	 * "disableCollectReport" set to "true". Reports are written by default.
	 */
	public static boolean disableCollectReport() {
		// Any value but "true" (case ignored), or none at all, keeps reports on.
		return "true".equalsIgnoreCase(CadBgParamUtils.getCadBgParamForString("disableCollectReport", "false"));
	}
}

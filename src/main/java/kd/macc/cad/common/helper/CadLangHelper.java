package kd.macc.cad.common.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of the cost-accounting code that several places show the user.
 */
public class CadLangHelper {

	/**
	 * The tip for a collection run that was given no cost center (or no accounting org to find them by).
	 */
	public static String getListCheckCostCenterEmpty() {
		// The key CadLangHelper_0 in macc-cad-common finds the text in the user's language.
		return ResManager.loadKDString("成本中心不能为空。", "CadLangHelper_0", "macc-cad-common");
	}
}

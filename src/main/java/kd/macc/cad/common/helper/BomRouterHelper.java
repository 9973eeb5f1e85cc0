package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What a material's master data (bd_material) says about its BOM versions and auxiliary properties.
 */
public class BomRouterHelper {

	/**
	 * Whether the material is kept in versions (isenablematerialversion), so that bills carry its version.
	 *
	 * @param material 物料
	 * @return 是否启用物料版本
	 */
	public static boolean isEnableMatversion(DynamicObject material) {
		// The material must be loaded with isenablematerialversion; a null material throws a
		// NullPointerException.
		return material.getBoolean("isenablematerialversion");
	}

	/**
	 * Whether the material uses auxiliary properties (isuseauxpty), so that bills carry them.
	 *
	 * @param material 物料
	 * @return 是否启用辅助属性
	 */
	public static boolean isEnableAuxprop(DynamicObject material) {
		// The material must be loaded with isuseauxpty; a null material throws a
		// NullPointerException.
		return material.getBoolean("isuseauxpty");
	}
}

package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料扩展属性: fills the material properties that a source bill query selected but could not read.
 */
public class MaterialPropHelper {

	/**
	 * For every selected field that reads a property of a material ("...material.p") and came back empty,
	 * reads the property from the material (bd_material) that the row's selected material field names.
	 *
	 * @param rows         源单行
	 * @param selectFields 查询字段
	 */
	public static void queryMaterialPropAndSet(DynamicObjectCollection rows, String selectFields) {
		for (String field : selectFields.split(",")) {
			String path = field.trim();
			int at = path.lastIndexOf("material.");
			// Fields with a space, such as aliased ones, are skipped. lastIndexOf takes the last
			// "material." segment of the path.
			if (path.contains(" ") || at < 0) {
				continue;
			}
			// For "entry.material.unit", materialField is "entry.material" and prop is "unit".
			String materialField = path.substring(0, at + "material".length());
			String prop = path.substring(at + "material.".length());
			for (DynamicObject row : rows) {
				// Only null values with a material id other than 0 are filled; values already read
				// are kept.
				if (row.get(path) == null && row.getLong(materialField) != 0L) {
					DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(row.getLong(materialField), "bd_material");
					// A material that cannot be loaded writes null.
					row.set(path, material == null ? null : material.get(prop));
				}
			}
		}
	}
}

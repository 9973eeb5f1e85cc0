package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Calculation dimensions of materials: which fields besides the material make up a material's cost key
 * column under a (simulated) cost type.
 */
public class MatDimensionHelper {

	/**
	 * The dimension settings (cad_matcalcdimension) of the given materials under the cost type, by
	 * material id. A setting holds "dimension", the dimension fields between commas (",configuredcode,
	 * tracknumber,"), and the extension dimensions as "field" rows of its "entryentity". A material
	 * without a setting has no entry.
	 */
	public static Map<Long, DynamicObject> getDimensionByMatIds(Long costType, Set<Long> materialIds) {
		QFilter filter = new QFilter("costtype", "=", costType);
		filter.and("material", "in", materialIds);
		// Settings are loaded rather than queried so that each setting keeps its extension rows as
		// a collection.
		DynamicObject[] settings = BusinessDataServiceHelper.load("cad_matcalcdimension",
				"material,dimension,entryentity.field", filter.toArray());
		Map<Long, DynamicObject> result = new HashMap<>(settings.length);
		for (DynamicObject setting : settings) {
			// A second setting for the same material replaces the first.
			result.put(setting.getLong("material.id"), setting);
		}
		return result;
	}
}

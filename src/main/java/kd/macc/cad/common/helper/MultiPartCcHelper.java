package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Cost objects that take costs in more than one cost center (多部件成本中心): a collection run that
 * collects bills of a cost object in a cost center other than its own marks the cost object
 * (cad_costobject.ismulticc), so that its costs are gathered from all those cost centers.
 */
public class MultiPartCcHelper {

	/**
	 * Marks the cost objects that the collected bills put in a cost center other than their own.
	 *
	 * @param costObjCcSet "成本核算对象id@成本中心id" of the collected bills
	 */
	public static void resolveMultipartCc(Set<String> costObjCcSet) {
		if (costObjCcSet == null || costObjCcSet.isEmpty()) {
			return;
		}
		Map<Long, Set<Long>> costObjectCcs = new HashMap<>(16);
		for (String item : costObjCcSet) {
			// Every item must be two ids joined by @; any other form throws.
			String[] parts = item.split("@");
			costObjectCcs.computeIfAbsent(Long.valueOf(parts[0]), k -> new HashSet<>(4)).add(Long.valueOf(parts[1]));
		}
		List<DynamicObject> changed = new ArrayList<>(16);
		for (DynamicObject costObject : BusinessDataServiceHelper.load("cad_costobject", "id,costcenter,ismulticc",
				new QFilter("id", "in", costObjectCcs.keySet()).toArray())) {
			Set<Long> costCenters = costObjectCcs.get(costObject.getLong("id"));
			// Removing the object's own cost center leaves only the other ones. These sets are
			// built here, so the caller's data is not changed.
			costCenters.remove(costObject.getLong("costcenter.id"));
			// Objects already marked are not saved again, and the flag is never cleared here.
			if (!costCenters.isEmpty() && !costObject.getBoolean("ismulticc")) {
				costObject.set("ismulticc", Boolean.TRUE);
				changed.add(costObject);
			}
		}
		// All changed objects are saved in one call; the array is empty when nothing changed.
		SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
	}
}

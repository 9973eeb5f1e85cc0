package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads values out of lists of data objects.
 */
public class DynamicObjectHelper {

	/**
	 * The id values of a field (a reference or an id field), one for each object, in order.
	 *
	 * @param objects 数据集合
	 * @param field   字段标识
	 * @return id集合
	 */
	public static List<Long> getIdList(Collection<DynamicObject> objects, String field) {
		// Keeps duplicates and object order; use getIdSet for distinct values.
		List<Long> ids = new ArrayList<>(objects.size());
		for (DynamicObject object : objects) {
			ids.add(object.getLong(field));
		}
		return ids;
	}

	/**
	 * The distinct id values of a field (a reference or an id field) of the objects.
	 *
	 * @param objects 数据集合
	 * @param field   字段标识
	 * @return id集合
	 */
	public static Set<Long> getIdSet(Collection<DynamicObject> objects, String field) {
		// LinkedHashSet keeps the order in which each id is first seen.
		Set<Long> ids = new LinkedHashSet<>(objects.size());
		for (DynamicObject object : objects) {
			ids.add(object.getLong(field));
		}
		return ids;
	}
}

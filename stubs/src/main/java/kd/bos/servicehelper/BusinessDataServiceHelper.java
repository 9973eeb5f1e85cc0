/* Stand-in for the ERP host platform's BusinessDataServiceHelper: full objects from the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Query;
import kd.bos.store.Store;
import kd.bos.store.Values;

/**
 * Every load is served from the in-memory store as copies of whole stored objects.
 * selectProperties is ignored, so all fields come back, where the host loads only the selected
 * ones. The loadFromCache methods keep no cache and load afresh on each call.
 */
public class BusinessDataServiceHelper {
	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(Store.get().type(entityName));
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		return load(entityName, selectProperties, filters, orderBy, 0, Integer.MAX_VALUE);
	}

	/** The rows from the start-th on, at most limit of them. */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int start, int limit) {
		List<DynamicObject> all = Query.objects(entityName, filters, orderBy);
		List<DynamicObject> page = new ArrayList<>();
		for (int i = start; i < all.size() && page.size() < limit; i++) {
			page.add(Store.copy(all.get(i)));
		}
		return page.toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
		return load(entityName, selectProperties, filters, orderBy, 0, top);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> list = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject obj = loadSingle(pk, type);
			if (obj != null) {
				list.add(obj);
			}
		}
		return list.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return loadSingle(pk, type.getName());
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		DynamicObject obj = Store.get().byId(pk);
		return obj == null || !entityName.equals(obj.getDataEntityType().getName()) ? null : Store.copy(obj);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		DynamicObject[] rows = load(entityName, selectProperties, filters, null, 0, 1);
		return rows.length == 0 ? null : rows[0];
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
		return loadSingle(pk, type.getName());
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		return byId(load(pks, Store.get().type(entityName)));
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
		return byId(load(pks, type));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return byId(load(entityName, null, filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return byId(load(entityName, selectProperties, filters));
	}

	private static Map<Object, DynamicObject> byId(DynamicObject[] rows) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject row : rows) {
			map.put(Values.toLong(row.getPkValue()), row);
		}
		return map;
	}
}

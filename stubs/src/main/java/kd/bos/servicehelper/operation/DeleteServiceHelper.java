/* Stand-in for the ERP host platform's DeleteServiceHelper: removes rows from the in-memory store. */
package kd.bos.servicehelper.operation;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Query;
import kd.bos.store.Store;
import kd.bos.store.Values;

public class DeleteServiceHelper {
	public static int delete(String entityName, QFilter[] filters) {
		Set<Long> ids = new LinkedHashSet<>();
		for (DynamicObject obj : Query.objects(entityName, filters, null)) {
			ids.add(Values.toLong(obj.getPkValue()));
		}
		return Store.get().delete(entityName, ids);
	}

	public static void delete(IDataEntityType type, Object[] pks) {
		Set<Long> ids = new LinkedHashSet<>();
		for (Object pk : pks) {
			ids.add(Values.toLong(pk));
		}
		Store.get().delete(type.getName(), ids);
	}
}

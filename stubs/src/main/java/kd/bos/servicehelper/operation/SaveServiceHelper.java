/* Stand-in for the ERP host platform's SaveServiceHelper: stores objects in the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.store.Store;

public class SaveServiceHelper {
	public static DynamicObject[] save(DynamicObject[] dataEntities) {
		for (DynamicObject obj : dataEntities) {
			Store.get().save(obj);
		}
		return dataEntities;
	}

	public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
		return save(dataEntities);
	}

	public static DynamicObject[] save(IDataEntityType type, Object[] dataEntities) {
		for (Object obj : dataEntities) {
			Store.get().save((DynamicObject) obj);
		}
		return new DynamicObject[0];
	}

	public static void update(DynamicObject[] dataEntities) {
		save(dataEntities);
	}

	public static void update(DynamicObject dataEntity) {
		Store.get().save(dataEntity);
	}
}

/* Stand-in for the ERP host platform's OrmUtils: deep copies of data objects (see CloneUtils). */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
	public static Object clone(DynamicObject obj, DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		DynamicObject copy = new DynamicObject(type);
		((DynamicObject) new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(obj)).values().forEach(copy::set);
		return copy;
	}
}

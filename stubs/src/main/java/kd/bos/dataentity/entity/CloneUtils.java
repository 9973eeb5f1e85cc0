/*
 * Stand-in for the ERP host platform's CloneUtils: deep copies of data objects. With clearPrimaryKeyValue
 * the copy and its entry rows get id 0, so saving the copy stores new objects beside the original.
 */
package kd.bos.dataentity.entity;

import kd.bos.store.Store;

public class CloneUtils {
	private final boolean clearPrimaryKeyValue;

	/** onlyDbProperty: copy only stored fields; every field of the stand-in's objects is stored. */
	public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		this.clearPrimaryKeyValue = clearPrimaryKeyValue;
	}

	public Object clone(DynamicObject obj) {
		DynamicObject copy = Store.copy(obj);
		if (clearPrimaryKeyValue) {
			clearIds(copy);
		}
		return copy;
	}

	private static void clearIds(DynamicObject obj) {
		obj.set("id", 0L);
		obj.values().values().forEach(v -> {
			if (v instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) v).forEach(CloneUtils::clearIds);
			}
		});
	}
}

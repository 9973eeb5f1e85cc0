/* Stand-in for the ERP host platform's ID service: ids unique across the in-memory store. */
package kd.bos.id;

import kd.bos.store.Store;

public class ID {
	public static long genLongId() {
		return Store.get().newId();
	}

	public static String genStringId() {
		return String.valueOf(Store.get().newId());
	}
}

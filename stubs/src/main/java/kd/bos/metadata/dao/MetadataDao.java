/* Stand-in for the ERP host platform's MetadataDao: whether an entity's metadata exists. */
package kd.bos.metadata.dao;

import kd.bos.store.Store;

public class MetadataDao {
	/** An entity exists when the store holds rows of it or the data file declares fields of it. */
	public static boolean checkNumber(String number) {
		return !Store.get().rows(number).isEmpty() || !Store.get().declared(number).isEmpty();
	}
}

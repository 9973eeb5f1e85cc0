/* Stand-in for the ERP host platform's EntityMetadataCache: entity types known to the in-memory store. */
package kd.bos.entity;

import kd.bos.store.Store;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entityName) {
		return Store.get().type(entityName);
	}
}

/* Stand-in for the ERP host platform's EntityMetadataCache: entity types described by the in-memory store. */
package kd.bos.entity;

import kd.bos.servicehelper.MetadataServiceHelper;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entityName) {
		return MetadataServiceHelper.getDataEntityType(entityName);
	}
}

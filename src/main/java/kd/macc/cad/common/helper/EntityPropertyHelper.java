package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

/**
 * What the metadata of an entity says about its fields: callers check that an optional field exists
 * before they select or read it.
 */
public class EntityPropertyHelper {

	/**
	 * The field names of an entry of an entity (its sub-entries left out); empty when the entity has no
	 * such entry.
	 *
	 * @param entityName 实体
	 * @param entryName  分录
	 * @return 分录字段名
	 */
	public static Set<String> getEntryPropertys(String entityName, String entryName) {
		// Returns a new set, so callers may change it without touching the cached metadata.
		EntityType entry = EntityMetadataCache.getDataEntityType(entityName).getAllEntities().get(entryName);
		return entry == null ? new HashSet<>(0) : new HashSet<>(entry.getFields().keySet());
	}
}

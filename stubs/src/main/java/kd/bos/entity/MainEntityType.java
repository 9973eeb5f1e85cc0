/* Stand-in for the ERP host platform's MainEntityType: the type of a stored entity. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
	public MainEntityType(String name) {
		super(name, null);
	}

	/** The entity itself and all its entries (at any depth), by name. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> all = new LinkedHashMap<>();
		collect(this, all);
		return all;
	}

	/** A property of the entity or, failing that, of one of its entries. */
	public DynamicProperty findProperty(String name) {
		for (EntityType type : getAllEntities().values()) {
			DynamicProperty p = type.getProperty(name);
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/** The application an entity belongs to: the prefix of its name ("pm" for "pm_mftorder"). */
	public String getAppId() {
		int cut = getName().indexOf('_');
		return cut < 0 ? getName() : getName().substring(0, cut);
	}

	private static void collect(EntityType type, Map<String, EntityType> all) {
		all.put(type.getName(), type);
		for (DynamicProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				collect(((EntryProp) p).getItemType(), all);
			}
		}
	}
}

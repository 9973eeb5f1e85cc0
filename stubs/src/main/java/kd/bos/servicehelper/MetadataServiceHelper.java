/*
 * Stand-in for the ERP host platform's MetadataServiceHelper: describes an entity by the fields of its
 * stored rows plus what the data file's "$meta" section declares. A stored field that holds a list of rows
 * is an entry (whose own fields come from those rows), one that holds an object is a BasedataProp, any other
 * a plain property typed by its value. "$meta" maps entity to field to kind; a field "e.f" is field f of
 * entry e. The kinds:
 *   "entry"                           an entry, rows of its own type (its fields: "e.f" or its rows)
 *   "basedata[:entity]"               BasedataProp, a reference to one object (ids resolve store-wide,
 *                                     so the referenced entity is informative only)
 *   "mulbasedata[:entity]"            MulBasedataProp, references to several objects
 *   "flex[:entity]"                   FlexProp, a reference to a flexible (auxiliary) dimension object
 *   "group[:entity]"                  GroupProp, the group an object is classified under
 *   "parentbasedata[:entity[:dlm]]"   ParentBasedataProp, the parent in a tree of the same entity, whose
 *                                     long numbers are joined by dlm ("." when not given)
 *   anything else                     a plain property
 */
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.store.Store;

public class MetadataServiceHelper {
	public static MainEntityType getDataEntityType(String entityName) {
		Store store = Store.get();
		synchronized (store) {
			MainEntityType type = store.type(entityName);
			for (DynamicObject row : store.rows(entityName)) {
				learn(type, row);
			}
			for (Map.Entry<String, String> e : store.declared(entityName).entrySet()) {
				String[] path = e.getKey().split("\\.");
				DynamicObjectType owner = type;
				for (int i = 0; i < path.length - 1; i++) {
					owner = entry(owner, path[i]);
				}
				String name = path[path.length - 1];
				if ("entry".equals(e.getValue())) {
					entry(owner, name);
				} else {
					owner.setProperty(declared(name, e.getValue()));
				}
			}
			return type;
		}
	}

	/** Learns the properties of a type from a row's values, keeping any more specific one already known. */
	private static void learn(DynamicObjectType type, DynamicObject row) {
		row.values().forEach((name, v) -> {
			DynamicProperty known = type.getProperty(name);
			if (v instanceof DynamicObjectCollection) {
				EntityType item = entry(type, name);
				((DynamicObjectCollection) v).forEach(r -> learn(item, r));
			} else if (known == null || known.getClass() == DynamicProperty.class && known.getPropertyType() == Object.class) {
				type.setProperty(v instanceof DynamicObject ? new BasedataProp(name) : new DynamicProperty(name, v == null ? Object.class : v.getClass()));
			}
		});
	}

	private static EntityType entry(DynamicObjectType owner, String name) {
		EntityType item = (EntityType) Store.get().entryType(owner, name);
		if (!(owner.getProperty(name) instanceof EntryProp)) {
			owner.setProperty(new EntryProp(name, item));
		}
		return item;
	}

	private static DynamicProperty declared(String name, String kind) {
		String[] parts = kind.split(":");
		switch (parts[0]) {
			case "basedata":
				return new BasedataProp(name);
			case "mulbasedata":
				return new MulBasedataProp(name);
			case "flex":
				return new FlexProp(name);
			case "group":
				return new GroupProp(name);
			case "parentbasedata":
				return new ParentBasedataProp(name, parts.length > 2 ? parts[2] : ".");
			default:
				return new DynamicProperty(name);
		}
	}
}

/* Stand-in for the ERP host platform's EntryProp: an entry of an entity, a list of rows of its own type. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicProperty {
	private final EntityType itemType;

	public EntryProp(String name, EntityType itemType) {
		super(name, DynamicObjectCollection.class);
		this.itemType = itemType;
	}

	/** The type of the entry's rows. */
	public EntityType getItemType() {
		return itemType;
	}
}

/* Stand-in for the ERP host platform's EntityType. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
	public EntityType(String name, DynamicObjectType parent) {
		super(name, parent);
	}

	/** The fields of this type by name, its entries left out. */
	public Map<String, DynamicProperty> getFields() {
		Map<String, DynamicProperty> fields = new LinkedHashMap<>();
		properties.forEach((name, p) -> {
			if (!(p instanceof EntryProp)) {
				fields.put(name, p);
			}
		});
		return fields;
	}
}

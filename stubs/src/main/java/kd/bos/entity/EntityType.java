/* Stand-in for the ERP host platform's EntityType. */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {
	public EntityType(String name, DynamicObjectType parent) {
		super(name, parent);
	}

	public Map<String, DynamicProperty> getFields() {
		return getProperties();
	}
}

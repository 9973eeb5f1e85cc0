/* Stand-in for the ERP host platform's DynamicProperty: a named field of an entity type. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
	private final String name;
	private final Class<?> propertyType;
	private DynamicObjectType parent;

	public DynamicProperty(String name) {
		this(name, Object.class);
	}

	public DynamicProperty(String name, Class<?> propertyType) {
		this.name = name;
		this.propertyType = propertyType;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The type that holds the property: the entity itself, or one of its entries. */
	@Override
	public DynamicObjectType getParent() {
		return parent;
	}

	void setParent(DynamicObjectType parent) {
		this.parent = parent;
	}

	/** The Java type of the field's values (DynamicObject for a reference). */
	@Override
	public Class<?> getPropertyType() {
		return propertyType;
	}
}

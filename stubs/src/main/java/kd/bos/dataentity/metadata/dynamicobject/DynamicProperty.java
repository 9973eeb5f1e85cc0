/* Stand-in for the ERP host platform's DynamicProperty: a named field of an entity type. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
	private final String name;

	public DynamicProperty(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}

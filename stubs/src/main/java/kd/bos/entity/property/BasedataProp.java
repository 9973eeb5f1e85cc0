/* Stand-in for the ERP host platform's BasedataProp: a field that refers to an object of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
	public BasedataProp(String name) {
		super(name, DynamicObject.class);
	}
}

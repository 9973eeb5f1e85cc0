/* Stand-in for the ERP host platform's MulBasedataProp: a field that refers to several objects of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
	public MulBasedataProp(String name) {
		super(name, DynamicObjectCollection.class);
	}
}

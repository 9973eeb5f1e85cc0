/* Stand-in for the ERP host platform's FlexProp: a reference to a flexible (auxiliary dimension) object. */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
	public FlexProp(String name) {
		super(name);
	}
}

/* Stand-in for the ERP host platform's GroupProp: a reference to the group an object is classified under. */
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
	public GroupProp(String name) {
		super(name);
	}
}

/*
 * Stand-in for the ERP host platform's ParentBasedataProp: a reference to the parent object in a tree of
 * objects of the same entity, whose long numbers join the numbers from the root by a delimiter.
 */
package kd.bos.entity.property;

public class ParentBasedataProp extends GroupProp {
	private final String longNumberDLM;

	public ParentBasedataProp(String name, String longNumberDLM) {
		super(name);
		this.longNumberDLM = longNumberDLM;
	}

	public String getLongNumberDLM() {
		return longNumberDLM;
	}
}

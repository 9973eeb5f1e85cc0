/* Stand-in for the ERP host platform's MainEntityType: the type of a stored entity. */
package kd.bos.entity;

public class MainEntityType extends EntityType {
	public MainEntityType(String name) {
		super(name, null);
	}
}

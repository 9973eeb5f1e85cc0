/* Stand-in for the ERP host platform's property interface: only the members the project calls. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();

	IDataEntityType getParent();

	Class<?> getPropertyType();
}

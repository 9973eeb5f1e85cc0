/* Stand-in for the ERP host platform's entity type interface: only the members the project calls. */
package kd.bos.dataentity.metadata;

import java.util.List;

public interface IDataEntityType {
	String getName();

	IDataEntityType getParent();

	String getExtendName();

	List<? extends IDataEntityProperty> getProperties();
}

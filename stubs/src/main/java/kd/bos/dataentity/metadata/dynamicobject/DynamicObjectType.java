/* Stand-in for the ERP host platform's DynamicObjectType: the type of an entity or entry row, by name. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
	private final String name;
	private final DynamicObjectType parent;
	protected final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

	public DynamicObjectType(String name) {
		this(name, null);
	}

	public DynamicObjectType(String name, DynamicObjectType parent) {
		this.name = name;
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DynamicObjectType getParent() {
		return parent;
	}

	@Override
	public String getExtendName() {
		return name;
	}

	@Override
	public List<DynamicProperty> getProperties() {
		return new ArrayList<>(properties.values());
	}

	public DynamicProperty getProperty(String name) {
		return properties.get(name);
	}

	/** Declares a property (used by the metadata that the data file and the stored rows give). */
	public void addProperty(DynamicProperty property) {
		if (!properties.containsKey(property.getName())) {
			setProperty(property);
		}
	}

	/** Declares a property in place of any of the same name (the metadata stand-in gives it its class). */
	public void setProperty(DynamicProperty property) {
		property.setParent(this);
		properties.put(property.getName(), property);
	}
}

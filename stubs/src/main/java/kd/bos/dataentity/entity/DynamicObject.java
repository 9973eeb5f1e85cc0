/*
 * Stand-in for the ERP host platform's DynamicObject: a schemaless row. A reference field may hold the
 * referenced object or just its id; "x_id" reads and writes the id of reference "x"; a dotted name walks
 * through references (and the first row of an entry).
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.store.Store;
import kd.bos.store.Values;

public class DynamicObject {
	private DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private Object parent;

	public DynamicObject() {
		this(new DynamicObjectType(""));
	}

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	void setParent(Object parent) {
		this.parent = parent;
	}

	/** The raw field map (the stand-in's own store and query code read it). */
	public Map<String, Object> values() {
		return values;
	}

	public Object getPkValue() {
		Object id = values.get("id");
		return id == null ? Long.valueOf(0L) : id;
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name) || type.getProperty(name) != null;
	}

	public Object get(String name) {
		if (values.containsKey(name)) {
			return values.get(name);
		}
		if (name.endsWith("_id")) {
			Object ref = values.get(name.substring(0, name.length() - 3));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
		}
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object head = get(name.substring(0, dot));
			DynamicObject next = head instanceof DynamicObjectCollection
					? (((DynamicObjectCollection) head).isEmpty() ? null : ((DynamicObjectCollection) head).get(0))
					: Store.get().resolve(head);
			if (next == null) {
				return head instanceof Number && "id".equals(name.substring(dot + 1)) ? head : null;
			}
			return next.get(name.substring(dot + 1));
		}
		return null;
	}

	/** The value of the index-th field, in the order the fields were first set. */
	public Object get(int index) {
		return new ArrayList<>(values.values()).get(index);
	}

	/** Sets a field; a Calendar is kept as its Date, as a date field holds it. */
	public void set(String name, Object value) {
		if (name.endsWith("_id") && !values.containsKey(name)) {
			name = name.substring(0, name.length() - 3);
		}
		if (value instanceof Calendar) {
			value = ((Calendar) value).getTime();
		}
		if (value instanceof DynamicObjectCollection) {
			((DynamicObjectCollection) value).setParent(this);
		}
		values.put(name, value);
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : (v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : String.valueOf(v));
	}

	public long getLong(String name) {
		Long v = Values.toLong(get(name));
		return v == null ? 0L : v;
	}

	public int getInt(String name) {
		Long v = Values.toLong(get(name));
		return v == null ? 0 : v.intValue();
	}

	public BigDecimal getBigDecimal(String name) {
		BigDecimal v = Values.toBigDecimal(get(name));
		return v == null ? BigDecimal.ZERO : v;
	}

	public boolean getBoolean(String name) {
		return Boolean.TRUE.equals(Values.toBoolean(get(name)));
	}

	public Date getDate(String name) {
		return Values.toDate(get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		return Store.get().resolve(get(name));
	}

	public LocaleString getLocaleString(String name) {
		Object v = get(name);
		return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : String.valueOf(v));
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = values.get(name);
		if (!(v instanceof DynamicObjectCollection)) {
			v = new DynamicObjectCollection(Store.get().entryType(type, name), this);
			values.put(name, v);
		}
		return (DynamicObjectCollection) v;
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}

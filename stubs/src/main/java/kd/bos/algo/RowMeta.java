/* Stand-in for the ERP host platform's kd.bos.algo.RowMeta: the fields of a DataSet, looked up by name ignoring case. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RowMeta implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Field[] fields;
	private final Map<String, Integer> indexes = new HashMap<>();

	public RowMeta(Field[] fields) {
		this.fields = fields.clone();
		for (int i = fields.length - 1; i >= 0; i--) {
			indexes.put(fields[i].getName().toLowerCase(), i);
		}
	}

	public Field[] getFields() {
		return fields.clone();
	}

	public String[] getFieldNames() {
		return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
	}

	public int getFieldCount() {
		return fields.length;
	}

	public Field getField(int index) {
		return fields[index];
	}

	/** The field of that name (case ignored), or null when there is none. */
	public Field getField(String name) {
		int i = getFieldIndex(name);
		return i < 0 ? null : fields[i];
	}

	/** The index of the field of that name (case ignored), or -1 when there is none. */
	public int getFieldIndex(String name) {
		if (name == null) return -1;
		Integer i = indexes.get(name.trim().toLowerCase());
		return i == null ? -1 : i;
	}

	/** As getFieldIndex, but an unknown name is an error. */
	int indexOf(String name) {
		int i = getFieldIndex(name);
		if (i < 0) {
			throw new IllegalArgumentException("No field '" + name + "' in DataSet fields " + Arrays.toString(getFieldNames()));
		}
		return i;
	}

	@Override
	public String toString() {
		return Arrays.toString(fields);
	}
}

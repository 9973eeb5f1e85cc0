/* Stand-in for the ERP host platform's group builder that DataSet.groupBy returns: ... finish(). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.store.Values;

public final class GroupbyDataSet {
	private final DataSet source;
	private final int[] keys;

	GroupbyDataSet(DataSet source, String[] keyFields) {
		this.source = source;
		this.keys = new int[keyFields.length];
		for (int i = 0; i < keys.length; i++) keys[i] = source.getRowMeta().indexOf(keyFields[i]);
	}

	/** One row per distinct key, in first-seen order, holding the key fields. Consumes the source. */
	public DataSet finish() {
		Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
		for (Object[] row : DataSetImpl.drain(source)) {
			List<Object> key = new ArrayList<>(keys.length);
			for (int k : keys) key.add(Values.key(row[k]));
			groups.putIfAbsent(key, row);
		}
		Field[] fields = new Field[keys.length];
		for (int i = 0; i < keys.length; i++) fields[i] = source.getRowMeta().getField(keys[i]);
		List<Object[]> out = new ArrayList<>();
		for (Object[] first : groups.values()) {
			Object[] values = new Object[fields.length];
			for (int i = 0; i < keys.length; i++) values[i] = first[keys[i]];
			out.add(values);
		}
		return new DataSetImpl(new RowMeta(fields), out);
	}
}

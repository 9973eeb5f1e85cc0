/* Stand-in for the ERP host platform's group builder that DataSet.groupBy returns: sum/count ... finish(). */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GroupbyDataSet {
	private final DataSet source;
	private final int[] keys;
	private final List<Field> aggregateFields = new ArrayList<>();
	/** Per aggregate: the summed field's index, or -1 for a count. */
	private final List<Integer> aggregateSources = new ArrayList<>();

	GroupbyDataSet(DataSet source, String[] keyFields) {
		this.source = source;
		this.keys = new int[keyFields.length];
		for (int i = 0; i < keys.length; i++) keys[i] = source.getRowMeta().indexOf(keyFields[i]);
	}

	public GroupbyDataSet sum(String field) {
		return sum(field, source.getRowMeta().getField(source.getRowMeta().indexOf(field)).getName());
	}

	/** The group's sum of the field, skipping nulls (null when all are null): a Long for Long/Integer fields, else a BigDecimal. */
	public GroupbyDataSet sum(String field, String alias) {
		int index = source.getRowMeta().indexOf(field);
		boolean integral = source.getRowMeta().getField(index).getDataType().isIntegral();
		aggregateFields.add(new Field(alias, integral ? DataType.LongType : DataType.BigDecimalType));
		aggregateSources.add(index);
		return this;
	}

	public GroupbyDataSet count() {
		return count("count");
	}

	/** The number of rows in the group, as a Long. */
	public GroupbyDataSet count(String alias) {
		aggregateFields.add(new Field(alias, DataType.LongType));
		aggregateSources.add(-1);
		return this;
	}

	/** One row per distinct key, in first-seen order: the key fields, then the aggregates. Consumes the source. */
	public DataSet finish() {
		Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
		for (Object[] row : DataSetImpl.drain(source)) {
			List<Object> key = new ArrayList<>(keys.length);
			for (int k : keys) key.add(Values.key(row[k]));
			groups.computeIfAbsent(key, x -> new ArrayList<>()).add(row);
		}
		Field[] fields = new Field[keys.length + aggregateFields.size()];
		for (int i = 0; i < keys.length; i++) fields[i] = source.getRowMeta().getField(keys[i]);
		for (int i = 0; i < aggregateFields.size(); i++) fields[keys.length + i] = aggregateFields.get(i);
		List<Object[]> out = new ArrayList<>();
		for (List<Object[]> group : groups.values()) {
			Object[] values = new Object[fields.length];
			for (int i = 0; i < keys.length; i++) values[i] = group.get(0)[keys[i]];
			for (int i = 0; i < aggregateFields.size(); i++) {
				int src = aggregateSources.get(i);
				values[keys.length + i] = src < 0 ? (Object) (long) group.size() : sum(group, src, aggregateFields.get(i).getDataType());
			}
			out.add(values);
		}
		return new DataSetImpl(new RowMeta(fields), out);
	}

	private static Object sum(List<Object[]> group, int index, DataType type) {
		BigDecimal total = null;
		for (Object[] row : group) {
			if (row[index] != null) {
				BigDecimal v = Values.toBigDecimal(row[index]);
				total = total == null ? v : total.add(v);
			}
		}
		return total == null || type != DataType.LongType ? total : (Object) total.longValue();
	}
}

/* Part of the host platform stand-in (kd.bos.algo): the in-memory DataSet. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.store.Values;

final class DataSetImpl implements DataSet {
	private final RowMeta meta;
	private List<Object[]> rows;
	private int position;

	DataSetImpl(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
	}

	/** Takes all unread rows of a DataSet, consuming it. */
	static List<Object[]> drain(DataSet ds) {
		if (ds instanceof DataSetImpl) {
			DataSetImpl d = (DataSetImpl) ds;
			List<Object[]> taken = new ArrayList<>(d.rows.subList(d.position, d.rows.size()));
			d.position = d.rows.size();
			return taken;
		}
		List<Object[]> taken = new ArrayList<>();
		while (ds.hasNext()) taken.add(ds.next().values);
		return taken;
	}

	/** The row meta of the expressions' names and types; a repeated name is an error. */
	static RowMeta metaOf(List<Expr> items) {
		Set<String> seen = new HashSet<>();
		Field[] fields = new Field[items.size()];
		for (int i = 0; i < fields.length; i++) {
			Expr e = items.get(i);
			if (!seen.add(e.name.toLowerCase())) {
				throw new IllegalArgumentException("Field '" + e.name + "' selected twice");
			}
			fields[i] = new Field(e.name, e.type);
		}
		return new RowMeta(fields);
	}

	@Override
	public RowMeta getRowMeta() {
		return meta;
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		return position < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) throw new NoSuchElementException("No more rows in the DataSet");
		return new Row(meta, rows.get(position++));
	}

	@Override
	public boolean isEmpty() {
		return !hasNext();
	}

	@Override
	public DataSet copy() {
		return new DataSetImpl(meta, new ArrayList<>(rows.subList(position, rows.size())));
	}

	@Override
	public void close() {
		rows = Collections.emptyList();
		position = 0;
	}

	@Override
	public DataSet filter(String condition) {
		Expr e = Expr.parse(condition, meta);
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : drain(this)) {
			if (Boolean.TRUE.equals(e.eval(row))) out.add(row);
		}
		return new DataSetImpl(meta, out);
	}

	@Override
	public DataSet filter(FilterFunction function) {
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : drain(this)) {
			if (function.test(new Row(meta, row))) out.add(row);
		}
		return new DataSetImpl(meta, out);
	}

	@Override
	public DataSet where(String condition) {
		return filter(condition);
	}

	@Override
	public DataSet select(String fields) {
		return project(Expr.parseItems(fields, meta));
	}

	@Override
	public DataSet select(String[] fields) {
		List<Expr> items = new ArrayList<>();
		for (String f : fields) items.addAll(Expr.parseItems(f, meta));
		return project(items);
	}

	private DataSet project(List<Expr> items) {
		RowMeta out = metaOf(items);
		List<Object[]> result = new ArrayList<>();
		for (Object[] row : drain(this)) {
			Object[] values = new Object[items.size()];
			for (int i = 0; i < values.length; i++) values[i] = items.get(i).eval(row);
			result.add(values);
		}
		return new DataSetImpl(out, result);
	}

	@Override
	public DataSet removeFields(String... fields) {
		Set<Integer> removed = new HashSet<>();
		for (String f : fields) removed.add(meta.indexOf(f));
		List<String> kept = new ArrayList<>();
		for (int i = 0; i < meta.getFieldCount(); i++) {
			if (!removed.contains(i)) kept.add(meta.getField(i).getName());
		}
		return select(kept.toArray(new String[0]));
	}

	@Override
	public DataSet orderBy(String[] fields) {
		Comparator<Object[]> order = (a, b) -> 0;
		for (String spec : fields) {
			String[] parts = spec.trim().split("\\s+");
			int index = meta.indexOf(parts[0]);
			boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
			Comparator<Object[]> c = (a, b) -> {
				Object x = a[index], y = b[index];
				if (x == null || y == null) return x == null ? (y == null ? 0 : -1) : 1;
				return Values.compare(x, y);
			};
			order = order.thenComparing(desc ? c.reversed() : c);
		}
		List<Object[]> sorted = drain(this);
		sorted.sort(order);
		return new DataSetImpl(meta, sorted);
	}

	@Override
	public DataSet distinct() {
		Set<List<Object>> seen = new HashSet<>();
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : drain(this)) {
			List<Object> key = new ArrayList<>();
			for (Object v : row) key.add(Values.key(v));
			if (seen.add(key)) out.add(row);
		}
		return new DataSetImpl(meta, out);
	}

	@Override
	public DataSet union(DataSet... others) {
		List<Object[]> out = drain(this);
		for (DataSet other : others) {
			if (other.getRowMeta().getFieldCount() != meta.getFieldCount()) {
				throw new IllegalArgumentException("union of DataSets with different fields: " + meta + " and " + other.getRowMeta());
			}
			out.addAll(drain(other));
		}
		return new DataSetImpl(meta, out);
	}

	@Override
	public JoinDataSet join(DataSet other, JoinType type) {
		return new JoinDataSet(this, other, type);
	}

	@Override
	public JoinDataSet leftJoin(DataSet other) {
		return new JoinDataSet(this, other, JoinType.LEFT);
	}

	@Override
	public GroupbyDataSet groupBy(String... fields) {
		return new GroupbyDataSet(this, fields);
	}

	@Override
	public String toString() {
		return "DataSet" + Arrays.toString(meta.getFieldNames()) + " with " + (rows.size() - position) + " unread rows";
	}
}

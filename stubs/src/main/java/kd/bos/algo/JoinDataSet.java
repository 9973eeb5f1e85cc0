/* Stand-in for the ERP host platform's join builder that DataSet.join/leftJoin return: on(...) ... select(...) ... finish(). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.store.Values;

public final class JoinDataSet {
	private final DataSet left;
	private final DataSet right;
	private final JoinType type;
	private final List<Integer> leftKeys = new ArrayList<>();
	private final List<Integer> rightKeys = new ArrayList<>();
	/** The selected fields in output order, each with the side it reads. */
	private List<Expr> items;
	private List<Boolean> fromRight;

	JoinDataSet(DataSet left, DataSet right, JoinType type) {
		this.left = left;
		this.right = right;
		this.type = type;
	}

	/** Adds a key pair: rows match when every pair has equal, non-null values (numbers of any class compare by value). */
	public JoinDataSet on(String leftField, String rightField) {
		leftKeys.add(left.getRowMeta().indexOf(leftField));
		rightKeys.add(right.getRowMeta().indexOf(rightField));
		return this;
	}

	/** Output fields, each "name", "name as alias" or "name alias", taken from the left side if it has the field, else from the right. */
	public JoinDataSet select(String[] fields) {
		items = new ArrayList<>();
		fromRight = new ArrayList<>();
		for (String f : fields) {
			boolean onLeft = left.getRowMeta().getFieldIndex(nameOf(f)) >= 0;
			add(f, onLeft ? left.getRowMeta() : right.getRowMeta(), !onLeft);
		}
		return this;
	}

	/** Output fields of the left side, then of the right side, each "name", "name as alias" or "name alias". */
	public JoinDataSet select(String[] leftFields, String[] rightFields) {
		items = new ArrayList<>();
		fromRight = new ArrayList<>();
		for (String f : leftFields) add(f, left.getRowMeta(), false);
		for (String f : rightFields) add(f, right.getRowMeta(), true);
		return this;
	}

	private static String nameOf(String item) {
		String[] parts = item.trim().split("\\s+");
		return parts[0];
	}

	private void add(String item, RowMeta meta, boolean isRight) {
		for (Expr e : Expr.parseItems(item, meta)) {
			items.add(e);
			fromRight.add(isRight);
		}
	}

	/** Runs the join, consuming both DataSets. Without select, all left fields then all right fields are kept. */
	public DataSet finish() {
		if (items == null) {
			select(left.getRowMeta().getFieldNames(), right.getRowMeta().getFieldNames());
		}
		RowMeta meta = DataSetImpl.metaOf(items);
		Map<List<Object>, List<Object[]>> index = new HashMap<>();
		for (Object[] r : DataSetImpl.drain(right)) {
			List<Object> key = key(r, rightKeys);
			if (key != null) index.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
		}
		Object[] noMatch = new Object[right.getRowMeta().getFieldCount()];
		List<Object[]> out = new ArrayList<>();
		for (Object[] l : DataSetImpl.drain(left)) {
			List<Object> key = key(l, leftKeys);
			List<Object[]> matches = key == null ? Collections.emptyList() : index.getOrDefault(key, Collections.emptyList());
			if (matches.isEmpty() && type == JoinType.LEFT) out.add(row(l, noMatch));
			for (Object[] r : matches) out.add(row(l, r));
		}
		return new DataSetImpl(meta, out);
	}

	private static List<Object> key(Object[] row, List<Integer> fields) {
		List<Object> key = new ArrayList<>(fields.size());
		for (int i : fields) {
			if (row[i] == null) return null;
			key.add(Values.key(row[i]));
		}
		return key;
	}

	private Object[] row(Object[] l, Object[] r) {
		Object[] values = new Object[items.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = items.get(i).eval(fromRight.get(i) ? r : l);
		}
		return values;
	}
}

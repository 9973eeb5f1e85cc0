/* Stand-in for the ERP host platform's kd.bos.algo.Algo: makes in-memory DataSets from rows. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Algo {
	private final String name;

	private Algo(String name) {
		this.name = name;
	}

	public static Algo create(String name) {
		return new Algo(name);
	}

	/**
	 * A DataSet of the given rows, each array holding the values in the order of meta's fields. A number is
	 * converted to its field's numeric type (an Integer in a LongType field becomes a Long); other values
	 * are kept as given.
	 */
	public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
		Field[] fields = meta.getFields();
		List<Object[]> list = new ArrayList<>();
		while (rows.hasNext()) {
			Object[] src = rows.next();
			Object[] row = new Object[fields.length];
			for (int i = 0; i < fields.length && i < src.length; i++) {
				row[i] = fields[i].getDataType().adapt(src[i]);
			}
			list.add(row);
		}
		return new DataSetImpl(meta, list);
	}

	@Override
	public String toString() {
		return "Algo[" + name + "]";
	}
}

/* Stand-in for the ERP host platform's kd.bos.algo.Row: one row of a DataSet, with lenient typed getters. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.store.Values;

public class Row {
	final RowMeta meta;
	final Object[] values;

	Row(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	public Object get(int index) {
		return values[index];
	}

	/** The value of the named field (case ignored); an unknown field is an error. */
	public Object get(String field) {
		return values[meta.indexOf(field)];
	}

	public String getString(String field) {
		return Objects.toString(get(field), null);
	}

	public String getString(int index) {
		return Objects.toString(get(index), null);
	}

	public Long getLong(String field) {
		return Values.toLong(get(field));
	}

	public Long getLong(int index) {
		return Values.toLong(get(index));
	}

	public Integer getInteger(String field) {
		return Values.toInteger(get(field));
	}

	public BigDecimal getBigDecimal(String field) {
		return Values.toBigDecimal(get(field));
	}

	public Date getDate(String field) {
		return Values.toDate(get(field));
	}

	public Boolean getBoolean(String field) {
		return Values.toBoolean(get(field));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < values.length; i++) {
			sb.append(i == 0 ? "" : ", ").append(meta.getField(i).getName()).append('=').append(values[i]);
		}
		return sb.append('}').toString();
	}
}

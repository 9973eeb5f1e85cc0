/* Stand-in for the ERP host platform's Tuple: a pair of values, equal by its items. */
package kd.bos.dataentity;

import java.util.Objects;

public class Tuple<T1, T2> {
	public T1 item1;
	public T2 item2;

	/** An empty pair, for JSON deserialisation. */
	public Tuple() {
	}

	public Tuple(T1 item1, T2 item2) {
		this.item1 = item1;
		this.item2 = item2;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tuple && Objects.equals(item1, ((Tuple<?, ?>) o).item1) && Objects.equals(item2, ((Tuple<?, ?>) o).item2);
	}

	@Override
	public int hashCode() {
		return Objects.hash(item1, item2);
	}

	@Override
	public String toString() {
		return "(" + item1 + ", " + item2 + ")";
	}
}

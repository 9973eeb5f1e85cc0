/* Stand-in for the ERP host platform's kd.bos.algo.olap.util.Pair: an immutable pair of values. */
package kd.bos.algo.olap.util;

import java.io.Serializable;
import java.util.Objects;

public class Pair<A, B> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final A value0;
	private final B value1;

	public Pair(A value0, B value1) {
		this.value0 = value0;
		this.value1 = value1;
	}

	public A getValue0() {
		return value0;
	}

	public B getValue1() {
		return value1;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Pair && Objects.equals(value0, ((Pair<?, ?>) o).value0) && Objects.equals(value1, ((Pair<?, ?>) o).value1);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value0, value1);
	}

	@Override
	public String toString() {
		return "(" + value0 + ", " + value1 + ")";
	}
}

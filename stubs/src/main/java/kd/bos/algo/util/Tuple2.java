/* Stand-in for the ERP host platform's kd.bos.algo.util.Tuple2: an immutable pair with public fields t1 and t2. */
package kd.bos.algo.util;

import java.io.Serializable;
import java.util.Objects;

public class Tuple2<T1, T2> implements Serializable {
	private static final long serialVersionUID = 1L;

	public final T1 t1;
	public final T2 t2;

	public Tuple2(T1 t1, T2 t2) {
		this.t1 = t1;
		this.t2 = t2;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tuple2 && Objects.equals(t1, ((Tuple2<?, ?>) o).t1) && Objects.equals(t2, ((Tuple2<?, ?>) o).t2);
	}

	@Override
	public int hashCode() {
		return Objects.hash(t1, t2);
	}

	@Override
	public String toString() {
		return "(" + t1 + ", " + t2 + ")";
	}
}

/* Stand-in for the ERP host platform's FourTuple: four values, equal by their items. */
package kd.bos.dataentity;

import java.util.Objects;

public class FourTuple<T1, T2, T3, T4> {
	public T1 item1;
	public T2 item2;
	public T3 item3;
	public T4 item4;

	/** An empty tuple, for JSON deserialisation. */
	public FourTuple() {
	}

	public FourTuple(T1 item1, T2 item2, T3 item3, T4 item4) {
		this.item1 = item1;
		this.item2 = item2;
		this.item3 = item3;
		this.item4 = item4;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FourTuple)) {
			return false;
		}
		FourTuple<?, ?, ?, ?> t = (FourTuple<?, ?, ?, ?>) o;
		return Objects.equals(item1, t.item1) && Objects.equals(item2, t.item2) && Objects.equals(item3, t.item3) && Objects.equals(item4, t.item4);
	}

	@Override
	public int hashCode() {
		return Objects.hash(item1, item2, item3, item4);
	}

	@Override
	public String toString() {
		return "(" + item1 + ", " + item2 + ", " + item3 + ", " + item4 + ")";
	}
}

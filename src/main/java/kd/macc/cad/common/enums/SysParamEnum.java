package kd.macc.cad.common.enums;

/**
 * Values of the cost-accounting system parameters.
 */
public enum SysParamEnum {

	/** Track-number pricing priority: the cost of the material with the same configured code. */
	TRACK_MAT_CON("B"),
	/** Track-number pricing priority: the planned cost of the order with the same key column. */
	TRACK_PLAN("C"),
	/** Track-number pricing priority: the cost of the material alone. */
	TRACK_MAT("D");

	private final String value;

	SysParamEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}

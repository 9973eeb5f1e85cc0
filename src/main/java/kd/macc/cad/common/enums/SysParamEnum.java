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
	TRACK_MAT("D"),
	/** Collection type of a cost center: imported from the internal systems by the cost object rules. */
	COMPTYPE_SYS_OBJECTRULE("1");

	private final String value;

	SysParamEnum(String value) {
		this.value = value;
	}

	/**
	 * The code to compare with the parameter's value; the track-number priorities are letters, the
	 * collection type a digit.
	 */
	public String getValue() {
		return value;
	}
}

package kd.macc.cad.common.enums;

/**
 * Types of the items that the cost-accounting common business event carries.
 */
public enum CadCommonEventEnum {

	/** Runs a month-end settle task; the item's json holds its taskId. */
	CALC_SETTLE_TASK_EXEC("calcsettletaskexec");

	private final String value;

	CadCommonEventEnum(String value) {
		this.value = value;
	}

	/**
	 * Items carry this text as their type, so changing it stops existing items from matching.
	 */
	public String getValue() {
		return value;
	}
}

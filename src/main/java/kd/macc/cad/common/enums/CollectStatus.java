package kd.macc.cad.common.enums;

/**
 * 归集状态: the outcome a collection report records. A report starts as a success; a step that meets
 * something the user should look at turns it into a reminder, a failed run into a failure.
 */
public enum CollectStatus {

	/** 成功 */
	SUCCESS("0"),
	/** 提醒 */
	REMIND("1"),
	/** 失败 */
	FAILURE("2");

	private final String value;

	CollectStatus(String value) {
		this.value = value;
	}

	/** The code stored on the report. */
	public String getValue() {
		// Reports keep this text rather than the ordinal, so changing a code leaves saved reports
		// with an outcome no constant has.
		return value;
	}
}

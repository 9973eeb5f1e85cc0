package kd.macc.cad.algox.constants;

/**
 * 分配结果: how far an allocation run got over the bills it was given.
 */
public enum AllocResultEnum {

	/** 全部分配成功 */
	ALLSUCCESS("0"),
	/** 部分分配成功 */
	PartSUCCESS("1"),
	/** 分配失败 */
	Failure("2");

	private final String result;

	/**
	 * The code is a single digit: 0 for all succeeded, 1 for part succeeded, 2 for failed.
	 */
	AllocResultEnum(String result) {
		this.result = result;
	}

	/** The code of the outcome. */
	public String getResult() {
		return result;
	}
}

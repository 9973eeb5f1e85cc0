package kd.macc.cad.common.enums;

/**
 * Codes of the cost object (cad_costobject) and its rules: the calculation method (biztype) that a cost
 * object rule, a cost center group and a collection configuration scheme (calmethod) share, and the
 * business status of a cost object.
 */
public enum CostObjectEnum {

	/** 工单法 */
	BIZTYPE_RO("RO"),
	/** 品种法 */
	BIZTYPE_SO("SO"),
	/** 分步法 */
	BIZTYPE_PZ("PZ"),
	/** 分类法 */
	BIZTYPE_FL("FL"),
	/** 成本中心周转 */
	BIZTYPE_CU("CU"),
	/** 服务项目 */
	BIZTYPE_SP("SP"),
	/** 软件 */
	BIZTYPE_SW("SW"),
	/** 业务状态：未结算 (a settled cost object has "B") */
	BIZSTATUS_UNSETTLE("A");

	private final String value;

	CostObjectEnum(String value) {
		this.value = value;
	}

	/** The code stored on the data. */
	public String getValue() {
		return value;
	}
}

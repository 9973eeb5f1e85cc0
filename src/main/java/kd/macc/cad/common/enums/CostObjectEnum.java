package kd.macc.cad.common.enums;

/**
 * Codes of the cost object (cad_costobject) and its rules: the calculation method (biztype) that a cost
 * object rule, a cost center group and a collection configuration scheme (calmethod) share, and the
 * business status of a cost object.
 */
public enum CostObjectEnum {

	/** 工单法 */
	BIZTYPE_RO("RO"),
	/** 分批法 */
	BIZTYPE_SO("SO"),
	/** 品种法 */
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
	BIZSTATUS_UNSETTLE("A"),
	/** 来源类型：按成本核算对象规则生成 */
	ORIGINYPE_RULE("1"),
	/** 来源类型：按归集配置方案生成 */
	ORIGINYPE_CONFIG("2"),
	/** 成本核算维度：源单单号 */
	COST_BOJ_RULE_YDDH("YDDH", "源单单号"),
	/** 成本核算维度：源单行号 */
	COST_BOJ_RULE_YDHH("YDHH", "源单行号"),
	/** 成本核算维度：产品 */
	COST_BOJ_RULE_CP("CP", "产品"),
	/** 成本核算维度：项目号 */
	COST_BOJ_RULE_XMH("XMH", "项目号"),
	/** 成本核算维度：跟踪号 */
	COST_BOJ_RULE_GZH("GZH", "跟踪号"),
	/** 成本核算维度：配置号 */
	COST_BOJ_RULE_PZH("PZH", "配置号"),
	/** 成本核算维度：生产编号 */
	COST_BOJ_RULE_SCBH("SCBH", "生产编号"),
	/** 成本核算维度：批号 */
	COST_BOJ_RULE_PH("PH", "批号");

	/**
	 * The value, not the constant's name, is the code held on the data; constants of different
	 * groups are told apart by the field they are compared with.
	 */
	private final String value;

	private final String name;

	CostObjectEnum(String value) {
		// A code without a display name keeps null as its name, so getName is null for all but the
		// cost calculation dimensions.
		this(value, null);
	}

	CostObjectEnum(String value, String name) {
		this.value = value;
		this.name = name;
	}

	/** The code's display name (the cost calculation dimensions have one). */
	public String getName() {
		return name;
	}

	/** The code stored on the data. */
	public String getValue() {
		return value;
	}
}

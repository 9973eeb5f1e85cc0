package kd.macc.cad.common.enums;

/**
 * 归集对象: what a collection run collects. The object code is stored on the collection report
 * (cad_colreport.colobj), so the last report of an object can be found again.
 */
public enum CollectObjectEnum {

	/** 成本核算对象 */
	COST_OBJECT("costobject"),
	/** 完工产量 */
	FACTNED_OUT("factnedout"),
	/** 计划产量 */
	PLANNED_OUT("plannedout"),
	/** 材料分配 */
	MAT_ALLOC("matalloc"),
	/** 材料耗用 */
	MAT_USE("mat"),
	/** 资源耗用 */
	RESOURCE_USE("resource"),
	/** 计划资源 */
	PLAN_RESOURCE("planresource");

	private final String obj;

	CollectObjectEnum(String obj) {
		this.obj = obj;
	}

	/** The object code stored on the collection report. */
	public String getObj() {
		// Changing a code keeps reports saved under the old code from being found as the object's
		// last report.
		return obj;
	}
}

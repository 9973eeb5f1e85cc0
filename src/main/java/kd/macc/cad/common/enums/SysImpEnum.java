package kd.macc.cad.common.enums;

/**
 * 内部系统引入方式: how a collection run takes in the source bills of the own system.
 */
public enum SysImpEnum {

	/** 引入: adds bills for source bills not yet collected */
	SYSIMPORT("sysimport"),
	/** 覆盖引入: makes the collected bills again from the source bills, replacing what they held */
	SYSIMPORTCOVER("sysimportcover");

	/**
	 * The value, not the constant's name, is the code a collection run is compared with.
	 */
	private final String value;

	SysImpEnum(String value) {
		this.value = value;
	}

	/** The code of the import type. */
	public String getValue() {
		return value;
	}
}

package kd.macc.cad.common.enums;

/**
 * Codes of the material allocation bill (sca_matalloc, aca_matalloc): how the material was used, how it
 * was allocated and how far its allocation has got.
 */
public enum ScaAllocEnum {

	/** 分配状态：未分配 */
	ALLOCSTATUS_UNALLOC("0"),
	/** 分配状态：已分配 */
	ALLOCSTATUS_ALLOC("1"),
	/** 分配状态：已确认 */
	ALLOCSTATUS_CONFIRM("2"),
	/** 分配方式：自动分配 */
	ALLOCTYP_AUTO("1"),
	/** 耗用类型：直接耗用 (the material went to one cost object) */
	USETYPE_DRIECT("1"),
	/** 耗用类型：共耗 (the material is shared by cost objects and allocated by a standard) */
	USETYPE_PUBLIC("2");

	/**
	 * The groups reuse codes: "1" is at once allocated, automatic allocation and direct use, so
	 * compare only with the constants of the matching field.
	 */
	private final String value;

	ScaAllocEnum(String value) {
		this.value = value;
	}

	/** The code stored on the bill. */
	public String getValue() {
		return value;
	}
}

package kd.macc.cad.common.constants;

/**
 * Ids of the preset cost elements. The preset elements are stored under these ids, so code may name an
 * element without looking it up by number.
 */
public final class ElementConstant {

	/** The preset cost element "material"; its default sub-element takes material costs without a rule. */
	public static final Long MATERIAL_ID = 773126985240072192L;

	/** The preset cost element "outsourced processing"; its resource prices are amounts, not rates. */
	public static final Long OUTWORK_ID = 773174600000000004L;

	/**
	 * Holds constants only; no instances.
	 */
	private ElementConstant() {
	}
}

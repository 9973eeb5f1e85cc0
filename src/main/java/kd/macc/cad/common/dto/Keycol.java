package kd.macc.cad.common.dto;

/**
 * A calculation key: the text that identifies a combination of dimension values (material, auxiliary
 * property, configured code, ...) and the id of its registered cad_keycol record.
 */
public class Keycol {

	/**
	 * Immutable, but equals is not overridden, so two instances with the same values are different
	 * keys in a set or map.
	 */
	private final Long id;

	private final String keycol;

	public Keycol(Long id, String keycol) {
		this.id = id;
		this.keycol = keycol;
	}

	/** The id of the cad_keycol record; 0 for a key that is not registered. */
	public Long getId() {
		return id;
	}

	/** The key text; empty for a key that is not registered. */
	public String getKeycol() {
		return keycol;
	}
}

package kd.macc.cad.common.enums;

/**
 * Keys of the background parameters (cad_bgparam) of the collection runs.
 */
public enum BgParamEnum {

	/** How many source entries a resource collection run converts and saves in one batch. */
	RESOURCE_BATCH_SIZE("resourceBatchSize");

	private final String key;

	BgParamEnum(String key) {
		this.key = key;
	}

	/** The parameter's key. */
	public String getKey() {
		// Changing the text stops matching parameters saved under the old key.
		return key;
	}
}

package kd.macc.cad.common.constants;

import java.util.Date;

/**
 * One copy made by track-number priority pricing: the material cost info found by a lower priority and
 * the effective result (copy type "1") or purchase price (copy type "2") that goes with it, copied under
 * the key column of the configured code and track number asked for.
 */
public class PriorityParam {

	/** "1" copies an effective calculation result, "2" a purchase price. */
	private String copyType;
	/**
	 * The combination the copies are asked for; the source found may match it only by material
	 * (type "2") or come from planned cost (type "3").
	 */
	private Long material;
	private Long configuredCode;
	private Long trackNumber;
	/** The key column the copies are written under. */
	private String keyCol;
	/** The date the copies must be valid on. */
	private Date date;
	/** Where the source was found: "1" material and configured code, "2" material, "3" planned cost. */
	private String type;
	/** Id of the source material cost info. */
	private Long matId;
	/** Id of the source effective result or purchase price; 0 for none. */
	private Long effectId;
	/** The priority that found the source, named in the copy's remark; same values as type. */
	private String priority;

	public String getCopyType() {
		return copyType;
	}

	public void setCopyType(String copyType) {
		this.copyType = copyType;
	}

	public Long getMaterial() {
		return material;
	}

	public void setMaterial(Long material) {
		this.material = material;
	}

	public Long getConfiguredCode() {
		return configuredCode;
	}

	public void setConfiguredCode(Long configuredCode) {
		this.configuredCode = configuredCode;
	}

	public Long getTrackNumber() {
		return trackNumber;
	}

	public void setTrackNumber(Long trackNumber) {
		this.trackNumber = trackNumber;
	}

	public String getKeyCol() {
		return keyCol;
	}

	public void setKeyCol(String keyCol) {
		this.keyCol = keyCol;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getMatId() {
		return matId;
	}

	public void setMatId(Long matId) {
		this.matId = matId;
	}

	/**
	 * None is 0, not null, so a test for a missing source must compare with 0.
	 */
	public Long getEffectId() {
		return effectId;
	}

	public void setEffectId(Long effectId) {
		this.effectId = effectId;
	}

	/**
	 * Takes the same values as type and ends up in the copy's remark, so the remark tells which
	 * priority found the source.
	 */
	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}
}

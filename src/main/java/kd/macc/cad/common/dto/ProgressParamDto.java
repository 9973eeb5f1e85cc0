package kd.macc.cad.common.dto;

import java.io.Serializable;

/**
 * The state of a progress bar that a long-running action shows: the step text, the steps done out of the
 * total, the unit of the steps and the time spent.
 */
public class ProgressParamDto implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 进度内容 */
	private String opContent;
	/** 已完成 */
	private Integer complete = 0;
	/** 总数 */
	private Integer total = 0;
	/** 单位 */
	private String unit;
	/** 耗时 */
	private int durationTimes;

	public String getOpContent() {
		return opContent;
	}

	public void setOpContent(String opContent) {
		this.opContent = opContent;
	}

	/**
	 * Both counts start at 0, not null; a percentage needs total above 0, e.g. 3 of 12 gives 25.
	 */
	public Integer getComplete() {
		return complete;
	}

	public void setComplete(Integer complete) {
		this.complete = complete;
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public int getDurationTimes() {
		return durationTimes;
	}

	public void setDurationTimes(int durationTimes) {
		this.durationTimes = durationTimes;
	}
}

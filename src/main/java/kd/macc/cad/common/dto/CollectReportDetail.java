package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 归集报告明细: one step of a collection run as the collection report shows it: what the step did, what
 * its check found, and a tip for the user if it has one.
 */
public class CollectReportDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 步骤描述 */
	private final String desc;
	/** 检查结果 */
	private String checkDesc;
	/** 提示标题 */
	private String tipTitle;
	/** 提示内容 */
	private String tip;
	/** 记录时间 */
	private final Date time = TimeServiceHelper.now();

	/** A step of the run, described by the given text. */
	public CollectReportDetail(String desc) {
		// The time is taken when the step is created, not when its check or tip is logged.
		this.desc = desc;
	}

	/** Records what the step's check found; a later result is added on a new line. */
	public void logCheckDesc(String checkDesc) {
		// E.g. "a" then "b" gives "a\nb"; a null added after earlier text appends the word "null".
		this.checkDesc = this.checkDesc == null ? checkDesc : this.checkDesc + "\n" + checkDesc;
	}

	/** Records a tip for the user on the step. */
	public void logTip(String tipTitle, String tip) {
		// A later tip replaces the earlier one; title and text are set together, so a null title
		// clears the old title.
		this.tipTitle = tipTitle;
		this.tip = tip;
	}

	public String getDesc() {
		return desc;
	}

	public String getCheckDesc() {
		return checkDesc;
	}

	public String getTipTitle() {
		return tipTitle;
	}

	public String getTip() {
		return tip;
	}

	public Date getTime() {
		return time;
	}
}

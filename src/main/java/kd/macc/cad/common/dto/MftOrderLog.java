package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

/**
 * 生产工单日志: a split or change log of a manufacturing order entry whose quantity change gives a planned
 * output bill of its own.
 */
public class MftOrderLog implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 日志id */
	private final Long logId;
	/** 变更数量（变更后减变更前） */
	private final BigDecimal changeQty;
	/** 来源（日志类型） */
	private final String source;
	/** 单据编号（拆分/变更单号，带前缀） */
	private final String billNo;
	/** 业务时间 */
	private final Date bizTime;

	/**
	 * changeQty is after minus before, so a cut from 100 to 80 gives -20; nothing is checked here.
	 */
	public MftOrderLog(Long logId, BigDecimal changeQty, String source, String billNo, Date bizTime) {
		this.logId = logId;
		this.changeQty = changeQty;
		this.source = source;
		this.billNo = billNo;
		this.bizTime = bizTime;
	}

	public Long getLogId() {
		return logId;
	}

	public BigDecimal getChangeQty() {
		return changeQty;
	}

	public String getSource() {
		return source;
	}

	public String getBillNo() {
		return billNo;
	}

	public Date getBizTime() {
		return bizTime;
	}

	/** A log is one entry of a set however often it is read: it is known by its id and source. */
	@Override
	public boolean equals(Object o) {
		// Only logId and source count: the same log read twice with other quantities or times is
		// still one entry, while the same id under another source is another.
		return o instanceof MftOrderLog && Objects.equals(logId, ((MftOrderLog) o).logId)
				&& Objects.equals(source, ((MftOrderLog) o).source);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal logs land in one bucket.
		return Objects.hash(logId, source);
	}
}

package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 归集差异: a source bill row that a collection run did not collect, with why and what to do about it.
 * It is written to the collection report's difference entries.
 */
public class CollectDiff implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 单据编号 */
	private String billNo;
	/** 行号 */
	private Integer seq;
	/** 单据类型 */
	private String billType;
	/** 源单类型 */
	private String srcbillType;
	/** 业务日期 */
	private Date bizDate;
	/** 差异原因 */
	private String reason;
	/** 处理建议 */
	private String suggest;

	/** A source bill row and its business date; the reason is set afterwards. */
	public CollectDiff(String billNo, Integer seq, String billType, Date bizDate) {
		// Reason and suggestion stay null until set.
		this.billNo = billNo;
		this.seq = seq;
		this.billType = billType;
		this.bizDate = bizDate;
	}

	/** A source bill row and why it was not collected. */
	public CollectDiff(String billNo, Integer seq, String billType, String reason) {
		// bizDate stays null, so the report row has no business date.
		this.billNo = billNo;
		this.seq = seq;
		this.billType = billType;
		this.reason = reason;
	}

	/** A whole source bill and why it was not collected. */
	public CollectDiff(String billNo, String billType, String reason) {
		// seq and bizDate stay null: the difference is for the whole bill rather than one row.
		this.billNo = billNo;
		this.billType = billType;
		this.reason = reason;
	}

	public String getBillNo() {
		return billNo;
	}

	public Integer getSeq() {
		return seq;
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public String getSrcbillType() {
		return srcbillType;
	}

	public void setSrcbillType(String srcbillType) {
		this.srcbillType = srcbillType;
	}

	public Date getBizDate() {
		return bizDate;
	}

	public String getReason() {
		return reason;
	}

	/**
	 * Replaces any reason given to the constructor.
	 */
	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getSuggest() {
		return suggest;
	}

	public void setSuggest(String suggest) {
		this.suggest = suggest;
	}
}

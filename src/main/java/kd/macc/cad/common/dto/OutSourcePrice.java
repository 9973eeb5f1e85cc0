package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

/**
 * 委外标准价格: one price of an out-source product from the out-source price list (cad_outsourceprice),
 * for one (sub-)element, valid from its effect date up to (not including) its expiry date.
 */
public class OutSourcePrice implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 产品 */
	private final Long material;
	/** 1 主价格，2 扩展要素价格 */
	private final int type;
	/** 成本要素 */
	private final Long element;
	/** 成本子要素 */
	private final Long subElement;
	/** 单价 */
	private final BigDecimal price;
	/** 生效日期 */
	private final Date effectDate;
	/** 失效日期 */
	private final Date expDate;
	/** 核算维度 */
	private final String keycol;
	/** 核算维度id */
	private final Long keycolid;

	/**
	 * Nothing is checked: type is meant to be 1 or 2, and the effect date counts as valid but the
	 * expiry date does not.
	 */
	public OutSourcePrice(Long material, int type, Long element, Long subElement, BigDecimal price, Date effectDate,
			Date expDate, String keycol, Long keycolid) {
		this.material = material;
		this.type = type;
		this.element = element;
		this.subElement = subElement;
		this.price = price;
		this.effectDate = effectDate;
		this.expDate = expDate;
		this.keycol = keycol;
		this.keycolid = keycolid;
	}

	public Long getElement() {
		return element;
	}

	public Long getSubElement() {
		return subElement;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public Date getEffectDate() {
		return effectDate;
	}

	public Date getExpDate() {
		return expDate;
	}

	public String getKeycol() {
		return keycol;
	}

	public Long getKeycolid() {
		return keycolid;
	}

	/** Two prices are the same when all their values are: a price list row read twice counts once in a set. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OutSourcePrice)) {
			return false;
		}
		OutSourcePrice p = (OutSourcePrice) o;
		// BigDecimal equals also compares scale, so a price of 1.0 and one of 1.00 are two
		// different prices; Date compares to the millisecond.
		return type == p.type && Objects.equals(material, p.material) && Objects.equals(element, p.element)
				&& Objects.equals(subElement, p.subElement) && Objects.equals(price, p.price)
				&& Objects.equals(effectDate, p.effectDate) && Objects.equals(expDate, p.expDate)
				&& Objects.equals(keycol, p.keycol) && Objects.equals(keycolid, p.keycolid);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, and BigDecimal's hash depends on scale too, so equal
		// prices always share a hash.
		return Objects.hash(material, type, element, subElement, price, effectDate, expDate, keycol, keycolid);
	}
}
